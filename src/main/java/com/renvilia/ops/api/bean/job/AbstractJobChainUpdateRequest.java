/*
 * Holds the editable settings of a job chain (schedule, active flag, description, trigger statuses
 * and result conditions) as a mutable request bean that subclasses extend. Each property has a
 * plain getter and setter plus a with-method that sets the field and returns the object, so calls
 * can be chained. Validator.FieldProperty annotations on four of the fields carry display names,
 * length limits and required flags; resultConditions has none. The fields match those of JobChain,
 * minus its id and jobs.
 */
package com.renvilia.ops.api.bean.job;

import com.renvilia.ops.api.enums.JobChainStatus;
import com.renvilia.suite.action.Validator;

import java.util.List;
import java.util.Set;

/**
 * T is the concrete subclass type, so with-methods return the subclass and chained calls keep
 * access to its own members; the cast to T is unchecked and relies on each subclass naming itself
 * as T.
 */
public abstract class AbstractJobChainUpdateRequest<T extends AbstractJobChainUpdateRequest<?>> {

  @Validator.FieldProperty(displayName = "schedule", maxLength = 255, required = false)
  protected String schedule;

  @Validator.FieldProperty(displayName = "active", maxLength = 0, required = true)
  protected boolean active;

  @Validator.FieldProperty(displayName = "description", maxLength = 75, required = false)
  protected String description;

  /** set of job chain statuses that trigger the chain */
  @Validator.FieldProperty(displayName = "triggerStates", maxLength = 0, required = true)
  protected Set<JobChainStatus> triggerStates;

  protected List<JobChainCondition> resultConditions;

  public String getSchedule() {
    return schedule;
  }

  public void setSchedule(String schedule) {
    this.schedule = schedule;
  }

  public T withSchedule(String schedule) {
    this.schedule = schedule;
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

  public Set<JobChainStatus> getTriggerStates() {
    return triggerStates;
  }

  public void setTriggerStates(Set<JobChainStatus> triggerStates) {
    this.triggerStates = triggerStates;
  }

  public T withTriggerStates(Set<JobChainStatus> triggerStates) {
    this.triggerStates = triggerStates;
    return (T) this;
  }

  public List<JobChainCondition> getResultConditions() {
    return resultConditions;
  }

  public void setResultConditions(List<JobChainCondition> resultConditions) {
    this.resultConditions = resultConditions;
  }

  public T withResultConditions(List<JobChainCondition> resultConditions) {
    this.resultConditions = resultConditions;
    return (T) this;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Goes through setDescription, unlike the other with-methods, so a subclass override of that
   * setter also applies to chained calls.
   */
  public T withDescription(String description) {
    this.setDescription(description);
    return (T) this;
  }

  @Override
  public String toString() {
    return "AbstractJobChainUpdateRequest [schedule=" + schedule + ", active=" + active + ", description=" + description + ", triggerStates=" + triggerStates + ", resultConditions=" + resultConditions + "]";
  }

}
