/*
 * Filters job history for the dashboard. It extends DateBoundBean with job ids, statuses, hosts
 * and folders, plus a history id and revision that identify one record. Like the job bean, it
 * converts to and from a JSON string for its cookie-value form.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.text.Json;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.action.DateBoundBean;
import com.renvilia.suite.action.Validator;

public class DashboardJobHistoryBean extends DateBoundBean {
	private static final long serialVersionUID = 3223157431265419313L;

	/**
	 * A plain flag with no validator annotation.
	 */
	private boolean mIncludeFilterInfo;

	@Validator.FieldProperty(
		displayName = "Job",
		maxLength = 255,
		required = false
	)
	private Long[] mJobs;

	@Validator.FieldProperty(
		displayName = "Status",
		maxLength = 50,
		required = false
	)
	private String[] mStatuses;

	@Validator.FieldProperty(
		displayName = "Host",
		maxLength = 255,
		required = false
	)
	private String[] mHosts;

	@Validator.FieldProperty(
		displayName = "Folders",
		maxLength = 255,
		required = false
	)
	private String[] mFolders;

	/**
	 * Transient, so Java serialization drops it while the revision next to it is kept.
	 */
	private transient Long mJobHistoryId;
	private Long mRevision;

	public String toCookieValue() throws Exception {
		return Json.toJson(this);
	}

	public static DashboardJobHistoryBean fromCookieValue(String value) throws Exception {
		return Json.fromJson(DashboardJobHistoryBean.class, value);
	}

	public boolean isIncludeFilterInfo() {
		return mIncludeFilterInfo;
	}

	public void setIncludeFilterInfo(boolean includeFilterInfo) {
		mIncludeFilterInfo = includeFilterInfo;
	}

	public Long[] getJobs() {
		return mJobs;
	}

	/**
	 * Stores the given id array as is. The setter's parameter name differs from the property name
	 * jobs.
	 */
	public void setJobs(Long[] jobIds) {
		mJobs = jobIds;
	}

	public String[] getFolders() {
		return mFolders;
	}

	public void setFolders(String[] folders) {
		mFolders = folders;
	}

	/**
	 * Statuses and hosts go through StringUtil.maskEmptyArray when read, while jobs and folders
	 * come back as stored. Callers therefore see that helper's form for an empty array only on
	 * these two getters.
	 */
	public String[] getStatuses() {
		return StringUtil.maskEmptyArray(mStatuses);
	}

	public void setStatuses(String[] statuses) {
		this.mStatuses = statuses;
	}

	public String[] getHosts() {
		return StringUtil.maskEmptyArray(mHosts);
	}

	public void setHosts(String[] hosts) {
		this.mHosts = hosts;
	}

	public Long getJobHistoryId() {
		return mJobHistoryId;
	}

	public void setJobHistoryId(Long jobHistoryId) {
		mJobHistoryId = jobHistoryId;
	}

	public Long getRevision() {
		return mRevision;
	}

	public void setRevision(Long revision) {
		mRevision = revision;
	}
}
