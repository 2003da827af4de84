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

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public RuntimePreview withJobId(long jobId) {
        this.jobId = jobId;
        return this;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public RuntimePreview withNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public RuntimePreview withSchedule(String schedule) {
        this.schedule = schedule;
        return this;
    }

    public DateTime getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(DateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public RuntimePreview withScheduledTime(DateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
        return this;
    }

    public DateTime getScheduleEffectiveDate() {
        return scheduleEffectiveDate;
    }

    public void setScheduleEffectiveDate(DateTime scheduleEffectiveDate) {
        this.scheduleEffectiveDate = scheduleEffectiveDate;
    }

    public RuntimePreview withScheduleEffectiveDate(DateTime scheduleEffectiveDate) {
        this.scheduleEffectiveDate = scheduleEffectiveDate;
        return this;
    }

    public DateTime getScheduleEndDate() {
        return scheduleEndDate;
    }

    public void setScheduleEndDate(DateTime scheduleEndDate) {
        this.scheduleEndDate = scheduleEndDate;
    }

    public RuntimePreview withScheduleEndDate(DateTime scheduleEndDate) {
        this.scheduleEndDate = scheduleEndDate;
        return this;
    }

    @Override
    public String toString() {
        return "RuntimePreview [" + "jobId=" + jobId + ", " + "nickname=" + nickname + ", " + "schedule=" + schedule + ", " + "scheduledTime=" + scheduledTime + ", " + "scheduleEffectiveDate=" + scheduleEffectiveDate + ", " + "scheduleEndDate=" + scheduleEndDate + "]";
    }
}
