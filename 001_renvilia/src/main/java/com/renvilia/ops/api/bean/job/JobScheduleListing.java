package com.renvilia.ops.api.bean.job;

import com.renvilia.ops.api.bean.schedule.Schedule;
import java.util.List;

/**
 * The schedules of one job
 */
public class JobScheduleListing {

    private long jobId;

    private List<Schedule> schedules;

    private Long currentJobScheduleId;

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public JobScheduleListing withJobId(long jobId) {
        this.jobId = jobId;
        return this;
    }

    public List<Schedule> getSchedules() {
        return schedules;
    }

    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
    }

    public JobScheduleListing withSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
        return this;
    }

    public Long getCurrentJobScheduleId() {
        return currentJobScheduleId;
    }

    public void setCurrentJobScheduleId(Long currentJobScheduleId) {
        this.currentJobScheduleId = currentJobScheduleId;
    }

    public JobScheduleListing withCurrentJobScheduleId(Long currentJobScheduleId) {
        this.currentJobScheduleId = currentJobScheduleId;
        return this;
    }

    @Override
    public String toString() {
        return "JobScheduleListing [" + "jobId=" + jobId + ", " + "schedules=" + schedules + ", " + "currentJobScheduleId=" + currentJobScheduleId + "]";
    }
}
