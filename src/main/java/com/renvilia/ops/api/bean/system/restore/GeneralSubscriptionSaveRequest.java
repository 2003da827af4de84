/*
 * Restore form of a general subscription. It names one job by nickname instead of by id, on top of
 * the inherited category, level and active fields.
 */
package com.renvilia.ops.api.bean.system.restore;

import com.renvilia.ops.api.bean.notification.AbstractSubscriptionUpdateRequest;

/**
 * Restore {@link GeneralSubscription}
 *
 */
@SuppressWarnings("rawtypes")
public class GeneralSubscriptionSaveRequest extends AbstractSubscriptionUpdateRequest<GeneralSubscriptionSaveRequest> {
    private String jobNickname;

    public String getJobNickname() {
        return jobNickname;
    }

    public void setJobNickname(String jobNickname) {
        this.jobNickname = jobNickname;
    }

    /**
     * Delegates to the setter, so a subclass that overrides setJobNickname also changes the
     * chained path.
     */
    public GeneralSubscriptionSaveRequest withJobNickname(String jobNickname) {
        setJobNickname(jobNickname);
        return this;
    }

    /**
     * The all-jobs case follows from the nickname alone: withJobNickname(null) makes this return
     * true, while withJobNickname("payroll") makes it return false.
     */
    @Override
    public boolean appliesToAllJobs() {
        return getJobNickname() == null;
    }

    @Override
    public String toString() {
        return "GeneralSubscriptionSaveRequest [jobNickname=" + jobNickname + ", category=" + category + ", level=" + level + ", active=" + active + "]";
    }

}
