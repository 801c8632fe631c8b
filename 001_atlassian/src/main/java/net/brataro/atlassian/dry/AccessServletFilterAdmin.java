package net.brataro.atlassian.dry;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import net.brataro.atlassian.ifaws.FeatureFlag;
import net.brataro.atlassian.ifaws.PluginConfiguration;

/**
 * If restricted admin connector management is enabled, checks if the logged in
 * user is an admin, otherwise checks if the user is a system admin.
 * 
 *
 */
public class AccessServletFilterAdmin extends AccessServletFilterBase {

	public AccessServletFilterAdmin(final UserManager userManager,
			final LoginUriProvider loginUriProvider,
			final PluginConfiguration pluginConfiguration) {
		super(userManager, loginUriProvider, pluginConfiguration);
	}

	@Override
	protected boolean isUserAllowed(final UserKey userKey, final String method) {
		
		final boolean enableRestrictedAdminConnectorManagement = pluginConfiguration
				.isFeatureEnabled(FeatureFlag.ENABLE_RESTRICTED_ADMIN_CONNECTOR_MANAGEMENT);

		if (enableRestrictedAdminConnectorManagement) {			
			return ((userKey != null) && (userManager.isAdmin(userKey)));
		}
		
		return ((userKey != null) && (userManager.isSystemAdmin(userKey)));
	}

}
