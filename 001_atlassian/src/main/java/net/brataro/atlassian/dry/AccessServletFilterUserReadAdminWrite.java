package net.brataro.atlassian.dry;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import net.brataro.atlassian.ifaws.FeatureFlag;
import net.brataro.atlassian.ifaws.PluginConfiguration;

/**
 * Filter for servlets that allows read access for any logged in user
 * but write access only for admin role.
 * 
 *
 */
public class AccessServletFilterUserReadAdminWrite extends AccessServletFilterBase {

    public AccessServletFilterUserReadAdminWrite(final UserManager userManager,
            final LoginUriProvider loginUriProvider,
            final PluginConfiguration pluginConfiguration) {
        super(userManager, loginUriProvider, pluginConfiguration);
    }

	@Override
	protected boolean isUserAllowed(final UserKey userKey, final String method) {
		
		if ((null != method) && (method.equalsIgnoreCase("GET"))) {
			// Reads are allowed if user is logged in
			return userKey != null;			
		}
			
		// Writes need admin
		
		final boolean enableRestrictedAdminConnectorManagement = pluginConfiguration
				.isFeatureEnabled(FeatureFlag.ENABLE_RESTRICTED_ADMIN_CONNECTOR_MANAGEMENT);

		if (enableRestrictedAdminConnectorManagement) {
			
			return ((userKey != null) && (userManager.isAdmin(userKey)));
		}
		
		return ((userKey != null) && (userManager.isSystemAdmin(userKey)));
	}

}
