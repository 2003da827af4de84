/*
 * Describes the runtime created by a resubmission as a flat, read-only value: its own id and its
 * job id as primitives, then a nullable revision, retry count, chain and resubmission link ids,
 * timing points, host, ordinal, status and submission mode. Unlike JobRuntime, it holds links as
 * plain Long ids rather than nested RuntimeLink or ChainLink objects. It also has no error,
 * interruption, output or parameter fields. No method sets any field, so a new instance returns 0
 * for both ids and null from every other getter.
 */
package com.renvilia.ops.api.bean.history;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.enums.SubmissionMode;

/**
 * The runtime created by a resubmission
 */
public class RuntimeResubmission {

    /**
     * Both ids here are primitive long, so they read 0 when never filled, while the Long ids below
     * read null instead.
     */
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

    public long getJobId() {
        return jobId;
    }

    public Long getRevision() {
        return revision;
    }

    public Long getAutoRetryCount() {
        return autoRetryCount;
    }

    public Long getChainedFromId() {
        return chainedFromId;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public DateTime getHeartbeatTime() {
        return heartbeatTime;
    }

    public DateTime getPickupTime() {
        return pickupTime;
    }

    public Boolean getResubmission() {
        return resubmission;
    }

    public Long getResubmittedToId() {
        return resubmittedToId;
    }

    public String getRunningHost() {
        return runningHost;
    }

    public Long getRuntimeOrdinal() {
        return runtimeOrdinal;
    }

    public DateTime getScheduledTime() {
        return scheduledTime;
    }

    public String getStatus() {
        return status;
    }

    public SubmissionMode getSubmissionMode() {
        return submissionMode;
    }

    @Override
    public String toString() {
        return "RuntimeResubmission [" + "jobRuntimeId=" + jobRuntimeId + ", " + "jobId=" + jobId + ", " + "revision=" + revision + ", " + "autoRetryCount=" + autoRetryCount + ", " + "chainedFromId=" + chainedFromId + ", " + "endTime=" + endTime + ", " + "heartbeatTime=" + heartbeatTime + ", " + "pickupTime=" + pickupTime + ", " + "resubmission=" + resubmission + ", " + "resubmittedToId=" + resubmittedToId + ", " + "runningHost=" + runningHost + ", " + "runtimeOrdinal=" + runtimeOrdinal + ", " + "scheduledTime=" + scheduledTime + ", " + "status=" + status + ", " + "submissionMode=" + submissionMode + "]";
    }
}
