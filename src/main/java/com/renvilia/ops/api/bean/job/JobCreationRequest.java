/*
 * Extends AbstractJobCreationRequest with one more optional value, a custom calendar id, and
 * passes itself as the base class's type argument. The id is set through setCustomCalendarId or
 * the chaining withCustomCalendarId. toString prints it after the inherited fields, which it reads
 * directly.
 */
package com.renvilia.ops.api.bean.job;

/**
 * State required to create a new {@link Job}
 */
public class JobCreationRequest extends AbstractJobCreationRequest<JobCreationRequest> {

    /** Custom calendar to be used by the job */
    protected Long customCalendarId;

    /** @see JobCreationRequest#customCalendarId */
    public Long getCustomCalendarId() {
        // Returns null when no calendar id was set, since the field is a boxed Long.
        return customCalendarId;
    }

    public void setCustomCalendarId(Long customCalendarId) {
        this.customCalendarId = customCalendarId;
    }

    public JobCreationRequest withCustomCalendarId(Long customCalendarId) {
        this.customCalendarId = customCalendarId;
        return this;
    }

    @Override
    public String toString() {
        // Every name before customCalendarId comes from inherited fields, so a field added to the
        // base class shows here only once it is listed by hand.
        return "JobCreationRequest [jobClass=" + jobClass + ", nickname=" + nickname + ", pickupBufferMinutes="
                + pickupBufferMinutes + ", recoveryType=" + recoveryType + ", hosts=" + hosts + ", parameters="
                + parameters + ", minExecutionDuration=" + minExecutionDuration + ", maxExecutionDuration="
                + maxExecutionDuration + ", chainAll=" + chainAll + ", hostPreference=" + hostPreference
                + ", autoRetryCount=" + autoRetryCount + ", autoRetryInterval=" + autoRetryInterval
                + ", autoRetryIntervalExponent=" + autoRetryIntervalExponent + ", state=" + state + ", schedule="
                + schedule + ", effectiveDate=" + effectiveDate + ", endDate=" + endDate + ", customCalendarId="
                + customCalendarId + "]";
    }

}
