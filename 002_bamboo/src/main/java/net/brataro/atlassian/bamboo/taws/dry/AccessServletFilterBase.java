package net.brataro.atlassian.bamboo.taws.dry;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.io.IOException;
import java.net.URI;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class supporting role filter for servlets.
 *
 */
public abstract class AccessServletFilterBase implements Filter {
	static final String JIRA_SERAPH_SECURITY_ORIGINAL_URL = "os_security_originalurl";
	static final String CONF_SERAPH_SECURITY_ORIGINAL_URL = "seraph_originalurl";
	static final String INIT_PARAM_REDIRECT_TO_LOGIN = "redirect_to_login";

	protected final UserManager userManager;
	protected final LoginUriProvider loginUriProvider;
	private FilterConfig filterConfig;

	public AccessServletFilterBase(final UserManager userManager, final LoginUriProvider loginUriProvider) {
		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
	}

	@Override
	public void init(final FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}

	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {
		final UserKey userKey = userManager.getRemoteUserKey((HttpServletRequest) request);

		if (!isUserAllowed(userKey)) {
			final String redirectToLogin = filterConfig.getInitParameter(INIT_PARAM_REDIRECT_TO_LOGIN);

			if (Boolean.parseBoolean(redirectToLogin)) {
				URI requestUri = getUri((HttpServletRequest) request);
				// Add session variables for Jira and Confluence
				addSessionAttributes((HttpServletRequest) request, requestUri.toASCIIString());
				((HttpServletResponse) response).sendRedirect(loginUriProvider.getLoginUri(requestUri).toASCIIString());
			} else {
				((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
			}
		} else {
			chain.doFilter(request, response);
		}
	}

	private void addSessionAttributes(HttpServletRequest request, String uriString) {
		request.getSession().setAttribute(JIRA_SERAPH_SECURITY_ORIGINAL_URL, uriString);
		request.getSession().setAttribute(CONF_SERAPH_SECURITY_ORIGINAL_URL, uriString);
	}

	@Override
	public void destroy() {
	}

	private URI getUri(HttpServletRequest request) {
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

	/**
	 * Determine if the user will be allowed.
	 * 
	 * @param userKey User key, or null if not logged in
	 * @return true if the user is allowed
	 */
	protected abstract boolean isUserAllowed(final UserKey userKey);
}
