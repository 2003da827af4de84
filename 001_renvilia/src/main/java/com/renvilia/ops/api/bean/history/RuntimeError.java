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

    public void setExceptionClass(String exceptionClass) {
        this.exceptionClass = exceptionClass;
    }

    public RuntimeError withExceptionClass(String exceptionClass) {
        this.exceptionClass = exceptionClass;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public RuntimeError withMessage(String message) {
        this.message = message;
        return this;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public RuntimeError withDetail(String detail) {
        this.detail = detail;
        return this;
    }

    @Override
    public String toString() {
        return "RuntimeError [" + "exceptionClass=" + exceptionClass + ", " + "message=" + message + ", " + "detail=" + detail + "]";
    }
}
