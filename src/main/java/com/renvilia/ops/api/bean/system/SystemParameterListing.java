/*
 * Wraps the list of system parameters returned together. The list reference is stored as given,
 * and getParameters returns null until a list is set.
 */
package com.renvilia.ops.api.bean.system;

import java.util.List;

/**
 * All editable system parameters
 */
public class SystemParameterListing {

    private List<SystemParameter> parameters;

    public List<SystemParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<SystemParameter> parameters) {
        this.parameters = parameters;
    }

    public SystemParameterListing withParameters(List<SystemParameter> parameters) {
        this.parameters = parameters;
        return this;
    }

    @Override
    public String toString() {
        return "SystemParameterListing [" + "parameters=" + parameters + "]";
    }
}
