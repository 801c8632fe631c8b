package net.brataro.atlassian.bamboo.taws.dry.aws;

/**
 * A single step that sends a configured AWS request and returns the response.
 */
public interface RequestHandler {

    public Object handleAWSRequest(final RequestConfiguration requestConfiguration);

}
