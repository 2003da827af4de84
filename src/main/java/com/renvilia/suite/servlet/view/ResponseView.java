/*
 * Contract for writing a request's answer; each implementation chooses how transfer produces it.
 */
package com.renvilia.suite.servlet.view;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Writes the answer to a request.
 */
public interface ResponseView {

	void transfer(Request request, Response response) throws ServletException, IOException;
}
