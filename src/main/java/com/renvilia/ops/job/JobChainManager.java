/*
 * Decides whether, and how, a finished job's run queues runs of the jobs chained to it, and writes
 * the resulting job history records and events. handleChaining takes the finished run and its
 * chain configurations and processes each chain inside its own savepoint. It either persists a
 * READY chained record or hands off to handleChainSkipped to persist a CHAIN_SKIPPED record with
 * an error. getJobChainingMessage and buildDetail work out, as text, why a chain configuration
 * should not fire (disabled, status or condition mismatch, schedule, or target job state),
 * returning null when it may fire. Events go through the dispatcher with dispatchOnCommit.
 */
package com.renvilia.ops.job;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Database.NoDataFoundException;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.jdk.util.ThrowableUtil;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobChainBean;
import com.renvilia.ops.bean.JobChainModeBean;
import com.renvilia.ops.bean.JobChainModeConditionBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobHistoryChainBean;
import com.renvilia.ops.bean.JobHistoryErrorBean;
import com.renvilia.ops.bean.JobHistoryResultBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.job.chain.Operator;
import com.renvilia.ops.schedule.Cron;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Holds no instance state beyond the static logger, so the protected methods (time, ordinal
 * lookup, dispatcher, persistence, job state) are the seams a subclass can override.
 */
public class JobChainManager {

	/**
	 * The exception class name used for reporting chain errors
	 */
	public static final String JOB_CHAIN_EXCEPTION = "JobChainerException";

	private static final Logger LOGGER = Logger.get();

	/**
	 * Returns the current time with seconds cleared.
	 * 
	 * @return the time with seconds cleared (set to zero)
	 */
	protected DateTime getNowNoSeconds() {
		// Chained records are scheduled at minute precision, so runs chained in the same minute
		// share a scheduled time and are told apart only by runtime ordinal.
		return new DateTime().clearSeconds();
	}

	void handleChaining(Connection conn, JobHistoryBean jobHistory, List<JobChainBean> jobChainBeans) throws Exception {
		// A run whose status is not in AbstractJobRunnable.TERMINATION_STATES triggers nothing and
		// leaves the list untouched.
		if (AbstractJobRunnable.TERMINATION_STATES.contains(jobHistory.getStatus())) {
			try {
				// Computed once so every chain from this run gets the same scheduled time and
				// shares one ordinal sequence.
				DateTime now = getNowNoSeconds();
				// retried remembers chains that already failed once; failed keeps only the most
				// recent second failure, and the loop carries on with the remaining chains.
				List<JobChainBean> retried = new ArrayList<JobChainBean>();
				DBException failed = null;
				while (!jobChainBeans.isEmpty()) {
					// This consumes the caller's list. When the loop finishes normally the list is
					// empty, and chains that hit a database error are put back on the end once.
					JobChainBean jobChainConfig = jobChainBeans.remove(0);
					// break up chaining into individual units so there's a failure boundary around the queuing of work
					conn.setSavepoint();
					JobBean chainedToJob = jobChainConfig.getChainedToJob();
					try {
						chainedToJob.readLock();
						// Finds the highest ordinal already recorded for the target job at this
						// minute; null means no record exists yet at this scheduled time.
						Long maxOrdinal = getMaxOrdinal(chainedToJob, now);
						JobHistoryBean queuedNonChained = getQueuedNonChainedJobHistory(chainedToJob);
						// Example: a READY scheduled record with ordinal 0 at this minute makes
						// maxOrdinal 0, but since it will be deleted below it is treated as
						// absent, so the chained record takes ordinal 0 and status READY.
						if (maxOrdinal != null && maxOrdinal.equals(0L)
								&& queuedNonChained != null && queuedNonChained.getRuntimeOrdinal().equals(maxOrdinal)
								&& queuedNonChained.getScheduledTime().equals(now)) {
							// the only existing record is the queued non chained one, which gets replaced by the chained record
							maxOrdinal = null;
						}
						// Without Chain All, any surviving record at this minute blocks the chain;
						// with it, a new record is always READY.
						JobHistoryBean.Status status = chainedToJob.getChainAll() || maxOrdinal == null 
								? JobHistoryBean.Status.READY : JobHistoryBean.Status.CHAIN_SKIPPED;
						// Example: an existing maximum of 2 gives ordinal 3; no record gives 0.
						// Skipped records get an ordinal too, since they are persisted.
						Long ordinal = maxOrdinal == null ? 0 : maxOrdinal  + 1;
						JobHistoryBean chained = new JobHistoryBean();
						chained.setChainedFrom(jobHistory);
						chained.setRuntimeOrdinal(ordinal);
						chained.setScheduledTime(now);
						chained.setStatus(status);
						chained.setJob(chainedToJob);
						if (status.equals(JobHistoryBean.Status.READY)) {
							// Removes any READY, non-chained, non-resubmitted record for the
							// target job before the chained record is persisted; a null lookup
							// result makes this a no-op.
							deleteQueuedNonChainedJobHistory(queuedNonChained);
							persistChained(chained);
							JobBean job = jobHistory.getJob();
							Event event = new Event(Category.JOB_CHAIN, Level.INFO,
									String.format(CHAINED, job.getNickname(), chainedToJob.getNickname(), chained.getRuntimeOrdinal(), now.getCalendar()));
							// Dispatched on commit, so a rolled-back savepoint should not leave an
							// announcement for work that was never queued.
							getDispatcher().dispatchOnCommit(event, jobChainConfig.getChainedToJobId());
						} else {
							List<String> messages = Arrays.asList(String.format(CHAINED_ALREADY_QUEUED_CHAIN_ALL_FALSE, 
									chainedToJob.getNickname()));
							// Any DBException thrown from here is caught below and causes the
							// chain to be requeued.
							handleChainSkipped(conn, chained, messages);
						}
					} catch (DBException e) {
						// Undoes only this chain's partial writes; earlier chains' work stays in
						// the transaction.
						conn.rollbackToLastSavepoint();
						// requeue this chain for one more attempt; a second failure is reported below
						if (retried.contains(jobChainConfig)) {
							failed = e;
						} else {
							retried.add(jobChainConfig);
							jobChainBeans.add(jobChainConfig);
						}
						LOGGER.warn("Database error handling single chain", e);
					}
				}
				// Thrown after the loop so that one chain failing twice does not stop the others;
				// the outer catch turns it into an error event. Exceptions other than DBException
				// propagate to the caller.
				if (failed != null) {
					throw failed;
				}
			} catch (DBException e) {
				LOGGER.warn("Database error handling chaining", e);
				// The error event is attached to the source job and carries the stack trace as
				// detail.
				Event failureToChainEvent = new Event(Category.JOB_CHAIN, Level.ERROR, 
						String.format("Chaining failed to complete [%s].", e.getMessage()));
				failureToChainEvent.addDetail(ThrowableUtil.getStackTrace(e));
				getDispatcher().dispatchOnCommit(failureToChainEvent, jobHistory.getJobId());
			}
		}
	}

	/**
	 * MAX over no matching rows is handled in getMaxOrdinal either as a null value or as
	 * NoDataFoundException.
	 */
	private static final ReadStmtDefinition GET_MAX_ORDINAL_DEF = new ReadStmtDefinition(
			"SELECT MAX(RUNTIME_ORDINAL) FROM $px$JOB_HISTORY WHERE JOB_ID = ? AND SCHEDULED_TIME = ?", DBType.LONG, DBType.DATETIME);

	/**
	 * Returns the maximum runtime ordinal of the job's history records at the given scheduled time, or null if there are none.
	 */
	protected Long getMaxOrdinal(JobBean job, DateTime schedTime) throws DBException {
		Long maxOrdinal = null;
		try {
			// A NoDataFoundException leaves the result null, the same as no prior record.
			Row maxRow = ThreadContext.get().getSingleRow(GET_MAX_ORDINAL_DEF, job.getPrimaryKeyId(), schedTime);
			maxOrdinal = maxRow.getLong(0);
		} catch (NoDataFoundException e) {
			// no records, null
		}
		return maxOrdinal;
	}

	protected Dispatcher getDispatcher() {
		return Dispatcher.get();
	}

	protected void persistJobHistoryChainBean(JobHistoryChainBean chainBean) throws Exception {
		chainBean.persist();
	}

	/**
	 * Built once from the COMPLETED display name, because conditional modes are only evaluated for
	 * completed runs.
	 */
	static final String CONDITIONAL_NOT_EVALUATED_DUE_TO_INCOMPLETE_STATE = 
			String.format("Conditional chaining was not evaluated since source job status was not [%s].", JobHistoryBean.Status.COMPLETED.getDisplayName());
	/**
	 * The fourth argument, a Calendar, is used for both the date (%4$tF) and the time (%4$tT)
	 * parts.
	 */
	static final String CHAINED = "Chaining from job %s to %s with runtime ordinal %s at %4$tF %4$tT";
	static final String CHAINED_ALREADY_QUEUED_CHAIN_ALL_FALSE = "Record already exists as either a chain, ad-hoc or queued state for job %s and Chain All is not set.";
	static final String JOB_STATE_PERMIT_CHAINING_MISMATCH = "Job state [%s] does not permit chaining.";
	static final String SCHEDULE_MISMATCH = "Schedule specified [%s] for chaining did not meet the current time %2$tF %2$tT"; 
	/**
	 * Argument order is the scheduled Calendar first and the job nickname second, as passed by
	 * deleteQueuedNonChainedJobHistory.
	 */
	static final String SCHEDULE_DELETE = "Scheduled record for [%1$tF %1$tT] for job with nickname [%2$s] is being deleted due to preceding chain event preparing for evaluation and potential triggerring.";
	static final String STATUS_MISMATCH = "Source job status was [%s] but accepted status(es) were [%s].";
	static final String CONDITIONAL_MISMATCH_DETAIL = "%s %s%s but actual value%s for %s %s.";
	static final String CONDITIONAL_EVALUATION_FAILURE = "Conditional failure: %s";
	static final String CONDITIONAL_NOT_FIRED = "Conditional chaining did not meet expected criteria: %s";
	static final String CHAINING_DISABLED = "Chaining disabled.";

	/**
	 * Returns null when the chain may fire, otherwise a reason. The checks run in order (enabled
	 * flag, modes, chaining schedule, target job state), and each later check runs only while no
	 * reason has been found.
	 */
	String getJobChainingMessage(JobChainBean jobChainConfig, JobHistoryBean job, DateTime dateTime) throws DBException {
		String retVal = jobChainConfig.getChainingEnabled() ? null : CHAINING_DISABLED;
		if(LOGGER.isDebugEnabled())
			LOGGER.debug(String.format("Initial chaining message: %s, JobChainBean: %s.", retVal, jobChainConfig.toMap(false)));
		if (retVal == null) {
			List<JobChainModeBean> jobChainModeList = new ArrayList<JobChainModeBean>(jobChainConfig.getJobChainModeBeanChildrenByJobChainId());
			// Puts conditional modes after the plain status modes, so statusSb and the mode checks
			// handle plain statuses first.
			Collections.sort(jobChainModeList, new Comparator<JobChainModeBean>() {
				@Override
				public int compare(JobChainModeBean a, JobChainModeBean b) {
					if(a.getStatus().equals(JobChainModeBean.Status.CONDITIONAL)) return 1;
					else if(b.getStatus().equals(JobChainModeBean.Status.CONDITIONAL)) return -1;
					else return 0;
				}
			});
			Iterator<JobChainModeBean> iter = jobChainModeList.iterator();
			// Insertion order is kept so buildDetail reports failed conditions in the order they
			// were evaluated.
			Map<JobChainModeConditionBean, ChainModeResult> results = new LinkedHashMap<JobChainModeConditionBean, ChainModeResult>();
			boolean match = false;
			StringBuilder statusSb = new StringBuilder();
			boolean isIncompleteWithConditional = false;
			while(iter.hasNext()) {
				JobChainModeBean mode = iter.next();
				JobChainModeBean.Status modeStatus = mode.getStatus();
				String modeStatusString = modeStatus.getDisplayName(); 
				// Plain modes match by comparing display names of the mode status and the source
				// run's status.
				boolean isModeMatch = modeStatusString.equals(job.getStatus().getDisplayName());
				if(LOGGER.isDebugEnabled())
					LOGGER.debug(String.format("isModeMatch: %s, JobChainModeBean: %s.", isModeMatch, mode.toMap(false)));
				// Only plain statuses are listed in the STATUS_MISMATCH text; each is followed by
				// ", " and the last separator is trimmed later.
				if(!JobChainModeBean.Status.CONDITIONAL.equals(modeStatus)) {
					statusSb.append(modeStatusString);
					statusSb.append(", ");
				}
				// A conditional mode applies only to COMPLETED runs; for any other status it is
				// noted and left unevaluated.
				if(!isModeMatch && JobChainModeBean.Status.CONDITIONAL.equals(modeStatus)) {
					if(!JobHistoryBean.Status.COMPLETED.equals(job.getStatus())) {
						isIncompleteWithConditional = true;
					} else {
						List<JobHistoryResultBean> jobHistoryResultBeans = job.getJobHistoryResultBeanChildrenByJobHistoryId();
						Iterator<JobChainModeConditionBean> chainConditions = mode.getJobChainModeConditionBeanChildrenByJobChainModeId().iterator();
						// Starts true and is ANDed over all conditions, so a conditional mode with
						// no conditions matches a completed run.
						isModeMatch = true;
						while(chainConditions.hasNext()) {
							List<JobHistoryResultBean> values = new ArrayList<JobHistoryResultBean>();
							JobChainModeConditionBean chainCondition = chainConditions.next();
							List<String> stringValues = new ArrayList<String>();
							// Collects every result whose name equals the condition's context key;
							// none found leaves an empty list, which buildDetail reports as "did
							// not exist".
							for(JobHistoryResultBean result : jobHistoryResultBeans) {
								if(chainCondition.getContextKey().equals(result.getName())) {
									values.add(result);
									stringValues.add(result.getValue());
								}
							}
							// The condition's operator is mapped to the chain Operator enum by
							// name.
							Operator op = Operator.valueOf(chainCondition.getOperator().toString());
							try {
								// Several expected values are stored newline-separated; a null
								// value becomes an empty list.
								List<String> expectedValues = Arrays.asList(chainCondition.getValue() == null ? new String[0] : chainCondition.getValue().split("\n"));
								boolean currentEval = op.evaluate(expectedValues, values);
								if(LOGGER.isDebugEnabled())
									LOGGER.debug(String.format("currentEval: %s, Operator: %s, expectedValues: %s", currentEval, op, expectedValues));
								// Only failing conditions are recorded, together with the actual
								// values seen.
								isModeMatch &= currentEval;
								if(!currentEval)
									results.put(chainCondition, new ChainModeResult(stringValues));							
							} catch(Exception e) {
								// A throwing evaluation fails the whole mode and stores the
								// exception message in place of actual values.
								isModeMatch = false;
								if(LOGGER.isDebugEnabled())
									LOGGER.debug(e);
								results.put(chainCondition, new ChainModeResult(e.getMessage()));
							}
						}							
					}
				}
				// Modes are ORed: one matching mode lets the chain fire, and any recorded
				// condition failures are then ignored.
				match |= isModeMatch;
				if(LOGGER.isDebugEnabled())
					LOGGER.debug(String.format("match: %s.", match));
			}
			// With no modes at all, statusSb stays empty and no flag is set, so retVal remains
			// null and the mode check passes.
			if(!match && results.isEmpty()) {
				// didn't match any
				if(statusSb.length() > 0) {
					// Example: plain modes A and B give "A, B, ", trimmed to "A, B" for the
					// accepted list.
					statusSb.setLength(statusSb.length() - 2); // trim off trailing comma + space
					retVal = String.format(STATUS_MISMATCH, job.getStatus().getDisplayName(), statusSb);
					if(LOGGER.isDebugEnabled())
						LOGGER.debug(String.format("STATUS_MISMATCH: %s.", retVal));
				}
				// Appended after any status text, separated by a space, or used alone when no
				// plain modes exist.
				if(isIncompleteWithConditional) {
					if(retVal == null) 
						retVal = "";
					else
						retVal += " ";
					retVal += CONDITIONAL_NOT_EVALUATED_DUE_TO_INCOMPLETE_STATE;
					if(LOGGER.isDebugEnabled())
						LOGGER.debug(String.format("CONDITIONAL_NOT_EVALUATED_DUE_TO_INCOMPLETE_STATE: %s.", retVal));
				}
			} else if (!match && !results.isEmpty()) {
				// Conditions were evaluated and failed, so the reason lists each failure.
				retVal = String.format(CONDITIONAL_NOT_FIRED, buildDetail(results));
				if(LOGGER.isDebugEnabled())
					LOGGER.debug(String.format("CONDITIONAL_NOT_FIRED: %s.", retVal));
			}
		}
		// Example: a schedule the current minute does not satisfy yields SCHEDULE_MISMATCH even
		// when the status checks passed.
		if(retVal == null && jobChainConfig.getChainingSchedule() != null) {
			Cron cron = new Cron(jobChainConfig.getChainingSchedule(), null, null);
			if(!cron.doesDateTimeMeetCron(dateTime)) {
				retVal = String.format(SCHEDULE_MISMATCH, jobChainConfig.getChainingSchedule(), dateTime.getCalendar());
				if(LOGGER.isDebugEnabled())
					LOGGER.debug(String.format("SCHEDULE_MISMATCH: %s.", retVal));
			}
		}
		if(retVal == null) {
			JobStateBean stateBean = getCurrentJobStateBean(jobChainConfig.getChainedToJob());
			// Only ENABLED, CHAIN_ACTIVE and UNSCHEDULED_ACTIVE target states permit chaining.
			if(stateBean == null || !(JobStateBean.JobStatus.ENABLED.equals(stateBean.getJobStatus()) || 
					JobStateBean.JobStatus.CHAIN_ACTIVE.equals(stateBean.getJobStatus()) || JobStateBean.JobStatus.UNSCHEDULED_ACTIVE.equals(stateBean.getJobStatus()))) {
				// With no current state row, the reason reports the DISABLED display name.
				retVal = String.format(JOB_STATE_PERMIT_CHAINING_MISMATCH, stateBean == null ? JobStateBean.JobStatus.DISABLED.getDisplayName() : stateBean.getJobStatus().getDisplayName());
				if(LOGGER.isDebugEnabled())
					LOGGER.debug(String.format("JOB_STATE_PERMIT_CHAINING_MISMATCH: %s, JobStateBean: %s", retVal, stateBean == null ? null : stateBean.toMap(false)));
			}
		}
		return retVal;
	}

	/**
	 * Joins failures with spaces, numbering only value mismatches and only when there are at least
	 * two entries; error entries get no number and do not advance the counter.
	 */
	String buildDetail(Map<JobChainModeConditionBean, ChainModeResult> results) throws DBException {
		boolean counterNeeded = results.size() > 1;
		int pos = 1;
		StringBuilder sb = new StringBuilder();
		for(Entry<JobChainModeConditionBean, ChainModeResult> entry : results.entrySet()) {
			if(sb.length() > 0) {
				sb.append(" ");
			}
			JobChainModeConditionBean chainModeCondition = entry.getKey();
			ChainModeResult result = entry.getValue();
			if(result.mActualValues != null) {
				List<String> expectedValues = Arrays.asList(chainModeCondition.getValue() == null ? new String[0] : chainModeCondition.getValue().split("\n"));
				String expectedValuesList = StringUtil.join(expectedValues, ",");
				String opString = chainModeCondition.getOperator().toString();
				Operator op = Operator.valueOf(opString);
				boolean moreThanOne = result.mActualValues.size() > 1;
				// Example: no values gives "did not exist", one value "x" gives "was [x]", and two
				// give "were [x, y]" plus the plural "values".
				String resultString = result.mActualValues.isEmpty() 
						? "did not exist" : moreThanOne
						? String.format("were %s", result.mActualValues.toString())
						: String.format("was [%s]", result.mActualValues.get(0));
				// Multi-value operators show the expected list in brackets, EXISTS and NOT_EXISTS
				// show no value, and others show the raw stored value after a space.
				String msg = String.format(CONDITIONAL_MISMATCH_DETAIL, chainModeCondition.getContextKey(), 
						op.toShorthand(), 
						op.allowsMultipleExpected() ? String.format(" [%s]", expectedValuesList) : 
							(!op.equals(Operator.EXISTS) && !op.equals(Operator.NOT_EXISTS)) ? " " + chainModeCondition.getValue() : "",
						moreThanOne ? "s" : "",
						chainModeCondition.getContextKey(),
						resultString);
				if(counterNeeded) {
					sb.append(pos++);
					sb.append(". ");
				}
				sb.append(msg);
			} else {
				sb.append(String.format(CONDITIONAL_EVALUATION_FAILURE, result.mError));
			}
		}
		return sb.toString();
	}

	static final String CHAINING_NOT_APPLICABLE = "Chaining from %s to %s was not initiated because configuration criteria was not met. See chain history details for more information.";

	/**
	 * Selects the state row whose effective and end dates enclose the given time for one job.
	 */
	private static final ReadStmtDefinition GET_CURRENT_JOB_STATE = new ReadStmtDefinition("select JOB_STATE.JOB_STATE_ID, JOB_STATE.CUSTOM_CALENDAR_ID, JOB_STATE.EFFECTIVE_DATE, JOB_STATE.END_DATE, JOB_STATE.JOB_ID, JOB_STATE.JOB_STATUS, JOB_STATE.SCHEDULE, JOB_STATE.REVISION "
			+ " from $px$JOB_STATE JOB_STATE "
			+ " where ? between EFFECTIVE_DATE and END_DATE and JOB_ID = ?", DBType.DATETIME, DBType.LONG);	
	protected JobStateBean getCurrentJobStateBean(JobBean job) throws DBException {
		try {
			// Uses a fresh current time with seconds, not the minute-truncated time used for
			// ordinals.
			return JobStateBean.getSingleJobStateBean(GET_CURRENT_JOB_STATE, new com.renvilia.jdk.lang.DateTime(), job.getPrimaryKeyId());
		} catch (NoDataFoundException e) {
			LOGGER.debug(String.format("No JOB_STATE exists for current time for job with nickname [%s].", job.getNickname()));
			// Null is read by getJobChainingMessage as a state that does not permit chaining.
			return null;
		}
	}

	/**
	 * Matches READY records of the job that were not chained from another run and are not the
	 * target of a resubmission.
	 */
	private static final ReadStmtDefinition GET_QUEUED_NON_CHAINED_JOB = new ReadStmtDefinition("select JOB_HISTORY.JOB_HISTORY_ID, JOB_HISTORY.AD_HOC, JOB_HISTORY.AUTO_RETRY_COUNT, JOB_HISTORY.CHAINED_FROM_ID, JOB_HISTORY.CHAIN_PROCESSED, JOB_HISTORY.END_TIME, JOB_HISTORY.FAILURES_PROCESSED, JOB_HISTORY.HEARTBEAT_TIME, JOB_HISTORY.JOB_ID, JOB_HISTORY.PICKUP_TIME, JOB_HISTORY.RESUBMISSION, JOB_HISTORY.RESUBMITTED_TO_ID, JOB_HISTORY.RUNNING_HOST, JOB_HISTORY.RUNTIME_ORDINAL, JOB_HISTORY.SCHEDULED_TIME, JOB_HISTORY.STATUS, JOB_HISTORY.SUBMISSION_MODE, JOB_HISTORY.REVISION "
			+ " from $px$JOB_HISTORY JOB_HISTORY "
			+ " where JOB_ID = ? and STATUS = ? and CHAINED_FROM_ID is null and not exists (select null from $px$JOB_HISTORY jh2 where JOB_HISTORY.JOB_HISTORY_ID = jh2.RESUBMITTED_TO_ID)", DBType.LONG, DBType.STRING);
	protected void deleteQueuedNonChainedJobHistory(JobHistoryBean jobHistory) throws DBException {
		if(jobHistory != null) {
			Event event = new Event(Category.JOB_CHAIN, Level.DEBUG, "Ready record being deleted due to chain being submitted.");
			// The event is queued for commit before the delete, so it goes out with the
			// transaction that removes the record.
			event.addDetail(String.format(SCHEDULE_DELETE, jobHistory.getScheduledTime().getCalendar(), jobHistory.getJob().getNickname()));
			getDispatcher().dispatchOnCommit(event, jobHistory.getJob().getPrimaryKeyId());
			jobHistory.delete(true);
		}
	}
	protected JobHistoryBean getQueuedNonChainedJobHistory(JobBean job) throws DBException {
		try {
			JobHistoryBean jobHistory = JobHistoryBean.getSingleJobHistoryBean(
					GET_QUEUED_NON_CHAINED_JOB, job.getPrimaryKeyId(), JobHistoryBean.Status.READY);
			return jobHistory;
		} catch (NoDataFoundException e) {
			LOGGER.trace(e);
			return null;
		}
	}

	protected void persistChained(JobHistoryBean chained) throws DBException {
		persistChainedWithError(chained, null);
	}

	/**
	 * An error not yet linked to a history record is linked to the chained record in both
	 * directions before the single persist call.
	 */
	protected void persistChainedWithError(JobHistoryBean chained, JobHistoryErrorBean error) throws DBException {
		if(error != null && error.getJobHistory() == null) {
			error.setJobHistory(chained);
			chained.addJobHistoryErrorBeanChildByJobHistoryId(error);
		}
		chained.persist();
	}

	/**
	 * This uses its own savepoint. A database error is rolled back and rethrown, so the caller
	 * requeues the chain once, while any other failure is rolled back and only logged.
	 */
	void handleChainSkipped(Connection conn, JobHistoryBean bean, List<String> messages) throws Exception{
		// Nested inside the caller's per-chain savepoint, so a rollback here undoes only the
		// skipped record and its error.
		conn.setSavepoint();
		// Need to add an error to the JOB_HISTORY
		JobBean job = bean.getJob();
		JobBean chainedFromJob = bean.getChainedFrom().getJob();
		String msg = String.format(CHAINING_NOT_APPLICABLE, chainedFromJob.getNickname(), job.getNickname());
		// Set again so the record is CHAIN_SKIPPED whatever status the caller gave it.
		bean.setStatus(JobHistoryBean.Status.CHAIN_SKIPPED);
		JobHistoryErrorBean jhe = new JobHistoryErrorBean();
		jhe.setJobHistoryId(bean.getPrimaryKeyId());
		jhe.setExceptionClass(JOB_CHAIN_EXCEPTION);
		jhe.setExceptionMessage(msg);
		jhe.setError(msg);
		// Passed through AbstractJobRunnable.truncateError before persisting.
		AbstractJobRunnable.truncateError(jhe);
		try {
			persistChainedWithError(bean, jhe);
			Event chainFailureEvent = new Event(Category.JOB_CHAIN, Level.INFO, msg);
			chainFailureEvent.addDetails(messages);
			getDispatcher().dispatchOnCommit(chainFailureEvent, bean.getJobId());
		} catch(Exception e) {
			conn.rollbackToLastSavepoint();
			// Only database errors reach the caller's retry logic; others are swallowed after
			// rollback, leaving no record for this chain.
			if(e instanceof DBException) {
				throw (DBException) e;
			}
			LOGGER.error("Error persisting chain skipped", e);
		}		
	}

	/**
	 * Holds one failed condition's outcome: each constructor sets one field, and buildDetail uses
	 * a non-null mActualValues to choose the mismatch format over the error format.
	 */
	static final class ChainModeResult {
		private List<String> mActualValues;
		private String mError;
		public ChainModeResult(String error) {
			this.mError = error;
		}
		public ChainModeResult(List<String> actualValues) {
			this.mActualValues = actualValues;
		}
		@Override
		public String toString() {
			return "ChainModeResult [mActualValues=" + mActualValues + ", mError=" + mError + "]";
		}
	}
}
