/*
 * Points at another runtime by id and gives its scheduled time and status; JobRuntime uses it for
 * both its resubmission source and its resubmission target.
 */
package com.renvilia.ops.api.bean.history;

import com.renvilia.jdk.lang.DateTime;

/**
 * A runtime linked through resubmission
 */
public class RuntimeLink {

    /**
     * Unlike JobRuntime's primitive id, this is a Long wrapper, so an absent id reads as null
     * rather than 0.
     */
    private Long jobRuntimeId;

    private DateTime scheduledTime;

    private String status;

    public Long getJobRuntimeId() {
        return jobRuntimeId;
    }

    public DateTime getScheduledTime() {
        return scheduledTime;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "RuntimeLink [" + "jobRuntimeId=" + jobRuntimeId + ", " + "scheduledTime=" + scheduledTime + ", " + "status=" + status + "]";
    }
}
