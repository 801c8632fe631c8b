/*
 * Supplies the access rule for the filter base class, which receives the user manager and login
 * URI provider. The user manager held by that base class answers the system-admin check.
 */
package net.brataro.atlassian.bamboo.taws.dry;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

/**
 * Allows access only if the session user is a system admin.
 *
 */
public class AccessServletFilterSystemAdmin extends AccessServletFilterBase {
	
    public AccessServletFilterSystemAdmin(
    		UserManager userManager
    		, LoginUriProvider loginUriProvider
    		) {
    	super(userManager, loginUriProvider);
    }

    @Override
    protected boolean isUserAllowed(UserKey userKey) {
        // The null test comes first, so isSystemAdmin is never called with a null key.
        return userKey != null && userManager.isSystemAdmin(userKey);
    }

}
