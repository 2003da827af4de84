/*
 * Builds a sorted list of upcoming runtimes for chosen jobs within a date window. The id-based
 * getJobRuntimes loads the jobs and their states, sorts each state list by effective date and
 * hands the map to the map-based overload. That overload drives a RuntimeIterator until it stops,
 * then sorts the results by time and then nickname.
 */
package com.renvilia.ops.job.schedule;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.stats.RuntimeStatistics;
import com.renvilia.suite.action.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Previews the upcoming scheduled runtimes of a set of jobs.
 */
public class RuntimePreviewer
{
	private static final Logger        LOGGER          = Logger.get();
	private static final String        PREFIX          = RuntimePreviewer.class.getSimpleName();
	
	/**
	 * Orders runtimes by scheduled time and breaks ties by nickname, so jobs due at the same
	 * moment appear in a fixed order.
	 */
	public static final Comparator<JobRuntime> DATE_NAME_COMPARATOR = new Comparator<JobRuntime>() {
		@Override public int compare(JobRuntime o1, JobRuntime o2)
		{
			int compareTo = o1.getScheduledRuntime().compareTo(o2.getScheduledRuntime());
			if(compareTo == 0) { compareTo = o1.getNickname().compareTo(o2.getNickname()); }
			return compareTo;
		}
	}; 
	
	private static final RuntimePreviewer SINGLETON = new RuntimePreviewer();
	public static RuntimePreviewer get()
	{ return SINGLETON; }

	public List<JobRuntime> getJobRuntimes(Set<Long> jobIds, DateTime effectiveDate, DateTime endDate, int maxRecords) throws Database.DBException, ValidationException, DateFormat.ParseException
	{
		List<JobBean> jobs;
		// An empty id set selects every job, not none.
		if(jobIds.isEmpty()) {
			jobs = JobBean.getAllJobBeanRows();
		} else {
			// Uses one placeholder and one LONG type per id, so three ids give "in (?,?,?)".
			Connection.DBType[] types = new Connection.DBType[jobIds.size()]; Arrays.fill(types, Connection.DBType.LONG);
			String[] params = new String[jobIds.size()]; Arrays.fill(params, "?");
			String listing = StringUtil.join(params, ",");
			StatementDefinition.ReadStmtDefinition jobReadDef = new StatementDefinition.ReadStmtDefinition("select * from $px$JOB where JOB_ID in ("+listing+")", types);
			jobs = JobBean.getJobBeanRows(jobReadDef, jobIds.toArray(new Object[jobIds.size()]));
		}
		Map<JobBean, List<JobStateBean>> map = new LinkedHashMap<JobBean, List<JobStateBean>>();
		
		for(JobBean job : jobs) {
			ArrayList<JobStateBean> list = new ArrayList<JobStateBean>(job.getJobStateBeanChildrenByJobId());
			// RuntimeIterator works through each list from the head, so the states are put in
			// ascending order of effective date.
			Collections.sort(list, JOB_DATE_COMPARATOR);
			map.put(job, list);
		}
		
		return getJobRuntimes(map, effectiveDate, endDate, maxRecords);
	}

	public static final Comparator<JobStateBean> JOB_DATE_COMPARATOR = new Comparator<JobStateBean>(){
		@Override
		public int compare(JobStateBean o1, JobStateBean o2) {
			return o1.getEffectiveDate().compareTo(o2.getEffectiveDate());
		}
	};
	
	/**
	 * Gets job runtimes between {@code effectiveDate} and {@code endDate} limited to {@code maxRecords} records.  Jobs and their schedules are contained in {@code jobsWithState}.
	 */
	public List<JobRuntime> getJobRuntimes(Map<JobBean, List<JobStateBean>> jobsWithState, DateTime effectiveDate, DateTime endDate, int maxRecords) throws ValidationException, Database.DBException, DateFormat.ParseException
	{
		long start = System.currentTimeMillis();
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("jobsWithState[%s], effectiveDate[%s], endDate[%s], maxRecords[%s]", jobsWithState.toString(), effectiveDate.toString(), endDate.toString(), maxRecords));
		}
		// Seconds are cleared from both bounds before the iterator compares schedule matches
		// against them.
		effectiveDate = effectiveDate.clearSeconds();
		endDate = endDate.clearSeconds();
		List<JobRuntime> retVal = new ArrayList<JobRuntime>();
		RuntimeIterator iter = new RuntimeIterator(jobsWithState, effectiveDate, endDate, maxRecords);

		while(iter.hasNext()) {
			JobRuntime runtime = iter.next();
			retVal.add(runtime);
		}

		// Sorting puts runtimes due at the same time in nickname order, which the iterator's
		// hash-ordered scan does not guarantee.
		Collections.sort(retVal, DATE_NAME_COMPARATOR);
		RuntimeStatistics.track(PREFIX, start, "getJobRuntimes");
		return retVal;
	}
}
