/*
 * The start's part for the AWS stand-in (stubs/aws-server): when aws.standin.port is set, starts it on that port and
 * sets the system properties that send the AWS SDKs to it. The SDKs never ask the EC2 instance metadata address
 * unless -Daws.disableEc2Metadata=false is given.
 */
package standin.host;

import standin.aws.AwsServer;

final class AwsStandIn {

    private static boolean started;

    private AwsStandIn() {
    }

    static void start(HostSettings settings) throws Exception {
        String port = settings.get(HostSettings.AWS_STANDIN_PORT);
        System.setProperty("aws.disableEc2Metadata", System.getProperty("aws.disableEc2Metadata", String.valueOf(port == null)));
        System.setProperty("com.amazonaws.sdk.disableEc2Metadata", System.getProperty("aws.disableEc2Metadata"));
        if (port != null) {
            AwsServer.start(Integer.parseInt(port));
            AwsServer.sdkSettings().forEach(System::setProperty);
            started = true;
        }
    }

    static void stop() {
        if (started) {
            AwsServer.stop();
            started = false;
        }
    }
}
