/*
 * Restore form of a subscriber. It holds the inherited email address and active flag plus lists of
 * general and job-execution subscription restore entries, both of which name jobs by nickname. The
 * with methods route through the setters and return this, so overriding a setter covers both
 * paths. toString prints the lists first, then the email address and the flag.
 */
package com.renvilia.ops.api.bean.system.restore;

import com.renvilia.ops.api.bean.notification.AbstractSubscriberUpdateRequest;

import java.util.List;

/**
 * Restore a {@link Subscriber}
 *
 */
@SuppressWarnings("rawtypes")
public class SubscriberSaveRequest extends AbstractSubscriberUpdateRequest<SubscriberSaveRequest> {
    /**
     * Both lists are stored as given, so a later change to the caller's list shows in this
     * request. Each list is null until set.
     */
    private List<GeneralSubscriptionSaveRequest> generalSubscriptions;
    private List<JobExecutionSubscriptionSaveRequest> jobExecutionSubscriptions;

    public List<GeneralSubscriptionSaveRequest> getGeneralSubscriptions() {
        return generalSubscriptions;
    }

    public void setGeneralSubscriptions(List<GeneralSubscriptionSaveRequest> generalSubscriptions) {
        this.generalSubscriptions = generalSubscriptions;
    }

    public SubscriberSaveRequest withGeneralSubscriptions(List<GeneralSubscriptionSaveRequest> generalSubscriptions) {
        setGeneralSubscriptions(generalSubscriptions);
        return this;
    }

    public List<JobExecutionSubscriptionSaveRequest> getJobExecutionSubscriptions() {
        return jobExecutionSubscriptions;
    }

    public void setJobExecutionSubscriptions(List<JobExecutionSubscriptionSaveRequest> jobExecutionSubscriptions) {
        this.jobExecutionSubscriptions = jobExecutionSubscriptions;
    }

    public SubscriberSaveRequest withJobExecutionSubscriptions(List<JobExecutionSubscriptionSaveRequest> jobExecutionSubscriptions) {
        setJobExecutionSubscriptions(jobExecutionSubscriptions);
        return this;
    }

    @Override
    public String toString() {
        return "SubscriberSaveRequest [generalSubscriptions=" + generalSubscriptions + ", jobExecutionSubscriptions=" + jobExecutionSubscriptions + ", emailAddress=" + emailAddress + ", active=" + active + "]";
    }
}
