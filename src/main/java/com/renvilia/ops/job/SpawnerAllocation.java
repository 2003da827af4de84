package com.renvilia.ops.job;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.ops.bean.JobHistoryBean;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * Abstracts the problem of determining which jobs are runnable for a given spawner. This class takes into account:
 * <ol>
 * <li>number of confliction jobs not running</li>
 * <li>conflict priority</li>
 * <li>total number of jobs for the iteration being scanned</li>
 * </ol>
 * in order to establish the total number of jobs runnable for this spawner.
 */

public class SpawnerAllocation {

  private static final Logger LOGGER = Logger.get();

  private JobSpawner mSpawner;

  private BigDecimal mPercentageOfEachMinute;

  /**
   * The current date/time we're iterating over.
   */

  private DateTime mDateTime;

  /**
   * Current count within the {@code mDateTime} scheduledTime we're on.
   */

  private int mCurrentTimeCount = 0;

  /**
   * Ordered map of conflicted jobs, not locked, by scheduled time.
   */

  private TreeMap<DateTime, List<JobHistoryBean>> mOrderedJobs = new TreeMap<DateTime, List<JobHistoryBean>>();

  /**
   * Map of total number of jobs, locked and otherwise, by scheduled time.
   */

  private Map<DateTime, Integer> mTotalsByDate = new HashMap<DateTime, Integer>();

  /**
   * Next job in iteration to be returned.
   */

  private JobHistoryBean mNext;


  /**
   * Uses the given totals by scheduled time instead of counting them from a job list.
   */

  SpawnerAllocation(JobSpawner aSpawner, List<JobHistoryBean> aConflicts, Map<DateTime, Integer> someDateTotals,
      int aIterationsPerMinute, int aNumRunningHosts, DateTime aDT) {
    // An empty total list leaves the counting loop idle, and the given totals then replace the
    // map.
    this(aSpawner, aConflicts, Collections.<JobHistoryBean> emptyList(), aIterationsPerMinute, aNumRunningHosts, aDT);
    mTotalsByDate = someDateTotals;
  }

  public SpawnerAllocation(JobSpawner aSpawner, List<JobHistoryBean> aAvailableJobs, List<JobHistoryBean> aTotalJobs,
      int aIterationsPerMinute, int aNumRunningHosts, DateTime aDT) {

    mSpawner = aSpawner;

    // A zero share leaves both maps empty and mDateTime null, so hasNext is always false.
    if (aNumRunningHosts == 0) {

      LOGGER.warn("No hosts are active, zero percent to run. Perhaps the host designator has been deleted or failed to update?");

      mPercentageOfEachMinute = BigDecimal.ZERO;
    }

    else {

      /**
       * if we iterate more than once per minute and we are not in the first iteration of the minute, then we allow "all"
       * available jobs to be pulled. Only the first iteration of a minute restricts the claim to this host's share.
       */

      if (aIterationsPerMinute == 0) {

        LOGGER.debug("no iterations per minute, claim all available jobs");

        mPercentageOfEachMinute = BigDecimal.ONE;

      }

      else {

        // iterationSeconds is the number of seconds in between each iteration. Essentially if a minute has 3 iterations
        // then they happen on 0-20-40.

        int iterationSeconds = (60 / aIterationsPerMinute);
        
        // the iteration ordinal is the current iteration. If it falls on an 'iterationSeconds' boundary like 0-20-40,
        // all is good. Otherwise, we are just into an interation, so that counts as +=.
        
        int iterationOrdinal = aDT.getSecond() / iterationSeconds;
        // A second past a boundary counts as the next iteration. With 3 per minute, second 25
        // gives ordinal 2 and 1 left. Only second 0 gives ordinal 0, unless there is one iteration
        // per minute, which is always the first.
        if (aIterationsPerMinute > 1 && aDT.getSecond() % iterationSeconds != 0) {
          iterationOrdinal++;
        }

        int iterationsLeftInMinute = aIterationsPerMinute - iterationOrdinal;

        // Any iteration but the first of the minute may claim all available jobs.
        if (iterationsLeftInMinute != aIterationsPerMinute) {
          
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                "Iterations per minute [%s], iterations left in minute [%s], claim all available jobs", aIterationsPerMinute,
                iterationsLeftInMinute));
          }
          
          
          mPercentageOfEachMinute = BigDecimal.ONE;

        }

        else {

          // This host's share is rounded up to 4 places, so 3 hosts give 0.3334 each.
          mPercentageOfEachMinute = BigDecimal.ONE.divide(new BigDecimal(aNumRunningHosts), 4, RoundingMode.UP);

          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String
                .format(
                    "Iterations per minute [%s], iterations left in minute [%s], numberOfRunningHosts [%s], claim [%s]",
                    aIterationsPerMinute, iterationsLeftInMinute, aNumRunningHosts, mPercentageOfEachMinute.toString()));
          }
        }

      }

    }

    if (mPercentageOfEachMinute.compareTo(BigDecimal.ZERO) > 0) {

      for (JobHistoryBean bean : aAvailableJobs) {
        List<JobHistoryBean> list = mOrderedJobs.get(bean.getScheduledTime());
        if (list == null) {
          list = new ArrayList<JobHistoryBean>();
          mOrderedJobs.put(bean.getScheduledTime(), list);
        }
        list.add(bean);
      }

      for (JobHistoryBean bean : aTotalJobs) {

        Integer cnt = mTotalsByDate.get(bean.getScheduledTime());

        if (cnt == null) {
          cnt = 0;
        }

        mTotalsByDate.put(bean.getScheduledTime(), ++cnt);
      }

      mDateTime = mOrderedJobs.isEmpty() ? null : mOrderedJobs.firstKey();
    }

  }

  /**
   * iterates through the ordered list, currently only one per-caller thread, until there are no more jobs, there is no
   * percentage, or lock-able job candidate is found
   * @throws JobConflictManager.JobConflictException
   * @throws Database.DBException
   */

  public boolean hasNext() throws Database.DBException, JobConflictManager.JobConflictException {

    // A candidate already locked by an earlier hasNext is kept, so repeated calls lock nothing
    // more.
    if (mNext == null) {

      boolean keepTrying = (mDateTime != null);

      while ((mNext == null) && keepTrying) {

        List<JobHistoryBean> jobs = mOrderedJobs.get(mDateTime);

        Integer totalByDate = mTotalsByDate.get(mDateTime);

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Current count [%s], jobs available count [%s], jobs total count [%s] for %4$tF %4$tT.",
              mCurrentTimeCount, jobs.size(), totalByDate, mDateTime.getCalendar()));
        }

        // Once every available job at this time has been tried, move to the next later time.
        // Forwarding resets the count to 0, so the stale totalByDate from above is never divided
        // by.
        if (mCurrentTimeCount >= jobs.size()) {
          jobs = handleDateForwarding();
        }

        // the short-circuit || avoids the division when nothing is claimed yet or all jobs may be claimed
        if (jobs != null
            && (mCurrentTimeCount == 0 || (mPercentageOfEachMinute == BigDecimal.ONE) || new BigDecimal(mCurrentTimeCount)
                .divide(new BigDecimal(totalByDate), 4, RoundingMode.UP).compareTo(mPercentageOfEachMinute) < 0)) {

          // Reached only while this host's share is unfilled. With 3 hosts (0.3334), 2 claimed of
          // 6 gives 0.3334, which is not below the share, so this host stops at 2 of the 6. The
          // BigDecimal.ONE test is by identity and holds only because the field is assigned that
          // constant itself.
          int failureCount = mCurrentTimeCount;

          // failureCount starts at the claimed count, so the loop ends once each remaining job has
          // failed to lock once.
          for (int i = mCurrentTimeCount; mNext == null && i < jobs.size() && failureCount < jobs.size(); i++) {

            JobHistoryBean bean = jobs.get(i);

            // One savepoint per attempt lets a failed lock be rolled back alone, keeping the locks
            // already taken.
            setSavepoint();

            boolean locked = mSpawner.lockCandidate(bean);
            if (locked) {
              mNext = bean;
              mCurrentTimeCount++;
            }

            else {

              rollbackToSavepoint();

              if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Row lock failed for job [%s].", bean.toString()));
              }

              // move this guy to the end of the list

              jobs.remove(i);
              // Step back so the job shifted into slot i is tried next.
              i--;
              // A failed job goes to the end, so it is retried only after the others.
              jobs.add(bean);

              failureCount++;
            }

          }

        }

        if (mNext == null) {

          // A time yielding no lock moves the scan on, and it ends when no later time exists.
          keepTrying = (mDateTime != null) && handleDateForwarding() != null;

        }

      }
    }

    return mNext != null;
  }

  protected void rollbackToSavepoint() throws Database.DBException {
    ThreadContext.get().rollbackToLastSavepoint();
  }

  protected void setSavepoint() throws Database.DBException {
    ThreadContext.get().setSavepoint();
  }

  /**
   * Requires a non-null mDateTime. Looking up the ceiling of one millisecond later gives the next
   * strictly later time.
   */
  protected List<JobHistoryBean> handleDateForwarding() {

    // move to the next date
    Map.Entry<DateTime, List<JobHistoryBean>> ceilingEntry = mOrderedJobs.ceilingEntry(mDateTime.addMillis(1L));

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Current time %1$tF %1$tT and its count [%2$s] are being reset to null/0",
          mDateTime.getCalendar(), mCurrentTimeCount));
    }

    DateTime prevDT = mDateTime;

    List<JobHistoryBean> jobs = null;

    // Cleared first, so a missing later time leaves mDateTime null and ends iteration.
    mDateTime = null;
    mCurrentTimeCount = 0;

    if (ceilingEntry == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("No more jobs after %1$tF %1$tT", prevDT.getCalendar()));
      }
    } else {

      mDateTime = ceilingEntry.getKey();
      jobs = ceilingEntry.getValue();

      Integer totalByDate = mTotalsByDate.get(mDateTime);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("NEW: Current count [%s], jobs available count [%s], jobs total count [%s] for %4$tF %4$tT.",
            mCurrentTimeCount, jobs.size(), totalByDate, mDateTime.getCalendar()));
      }

    }

    return jobs;

  }

  /**
   * Returns the next locked candidate.
   */

  public JobHistoryBean next() {

    if (mNext == null) {
      throw new NoSuchElementException("Called next() without calling hasNext()");
    } else {

      JobHistoryBean retVal = mNext;

      // Cleared so the next hasNext locks a fresh candidate.
      mNext = null;

      return retVal;
    }
  }



}
