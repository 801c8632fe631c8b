// Stand-in for Bamboo's API.
package com.atlassian.bamboo.utils.i18n;

public interface I18nBeanFactory {
    I18nBean getI18nBean();
}
