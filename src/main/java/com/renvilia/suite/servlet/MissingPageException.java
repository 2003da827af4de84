package com.renvilia.suite.servlet;

/**
 * Exception signifying that a route has not been found.
 * 
 */
public class MissingPageException extends Exception {
	/** Serial version UID. */
	private static final long serialVersionUID = 1L;
	/**
	 * Wrap an exception.
	 * @param e exception to wrap.
	 */
	public MissingPageException(Exception e) {
		// A lone instance of this exception makes selectDefaultErrorView pick the 404 page.
		super(e);
	}
}
