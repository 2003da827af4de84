package com.renvilia.jdk.servlet;

import javax.servlet.http.Cookie;

/**
 * Reads and writes cookies. Cookies are set on the path "/", so a cookie can be cleared from any
 * request without knowing where it was set.
 */
public final class CookieUtil {

	private static final String PATH = "/";

	private CookieUtil() {
	}

	/**
	 * @return the value of the first cookie with the given name, or null when there is none.
	 */
	public static String getCookieValue(Request req, String name) {
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (name.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Sets a cookie; a max age of 0 deletes it at the client.
	 */
	public static void addCookie(Response resp, String name, String value, int maxAgeSeconds) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath(PATH);
		cookie.setMaxAge(maxAgeSeconds);
		resp.addCookie(cookie);
	}
}
