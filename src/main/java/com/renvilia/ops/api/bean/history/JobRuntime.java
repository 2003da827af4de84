/*
 * Describes one execution of a job as a read-only value: the job it belongs to, its timing points,
 * host, status, failure and interruption details, and links to chained and resubmitted runtimes.
 * No method assigns any field, so a new instance returns 0 for jobRuntimeId and null from every
 * other getter. Getters hand back the stored objects themselves, so a change a caller makes to a
 * returned list shows in this instance. toString walks every field and calls toString on the
 * nested JobState, RuntimeError, JobInterruption, links and lists in turn.
 */
package com.renvilia.ops.api.bean.history;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.bean.job.JobState;
import com.renvilia.ops.api.enums.SubmissionMode;
import java.util.List;

/**
 * One execution (runtime) of a job
 */
public class JobRuntime {

    /**
     * Primitive long, so an unset value reads as 0 rather than null, unlike the Long fields below.
     */
    private long jobRuntimeId;

    private JobState job;

    /**
     * A Boolean wrapper, so null is distinct from false; unboxing a null value into a plain
     * boolean throws NullPointerException.
     */
    private Boolean adHoc;

    private Long autoRetryCount;

    private DateTime scheduledTime;

    private DateTime pickupTime;

    private DateTime heartbeatTime;

    private DateTime endTime;

    private Boolean resubmission;

    private String runningHost;

    private Long runtimeOrdinal;

    private String status;

    private SubmissionMode submissionMode;

    private Long revision;

    private String executionType;

    private RuntimeError error;

    private JobInterruption interruption;

    /**
     * The source is a single ChainLink and the targets are a list, so this type can hold several
     * targets but only one source.
     */
    private ChainLink chainSource;

    private List<ChainLink> chainTargets;

    /**
     * Both resubmission ends use RuntimeLink, which carries the linked runtime's id, scheduled
     * time and status; each end holds at most one link.
     */
    private RuntimeLink resubmissionSource;

    private RuntimeLink resubmissionTarget;

    /** Only filled when a single runtime is described */
    private List<RuntimeOutput> output;

    /** Only filled when a single runtime is described */
    private List<RuntimeParameter> parameters;

    public long getJobRuntimeId() {
        return jobRuntimeId;
    }

    public JobState getJob() {
        return job;
    }

    public Boolean getAdHoc() {
        return adHoc;
    }

    public Long getAutoRetryCount() {
        return autoRetryCount;
    }

    public DateTime getScheduledTime() {
        return scheduledTime;
    }

    public DateTime getPickupTime() {
        return pickupTime;
    }

    public DateTime getHeartbeatTime() {
        return heartbeatTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public Boolean getResubmission() {
        return resubmission;
    }

    public String getRunningHost() {
        return runningHost;
    }

    public Long getRuntimeOrdinal() {
        return runtimeOrdinal;
    }

    public String getStatus() {
        return status;
    }

    public SubmissionMode getSubmissionMode() {
        return submissionMode;
    }

    public Long getRevision() {
        return revision;
    }

    public String getExecutionType() {
        return executionType;
    }

    public RuntimeError getError() {
        return error;
    }

    public JobInterruption getInterruption() {
        return interruption;
    }

    public ChainLink getChainSource() {
        return chainSource;
    }

    public List<ChainLink> getChainTargets() {
        return chainTargets;
    }

    public RuntimeLink getResubmissionSource() {
        return resubmissionSource;
    }

    public RuntimeLink getResubmissionTarget() {
        return resubmissionTarget;
    }

    public List<RuntimeOutput> getOutput() {
        return output;
    }

    public List<RuntimeParameter> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        // The result can get long, because the nested objects and the output and parameter lists
        // are all printed in full.
        return "JobRuntime [" + "jobRuntimeId=" + jobRuntimeId + ", " + "job=" + job + ", " + "adHoc=" + adHoc + ", " + "autoRetryCount=" + autoRetryCount + ", " + "scheduledTime=" + scheduledTime + ", " + "pickupTime=" + pickupTime + ", " + "heartbeatTime=" + heartbeatTime + ", " + "endTime=" + endTime + ", " + "resubmission=" + resubmission + ", " + "runningHost=" + runningHost + ", " + "runtimeOrdinal=" + runtimeOrdinal + ", " + "status=" + status + ", " + "submissionMode=" + submissionMode + ", " + "revision=" + revision + ", " + "executionType=" + executionType + ", " + "error=" + error + ", " + "interruption=" + interruption + ", " + "chainSource=" + chainSource + ", " + "chainTargets=" + chainTargets + ", " + "resubmissionSource=" + resubmissionSource + ", " + "resubmissionTarget=" + resubmissionTarget + ", " + "output=" + output + ", " + "parameters=" + parameters + "]";
    }
}
