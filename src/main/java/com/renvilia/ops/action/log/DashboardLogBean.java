/*
 * Holds the log dashboard's filter form: free text plus category, level and host selections, on
 * top of the inherited date range, and a flag asking for filter choices. Filter text and
 * categories come back as empty values instead of null. The whole bean round-trips through JSON so
 * it can be kept in a cookie.
 */
package com.renvilia.ops.action.log;

import com.renvilia.jdk.text.Json;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.action.DateBoundBean;
import com.renvilia.suite.action.Validator;

public class DashboardLogBean extends DateBoundBean {
	private static final long serialVersionUID = 1L;

	/**
	 * When set, the search action applies default dates and loads the host list for the form.
	 */
	private boolean mIncludeFilterInfo;

	@Validator.FieldProperty(displayName = "Filter Text", maxLength = 100, required = false)
	private String mFilterText;

	@Validator.FieldProperty(displayName = "Log Category", maxLength = 255, required = false)
	private String[] mLogCategories;

	@Validator.FieldProperty(displayName = "Log Level", maxLength = 255, required = false)
	private String[] mLogLevels;

	@Validator.FieldProperty(displayName = "Host", maxLength = 255, required = false)
	private String[] mHosts;

	public boolean isIncludeFilterInfo() {
		return mIncludeFilterInfo;
	}

	public void setIncludeFilterInfo(boolean includeFilterInfo) {
		mIncludeFilterInfo = includeFilterInfo;
	}

	public String getFilterText() {
		return StringUtil.maskNullString(mFilterText);
	}

	public void setFilterText(String filter) {
		mFilterText = filter;
	}

	/**
	 * Returns a new empty array instead of null, so callers can loop without a null check.
	 */
	public String[] getLogCategories() {
		return mLogCategories == null ? new String[0] : mLogCategories;
	}

	public void setLogCategories(String[] logCategories) {
		mLogCategories = logCategories;
	}

	public String[] getLogLevels() {
		return StringUtil.maskEmptyArray(mLogLevels);
	}

	public void setLogLevels(String[] logLevels) {
		mLogLevels = logLevels;
	}

	public String[] getHosts() {
		return StringUtil.maskEmptyArray(mHosts);
	}

	public void setHosts(String[] hosts) {
		mHosts = hosts;
	}

	public String toCookieValue() throws Exception {
		return Json.toJson(this);
	}

	public static DashboardLogBean fromCookieValue(String value) throws Exception {
		return Json.fromJson(DashboardLogBean.class, value);
	}

}
