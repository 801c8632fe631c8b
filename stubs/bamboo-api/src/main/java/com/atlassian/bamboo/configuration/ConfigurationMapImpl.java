// Stand-in for Bamboo's API.
package com.atlassian.bamboo.configuration;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationMapImpl extends HashMap<String, String> implements ConfigurationMap {
    private static final long serialVersionUID = 1L;

    public ConfigurationMapImpl() {
    }

    public ConfigurationMapImpl(Map<String, String> map) {
        super(map);
    }

    @Override
    public boolean getAsBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }

    @Override
    public long getAsLong(String key) throws NumberFormatException {
        return Long.parseLong(get(key));
    }
}
