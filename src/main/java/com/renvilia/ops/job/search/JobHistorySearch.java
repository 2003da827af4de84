/*
 * Runs a paged search over job history runs and returns one map per run, with follow-up data
 * merged in. query() validates, then runs the capped main query, which joins each run to its job,
 * job state, error, interrupt, running-run, chain and resubmission rows. It then runs the same
 * criteria, built afresh by runQuery from the same fields, against chain-source, chain-target,
 * output and config SQL. merge() keys main rows by history id and folds each follow-up row into
 * its run's map, dropping rows for runs outside the page. Filters must be set through the setters
 * before query(). API searches page with a "scheduledTime id" key that getPagingKey writes and
 * addAPIPagingCriteria reads.
 */
package com.renvilia.ops.job.search;

import static com.renvilia.jdk.text.Json.NO_TZ_REST_DATETIME_FORMAT;

import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateFormat.ParseException;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobHistoryBean.Status;
import com.renvilia.ops.job.JobDuration;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.suite.action.AbstractDBSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Holds the filters for one search; the two factory methods fix the API mode, start key, direction
 * and parameter filters, while hosts, folders, jobs, ids and statuses are set afterwards.
 */
public class JobHistorySearch extends AbstractDBSearch
{
	// search params
	private final String mStartKey;
	
	/**
	 * Switches the search between its two forms: it chooses API_ORDER and paging criteria, skips
	 * the output and config sub-queries, and skips the duration entry in merged rows.
	 */
	private final boolean mApiCall;
	
	// these are all AND'd criteria
	private Long[] mJobHistoryIds;
	
	/**
	 * Each filter array stays null until its setter is called and is read on every runQuery call,
	 * so a change after one query affects the next.
	 */
	private String[] mHosts;
	private String[] mFolders;
	private Long[] mJobs;
	private Status[] mStatuses;
	/**
	 * UI searches are always descending; API searches take the caller's choice, which also flips
	 * the paging comparisons.
	 */
	private boolean mDescending;
	/**
	 * Maps a parameter name to its accepted values; each entry adds an exists sub-query, so a run
	 * must match every entry; null or empty adds none.
	 */
	private Map<String, List<String>> mParameterValues;
	
	// main query
	@SuppressWarnings("squid:S1192")
	private static final String BASE_SQL = "select "
		+ "JOB_HISTORY.JOB_HISTORY_ID, JOB_HISTORY.AD_HOC, "
		+ "JOB_HISTORY.AUTO_RETRY_COUNT, JOB_HISTORY.CHAINED_FROM_ID, "
		+ "JOB_HISTORY.CHAIN_PROCESSED, JOB_HISTORY.END_TIME, "
		+ "JOB_HISTORY.FAILURES_PROCESSED, JOB_HISTORY.HEARTBEAT_TIME, "
		+ "JOB_HISTORY.JOB_ID, JOB_HISTORY.PICKUP_TIME, "
		+ "JOB_HISTORY.RESUBMISSION, JOB_HISTORY.RESUBMITTED_TO_ID, "
		+ "JOB_HISTORY.RUNNING_HOST, JOB_HISTORY.RUNTIME_ORDINAL, "
		+ "JOB_HISTORY.SCHEDULED_TIME, JOB_HISTORY.STATUS, "
		+ "JOB_HISTORY.SUBMISSION_MODE, JOB_HISTORY.REVISION , "
		+ "j.NICKNAME, j.FOLDER, js.SCHEDULE, js.CUSTOM_CALENDAR_ID, "
		+ "j.PICKUP_BUFFER_MINUTES, js.JOB_STATUS, js.EFFECTIVE_DATE, js.END_DATE state_end_date, "
		+ "js.JOB_STATE_ID, j.RECOVERY_TYPE, j.JOB_CLASS, j.CHAIN_ALL, j.HOST_PREFERENCE,  j.REVISION job_revision, "
		+ "j.MIN_EXECUTION_DURATION, j.MAX_EXECUTION_DURATION, j.AUTO_INTERRUPT,  j.FAILURE_RETRIES, "
		+ "j.FAILURE_RETRY_INTERVAL, j.FAILURE_RETRY_EXPONENT, jhe.EXCEPTION_CLASS, jhe.EXCEPTION_MESSAGE, jhe.ERROR,  "
		+ "chain_source.SCHEDULED_TIME chain_source_scheduled_time, resubmission_target.SCHEDULED_TIME resubmission_scheduled_time, resubmission_target.STATUS resubmission_status, "
		+ "resubmission_source.STATUS resub_status, resubmission_source.JOB_HISTORY_ID resub_source_id, resubmission_source.SCHEDULED_TIME resub_scheduled_time, "
		+ " chain_source_job.NICKNAME chain_source_nickname, chain_source_job.JOB_ID chain_source_id,  "
		+ "jhi.REQUESTER interrupted_by, jhi.REQUEST_TIME interrupt_request_time, jhi.INTERRUPT_TIME interrupt_time, "
		+ "jh_running.JOB_HISTORY_ID job_history_running_id ";
	
	/**
	 * A job may have several JOB_STATE rows; the where clauses below keep only the one whose
	 * effective range covers the run's scheduled time.
	 */
	private static final String COMMON_FROM = "from $px$JOB_HISTORY JOB_HISTORY "
			+ " inner join $px$JOB j on JOB_HISTORY.JOB_ID = j.JOB_ID"
			+ " inner join $px$JOB_STATE js on j.JOB_ID = js.JOB_ID ";
	
	/**
	 * The outer joins keep runs that have no error, interrupt, chain or resubmission; those
	 * columns then come back null and drive executionType and adjustedStatus in merge.
	 */
	private static final String FROM = COMMON_FROM
		+ "left outer join $px$JOB_HISTORY_ERROR jhe on JOB_HISTORY.JOB_HISTORY_ID = jhe.JOB_HISTORY_ID "
		+ "left outer join $px$JOB_HISTORY jh_running on JOB_HISTORY.JOB_ID = jh_running.JOB_ID and jh_running.STATUS = 'RUNNING' "
		+ "left outer join $px$JOB_HISTORY chain_source on JOB_HISTORY.CHAINED_FROM_ID = chain_source.JOB_HISTORY_ID "
		+ "left outer join $px$JOB chain_source_job on chain_source_job.JOB_ID = chain_source.JOB_ID "
		+ "left outer join $px$JOB_HISTORY resubmission_target on JOB_HISTORY.RESUBMITTED_TO_ID = resubmission_target.JOB_HISTORY_ID "
		+ "left outer join $px$JOB_HISTORY resubmission_source on JOB_HISTORY.JOB_HISTORY_ID = resubmission_source.RESUBMITTED_TO_ID "
		+ "left outer join $px$JOB_HISTORY_INTERRUPT jhi on JOB_HISTORY.JOB_HISTORY_ID = jhi.JOB_HISTORY_ID ";

	// to/from criteria
	private static final String TIME_WHERE =
		"where JOB_HISTORY.SCHEDULED_TIME between ? and ? "
		+ "and JOB_HISTORY.SCHEDULED_TIME between js.EFFECTIVE_DATE and js.END_DATE";

	/**
	 * Used when neither time bound is set, but still needed to pick the job state row that applies
	 * to each run.
	 */
	private static final String NO_TIME_WHERE =
		"where JOB_HISTORY.SCHEDULED_TIME between js.EFFECTIVE_DATE and js.END_DATE";

	// --------------------------------------------------------------------------------------
	// the following elements are extra queries that we use to fill out our initial results.
	// the initial results is paged, and we don't want to put things in the query that would cause
	// us to return multiple results per record/page (i.e. multiple triggers)
	
	private static final String CHAIN_SOURCE_SQL = "select "
			+ "JOB_HISTORY.JOB_HISTORY_ID, jhc.CHAIN_TRIGGER, jhc.CHAIN_DETAIL from $px$JOB_HISTORY JOB_HISTORY  "
			+ "inner join $px$JOB j on JOB_HISTORY.JOB_ID = j.JOB_ID "
			+ "inner join $px$JOB_STATE js on j.JOB_ID = js.JOB_ID "
			+ "inner join $px$JOB_HISTORY_CHAIN jhc on JOB_HISTORY.JOB_HISTORY_ID = jhc.JOB_HISTORY_ID ";
	
	/**
	 * Returns one row per run chained from a page run, and one per chain entry of that target;
	 * merge folds duplicates by target history id.
	 */
	private static final String CHAIN_TARGET_SQL = "select "
			+ "JOB_HISTORY.JOB_HISTORY_ID, chain_target.SCHEDULED_TIME chain_target_sched, chain_target.JOB_HISTORY_ID chain_target_job_history_id, chain_target_job.NICKNAME chain_target_nickname, chain_target_job.JOB_ID chain_target_job_id, \n"		
			+ "jhc.CHAIN_TRIGGER chain_target_trigger, jhc.CHAIN_DETAIL chain_target_detail \n"
			+ "from $px$JOB_HISTORY JOB_HISTORY  "
			+ "inner join $px$JOB j on JOB_HISTORY.JOB_ID = j.JOB_ID "
			+ "inner join $px$JOB_STATE js on j.JOB_ID = js.JOB_ID "
			+ "inner join $px$JOB_HISTORY chain_target on JOB_HISTORY.JOB_HISTORY_ID = chain_target.CHAINED_FROM_ID "
			+ "inner join $px$JOB chain_target_job on chain_target.JOB_ID = chain_target_job.JOB_ID "
			+ "left outer join $px$JOB_HISTORY_CHAIN jhc on chain_target.JOB_HISTORY_ID = jhc.JOB_HISTORY_ID ";

	/**
	 * Output rows are appended to parallel name and value lists, so the order by passed in query()
	 * fixes their order.
	 */
	private static final String OUTPUT_SQL = "select "
			+ "JOB_HISTORY.JOB_HISTORY_ID, output_target.NAME, output_target.VALUE \n"
			+ "from $px$JOB_HISTORY JOB_HISTORY  "
			+ "inner join $px$JOB j on JOB_HISTORY.JOB_ID = j.JOB_ID "
			+ "inner join $px$JOB_STATE js on j.JOB_ID = js.JOB_ID "
			+ "inner join $px$JOB_HISTORY_RESULT output_target on JOB_HISTORY.JOB_HISTORY_ID = output_target.JOB_HISTORY_ID ";
	
	/**
	 * Config rows match a run on job, scheduled time and runtime ordinal together, so a rerun at
	 * the same scheduled time gets only its own values.
	 */
	private static final String HISTORY_CONFIG_SQL = "select "
			+ "JOB_HISTORY.JOB_HISTORY_ID, history_config.PARAMETER_NAME, history_config.VALUE \n"
			+ "from $px$JOB_HISTORY JOB_HISTORY  "
			+ "inner join $px$JOB j on JOB_HISTORY.JOB_ID = j.JOB_ID "
			+ "inner join $px$JOB_STATE js on j.JOB_ID = js.JOB_ID "
			+ "inner join $px$JOB_HISTORY_CONFIG history_config on JOB_HISTORY.JOB_ID = history_config.JOB_ID "
			+ "AND JOB_HISTORY.SCHEDULED_TIME = history_config.SCHEDULED_TIME "
			+ "AND JOB_HISTORY.RUNTIME_ORDINAL = history_config.RUNTIME_ORDINAL ";
	
	// order-by
	private static final String ORDER = "order by JOB_HISTORY.SCHEDULED_TIME <DIR>, JOB_HISTORY.RUNTIME_ORDINAL <DIR>";
	/**
	 * Ties on scheduled time are broken by history id, the same pair that the paging key compares.
	 */
	private static final String API_ORDER = "order by JOB_HISTORY.SCHEDULED_TIME <DIR>, JOB_HISTORY.JOB_HISTORY_ID <DIR>";

	/**
	 * Builds a UI search: newest first, no start key and no parameter filters.
	 */
	public static JobHistorySearch createUISearch(int maxRecords)
	{
		return new JobHistorySearch(maxRecords, false, null, true, null);
	}

	/**
	 * Builds an API search; startKey may be null to start from the first page.
	 */
	public static JobHistorySearch createAPISearch(int maxRecords, String startKey, boolean descending, Map<String, List<String>> paramVals)
	{
		return new JobHistorySearch(maxRecords, true, startKey, descending, paramVals);
	}

	/**
	 * Only the mode, key, direction and parameter filters are fixed here; the other filters begin
	 * as null.
	 */
	private JobHistorySearch(int maxRecords, boolean apiCall, String startKey, boolean descending, Map<String, List<String>> paramVals)
	{
		super(maxRecords);
		mStartKey = startKey;
		mApiCall = apiCall;
		mDescending = descending;
		mParameterValues = paramVals;
	}
	
	@Override
	public List<Map<String, Object>> query() throws Exception
	{
		validate();
				
		// The builder starts empty because getCappedSQL supplies the select, from and order parts
		// for the main query.
		List<Row> results = runQuery(new StringBuilder(), true);
		
		// now run the sub-queries, which reuse the same criteria as the main query
		List<Row> chainSourceResults = results.isEmpty() ? Collections.emptyList() : runQuery(new StringBuilder(CHAIN_SOURCE_SQL), false);
		
		List<Row> chainTargetResults = results.isEmpty() ? Collections.emptyList() : runQuery(new StringBuilder(CHAIN_TARGET_SQL), false);
		
		// Output and config are only needed for UI rows; their order by is appended after the
		// where clause so list entries come back sorted by name, then insertion id.
		List<Row> outputResults = (results.isEmpty() || isApiCall()) ? Collections.emptyList() : runQuery(new StringBuilder(OUTPUT_SQL), false, "order by output_target.NAME, output_target.JOB_HISTORY_RESULT_ID");
		List<Row> configResults = (results.isEmpty() || isApiCall()) ? Collections.emptyList() : runQuery(new StringBuilder(HISTORY_CONFIG_SQL), false, "order by history_config.PARAMETER_NAME, history_config.JOB_HISTORY_CONFIG_ID");
		return merge(results, chainSourceResults, chainTargetResults, outputResults, configResults);
	}
	

	@SuppressWarnings("squid:S3776")
	private List<Map<String, Object>> merge(List<Row> results, List<Row> chainSourceResults, List<Row> chainTargetResults, List<Row> outputResults, List<Row> configResults) throws ParameterException
	{
		// Insertion order keeps the main query's sort; a repeated id replaces its map but keeps
		// the first position, so the page order is unchanged.
		LinkedHashMap<Long, Map<String, Object>> idToRow = new LinkedHashMap<Long, Map<String, Object>>(results.size());
		for (Row history : results)
		{
			Map<String, Object> prettyMap = history.toPrettyMap();
			
			// Ad hoc wins over chained, and chained over resubmission; for example a non-ad-hoc
			// run with a chainedFromId but also a resubStatus is labelled "Chained", and a run
			// with none of these gets null.
			String executionType = ((Boolean) prettyMap.get("adHoc")).booleanValue() ? "Ad Hoc" : (prettyMap.get("chainSourceNickname") != null || prettyMap.get("chainedFromId") != null) ? "Chained" : (prettyMap.get("resubStatus") != null) ? "Resubmission" : null;
			prettyMap.put("executionType", executionType);
			
			Status status = Status.valueOfStatus((String) prettyMap.get("status"));
			String adjustedStatus = status.getDisplayName();
			// The resubmitted suffix needs both a resubmittable status and a resubmission target;
			// a suffix for interrupts may follow, so both can appear on one status.
			if (JobConfigurator.get().getValidResubmittableStatuses().contains(status) && (prettyMap.get("resubmissionScheduledTime") != null))
				adjustedStatus += " (resubmitted)";
			// a set interrupt_time always marks the run as interrupted, whether or not an interrupt request time exists
			if (history.getDateTime("interrupt_time") != null)
				adjustedStatus += " (interrupted)";
			else if (history.getDateTime("interrupt_request_time") != null)
				adjustedStatus += " (interrupt requested)";
			prettyMap.put("adjustedStatus", adjustedStatus);
			
			// Duration is only computed for UI rows and only when the run has both a pickup and an
			// end time; a still-running run gets no duration entry.
			if (!mApiCall)
			{
				DateTime pickupTime = history.getDateTime("pickup_time");
				DateTime endTime = history.getDateTime("end_time");
				if (pickupTime!=null && endTime!=null)
				{
					JobDuration duration = new JobDuration(pickupTime, endTime);
					prettyMap.put("duration", duration.getValue());
				}
			}
			
			// Computed per row from the job class and the host the run is on.
			prettyMap.put("jobInterruptable", JobConfigurator.get().isInterruptable(history.getString("JOB_CLASS"), history.getString("RUNNING_HOST")));
			
			Long id = history.getLong("job_history_id");
			idToRow.put(id, prettyMap);
		}

		// A run can have several chain rows; they are combined into one trigger flag and one
		// detail string on the run's map.
		for (Row chain : chainSourceResults)
		{
			Map<String, Object> history = idToRow.get(chain.getLong("job_history_id"));
			if (history != null)
			{
				Boolean chainTrigger = chain.getBoolean("chain_trigger");
				String chainDetail = chain.getString("chain_detail");
				
				// if either exists and is true, set to a null detail
				if (Boolean.TRUE.equals(chainTrigger) || Boolean.TRUE.equals(history.get("chainTrigger")))
				{
					history.put("chainTrigger", Boolean.TRUE);
					history.put("chainDetail", null);
				}
				else
				{
					// Without any true trigger the details are joined by spaces, skipping empty
					// ones; rows (false, "a") then (false, "b") give "a b".
					history.put("chainTrigger", chainTrigger);
					String concatDetail = (String) history.get("chainDetail");
					if (concatDetail == null)
						concatDetail = chainDetail;
					else if (!StringUtil.isEmpty(chainDetail))
						concatDetail += " " + chainDetail;
					history.put("chainDetail", concatDetail);
				}
			}
		}
		
		// Chain targets are kept as six parallel lists on the run's map, one index per distinct
		// target run.
		for (Row chain : chainTargetResults)
		{
			Long id = chain.getLong("JOB_HISTORY_ID");
			Map<String, Object> history = idToRow.get(id);
			if (history != null)
			{
				DateTime chainTargetSched = chain.getDateTime("chain_target_sched");
				String chainTargetName = chain.getString("chain_target_nickname");
				Long chainTargetJobId = chain.getLong("chain_target_job_id");
				Long chainTargetJobHistoryId = chain.getLong("chain_target_job_history_id");
				Boolean chainTargetTrigger = chain.getBoolean("chain_target_trigger");
				String chainTargetDetail = chain.getString("chain_target_detail");
				
				// A target history id already in the list means another chain row for the same
				// target, so it is merged at that index instead of appended.
				int existingIdx = findListIndex(history, "chainTargetJobHistoryIds", chainTargetJobHistoryId);
				if (existingIdx < 0)
				{
					addList(history, "chainTargetNicknames", chainTargetName);
					addList(history, "chainTargetJobIds", chainTargetJobId);
					addList(history, "chainTargetScheduledTimes", chainTargetSched);
					addList(history, "chainTargetJobHistoryIds", chainTargetJobHistoryId);
					addList(history, "chainTargetTriggers", chainTargetTrigger);
					addList(history, "chainTargetDetails", chainTargetDetail);		
				}
				else
				{
					@SuppressWarnings("unchecked")
					List<Boolean> triggers = (List<Boolean>) history.get("chainTargetTriggers");
					
					@SuppressWarnings("unchecked")
					List<String> details = (List<String>) history.get("chainTargetDetails");
					
					// Merges with the same rule as chain sources: any true trigger wins and clears
					// the detail, otherwise details are joined by spaces.
					Boolean mergedTriggerValue = triggers.get(existingIdx);
					String mergedDetailValue = details.get(existingIdx);
					if (Boolean.TRUE.equals(mergedTriggerValue) || Boolean.TRUE.equals(chainTargetTrigger))
					{
						mergedTriggerValue = true;
						mergedDetailValue = null;
					}
					else
					{
						if (mergedDetailValue == null)
							mergedDetailValue = chainTargetDetail;
						else if (!StringUtil.isEmpty(chainTargetDetail))
							mergedDetailValue += " " + chainTargetDetail;
					}
					
					triggers.set(existingIdx, mergedTriggerValue);
					details.set(existingIdx, mergedDetailValue);
				}
			}
		}
		
		// Only UI searches reach here with rows; outputNames and outputValues stay index-aligned
		// because each row appends to both.
		for (Row output : outputResults)
		{
			Long id = output.getLong("JOB_HISTORY_ID");
			Map<String, Object> history = idToRow.get(id);
			if (history != null)
			{
				String outputName = output.getString("NAME");
				String outputValue = output.getString("VALUE");
				
				addList(history, "outputNames", outputName);
				
				// cut values down to 255 characters and mark them as truncated
				String truncatedValue = StringUtil.truncateEnd(outputValue, 255);
				// A null value stays null, and a value that truncateEnd leaves unchanged gets no
				// marker.
				if ((truncatedValue != null) && !truncatedValue.equals(outputValue))
					truncatedValue += "... (truncated)";
				addList(history, "outputValues", truncatedValue);
			}
		}
		
		// Same handling as outputs, filling the paramNames and paramValues lists that stay
		// index-aligned.
		for (Row output : configResults)
		{
			Long id = output.getLong("JOB_HISTORY_ID");
			Map<String, Object> history = idToRow.get(id);
			if (history != null)
			{
				String outputName = output.getString("PARAMETER_NAME");
				String outputValue = output.getString("VALUE");
				
				addList(history, "paramNames", outputName);
				
				// cut values down to 255 characters and mark them as truncated
				String truncatedValue = StringUtil.truncateEnd(outputValue, 255);
				if ((truncatedValue != null) && !truncatedValue.equals(outputValue))
					truncatedValue += "... (truncated)";
				addList(history, "paramValues", truncatedValue);
			}
		}

		
		// Returns the maps in main-query order; runs with no follow-up rows simply lack the list
		// keys.
		return new ArrayList<Map<String, Object>>(idToRow.values());
	}

	/**
	 * indexOf compares with equals, so Long ids match by value; returns -1 when the list was never
	 * created.
	 */
	private int findListIndex(Map<String, Object> history, String name, Object val)
	{
		@SuppressWarnings("unchecked")
		List<Object> list = (List<Object>) history.get(name);
		if (list == null)
			return -1;
		return list.indexOf(val);
	}
	
	/**
	 * Creates the list on first use, so a key exists only when at least one value was added.
	 */
	private void addList(Map<String, Object> history, String name, Object value)
	{
		@SuppressWarnings("unchecked")
		List<Object> list = (List<Object>) history.get(name);
		if (list == null)
		{
			list = new ArrayList<Object>();
			history.put(name, list);
		}
		list.add(value);
	}

	private List<Row> runQuery(StringBuilder buffer, boolean mainQuery) throws Exception
	{
		return runQuery(buffer, mainQuery, null);
	}
	
	/**
	 * types and params are parallel lists whose order must match the order the ? placeholders are
	 * appended, so the steps below cannot be reordered independently.
	 */
	private List<Row> runQuery(StringBuilder buffer, boolean mainQuery, String orderBy) throws Exception
	{
		List<DBType> types = new ArrayList<DBType>();
		List<Object> params = new ArrayList<Object>();

		// The time filter applies as soon as either bound is set; it binds from then to, in that
		// order.
		if ((getFromTime() == null) && (getToTime() == null))
		{
			buffer.append(NO_TIME_WHERE);
		}
		else
		{
			types.addAll(Arrays.asList(DBType.DATETIME, DBType.DATETIME));
			params.addAll(Arrays.asList(getFromTime(), getToTime()));
			buffer.append(TIME_WHERE);
		}
		
		// Folder names are normalized by the configurator before the folder pattern is added.
		String[] normalizedFolders = JobConfigurator.get().normalizeFolders(mFolders);
		addFolderPattern(buffer, normalizedFolders, "j.FOLDER", types, params);
		addCriterion(buffer, types, params, mHosts, "JOB_HISTORY", JobHistoryBean.Columns.RUNNING_HOST.toString());
		addCriterion(buffer, types, params, mJobs, "JOB_HISTORY", JobHistoryBean.Columns.JOB_ID.toString());
		addCriterion(buffer, types, params, mJobHistoryIds, "JOB_HISTORY", JobHistoryBean.Columns.JOB_HISTORY_ID.toString());
		addCriterion(buffer, types, params, mStatuses, "JOB_HISTORY", JobHistoryBean.Columns.STATUS.toString());

		// Paging criteria also go into each sub-query, so they cover the same key range as the
		// main query.
		if (isApiCall())
			addAPIPagingCriteria(buffer, types, params, "JOB_HISTORY", mStartKey, mDescending);
		
		// add in the subquery params...
		addHistoryParamCriteria(buffer, types, params);
				
		String sql;
		if (mainQuery)
		{
			// For a descending API search this gives "order by JOB_HISTORY.SCHEDULED_TIME desc,
			// JOB_HISTORY.JOB_HISTORY_ID desc".
			String mainOrder = (isApiCall() ? API_ORDER : ORDER).replace("<DIR>", (mDescending ? "desc" : "asc"));
			// Capping to getMaxRecords applies only here; sub-queries are uncapped and rely on
			// merge to drop runs outside the page.
			sql = Constant.getDatabase().getCappedSQL(BASE_SQL, FROM, buffer.toString(), mainOrder, getMaxRecords());
		}
		else
		{
			// Sub-queries get no order by unless one is passed, so chain rows arrive in database
			// order.
			if (orderBy != null)
			{
				buffer.append(" ");
				buffer.append(orderBy);
			}
			sql = buffer.toString();
		}
		
		return fetchRows(types, params, sql);
	}

	/**
	 * For {"region": ["east", "west"]} this appends one exists clause with alias jhc0, binding
	 * "region", "east", "west" as three strings.
	 */
	private void addHistoryParamCriteria(StringBuilder buffer, List<DBType> types, List<Object> params)
	{
		if ((mParameterValues == null) || mParameterValues.isEmpty())
			return;

		int aliasCount = 0;
		// The database supplies its own function to turn the config VALUE column into characters
		// so it can be compared with the bound strings.
		Database db = ThreadContext.get().getDatabase();
		for (Entry<String, List<String>> entry : mParameterValues.entrySet())
		{
			// Numbered aliases keep each exists clause separate and apart from the jhc alias used
			// in the chain SQL.
			String alias = "jhc" + aliasCount;
			buffer.append("\n and exists (select 1 from ").append("$px$JOB_HISTORY_CONFIG").append(" ")
				.append(alias).append(" where JOB_HISTORY.JOB_ID = ").append(alias).append(".JOB_ID ")
				.append(" and JOB_HISTORY.SCHEDULED_TIME = ").append(alias).append(".SCHEDULED_TIME ")
				.append(" and ").append(alias).append(".PARAMETER_NAME = ?")
				.append(" and ").append(db.getClobToCharFunction(alias + ".VALUE"))
					.append(" in (").append(StringUtil.join("?", ",", entry.getValue().size())).append("))");
			types.add(DBType.STRING);
			params.add(entry.getKey());
			for (String val : entry.getValue())
			{
				types.add(DBType.STRING);
				params.add(val);
			}

			aliasCount++;
		}
	}

	// startKey is "<scheduledTime> <jobHistoryId>"; forward paging (descending=false) keeps rows at or
	// after the key in (scheduled time, id) order, backward paging keeps rows at or before it
	private void addAPIPagingCriteria(StringBuilder sql, List<DBType> types, List<Object> params, String alias, String startKey, boolean descending)	throws ParseException
	{
		// A key that does not split into exactly two space-separated parts adds no criteria, so
		// paging starts from the first row.
		if (startKey == null || startKey.split(" ").length != 2)
			return;
		
		String [] splitKey = startKey.split(" ");
		// A malformed time throws ParseException and a non-numeric id throws NumberFormatException
		// out of query().
		DateTime scheduledTime =  NO_TZ_REST_DATETIME_FORMAT.parse(splitKey[0]);
		Long historyId = Long.valueOf(splitKey[1]);
		
		// The id is compared only among rows with the key's scheduled time, so a row is kept when
		// its scheduled time passes strictly, or ties and its id passes the comparison.
		String comp = descending ? "<=" : ">=";
		String strictComp = descending ? "<" : ">";
		// Ascending, this appends "and (JOB_HISTORY.SCHEDULED_TIME> ? or
		// (JOB_HISTORY.SCHEDULED_TIME = ? and JOB_HISTORY.JOB_HISTORY_ID>= ?))", using the enum
		// constant names as columns.
		sql.append("\nand (").append(alias).append(".").append(JobHistoryBean.Columns.SCHEDULED_TIME.name()).append(strictComp).append(" ? ");
		sql.append("\nor (").append(alias).append(".").append(JobHistoryBean.Columns.SCHEDULED_TIME.name()).append(" = ? and ")
			.append(alias).append(".").append(JobHistoryBean.Columns.JOB_HISTORY_ID.name()).append(comp).append(" ?)) ");
		// The scheduled time is bound twice because it appears in both the strict and the tie
		// comparison.
		types.add(DBType.DATETIME);
		params.add(scheduledTime);
		types.add(DBType.DATETIME);
		params.add(scheduledTime);
		types.add(DBType.LONG);
		params.add(historyId);

	}
	
	/**
	 * Joins the formatted scheduledTime entry and the jobRuntimeId entry with one space, the shape
	 * addAPIPagingCriteria splits apart.
	 */
	public String getPagingKey(Map<String, Object> map)
	{
		return NO_TZ_REST_DATETIME_FORMAT.format((DateTime)map.get("scheduledTime")) + " " + map.get("jobRuntimeId");
	}
	
	// getters/setters below here ------------------------------------------------------------

	public String[] getHosts()
	{
		return mHosts;
	}

	public void setHosts(String[] hosts)
	{
		mHosts = hosts;
	}

	public Long[] getJobHistoryIds()
	{
		return mJobHistoryIds;
	}

	public void setJobHistoryIds(Long[] jobHistoryIds)
	{
		mJobHistoryIds = jobHistoryIds;
	}

	public Long[] getJobs()
	{
		return mJobs;
	}

	public void setJobs(Long[] jobs)
	{
		mJobs = jobs;
	}

	public Status[] getStatuses()
	{
		return mStatuses;
	}

	public void setStatuses(Status[] statuses)
	{
		mStatuses = statuses;
	}

	public String getStartKey()
	{
		return mStartKey;
	}

	/**
	 * Also read inside runQuery and query() to choose ordering, paging and which sub-queries run.
	 */
	public boolean isApiCall()
	{
		return mApiCall;
	}

	public boolean isDescending()
	{
		return mDescending;
	}

	/**
	 * Returns the map passed to the factory, not a copy.
	 */
	public Map<String, List<String>> getParameterValues()
	{
		return mParameterValues;
	}

	public String[] getFolders()
	{
		return mFolders;
	}

	public void setFolders(String[] folders)
	{
		mFolders = folders;
	}

}
