package com.renvilia.ops.api.bean.job;

import java.util.List;

/**
 * Jobs matching a listing request
 */
public class JobListing {

    private List<JobState> jobs;

    public List<JobState> getJobs() {
        return jobs;
    }

    public void setJobs(List<JobState> jobs) {
        this.jobs = jobs;
    }

    public JobListing withJobs(List<JobState> jobs) {
        this.jobs = jobs;
        return this;
    }

    @Override
    public String toString() {
        return "JobListing [" + "jobs=" + jobs + "]";
    }
}
