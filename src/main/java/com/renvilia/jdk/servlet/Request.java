package com.renvilia.jdk.servlet;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Wraps an HTTP request, giving its method as an enum.
 */
public class Request {

	/**
	 * The request methods the servlets route on, in the order they are listed to clients.
	 */
	public enum Method {
		GET, POST, PUT, DELETE
	}

	private final HttpServletRequest mRequest;

	public Request(HttpServletRequest request) {
		mRequest = request;
	}

	public HttpServletRequest getRequest() {
		return mRequest;
	}

	/**
	 * @return the request method, or null for a verb that is not one of {@link Method}.
	 */
	public Method getMethod() {
		String method = mRequest.getMethod();
		if (method == null) {
			return null;
		}
		for (Method m : Method.values()) {
			if (m.name().equalsIgnoreCase(method)) {
				return m;
			}
		}
		return null;
	}

	public String getParameter(String name) {
		return mRequest.getParameter(name);
	}

	public Map<String, String[]> getParameterMap() {
		return mRequest.getParameterMap();
	}

	public String getHeader(String name) {
		return mRequest.getHeader(name);
	}

	public String getRequestURI() {
		return mRequest.getRequestURI();
	}

	public Cookie[] getCookies() {
		return mRequest.getCookies();
	}

	public HttpSession getSession() {
		return mRequest.getSession();
	}

	public Object getAttribute(String name) {
		return mRequest.getAttribute(name);
	}

	public void setAttribute(String name, Object value) {
		mRequest.setAttribute(name, value);
	}

	public void removeAttribute(String name) {
		mRequest.removeAttribute(name);
	}
}
