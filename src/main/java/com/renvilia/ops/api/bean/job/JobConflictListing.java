package com.renvilia.ops.api.bean.job;

import java.util.List;

/**
 * Listing of a {@link Job} and the other jobs likely to be contending for resources against it
 */
public class JobConflictListing {

    /**
     * The reference point for conflictJobs. Both fields stay null until set and are stored by
     * reference, not copied.
     */
    private Job job;

    private List<Job> conflictJobs;

    /** The job itself */
    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public JobConflictListing withJob(Job job) {
        this.job = job;
        return this;
    }

    /** The other jobs, likely to be contending for resources */
    public List<Job> getConflictJobs() {
        return conflictJobs;
    }

    public void setConflictJobs(List<Job> conflictJobs) {
        this.conflictJobs = conflictJobs;
    }

    public JobConflictListing withConflictJobs(List<Job> conflictJobs) {
        this.conflictJobs = conflictJobs;
        return this;
    }

    @Override
    public String toString() {
        return "JobConflictListing [job=" + job + ", conflictJobs=" + conflictJobs + "]";
    }

}
