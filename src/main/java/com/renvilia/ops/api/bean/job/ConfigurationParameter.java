/*
 * Holds the name, type and single string value of one job parameter, as RuntimeSubmissionRequest
 * uses for its run parameters. Each field has a getter, a setter and a with-method that assigns
 * the field and returns this instance, so new
 * ConfigurationParameter().withName(n).withType(t).withValue(v) builds one in a single expression.
 */
package com.renvilia.ops.api.bean.job;

import com.renvilia.ops.api.enums.ParameterType;

/**
 * One value of a job parameter
 */
public class ConfigurationParameter {

    private String name;

    private ParameterType type;

    /**
     * A single String, unlike GlobalParameter and RuntimeParameter, which hold a list of values.
     */
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ConfigurationParameter withName(String name) {
        this.name = name;
        return this;
    }

    public ParameterType getType() {
        return type;
    }

    public void setType(ParameterType type) {
        this.type = type;
    }

    public ConfigurationParameter withType(ParameterType type) {
        this.type = type;
        return this;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ConfigurationParameter withValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        return "ConfigurationParameter [" + "name=" + name + ", " + "type=" + type + ", " + "value=" + value + "]";
    }
}
