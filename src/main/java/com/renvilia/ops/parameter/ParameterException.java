/*
 * Checked exception for parameter failures, carrying a message, a wrapped cause, or both.
 */
package com.renvilia.ops.parameter;

public class ParameterException extends Exception {
    public ParameterException(String message) {
        super(message);
    }

    public ParameterException(Exception cause) {
        super(cause);
    }

    public ParameterException(String message, Exception cause) {
        super(message, cause);
    }
}
