package com.renvilia.suite.action;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects validation messages. An empty message list means no error.
 */
public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	private final List<String> mMessages = new ArrayList<String>();

	public ValidationException() {
	}

	public ValidationException(String message) {
		mMessages.add(message);
	}

	public ValidationException(List<String> messages) {
		mMessages.addAll(messages);
	}

	public void add(String message) {
		mMessages.add(message);
	}

	public List<String> getMessages() {
		return mMessages;
	}

	/**
	 * Adds "&lt;displayName&gt; is a required field." when the value is null or a blank String.
	 * @return true when the value is present.
	 */
	public boolean validateMandatoryValue(String displayName, Object value) {
		if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
			add(displayName + " is a required field.");
			return false;
		}
		return true;
	}

	/**
	 * @return all messages, joined by a space.
	 */
	@Override
	public String getMessage() {
		return String.join(" ", mMessages);
	}
}
