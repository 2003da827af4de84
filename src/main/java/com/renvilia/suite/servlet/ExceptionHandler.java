package com.renvilia.suite.servlet;

import java.util.List;

/**
 * Implemented by a BaseSecureServlet that rewrites the exceptions of a failed request before its
 * error view is chosen.
 */
public interface ExceptionHandler {

	/**
	 * @return the exceptions to report in place of the given ones.
	 */
	List<Exception> handleExceptions(List<Exception> exceptions);
}
