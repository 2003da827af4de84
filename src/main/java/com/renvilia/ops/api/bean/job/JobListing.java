/*
 * Wraps the list of JobState entries that match a job listing; the list is null on a new instance.
 */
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

    @Override
    public String toString() {
        return "JobListing [" + "jobs=" + jobs + "]";
    }
}
