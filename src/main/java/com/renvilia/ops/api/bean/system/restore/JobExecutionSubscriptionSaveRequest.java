/*
 * Restore form of a job execution subscription that lists its target jobs by nickname. The list
 * sits beside the inherited allJobs field. Unlike GeneralSubscriptionSaveRequest, this class does
 * not derive one value from the other.
 */
package com.renvilia.ops.api.bean.system.restore;

import com.renvilia.ops.api.bean.notification.AbstractJobExecutionSubscriptionUpdateRequest;

import java.util.List;

/**
 * Restore {@link JobExecutionSubscription}
 *
 */
public class JobExecutionSubscriptionSaveRequest extends AbstractJobExecutionSubscriptionUpdateRequest<JobExecutionSubscriptionSaveRequest> {
    private List<String> jobNicknames;

    public List<String> getJobNicknames() {
        return jobNicknames;
    }

    public void setJobNicknames(List<String> jobNicknames) {
        this.jobNicknames = jobNicknames;
    }

    /**
     * Routes through the setter and keeps the caller's list reference, with no copy.
     */
    public JobExecutionSubscriptionSaveRequest withJobNicknames(List<String> jobNicknames) {
        setJobNicknames(jobNicknames);
        return this;
    }

    @Override
    public String toString() {
        return "JobExecutionSubscriptionSaveRequest [jobNicknames=" + jobNicknames + ", allJobs=" + allJobs + ", triggerStates=" + triggerStates + ", resultConditions=" + resultConditions + ", active=" + active
                + "]";
    }

}
