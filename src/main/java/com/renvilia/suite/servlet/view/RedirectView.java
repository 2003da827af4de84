package com.renvilia.suite.servlet.view;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Redirects the client. A url starting with "/" is relative to the web application's context path;
 * any other url is sent as given.
 */
public class RedirectView implements ResponseView {

	private final String mUrl;

	public RedirectView(String url) {
		mUrl = url;
	}

	@Override
	public void transfer(Request request, Response response) throws ServletException, IOException {
		response.sendRedirect(mUrl.startsWith("/") ? request.getRequest().getContextPath() + mUrl : mUrl);
	}
}
