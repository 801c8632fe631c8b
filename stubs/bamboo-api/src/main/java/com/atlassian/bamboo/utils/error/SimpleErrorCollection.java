// Stand-in for Bamboo's API.
package com.atlassian.bamboo.utils.error;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleErrorCollection implements ErrorCollection {
    private final Map<String, List<String>> fieldErrors = new LinkedHashMap<>();

    @Override
    public void addError(String fieldName, String errorMessage) {
        fieldErrors.computeIfAbsent(fieldName, k -> new ArrayList<>()).add(errorMessage);
    }

    @Override
    public boolean hasAnyErrors() {
        return !fieldErrors.isEmpty();
    }

    @Override
    public Map<String, List<String>> getFieldErrors() {
        return fieldErrors;
    }

    @Override
    public String toString() {
        return fieldErrors.toString();
    }
}
