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

    public void setName(String name) {
        this.name = name;
    }

    public RuntimeParameter withName(String name) {
        this.name = name;
        return this;
    }

    public ParameterType getType() {
        return type;
    }

    public void setType(ParameterType type) {
        this.type = type;
    }

    public RuntimeParameter withType(ParameterType type) {
        this.type = type;
        return this;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public RuntimeParameter withValues(List<String> values) {
        this.values = values;
        return this;
    }

    @Override
    public String toString() {
        return "RuntimeParameter [" + "name=" + name + ", " + "type=" + type + ", " + "values=" + values + "]";
    }
}
