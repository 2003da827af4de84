/*
 * Restore or update request for one job, identified by nickname. It extends the job creation
 * fields with two update flags, a custom calendar name and a list of schedule restore entries.
 * Each with method routes through its setter and returns this. toString prints these four fields
 * first, followed by the inherited job, retry and schedule fields.
 */
package com.renvilia.ops.api.bean.system.restore;

import com.renvilia.ops.api.bean.job.AbstractJobCreationRequest;

import java.util.List;

/**
 * Update or restore a {@link Job} by its nickname
 *
 */
public class JobSaveRequest extends AbstractJobCreationRequest<JobSaveRequest> {

    /**
     * Both flags are primitive booleans, so they are false unless set. A caller that leaves them
     * unset cannot be told apart from one that sets false.
     */
    private boolean updateSchedule;
    private boolean updateAttributes;
    /**
     * Refers to the calendar by name, as ScheduleSaveRequest does, whereas ScheduleCreationRequest
     * carries a numeric calendar id.
     */
    private String customCalendarName;
    /**
     * Each entry is a ScheduleSaveRequest with its own calendar name. The list sits next to the
     * single schedule string, state and dates inherited from the creation base.
     */
    private List<ScheduleSaveRequest> jobSchedules;

    public boolean isUpdateSchedule() {
        return updateSchedule;
    }

    public void setUpdateSchedule(boolean updateSchedule) {
        this.updateSchedule = updateSchedule;
    }

    public JobSaveRequest withUpdateSchedule(boolean updateSchedule) {
        setUpdateSchedule(updateSchedule);
        return this;
    }

    public boolean isUpdateAttributes() {
        return updateAttributes;
    }

    public void setUpdateAttributes(boolean updateAttributes) {
        this.updateAttributes = updateAttributes;
    }

    public JobSaveRequest withUpdateAttributes(boolean updateAttributes) {
        setUpdateAttributes(updateAttributes);
        return this;
    }

    public String getCustomCalendarName() {
        return customCalendarName;
    }

    public void setCustomCalendarName(String customCalendarName) {
        this.customCalendarName = customCalendarName;
    }

    public JobSaveRequest withCustomCalendarName(String customCalendarName) {
        setCustomCalendarName(customCalendarName);
        return this;
    }

    public List<ScheduleSaveRequest> getJobSchedules() {
        return jobSchedules;
    }

    public void setJobSchedules(List<ScheduleSaveRequest> jobSchedules) {
        this.jobSchedules = jobSchedules;
    }

    public JobSaveRequest withJobSchedules(List<ScheduleSaveRequest> jobSchedules) {
        setJobSchedules(jobSchedules);
        return this;
    }

    /**
     * Nests each ScheduleSaveRequest's own toString inside jobSchedules, so the output grows with
     * the number of schedules.
     */
    @Override
    public String toString() {
        return "JobSaveRequest [updateSchedule=" + updateSchedule + ", updateAttributes=" + updateAttributes + ", customCalendarName=" + customCalendarName + ", jobSchedules=" + jobSchedules
                + ", jobClass=" + jobClass + ", nickname=" + nickname + ", pickupBufferMinutes=" + pickupBufferMinutes + ", recoveryType=" + recoveryType + ", hosts=" + hosts + ", parameters=" + parameters
                + ", minExecutionDuration=" + minExecutionDuration + ", maxExecutionDuration=" + maxExecutionDuration + ", chainAll=" + chainAll + ", hostPreference=" + hostPreference + ", autoRetryCount="
                + autoRetryCount + ", autoRetryInterval=" + autoRetryInterval + ", autoRetryIntervalExponent=" + autoRetryIntervalExponent + ", state=" + state + ", schedule=" + schedule + ", effectiveDate="
                + effectiveDate + ", endDate=" + endDate + "]";
    }
}
