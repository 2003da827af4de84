/*
 * Gives one parameter a runtime ran with as a name, a ParameterType and a list of string values,
 * so one parameter can hold several values. All fields are read-only.
 */
package com.renvilia.ops.api.bean.history;

import com.renvilia.ops.api.enums.ParameterType;
import java.util.List;

/**
 * A parameter a runtime ran with
 */
public class RuntimeParameter {

    private String name;

    private ParameterType type;

    private List<String> values;

    public String getName() {
        return name;
    }

    public ParameterType getType() {
        return type;
    }

    public List<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "RuntimeParameter [" + "name=" + name + ", " + "type=" + type + ", " + "values=" + values + "]";
    }
}
