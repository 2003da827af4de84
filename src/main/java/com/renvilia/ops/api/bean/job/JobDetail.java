/*
 * Bundles a Job with its schedules, host names, parameter definitions, a job class description and
 * the id of its current schedule. All of these are read-only and null on a new instance.
 */
package com.renvilia.ops.api.bean.job;

import com.renvilia.ops.api.bean.schedule.Schedule;
import java.util.List;

/**
 * A job with its schedules, hosts and parameters
 */
public class JobDetail {

    private Job job;

    private List<Schedule> schedules;

    /**
     * Hosts are plain name strings here, not Host objects.
     */
    private List<String> hosts;

    private List<ParameterDefinition> parameters;

    private String jobClassDescription;

    /**
     * A Long wrapper, so it reads null when unset, and unboxing it to a long then throws
     * NullPointerException.
     */
    private Long currentJobScheduleId;

    public Job getJob() {
        return job;
    }

    public List<Schedule> getSchedules() {
        return schedules;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public List<ParameterDefinition> getParameters() {
        return parameters;
    }

    public String getJobClassDescription() {
        return jobClassDescription;
    }

    public Long getCurrentJobScheduleId() {
        return currentJobScheduleId;
    }

    @Override
    public String toString() {
        return "JobDetail [" + "job=" + job + ", " + "schedules=" + schedules + ", " + "hosts=" + hosts + ", " + "parameters=" + parameters + ", " + "jobClassDescription=" + jobClassDescription + ", " + "currentJobScheduleId=" + currentJobScheduleId + "]";
    }
}
