// Stand-in for Bamboo's API.
package com.atlassian.bamboo.webwork.util;

public class WwSelectOption {
    private final String displayName;
    private final String group;
    private final String value;

    public WwSelectOption(String displayName, String group, String value) {
        this.displayName = displayName;
        this.group = group;
        this.value = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGroup() {
        return group;
    }

    public String getValue() {
        return value;
    }
}
