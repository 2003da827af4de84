/*
 * Restore form of a schedule that names its custom calendar rather than giving its id. It is built
 * on the shared schedule fields from the generic base.
 */
package com.renvilia.ops.api.bean.system.restore;

import com.renvilia.ops.api.bean.schedule.AbstractScheduleCreationRequest;

/**
 * Restore a {@link Schedule}
 *
 */
public class ScheduleSaveRequest extends AbstractScheduleCreationRequest<ScheduleSaveRequest> {
    private String customCalendarName;

    public String getCustomCalendarName() {
        return customCalendarName;
    }

    public void setCustomCalendarName(String customCalendarName) {
        this.customCalendarName = customCalendarName;
    }

    public ScheduleSaveRequest withCustomCalendarName(String customCalendarName) {
        setCustomCalendarName(customCalendarName);
        return this;
    }

    /**
     * Reads the inherited protected fields directly rather than through their getters.
     */
    @Override
    public String toString() {
        return "ScheduleSaveRequest [customCalendarName=" + customCalendarName + ", schedule=" + schedule + ", state=" + state + ", effectiveDate=" + effectiveDate + ", endDate=" + endDate + "]";
    }
}
