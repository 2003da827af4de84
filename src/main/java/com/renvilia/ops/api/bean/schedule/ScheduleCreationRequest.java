/*
 * Request for creating a schedule: the shared fields from the generic base plus a numeric custom
 * calendar id. The id has its own with method that returns this.
 */
package com.renvilia.ops.api.bean.schedule;

/**
 * Schedule creation data
 *
 */
public class ScheduleCreationRequest extends AbstractScheduleCreationRequest<ScheduleCreationRequest> {
    private Long customCalendarId;

    public Long getCustomCalendarId() {
        return customCalendarId;
    }

    public void setCustomCalendarId(Long customCalendarId) {
        this.customCalendarId = customCalendarId;
    }

    public ScheduleCreationRequest withCustomCalendarId(Long customCalendarId) {
        this.customCalendarId = customCalendarId;
        return this;
    }

    /**
     * Reads the inherited fields through their getters and adds the calendar id at the end.
     */
    @Override
    public String toString() {
        return "ScheduleCreationRequest [state=" + getState() + ", schedule=" + getSchedule() + ", effectiveDate=" + getEffectiveDate() + ", endDate=" + getEndDate() + ", customCalendarId=" + customCalendarId + "]";
    }
}
