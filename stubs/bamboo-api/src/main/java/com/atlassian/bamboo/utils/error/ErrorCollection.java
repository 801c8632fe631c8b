// Stand-in for Bamboo's API.
package com.atlassian.bamboo.utils.error;

import java.util.List;
import java.util.Map;

public interface ErrorCollection {
    void addError(String fieldName, String errorMessage);

    boolean hasAnyErrors();

    Map<String, List<String>> getFieldErrors();
}
