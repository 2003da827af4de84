package com.renvilia.ops.api.bean.history;

import com.renvilia.jdk.lang.DateTime;

/**
 * A runtime linked through resubmission
 */
public class RuntimeLink {

    private Long jobRuntimeId;

    private DateTime scheduledTime;

    private String status;

    public Long getJobRuntimeId() {
        return jobRuntimeId;
    }

    public void setJobRuntimeId(Long jobRuntimeId) {
        this.jobRuntimeId = jobRuntimeId;
    }

    public RuntimeLink withJobRuntimeId(Long jobRuntimeId) {
        this.jobRuntimeId = jobRuntimeId;
        return this;
    }

    public DateTime getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(DateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public RuntimeLink withScheduledTime(DateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public RuntimeLink withStatus(String status) {
        this.status = status;
        return this;
    }

    @Override
    public String toString() {
        return "RuntimeLink [" + "jobRuntimeId=" + jobRuntimeId + ", " + "scheduledTime=" + scheduledTime + ", " + "status=" + status + "]";
    }
}
