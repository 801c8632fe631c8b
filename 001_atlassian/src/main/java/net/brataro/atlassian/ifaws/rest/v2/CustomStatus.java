package net.brataro.atlassian.ifaws.rest.v2;

import javax.ws.rs.core.Response;

/**
 * HTTP statuses missing from {@link Response.Status}.
 */
public enum CustomStatus implements Response.StatusType {
    UNPROCESSABLE_ENTITY(422, Response.Status.Family.CLIENT_ERROR, "Unprocessable Entity");

    private final int statusCode;
    private final Response.Status.Family family;
    private final String reasonPhrase;

    CustomStatus(int statusCode, Response.Status.Family family, String reasonPhrase) {
        this.statusCode = statusCode;
        this.family = family;
        this.reasonPhrase = reasonPhrase;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Response.Status.Family getFamily() {
        return family;
    }

    @Override
    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
