package com.renvilia.suite.servlet.view;

import com.renvilia.suite.action.ValidationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Writes exceptions as {"errors": ["message", ...]}. A ValidationException gives one entry per
 * message; any other exception its message, or its class name when it has none.
 */
public class JsonErrorView extends JsonView implements ErrorView {

	public JsonErrorView(List<Exception> exceptions) {
		super(toErrors(exceptions));
	}

	private static Map<String, List<String>> toErrors(List<Exception> exceptions) {
		List<String> errors = new ArrayList<String>();
		if (exceptions != null) {
			for (Exception e : exceptions) {
				if (e instanceof ValidationException) {
					errors.addAll(((ValidationException) e).getMessages());
				} else {
					errors.add(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
				}
			}
		}
		return Collections.singletonMap("errors", errors);
	}
}
