/*
 * Holds the values a caller may send to change a Job: class, nickname, folder, pickup buffer,
 * recovery type, hosts, parameters, execution duration bounds, chaining, host preference, retry
 * settings and auto-interrupt. Every field is a reference type, so each can stay null. The seven
 * annotated fields carry Validator.FieldProperty marks with required set to false, while the rest
 * carry none. Values are set through setters or with-methods that return this for chaining, and
 * the class itself performs no checks.
 */
package com.renvilia.ops.api.bean.job;

import com.renvilia.ops.api.enums.JobRecoveryType;
import com.renvilia.suite.action.Validator;

import java.util.List;

/**
 * State required to update an existing {@link Job}
 */
public class JobUpdateRequest {

    /** Optional job identification string */
    @Validator.FieldProperty(displayName = "jobClass", maxLength = 255, required = false)
    private String jobClass;

    /**
     * Optional like every annotated field here; its 255 limit matches those on jobClass and
     * folder.
     */
    @Validator.FieldProperty(displayName = "nickname", maxLength = 255, required = false)
    private String nickname;

    /** Optional folder organization */
    @Validator.FieldProperty(displayName = "folder", maxLength = 255, required = false)
    private String folder;

    /** Minutes required by host to prepare for execution */
    @Validator.FieldProperty(displayName = "pickupBufferMinutes", maxLength = 4, required = false)
    private Integer pickupBufferMinutes;

    /** State to reflect job on host recovery */
    @Validator.FieldProperty(displayName = "recoveryType", maxLength = 10, required = false)
    private JobRecoveryType recoveryType;

    /** List of hosts or host pools that the job can run on */
    @Validator.FieldProperty(displayName = "hosts", maxLength = 50, required = false)
    private List<String> hosts;

    /** @see Job#parameters */
    @Validator.FieldProperty(displayName = "parameters", required = false)
    private List<ConfigurationParameter> parameters;

    /**
     * Both duration bounds are held as strings and never parsed in this class, so whatever text
     * the caller supplies is stored unchanged.
     */
    private String minExecutionDuration;

    private String maxExecutionDuration;

    /**
     * The Boolean wrappers from here down let a request carry true, false or null, where a
     * primitive boolean would always default to false.
     */
    private Boolean chainAll;

    private Boolean hostPreference;

    /**
     * The Integer wrappers let the retry count and interval stay null; reading either into an int
     * while it is null throws NullPointerException.
     */
    private Integer autoRetryCount;

    /**
     * Only the number is stored; this class does not fix its unit.
     */
    private Integer autoRetryInterval;

    private Boolean autoRetryIntervalExponent;

    private Boolean autoInterrupt;

    /** @see JobUpdateRequest#jobClass */
    public String getJobClass() {
        return jobClass;
    }

    public void setJobClass(String jobClass) {
        this.jobClass = jobClass;
    }

    /**
     * Assigns the field directly and returns this, so withJobClass(a).withNickname(b) fills two
     * fields on one object.
     */
    public JobUpdateRequest withJobClass(String jobClass) {
        this.jobClass = jobClass;
        return this;
    }

    /** @see JobUpdateRequest#nickname */
    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public JobUpdateRequest withNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    /** @see JobUpdateRequest#folder */
    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public JobUpdateRequest withFolder(String folder) {
        this.folder = folder;
        return this;
    }

    /** @see JobUpdateRequest#pickupBufferMinutes */
    public Integer getPickupBufferMinutes() {
        return pickupBufferMinutes;
    }

    public void setPickupBufferMinutes(Integer pickupBufferMinutes) {
        this.pickupBufferMinutes = pickupBufferMinutes;
    }

    /**
     * Takes an Integer, so passing null clears a value set earlier on the same object.
     */
    public JobUpdateRequest withPickupBufferMinutes(Integer pickupBufferMinutes) {
        this.pickupBufferMinutes = pickupBufferMinutes;
        return this;
    }

    /** @see JobUpdateRequest#recoveryType */
    public JobRecoveryType getRecoveryType() {
        // Returns the enum constant as set, or null if recoveryType was never assigned.
        return recoveryType;
    }

    public void setRecoveryType(JobRecoveryType recoveryType) {
        this.recoveryType = recoveryType;
    }

    public JobUpdateRequest withRecoveryType(JobRecoveryType recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    /** @see JobUpdateRequest#hosts */
    public List<String> getHosts() {
        // Returns the stored list itself, not a copy, so edits made by the caller change this
        // request.
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public JobUpdateRequest withHosts(List<String> hosts) {
        this.hosts = hosts;
        return this;
    }

    /** @see JobUpdateRequest#minExecutionDuration */
    public String getMinExecutionDuration() {
        return minExecutionDuration;
    }

    public void setMinExecutionDuration(String minExecutionDuration) {
        this.minExecutionDuration = minExecutionDuration;
    }

    public JobUpdateRequest withMinExecutionDuration(String minExecutionDuration) {
        this.minExecutionDuration = minExecutionDuration;
        return this;
    }

    /** @see JobUpdateRequest#maxExecutionDuration */
    public String getMaxExecutionDuration() {
        return maxExecutionDuration;
    }

    public void setMaxExecutionDuration(String maxExecutionDuration) {
        this.maxExecutionDuration = maxExecutionDuration;
    }

    public JobUpdateRequest withMaxExecutionDuration(String maxExecutionDuration) {
        this.maxExecutionDuration = maxExecutionDuration;
        return this;
    }

    /** @see JobUpdateRequest#autoRetryCount */
    public Integer getAutoRetryCount() {
        return autoRetryCount;
    }

    public void setAutoRetryCount(Integer autoRetryCount) {
        this.autoRetryCount = autoRetryCount;
    }

    public JobUpdateRequest withAutoRetryCount(Integer autoRetryCount) {
        this.autoRetryCount = autoRetryCount;
        return this;
    }

    /** @see JobUpdateRequest#autoRetryInterval */
    public Integer getAutoRetryInterval() {
        return autoRetryInterval;
    }

    public void setAutoRetryInterval(Integer autoRetryInterval) {
        this.autoRetryInterval = autoRetryInterval;
    }

    public JobUpdateRequest withAutoRetryInterval(Integer autoRetryInterval) {
        // Goes through the setter rather than assigning the field, so any change made to
        // setAutoRetryInterval also applies here. The other with-methods assign directly, apart
        // from withAutoRetryIntervalExponent.
        setAutoRetryInterval(autoRetryInterval);
        return this;
    }

    /** @see JobUpdateRequest#autoRetryIntervalExponent */
    public Boolean getAutoRetryIntervalExponent() {
        return autoRetryIntervalExponent;
    }

    /**
     * The parameter name retryIntervalExponent differs from the field it writes,
     * autoRetryIntervalExponent, and withAutoRetryIntervalExponent reaches the field through this
     * setter.
     */
    public void setAutoRetryIntervalExponent(Boolean retryIntervalExponent) {
        this.autoRetryIntervalExponent = retryIntervalExponent;
    }

    public JobUpdateRequest withAutoRetryIntervalExponent(Boolean retryIntervalExponent) {
        setAutoRetryIntervalExponent(retryIntervalExponent);
        return this;
    }

    /** @see JobUpdateRequest#chainAll */
    public Boolean getChainAll() {
        // Returns the Boolean as stored, so a caller testing it with if (getChainAll()) throws
        // NullPointerException when it was never set.
        return chainAll;
    }

    public void setChainAll(Boolean chainAll) {
        this.chainAll = chainAll;
    }

    public JobUpdateRequest withChainAll(Boolean chainAll) {
        this.chainAll = chainAll;
        return this;
    }

    /** @see JobUpdateRequest#hostPreference */
    public Boolean getHostPreference() {
        return hostPreference;
    }

    public void setHostPreference(Boolean hostPreference) {
        this.hostPreference = hostPreference;
    }

    public JobUpdateRequest withHostPreference(Boolean hostPreference) {
        this.hostPreference = hostPreference;
        return this;
    }

    /** @see JobUpdateRequest#parameters */
    public List<ConfigurationParameter> getParameters() {
        return parameters;
    }

    /**
     * Stores the caller's list by reference; a null list and an empty list are kept exactly as
     * given.
     */
    public void setParameters(List<ConfigurationParameter> parameters) {
        this.parameters = parameters;
    }

    public JobUpdateRequest withParameters(List<ConfigurationParameter> parameters) {
        this.parameters = parameters;
        return this;
    }

    /** @see JobUpdateRequest#autoInterrupt */
    public Boolean getAutoInterrupt() {
        return autoInterrupt;
    }

    public void setAutoInterrupt(Boolean autoInterrupt) {
        this.autoInterrupt = autoInterrupt;
    }

    /**
     * Returns this, ending a chain that may set any mix of the fields; fields that are never
     * touched remain null.
     */
    public JobUpdateRequest withAutoInterrupt(Boolean autoInterrupt) {
        this.autoInterrupt = autoInterrupt;
        return this;
    }

    @Override
    public String toString() {
        // String concatenation prints each null field as the text null, so unset values still
        // appear in the output.
        return "JobUpdateRequest [jobClass=" + jobClass + ", nickname=" + nickname + ", pickupBufferMinutes=" + pickupBufferMinutes + ", recoveryType=" + recoveryType + ", hosts=" + hosts
                + ", parameters=" + parameters + ", minExecutionDuration=" + minExecutionDuration + ", maxExecutionDuration=" + maxExecutionDuration + ", chainAll=" + chainAll + ", hostPreference="
                + hostPreference + ", autoRetryCount=" + autoRetryCount + ", autoRetryInterval=" + autoRetryInterval + ", autoRetryIntervalExponent=" + autoRetryIntervalExponent + "]";
    }

}
