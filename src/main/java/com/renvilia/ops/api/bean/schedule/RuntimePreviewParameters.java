/*
 * Mutable options for a runtime preview: which jobs, as a list of ids, and the start and end of
 * the window. Each field has a getter, a setter and a with-method that returns this, so a request
 * can be built in one expression, as in new
 * RuntimePreviewParameters().withJobIds(ids).withStartDate(s).
 */
package com.renvilia.ops.api.bean.schedule;

import com.renvilia.jdk.lang.DateTime;
import java.util.List;

/**
 * Options which determine which upcoming runtimes will be previewed
 */
public class RuntimePreviewParameters {

    /**
     * Boxed Long ids; the list is kept as given, not copied.
     */
    private List<Long> jobIds;

    /**
     * No ordering between startDate and endDate is checked in this class.
     */
    private DateTime startDate;

    private DateTime endDate;

    public List<Long> getJobIds() {
        return jobIds;
    }

    public void setJobIds(List<Long> jobIds) {
        this.jobIds = jobIds;
    }

    public RuntimePreviewParameters withJobIds(List<Long> jobIds) {
        this.jobIds = jobIds;
        return this;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(DateTime startDate) {
        this.startDate = startDate;
    }

    public RuntimePreviewParameters withStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = endDate;
    }

    public RuntimePreviewParameters withEndDate(DateTime endDate) {
        this.endDate = endDate;
        return this;
    }

    @Override
    public String toString() {
        return "RuntimePreviewParameters [" + "jobIds=" + jobIds + ", " + "startDate=" + startDate + ", " + "endDate=" + endDate + "]";
    }
}
