/*
 * Hands the request on to a path in the same web application through the servlet
 * RequestDispatcher, so that resource produces the answer.
 */
package com.renvilia.suite.servlet.view;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Forwards the request to a path inside the web application.
 */
public class ForwardView implements ResponseView {

	private final String mPath;

	public ForwardView(String path) {
		mPath = path;
	}

	@Override
	public void transfer(Request request, Response response) throws ServletException, IOException {
		// The path is resolved by the container, and the underlying servlet request and response
		// are what get forwarded.
		request.getRequest().getRequestDispatcher(mPath).forward(request.getRequest(), response.getResponse());
	}
}
