// Stand-in for Bamboo's API.
package com.atlassian.bamboo.collections;

import java.util.Map;

public interface ActionParametersMap extends Map<String, Object> {
    String getString(String key);

    String getString(String key, String defaultValue);

    boolean getBoolean(String key);

    String[] getStringArray(String key);
}
