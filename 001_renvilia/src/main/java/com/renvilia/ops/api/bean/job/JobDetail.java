package com.renvilia.ops.api.bean.job;

import com.renvilia.ops.api.bean.schedule.Schedule;
import java.util.List;

/**
 * A job with its schedules, hosts and parameters
 */
public class JobDetail {

    private Job job;

    private List<Schedule> schedules;

    private List<String> hosts;

    private List<ParameterDefinition> parameters;

    private String jobClassDescription;

    private Long currentJobScheduleId;

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public JobDetail withJob(Job job) {
        this.job = job;
        return this;
    }

    public List<Schedule> getSchedules() {
        return schedules;
    }

    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
    }

    public JobDetail withSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
        return this;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public JobDetail withHosts(List<String> hosts) {
        this.hosts = hosts;
        return this;
    }

    public List<ParameterDefinition> getParameters() {
        return parameters;
    }

    public void setParameters(List<ParameterDefinition> parameters) {
        this.parameters = parameters;
    }

    public JobDetail withParameters(List<ParameterDefinition> parameters) {
        this.parameters = parameters;
        return this;
    }

    public String getJobClassDescription() {
        return jobClassDescription;
    }

    public void setJobClassDescription(String jobClassDescription) {
        this.jobClassDescription = jobClassDescription;
    }

    public JobDetail withJobClassDescription(String jobClassDescription) {
        this.jobClassDescription = jobClassDescription;
        return this;
    }

    public Long getCurrentJobScheduleId() {
        return currentJobScheduleId;
    }

    public void setCurrentJobScheduleId(Long currentJobScheduleId) {
        this.currentJobScheduleId = currentJobScheduleId;
    }

    public JobDetail withCurrentJobScheduleId(Long currentJobScheduleId) {
        this.currentJobScheduleId = currentJobScheduleId;
        return this;
    }

    @Override
    public String toString() {
        return "JobDetail [" + "job=" + job + ", " + "schedules=" + schedules + ", " + "hosts=" + hosts + ", " + "parameters=" + parameters + ", " + "jobClassDescription=" + jobClassDescription + ", " + "currentJobScheduleId=" + currentJobScheduleId + "]";
    }
}
