/*
 * Immutable value for one upcoming run of a job in a runtime preview. It holds the job id and
 * nickname, the schedule text, the planned run time, and the effective and end dates of the
 * schedule window. The constructor sets every field once and each getter returns its field
 * unchanged.
 */
package com.renvilia.ops.job.schedule;

import com.renvilia.jdk.lang.DateTime;

/**
 * One upcoming run of a job in a runtime preview, with the schedule window it comes from.
 */
public class JobRuntime {
    private final String mNickname;
    private final Long mJobId;
    private final String mSchedule;
    private final DateTime mScheduledRuntime;
    private final DateTime mScheduleEffectiveDate;
    private final DateTime mScheduleEndDate;

    /**
     * Values are stored exactly as passed, with no null or range checks, so any of them may be
     * null.
     */
    public JobRuntime(String nickname, Long jobId, String schedule, DateTime scheduledRuntime, DateTime scheduleEffectiveDate,
                      DateTime scheduleEndDate) {
        mNickname = nickname;
        mJobId = jobId;
        mSchedule = schedule;
        mScheduledRuntime = scheduledRuntime;
        mScheduleEffectiveDate = scheduleEffectiveDate;
        mScheduleEndDate = scheduleEndDate;
    }

    public String getNickname() {
        return mNickname;
    }

    public Long getJobId() {
        return mJobId;
    }

    public String getSchedule() {
        return mSchedule;
    }

    public DateTime getScheduledRuntime() {
        return mScheduledRuntime;
    }

    public DateTime getScheduleEffectiveDate() {
        return mScheduleEffectiveDate;
    }

    public DateTime getScheduleEndDate() {
        return mScheduleEndDate;
    }
}
