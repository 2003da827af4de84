/*
 * Produces upcoming job runtimes in time order by merging one runtime sequence per job. The
 * constructor copies each job's state list and computes that job's first runtime in the window, so
 * mNextRuntimes holds one pending runtime per job still active. Each next() call returns the
 * earliest pending runtime and advances only that job, which then uses the returned runtime as its
 * last run. State lists are consumed from the head in the order given: a state is dropped once it
 * is disabled on the cron path or yields no further match.
 */
package com.renvilia.ops.job.schedule;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.log.Logger;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.job.RunnableJobProvider;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.schedule.Cron;
import com.renvilia.ops.schedule.Recur;
import com.renvilia.ops.stats.RuntimeStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class RuntimeIterator implements Iterator<JobRuntime>
{
	private static final Logger        LOGGER          = Logger.get();
	private static final String        PREFIX          = RuntimeIterator.class.getSimpleName();
	
	/**
	 * Each job maps to its own copy of its state list; handleNext removes used-up states from
	 * these copies, so the caller's lists are not modified.
	 */
	private Map<JobBean, List<JobStateBean>> mJobsWithState  = null;
	/**
	 * Keyed by job primary key id; each value is both the runtime next() hands out and the last
	 * run handleNext advances from. A job's key is removed once it has nothing more inside the
	 * window.
	 */
	private Map<Long, JobRuntime>  mNextRuntimes   = null;
	private DateTime  mEffectiveDate = null;
	private DateTime  mEndDate       = null;
	/**
	 * Caps the runtimes handed out across all jobs; zero or less makes hasNext false from the
	 * start.
	 */
	private int       mMaxRecords    = 0;
	
	private int mRecordsProvided = 0;
	
	public RuntimeIterator(Map<JobBean, List<JobStateBean>> jobsWithState, DateTime effectiveDate, DateTime endDate, int maxRecords) throws Database.DBException, DateFormat.ParseException{
		mJobsWithState = new HashMap<JobBean, List<JobStateBean>>();
		mNextRuntimes  = new HashMap<Long, JobRuntime>();
		mEffectiveDate = effectiveDate;
		mEndDate       = endDate;
		mMaxRecords    = maxRecords;
		
		for(Map.Entry<JobBean, List<JobStateBean>> entry : jobsWithState.entrySet()) {
			mJobsWithState.put(entry.getKey(), new ArrayList<JobStateBean>(entry.getValue()));
			// Each job's first runtime is computed here so that hasNext and next can compare
			// pending runtimes right away.
			prepareNextJobRuntime(entry.getKey(), mJobsWithState.get(entry.getKey()));
		}
	}
	
	/**
	 * Moves one job to its next runtime inside the window, then either stores it or removes the
	 * job. A runtime earlier than the window is stored anyway and the loop repeats, because
	 * handleNext reads the stored value as the last run; e.g. with a window from 10:00 and a job
	 * due every 15 minutes from 09:30, the 09:30 and 09:45 runs are stepped over before 10:00 is
	 * kept.
	 */
	private void prepareNextJobRuntime(JobBean job, List<JobStateBean> list) throws Database.DBException, DateFormat.ParseException {
		long start = System.currentTimeMillis();
		boolean foundNext = false;
		while (!foundNext) {
			foundNext = true;
			if (list == null || list.isEmpty()) {
				mNextRuntimes.remove(job.getPrimaryKeyId());
			} else {
				JobRuntime next = handleNext(job, list);
				if (next == null) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Next runtime for job [%s] was null, removing job from iterator.", job.getNickname()));
					}
					mNextRuntimes.remove(job.getPrimaryKeyId());
				} else if (next.getScheduledRuntime().compareTo(mEffectiveDate) < 0) {
					// Keep it as the last runtime so the following lookup advances past it.
					mNextRuntimes.put(job.getPrimaryKeyId(), next);
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Next runtime [%1$tF %1$tT] for job [%2$s] was before effective date for runtime preview.", next.getScheduledRuntime().getCalendar(), job.getNickname()));
					}
					foundNext = false;
				} else if (next.getScheduledRuntime().compareTo(mEndDate) > 0) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Next runtime [%1$tF %1$tT] for job [%2$s] was after end date for runtime preview, removing job from iterator.", next.getScheduledRuntime().getCalendar(), job.getNickname()));
					}
					mNextRuntimes.remove(job.getPrimaryKeyId());
				} else {			
					mNextRuntimes.put(job.getPrimaryKeyId(), next);
				}
			}
		}
		if(LOGGER.isDebugEnabled()) LOGGER.debug("Next runtimes are " + mNextRuntimes);
		RuntimeStatistics.track(PREFIX, start, "prepareNextJobRuntime");
	}
	
	/**
	 * Computes the next runtime after the stored one from the head state. States that are disabled
	 * on the cron path or produce no time are popped until one yields a runtime or the list
	 * empties, which returns null. Recur patterns are tried before cron, and job status is only
	 * checked on the cron path.
	 */
	private JobRuntime handleNext(JobBean job, List<JobStateBean> list) throws Database.DBException, DateFormat.ParseException {
		long start = System.currentTimeMillis();
		JobRuntime retVal = null;
		try {
			while (retVal == null) {
				if (list == null || list.isEmpty()) {
					return null;
				}
				
				JobRuntime lastRuntime = mNextRuntimes.get(job.getPrimaryKeyId());
				DateTime last = (lastRuntime == null) ? null : lastRuntime.getScheduledRuntime();
				LOGGER.debug(String.format("Last runtime [%1$tF %1$tT] for job [%2$s], lastRuntime contains key [%3$s].", 
						last == null ? null : last.getCalendar(), job.getNickname(), mNextRuntimes.containsKey(job.getPrimaryKeyId())));
				
				JobStateBean jobState = list.get(0);
				List<Date> dates = getCustomCalendarDates(jobState);
				LOGGER.debug(String.format("For job [%s], considering JobState (schedule[%s], effectiveDate[%3$tF %3$tT], endDate[%4$tF %4$tT], state[%5$s].", 
						job.getNickname(), jobState.getSchedule(), jobState.getEffectiveDate().getCalendar(), jobState.getEndDate().getCalendar(), jobState.getJobStatus().name()));

				Recur recur = getRecur(jobState, dates);
				if (recur == null) {
					Cron cron = getCron(jobState, dates);
					if (cron == null) { // Job state is not enabled, so move on to the next one.
						list.remove(0);
						continue;
					}
					
					DateTime next = null;
					// True on the job's first lookup, or when the head state starts after the last
					// runtime because an earlier state was just popped; the search then starts
					// from the state's own start rather than from last.
					if(last == null || last.compareTo(jobState.getEffectiveDate()) < 0) {
						if (jobState.getEffectiveDate().compareTo(mEffectiveDate) < 0) {
							// Get the first one defined by the Cron. 
							// Decrement one minute because the getNextMatch gets the 'next' run.
							next = cron.getNextMatch(mEffectiveDate.addMinutes(-1));
						} else if (cron.doesDateTimeMeetCron(jobState.getEffectiveDate())) {
							// If the JobStateBean's effective date is valid for the cron expression, use that date.
							next = jobState.getEffectiveDate();
						} else {
							// If JobStateBean effective date is not valid for the cron expression, get the next valid one from the effectiveDate.
							next = cron.getNextMatch(jobState.getEffectiveDate());
						}
					} else {
						next = cron.getNextMatch(last);
					}
					
					retVal = handleReturnValue(job, list, jobState, next);
				} else {		
					// First lookup for this job: start from the last terminal run, if any.
					if (last == null && !mNextRuntimes.containsKey(job.getPrimaryKeyId())) {
						long startLastLookup = System.currentTimeMillis();
						JobHistoryBean lastHistory = RunnableJobProvider.DefaultRunnableJobProvider.get().getLastTerminalStateBean(job);
						RuntimeStatistics.track(PREFIX, startLastLookup, "handleNext.getLastScheduledBean");
						// The null value makes containsKey true while last stays null, so the
						// history lookup runs only once per job; prepareNextJobRuntime replaces or
						// removes this entry before next() can read it.
						mNextRuntimes.put(job.getPrimaryKeyId(), null); // Only do this once per job.
						DateTime lastDateTimeRun = (lastHistory == null) ? null : lastHistory.getScheduledTime();
						// A terminal run earlier than this state's effective date is ignored,
						// which leaves last null.
						if (lastDateTimeRun != null && lastDateTimeRun.compareTo(jobState.getEffectiveDate()) >= 0) {
							last = lastDateTimeRun;
						}
					}
					DateTime next = recur.getNextDateTime(last);
					retVal = handleReturnValue(job, list, jobState, next);
				}
			}
			return retVal;
		} finally {
			RuntimeStatistics.track(PREFIX, start, "handleNext");
		}
	}
	
	/**
	 * A null time means the head state has no more runtimes, so it is popped and handleNext's loop
	 * moves on to the next state.
	 */
	private JobRuntime handleReturnValue(JobBean job, List<JobStateBean> list, JobStateBean jobState, DateTime next) throws Database.DBException, DateFormat.ParseException {
		if (next == null) {
			list.remove(0); // End of history or no match for the cron expression within the given date range, try next JobState record if it exists.
			LOGGER.debug(String.format("For job [%s], cron.getNextMatch()/recur.getNextDateTime() was null, removing last jobState.", job.getNickname()));
			return null;
		} else {
			LOGGER.debug(String.format("For job [%s], next runtime found is [%2$tF %2$tT].", job.getNickname(), next.getCalendar()));
			return buildRuntime(next, job, jobState);
		}
	}
	
	private Recur getRecur(JobStateBean jobState, List<Date> datesToExclude) {
		// A schedule is handled by Recur only if it has no cron delimiter and Recur accepts it as
		// a pattern; otherwise handleNext falls back to Cron.
		if (!Cron.containsDelimiter(jobState.getSchedule()) && Recur.isRecurPattern(jobState.getSchedule())) {
			return new Recur(jobState.getSchedule(), jobState.getEffectiveDate(), jobState.getEndDate(), datesToExclude);
		}
		return null;
	}
		
	private Cron getCron(JobStateBean jobState, List<Date> datesToExclude) {
		if(jobState.getJobStatus().equals(JobStateBean.JobStatus.ENABLED)) {
			return new Cron(jobState.getSchedule(), jobState.getEffectiveDate(), jobState.getEndDate(), datesToExclude);
		} else {
			return null; // Controls whether we skip to the next JobStateBean in the list.
		}
	}
	
	@Override
	public boolean hasNext() {
		// Iteration ends when every job has left the window or maxRecords runtimes have been
		// returned, whichever comes first.
		if(mNextRuntimes.isEmpty() || mRecordsProvided >= mMaxRecords) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public JobRuntime next() {
		if (hasNext()) {
			mRecordsProvided++;
			Map.Entry<Long, JobRuntime> lowestRuntime = null;
			// Scans every entry for the earliest pending runtime. Because the comparison is
			// strict, the first entry met in HashMap order wins among equal times; e.g. pending
			// 10:05 for job 1 and 10:00 for job 2 returns job 2's runtime.
			for(Map.Entry<Long, JobRuntime> entry : mNextRuntimes.entrySet()) {
				 if(lowestRuntime == null || lowestRuntime.getValue().getScheduledRuntime().compareTo(entry.getValue().getScheduledRuntime()) > 0) {
					lowestRuntime = entry;
				}
			}

			// The value is captured before advancing, because prepareNextJobRuntime overwrites or
			// removes this job's entry.
			JobRuntime retVal = lowestRuntime.getValue();
			Long jobId = lowestRuntime.getKey();
			for(Map.Entry<JobBean, List<JobStateBean>> entry : mJobsWithState.entrySet()) {
				if(entry.getKey().getPrimaryKeyId().equals(jobId)) {
					// Iterator.next cannot declare the database and parse exceptions, so checked
					// exceptions are wrapped and runtime exceptions pass through unchanged.
					try {
						prepareNextJobRuntime(entry.getKey(), entry.getValue());
					} catch (RuntimeException e) {
						throw e;
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			}
			
			return retVal;
		} else {
			throw new NoSuchElementException();
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	private List<Date> getCustomCalendarDates(JobStateBean jobState) throws Database.DBException, DateFormat.ParseException{
		long start = System.currentTimeMillis();
		// A state without a custom calendar gets an empty list. Otherwise its date strings are
		// parsed into the dates that Recur and Cron receive as exclusions.
		List<Date> retVal = ((jobState.getCustomCalendar() == null) ? Collections.<Date>emptyList() : JobConfigurator.get().customCalendarDateStringToDates(jobState.getCustomCalendar().getDates()));
		RuntimeStatistics.track(PREFIX, start, "getCustomCalendarDates");
		return retVal;
	}
	
	/**
	 * @param effectiveDate - The scheduled date/time
	 * @param job - The job
	 * @param jobState - The jobState that contains the recurrent/cron expression
	 * @return  Returns a JobRuntime for the given scheduled date/time
	 */
	private JobRuntime buildRuntime(DateTime effectiveDate,
			JobBean job, JobStateBean jobState) {		
		// The runtime carries the matched time together with the schedule and validity window of
		// the state that produced it.
		return new JobRuntime(job.getNickname(), job.getPrimaryKeyId(), jobState.getSchedule(), effectiveDate, jobState.getEffectiveDate(), jobState.getEndDate());
	}
}
