package com.renvilia.ops.api.bean.history;

/**
 * A single runtime with its output and parameters
 */
public class RuntimeResult {

    private JobRuntime runtime;

    public JobRuntime getRuntime() {
        return runtime;
    }

    public void setRuntime(JobRuntime runtime) {
        this.runtime = runtime;
    }

    public RuntimeResult withRuntime(JobRuntime runtime) {
        this.runtime = runtime;
        return this;
    }

    @Override
    public String toString() {
        return "RuntimeResult [" + "runtime=" + runtime + "]";
    }
}
