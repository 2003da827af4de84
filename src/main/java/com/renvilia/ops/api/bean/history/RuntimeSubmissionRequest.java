/*
 * Carries the options for a one-time run of a job: an optional scheduled time and optional
 * parameters for that run only. Both fields carry Validator.FieldProperty annotations that mark
 * them as not required. Each field has a getter, a setter and a chaining with-method that assigns
 * the field and returns this instance.
 */
package com.renvilia.ops.api.bean.history;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.bean.job.ConfigurationParameter;
import com.renvilia.suite.action.Validator;
import java.util.List;

/**
 * Submits a job for a one-time run
 */
public class RuntimeSubmissionRequest {

    /** When null, the job runs as soon as possible */
    @Validator.FieldProperty(displayName = "scheduledTime", required = false)
    private DateTime scheduledTime;

    /** Parameters for this run only */
    @Validator.FieldProperty(displayName = "parameters", required = false)
    private List<ConfigurationParameter> parameters;

    public DateTime getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(DateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public RuntimeSubmissionRequest withScheduledTime(DateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
        return this;
    }

    public List<ConfigurationParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<ConfigurationParameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so changes made to that list after this
     * call show in the request.
     */
    public RuntimeSubmissionRequest withParameters(List<ConfigurationParameter> parameters) {
        this.parameters = parameters;
        return this;
    }

    @Override
    public String toString() {
        return "RuntimeSubmissionRequest [" + "scheduledTime=" + scheduledTime + ", " + "parameters=" + parameters + "]";
    }
}
