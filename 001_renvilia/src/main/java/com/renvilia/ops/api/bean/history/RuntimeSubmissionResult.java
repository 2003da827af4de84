package com.renvilia.ops.api.bean.history;

import com.renvilia.jdk.lang.DateTime;

/**
 * Result of a one-time run submission
 */
public class RuntimeSubmissionResult {

    private long jobId;

    private DateTime scheduledTime;

    /** Only set for a run submitted to run now */
    private Long jobRuntimeId;

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public RuntimeSubmissionResult withJobId(long jobId) {
        this.jobId = jobId;
        return this;
    }

    public DateTime getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(DateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public RuntimeSubmissionResult withScheduledTime(DateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
        return this;
    }

    public Long getJobRuntimeId() {
        return jobRuntimeId;
    }

    public void setJobRuntimeId(Long jobRuntimeId) {
        this.jobRuntimeId = jobRuntimeId;
    }

    public RuntimeSubmissionResult withJobRuntimeId(Long jobRuntimeId) {
        this.jobRuntimeId = jobRuntimeId;
        return this;
    }

    @Override
    public String toString() {
        return "RuntimeSubmissionResult [" + "jobId=" + jobId + ", " + "scheduledTime=" + scheduledTime + ", " + "jobRuntimeId=" + jobRuntimeId + "]";
    }
}
