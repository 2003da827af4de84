package com.renvilia.ops.rest.system;

/**
 * New value of a system parameter
 */
public class SystemParameterUpdateRequest {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public SystemParameterUpdateRequest withValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        return "SystemParameterUpdateRequest [" + "value=" + value + "]";
    }
}
