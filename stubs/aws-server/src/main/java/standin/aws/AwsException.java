// Stand-in for AWS: an error answered in the protocol of the service that raised it.
package standin.aws;

public class AwsException extends RuntimeException {

    final int status;
    final String code;

    public AwsException(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }
}
