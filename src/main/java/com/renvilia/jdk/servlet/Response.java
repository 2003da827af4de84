package com.renvilia.jdk.servlet;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wraps an HTTP response; every call goes to the wrapped response.
 */
public class Response extends HttpServletResponseWrapper {

	public Response(HttpServletResponse response) {
		super(response);
	}

	@Override
	public HttpServletResponse getResponse() {
		return (HttpServletResponse) super.getResponse();
	}
}
