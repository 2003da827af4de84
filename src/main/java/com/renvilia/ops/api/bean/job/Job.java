/*
 * Describes a stored job: its id and revision together with run settings that also appear in the
 * creation request, such as class, nickname, folder, pickup buffer, recovery type, retry settings,
 * duration limits and the chain, host-preference and interrupt flags. Every property has a getter,
 * a setter and a with-method that returns this, so a Job can be filled in with one chained
 * expression. Unlike the creation request it carries no validation annotations and no hosts,
 * parameters, state, schedule or dates, and its pickup buffer has no default. JobChain holds two
 * Job instances, one as source and one as target.
 */
package com.renvilia.ops.api.bean.job;

import com.renvilia.ops.api.enums.JobRecoveryType;

public class Job {

  /**
   * recoveryType has no default, so it stays null until set.
   */
  protected JobRecoveryType recoveryType;

  /**
   * jobId is a primitive long, so a Job built without it reads 0 rather than null.
   */
  protected long jobId;

  /** pickup-buffer expressed in minutes */
  protected int pickupBufferMinutes;

  /** user-friendly nickname for the job */
  protected String nickname;

  /** folder assignment for job */
  protected String folder;

  /**
   * interruptable appears only here, not in the creation request, and is set separately from
   * autoInterrupt.
   */
  protected boolean interruptable;

  /** job class name */
  protected String jobClass;

  /**
   * Retry count and interval are ints with no range check, so 0 or negative values are kept as
   * given.
   */
  protected int autoRetryCount;

  protected int autoRetryInterval;

  /** when true the retry interval follows an exponential series */
  protected boolean autoRetryIntervalExponent;

  /**
   * Durations are unparsed strings, stored exactly as given.
   */
  protected String minExecutionDuration;

  protected String maxExecutionDuration;

  protected boolean chainAll;

  protected boolean hostPreference;

  /**
   * autoInterrupt is a primitive here, so its setters take boolean and the value is never null.
   */
  protected boolean autoInterrupt;

  /**
   * revision is a plain long that is stored and returned unchanged; nothing in this class
   * increments it.
   */
  protected long revision;

  public JobRecoveryType getRecoveryType() {
    return this.recoveryType;
  }

  public void setRecoveryType(JobRecoveryType recoveryType) {
    this.recoveryType = recoveryType;
  }

  public Job withRecoveryType(JobRecoveryType recoveryType) {
    this.recoveryType = recoveryType;
    return this;
  }

  public long getJobId() {
    return this.jobId;
  }

  public void setJobId(long jobId) {
    this.jobId = jobId;
  }

  public Job withJobId(long jobId) {
    this.jobId = jobId;
    return this;
  }

  public int getPickupBufferMinutes() {
    return this.pickupBufferMinutes;
  }

  public void setPickupBufferMinutes(int pickupBufferMinutes) {
    this.pickupBufferMinutes = pickupBufferMinutes;
  }

  public Job withPickupBufferMinutes(int pickupBufferMinutes) {
    this.pickupBufferMinutes = pickupBufferMinutes;
    return this;
  }

  public String getNickname() {
    return this.nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public Job withNickname(String nickname) {
    this.nickname = nickname;
    return this;
  }

  public String getFolder() {
    return this.folder;
  }

  public void setFolder(String folder) {
    this.folder = folder;
  }

  public Job withFolder(String folder) {
    this.folder = folder;
    return this;
  }

  public boolean isInterruptable() {
    return this.interruptable;
  }

  public void setInterruptable(boolean interruptable) {
    this.interruptable = interruptable;
  }

  public Job withInterruptable(boolean interruptable) {
    this.interruptable = interruptable;
    return this;
  }

  public String getJobClass() {
    return this.jobClass;
  }

  public void setJobClass(String jobClass) {
    this.jobClass = jobClass;
  }

  public Job withJobClass(String jobClass) {
    this.jobClass = jobClass;
    return this;
  }

  public int getAutoRetryCount() {
    return this.autoRetryCount;
  }

  public void setAutoRetryCount(int autoRetryCount) {
    this.autoRetryCount = autoRetryCount;
  }

  public Job withAutoRetryCount(int autoRetryCount) {
    this.autoRetryCount = autoRetryCount;
    return this;
  }

  public int getAutoRetryInterval() {
    return this.autoRetryInterval;
  }

  public void setAutoRetryInterval(int autoRetryInterval) {
    this.autoRetryInterval = autoRetryInterval;
  }

  public Job withAutoRetryInterval(int autoRetryInterval) {
    this.autoRetryInterval = autoRetryInterval;
    return this;
  }

  /**
   * Named with get rather than is, like the creation request's getter, so both classes expose this
   * value under the same getter name.
   */
  public boolean getAutoRetryIntervalExponent() {
    return this.autoRetryIntervalExponent;
  }

  /**
   * The parameter is named retryIntervalExponent but sets autoRetryIntervalExponent; unlike the
   * creation request, this takes a primitive, so there is no null case to map.
   */
  public void setAutoRetryIntervalExponent(boolean retryIntervalExponent) {
    this.autoRetryIntervalExponent = retryIntervalExponent;
  }

  public Job withAutoRetryIntervalExponent(boolean retryIntervalExponent) {
    this.autoRetryIntervalExponent = retryIntervalExponent;
    return this;
  }

  public String getMinExecutionDuration() {
    return this.minExecutionDuration;
  }

  public void setMinExecutionDuration(String minExecutionDuration) {
    this.minExecutionDuration = minExecutionDuration;
  }

  public Job withMinExecutionDuration(String minExecutionDuration) {
    this.minExecutionDuration = minExecutionDuration;
    return this;
  }

  public String getMaxExecutionDuration() {
    return this.maxExecutionDuration;
  }

  public void setMaxExecutionDuration(String maxExecutionDuration) {
    this.maxExecutionDuration = maxExecutionDuration;
  }

  public Job withMaxExecutionDuration(String maxExecutionDuration) {
    this.maxExecutionDuration = maxExecutionDuration;
    return this;
  }

  public boolean isChainAll() {
    return this.chainAll;
  }

  public void setChainAll(boolean chainAll) {
    this.chainAll = chainAll;
  }

  public Job withChainAll(boolean chainAll) {
    this.chainAll = chainAll;
    return this;
  }

  public boolean isHostPreference() {
    return this.hostPreference;
  }

  public void setHostPreference(boolean hostPreference) {
    this.hostPreference = hostPreference;
  }

  public Job withHostPreference(boolean hostPreference) {
    this.hostPreference = hostPreference;
    return this;
  }

  public boolean isAutoInterrupt() {
    return this.autoInterrupt;
  }

  public void setAutoInterrupt(boolean autoInterrupt) {
    this.autoInterrupt = autoInterrupt;
  }

  public Job withAutoInterrupt(boolean autoInterrupt) {
    this.autoInterrupt = autoInterrupt;
    return this;
  }

  public long getRevision() {
    return this.revision;
  }

  public void setRevision(long revision) {
    this.revision = revision;
  }

  public Job withRevision(long revision) {
    this.revision = revision;
    return this;
  }

  @Override
  public String toString() {
    // folder is the one field left out of the string, and this text is also what JobChain.toString
    // prints for its source and target jobs.
    return "Job [recoveryType=" + recoveryType + ", jobId=" + jobId + ", pickupBufferMinutes=" + pickupBufferMinutes + ", nickname=" + nickname
        + ", interruptable=" + interruptable + ", jobClass=" + jobClass
        + ", autoRetryCount=" + autoRetryCount + ", autoRetryInterval=" + autoRetryInterval + ", autoRetryIntervalExponent=" + autoRetryIntervalExponent + ", minExecutionDuration=" + minExecutionDuration + ", " +
        "maxExecutionDuration=" + maxExecutionDuration + ", chainAll=" + chainAll + ", hostPreference=" + hostPreference + ", autoInterrupt=" + autoInterrupt + ", revision=" + revision + "]";
  }

}
