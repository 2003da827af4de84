/*
 * Restores a logged-in user into the HTTP session from a long-lived random cookie, and manages the
 * database rows behind those cookies. On each request, doFilter reads the cookie. When the
 * subclass reports the feature enabled and the session has no "user", attemptRestore looks up the
 * cookie's row and puts a user into the session before the chain continues. rememberUser issues a
 * fresh token at login, and forgetUser deletes the row and clears the cookie. Subclasses supply
 * the authenticator, the enabled switch and the database connection.
 */
package com.renvilia.suite.servlet;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.servlet.CookieUtil;
import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.jdk.text.Base64;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.suite.bean.UserCookieBean;
import com.renvilia.suite.security.Authenticator;
import com.renvilia.suite.security.DBAuthenticator;
import com.renvilia.suite.security.DBUser;
import com.renvilia.suite.security.User;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public abstract class RememberMeFilter implements Filter {
	private final static Logger LOGGER = Logger.get();
	public static final String ALLOW_REMEMBER_ME = "allowRememberMe";
	public final static String USER_COOKIE = "rememberMe";
	/**
	 * Cookie lifetime in seconds: 60*60*24*30 = 2,592,000, which is thirty days.
	 */
	private final static int ONE_MONTH = 60 * 60 * 24 * 30;
	/**
	 * Length of the random token stored both in the browser cookie and in the user's cookie row.
	 */
	private final static int RAND_LENGTH = 50;

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Any failure during restore is only logged; the request still goes down the chain, just
		// without a restored user.
		try {
			Request req = new Request((HttpServletRequest) request);
			String cookieVal = CookieUtil.getCookieValue(req, USER_COOKIE);
			boolean enabled = isEnabled();
			// Published on every request, even when no cookie is present, so views can show or
			// hide the option.
			req.setAttribute("rememberMeEnabled", enabled);
			// Restore runs only when the session has no user yet, so an existing login is not
			// replaced by the cookie's user.
			if (enabled && !StringUtil.isEmpty(cookieVal) && req.getSession().getAttribute("user") == null) {
				attemptRestore(req, cookieVal);
			}
		} catch (Exception e) {
			LOGGER.warn("Error restoring user from cookie", e);
		}
		chain.doFilter(request, response);
	}

	private void attemptRestore(Request req, String cookieVal) throws Exception {
		Connection conn = null;
		try {
			conn = getConnection(getClass().getSimpleName());
			UserCookieBean userCookie = findUser(cookieVal);
			// An unknown or stale token yields null from findUser and leaves the session
			// untouched.
			if (userCookie != null) {
				Authenticator auth = getAuthenticator();
				// With database authentication, the user is reloaded from the database and placed
				// in the session only if still active. Otherwise, the serialized user state
				// captured by rememberUser is decoded and used as is.
				if (auth instanceof DBAuthenticator) {
					DBUser dbUser = DBUser.getDBUser(conn, userCookie.getUserName());
					if (dbUser.getUser().isActive()) {
						req.getSession().setAttribute("user", dbUser.getUser());
					}
				} else {
					User user = (User) Base64.decodeToObject(userCookie.getUserState());
					req.getSession().setAttribute("user", user);
				}
			}
		} finally {
			// The thread context is released only if a connection was obtained, so a failure
			// inside getConnection skips it.
			if (conn != null) {
				ThreadContext.release();
			}
		}
	}

	/**
	 * Maps the no-row case to null so callers can branch on it; other database errors still
	 * propagate.
	 */
	private UserCookieBean findUser(String cookieVal) throws Database.DBException {
		UserCookieBean userCookie;
		try {
			userCookie = UserCookieBean.getUserCookieBeanByCookie(cookieVal);
		} catch (Database.NoDataFoundException e) {
			userCookie = null;
		}
		return userCookie;
	}

	private static UserCookieBean findUser(User user) throws Database.DBException {
		UserCookieBean userCookie;
		try {
			userCookie = UserCookieBean.getUserCookieBeanByUserName(user.getUserId());
		} catch (Database.NoDataFoundException e) {
			userCookie = null;
		}
		return userCookie;
	}

	/**
	 * An existing row for the user is reused and gets a new token and fresh user state, so any
	 * token issued earlier no longer matches it. Failures are only logged, and the login itself
	 * proceeds.
	 */
	public void rememberUser(User user, Response response) {
		try {
			if (isEnabled()) {
				UserCookieBean uc = findUser(user);
				if (uc == null) {
					uc = new UserCookieBean();
					uc.setUserName(user.getUserId());
				}
				uc.setUserState(Base64.encodeObject(user));
				uc.setCookie(StringUtil.generateRandomString(RAND_LENGTH));
				uc.persist();

				CookieUtil.addCookie(response, USER_COOKIE, uc.getCookie(), ONE_MONTH);
			}
		} catch (Exception e) {
			LOGGER.warn("Error forgetting user", e);
		}
	}

	public static void forgetUser(User user) {
		forgetUser(user, null);
	}

	/**
	 * Deletes the user's row so its token can no longer restore a session. When a response is
	 * given, the cookie is also overwritten with an empty value and max age 0, which asks the
	 * browser to drop it. The single-argument overload only removes the row.
	 */
	public static void forgetUser(User user, Response response) {
		try {
			UserCookieBean uc = findUser(user);
			if (uc != null) {
				uc.delete();
			}
			if (response != null) {
				CookieUtil.addCookie(response, USER_COOKIE, "", 0);
			}
		} catch (Exception e) {
			LOGGER.warn("Error forgetting user", e);
		}
	}

	protected abstract Authenticator getAuthenticator();

	protected abstract boolean isEnabled() throws Exception;

	protected abstract Connection getConnection(String simpleName) throws Database.DBException;
}
