/*
 * Gives the schedules of one job, together with the job's primitive id and the nullable id of its
 * current schedule, all read-only. The job id reads 0 on a new instance.
 */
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

    public List<Schedule> getSchedules() {
        return schedules;
    }

    public Long getCurrentJobScheduleId() {
        return currentJobScheduleId;
    }

    @Override
    public String toString() {
        return "JobScheduleListing [" + "jobId=" + jobId + ", " + "schedules=" + schedules + ", " + "currentJobScheduleId=" + currentJobScheduleId + "]";
    }
}
