/*
 * Wraps the single RuntimeResubmission returned for a resubmission; no method sets it, so a new
 * instance returns null.
 */
package com.renvilia.ops.api.bean.history;

/**
 * Result of a runtime resubmission
 */
public class RuntimeResubmissionResult {

    private RuntimeResubmission resubmission;

    public RuntimeResubmission getResubmission() {
        return resubmission;
    }

    @Override
    public String toString() {
        return "RuntimeResubmissionResult [" + "resubmission=" + resubmission + "]";
    }
}
