package com.renvilia.ops.api.bean.history;

/**
 * A result value recorded by a runtime
 */
public class RuntimeOutput {

    private long jobRuntimeResultId;

    private String name;

    private String value;

    private String valueType;

    public long getJobRuntimeResultId() {
        return jobRuntimeResultId;
    }

    public void setJobRuntimeResultId(long jobRuntimeResultId) {
        this.jobRuntimeResultId = jobRuntimeResultId;
    }

    public RuntimeOutput withJobRuntimeResultId(long jobRuntimeResultId) {
        this.jobRuntimeResultId = jobRuntimeResultId;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RuntimeOutput withName(String name) {
        this.name = name;
        return this;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public RuntimeOutput withValue(String value) {
        this.value = value;
        return this;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public RuntimeOutput withValueType(String valueType) {
        this.valueType = valueType;
        return this;
    }

    @Override
    public String toString() {
        return "RuntimeOutput [" + "jobRuntimeResultId=" + jobRuntimeResultId + ", " + "name=" + name + ", " + "value=" + value + ", " + "valueType=" + valueType + "]";
    }
}
