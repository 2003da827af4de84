/*
 * Carries a job chain's settings between the dashboard and the chain actions. These cover the
 * source and target jobs, the chain id and revision, trigger statuses, conditions, schedule,
 * description and a list of source job ids. Validator annotations mark which fields are required
 * and give length limits; the id, revision, schedule and status fields carry none. Every accessor
 * simply stores or returns its field, so arrays are shared with the caller rather than copied.
 */
package com.renvilia.ops.action.job;

import com.renvilia.suite.action.Validator;

import java.io.Serializable;

public class DashboardChainBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean mIncludeFilterInfo;
	/**
	 * Transient, so Java serialization drops it. DeleteChainConfigAction reads it directly from
	 * the bean it receives.
	 */
	private transient Long mJobChainId;
	/**
	 * DeleteChainConfigAction pairs this with the JOB_CHAIN table name to build the revision it
	 * checks. If the chain changed after this value was loaded, the delete fails with a refresh
	 * message.
	 */
	private Long mRevision;
	/**
	 * Both job fields are required, so a chain always names a source job and a target job.
	 */
	@Validator.FieldProperty(
		  displayName = "Source Job",
		  maxLength = 0,
		  required = true
	)
	private Long mJob;
	@Validator.FieldProperty(
		  displayName = "Target Job",
		  maxLength = 0,
		  required = true
	)
	private Long mTargetJob;
	private boolean mChainingEnabled;
	private String mSchedule;
	private String[] mStatuses;

	/**
	 * Conditions use the same DashboardParameter shape as job parameters, with maxLength left at
	 * Integer.MAX_VALUE.
	 */
	@Validator.FieldProperty(
	  displayName = "Condition",
	  maxLength = Integer.MAX_VALUE,
	  required = false
	)
	private DashboardParameter[] mConditions;

	/**
	 * An optional description of at most 75 characters.
	 */
	@Validator.FieldProperty(
		  displayName = "Description",
		  maxLength = 75,
		  required = false
	)
	private String mDescription;

	/**
	 * Has no validator annotation, unlike the single required source job field above.
	 */
	private Long[] mSourceJobIds;


	public boolean isIncludeFilterInfo() {
		return mIncludeFilterInfo;
	}

	public void setIncludeFilterInfo(boolean includeFilterInfo) {
		mIncludeFilterInfo = includeFilterInfo;
	}

	public Long getJobChainId() {
		return mJobChainId;
	}

	public void setJobChainId(Long jobChainId) {
		mJobChainId = jobChainId;
	}

	public Long getRevision() {
		return mRevision;
	}

	public void setRevision(Long revision) {
		mRevision = revision;
	}

	public Long getJob() {
		return mJob;
	}

	public void setJob(Long job) {
		mJob = job;
	}

	public Long getTargetJob() {
		return mTargetJob;
	}

	public void setTargetJob(Long targetJob) {
		mTargetJob = targetJob;
	}

	public boolean isChainingEnabled() {
		return mChainingEnabled;
	}

	public void setChainingEnabled(boolean chainingEnabled) {
		mChainingEnabled = chainingEnabled;
	}

	public String getSchedule() {
		return mSchedule;
	}

	public void setSchedule(String schedule) {
		this.mSchedule = schedule;
	}

	/**
	 * Returns the stored array itself, so changing its elements changes the bean.
	 */
	public String[] getStatuses() {
		return mStatuses;
	}

	public void setStatuses(String[] statuses) {
		this.mStatuses = statuses;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public Long[] getSourceJobIds() {
		return mSourceJobIds;
	}

	public void setSourceJobIds(Long[] sourceJobIds) {
		this.mSourceJobIds = sourceJobIds;
	}

	public DashboardParameter[] getConditions() {
		return mConditions;
	}

	public void setConditions(DashboardParameter[] conditions) {
		mConditions = conditions;
	}
}
