package com.renvilia.suite.servlet;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.servlet.view.ResponseView;

import java.util.List;

/**
 * Supplies what BaseSecureServlet needs to process a request: the bean type, the action and the
 * views for success and failure.
 *
 * @param <T> the input bean type.
 */
public interface RequestHandler<T> {

	/**
	 * @return the class of the input bean, filled from the JSON body and the request parameters.
	 */
	Class<T> getBeanClass();

	/**
	 * @return the action to run on the bean for this request.
	 */
	Action<T> getAction(T bean, Request req, Response resp) throws Exception;

	/**
	 * @return the view sent after the action executed and its changes were committed.
	 */
	ResponseView getSuccessPage(Action<T> action, T bean);

	/**
	 * @param action the action that failed; null when the failure came before an action existed.
	 * @return the view sent for the exceptions.
	 */
	ResponseView getErrorPage(Request request, Action<T> action, T bean, List<Exception> exceptions);
}
