/*
 * Carries the changes for one subscriber: the email address and active flag held by the generic
 * base class, plus two lists of subscription updates, one general and one for job executions. Each
 * list has a plain setter and a with method that assigns the same field and returns this, so calls
 * can be chained. toString prints all four values.
 */
package com.renvilia.ops.api.bean.notification;

import java.util.List;

/**
 * Updates a {@link Subscriber}
 *
 */
public class SubscriberUpdateRequest extends AbstractSubscriberUpdateRequest<SubscriberUpdateRequest> {
    /**
     * Both lists are stored as given, with no copy, so a later change to the caller's list shows
     * in this request. A null is kept as is and printed as null.
     */
    private List<GeneralSubscriptionUpdateRequest> generalSubscriptions;
    private List<JobExecutionSubscriptionUpdateRequest> jobExecutionSubscriptions;

    public List<GeneralSubscriptionUpdateRequest> getGeneralSubscriptions() {
        return generalSubscriptions;
    }

    public void setGeneralSubscriptions(List<GeneralSubscriptionUpdateRequest> generalSubscriptions) {
        this.generalSubscriptions = generalSubscriptions;
    }

    public SubscriberUpdateRequest withGeneralSubscriptions(List<GeneralSubscriptionUpdateRequest> generalSubscriptions) {
        this.generalSubscriptions = generalSubscriptions;
        return this;
    }

    public List<JobExecutionSubscriptionUpdateRequest> getJobExecutionSubscriptions() {
        return jobExecutionSubscriptions;
    }

    public void setJobExecutionSubscriptions(List<JobExecutionSubscriptionUpdateRequest> jobExecutionSubscriptions) {
        this.jobExecutionSubscriptions = jobExecutionSubscriptions;
    }

    public SubscriberUpdateRequest withJobExecutionSubscriptions(List<JobExecutionSubscriptionUpdateRequest> jobExecutionSubscriptions) {
        this.jobExecutionSubscriptions = jobExecutionSubscriptions;
        return this;
    }

    @Override
    public String toString() {
        return "SubscriberUpdateRequest [emailAddress=" + emailAddress + ", active=" + active + ", generalSubscriptions="
                + generalSubscriptions + ", jobExecutionSubscriptions=" + jobExecutionSubscriptions + "]";
    }

}
