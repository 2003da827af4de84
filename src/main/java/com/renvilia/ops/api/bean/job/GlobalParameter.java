/*
 * Holds a name, a ParameterType and a list of string values for a parameter shared by all jobs.
 * Each field has a getter, a setter and a with-method that assigns the field and returns this
 * instance for chaining.
 */
package com.renvilia.ops.api.bean.job;

import com.renvilia.ops.api.enums.ParameterType;
import java.util.List;

/**
 * A parameter shared by all jobs
 */
public class GlobalParameter {

    private String name;

    private ParameterType type;

    private List<String> values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GlobalParameter withName(String name) {
        this.name = name;
        return this;
    }

    public ParameterType getType() {
        return type;
    }

    public void setType(ParameterType type) {
        this.type = type;
    }

    public GlobalParameter withType(ParameterType type) {
        this.type = type;
        return this;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * Stores the caller's list itself, so later edits to that list change this parameter as well;
     * a null argument is stored as given.
     */
    public void setValues(List<String> values) {
        this.values = values;
    }

    public GlobalParameter withValues(List<String> values) {
        this.values = values;
        return this;
    }

    @Override
    public String toString() {
        return "GlobalParameter [" + "name=" + name + ", " + "type=" + type + ", " + "values=" + values + "]";
    }
}
