package com.renvilia.ops.api.bean.history;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.bean.job.Job;

/**
 * A runtime linked through a job chain
 */
public class ChainLink {

    private Long jobRuntimeId;

    private DateTime scheduledTime;

    private String trigger;

    private String detail;

    private Job job;

    public Long getJobRuntimeId() {
        return jobRuntimeId;
    }

    public void setJobRuntimeId(Long jobRuntimeId) {
        this.jobRuntimeId = jobRuntimeId;
    }

    public ChainLink withJobRuntimeId(Long jobRuntimeId) {
        this.jobRuntimeId = jobRuntimeId;
        return this;
    }

    public DateTime getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(DateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public ChainLink withScheduledTime(DateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
        return this;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public ChainLink withTrigger(String trigger) {
        this.trigger = trigger;
        return this;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public ChainLink withDetail(String detail) {
        this.detail = detail;
        return this;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public ChainLink withJob(Job job) {
        this.job = job;
        return this;
    }

    @Override
    public String toString() {
        return "ChainLink [" + "jobRuntimeId=" + jobRuntimeId + ", " + "scheduledTime=" + scheduledTime + ", " + "trigger=" + trigger + ", " + "detail=" + detail + ", " + "job=" + job + "]";
    }
}
