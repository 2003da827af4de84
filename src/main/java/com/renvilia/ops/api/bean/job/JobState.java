/*
 * Extends Job with the schedule that is currently active, so one object carries both the job's
 * settings and that schedule. Each inherited with-method is overridden only to cast the superclass
 * result back to JobState. Because of this, a chain started on a JobState keeps its type and can
 * still reach withActiveSchedule. toString reads the inherited fields directly.
 */
package com.renvilia.ops.api.bean.job;

import com.renvilia.ops.api.bean.schedule.Schedule;
import com.renvilia.ops.api.enums.JobRecoveryType;

/**
 * Real-time state of a {@link Job} - combination of the job instance and its active schedule
 */
public class JobState extends Job {

    /** Active schedule definition */
    protected Schedule activeSchedule;

    /** @see JobState#activeSchedule */
    public Schedule getActiveSchedule() {
        return activeSchedule;
    }

    public void setActiveSchedule(Schedule activeSchedule) {
        this.activeSchedule = activeSchedule;
    }

    /**
     * Returns this so it can end a chain or sit inside one alongside the overridden with-methods
     * below.
     */
    public JobState withActiveSchedule(Schedule activeSchedule) {
        this.activeSchedule = activeSchedule;
        return this;
    }

    /**
     * The cast succeeds only when Job's method returns this object or another JobState; a returned
     * plain Job would fail with ClassCastException at run time.
     */
    @Override
    public JobState withRecoveryType(JobRecoveryType recoveryType) {
        return (JobState)super.withRecoveryType(recoveryType);
    }

    @Override
    public JobState withJobId(long jobId) {
        return (JobState)super.withJobId(jobId);
    }

    @Override
    public JobState withPickupBufferMinutes(int pickupBufferMinutes) {
        return (JobState)super.withPickupBufferMinutes(pickupBufferMinutes);
    }

    @Override
    public JobState withNickname(String nickname) {
        return (JobState)super.withNickname(nickname);
    }

    @Override
    public JobState withInterruptable(boolean interruptable) {
        return (JobState)super.withInterruptable(interruptable);
    }

    @Override
    public JobState withJobClass(String jobClass) {
        return (JobState)super.withJobClass(jobClass);
    }

    @Override
    public JobState withAutoRetryCount(int autoRetryCount) {
        return (JobState)super.withAutoRetryCount(autoRetryCount);
    }

    @Override
    public JobState withMinExecutionDuration(String minExecutionDuration) {
        return (JobState)super.withMinExecutionDuration(minExecutionDuration);
    }

    @Override
    public JobState withMaxExecutionDuration(String maxExecutionDuration) {
        return (JobState)super.withMaxExecutionDuration(maxExecutionDuration);
    }

    @Override
    public JobState withChainAll(boolean chainAll) {
        return (JobState)super.withChainAll(chainAll);
    }

    @Override
    public JobState withRevision(long revision) {
        return (JobState)super.withRevision(revision);
    }

    @Override
    public JobState withAutoRetryInterval(int autoRetryInterval) {
        return (JobState)super.withAutoRetryInterval(autoRetryInterval);
    }

    /**
     * The parameter name differs from the field name autoRetryIntervalExponent; only the parameter
     * type matters for the override.
     */
    @Override
    public JobState withAutoRetryIntervalExponent(boolean retryIntervalExponent) {
        return (JobState)super.withAutoRetryIntervalExponent(retryIntervalExponent);
    }

    @Override
    public JobState withHostPreference(boolean hostPreference) {
        return (JobState)super.withHostPreference(hostPreference);
    }

    @Override
    public JobState withFolder(String folder) {
        return (JobState)super.withFolder(folder);
    }

    /**
     * A new with-method added to Job needs a matching override here, or chaining it on a JobState
     * yields Job's declared return type and loses access to withActiveSchedule.
     */
    @Override
    public JobState withAutoInterrupt(boolean autoInterrupt) {
        return (JobState)super.withAutoInterrupt(autoInterrupt);
    }

    @Override
    public String toString() {
        // activeSchedule comes first, followed by fields declared in Job; those fields must be
        // visible to this subclass since they are read without getters.
        return "JobState [activeSchedule=" + activeSchedule + ", recoveryType=" + recoveryType + ", jobId=" + jobId
                + ", pickupBufferMinutes=" + pickupBufferMinutes + ", nickname=" + nickname + ", interruptable="
                + interruptable + ", jobClass=" + jobClass + ", autoRetryCount=" + autoRetryCount
                + ", autoRetryInterval=" + autoRetryInterval + ", autoRetryIntervalExponent="
                + autoRetryIntervalExponent + ", minExecutionDuration=" + minExecutionDuration
                + ", maxExecutionDuration=" + maxExecutionDuration + ", chainAll=" + chainAll + ", hostPreference="
                + hostPreference + ", autoInterrupt=" + autoInterrupt + ", revision=" + revision + "]";
    }

}
