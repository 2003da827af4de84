/*
 * Builds and runs one SQL query over JOB, joined to each job's currently effective JOB_STATE row
 * or, if none is effective, its earliest future one, then narrows it with optional filters. Each
 * filter appends SQL with ? placeholders and, in the same order, adds a DBType to types and a
 * value to params, so the two lists stay aligned with the placeholders. query() calls validate()
 * before building the SQL, and hands the finished SQL to fetchRows. The filter fields come from
 * the constructor or the setters, and a null or empty filter adds no clause.
 */
package com.renvilia.ops.job.search;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.suite.action.AbstractDBSearch;
import com.renvilia.suite.action.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Searches jobs by criteria such as running host, job status, nickname, job class, folder and configuration parameter values.
 */
public class JobSearch extends AbstractDBSearch {

	private String[] mHosts;
	private String[] mJobStatuses;
	private String[] mJobClasses;
	private String[] mFolders;
	/**
	 * Reference time bound three times into BASE_SQL; it holds the constructor's argument with
	 * seconds cleared.
	 */
	private DateTime mNow;
	private String[] mNicknamePatterns;
	/**
	 * Maps a configuration parameter name to its accepted values, and each entry adds its own
	 * exists clause.
	 */
	private Map<String, List<String>> mParameterValues;

	// This query will pick up the currently effective schedule or if none are currently effective, pick up the closest schedule in the future
	private static final String BASE_SQL = "select JOB.JOB_ID, JOB.AUTO_INTERRUPT, JOB.CHAIN_ALL, JOB.FAILURE_RETRIES, JOB.FAILURE_RETRY_EXPONENT, JOB.FAILURE_RETRY_INTERVAL, JOB.FOLDER, "
			+ "JOB.HOST_PREFERENCE, JOB.JOB_CLASS, JOB.MAX_EXECUTION_DURATION, JOB.MIN_EXECUTION_DURATION, JOB.NICKNAME, JOB.PICKUP_BUFFER_MINUTES, JOB.RECOVERY_TYPE, JOB.REVISION , "
			+ "jstate.JOB_STATE_ID, jstate.JOB_STATUS, jstate.CUSTOM_CALENDAR_ID, jstate.SCHEDULE, jstate.EFFECTIVE_DATE, jstate.END_DATE  from $px$JOB JOB  left outer join  ("
			+ "\tselect js.JOB_ID, js.JOB_STATE_ID, js.JOB_STATUS, js.CUSTOM_CALENDAR_ID, js.EFFECTIVE_DATE, js.END_DATE, <SCHEDULE_CLOB> from $px$JOB_STATE js where ? between EFFECTIVE_DATE and END_DATE \n"
			+ "\t\tunion \tselect js.JOB_ID, js.JOB_STATE_ID, js.JOB_STATUS, js.CUSTOM_CALENDAR_ID, js.EFFECTIVE_DATE, js.END_DATE, <SCHEDULE_CLOB> from $px$JOB_STATE js \n"
			+ "\t\tinner join (select min(EFFECTIVE_DATE) min_eff_dt, JOB_ID from $px$JOB_STATE where EFFECTIVE_DATE > ? group by JOB_ID) min_future \n"
			+ "\t\t\ton js.JOB_ID = min_future.JOB_ID and js.EFFECTIVE_DATE = min_future.min_eff_dt \n"
			+ "\t\t\twhere not exists (select null from $px$JOB_STATE js2 where ? between js2.EFFECTIVE_DATE and js2.END_DATE and js2.JOB_ID = js.JOB_ID)) \n"
			+ "jstate on JOB.JOB_ID = jstate.JOB_ID where 1=1";

	public JobSearch(String[] hosts, String[] jobStatuses, String[] nicknamePatterns, String[] jobClasses, String[] folders, Map<String, List<String>> parameterValues, DateTime now) {
		super(Integer.MAX_VALUE);
		setHosts(hosts);
		setJobStatuses(jobStatuses);
		setNicknamePatterns(nicknamePatterns);
		setJobClasses(jobClasses);
		setFolders(folders);
		setParameterValues(parameterValues);
		// now must be non-null here, or clearSeconds throws a NullPointerException.
		mNow = now.clearSeconds();
	}

	private static final String ORDER = "\norder by " + JobBean.Columns.NICKNAME;

	public List<Connection.Row> query() throws Database.DBException, ValidationException {
		validate();
		Database db = ThreadContext.get().getDatabase();
		// String.replace swaps both <SCHEDULE_CLOB> markers in BASE_SQL for the database's own
		// CLOB-to-text call on js.SCHEDULE, aliased SCHEDULE.
		StringBuilder sql = new StringBuilder(BASE_SQL.replace("<SCHEDULE_CLOB>", db.getClobToCharFunction("js.SCHEDULE") + " SCHEDULE"));
		List<Connection.DBType> types = new ArrayList<Connection.DBType>();
		List<Object> params = new ArrayList<Object>();

		// These three binds fill the three ? in BASE_SQL: the effective range check, the future
		// EFFECTIVE_DATE lower bound, and the not-exists range check. They must come before any
		// filter value.
		types.add(Connection.DBType.DATETIME);
		params.add(mNow);
		types.add(Connection.DBType.DATETIME);
		params.add(mNow);
		types.add(Connection.DBType.DATETIME);
		params.add(mNow);

		// A job passes if any of its running hosts is in the list, and the loop binds one value
		// per host in array order.
		if (mHosts != null && mHosts.length > 0) {
			sql.append("\n and exists (select 1 from $px$JOB_RUNNING_HOST jrh where JOB.JOB_ID = jrh.JOB_ID and RUNNING_HOST in (")
					.append(StringUtil.join("?", ",", mHosts.length))
					.append("))");
			for (String host : mHosts) {
				types.add(Connection.DBType.STRING);
				params.add(host);
			}
		}

		if (mJobStatuses != null && mJobStatuses.length > 0) {
			sql.append("\n and jstate.JOB_STATUS in (");
			sql.append(StringUtil.join("?", ",", mJobStatuses.length)).append(")");
			for (String jobStatus : mJobStatuses) {
				types.add(Connection.DBType.STRING);
				// Each status is upper-cased and mapped through JobStatus before binding, so input
				// such as "active" is stored in the enum's own string form.
				params.add(JobStateBean.JobStatus.valueOfJobStatus(jobStatus.toUpperCase()).toString());
			}
		}

		// Folders are normalized at query time, not when they are set.
		String[] normalizedFolders = JobConfigurator.get().normalizeFolders(mFolders);
		addFolderPattern(sql, normalizedFolders, "JOB.FOLDER", types, params);

		// Nickname and job class share addLikePattern, so an entry containing % matches as a
		// wildcard and any other entry matches exactly.
		addLikePattern(sql, mNicknamePatterns, "JOB.NICKNAME", types, params);
		addLikePattern(sql, mJobClasses, "JOB.JOB_CLASS", types, params);

		if (mParameterValues != null && !mParameterValues.isEmpty()) {
			// Each entry gets a distinct alias (jc0, jc1, ...) and its own exists clause, and the
			// clauses are ANDed. A job must match every parameter name, with a value among that
			// name's listed values.
			int aliasCount = 0;
			for (Map.Entry<String, List<String>> entry : mParameterValues.entrySet()) {
				String alias = "jc" + aliasCount; // job config alias
				sql.append("\n and exists (select 1 from ")
						.append("$px$JOB_CONFIGURATION")
						.append(" ")
						.append(alias)
						.append(" where JOB.JOB_ID = ").append(alias).append(".JOB_ID")
						.append(" and ")
						.append(alias).append(".PARAMETER_NAME = ?").append(" and ").append(db.getClobToCharFunction(alias + ".VALUE")).append(" in (")
						.append(StringUtil.join("?", ",", entry.getValue().size())).append("))");
				// The parameter name is bound before its values, matching the order of
				// PARAMETER_NAME = ? and then the in (...) placeholders.
				types.add(Connection.DBType.STRING);
				params.add(entry.getKey());
				for (String val : entry.getValue()) {
					types.add(Connection.DBType.STRING);
					params.add(val);
				}
				aliasCount++;
			}
		}
		sql.append(ORDER);
		return fetchRows(types, params, sql.toString());
	}

	/**
	 * Appends one parenthesized OR group for the column. For example, patterns {"ab%", "x"} on
	 * JOB.NICKNAME give "and ( JOB.NICKNAME like ? or JOB.NICKNAME = ?) " and bind "ab%" then "x".
	 */
	private static void addLikePattern(StringBuilder sql, String[] patterns, String col, List<Connection.DBType> types, List<Object> params) {
		if (patterns != null && patterns.length > 0) {
			sql.append("\n and ( ");
			for (int i = 0; i < patterns.length; i++) {
				String pattern = patterns[i];
				if (i != 0) {
					sql.append(" or ");
				}
				if (pattern.contains("%")) {
					sql.append(col).append(" like ?");
				} else {
					sql.append(col).append(" = ?");
				}
				types.add(Connection.DBType.STRING);
				params.add(pattern);
			}
			sql.append(") ");
		}
	}

	public String[] getHosts() {
		return mHosts;
	}

	/**
	 * The array is stored as given, so later changes to it show up in the next query.
	 */
	public void setHosts(String[] hosts) {
		mHosts = hosts;
	}

	public String[] getJobStatuses() {
		return mJobStatuses;
	}

	public void setJobStatuses(String[] jobStatuses) {
		mJobStatuses = jobStatuses;
	}

	public String[] getNicknamePatterns() {
		return mNicknamePatterns;
	}

	public void setNicknamePatterns(String[] nicknamePatterns) {
		mNicknamePatterns = nicknamePatterns;
	}

	public Map<String, List<String>> getParameterValues() {
		return mParameterValues;
	}

	public void setParameterValues(Map<String, List<String>> parameterValues) {
		mParameterValues = parameterValues;
	}

	public String[] getJobClasses() {
		return mJobClasses;
	}

	public void setJobClasses(String[] jobClasses) {
		mJobClasses = jobClasses;
	}

	public String[] getFolders() {
		return mFolders;
	}

	/**
	 * Raw folder values are kept here, and query() passes them to normalizeFolders on each run.
	 */
	public void setFolders(String[] folders) {
		mFolders = folders;
	}

}
