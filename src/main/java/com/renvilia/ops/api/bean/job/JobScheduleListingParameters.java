/*
 * Holds the start and end of a schedule-listing window. Each bound has a getter, a setter and a
 * with-method that assigns it and returns this instance. Either bound may be left null, and
 * setting one bound leaves the other as it was.
 */
package com.renvilia.ops.api.bean.job;

import com.renvilia.jdk.lang.DateTime;

/**
 * Window of the schedules to list; null bounds are open
 */
public class JobScheduleListingParameters {

    private DateTime startDate;

    private DateTime endDate;

    public DateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(DateTime startDate) {
        this.startDate = startDate;
    }

    public JobScheduleListingParameters withStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = endDate;
    }

    public JobScheduleListingParameters withEndDate(DateTime endDate) {
        this.endDate = endDate;
        return this;
    }

    @Override
    public String toString() {
        return "JobScheduleListingParameters [" + "startDate=" + startDate + ", " + "endDate=" + endDate + "]";
    }
}
