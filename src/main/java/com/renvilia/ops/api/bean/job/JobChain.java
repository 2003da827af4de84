/*
 * Represents one job chain: an id, the source and target Job it links, and the schedule, active
 * flag, trigger statuses, result conditions and description that AbstractJobChainUpdateRequest
 * edits. Each property has a getter, a setter and a with-method returning this for chained
 * construction. The jobs are held as full Job objects, and toString embeds their own toString
 * output.
 */
package com.renvilia.ops.api.bean.job;

import com.renvilia.ops.api.enums.JobChainStatus;

import java.util.List;
import java.util.Set;

public class JobChain {

  /**
   * A primitive long, so an unset id reads 0.
   */
  private long jobChainId;

  /**
   * sourceJob and targetJob are separate references; nothing here stops either from being null or
   * both from being the same Job.
   */
  private Job sourceJob;
  private Job targetJob;
  private String schedule;
  /**
   * active defaults to false, so a chain built without withActive(true) reports isActive() as
   * false.
   */
  private boolean active;
  /**
   * triggerStates is a Set, so each JobChainStatus appears at most once, while resultConditions is
   * a List that keeps order and allows repeats.
   */
  private Set<JobChainStatus> triggerStates;
  private List<JobChainCondition> resultConditions;
  private String description;

  public long getJobChainId() {
    return this.jobChainId;
  }

  public void setJobChainId(long jobChainId) {
    this.jobChainId = jobChainId;
  }

  public JobChain withJobChainId(long jobChainId) {
    this.jobChainId = jobChainId;
    return this;
  }

  public Job getSourceJob() {
    return this.sourceJob;
  }

  public void setSourceJob(Job sourceJob) {
    this.sourceJob = sourceJob;
  }

  public JobChain withSourceJob(Job sourceJob) {
    this.sourceJob = sourceJob;
    return this;
  }

  public Job getTargetJob() {
    return this.targetJob;
  }

  public void setTargetJob(Job targetJob) {
    this.targetJob = targetJob;
  }

  public JobChain withTargetJob(Job targetJob) {
    this.targetJob = targetJob;
    return this;
  }

  public String getSchedule() {
    return this.schedule;
  }

  public void setSchedule(String schedule) {
    this.schedule = schedule;
  }

  public JobChain withSchedule(String schedule) {
    this.schedule = schedule;
    return this;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public JobChain withActive(boolean active) {
    this.active = active;
    return this;
  }

  /**
   * Returns the stored set itself, not a copy.
   */
  public Set<JobChainStatus> getTriggerStates() {
    return triggerStates;
  }

  public void setTriggerStates(Set<JobChainStatus> triggerStates) {
    this.triggerStates = triggerStates;
  }

  public JobChain withTriggerStates(Set<JobChainStatus> triggerStates) {
    this.triggerStates = triggerStates;
    return this;
  }

  public List<JobChainCondition> getResultConditions() {
    return this.resultConditions;
  }

  public void setResultConditions(List<JobChainCondition> resultConditions) {
    this.resultConditions = resultConditions;
  }

  public JobChain withResultConditions(List<JobChainCondition> resultConditions) {
    this.resultConditions = resultConditions;
    return this;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public JobChain withDescription(String description) {
    this.description = description;
    return this;
  }

  @Override
  public String toString() {
    return "JobChain [jobChainId=" + jobChainId + ", sourceJob=" + sourceJob + ", targetJob=" + targetJob + ", schedule=" + schedule + ", active=" + active + ", triggerStates=" + triggerStates
        + ", resultConditions=" + resultConditions + ", description = " + description + "]";
  }

}
