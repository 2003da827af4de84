/*
 * Gives search actions a configurable cap on result rows and a filter that drops job ids with no
 * row in the job table. The cap falls back to 2500, and the filter reads every job id once per
 * call into a set before checking the input.
 */
package com.renvilia.ops.action;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.suite.action.Action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base action for a search page
 * 
 */
public abstract class AbstractSearchAction<T> extends Action<T>
{
	public static final String MAX_RECORDS_KEY = "maxRecords";

	public static final int DEFAULT_MAX_RECORDS = 2500;

	protected int getMaxRecordsConfig() throws ParameterException
	{
		// With no maxRecords parameter the result is 2500; a value that cannot be read as an
		// Integer is reported as ParameterException.
		return Parameters.get().getSingle(Integer.class, MAX_RECORDS_KEY, DEFAULT_MAX_RECORDS);
	}
	
	private StatementDefinition.ReadStmtDefinition GET_JOB_IDS()
	{
		return new StatementDefinition.ReadStmtDefinition("SELECT " + JobBean.Columns.JOB_ID.name() + " FROM " + "$px$JOB");
	}
	
	/**
	 * Filter out all job ids that do not exist in $px$JOB and return the filtered array 
	 */
	protected Long[] filterInvalidJobs(Long[] jobs) throws Database.DBException
	{
		// Null or empty input is returned as is, so no query runs.
		if (jobs != null && jobs.length > 0)
		{
			List<Long> toKeep = new ArrayList<Long>();
			List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(GET_JOB_IDS());
			
			// transform rows objects to HashSet for faster retrieval
			Set<Long> validJobs = new HashSet<Long>();
			for (Connection.Row row: rows)
			{
				validJobs.add(row.getLong(JobBean.Columns.JOB_ID.name()));
			}
			
			// Input order and duplicates are kept: {5, 9, 5} with only 5 in the table gives {5,
			// 5}.
			for (Long j: jobs)
			{
				if (validJobs.contains(j))
				{
					toKeep.add(j);
				}
			}
			
			jobs = toKeep.toArray(new Long[toKeep.size()]);
		}
		return jobs;
	}
}
