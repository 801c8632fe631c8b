/*
 * Supplies the base filter's least strict access rule: any non-null user key passes, with no admin
 * or group check.
 */
package net.brataro.atlassian.bamboo.taws.dry;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

/**
 * Allows access only if the session user is a logged in user.
 *
 */
public class AccessServletFilterUser extends AccessServletFilterBase {

	public AccessServletFilterUser(
    		UserManager userManager
    		, LoginUriProvider loginUriProvider
    		) {
    	super(userManager, loginUriProvider);
    }

	@Override
	protected boolean isUserAllowed(UserKey userKey) {
		return userKey != null;
	}

}
