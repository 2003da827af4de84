/*
 * Extends the job blueprint with the stored job's id and revision, and overrides getJobId so the
 * id is visible through the base type. toString prints these two values first, then the same six
 * base fields as the parent.
 */
package com.renvilia.ops.job.config;

import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.job.param.JobParameter;

import java.util.Arrays;
import java.util.List;

/** A 'blueprint' for an EXISTING job - used as input into various configuration services */
public class ExistingJobDefinition extends AbstractJobDefinition {
	/**
	 * Both stay null under the default constructor until their setters are called.
	 */
	private Long        mJobId;
	private Long        mRevision;

	/**
	 * Default Constructor
	 */
	public ExistingJobDefinition() {
	}
	
	/**
	 * Convenience Constructor
	 */
	public ExistingJobDefinition(Long id, Long revision, String nickname, String classname, JobBean.RecoveryType recoveryType, Integer pickupBufferMinutes, List<String> hosts, JobParameter[] parameters, 
			                     String minDuration, String maxDuration, boolean chainAll, Integer autoRetryCount, Integer autoRetryInterval, Boolean retryIntervalExponential, boolean hostPreference, 
			                     boolean autoInterrupt, String folder) {
		// The base constructor runs all base setters, including the retry defaults, before the id
		// and revision are set.
		super(nickname, classname, recoveryType, pickupBufferMinutes, hosts, parameters, minDuration, maxDuration, chainAll, autoRetryCount, autoRetryInterval, retryIntervalExponential, hostPreference, 
				autoInterrupt, folder);
		setJobId(id);
		setRevision(revision);
	}

	/**
	 * Replaces the base class's fixed null with the stored id, which may still be null if never
	 * set.
	 */
	@Override
	public Long getJobId() {
		return mJobId;
	}

	public void setJobId(Long jobId) {
		this.mJobId = jobId;
	}

	public Long getRevision() {
		return mRevision;
	}

	public void setRevision(Long revision) {
		this.mRevision = revision;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ExistingJobDefinition [getJobId()=");
		builder.append(getJobId());
		builder.append(", getRevision()=");
		builder.append(getRevision());
		builder.append(", getFixedHosts()=");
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
