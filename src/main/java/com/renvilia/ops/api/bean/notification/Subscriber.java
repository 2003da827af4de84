/*
 * Describes one subscriber: a numeric id, an email address, an active flag, and the lists of
 * general and job execution subscriptions that belong to it. It is a mutable bean; each
 * with-method assigns one field and returns this, so a whole subscriber can be built in one chain.
 * The two subscription lists are stored as given, so a caller that keeps a reference can change
 * them after they are set.
 */
package com.renvilia.ops.api.bean.notification;

import java.util.List;

public class Subscriber {
    /**
     * Primitive long, 0 until set.
     */
    private long id;
    private String emailAddress;
    private boolean active;
    private List<GeneralSubscription> generalSubscriptions;
    /**
     * Held in a separate list from generalSubscriptions; nothing here merges the two or checks
     * that either is non-null.
     */
    private List<JobExecutionSubscription> jobExecutionSubscriptions;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Subscriber withId(long id) {
        this.id = id;
        return this;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Subscriber withEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Subscriber withActive(boolean active) {
        this.active = active;
        return this;
    }

    public List<GeneralSubscription> getGeneralSubscriptions() {
        return generalSubscriptions;
    }

    public void setGeneralSubscriptions(List<GeneralSubscription> generalSubscriptions) {
        this.generalSubscriptions = generalSubscriptions;
    }

    public Subscriber withGeneralSubscriptions(List<GeneralSubscription> generalSubscriptions) {
        this.generalSubscriptions = generalSubscriptions;
        return this;
    }

    public List<JobExecutionSubscription> getJobExecutionSubscriptions() {
        return jobExecutionSubscriptions;
    }

    public void setJobExecutionSubscriptions(List<JobExecutionSubscription> jobExecutionSubscriptions) {
        this.jobExecutionSubscriptions = jobExecutionSubscriptions;
    }

    public Subscriber withJobExecutionSubscriptions(List<JobExecutionSubscription> jobExecutionSubscriptions) {
        this.jobExecutionSubscriptions = jobExecutionSubscriptions;
        return this;
    }

    @Override
    public String toString() {
        // Prints both subscription lists through their own toString, so each nested subscription
        // and its jobs appear in full.
        return "Subscriber [id=" + id + ", emailAddress=" + emailAddress + ", active=" + active + ", generalSubscriptions=" + generalSubscriptions + ", jobExecutionSubscriptions=" + jobExecutionSubscriptions + "]";
    }
}
