// Stand-in for Bamboo's API.
package com.atlassian.bamboo.user;

import com.atlassian.bamboo.utils.i18n.I18nBean;

public interface BambooAuthenticationContext {
    I18nBean getI18NBean();
}
