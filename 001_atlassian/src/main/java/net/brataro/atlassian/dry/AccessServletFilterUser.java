/*
 * Grants access to any logged-in user regardless of HTTP method, leaving anonymous requests to the
 * base filter's redirect-or-403 handling.
 */
package net.brataro.atlassian.dry;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import net.brataro.atlassian.ifaws.PluginConfiguration;

/**
 * Simply checks if user is logged in.
 *
 */
public class AccessServletFilterUser extends AccessServletFilterBase {

	public AccessServletFilterUser(final UserManager userManager,
			final LoginUriProvider loginUriProvider,
			final PluginConfiguration pluginConfiguration) {
		super(userManager, loginUriProvider, pluginConfiguration);
	}

	@Override
	protected boolean isUserAllowed(final UserKey userKey, final String method) {
		// A null key means no user is logged in.
		return userKey != null;
	}
}
