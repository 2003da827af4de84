/*
 * Base for requests that create or change a job execution subscription, holding the all-jobs flag,
 * the set of trigger states, the result conditions and the active flag. The type parameter is the
 * concrete subclass, so each with-method returns this cast to T. A chain such as new
 * JobExecutionSubscriptionUpdateRequest().withActive(true).withJobIds(ids) therefore keeps the
 * subclass type and can reach the subclass's own methods.
 */
package com.renvilia.ops.api.bean.notification;

import com.renvilia.ops.api.enums.SubscriptionJobStatus;
import com.renvilia.suite.action.Validator;

import java.util.List;
import java.util.Set;

public abstract class AbstractJobExecutionSubscriptionUpdateRequest<T extends AbstractJobExecutionSubscriptionUpdateRequest<?>> {
    protected boolean allJobs;
    /**
     * The only field here marked for the Validator, with required = true; allJobs,
     * resultConditions and active carry no annotation.
     */
    @Validator.FieldProperty(displayName = "triggerStates", maxLength = 0, required = true)
    protected Set<SubscriptionJobStatus> triggerStates;
    protected List<JobSubscriptionCondition> resultConditions;
    protected boolean active;

    public Set<SubscriptionJobStatus> getTriggerStates() {
        return triggerStates;
    }

    public void setTriggerStates(Set<SubscriptionJobStatus> triggerStates) {
        this.triggerStates = triggerStates;
    }

    public T withTriggerStates(Set<SubscriptionJobStatus> triggerStates) {
        this.triggerStates = triggerStates;
        // Unchecked cast; it matches the real type when the subclass passes itself as T, as
        // JobExecutionSubscriptionUpdateRequest does, and every with-method below relies on the
        // same cast.
        return (T) this;
    }

    public List<JobSubscriptionCondition> getResultConditions() {
        return resultConditions;
    }

    public void setResultConditions(List<JobSubscriptionCondition> resultConditions) {
        this.resultConditions = resultConditions;
    }

    public T withResultConditions(List<JobSubscriptionCondition> resultConditions) {
        this.resultConditions = resultConditions;
        return (T) this;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public T withActive(boolean active) {
        this.active = active;
        return (T) this;
    }

    public boolean isAllJobs() {
        return allJobs;
    }

    public void setAllJobs(boolean allJobs) {
        this.allJobs = allJobs;
    }

    public T withAllJobs(boolean allJobs) {
        this.allJobs = allJobs;
        return (T) this;
    }

    @Override
    public String toString() {
        return "AbstractJobExecutionSubscriptionUpdateRequest [allJobs=" + allJobs + ", triggerStates=" + triggerStates + ", resultConditions=" + resultConditions + ", active=" + active + "]";
    }
}
