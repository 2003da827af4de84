/*
 * Concrete general-subscription update request that adds an optional job id to the inherited
 * category, level and active fields, and passes itself as T so inherited with-methods return this
 * type.
 */
package com.renvilia.ops.api.bean.notification;

public class GeneralSubscriptionUpdateRequest extends AbstractSubscriptionUpdateRequest<GeneralSubscriptionUpdateRequest> {
    // NB: not a validated field; null means all jobs
    private Long jobId;

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public GeneralSubscriptionUpdateRequest withJobId(Long jobId) {
        this.jobId = jobId;
        return this;
    }

    @Override
    public boolean appliesToAllJobs() {
        // For example, withJobId(7L) makes this false and withJobId(null) makes it true.
        return getJobId() == null;
    }

    @Override
    public String toString() {
        return "GeneralSubscriptionUpdateRequest [category=" + getCategory() + ", level=" + getLevel() + ", active=" + isActive() + ", jobId=" + jobId + "]";
    }
}
