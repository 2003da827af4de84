/*
 * Describes one named result value that a runtime recorded, with its value text and a type label.
 * It is identified by a primitive jobRuntimeResultId, which reads 0 when unset, and the class is
 * read-only.
 */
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

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getValueType() {
        return valueType;
    }

    @Override
    public String toString() {
        return "RuntimeOutput [" + "jobRuntimeResultId=" + jobRuntimeResultId + ", " + "name=" + name + ", " + "value=" + value + ", " + "valueType=" + valueType + "]";
    }
}
