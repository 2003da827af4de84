/*
 * A mutable holder for a job definition, with a getter and a setter for each field. The id and
 * version together pick the stored row to update. toString prints every field under the runtime
 * simple class name.
 */
package com.renvilia.ops.api;

import com.renvilia.ops.job.param.JobParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The definition of a job as passed to {@link ObsidianAdministrator}. A new job has no id; an
 * existing one carries its id and the version it was read at.
 */
public class Job {

    private Long mJobId;
    private Long mVersion;
    private String mJobClass;
    private String mNickname;
    private Long mPickupBufferMinutes;
    /** Name of a recovery type: ALL, LAST, CONFLICTED or NONE */
    private String mRecoveryType;
    private boolean mChainAll;
    private String mMinExecutionDuration;
    private String mMaxExecutionDuration;
    /**
     * Starts as an empty list rather than null, so callers can add hosts without calling a setter.
     * setFixedHosts can still replace it with null.
     */
    private List<String> mFixedHosts = new ArrayList<String>();
    /**
     * Also starts empty, so a job built with the no-arg constructor has no parameters until some
     * are added.
     */
    private List<JobParameter> mJobParameters = new ArrayList<JobParameter>();

    /**
     * Leaves every reference field null except the two lists, and leaves chainAll false.
     */
    public Job() {
    }

    public Long getJobId() {
        return mJobId;
    }

    public void setJobId(Long jobId) {
        mJobId = jobId;
    }

    public Long getVersion() {
        return mVersion;
    }

    public void setVersion(Long version) {
        mVersion = version;
    }

    public String getJobClass() {
        return mJobClass;
    }

    public void setJobClass(String jobClass) {
        mJobClass = jobClass;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public Long getPickupBufferMinutes() {
        return mPickupBufferMinutes;
    }

    public void setPickupBufferMinutes(Long pickupBufferMinutes) {
        mPickupBufferMinutes = pickupBufferMinutes;
    }

    public String getRecoveryType() {
        return mRecoveryType;
    }

    public void setRecoveryType(String recoveryType) {
        mRecoveryType = recoveryType;
    }

    public boolean isChainAll() {
        return mChainAll;
    }

    public void setChainAll(boolean chainAll) {
        mChainAll = chainAll;
    }

    public String getMinExecutionDuration() {
        return mMinExecutionDuration;
    }

    public void setMinExecutionDuration(String minExecutionDuration) {
        mMinExecutionDuration = minExecutionDuration;
    }

    public String getMaxExecutionDuration() {
        return mMaxExecutionDuration;
    }

    public void setMaxExecutionDuration(String maxExecutionDuration) {
        mMaxExecutionDuration = maxExecutionDuration;
    }

    public List<String> getFixedHosts() {
        return mFixedHosts;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through this job.
     */
    public void setFixedHosts(List<String> fixedHosts) {
        mFixedHosts = fixedHosts;
    }

    public List<JobParameter> getJobParameters() {
        return mJobParameters;
    }

    /**
     * Stores the given reference as is, the same as setFixedHosts.
     */
    public void setJobParameters(List<JobParameter> jobParameters) {
        mJobParameters = jobParameters;
    }

    @Override
    public String toString() {
        // Uses getClass() rather than a fixed name, so a JobConfiguration prints as
        // "JobConfiguration [...]". Each list prints through its own toString.
        return getClass().getSimpleName() + " [jobId=" + mJobId + ", version=" + mVersion + ", jobClass=" + mJobClass + ", nickname=" + mNickname
                + ", pickupBufferMinutes=" + mPickupBufferMinutes + ", recoveryType=" + mRecoveryType + ", chainAll=" + mChainAll
                + ", minExecutionDuration=" + mMinExecutionDuration + ", maxExecutionDuration=" + mMaxExecutionDuration
                + ", fixedHosts=" + mFixedHosts + ", jobParameters=" + mJobParameters + "]";
    }
}
