// Stand-in for AWS: base of the services of the query protocol (Action parameter, XML answer).
package standin.aws;

import java.util.Map;

import static standin.aws.Xml.el;

public abstract class QueryService implements Service {

    private final String xmlns;

    protected QueryService(String xmlns) {
        this.xmlns = xmlns;
    }

    /** Answers one action with the inner XML of its {@code <ActionResult>} element. */
    protected abstract String call(String action, Map<String, String> params, Request request) throws Exception;

    @Override
    public Response handle(Request request) throws Exception {
        Map<String, String> params = request.params();
        String action = params.get("Action");
        try {
            return Response.xml(200, "<" + action + "Response xmlns=\"" + xmlns + "\"><" + action + "Result>"
                    + call(action, params, request) + "</" + action + "Result><ResponseMetadata>"
                    + el("RequestId", request.id) + "</ResponseMetadata></" + action + "Response>");
        } catch (AwsException e) {
            return Response.xml(e.status, "<ErrorResponse xmlns=\"" + xmlns + "\"><Error><Type>Sender</Type>"
                    + el("Code", e.code) + el("Message", e.getMessage()) + "</Error>" + el("RequestId", request.id)
                    + "</ErrorResponse>");
        }
    }

    protected static AwsException unknown(String action) {
        return new AwsException(400, "InvalidAction", "The stand-in does not serve the action " + action);
    }
}
