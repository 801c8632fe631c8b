/*
 * Carries the result of a redirect-URL request: either an SSO URL, or an error with an optional
 * fallback URL the caller can send the user to instead.
 */
package net.brataro.atlassian.ifaws.sso;

import org.apache.commons.lang3.StringUtils;

public class CreateSSORedirectUrlResponse {

    private String ssoUrl;

    private Throwable error;

    /**
     * Null when the requested destination itself was rejected.
     */
    private String nonSSOFallbackUrl;

    public String getSSOUrl() {
        return ssoUrl;
    }

    public void setSSOUrl(String ssoUrl) {
        this.ssoUrl = ssoUrl;
    }

    public CreateSSORedirectUrlResponse withSSOUrl(String ssoUrl) {
        this.ssoUrl = ssoUrl;
        return this;
    }

    public String getNonSSOFallbackUrl() {
        return nonSSOFallbackUrl;
    }

    public void setNonSSOFallbackUrl(String nonSSOFallbackUrl) {
        this.nonSSOFallbackUrl = nonSSOFallbackUrl;
    }

    public CreateSSORedirectUrlResponse withNonSSOFallbackUrl(String nonSSOFallbackUrl) {
        this.nonSSOFallbackUrl = nonSSOFallbackUrl;
        return this;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public CreateSSORedirectUrlResponse withError(Throwable error) {
        this.error = error;
        return this;
    }

    /**
     * True when an error is set or the SSO URL is blank, so a response with nothing set counts as
     * failed.
     */
    public boolean hasError() {
        return null != error || StringUtils.isBlank(ssoUrl);
    }
}
