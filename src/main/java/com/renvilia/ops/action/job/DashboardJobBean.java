/*
 * Collects every field the job dashboard can send for one job. These are identity and revision,
 * class and nickname, folders, pickup buffer, recovery type, parameters, hosts, statuses, schedule
 * and calendar, an effective and end date, duration bounds and retry settings. Each job action
 * reads only the fields it needs, and the Validator annotations carry the required flags and
 * length limits. The bean can also turn itself into a JSON string and be rebuilt from one, through
 * the cookie-value methods.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.text.Json;
import com.renvilia.suite.action.Validator;

import java.io.Serializable;

public class DashboardJobBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean mIncludeFilterInfo;

	/**
	 * Optional, with a limit of 20, which is the longest text form of a Long including its sign,
	 * for example -9223372036854775808.
	 */
	@Validator.FieldProperty(
		displayName = "Job ID",
		maxLength = 20,
		required = false
	)
	private Long mJobId;

	/**
	 * GetJobParamsAction uses this id to describe parameters only when the job id is null.
	 */
	private Long mJobCloneId;
	/**
	 * DeleteJobAction passes this into ExistingJobDefinition. A stale value there becomes a
	 * refresh message rather than a delete.
	 */
	private Long mRevision;

	/**
	 * Required. GetJobParamsAction loads a parameter description only when this is non-null, and
	 * DeleteJobAction copies it into the job definition.
	 */
	@Validator.FieldProperty(
		displayName = "Job Class",
		maxLength = 255,
		required = true
	)
	private String mJobClass;

	/**
	 * Required, and copied into the job definition on delete together with the class.
	 */
	@Validator.FieldProperty(
		displayName = "Nickname",
		maxLength = 255,
		required = true
	)
	private String mNickname;

	@Validator.FieldProperty(
		displayName = "Folder",
		maxLength = 255,
		required = false
	)
	private String mFolder;

	@Validator.FieldProperty(
		displayName = "Folders",
		maxLength = 25,
		required = false
	)
	private String[] mFolders;

	/**
	 * Required. DeleteJobAction forwards it into ExistingJobDefinition, unlike most of the
	 * scheduling fields below.
	 */
	@Validator.FieldProperty(
		displayName = "Pickup Buffer",
		maxLength = 4,
		required = true
	)
	private Integer mPickupBufferMinutes;

	@Validator.FieldProperty(
		displayName = "Recovery Type",
		maxLength = 10,
		required = true
	)
	private String mRecoveryType;

	/**
	 * AbstractJobAction.buildJobParams turns these into zero or more JobParameters each, one per
	 * non-empty value, and checks the names there.
	 */
	@Validator.FieldProperty(
		displayName = "Parameter",
		maxLength = Integer.MAX_VALUE,
		required = false
	)
	private DashboardParameter[] mParameters;

	@Validator.FieldProperty(
		displayName = "Fixed Hosts",
		maxLength = 50,
		required = false
	)
	private String[] mFixedHosts;

	/**
	 * This array and the single status below both use the display name Status.
	 */
	@Validator.FieldProperty(
		displayName = "Status",
		maxLength = 25,
		required = false
	)
	private String[] mJobStatuses;

	@Validator.FieldProperty(
		displayName = "Status",
		maxLength = 0,
		required = false
	)
	private String mJobStatus;

	@Validator.FieldProperty(
		displayName = "Schedule",
		maxLength = 0,
		required = false
	)
	private String mSchedule;

	private Long mCustomCalendarId;

	/**
	 * When this is non-null, AdHocJobSubmissionAction schedules one run at this time instead of
	 * submitting at once, and reports this same time back.
	 */
	@Validator.FieldProperty(
		displayName = "Effective Date",
		maxLength = 0,
		required = false
	)
	private DateTime mEffectiveDate;

	@Validator.FieldProperty(
		displayName = "End Date",
		maxLength = 0,
		required = false
	)
	private DateTime mEndDate;

	/**
	 * A boolean with maxLength 5, the length of "false", its longest text form.
	 */
	@Validator.FieldProperty(
		displayName = "Include Past States",
		maxLength = 5,
		required = false
	)
	private boolean mIncludePastStates;

	/**
	 * DeleteJobAction passes mCascadeDelete as the cascade argument of deleteJob. Like the other
	 * primitive flags here, it starts as false.
	 */
	private boolean mScheduledOnly,
					mCascadeDelete;
	private String mMinDuration, mMaxDuration;
	private boolean mChainAll,
					mHostPreference,
					mAutoInterrupt;
	/**
	 * The retry settings are wrapper types, so each of them can be null when not given, whereas
	 * the primitive flags above cannot.
	 */
	private Integer mAutoRetryCount, mAutoRetryInterval;
	private Boolean mAutoRetryExponent;
	private String mCalendarName;
	private String mDates;


	/**
	 * Turns the whole bean, including the transient-free job id and clone id, into one JSON string
	 * with Json.toJson. Any failure propagates as the declared Exception.
	 */
	public String toCookieValue() throws Exception {
		return Json.toJson(this);
	}

	/**
	 * Rebuilds a new bean from a string such as the one toCookieValue produces, through
	 * Json.fromJson. A malformed string ends in an exception, not a partial bean.
	 */
	public static DashboardJobBean fromCookieValue(String value) throws Exception {
		return Json.fromJson(DashboardJobBean.class, value);
	}

	public boolean isIncludeFilterInfo() {
		return mIncludeFilterInfo;
	}

	public void setIncludeFilterInfo(boolean includeFilterInfo) {
		mIncludeFilterInfo = includeFilterInfo;
	}

	public Long getJobId() {
		return mJobId;
	}

	public void setJobId(Long jobId) {
		mJobId = jobId;
	}

	public Long getJobCloneId() {
		return mJobCloneId;
	}

	public void setJobCloneId(Long jobCloneId) {
		this.mJobCloneId = jobCloneId;
	}

	public Long getRevision() {
		return mRevision;
	}

	public void setRevision(Long revision) {
		mRevision = revision;
	}

	public String getJobClass() {
		return mJobClass;
	}

	public void setJobClass(String jobClass) {
		mJobClass = jobClass;
	}

	public String getNickname() {
		return mNickname;
	}

	public void setNickname(String nickname) {
		mNickname = nickname;
	}

	public String getFolder() {
		return mFolder;
	}

	public void setFolder(String folder) {
		mFolder = folder;
	}

	public String[] getFolders() {
		return mFolders;
	}

	public void setFolders(String[] folders) {
		mFolders = folders;
	}

	public Integer getPickupBufferMinutes() {
		return mPickupBufferMinutes;
	}

	public void setPickupBufferMinutes(Integer pickupBufferMinutes) {
		mPickupBufferMinutes = pickupBufferMinutes;
	}

	public String getRecoveryType() {
		return mRecoveryType;
	}

	public void setRecoveryType(String recoveryType) {
		mRecoveryType = recoveryType;
	}

	/**
	 * Returns the stored array, not a copy. buildJobParams reads it directly, and a null here
	 * gives no parameters.
	 */
	public DashboardParameter[] getParameters() {
		return mParameters;
	}

	public void setParameters(DashboardParameter[] parameters) {
		mParameters = parameters;
	}

	public String[] getFixedHosts() {
		return mFixedHosts;
	}

	public void setFixedHosts(String[] fixedHosts) {
		mFixedHosts = fixedHosts;
	}

	public String[] getJobStatuses() {
		return mJobStatuses;
	}

	public void setJobStatuses(String[] jobStatuses) {
		this.mJobStatuses = jobStatuses;
	}

	public String getJobStatus() {
		return mJobStatus;
	}

	public void setJobStatus(String jobStatus) {
		this.mJobStatus = jobStatus;
	}

	public String getSchedule() {
		return mSchedule;
	}

	public void setSchedule(String schedule) {
		this.mSchedule = schedule;
	}

	public DateTime getEffectiveDate() {
		return mEffectiveDate;
	}

	public void setEffectiveDate(DateTime effectiveDate) {
		mEffectiveDate = effectiveDate;
	}

	public DateTime getEndDate() {
		return mEndDate;
	}

	public void setEndDate(DateTime endDate) {
		mEndDate = endDate;
	}

	public boolean isIncludePastStates() {
		return mIncludePastStates;
	}

	public void setIncludePastStates(boolean includePastStates) {
		this.mIncludePastStates = includePastStates;
	}

	public boolean isScheduledOnly() {
		return mScheduledOnly;
	}

	public void setScheduledOnly(boolean scheduledOnly) {
		this.mScheduledOnly = scheduledOnly;
	}

	public boolean isCascadeDelete() {
		return mCascadeDelete;
	}

	public void setCascadeDelete(boolean cascadeDelete) {
		mCascadeDelete = cascadeDelete;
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

	public void setChainAll(boolean chainAll) {
		this.mChainAll = chainAll;
	}

	public boolean isChainAll() {
		return mChainAll;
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
		mAutoInterrupt = autoInterrupt;
	}

	public Integer getAutoRetryCount() {
		return mAutoRetryCount;
	}

	public void setAutoRetryCount(Integer autoRetryCount) {
		this.mAutoRetryCount = autoRetryCount;
	}

	public Integer getAutoRetryInterval() {
		return mAutoRetryInterval;
	}

	public void setAutoRetryInterval(Integer autoRetryInterval) {
		this.mAutoRetryInterval = autoRetryInterval;
	}

	public Boolean getAutoRetryExponent() {
		return mAutoRetryExponent;
	}

	public void setAutoRetryExponent(Boolean autoRetryExponent) {
		this.mAutoRetryExponent = autoRetryExponent;
	}

	public Long getCustomCalendarId() {
		return mCustomCalendarId;
	}

	public void setCustomCalendarId(Long customCalendarId) {
		this.mCustomCalendarId = customCalendarId;
	}

	public String getCalendarName() {
		return mCalendarName;
	}

	public void setCalendarName(String calendarName) {
		this.mCalendarName = calendarName;
	}

	public String getDates() {
		return mDates;
	}

	public void setDates(String dates) {
		this.mDates = dates;
	}
}
