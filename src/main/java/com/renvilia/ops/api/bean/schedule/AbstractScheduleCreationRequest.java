/*
 * Holds the schedule fields shared by creation and restore requests: a schedule string, a job
 * status, effective and end dates, and per-ordinal parameter lists. The type parameter T lets each
 * subclass pass itself, as ScheduleCreationRequest and ScheduleSaveRequest do. Each with method
 * casts this to T and returns it, which keeps the subclass type through a chain. Setters and with
 * methods assign their field directly, with no checks.
 */
package com.renvilia.ops.api.bean.schedule;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.enums.JobStatus;
import com.renvilia.suite.action.Validator;

import java.util.List;

/**
 * Common fields between {@link ScheduleCreationRequest} and {@link ScheduleSaveRequest}
 *
 */
public abstract class AbstractScheduleCreationRequest<T extends AbstractScheduleCreationRequest<?>> {

    /**
     * Validator metadata: schedule is flagged as optional here, whereas state below is flagged as
     * required.
     */
    @Validator.FieldProperty(displayName = "schedule", required = false)
    protected String                        schedule;

    @Validator.FieldProperty(displayName = "state", maxLength = 50, required = true)
    protected JobStatus                     state;

    /**
     * These are plain DateTime fields without validation metadata, and nothing here checks that
     * endDate falls after effectiveDate.
     */
    protected DateTime                      effectiveDate;
    protected DateTime                      endDate;
    
    /**
     * Unlike the other fields this one is private, so subclasses reach it only through the
     * accessors.
     */
    private List<OrdinalConfigurationParameters> ordinalParameters;
    
    public JobStatus getState() {
        return state;
    }
    public void setState(JobStatus state) {
        this.state = state;
    }
    
    /**
     * The cast is unchecked and returns the right type only when a subclass names itself as T. A
     * class declaring some other T would get a ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    public T withState(JobStatus state) {
        this.state = state;
        return (T) this;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    @SuppressWarnings("unchecked")
    public T withSchedule(String schedule) {
        this.schedule = schedule;
        return (T) this;
    }

	public DateTime getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(DateTime effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    @SuppressWarnings("unchecked")
    public T withEffectiveDate(DateTime effectiveDate) {
        this.effectiveDate = effectiveDate;
        return (T) this;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = endDate;
    }

    @SuppressWarnings("unchecked")
    public T withEndDate(DateTime endDate) {
        this.endDate = endDate;
        return (T) this;
    }
    
    public List<OrdinalConfigurationParameters> getOrdinalParameters() {
        return ordinalParameters;
    }

    public void setOrdinalParameters(List<OrdinalConfigurationParameters> ordinalParameters) {
        this.ordinalParameters = ordinalParameters;
    }

    public T withOrdinalParameters(List<OrdinalConfigurationParameters> ordinalParameters) {
        this.ordinalParameters = ordinalParameters;
        return (T) this;
    }

    /**
     * Prints state, schedule and both dates, in that order, under the ScheduleCreation label.
     */
    @Override
    public String toString() {
        return "ScheduleCreation [state=" + state + ", schedule=" + schedule + ", effectiveDate=" + effectiveDate + ", endDate=" + endDate + "]";
    }
}
