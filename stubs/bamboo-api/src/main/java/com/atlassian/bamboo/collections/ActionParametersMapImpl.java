// Stand-in for Bamboo's API.
package com.atlassian.bamboo.collections;

import java.util.HashMap;
import java.util.Map;

public class ActionParametersMapImpl extends HashMap<String, Object> implements ActionParametersMap {
    private static final long serialVersionUID = 1L;

    public ActionParametersMapImpl(Map<String, ?> parameters) {
        super(parameters);
    }

    @Override
    public String getString(String key) {
        Object value = get(key);
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            return values.length == 0 ? null : values[0];
        }
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    @Override
    public String[] getStringArray(String key) {
        Object value = get(key);
        if (value == null || value instanceof String[]) {
            return (String[]) value;
        }
        return new String[] {value.toString()};
    }
}
