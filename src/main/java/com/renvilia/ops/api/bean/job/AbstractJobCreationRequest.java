/*
 * Collects the settings needed to create a job (class, nickname, folder, hosts, parameters, retry
 * and interrupt options, recovery type, state, schedule, effective and end dates) in a mutable
 * request bean that subclasses extend. Each field has a getter, a setter and a with-method that
 * stores the value and returns the object cast to T for chained building. Validator.FieldProperty
 * annotations mark the fields the validation framework checks and their limits; the duration,
 * retry, chain, host-preference, interrupt and date fields carry none. Most of these fields
 * reappear in Job, which adds an id, an interruptable flag and a revision.
 */
package com.renvilia.ops.api.bean.job;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.enums.JobRecoveryType;
import com.renvilia.ops.api.enums.JobStatus;
import com.renvilia.suite.action.Validator;

import java.util.List;

/**
 * T names the concrete subclass so that with-calls keep its type; the cast in each with-method is
 * unchecked and only holds when a subclass declares itself as T.
 */
public abstract class AbstractJobCreationRequest<T extends AbstractJobCreationRequest<?>> {

  /** job class name */
  @Validator.FieldProperty(displayName = "jobClass", maxLength = 255, required = true)
  protected String jobClass;

  /**
   * Marked required like jobClass, while folder below shares the 255 limit but is marked not
   * required.
   */
  @Validator.FieldProperty(displayName = "nickname", maxLength = 255, required = true)
  protected String nickname;

  @Validator.FieldProperty(displayName = "folder", maxLength = 255, required = false)
  protected String folder;

  /**
   * Starts at 2 rather than 0, so a request that never sets it still carries a buffer of 2; Job
   * has no such default and reads 0 until set.
   */
  @Validator.FieldProperty(displayName = "pickupBufferMinutes", maxLength = 4, required = true)
  protected int pickupBufferMinutes = 2;

  /**
   * recoveryType and state are enum fields marked required; with no default they stay null until
   * set.
   */
  @Validator.FieldProperty(displayName = "recoveryType", maxLength = 10, required = true)
  protected JobRecoveryType recoveryType;

  @Validator.FieldProperty(displayName = "hosts", maxLength = 50, required = false)
  protected List<String> hosts;

  @Validator.FieldProperty(displayName = "parameters", required = false)
  protected List<ConfigurationParameter> parameters;

  /**
   * Durations are kept as strings; nothing in this class parses them or checks their format.
   */
  protected String minExecutionDuration;

  protected String maxExecutionDuration;

  /**
   * chainAll, hostPreference and autoInterrupt start false when a request is built without them.
   */
  protected boolean chainAll;

  protected boolean hostPreference;

  protected boolean autoInterrupt;

  /**
   * autoRetryCount and autoRetryInterval default to 0 and have no validation annotation, so any
   * int, including a negative one, is stored as given.
   */
  protected int autoRetryCount;

  protected int autoRetryInterval;

  /** when true the retry interval follows an exponential series */
  protected boolean autoRetryIntervalExponent;

  @Validator.FieldProperty(displayName = "state", maxLength = 50, required = true)
  protected JobStatus state;

  /**
   * This schedule annotation sets no maxLength, unlike the 255 limit on the chain request's
   * schedule.
   */
  @Validator.FieldProperty(displayName = "schedule", required = false)
  protected String schedule;

  protected DateTime effectiveDate;

  protected DateTime endDate;

  public String getJobClass() {
    return this.jobClass;
  }

  public void setJobClass(String jobClass) {
    this.jobClass = jobClass;
  }

  public T withJobClass(String jobClass) {
    this.jobClass = jobClass;
    return (T) this;
  }

  public String getNickname() {
    return this.nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public T withNickname(String nickname) {
    this.nickname = nickname;
    return (T) this;
  }

  public String getFolder() {
    return this.folder;
  }

  public void setFolder(String folder) {
    this.folder = folder;
  }

  public T withFolder(String folder) {
    this.folder = folder;
    return (T) this;
  }

  public int getPickupBufferMinutes() {
    return this.pickupBufferMinutes;
  }

  public void setPickupBufferMinutes(int pickupBufferMinutes) {
    this.pickupBufferMinutes = pickupBufferMinutes;
  }

  public T withPickupBufferMinutes(int pickupBufferMinutes) {
    this.pickupBufferMinutes = pickupBufferMinutes;
    return (T) this;
  }

  public JobRecoveryType getRecoveryType() {
    return this.recoveryType;
  }

  public void setRecoveryType(JobRecoveryType recoveryType) {
    this.recoveryType = recoveryType;
  }

  public T withRecoveryType(JobRecoveryType recoveryType) {
    this.recoveryType = recoveryType;
    return (T) this;
  }

  /**
   * Getters for the list fields return the stored list itself, so changes a caller makes to it
   * show up in this request.
   */
  public List<String> getHosts() {
    return this.hosts;
  }

  public void setHosts(List<String> hosts) {
    this.hosts = hosts;
  }

  public T withHosts(List<String> hosts) {
    this.hosts = hosts;
    return (T) this;
  }

  public String getMinExecutionDuration() {
    return this.minExecutionDuration;
  }

  public void setMinExecutionDuration(String minExecutionDuration) {
    this.minExecutionDuration = minExecutionDuration;
  }

  public T withMinExecutionDuration(String minExecutionDuration) {
    this.minExecutionDuration = minExecutionDuration;
    return (T) this;
  }

  public String getMaxExecutionDuration() {
    return this.maxExecutionDuration;
  }

  public void setMaxExecutionDuration(String maxExecutionDuration) {
    this.maxExecutionDuration = maxExecutionDuration;
  }

  public T withMaxExecutionDuration(String maxExecutionDuration) {
    this.maxExecutionDuration = maxExecutionDuration;
    return (T) this;
  }

  public int getAutoRetryCount() {
    return this.autoRetryCount;
  }

  public void setAutoRetryCount(int autoRetryCount) {
    this.autoRetryCount = autoRetryCount;
  }

  public T withAutoRetryCount(int autoRetryCount) {
    this.autoRetryCount = autoRetryCount;
    return (T) this;
  }

  public int getAutoRetryInterval() {
    return this.autoRetryInterval;
  }

  public void setAutoRetryInterval(int autoRetryInterval) {
    this.autoRetryInterval = autoRetryInterval;
  }

  public T withAutoRetryInterval(int autoRetryInterval) {
    this.autoRetryInterval = autoRetryInterval;
    return (T) this;
  }

  /**
   * Returns the primitive field boxed, so the result is never null even though the return type
   * would allow it.
   */
  public Boolean getAutoRetryIntervalExponent() {
    return this.autoRetryIntervalExponent;
  }

  /**
   * A null argument is stored as false, so callers can pass an absent Boolean without an unboxing
   * NullPointerException; the with-method below applies the same rule.
   */
  public void setAutoRetryIntervalExponent(Boolean autoRetryIntervalExponent) {
    this.autoRetryIntervalExponent = autoRetryIntervalExponent == null ? Boolean.FALSE : autoRetryIntervalExponent;
  }

  public T withAutoRetryIntervalExponent(Boolean autoRetryIntervalExponent) {
    this.autoRetryIntervalExponent = autoRetryIntervalExponent == null ? Boolean.FALSE : autoRetryIntervalExponent;
    return (T) this;
  }

  public boolean isChainAll() {
    return this.chainAll;
  }

  public void setChainAll(boolean chainAll) {
    this.chainAll = chainAll;
  }

  public T withChainAll(boolean chainAll) {
    this.chainAll = chainAll;
    return (T) this;
  }

  public List<ConfigurationParameter> getParameters() {
    return this.parameters;
  }

  public void setParameters(List<ConfigurationParameter> parameters) {
    this.parameters = parameters;
  }

  public T withParameters(List<ConfigurationParameter> parameters) {
    this.parameters = parameters;
    return (T) this;
  }

  public JobStatus getState() {
    return this.state;
  }

  public void setState(JobStatus state) {
    this.state = state;
  }

  public T withState(JobStatus state) {
    this.state = state;
    return (T) this;
  }

  public String getSchedule() {
    return this.schedule;
  }

  public void setSchedule(String schedule) {
    this.schedule = schedule;
  }

  public T withSchedule(String schedule) {
    this.schedule = schedule;
    return (T) this;
  }

  public DateTime getEffectiveDate() {
    return this.effectiveDate;
  }

  public void setEffectiveDate(DateTime effectiveDate) {
    this.effectiveDate = effectiveDate;
  }

  public T withEffectiveDate(DateTime effectiveDate) {
    this.effectiveDate = effectiveDate;
    return (T) this;
  }

  public DateTime getEndDate() {
    return this.endDate;
  }

  public void setEndDate(DateTime endDate) {
    this.endDate = endDate;
  }

  public T withEndDate(DateTime endDate) {
    this.endDate = endDate;
    return (T) this;
  }

  public boolean isHostPreference() {
    return this.hostPreference;
  }

  public void setHostPreference(boolean hostPreference) {
    this.hostPreference = hostPreference;
  }

  public T withHostPreference(boolean hostPreference) {
    this.hostPreference = hostPreference;
    return (T) this;
  }

  /**
   * Returns the primitive flag boxed, so the value is never null.
   */
  public Boolean isAutoInterrupt() {
    return this.autoInterrupt;
  }

  public void setAutoInterrupt(Boolean autoInterrupt) {
    this.autoInterrupt = autoInterrupt;
  }

  public T withAutoInterrupt(Boolean autoInterrupt) {
    this.autoInterrupt = autoInterrupt;
    return (T) this;
  }

  @Override
  public String toString() {
    // folder and autoInterrupt are left out of the string, and the label is the fixed text
    // JobCreationRequest rather than the runtime class name.
    return "JobCreationRequest [jobClass=" + jobClass + ", nickname=" + nickname + ", pickupBufferMinutes=" + pickupBufferMinutes + ", recoveryType=" + recoveryType + ", hosts=" + hosts
        + ", parameters=" + parameters + ", minExecutionDuration=" + minExecutionDuration + ", maxExecutionDuration=" + maxExecutionDuration + ", chainAll=" + chainAll + ", hostPreference="
        + hostPreference + ", autoRetryCount=" + autoRetryCount + ", autoRetryInterval=" + autoRetryInterval + ", autoRetryIntervalExponent=" + autoRetryIntervalExponent + ", state=" + state
        + ", schedule=" + schedule + ", " + "effectiveDate=" + effectiveDate + ", endDate=" + endDate + "]";
  }

}
