package net.brataro.atlassian.ifaws;

import java.util.HashMap;
import java.util.Map;

/**
 * Representation of a set of validation errors from AWSConnector parameters.
 *
 * @see AWSConnectorValidator
 */
public class AWSConnectorValidationResult {

    private Map<String,String> fullErrors = new HashMap<String,String>();
    private Map<String,String> consistencyErrors = new HashMap<String,String>();

    public boolean hasErrors() {
        return fullErrors.size() + consistencyErrors.size() > 0;
    }

    /**
     * Returns true if there are errors and none of them are full errors. Otherwise returns false.
     */
    public boolean hasConsistencyErrorsOnly() {
        return hasErrors() && fullErrors.isEmpty();
    }

    public void addFullError(String fieldName, String errorMessage) {
        fullErrors.put(fieldName, errorMessage);
    }

    public void addConsistencyError(String fieldName, String errorMessage) {
        consistencyErrors.put(fieldName, errorMessage);
    }

    /**
     * @return Map<String, String> of field names that failed validation as keys, and error descriptions as values.
     */
    public Map<String, String> getAllErrors() {

        Map<String,String> resultMap = new HashMap<String,String>(consistencyErrors);

        resultMap.putAll(fullErrors);

        return resultMap;
    }

}
