/*
 * Describes one job schedule: its dates, status, schedule string, the schedule's numeric id, an
 * optional custom calendar id and per-ordinal parameter lists. Each field has a getter, a setter
 * and a with method that assigns the field and returns this. toString prints every field.
 */
package com.renvilia.ops.api.bean.schedule;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.enums.JobStatus;

import java.util.List;

/**
 * Scheduling information for a Job
 *
 */
public class Schedule {
    private DateTime effectiveDate;
    private DateTime endDate;
    private JobStatus status;
    private String schedule;
    /**
     * This id is a primitive long, so a Schedule whose id was never set reports 0, not null.
     */
    private long jobScheduleId;

    /**
     * This id is boxed, unlike jobScheduleId, so it stays null when it is not set.
     */
    private Long customCalendarId;

    /**
     * The element type is the same one that the creation and restore requests use. A schedule's
     * ordinal parameters can therefore be passed to their withOrdinalParameters without
     * conversion, but the list reference is then shared between the two objects.
     */
    private List<OrdinalConfigurationParameters> ordinalParameters;

    
	public DateTime getEffectiveDate() {
        return effectiveDate;
    }
    public void setEffectiveDate(DateTime effectiveDate) {
        this.effectiveDate = effectiveDate;
    }
    public Schedule withEffectiveDate(DateTime effectiveDate) {
        this.effectiveDate = effectiveDate;
        return this;
    }
    public DateTime getEndDate() {
        return endDate;
    }
    public void setEndDate(DateTime endDate) {
        this.endDate = endDate;
    }
    public Schedule withEndDate(DateTime endDate) {
        this.endDate = endDate;
        return this;
    }
    public JobStatus getStatus() {
        return status;
    }
    public void setStatus(JobStatus status) {
        this.status = status;
    }
    public Schedule withStatus(JobStatus status) {
        this.status = status;
        return this;
    }
    public String getSchedule() {
        return schedule;
    }
    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }
    public Schedule withSchedule(String schedule) {
        this.schedule = schedule;
        return this;
    }

    public long getJobScheduleId() {
        return jobScheduleId;
    }

    public void setJobScheduleId(long jobScheduleId) {
        this.jobScheduleId = jobScheduleId;
    }

    public Schedule withJobScheduleId(long jobScheduleId) {
        this.jobScheduleId = jobScheduleId;
        return this;
    }

    public Long getCustomCalendarId() {
        return customCalendarId;
    }

    public void setCustomCalendarId(Long customCalendarId) {
        this.customCalendarId = customCalendarId;
    }

    public Schedule withCustomCalendarId(Long customCalendarId) {
        this.customCalendarId = customCalendarId;
        return this;
    }
    /**
     * Returns the stored list itself, so changes made through it alter this Schedule.
     */
    public List<OrdinalConfigurationParameters> getOrdinalParameters() {
        return ordinalParameters;
    }
    public void setOrdinalParameters(List<OrdinalConfigurationParameters> ordinalParameters) {
        this.ordinalParameters = ordinalParameters;
    }
    public Schedule withOrdinalParameters(List<OrdinalConfigurationParameters> ordinalParameters) {
        this.ordinalParameters = ordinalParameters;
        return this;
    }
    /**
     * Prints all seven fields; ordinalParameters appears through the list's own toString.
     */
    @Override
    public String toString() {
        return "Schedule [effectiveDate=" + effectiveDate + ", endDate=" + endDate + ", status=" + status + ", schedule=" + schedule + ", jobScheduleId=" + jobScheduleId + ", customCalendarId=" + customCalendarId + ", ordinalParameters=" + ordinalParameters + "]";
    }
}
