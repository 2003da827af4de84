package com.renvilia.ops.api.bean.history;

/**
 * A single runtime with its output and parameters
 */
public class RuntimeResult {

    private JobRuntime runtime;

    public JobRuntime getRuntime() {
        return runtime;
    }

    @Override
    public String toString() {
        return "RuntimeResult [" + "runtime=" + runtime + "]";
    }
}
