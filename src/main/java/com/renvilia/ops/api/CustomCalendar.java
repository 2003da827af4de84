package com.renvilia.ops.api;

import com.renvilia.jdk.lang.Date;

import java.util.List;

/**
 * A custom calendar as seen by {@link ObsidianAdministrator}. A calendar without an id is new;
 * one with an id is saved over the stored calendar, which must still be at the given version.
 */
public class CustomCalendar {

    private Long mCustomCalendarId;
    private Long mVersion;
    private String mName;
    private List<Date> mDates;

    public CustomCalendar(String name, List<Date> dates) {
        mName = name;
        mDates = dates;
    }

    public Long getCustomCalendarId() {
        return mCustomCalendarId;
    }

    public void setCustomCalendarId(Long customCalendarId) {
        mCustomCalendarId = customCalendarId;
    }

    public Long getVersion() {
        return mVersion;
    }

    public void setVersion(Long version) {
        mVersion = version;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public List<Date> getDates() {
        return mDates;
    }

    public void setDates(List<Date> dates) {
        mDates = dates;
    }

    @Override
    public String toString() {
        return "CustomCalendar [customCalendarId=" + mCustomCalendarId + ", version=" + mVersion + ", name=" + mName + ", dates=" + mDates + "]";
    }
}
