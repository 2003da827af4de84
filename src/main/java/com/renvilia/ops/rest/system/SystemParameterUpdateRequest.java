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
}
