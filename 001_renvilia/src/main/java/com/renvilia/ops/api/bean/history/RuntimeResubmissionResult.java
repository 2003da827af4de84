package com.renvilia.ops.api.bean.history;

/**
 * Result of a runtime resubmission
 */
public class RuntimeResubmissionResult {

    private RuntimeResubmission resubmission;

    public RuntimeResubmission getResubmission() {
        return resubmission;
    }

    public void setResubmission(RuntimeResubmission resubmission) {
        this.resubmission = resubmission;
    }

    public RuntimeResubmissionResult withResubmission(RuntimeResubmission resubmission) {
        this.resubmission = resubmission;
        return this;
    }

    @Override
    public String toString() {
        return "RuntimeResubmissionResult [" + "resubmission=" + resubmission + "]";
    }
}
