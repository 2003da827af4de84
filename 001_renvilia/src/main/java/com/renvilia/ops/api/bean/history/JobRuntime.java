package com.renvilia.ops.api.bean.history;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.bean.job.JobState;
import com.renvilia.ops.api.enums.SubmissionMode;
import java.util.List;

/**
 * One execution (runtime) of a job
 */
public class JobRuntime {

    private long jobRuntimeId;

    private JobState job;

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

    private ChainLink chainSource;

    private List<ChainLink> chainTargets;

    private RuntimeLink resubmissionSource;

    private RuntimeLink resubmissionTarget;

    /** Only filled when a single runtime is described */
    private List<RuntimeOutput> output;

    /** Only filled when a single runtime is described */
    private List<RuntimeParameter> parameters;

    public long getJobRuntimeId() {
        return jobRuntimeId;
    }

    public void setJobRuntimeId(long jobRuntimeId) {
        this.jobRuntimeId = jobRuntimeId;
    }

    public JobRuntime withJobRuntimeId(long jobRuntimeId) {
        this.jobRuntimeId = jobRuntimeId;
        return this;
    }

    public JobState getJob() {
        return job;
    }

    public void setJob(JobState job) {
        this.job = job;
    }

    public JobRuntime withJob(JobState job) {
        this.job = job;
        return this;
    }

    public Boolean getAdHoc() {
        return adHoc;
    }

    public void setAdHoc(Boolean adHoc) {
        this.adHoc = adHoc;
    }

    public JobRuntime withAdHoc(Boolean adHoc) {
        this.adHoc = adHoc;
        return this;
    }

    public Long getAutoRetryCount() {
        return autoRetryCount;
    }

    public void setAutoRetryCount(Long autoRetryCount) {
        this.autoRetryCount = autoRetryCount;
    }

    public JobRuntime withAutoRetryCount(Long autoRetryCount) {
        this.autoRetryCount = autoRetryCount;
        return this;
    }

    public DateTime getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(DateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public JobRuntime withScheduledTime(DateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
        return this;
    }

    public DateTime getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(DateTime pickupTime) {
        this.pickupTime = pickupTime;
    }

    public JobRuntime withPickupTime(DateTime pickupTime) {
        this.pickupTime = pickupTime;
        return this;
    }

    public DateTime getHeartbeatTime() {
        return heartbeatTime;
    }

    public void setHeartbeatTime(DateTime heartbeatTime) {
        this.heartbeatTime = heartbeatTime;
    }

    public JobRuntime withHeartbeatTime(DateTime heartbeatTime) {
        this.heartbeatTime = heartbeatTime;
        return this;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }

    public JobRuntime withEndTime(DateTime endTime) {
        this.endTime = endTime;
        return this;
    }

    public Boolean getResubmission() {
        return resubmission;
    }

    public void setResubmission(Boolean resubmission) {
        this.resubmission = resubmission;
    }

    public JobRuntime withResubmission(Boolean resubmission) {
        this.resubmission = resubmission;
        return this;
    }

    public String getRunningHost() {
        return runningHost;
    }

    public void setRunningHost(String runningHost) {
        this.runningHost = runningHost;
    }

    public JobRuntime withRunningHost(String runningHost) {
        this.runningHost = runningHost;
        return this;
    }

    public Long getRuntimeOrdinal() {
        return runtimeOrdinal;
    }

    public void setRuntimeOrdinal(Long runtimeOrdinal) {
        this.runtimeOrdinal = runtimeOrdinal;
    }

    public JobRuntime withRuntimeOrdinal(Long runtimeOrdinal) {
        this.runtimeOrdinal = runtimeOrdinal;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public JobRuntime withStatus(String status) {
        this.status = status;
        return this;
    }

    public SubmissionMode getSubmissionMode() {
        return submissionMode;
    }

    public void setSubmissionMode(SubmissionMode submissionMode) {
        this.submissionMode = submissionMode;
    }

    public JobRuntime withSubmissionMode(SubmissionMode submissionMode) {
        this.submissionMode = submissionMode;
        return this;
    }

    public Long getRevision() {
        return revision;
    }

    public void setRevision(Long revision) {
        this.revision = revision;
    }

    public JobRuntime withRevision(Long revision) {
        this.revision = revision;
        return this;
    }

    public String getExecutionType() {
        return executionType;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    public JobRuntime withExecutionType(String executionType) {
        this.executionType = executionType;
        return this;
    }

    public RuntimeError getError() {
        return error;
    }

    public void setError(RuntimeError error) {
        this.error = error;
    }

    public JobRuntime withError(RuntimeError error) {
        this.error = error;
        return this;
    }

    public JobInterruption getInterruption() {
        return interruption;
    }

    public void setInterruption(JobInterruption interruption) {
        this.interruption = interruption;
    }

    public JobRuntime withInterruption(JobInterruption interruption) {
        this.interruption = interruption;
        return this;
    }

    public ChainLink getChainSource() {
        return chainSource;
    }

    public void setChainSource(ChainLink chainSource) {
        this.chainSource = chainSource;
    }

    public JobRuntime withChainSource(ChainLink chainSource) {
        this.chainSource = chainSource;
        return this;
    }

    public List<ChainLink> getChainTargets() {
        return chainTargets;
    }

    public void setChainTargets(List<ChainLink> chainTargets) {
        this.chainTargets = chainTargets;
    }

    public JobRuntime withChainTargets(List<ChainLink> chainTargets) {
        this.chainTargets = chainTargets;
        return this;
    }

    public RuntimeLink getResubmissionSource() {
        return resubmissionSource;
    }

    public void setResubmissionSource(RuntimeLink resubmissionSource) {
        this.resubmissionSource = resubmissionSource;
    }

    public JobRuntime withResubmissionSource(RuntimeLink resubmissionSource) {
        this.resubmissionSource = resubmissionSource;
        return this;
    }

    public RuntimeLink getResubmissionTarget() {
        return resubmissionTarget;
    }

    public void setResubmissionTarget(RuntimeLink resubmissionTarget) {
        this.resubmissionTarget = resubmissionTarget;
    }

    public JobRuntime withResubmissionTarget(RuntimeLink resubmissionTarget) {
        this.resubmissionTarget = resubmissionTarget;
        return this;
    }

    public List<RuntimeOutput> getOutput() {
        return output;
    }

    public void setOutput(List<RuntimeOutput> output) {
        this.output = output;
    }

    public JobRuntime withOutput(List<RuntimeOutput> output) {
        this.output = output;
        return this;
    }

    public List<RuntimeParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<RuntimeParameter> parameters) {
        this.parameters = parameters;
    }

    public JobRuntime withParameters(List<RuntimeParameter> parameters) {
        this.parameters = parameters;
        return this;
    }

    @Override
    public String toString() {
        return "JobRuntime [" + "jobRuntimeId=" + jobRuntimeId + ", " + "job=" + job + ", " + "adHoc=" + adHoc + ", " + "autoRetryCount=" + autoRetryCount + ", " + "scheduledTime=" + scheduledTime + ", " + "pickupTime=" + pickupTime + ", " + "heartbeatTime=" + heartbeatTime + ", " + "endTime=" + endTime + ", " + "resubmission=" + resubmission + ", " + "runningHost=" + runningHost + ", " + "runtimeOrdinal=" + runtimeOrdinal + ", " + "status=" + status + ", " + "submissionMode=" + submissionMode + ", " + "revision=" + revision + ", " + "executionType=" + executionType + ", " + "error=" + error + ", " + "interruption=" + interruption + ", " + "chainSource=" + chainSource + ", " + "chainTargets=" + chainTargets + ", " + "resubmissionSource=" + resubmissionSource + ", " + "resubmissionTarget=" + resubmissionTarget + ", " + "output=" + output + ", " + "parameters=" + parameters + "]";
    }
}
