/*
 * A request body holding only a name and a date list, with no id. The Validator annotations mark
 * both fields as required and cap the name at 100 characters. The with-methods return this so a
 * request can be built by chaining.
 */
package com.renvilia.ops.api.bean.calendar;

import com.renvilia.jdk.lang.Date;
import com.renvilia.suite.action.Validator;
import java.util.List;

/**
 * Creates or replaces a {@link CustomCalendar}
 */
public class CustomCalendarUpdateRequest {

    @Validator.FieldProperty(displayName = "name", maxLength = 100, required = true)
    private String name;

    @Validator.FieldProperty(displayName = "dates", required = true)
    private List<Date> dates;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CustomCalendarUpdateRequest withName(String name) {
        this.name = name;
        return this;
    }

    public List<Date> getDates() {
        return dates;
    }

    public void setDates(List<Date> dates) {
        this.dates = dates;
    }

    /**
     * Returns this, so withName(n).withDates(d) builds a full request in one expression.
     */
    public CustomCalendarUpdateRequest withDates(List<Date> dates) {
        this.dates = dates;
        return this;
    }

    @Override
    public String toString() {
        return "CustomCalendarUpdateRequest [" + "name=" + name + ", " + "dates=" + dates + "]";
    }
}
