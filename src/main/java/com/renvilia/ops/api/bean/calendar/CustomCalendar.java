/*
 * A mutable calendar bean with a setter and a chainable with-method for each field. Each
 * with-method assigns the field and returns this, so a calendar can be built in one expression,
 * e.g. new CustomCalendar().withName(n).withDates(d).
 */
package com.renvilia.ops.api.bean.calendar;

import com.renvilia.jdk.lang.Date;
import java.util.List;

/**
 * A named set of dates that job schedules can refer to
 */
public class CustomCalendar {

    /**
     * A primitive long, so an id that was never set reads as 0, not null.
     */
    private long customCalendarId;

    private String name;

    /** Calendar days, written as yyyy-MM-dd */
    private List<Date> dates;

    public long getCustomCalendarId() {
        return customCalendarId;
    }

    public void setCustomCalendarId(long customCalendarId) {
        this.customCalendarId = customCalendarId;
    }

    public CustomCalendar withCustomCalendarId(long customCalendarId) {
        this.customCalendarId = customCalendarId;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CustomCalendar withName(String name) {
        this.name = name;
        return this;
    }

    public List<Date> getDates() {
        return dates;
    }

    public void setDates(List<Date> dates) {
        this.dates = dates;
    }

    public CustomCalendar withDates(List<Date> dates) {
        this.dates = dates;
        return this;
    }

    @Override
    public String toString() {
        // The dates print through the list's toString, and a null list prints as "null".
        return "CustomCalendar [" + "customCalendarId=" + customCalendarId + ", " + "name=" + name + ", " + "dates=" + dates + "]";
    }
}
