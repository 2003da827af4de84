/*
 * Concrete job execution subscription update request that adds a list of job ids to the inherited
 * fields, and names itself as T so inherited with-methods return this type.
 */
package com.renvilia.ops.api.bean.notification;

import java.util.List;

public class JobExecutionSubscriptionUpdateRequest extends AbstractJobExecutionSubscriptionUpdateRequest<JobExecutionSubscriptionUpdateRequest> {
    private List<Long> jobIds;

    public List<Long> getJobIds() {
        return jobIds;
    }

    public void setJobIds(List<Long> jobIds) {
        this.jobIds = jobIds;
    }

    public JobExecutionSubscriptionUpdateRequest withJobIds(List<Long> jobIds) {
        this.jobIds = jobIds;
        return this;
    }

    @Override
    public String toString() {
        // Reads the inherited fields through their getters and prints jobIds between allJobs and
        // triggerStates.
        return "JobExecutionSubscriptionUpdateRequest [allJobs=" + isAllJobs() + ", jobIds=" + jobIds + ", triggerStates=" + getTriggerStates() + ", resultConditions=" + getResultConditions() + ", active=" + isActive() + "]";
    }
}
