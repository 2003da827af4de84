/*
 * Holds the settings that describe one job as a mutable bean for configuration services: nickname,
 * job class, folder, recovery type, pickup buffer, fixed hosts, parameters, duration bounds,
 * chaining, retry settings and the host-preference and auto-interrupt flags. The convenience
 * constructor passes every argument through its setter, so the setters' null-to-default rules also
 * apply at construction. This class has no identity of its own, and getJobId returns null until a
 * subclass overrides it.
 */
package com.renvilia.ops.job.config;

import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.job.param.JobParameter;

import java.util.Arrays;
import java.util.List;

/** A 'blueprint' for a job - used as input into various configuration services */
public abstract class AbstractJobDefinition {
	private String      mNickname;
	private String      mJobClass;
	private String      mFolder;
	private JobBean.RecoveryType mRecoveryType;
	private Integer     mPickupBufferMinutes;
	private List<String> mFixedHosts;
	/**
	 * Starts as an empty array, but setJobParameters stores whatever it is given, so a null passed
	 * to the convenience constructor replaces this default.
	 */
	private JobParameter[] mJobParameters = new JobParameter[0];
	/**
	 * Both duration bounds are kept as plain strings; nothing in this class parses or checks them.
	 */
	private String mMinDuration;
	private String mMaxDuration;
	private boolean mChainAll;
	/**
	 * These three retry settings are nullable wrappers, but both their setters and getters turn
	 * null into 0 or FALSE, so callers never receive null from the getters.
	 */
	private Integer mAutoRetryCount;
	private Integer mAutoRetryInterval;
	private Boolean mAutoRetryIntervalExponential;
	private boolean mHostPreference;
	private boolean mAutoInterrupt;
	
	/**
	 * Default Constructor
	 */
	protected AbstractJobDefinition() {
		
	}

	/**
	 * Convenience Constructor
	 */
	protected AbstractJobDefinition(String nickname, String classname, JobBean.RecoveryType recoveryType, Integer pickupBufferMinutes, List<String> hosts, JobParameter[] parameters, 
	                                String minDuration, String maxDuration, boolean chainAll, Integer autoRetryCount, Integer autoRetryInterval, Boolean retryIntervalExponential, 
	                                boolean hostPreference, boolean autoInterrupt, String folder) {
		// The setters do not depend on each other, so this order is free; routing through them is
		// what applies the retry defaults.
		setNickname(nickname);
		setJobClass(classname);
		setRecoveryType(recoveryType);
		setPickupBufferMinutes(pickupBufferMinutes);
		setFixedHosts(hosts);
		setJobParameters(parameters);		
		setMinDuration(minDuration);
		setMaxDuration(maxDuration);
		setChainAll(chainAll);
		setAutoRetryCount(autoRetryCount);
		setAutoRetryInterval(autoRetryInterval);
		setAutoRetryIntervalExponential(retryIntervalExponential);
		setHostPreference(hostPreference);
		setAutoInterrupt(autoInterrupt);
		setFolder(folder);
	}

	public boolean isChainAll() {
		return mChainAll;
	}

	public void setChainAll(boolean chainAll) {
		mChainAll = chainAll;
	}

	public String getNickname() {
		return mNickname;
	}

	public void setNickname(String nickname) {
		this.mNickname = nickname;
	}

	public String getJobClass() {
		return mJobClass;
	}

	public String getFolder() {
		return mFolder;
	}

	public void setFolder(String folder) {
		this.mFolder = folder;
	}	
	
	public void setJobClass(String jobClass) {
		this.mJobClass = jobClass;
	}

	public JobBean.RecoveryType getRecoveryType() {
		return mRecoveryType;
	}

	public void setRecoveryType(JobBean.RecoveryType recoveryType) {
		this.mRecoveryType = recoveryType;
	}

	public Integer getPickupBufferMinutes() {
		return mPickupBufferMinutes;
	}

	public void setPickupBufferMinutes(Integer pickupBufferMinutes) {
		this.mPickupBufferMinutes = pickupBufferMinutes;
	}

	public List<String> getFixedHosts() {
		return mFixedHosts;
	}

	public void setFixedHosts(List<String> fixedHosts) {
		this.mFixedHosts = fixedHosts;
	}

	public JobParameter[] getJobParameters() {
		return mJobParameters;
	}

	public void setJobParameters(JobParameter[] jobParameters) {
		this.mJobParameters = jobParameters;
	}
	
	/**
	 * Optional 
	 */
	public Long getJobId() {
		// A plain definition has no stored identity; ExistingJobDefinition overrides this to
		// return its id.
		return null;
	}
	
	public String getMinDuration() {
		return mMinDuration;
	}

	public void setMinDuration(String minDuration) {
		this.mMinDuration = minDuration;
	}

	public String getMaxDuration() {
		return mMaxDuration;
	}

	public void setMaxDuration(String maxDuration) {
		this.mMaxDuration = maxDuration;
	}

	public Integer getAutoRetryCount() {
		// The getter also guards null because the default constructor never calls the setter, so a
		// bean built with new and left unset still reports 0 here.
		return mAutoRetryCount == null ? 0 : mAutoRetryCount;
	}

	public void setAutoRetryCount(Integer autoRetryCount) {
		// Normalises on the way in, so after any setter call the field itself is non-null.
		this.mAutoRetryCount = (autoRetryCount == null) ? 0 : autoRetryCount;
	}

	public Integer getAutoRetryInterval() {
		return mAutoRetryInterval == null ? 0 : mAutoRetryInterval;
	}

	public void setAutoRetryInterval(Integer autoRetryInterval) {
		this.mAutoRetryInterval = (autoRetryInterval == null) ? 0 : autoRetryInterval;
	}

	public Boolean getAutoRetryIntervalExponential() {
		return mAutoRetryIntervalExponential == null ? Boolean.FALSE : mAutoRetryIntervalExponential;
	}

	public void setAutoRetryIntervalExponential(Boolean autoRetryIntervalExponential) {
		this.mAutoRetryIntervalExponential = (autoRetryIntervalExponential == null) ? Boolean.FALSE : autoRetryIntervalExponential;
	}

	public boolean isHostPreference() {
		return mHostPreference;
	}

	public void setHostPreference(boolean hostPreference) {
		this.mHostPreference = hostPreference;
	}	
	
	public boolean isAutoInterrupt() {
		return mAutoInterrupt;
	}
	
	public void setAutoInterrupt(boolean autoInterrupt) {
		this.mAutoInterrupt = autoInterrupt;
	}

	@Override
	public String toString() {
		// Prints only hosts, class, parameters, nickname, pickup buffer and recovery type;
		// Arrays.toString shows the parameter elements, or "null" for a null array.
		StringBuilder builder = new StringBuilder();
		builder.append("AbstractJobDefinition [getFixedHosts()=");
		builder.append(getFixedHosts());
		builder.append(", getJobClass()=");
		builder.append(getJobClass());
		builder.append(", getJobParameters()=");
		builder.append(Arrays.toString(getJobParameters()));
		builder.append(", getNickname()=");
		builder.append(getNickname());
		builder.append(", getPickupBufferMinutes()=");
		builder.append(getPickupBufferMinutes());
		builder.append(", getRecoveryType()=");
		builder.append(getRecoveryType());
		builder.append("]");
		return builder.toString();
	}
}
