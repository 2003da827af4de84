package com.renvilia.ops.api;

import com.renvilia.jdk.lang.DateTime;

/**
 * One schedule state of a job as seen by {@link ObsidianAdministrator}.
 */
public class JobState {

    private DateTime mEffectiveDate;
    private DateTime mEndDate;
    private String mStatus;
    private String mSchedule;

    public JobState(DateTime effectiveDate, DateTime endDate, String status, String schedule) {
        mEffectiveDate = effectiveDate;
        mEndDate = endDate;
        mStatus = status;
        mSchedule = schedule;
    }

    public DateTime getEffectiveDate() {
        return mEffectiveDate;
    }

    public DateTime getEndDate() {
        return mEndDate;
    }

    /** @return the status text, for example "AD HOC ACTIVE" */
    public String getStatus() {
        return mStatus;
    }

    public String getSchedule() {
        return mSchedule;
    }

    @Override
    public String toString() {
        return "JobState [effectiveDate=" + mEffectiveDate + ", endDate=" + mEndDate + ", status=" + mStatus + ", schedule=" + mSchedule + "]";
    }
}
