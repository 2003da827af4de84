/*
 * Carries the failure details of a runtime as three read-only strings: an exception class name, a
 * message and a detail text. No method sets them, so a new instance returns null.
 */
package com.renvilia.ops.api.bean.history;

/**
 * Failure details of a runtime
 */
public class RuntimeError {

    private String exceptionClass;

    private String message;

    private String detail;

    public String getExceptionClass() {
        return exceptionClass;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        return "RuntimeError [" + "exceptionClass=" + exceptionClass + ", " + "message=" + message + ", " + "detail=" + detail + "]";
    }
}
