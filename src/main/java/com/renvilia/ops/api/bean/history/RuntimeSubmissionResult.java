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

    public DateTime getScheduledTime() {
        return scheduledTime;
    }

    public Long getJobRuntimeId() {
        return jobRuntimeId;
    }

    @Override
    public String toString() {
        return "RuntimeSubmissionResult [" + "jobId=" + jobId + ", " + "scheduledTime=" + scheduledTime + ", " + "jobRuntimeId=" + jobRuntimeId + "]";
    }
}
