/*
 * Sends a fixed byte array as the whole response body under the given content type.
 */
package com.renvilia.suite.servlet.view;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Writes the given bytes as the body, with the given content type.
 */
public class DirectStreamView implements ResponseView {

	private final byte[] mContent;

	private final String mContentType;

	public DirectStreamView(byte[] content, String contentType) {
		// A null array becomes an empty one, so transfer then writes no bytes and a content length
		// of 0.
		mContent = content == null ? new byte[0] : content;
		mContentType = contentType;
	}

	@Override
	public void transfer(Request request, Response response) throws ServletException, IOException {
		response.setContentType(mContentType);
		// The length comes from the array itself, so the header always matches the bytes written
		// next.
		response.setContentLength(mContent.length);
		response.getOutputStream().write(mContent);
	}
}
