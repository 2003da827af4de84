/*
 * Wraps the calendar list for an API response. The with-method returns this so the listing can be
 * built in one chained expression.
 */
package com.renvilia.ops.api.bean.calendar;

import java.util.List;

/**
 * All custom calendars, ordered by name
 */
public class CustomCalendarListing {

    /**
     * Null until set. The given list is kept rather than copied, so later changes by the caller
     * show through.
     */
    private List<CustomCalendar> customCalendars;

    public List<CustomCalendar> getCustomCalendars() {
        return customCalendars;
    }

    public void setCustomCalendars(List<CustomCalendar> customCalendars) {
        this.customCalendars = customCalendars;
    }

    public CustomCalendarListing withCustomCalendars(List<CustomCalendar> customCalendars) {
        this.customCalendars = customCalendars;
        return this;
    }

    @Override
    public String toString() {
        return "CustomCalendarListing [" + "customCalendars=" + customCalendars + "]";
    }
}
