/*
 * Describes one job execution subscription as returned data: an all-jobs flag, a list of jobs, a
 * set of trigger states, a list of result conditions and an active flag. It is a mutable bean
 * whose with-methods return this for chaining. The allJobs flag and the jobs list are separate
 * fields and nothing here keeps them consistent, so a reader must check both.
 */
package com.renvilia.ops.api.bean.notification;

import com.renvilia.ops.api.bean.job.Job;
import com.renvilia.ops.api.enums.SubscriptionJobStatus;

import java.util.List;
import java.util.Set;

public class JobExecutionSubscription {
    /**
     * Stored as its own boolean rather than derived from jobs, unlike GeneralSubscription, which
     * derives its scope from a null job.
     */
    private boolean allJobs;
    private List<Job> jobs;
    /**
     * A Set, so repeating a state adds nothing; iteration order depends on the Set implementation
     * passed in.
     */
    private Set<SubscriptionJobStatus> triggerStates;
    /**
     * A List, so it keeps the caller's order and may hold the same condition more than once.
     */
    private List<JobSubscriptionCondition> resultConditions;
    private boolean active;

    public List<Job> getJobs() {
        return jobs;
    }

    public void setJobs(List<Job> jobs) {
        this.jobs = jobs;
    }

    public JobExecutionSubscription withJobs(List<Job> jobs) {
        this.jobs = jobs;
        return this;
    }

    public Set<SubscriptionJobStatus> getTriggerStates() {
        return triggerStates;
    }

    public void setTriggerStates(Set<SubscriptionJobStatus> triggerStates) {
        this.triggerStates = triggerStates;
    }

    public JobExecutionSubscription withTriggerStates(Set<SubscriptionJobStatus> triggerStates) {
        this.triggerStates = triggerStates;
        return this;
    }

    public List<JobSubscriptionCondition> getResultConditions() {
        return resultConditions;
    }

    public void setResultConditions(List<JobSubscriptionCondition> resultConditions) {
        this.resultConditions = resultConditions;
    }

    public JobExecutionSubscription withResultConditions(List<JobSubscriptionCondition> resultConditions) {
        this.resultConditions = resultConditions;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public JobExecutionSubscription withActive(boolean active) {
        this.active = active;
        return this;
    }

    public boolean isAllJobs() {
        return allJobs;
    }

    public void setAllJobs(boolean allJobs) {
        this.allJobs = allJobs;
    }

    public JobExecutionSubscription withAllJobs(boolean allJobs) {
        this.allJobs = allJobs;
        return this;
    }

    @Override
    public String toString() {
        return "JobExecutionSubscription [allJobs=" + allJobs + ", jobs=" + jobs + ", triggerStates=" + triggerStates + ", resultConditions=" + resultConditions + ", active=" + active + "]";
    }
}
