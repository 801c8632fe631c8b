// Stand-in for Bamboo's API.
package com.atlassian.bamboo.utils.i18n;

public interface I18nBean {
    String getText(String key);

    String getText(String key, String[] args);

    String getText(String key, String defaultValue, String arg);
}
