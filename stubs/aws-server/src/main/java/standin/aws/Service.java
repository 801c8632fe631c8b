// Stand-in for AWS: one AWS service, keyed in AwsServer by the signing name of its credential scope.
package standin.aws;

public interface Service {

    Response handle(Request request) throws Exception;
}
