/*
 * Read-only view of one upcoming run of a job: the job id, nickname, schedule text, the time the
 * run is due, and the schedule's effective and end dates. The class has getters only and no
 * constructor, so no method in it assigns a field; a plain new instance reports jobId 0 and null
 * for everything else.
 */
package com.renvilia.ops.api.bean.schedule;

import com.renvilia.jdk.lang.DateTime;

/**
 * One upcoming runtime
 */
public class RuntimePreview {

    private long jobId;

    private String nickname;

    private String schedule;

    private DateTime scheduledTime;

    private DateTime scheduleEffectiveDate;

    private DateTime scheduleEndDate;

    public long getJobId() {
        return jobId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSchedule() {
        return schedule;
    }

    public DateTime getScheduledTime() {
        return scheduledTime;
    }

    public DateTime getScheduleEffectiveDate() {
        return scheduleEffectiveDate;
    }

    public DateTime getScheduleEndDate() {
        return scheduleEndDate;
    }

    @Override
    public String toString() {
        return "RuntimePreview [" + "jobId=" + jobId + ", " + "nickname=" + nickname + ", " + "schedule=" + schedule + ", " + "scheduledTime=" + scheduledTime + ", " + "scheduleEffectiveDate=" + scheduleEffectiveDate + ", " + "scheduleEndDate=" + scheduleEndDate + "]";
    }
}
