package com.renvilia.ops.api.bean.history;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.enums.SubmissionMode;

/**
 * The runtime created by a resubmission
 */
public class RuntimeResubmission {

    private long jobRuntimeId;

    private long jobId;

    private Long revision;

    private Long autoRetryCount;

    private Long chainedFromId;

    private DateTime endTime;

    private DateTime heartbeatTime;

    private DateTime pickupTime;

    private Boolean resubmission;

    private Long resubmittedToId;

    private String runningHost;

    private Long runtimeOrdinal;

    private DateTime scheduledTime;

    private String status;

    private SubmissionMode submissionMode;

    public long getJobRuntimeId() {
        return jobRuntimeId;
    }

    public void setJobRuntimeId(long jobRuntimeId) {
        this.jobRuntimeId = jobRuntimeId;
    }

    public RuntimeResubmission withJobRuntimeId(long jobRuntimeId) {
        this.jobRuntimeId = jobRuntimeId;
        return this;
    }

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public RuntimeResubmission withJobId(long jobId) {
        this.jobId = jobId;
        return this;
    }

    public Long getRevision() {
        return revision;
    }

    public void setRevision(Long revision) {
        this.revision = revision;
    }

    public RuntimeResubmission withRevision(Long revision) {
        this.revision = revision;
        return this;
    }

    public Long getAutoRetryCount() {
        return autoRetryCount;
    }

    public void setAutoRetryCount(Long autoRetryCount) {
        this.autoRetryCount = autoRetryCount;
    }

    public RuntimeResubmission withAutoRetryCount(Long autoRetryCount) {
        this.autoRetryCount = autoRetryCount;
        return this;
    }

    public Long getChainedFromId() {
        return chainedFromId;
    }

    public void setChainedFromId(Long chainedFromId) {
        this.chainedFromId = chainedFromId;
    }

    public RuntimeResubmission withChainedFromId(Long chainedFromId) {
        this.chainedFromId = chainedFromId;
        return this;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }

    public RuntimeResubmission withEndTime(DateTime endTime) {
        this.endTime = endTime;
        return this;
    }

    public DateTime getHeartbeatTime() {
        return heartbeatTime;
    }

    public void setHeartbeatTime(DateTime heartbeatTime) {
        this.heartbeatTime = heartbeatTime;
    }

    public RuntimeResubmission withHeartbeatTime(DateTime heartbeatTime) {
        this.heartbeatTime = heartbeatTime;
        return this;
    }

    public DateTime getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(DateTime pickupTime) {
        this.pickupTime = pickupTime;
    }

    public RuntimeResubmission withPickupTime(DateTime pickupTime) {
        this.pickupTime = pickupTime;
        return this;
    }

    public Boolean getResubmission() {
        return resubmission;
    }

    public void setResubmission(Boolean resubmission) {
        this.resubmission = resubmission;
    }

    public RuntimeResubmission withResubmission(Boolean resubmission) {
        this.resubmission = resubmission;
        return this;
    }

    public Long getResubmittedToId() {
        return resubmittedToId;
    }

    public void setResubmittedToId(Long resubmittedToId) {
        this.resubmittedToId = resubmittedToId;
    }

    public RuntimeResubmission withResubmittedToId(Long resubmittedToId) {
        this.resubmittedToId = resubmittedToId;
        return this;
    }

    public String getRunningHost() {
        return runningHost;
    }

    public void setRunningHost(String runningHost) {
        this.runningHost = runningHost;
    }

    public RuntimeResubmission withRunningHost(String runningHost) {
        this.runningHost = runningHost;
        return this;
    }

    public Long getRuntimeOrdinal() {
        return runtimeOrdinal;
    }

    public void setRuntimeOrdinal(Long runtimeOrdinal) {
        this.runtimeOrdinal = runtimeOrdinal;
    }

    public RuntimeResubmission withRuntimeOrdinal(Long runtimeOrdinal) {
        this.runtimeOrdinal = runtimeOrdinal;
        return this;
    }

    public DateTime getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(DateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public RuntimeResubmission withScheduledTime(DateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public RuntimeResubmission withStatus(String status) {
        this.status = status;
        return this;
    }

    public SubmissionMode getSubmissionMode() {
        return submissionMode;
    }

    public void setSubmissionMode(SubmissionMode submissionMode) {
        this.submissionMode = submissionMode;
    }

    public RuntimeResubmission withSubmissionMode(SubmissionMode submissionMode) {
        this.submissionMode = submissionMode;
        return this;
    }

    @Override
    public String toString() {
        return "RuntimeResubmission [" + "jobRuntimeId=" + jobRuntimeId + ", " + "jobId=" + jobId + ", " + "revision=" + revision + ", " + "autoRetryCount=" + autoRetryCount + ", " + "chainedFromId=" + chainedFromId + ", " + "endTime=" + endTime + ", " + "heartbeatTime=" + heartbeatTime + ", " + "pickupTime=" + pickupTime + ", " + "resubmission=" + resubmission + ", " + "resubmittedToId=" + resubmittedToId + ", " + "runningHost=" + runningHost + ", " + "runtimeOrdinal=" + runtimeOrdinal + ", " + "scheduledTime=" + scheduledTime + ", " + "status=" + status + ", " + "submissionMode=" + submissionMode + "]";
    }
}
