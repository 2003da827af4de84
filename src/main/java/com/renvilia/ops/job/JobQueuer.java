/*
 * Runs one scheduling pass each time doRun is called. The pass recovers runs that stopped sending
 * heartbeats or were never picked up. It writes each enabled job's upcoming schedule into job
 * history rows. It flips ready and conflicted rows as conflicting jobs start and stop. Through
 * recoverJobs, it also chain-processes finished runs and resubmits failed runs that still have
 * retries. Each stage that writes only works after acquireSpawnLock, or the SpawnLocker in
 * queueJobs, succeeds, and then it commits or rolls back; events go to the dispatcher's
 * dispatchOnCommit. The countdown latch is released after the first pass so whoever waits on it
 * starts only after one complete pass.
 */
package com.renvilia.ops.job;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Database.DateManipulation;
import com.renvilia.jdk.db.Database.NoDataFoundException;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.sqlserver.SQLServerDatabase;
import com.renvilia.jdk.lang.DateFormat.ParseException;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.lang.Time;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.jdk.util.ThrowableUtil;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobChainBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobHistoryErrorBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.job.JobConflictManager.JobConflictException;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.licence.KeyClient;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.ops.schedule.Schedule;
import com.renvilia.ops.stats.RuntimeStatistics;
import com.renvilia.suite.action.ValidationException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class schedules the future execution of jobs. Do not call this externally.
 */
public class JobQueuer extends AbstractJobRunnable {
    /**
     * After every 100th job in queueJobs the lock is released with a rollback, and the next job
     * must re-acquire it through ensureLocked, so other holders get a chance between batches.
     */
    private static final int MAX_JOBS_PROCESSED_PER_SPAWN_LOCK = 100;

    /**
     * Logger instance.
     */
    private static final Logger LOGGER = Logger.get();

    /**
     * This class' prefix for stats
     */
    private static final String PREFIX = JobQueuer.class.getSimpleName();

    /**
     * The parameter that specifies how long the JobQueuer waits for a heart beat before marking the job as DIED.
     */
    public static final String WAIT_FOR_HEARTBEAT_SECONDS_KEY = "jobHeartbeatWaitTimeSeconds";

    /**
     * The countDownLatch that is used to track the first synchronized iteration of the queuer so the jobRunner can be
     * properly started up.
     */
    private CountDownLatch mLatch;

    /**
     * The set containing the failures that should be ignored for the resubmission of a failed history record.
     */
    //@formatter:off
    private static final Set<JobHistoryBean.Status> FAILURE_RETRY_IGNORE_STATES =
                                                   EnumSet.of(JobHistoryBean.Status.CONFLICT_MISSED,
                                                              JobHistoryBean.Status.CHAIN_SKIPPED,
                                                              JobHistoryBean.Status.MISSED,
                                                              JobHistoryBean.Status.OVERLAPPED);
    //@formatter:on

    /**
     * The sole purpose of this class is scheduling jobs and recovering runs that have died or were abandoned.
     */
    public JobQueuer(SchedulerStarter starter, KeyClient keyClient, CountDownLatch latch) {
        super(starter, keyClient);
        mLatch = latch;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Order matters: recovery runs before queuing so stale READY or RUNNING rows are closed before
     * new ones are generated, and conflicts are settled last against the freshly queued rows.
     */
    @Override
    protected void doRun(Connection conn) throws Exception {
        recoverJobs();
        queueJobs(conn);
        handleConflicts(conn);
        // While the latch still reads 1, this is the first pass, so recovery runs again to also
        // catch rows that queuing and conflict handling just produced, before the waiting side is
        // released.
        if (mLatch.getCount() == 1) {
            recoverJobs();
        }
        // After the first countDown the count stays at 0, so later passes skip the extra recovery
        // and the countDown is a no-op.
        mLatch.countDown();
        sleep();
    }

    @Override
    protected void awaitCompletion(long wait, TimeUnit timeUnit) {
        // JobQueuer has no tasks to wait on, so nothing is done here.
    }

    /**
     * This handles resolving job conflicts to make sure only jobs that are allowed to run, will run.
     */
    protected void handleConflicts(Connection conn) throws Exception {
        String stats = "handleConflicts";
        long start = System.currentTimeMillis();
        // Nothing is read or changed unless the spawn lock is held; without it the pass only
        // records timing statistics.
        if (acquireSpawnLock(conn)) {
            JobConflictManager conflictManager = new JobConflictManager();
            // Only rows in READY or CONFLICTED status with no running host are returned, which
            // means runs not yet picked up.
            List<JobHistoryBean> conflictedOrReadyBeans = getConflictedOrReadyBeans();

            // The extra hasConflicted check lets previously CONFLICTED rows be released back to
            // READY even when the conflict manager no longer defines any conflicts.
            if (!conflictedOrReadyBeans.isEmpty()
                    && (conflictManager.hasConflictsDefined() || hasConflicted(conflictedOrReadyBeans))) {
                // define the map to hold the conflicts running currently by job_id.
                Map<Long, JobHistoryBean> runningPotentialConflicts = getConflictsRunningByJob();
                // Each candidate is compared against the running map built once above, so a row
                // changed earlier in this loop does not affect later rows in the same pass.
                for (JobHistoryBean readyBean : conflictedOrReadyBeans) {
                    JobBean job = readyBean.getJob();
                    // The conflict set includes the job itself, so a READY row is also marked
                    // CONFLICTED while another run of the same job is RUNNING.
                    JobHistoryBean conflictRunning = getCurrentlyRunningConflict(conflictManager, job,
                            runningPotentialConflicts);
                    Event conflictStateChanged = null;
                    // Only two transitions occur: READY with a running conflict becomes
                    // CONFLICTED, and CONFLICTED with none becomes READY. Rows that are already in
                    // the right state produce no event and are not persisted.
                    if (readyBean.getStatus().equals(JobHistoryBean.Status.READY) && conflictRunning != null) {
                        readyBean.setStatus(JobHistoryBean.Status.CONFLICTED);
                        readyBean.setFailuresProcessed(Boolean.FALSE);
                        JobBean conflictJob = conflictRunning.getJob();
                        conflictStateChanged = new Event(Category.JOB, Level.INFO, String.format(
                                "[%s] job scheduled at [%2$tF %2$tT] is now conflicted by [%3$s] scheduled at [%4$tF %4$tT]",
                                job.getNickname(), readyBean.getScheduledTime().getCalendar(),
                                conflictJob.getNickname(), conflictRunning.getScheduledTime().getCalendar()));
                    } else if (readyBean.getStatus().equals(JobHistoryBean.Status.CONFLICTED) && conflictRunning == null) {
                        // The CONFLICTED_RECOVERY mode marks the row so that, if it is later
                        // recovered as abandoned, recoverJobHistory sets it to CONFLICT_MISSED
                        // rather than ABANDONED.
                        readyBean.setStatus(JobHistoryBean.Status.READY);
                        readyBean.setSubmissionMode(JobHistoryBean.SubmissionMode.CONFLICTED_RECOVERY);
                        readyBean.setFailuresProcessed(Boolean.FALSE);
                        //@formatter:off
                        conflictStateChanged = new Event(Category.JOB, Level.INFO,
                                String.format("Conflict state has changed for [%s] job scheduled at %2$tF %2$tT. Job is now being marked as [%3$s].",
                                        job.getNickname(), 
                                        readyBean.getScheduledTime().getCalendar(), 
                                        readyBean.getStatus().getDisplayName()));
                        //@formatter:on
                    }
                    // Persisting and dispatching happen only for rows whose state actually
                    // changed, which is what a non-null event signals.
                    if (conflictStateChanged != null) {
                        persistJobHistoryBean(readyBean);
                        getDispatcher().dispatchOnCommit(conflictStateChanged, readyBean.getJobId());
                    }
                }
            }
            // The commit runs whenever the lock was acquired, even if nothing changed, ending the
            // transaction that holds the lock.
            conn.commit();
        }
        RuntimeStatistics.track(PREFIX, start, stats);
    }

    /**
     * Returns true as soon as any bean is CONFLICTED; an empty list returns false, though the
     * caller already skips empty lists.
     */
    private boolean hasConflicted(List<JobHistoryBean> conflictedOrReadyBeans) {
        for (JobHistoryBean jobHistoryBean : conflictedOrReadyBeans) {
            if (jobHistoryBean.getStatus().equals(JobHistoryBean.Status.CONFLICTED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This will populate the job_history table for the jobs that need to be run set into the future per the schedule.
     */
    protected void queueJobs(Connection conn) throws Exception {
        String stats = "queueJobs";
        long start = System.currentTimeMillis();

        // The locker wraps the connection so that locking, committing and releasing can be
        // interleaved per job rather than holding one lock for the whole list.
        SpawnLocker spawnLocker = new SpawnLocker(conn);
        // When the first lock attempt fails, no jobs are loaded and only the timing is tracked.
        if (spawnLocker.ensureLocked()) {
            List<JobBean> jobs = getJobs();
            int jobPos = 0;
            for (JobBean job : jobs) {
                jobPos++;
                // Re-checked per job because the lock may have been released by the batch rollback
                // below; a job is skipped, not retried, if the lock cannot be re-acquired.
                if (spawnLocker.ensureLocked()) {
                    queueSingleJob(conn, spawnLocker, job);
                    spawnLocker.commitIfNeeded();
                    // With 250 jobs, the lock is released after jobs 100 and 200, and the final
                    // rollback after the loop releases it after job 250.
                    if (jobPos % MAX_JOBS_PROCESSED_PER_SPAWN_LOCK == 0) {
                        spawnLocker.rollbackToReleaseLock();
                    }
                }
            }
            // We rollback in order to release the lock.
            spawnLocker.rollbackToReleaseLock();
        }
        // Timing covers the whole pass, including jobs skipped for lack of the lock.
        RuntimeStatistics.track(PREFIX, start, stats);
    }

    /**
     * Queues the scheduled runs of a single job as an atomic unit of work for {@link #queueJobs(Connection)}.
     */
    void queueSingleJob(final Connection conn, final SpawnLocker spawnLocker, JobBean job) throws DBException,
            ParseException {
        long start = System.currentTimeMillis();
        // Looks at the latest RUNNING, CONFLICTED or READY row for the job, ordered by scheduled
        // time descending.
        JobHistoryBean runningBean = getRunningConflictedOrReadyBean(job);
        // Scheduling is skipped while a run is active or waiting, except for LAST recovery jobs
        // with a READY row, which still get later slots generated so the older READY row can be
        // superseded.
        if (runningBean == null || (runningBean.getJob().getRecoveryType().equals(JobBean.RecoveryType.LAST)
                && runningBean.getStatus().equals(JobHistoryBean.Status.READY))) {
            DateTime now = getCurrentDateTime();
            // The last terminal-state run, if any, anchors where schedule generation resumes.
            JobHistoryBean lastBean = getLastTerminalStateBean(job);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Last job run for " + job.getNickname() + " is " + lastBean);
            }

            // Example: with no terminal run and no active run, the anchor is the latest scheduled
            // time in job history; if that is also absent, it is one minute before the earliest
            // non-disabled state; if none exists either, it is now.
            DateTime lastCompletionTime = getScheduleStartTime(runningBean, now, lastBean, job);
            // Make sure we put a buffer on the end time.
            //@formatter:off
            List<JobStateBean> jobStates = getJobStateBeansBetween(job,
                                                                   lastCompletionTime,
                                                                   now.addMinutes(1));
            //@formatter:on

            Schedule schedule = getSchedule(job, jobStates, lastCompletionTime,
                    lastBean == null && runningBean != null ? runningBean : lastBean, now);
            // Each scheduled time maps to the status the new row should start in, for example
            // READY for a firing still to come, or MISSED or OVERLAPPED as decided by the
            // Schedule.
            Map<DateTime, JobHistoryBean.Status> schedMap = schedule.getSchedule();
            Iterator<Entry<DateTime, JobHistoryBean.Status>> iter = schedMap.entrySet().iterator();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Schedule found for " + job.getNickname() + " is " + schedMap);
            }

            // The labelled block only scopes the per-iteration timing; nothing breaks out of it.
            iterate: {
                long iterStart = System.currentTimeMillis();
                while (iter.hasNext()) {
                    Entry<DateTime, JobHistoryBean.Status> entry = iter.next();
                    try {
                        // Throws OneTimeRunAlreadySubmittedException when the slot is already
                        // taken by an ad hoc run or by more than one row, so the catch below
                        // reports it and the loop continues with the next slot.
                        JobHistoryBean jobHistory = getScheduledJob(job, entry.getKey());
                        if (jobHistory == null) {
                            // A slot normally yields one row with ordinal 0, but stored
                            // configurations for the same job and time can require several rows,
                            // one per ordinal.
                            List<Long> ordinals = loadOrdinals(job, entry.getKey());
                            for (Long ordinal : ordinals) {
                                handleEvents(job, entry, ordinal);
                                JobHistoryBean newOne = new JobHistoryBean();
                                newOne.setJob(job);
                                newOne.setScheduledTime(entry.getKey());
                                newOne.setStatus(entry.getValue());
                                newOne.setRuntimeOrdinal(ordinal);
                                // Rows created already MISSED, OVERLAPPED, CHAIN_SKIPPED or
                                // CONFLICT_MISSED are stored with failures processed set to true,
                                // so the retry query, which only selects unprocessed rows, never
                                // picks them up.
                                newOne.setFailuresProcessed(FAILURE_RETRY_IGNORE_STATES.contains(entry.getValue()));
                                persistMissingJobHistoryRecord(newOne);
                            }
                            // Marks the locker as having changes once per slot, after all ordinals
                            // for the slot were persisted, so the commit that follows the job
                            // includes them.
                            spawnLocker.setChanged();
                        } else if (!jobHistory.getAdHoc()) {
                            boolean changed = false;
                            // Only scheduled, non-chained rows are revisited; rows created by a
                            // chain keep their state regardless of the schedule.
                            if (jobHistory.getChainedFromId() == null) {
                                // make ready if skipped
                                if (jobHistory.getStatus().equals(JobHistoryBean.Status.CHAIN_SKIPPED)
                                        && entry.getValue().equals(JobHistoryBean.Status.READY)) {
                                    // A row skipped by a chain but now firing by the schedule is
                                    // reopened: its submission mode and chain children are cleared
                                    // so it runs as a plain scheduled run.
                                    jobHistory.setStatus(JobHistoryBean.Status.READY);
                                    jobHistory.setSubmissionMode(null);
                                    // The chain children set while the job was chain skipped no longer apply.
                                    jobHistory.setJobHistoryChainBeanChildrenByJobHistoryId(null);
                                    jobHistory.setFailuresProcessed(Boolean.FALSE);
                                    changed = true;
                                } else if (jobHistory.getStatus().equals(JobHistoryBean.Status.READY)
                                        && entry.getValue().equals(JobHistoryBean.Status.MISSED)) {
                                    // recover it.
                                    recoverJobHistory(0, conn, jobHistory, job);
                                    // Recovery here passes 0 heartbeat seconds, because a READY
                                    // row is never RUNNING at the time it is decided, so the
                                    // abandoned message, which shows pickup buffer minutes, is
                                    // used instead.
                                    spawnLocker.setChanged();
                                }
                                // notify it
                                if (changed) {
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug("Persisting change for " + job.getNickname() + " of " + jobHistory);
                                    }
                                    // Persisting is gated on the changed flag, which is only set
                                    // by the CHAIN_SKIPPED to READY case, so the event text always
                                    // names CHAIN_SKIPPED as the former status.
                                    persistMissingJobHistoryRecord(jobHistory);
                                    //@formatter:off
                                    Event event = new Event(Category.JOB, Level.INFO, 
                                            String.format("Job [%s] was [%s] but meets a firing schedule for %3$tF %3$tT and is now being marked as [%4$s].",
                                                job.getNickname(), 
                                                JobHistoryBean.Status.CHAIN_SKIPPED.getDisplayName(),
                                                jobHistory.getScheduledTime().getCalendar(), 
                                                jobHistory.getStatus().getDisplayName()));
                                    //@formatter:on
                                    getDispatcher().dispatchOnCommit(event, jobHistory.getJobId());
                                    spawnLocker.setChanged();
                                }
                            }
                        }
                    } catch (OneTimeRunAlreadySubmittedException e) {
                        // The conflicting slot is reported at INFO level and left untouched; no
                        // history row is created for it.
                        Event event = new Event(Category.JOB, Level.INFO,
                                String.format(
                                        "Job [%s] was scheduled to run at %2$tF %2$tT, but a one-time run or a chain was submitted that takes priority.",
                                        job.getNickname(), entry.getKey().getCalendar()));
                        getDispatcher().dispatchOnCommit(event, job.getPrimaryKeyId());
                    }
                }
                RuntimeStatistics.track(PREFIX, iterStart, "queueJobsIterate");
            }
        }
        RuntimeStatistics.track(PREFIX, start, "queueSingleJob");
    }

    //@formatter:off
    private static final ReadStmtDefinition GET_ORDINALS_FOR_JOB_HISTORY_CONFIG_BY_JOB_ID_AND_SCHEDULED_TIME = new ReadStmtDefinition(
            "select distinct RUNTIME_ORDINAL from $px$JOB_HISTORY_CONFIG where JOB_ID = ? and SCHEDULED_TIME = ? order by RUNTIME_ORDINAL",
            DBType.LONG, DBType.DATETIME);
    //@formatter:on

    /**
     * While most cases yield only 0 as the runtime ordinal, in the case of a missing job, there is a configuration to
     * consider. {@link JobHistoryConfigBean} is how multiple job execution configurations are tracked. This method loads
     * the configurations or a default list if there isn't one for the supplied scheduled time.
     * 
     */
    protected List<Long> loadOrdinals(JobBean job, DateTime scheduledTime) throws DBException {
        List<Long> retVal = new ArrayList<Long>();
        for (Row row : ThreadContext.get().executeQueryDisconnected(
                GET_ORDINALS_FOR_JOB_HISTORY_CONFIG_BY_JOB_ID_AND_SCHEDULED_TIME, job.getPrimaryKeyId(), scheduledTime)) {
            // The query returns distinct ordinals in ascending order, so duplicates across
            // configuration rows produce one history row each.
            retVal.add(row.getLong(0));
        }
        // Without any stored configuration for this job and time, a single default ordinal 0 is
        // used, so every new slot produces at least one row.
        if (retVal.isEmpty()) {
            retVal.add(0L);
        }
        return retVal;
    }

    /**
     * This method determines the break-off date when scanning for new job_history records to generate. This is the
     * scheduled time of the last terminal or running record, else the MAX(job_history.scheduled_time), else a minute
     * before the earliest non-disabled job state, else now.
     */
    private DateTime getScheduleStartTime(JobHistoryBean runningBean, DateTime now, JobHistoryBean lastBean, JobBean job)
            throws DBException {
        String stats = "getScheduleStartTime";
        long start = System.currentTimeMillis();
        try {
            // A terminal run takes precedence over a running one; the running bean is only the
            // anchor when no terminal run exists.
            if (lastBean == null) {
                // Non-started state, return the last history time, the first non-disabled state date or NOW.
                if (runningBean == null) {
                    DateTime lastHistoryTime = getLastHistoryTime(job);
                    if (lastHistoryTime == null) {
                        DateTime earliestNonDisabledState = getEarliestNonDisabledState(job);
                        // Subtracting one minute places the anchor just before the first state's
                        // effective time, so a firing exactly at that moment can still be
                        // generated.
                        return earliestNonDisabledState == null ? now : earliestNonDisabledState.addMinutes(-1);
                    }
                    return lastHistoryTime;
                }

                return runningBean.getScheduledTime();
            }

            return lastBean.getScheduledTime();
        } finally {
            RuntimeStatistics.track(PREFIX, start, stats);
        }
    }

    //@formatter:off
    private static final ReadStmtDefinition GET_LAST_HISTORY_TIME_DEF = new ReadStmtDefinition(
            "SELECT MAX(" + JobHistoryBean.Columns.SCHEDULED_TIME + ") "
           +" from $px$JOB_HISTORY JOB_HISTORY " 
           +" WHERE " + JobHistoryBean.Columns.JOB_ID + " = ?",
            DBType.LONG);
    //@formatter:on 

    /**
     * find the latest index job history record
     * 
     * @throws DBException
     */
    private DateTime getLastHistoryTime(JobBean job) throws DBException {
        // MAX yields one row even for a job with no history, so the empty-list check alone does
        // not decide the null case; the value read from the row may be empty.
        Connection conn = ThreadContext.get();
        List<Row> rows = conn.executeQueryDisconnected(GET_LAST_HISTORY_TIME_DEF, job.getPrimaryKeyId());
        return rows.isEmpty() ? null : rows.get(0).getDateTime(0);
    }

    private static ReadStmtDefinition sFirstNonDisabledStateDef;

    /**
     * Find the earliest non-disabled state for a job.
     * 
     * @throws DBException
     */
    private DateTime getEarliestNonDisabledState(JobBean job) throws DBException {
        // The statement is built on first use because the capped SQL depends on the configured
        // database, and is then kept for later calls.
        if (sFirstNonDisabledStateDef == null) {
            //@formatter:off
            String sql = Constant.getDatabase().getCappedSQL(
                      "select JOB_STATE.JOB_STATE_ID, JOB_STATE.CUSTOM_CALENDAR_ID, JOB_STATE.EFFECTIVE_DATE, JOB_STATE.END_DATE, JOB_STATE.JOB_ID, JOB_STATE.JOB_STATUS, JOB_STATE.SCHEDULE, JOB_STATE.REVISION ",
                      " from $px$JOB_STATE JOB_STATE ",
                      " where JOB_ID = ? and JOB_STATUS != ?", 
                   "order by EFFECTIVE_DATE asc",
                    1);
            sFirstNonDisabledStateDef =
                    new ReadStmtDefinition(sql, DBType.LONG, DBType.STRING);
            //@formatter:on
        }

        // The query limits the result to one row and sorts by effective date ascending, so the
        // first bean is the earliest state that is not DISABLED.
        List<JobStateBean> beans = JobStateBean.getJobStateBeanRows(sFirstNonDisabledStateDef, job.getPrimaryKeyId(),
                JobStateBean.JobStatus.DISABLED);
        return beans.isEmpty() ? null : beans.get(0).getEffectiveDate();
    }

    /**
     * gets a map of the currently running conflicting jobs
     */
    private Map<Long, JobHistoryBean> getConflictsRunningByJob() throws DBException {
        String stats = "getConflictsRunningByJob";
        long start = System.currentTimeMillis();
        // getJobsRunning comes from the parent class; its rows are keyed by job id below.
        List<JobHistoryBean> conflictsRunning = getJobsRunning();
        Map<Long, JobHistoryBean> map = new HashMap<Long, JobHistoryBean>();
        for (JobHistoryBean jobHistoryBean : conflictsRunning) {
            // If one job has several running rows, the later one in the list replaces the earlier
            // one, so only one running bean per job is kept.
            map.put(jobHistoryBean.getJobId(), jobHistoryBean);
        }
        RuntimeStatistics.track(PREFIX, start, stats);
        return map;
    }

    /**
     * Checks to see if a given running conflict is currently running for another job
     * 
     * @param conflictManager
     *            conflictManager used to generate the complete conflict table
     * @param job
     *            the job for which we are checking it's associated and potential conflicts.
     * @param runningJobs
     *            the running jobs that are potential conflicts for the supplied job
     * @return the first JobHistoryBean found running currently for a conflict of the supplied job.
     */
    JobHistoryBean getCurrentlyRunningConflict(JobConflictManager conflictManager, JobBean job,
            Map<Long, JobHistoryBean> runningJobs) throws DBException, JobConflictException {
        String stats = "getCurrentlyRunningConflict";
        long start = System.currentTimeMillis();

        // The returned set holds every job that conflicts with this one plus the job itself.
        Set<Long> jobIds = conflictManager.getConflictsIncludingSelf(job.getPrimaryKeyId());
        Iterator<Long> jobsIter = jobIds.iterator();
        JobHistoryBean conflictedBean = null;
        // Stops at the first id with a running row; which one is returned when several conflicts
        // run depends on the iteration order of the set.
        while (conflictedBean == null && jobsIter.hasNext()) {
            Long jobId = jobsIter.next();
            conflictedBean = runningJobs.get(jobId);
        }
        RuntimeStatistics.track(PREFIX, start, stats);
        return conflictedBean;
    }

    /**
     * This should cause an event we want to make available to the listeners.
     */
    void handleEvents(JobBean job, Entry<DateTime, JobHistoryBean.Status> entry, Long ordinal) {
        //@formatter:off
        String msg = String.format("Queuing record for [%s] job scheduled at %2$tF %2$tT with ordinal %3$s and status %4$s.",
                                   job.getNickname(),
                                   entry.getKey().getCalendar(),
                                   ordinal,
                                   entry.getValue().getDisplayName());
        //@formatter:on
        Level level =
                entry.getValue().equals(JobHistoryBean.Status.OVERLAPPED)
                        || entry.getValue().equals(JobHistoryBean.Status.MISSED) ? Level.WARNING : Level.TRACE;
        // OVERLAPPED and MISSED slots are raised as warnings, while normal queuing stays at trace
        // level.
        Event event = new Event(Category.JOB_QUEUER, level, msg);
        getDispatcher().dispatchOnCommit(event, job.getPrimaryKeyId());
    }

    //@formatter:off
    private static final ReadStmtDefinition JOB_HISTORY_BY_RANGE = new ReadStmtDefinition(
              "select JOB_HISTORY.JOB_HISTORY_ID, JOB_HISTORY.AD_HOC, JOB_HISTORY.AUTO_RETRY_COUNT, JOB_HISTORY.CHAINED_FROM_ID, JOB_HISTORY.CHAIN_PROCESSED, JOB_HISTORY.END_TIME, JOB_HISTORY.FAILURES_PROCESSED, JOB_HISTORY.HEARTBEAT_TIME, JOB_HISTORY.JOB_ID, JOB_HISTORY.PICKUP_TIME, JOB_HISTORY.RESUBMISSION, JOB_HISTORY.RESUBMITTED_TO_ID, JOB_HISTORY.RUNNING_HOST, JOB_HISTORY.RUNTIME_ORDINAL, JOB_HISTORY.SCHEDULED_TIME, JOB_HISTORY.STATUS, JOB_HISTORY.SUBMISSION_MODE, JOB_HISTORY.REVISION "
                + " from $px$JOB_HISTORY JOB_HISTORY "
                + " where JOB_ID = ?"
                    + " and SCHEDULED_TIME between ? and ?",
               DBType.LONG, DBType.DATETIME, DBType.DATETIME);
    //@formatter:on

    List<JobHistoryBean> getRangeOfHistory(JobBean job, DateTime previousDateTime, DateTime endDate)
            throws DBException {
        // BETWEEN includes both ends, so rows scheduled exactly at either bound are returned.
        return JobHistoryBean.getJobHistoryBeanRows(JOB_HISTORY_BY_RANGE, job.getPrimaryKeyId(), previousDateTime,
                endDate);
    }

    /* ******************* Database integration helper methods: ****************************** */

    /**
     * Queues a {@link JobHistoryBean}
     */
    protected void persistMissingJobHistoryRecord(JobHistoryBean missingJobHistoryBean) throws DBException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Queuing on " + SchedulerStarter.getHostNameSafely(true) + "\t" + missingJobHistoryBean);
        }
        // The bean persists itself; this method exists so that the write can be overridden along
        // with its debug logging.
        missingJobHistoryBean.persist();
    }

    //@formatter:off
    private static final ReadStmtDefinition GET_JOB_HISTORY_BY_JOB_ID_AND_SCHEDULED_TIME = 
        new ReadStmtDefinition(
               "select JOB_HISTORY.JOB_HISTORY_ID, JOB_HISTORY.AD_HOC, JOB_HISTORY.AUTO_RETRY_COUNT, JOB_HISTORY.CHAINED_FROM_ID, JOB_HISTORY.CHAIN_PROCESSED, JOB_HISTORY.END_TIME, JOB_HISTORY.FAILURES_PROCESSED, JOB_HISTORY.HEARTBEAT_TIME, JOB_HISTORY.JOB_ID, JOB_HISTORY.PICKUP_TIME, JOB_HISTORY.RESUBMISSION, JOB_HISTORY.RESUBMITTED_TO_ID, JOB_HISTORY.RUNNING_HOST, JOB_HISTORY.RUNTIME_ORDINAL, JOB_HISTORY.SCHEDULED_TIME, JOB_HISTORY.STATUS, JOB_HISTORY.SUBMISSION_MODE, JOB_HISTORY.REVISION "
                + " from $px$JOB_HISTORY JOB_HISTORY "
                + " where JOB_ID = ?"
                    + " and SCHEDULED_TIME = ? ",   
                new DBType[]{DBType.LONG, DBType.DATETIME},
                    JobHistoryBean.RETURN_TYPES,
                    JobHistoryBean.COLUMNS);
    //@formatter:on

    /**
     * Gets a {@link JobHistoryBean} by {@link JobBean} and {@link DateTime} for job, time uniqueness. Throws if more
     * than one record exists or the existing record is ad hoc.
     */
    protected JobHistoryBean getScheduledJob(JobBean job, DateTime dateTime) throws DBException,
            OneTimeRunAlreadySubmittedException {
        // All rows for the job at this exact scheduled time are read, whatever their status or
        // ordinal.
        List<JobHistoryBean> rows =
                JobHistoryBean.getJobHistoryBeanRows(GET_JOB_HISTORY_BY_JOB_ID_AND_SCHEDULED_TIME,
                        job.getPrimaryKeyId(), dateTime);
        // More than one row means several ordinals or an extra submission already occupy the slot,
        // which is treated the same as an ad hoc run.
        if (rows.size() > 1) {
            throw new OneTimeRunAlreadySubmittedException();
        } else if (rows.size() == 1) {
            JobHistoryBean retVal = rows.get(0);
            // An ad hoc run at the same time takes priority over the schedule, so the caller must
            // not modify or duplicate it.
            if (retVal.getAdHoc()) {
                throw new OneTimeRunAlreadySubmittedException();
            }
            return retVal;
        }
        return null;
    }

    /**
     * Carries no message or data; it only signals the skip condition from getScheduledJob to
     * queueSingleJob's catch.
     */
    private static final class OneTimeRunAlreadySubmittedException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Builds the {@link Schedule} for a job from its {@link JobStateBean} collection between the last completion time
     * and the end time.
     * 
     */
    protected Schedule getSchedule(JobBean job, List<JobStateBean> dbStates, DateTime lastCompletionTime,
            JobHistoryBean lastBean, DateTime endTime) throws DBException, ParseException {
        String stats = "getSchedule";
        long start = System.currentTimeMillis();
        // The job's recovery type is passed separately so the Schedule can decide how missed
        // firings between the last completion and the end time are labelled.
        Schedule schedule = new Schedule(job, dbStates, endTime, lastCompletionTime, lastBean, job.getRecoveryType());
        RuntimeStatistics.track(PREFIX, start, stats);
        return schedule;
    }

    //@formatter:off
    private static final ReadStmtDefinition JOBS_ENABLED_AT_LEAST_ONCE_DEF = new ReadStmtDefinition(
            "SELECT j.* FROM $px$JOB j "
          + "WHERE EXISTS (SELECT NULL FROM $px$JOB_STATE js "
                      + "WHERE j.JOB_ID = js.JOB_ID AND JOB_STATUS = ?)",
                    DBType.STRING);
    //@formatter:on

    /**
     * The method pulls the active {@link JobBean} beans for scheduling.
     * 
     */
    protected List<JobBean> getJobs() throws DBException {
        String stats = "getJobs";
        long start = System.currentTimeMillis();
        try {
            // A job qualifies if any of its state rows is ENABLED, regardless of dates, so jobs
            // whose enabled period is over are still scheduled and left to the state window to
            // rule out firings.
            return JobBean.getJobBeanRows(JOBS_ENABLED_AT_LEAST_ONCE_DEF, JobStateBean.JobStatus.ENABLED.name());
        } finally {
            RuntimeStatistics.track(PREFIX, start, stats);
        }
    }

    /**
     * Built lazily in getRunningConflictedOrReadyBean because the capped SQL depends on the
     * configured database.
     */
    private static ReadStmtDefinition sRunningJobDef;

    protected JobHistoryBean getRunningConflictedOrReadyBean(JobBean job) throws DBException {
        String stats = "getRunningConflictedOrReadyBean";
        long start = System.currentTimeMillis();
        try {
            // The SQL is capped to one row and sorted by scheduled time descending, so the latest
            // matching row is returned.
            if (sRunningJobDef == null) {
                //@formatter:off
                String sql = Constant.getDatabase().getCappedSQL(
                      "select JOB_HISTORY.JOB_HISTORY_ID, JOB_HISTORY.AD_HOC, JOB_HISTORY.AUTO_RETRY_COUNT, JOB_HISTORY.CHAINED_FROM_ID, JOB_HISTORY.CHAIN_PROCESSED, JOB_HISTORY.END_TIME, JOB_HISTORY.FAILURES_PROCESSED, JOB_HISTORY.HEARTBEAT_TIME, JOB_HISTORY.JOB_ID, JOB_HISTORY.PICKUP_TIME, JOB_HISTORY.RESUBMISSION, JOB_HISTORY.RESUBMITTED_TO_ID, JOB_HISTORY.RUNNING_HOST, JOB_HISTORY.RUNTIME_ORDINAL, JOB_HISTORY.SCHEDULED_TIME, JOB_HISTORY.STATUS, JOB_HISTORY.SUBMISSION_MODE, JOB_HISTORY.REVISION ",
                      " from $px$JOB_HISTORY JOB_HISTORY ",
                      " where JOB_ID = ? and STATUS in (?, ?, ?)", 
                      "order by SCHEDULED_TIME desc",
                       1);
                sRunningJobDef =
                            new ReadStmtDefinition(sql, DBType.LONG, DBType.STRING, DBType.STRING, DBType.STRING);
                //@formatter:on
            }
            // Status values are bound as parameters in the order RUNNING, CONFLICTED, READY,
            // matching the three STRING placeholders.
            JobHistoryBean singleJobHistoryBean =
                    JobHistoryBean.getSingleJobHistoryBean(sRunningJobDef, job.getPrimaryKeyId(),
                            JobHistoryBean.Status.RUNNING, JobHistoryBean.Status.CONFLICTED,
                            JobHistoryBean.Status.READY);
            LOGGER.debug("getRunningOrReadyBean is " + singleJobHistoryBean);
            return singleJobHistoryBean;
        } catch (NoDataFoundException e) {
            // No matching row means the job has nothing active or pending, which queueSingleJob
            // treats as free to schedule.
            return null;
        } finally {
            RuntimeStatistics.track(PREFIX, start, stats);
        }
    }

    //@formatter:off
    private static final ReadStmtDefinition READY_OR_CONFLICTED_JOBS_DEF = new ReadStmtDefinition(
            "select JOB_HISTORY.JOB_HISTORY_ID, JOB_HISTORY.AD_HOC, JOB_HISTORY.AUTO_RETRY_COUNT, JOB_HISTORY.CHAINED_FROM_ID, JOB_HISTORY.CHAIN_PROCESSED, JOB_HISTORY.END_TIME, JOB_HISTORY.FAILURES_PROCESSED, JOB_HISTORY.HEARTBEAT_TIME, JOB_HISTORY.JOB_ID, JOB_HISTORY.PICKUP_TIME, JOB_HISTORY.RESUBMISSION, JOB_HISTORY.RESUBMITTED_TO_ID, JOB_HISTORY.RUNNING_HOST, JOB_HISTORY.RUNTIME_ORDINAL, JOB_HISTORY.SCHEDULED_TIME, JOB_HISTORY.STATUS, JOB_HISTORY.SUBMISSION_MODE, JOB_HISTORY.REVISION "
                + " from $px$JOB_HISTORY JOB_HISTORY "
                + " where STATUS in (?, ?)"
                  + " and RUNNING_HOST is null",
            DBType.STRING, DBType.STRING);
    //@formatter:on

    protected List<JobHistoryBean> getConflictedOrReadyBeans() throws DBException {
        // CONFLICTED is bound first and READY second; the order does not matter for an IN list.
        List<JobHistoryBean> beans =
                JobHistoryBean.getJobHistoryBeanRows(READY_OR_CONFLICTED_JOBS_DEF, JobHistoryBean.Status.CONFLICTED,
                        JobHistoryBean.Status.READY);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("getConflictedOrReadyBeans is " + beans);
        }
        return beans;
    }

    //@formatter:off
    private static final ReadStmtDefinition GET_JOB_STATES_BETWEEN = new ReadStmtDefinition(
            "select JOB_STATE.JOB_STATE_ID, JOB_STATE.CUSTOM_CALENDAR_ID, JOB_STATE.EFFECTIVE_DATE, JOB_STATE.END_DATE, JOB_STATE.JOB_ID, JOB_STATE.JOB_STATUS, JOB_STATE.SCHEDULE, JOB_STATE.REVISION "
                + " from $px$JOB_STATE JOB_STATE "
                + " where JOB_ID = ?"
                    + " and END_DATE >= ?"
                    + " and EFFECTIVE_DATE <= ?"
                    + " order by EFFECTIVE_DATE", 
                    new DBType[]{DBType.LONG, DBType.DATETIME, DBType.DATETIME},
                    JobStateBean.RETURN_TYPES);
    //@formatter:on

    static ReadStmtDefinition sGetRecoveryCandidateJobsReadyDef;
    /**
     * Stored as the exception class on recovery error records so they can be told apart from
     * errors raised by the run itself.
     */
    static final String JOB_RECOVERY_EXCEPTION = "com.renvilia.ops.job.JobRecoveryException";
    /**
     * Placeholders by index: 1 nickname, 2 scheduled time, 3 prior status, 4 buffer minutes, 6 new
     * status; argument 5 is supplied but not referenced here.
     */
    static final String ABANDONED_RECOVERY_MESSAGE =
            "Job [%s] scheduled for %2$tF %2$tT has been in %3$s status for at least %4$s minutes (configured pickup "
                    + "buffer minutes) without being spawned. Marking job as %6$s.";
    /**
     * Uses the same argument list as the abandoned message, with 4 as heartbeat seconds and 5 as
     * the column whose staleness triggered recovery.
     */
    static final String DIED_RECOVERY_MESSAGE =
            "Job [%s] scheduled for %2$tF %2$tT has been in %3$s status for at least %4$s seconds without an update "
                    + "to the update column %5$s. Marking job as %6$s.";
    /**
     * Formatted with the nickname, the time from the heartbeat or scheduled column, and that
     * column's name.
     */
    static final String RECOVERY_FAILURE_MESSAGE =
            "Job recovery could not be executed for job [%s] with datetime at %2$tF %2$tT on column %3$s.";

    /**
     * The start of the last day that was bulk chain processed.
     */
    private DateTime mLastProcessedDate;

    /**
     * Returns states whose end date is on or after the start and whose effective date is on or
     * before the end, that is, every state overlapping the window, in effective-date order.
     */
    protected List<JobStateBean> getJobStateBeansBetween(JobBean job, DateTime startingTime, DateTime endTime)
            throws DBException {
        long start = System.currentTimeMillis();
        String stats = "getJobStateBeansBetween";
        try {
            return JobStateBean
                    .getJobStateBeanRows(GET_JOB_STATES_BETWEEN, job.getPrimaryKeyId(), startingTime, endTime);
        } finally {
            RuntimeStatistics.track(PREFIX, start, stats);
        }
    }

    /**
     * Recovers died and abandoned runs, then handles chaining and retries.
     * 
     * @throws Exception
     */
    protected void recoverJobs() throws Exception {
        String stats = "recoverJobs";
        long start = System.currentTimeMillis();
        // The cut-off is fixed once here so recovery compares heartbeats and pickup buffers
        // against the same instant.
        DateTime now = new DateTime();
        DateTime cutOffTime = now;
        // Chaining and retries run after recovery so runs just marked DIED or ABANDONED are picked
        // up by them in the same pass.
        recoverJobs(cutOffTime);
        handleChaining();
        handleRetries();
        RuntimeStatistics.track(PREFIX, start, stats);
    }

    /**
     * Wraps an enum name in quotes so it can be inlined as a SQL literal in the recovery query.
     */
    private static String singleQuote(String string) {
        return "'" + string + "'";
    }

    /**
     * Selects RUNNING rows with a heartbeat older than the heartbeat cut-off, plus READY or
     * CONFLICTED rows scheduled earlier than the cut-off minus the job's pickup buffer. Those rows
     * qualify only when the job's recovery type is none of ALL, LAST or CONFLICTED, or when it is
     * LAST and the row is not the job's latest scheduled time.
     */
    private void buildDefinitions() {
        String conflictedRecovery = singleQuote(JobBean.RecoveryType.CONFLICTED.toString());
        String allRecovery = singleQuote(JobBean.RecoveryType.ALL.toString());
        String lastRecovery = singleQuote(JobBean.RecoveryType.LAST.toString());
        String readyState = singleQuote(JobHistoryBean.Status.READY.toString());
        String conflictedState = singleQuote(JobHistoryBean.Status.CONFLICTED.toString());
        String runningState = singleQuote(JobHistoryBean.Status.RUNNING.toString());
        //@formatter:off
        String sql = 
                     "select JOB_HISTORY.JOB_HISTORY_ID, JOB_HISTORY.AD_HOC, JOB_HISTORY.AUTO_RETRY_COUNT, JOB_HISTORY.CHAINED_FROM_ID, JOB_HISTORY.CHAIN_PROCESSED, JOB_HISTORY.END_TIME, JOB_HISTORY.FAILURES_PROCESSED, JOB_HISTORY.HEARTBEAT_TIME, JOB_HISTORY.JOB_ID, JOB_HISTORY.PICKUP_TIME, JOB_HISTORY.RESUBMISSION, JOB_HISTORY.RESUBMITTED_TO_ID, JOB_HISTORY.RUNNING_HOST, JOB_HISTORY.RUNTIME_ORDINAL, JOB_HISTORY.SCHEDULED_TIME, JOB_HISTORY.STATUS, JOB_HISTORY.SUBMISSION_MODE, JOB_HISTORY.REVISION "
                    + " from $px$JOB_HISTORY JOB_HISTORY "
                    + " inner join $px$JOB j on JOB_HISTORY.JOB_ID = j.JOB_ID "
                    + " where (STATUS = " + runningState + " and HEARTBEAT_TIME < ? ) " + " OR"
                    + "(STATUS in (" + StringUtil.join(Arrays.asList(readyState, conflictedState), ",") + ")"
                         + " and SCHEDULED_TIME < " + Constant.getDatabase().getDateManipulationMinutesFunction("PICKUP_BUFFER_MINUTES", DateManipulation.SUBTRACT)
                         + " AND (j.RECOVERY_TYPE not in (" + StringUtil.join(Arrays.asList(allRecovery, lastRecovery, conflictedRecovery), ",") + ") " 
                                 + " OR (j.RECOVERY_TYPE = " + lastRecovery 
                                         + " AND JOB_HISTORY.SCHEDULED_TIME != (select max(JOB_HISTORY2.SCHEDULED_TIME) from $px$JOB_HISTORY JOB_HISTORY2 where JOB_HISTORY2.JOB_ID = JOB_HISTORY.JOB_ID)"
                                 + ")"
                        + " )"
                        + ")";
        // The two DATETIME parameters are supplied by getRecoverJobs as the heartbeat cut-off
        // first and the plain cut-off second.
        sGetRecoveryCandidateJobsReadyDef = 
                new ReadStmtDefinition(sql,
                                       new DBType[] {DBType.DATETIME, DBType.DATETIME},
                                       JobHistoryBean.RETURN_TYPES);
        //@formatter:on
    }

    void recoverJobs(DateTime cutOffTime) throws Exception {
        // The recovery query is built once, on the first call, and reused afterwards.
        if (sGetRecoveryCandidateJobsReadyDef == null) {
            buildDefinitions();
        }
        String stats = "recoverJobs";
        long start = System.currentTimeMillis();
        // determine cut off time based on settings
        int waitForHeartbeatSeconds = getIntParameter(WAIT_FOR_HEARTBEAT_SECONDS_KEY);
        // The heartbeat wait is never shorter than the sleep between passes, since a run cannot
        // report more often than it is checked. Example: wait 30 and sleep 60 give 60, plus 10
        // below gives 70 seconds.
        int sleep = getIntParameter("jobSleepTimeSeconds");
        waitForHeartbeatSeconds = Math.max(sleep, waitForHeartbeatSeconds);
        // add arbitrary time to wait
        waitForHeartbeatSeconds += 10;
        // Uses the thread's current connection, so the spawn lock and the commit or rollback below
        // apply to the same transaction as the recovered rows.
        Connection conn = ThreadContext.get();
        if (acquireSpawnLock(conn)) {
            // Each candidate is recovered on its own savepoint inside recoverJobHistory, so one
            // failed row does not undo the others.
            List<JobHistoryBean> jobHistoryBeans =
                    getRecoverJobs(sGetRecoveryCandidateJobsReadyDef, cutOffTime, waitForHeartbeatSeconds);
            for (JobHistoryBean bean : jobHistoryBeans) {
                JobBean job = bean.getJob();
                recoverJobHistory(waitForHeartbeatSeconds, conn, bean, job);
            }
            // Commits only when candidates existed; an empty result rolls back, which still ends
            // the locked transaction.
            if (!jobHistoryBeans.isEmpty()) {
                conn.commit();
            } else {
                conn.rollback();
            }
        }
        RuntimeStatistics.track(PREFIX, start, stats);
    }

    /**
     * Closes one stale run by re-reading it under a lock, choosing its final status from the
     * re-read state, and recording an error row and an event. A database failure rolls back only
     * this run's savepoint and raises a warning event instead.
     */
    private void recoverJobHistory(int waitForHeartbeatSeconds, Connection conn, JobHistoryBean bean, JobBean job)
            throws DBException {
        // Computed from the bean as loaded, before the re-read, and used to choose the message,
        // the time column and the event's secondary category.
        boolean died = bean.getStatus() == JobHistoryBean.Status.RUNNING;
        try {
            // create a save point (local transaction) needed for SQL Server
            conn.setSavepoint();
            // reread it
            bean.readLock();
            // The re-read status, not the loaded one, decides the transition, in case another
            // worker changed the row after the candidate query.
            JobHistoryBean.Status priorStatus = bean.getStatus();
            // RUNNING becomes DIED. CONFLICTED, or any row reopened through conflict recovery,
            // becomes CONFLICT_MISSED, and everything else, such as plain READY, becomes
            // ABANDONED.
            if (JobHistoryBean.Status.RUNNING.equals(priorStatus)) {
                bean.setStatus(JobHistoryBean.Status.DIED);
            } else if (JobHistoryBean.Status.CONFLICTED.equals(priorStatus)
                    || JobHistoryBean.SubmissionMode.CONFLICTED_RECOVERY.equals(bean.getSubmissionMode())) {
                // This is why handleConflicts tags released rows with CONFLICTED_RECOVERY: a
                // release that is later abandoned is still reported as a conflict miss.
                bean.setStatus(JobHistoryBean.Status.CONFLICT_MISSED);
            } else {
                bean.setStatus(JobHistoryBean.Status.ABANDONED);
            }
            bean.setEndTime(new DateTime());
            // New statuses outside FAILURE_STATES are marked as already processed, so only failure
            // outcomes stay visible to the retry query.
            if (!FAILURE_STATES.contains(bean.getStatus())) {
                bean.setFailuresProcessed(Boolean.TRUE);
            }
            // The error row ties the recovery message to the history record so it appears with
            // that run's errors.
            JobHistoryErrorBean error = new JobHistoryErrorBean();
            error.setJobHistory(bean);

            //@formatter:off
            String message = String.format(died 
                                             ? DIED_RECOVERY_MESSAGE 
                                             : ABANDONED_RECOVERY_MESSAGE, 
                                           job.getNickname(),
                                           bean.getScheduledTime().getCalendar(),
                                           priorStatus.getDisplayName(),
                                           died ? waitForHeartbeatSeconds : job.getPickupBufferMinutes(),
                                           died ? JobHistoryBean.Columns.HEARTBEAT_TIME : JobHistoryBean.Columns.SCHEDULED_TIME,
                                           bean.getStatus().getDisplayName());
            //@formatter:on

            error.setError(message);
            error.setExceptionMessage(message);
            error.setExceptionClass(JOB_RECOVERY_EXCEPTION);

            // The error is truncated before it is persisted, to fit the stored fields.
            truncateError(error);
            persistRecoveryError(error);

            Event event = new Event(Category.JOB_RECOVERY, Level.ERROR, message);
            event.setTargetEntityId(bean.getPrimaryKeyId());
            // Died runs are also tagged as run events, since they were executing rather than
            // waiting.
            if (died) {
                event.setSecondaryCategory(Category.JOB_RUN);
            }
            // The new status name is passed along with the job id, so listeners can react to the
            // specific recovery outcome.
            getDispatcher().dispatchOnCommit(event, bean.getStatus().name(), bean.getJobId());
        } catch (DBException e) {
            // if the recovery could not be persisted, throw out the state transition completely
            // by rolling back to the savepoint, and notify using an event.
            conn.rollbackToLastSavepoint();
            // For a died run the time reported is the last heartbeat, otherwise the scheduled
            // time, matching the column that made it a candidate.
            Event recoveryFailureEvent =
                    new Event(Category.JOB_RECOVERY, Level.WARNING, String.format(RECOVERY_FAILURE_MESSAGE,
                            job.getNickname(), died ? (bean.getHeartbeatTime().getCalendar()) : bean
                                    .getScheduledTime().getCalendar(), died ? JobHistoryBean.Columns.HEARTBEAT_TIME
                                    : JobHistoryBean.Columns.SCHEDULED_TIME));
            recoveryFailureEvent.addDetail("Error: " + ThrowableUtil.getStackTrace(e));
            getDispatcher().dispatchOnCommit(recoveryFailureEvent, bean.getJobId());
        }
    }

    //@formatter:off
    private static StatementDefinition.ReadStmtDefinition sGetChainingCandidatesDef = null;
    /**
     * Updates the chain processed flag for terminal rows within a time range whose job is not the
     * source of any chain; built with a SQL Server specific UPDATE ... FROM form when needed.
     */
    private static StatementDefinition.WriteStmtDefinition sUpdateUnchainedChainProcessedDef = null;
    /**
     * Updates the chain processed flag on every terminal row, used only when no chain exists at
     * all.
     */
    private static StatementDefinition.WriteStmtDefinition sUpdateAllChainProcessedDef = null;
    /**
     * Returns the earliest scheduled time among rows with the given chain processed flag; the
     * value is empty when no such row exists.
     */
    private static StatementDefinition.ReadStmtDefinition GET_MIN_MAX_DATE_DEF = 
            new StatementDefinition.ReadStmtDefinition("SELECT MIN(SCHEDULED_TIME) mn "
                                                      +"FROM $px$JOB_HISTORY " 
                                                      +"WHERE CHAIN_PROCESSED = ?", 
                                                       new DBType[]{DBType.BOOLEAN}, 
                                                       new DBType[]{DBType.DATETIME});
    
    //@formatter:on

    void handleChaining() throws Exception {
        // Marks terminal runs as chain processed. When chains exist, runs of jobs that are not
        // chain sources are bulk-marked one day at a time. Runs of chain-source jobs are handed to
        // the chain manager one at a time, each on its own savepoint.
        String stats = "handleChaining";
        long startMillis = System.currentTimeMillis();

        //@formatter:off
        List<Object> getChainDefParams = new ArrayList<>();
        // The boolean comes first, followed by every termination state in set order, matching the
        // placeholders in the candidate query.
        getChainDefParams.add(Boolean.FALSE);
        // The same set order is used for the placeholder count, so the parameter list and the IN
        // list stay the same length.
        Collections.addAll(getChainDefParams, TERMINATION_STATES.toArray());

        Connection conn = ThreadContext.get();
        // create the definitions if necessary
        if (sGetChainingCandidatesDef == null) {
            // One BOOLEAN for CHAIN_PROCESSED followed by one STRING per termination state.
            DBType[] types = new DBType[TERMINATION_STATES.size() + 1];
            Arrays.fill(types, DBType.STRING);
            types[0] = DBType.BOOLEAN;

            sGetChainingCandidatesDef =
                    new StatementDefinition.ReadStmtDefinition(
                             "select JOB_HISTORY.JOB_HISTORY_ID, JOB_HISTORY.AD_HOC, JOB_HISTORY.AUTO_RETRY_COUNT, JOB_HISTORY.CHAINED_FROM_ID, JOB_HISTORY.CHAIN_PROCESSED, JOB_HISTORY.END_TIME, JOB_HISTORY.FAILURES_PROCESSED, JOB_HISTORY.HEARTBEAT_TIME, JOB_HISTORY.JOB_ID, JOB_HISTORY.PICKUP_TIME, JOB_HISTORY.RESUBMISSION, JOB_HISTORY.RESUBMITTED_TO_ID, JOB_HISTORY.RUNNING_HOST, JOB_HISTORY.RUNTIME_ORDINAL, JOB_HISTORY.SCHEDULED_TIME, JOB_HISTORY.STATUS, JOB_HISTORY.SUBMISSION_MODE, JOB_HISTORY.REVISION "
                                 + " from $px$JOB_HISTORY JOB_HISTORY "
                                 + " where CHAIN_PROCESSED = ?"
                                 + " and STATUS in (" + StringUtil.join("?", ",", TERMINATION_STATES.size()) + ")",
                            types, JobHistoryBean.RETURN_TYPES);

            // Parameter order for the ranged update: new flag, range start, range end, current
            // flag, then the termination states.
            types = new DBType[TERMINATION_STATES.size() + 4];
            Arrays.fill(types, DBType.STRING);
            types[0] = DBType.BOOLEAN;
            types[1] = DBType.DATETIME;
            types[2] = DBType.DATETIME;
            types[3] = DBType.BOOLEAN;
            // SQL Server needs the aliased UPDATE ... FROM form so the NOT EXISTS subquery can
            // refer to the row being updated.
            if (conn.getDatabase() instanceof SQLServerDatabase) {
                //@formatter:off
                // SQLServer only code
                sUpdateUnchainedChainProcessedDef =
                        new StatementDefinition.WriteStmtDefinition(
                                   "UPDATE JH SET REVISION = REVISION + 1, CHAIN_PROCESSED = ?"   +
                                   " FROM $px$JOB_HISTORY JH"  +
                                   " WHERE SCHEDULED_TIME BETWEEN ? and ?" +
                                      " and CHAIN_PROCESSED = ?" +
                                      " AND NOT EXISTS (SELECT NULL FROM $px$JOB_CHAIN JC WHERE JC.SOURCE_JOB_ID = JH.JOB_ID)" +
                                      " AND STATUS IN (" + StringUtil.join("?", ",", TERMINATION_STATES.size()) + ")",
                                  types);
              // other database
              //@formatter:on
            } else {
                sUpdateUnchainedChainProcessedDef = new StatementDefinition.WriteStmtDefinition(
                //@formatter:off
                        "UPDATE $px$JOB_HISTORY JH SET REVISION = REVISION + 1, CHAIN_PROCESSED = ?"
                              + " WHERE SCHEDULED_TIME BETWEEN ? and ?"
                                 + " and CHAIN_PROCESSED = ?"
                                 + " AND NOT EXISTS (SELECT NULL FROM $px$JOB_CHAIN JC WHERE JC.SOURCE_JOB_ID = JH.JOB_ID)"
                                 + " AND STATUS IN (" + StringUtil.join("?", ",", TERMINATION_STATES.size()) + ")",
                        //@formatter:on
                        types);
            }

            // Parameter order for the all-rows update: new flag, current flag, then the
            // termination states.
            Connection.DBType[] allTypes = new Connection.DBType[TERMINATION_STATES.size() + 2];
            Arrays.fill(allTypes, Connection.DBType.STRING);
            allTypes[0] = Connection.DBType.BOOLEAN;
            allTypes[1] = Connection.DBType.BOOLEAN;

            //@formatter:off
            sUpdateAllChainProcessedDef =
                    new StatementDefinition.WriteStmtDefinition(
                            "UPDATE $px$JOB_HISTORY"
                            +" SET REVISION = REVISION + 1, CHAIN_PROCESSED = ?"
                            +" WHERE CHAIN_PROCESSED = ? AND STATUS IN (" + StringUtil.join("?", ",", TERMINATION_STATES.size()) + ")",
                            allTypes);
            //@formatter:on
        }
        // Like the other stages, chaining is skipped entirely when the spawn lock is not acquired.
        if (acquireSpawnLock(conn)) {
            long updateCount = 0;
            List<JobChainBean> jobChainBeans = JobChainBean.getAllJobChainBeanRows();
            // With no chains at all, no run can trigger anything, so every terminal row is marked
            // processed in one statement without per-row work.
            if (jobChainBeans.isEmpty()) {
                    // there is no job chain at all. Mark all terminal-state records as chain processed.
                    LOGGER.debug("Updating all terminal state job_history records to chain processed since no chains are defined.");
                    // TRUE is the value set and FALSE the value matched, so only rows not yet
                    // processed are touched.
                    List<Object> paramList = new ArrayList<>(Arrays.asList(Boolean.TRUE, Boolean.FALSE));
                    Collections.addAll(paramList, TERMINATION_STATES.toArray());
                    long updateCnt = conn.executeDML(sUpdateAllChainProcessedDef, paramList.toArray());
                    LOGGER.debug("Bulk chain process updated " + updateCnt + " records for all dates.");
                    updateCount += updateCnt;
            } else {
                // End is the coming midnight, so the ranged updates cover everything scheduled up
                // to the end of today.
                DateTime end = new DateTime(getCurrentDateTime().getDate(), Time.MIDNIGHT).addDays(1);
                // mLastProcessedDate lets later passes resume from the last day processed instead
                // of querying for the earliest unprocessed row again.
                if (mLastProcessedDate == null || !(mLastProcessedDate.equals(end))) {
                    DateTime minDate = mLastProcessedDate;
                    if (minDate == null) {
                        // Only on the first pass is the earliest unprocessed scheduled time read
                        // from the database.
                        Row minRow = conn.getSingleRow(GET_MIN_MAX_DATE_DEF, Boolean.FALSE);
                        minDate = minRow.getDateTime("mn");
                    }

                    // No unprocessed rows remain, so the resume point is set to the start of
                    // today.
                    if (minDate == null) {
                        // there are no records left that are not chain processed.
                        mLastProcessedDate = end.addDays(-1);
                    } else {
                        // Example: an earliest unprocessed time two days ago at 14:30 starts at
                        // that day's midnight, and the loop runs three one-day windows up to the
                        // coming midnight.
                        DateTime start = new DateTime(minDate.getDate(), Time.MIDNIGHT);
                        LOGGER.debug(String.format("Chain recovery work found starting at %1$tF %1$tT",
                                start.getCalendar()));
                        LOGGER.debug("Min chain date is " + start.toString() + " and end time is " + end.toString());
                        while (start.compareTo(end) < 0) {
                            // The last window is clipped to end, so no update reaches past the
                            // coming midnight.
                            DateTime newStart = DateTime.min(start.addDays(1), end);
                            //@formatter:off
                            List<Object> paramList = new ArrayList<>(Arrays.asList(
                                    Boolean.TRUE, 
                                    start, 
                                    newStart,
                                    Boolean.FALSE));
                            //@formatter:on
                            Collections.addAll(paramList, TERMINATION_STATES.toArray());
                            // BETWEEN includes both ends, so a row at exactly midnight falls into
                            // two windows; the second sees it already flagged TRUE and leaves it.
                            long updateCnt = conn.executeDML(sUpdateUnchainedChainProcessedDef, paramList.toArray());
                            LOGGER.debug("Bulk chain process updated " + updateCnt + " records for "
                                    + start.toString());
                            // Keeps the start of the window just processed, so the next pass
                            // re-scans from that day and catches rows added to it since.
                            mLastProcessedDate = start;
                            start = newStart;
                            updateCount += updateCnt;
                        }
                    }
                }
                // now examine each that needs to be examined.

                // put the list into a map.
                Map<Long, List<JobChainBean>> map = new HashMap<Long, List<JobChainBean>>();
                // Groups chains by source job so each candidate row's chains are found with one
                // lookup.
                for (JobChainBean jobChain : jobChainBeans) {
                    Long id = jobChain.getSourceJobId();
                    List<JobChainBean> list = map.get(id);
                    if (list == null) {
                        list = new ArrayList<JobChainBean>();
                        map.put(id, list);
                    }
                    list.add(jobChain);
                }

                // Candidates are rows still unprocessed in a termination state. After the bulk
                // updates these are mostly runs of chain-source jobs and rows scheduled after the
                // coming midnight.
                Connection.ResultSetIterator iter =
                        conn.executeQuery(sGetChainingCandidatesDef, getChainDefParams.toArray());
                try {
                    int loopCounter = 0;
                    // The post-increment check lets at most 10001 rows through in one pass; any
                    // remaining rows stay unprocessed for the next pass.
                    while (iter.hasNext() && loopCounter++ <= 10000) {// sanity break.
                        // Counted before the work, so a candidate whose work is rolled back still
                        // leads to a commit of the other rows.
                        updateCount++;
                        try {
                            Row row = iter.next();
                            JobHistoryBean bean = JobHistoryBean.transformReadRow(row);
                            // create a save point (local transaction) needed for SQL Server
                            conn.setSavepoint();
                            // reread it
                            bean.readLock();
                            // A row whose job has no chain gets an empty list, so it is still
                            // flagged processed without triggering anything.
                            List<JobChainBean> list = map.get(bean.getJobId());
                            // The chain manager runs inside the savepoint, so anything it writes
                            // is rolled back together with the flag if a later step fails.
                            getJobChainManager()
                                    .handleChaining(conn, bean, list == null ? Collections.<JobChainBean> emptyList()
                                            : list);
                            // update processed field
                            bean.setChainProcessed(Boolean.TRUE);
                            // Persisting after a re-read lock means a row changed concurrently
                            // raises a DBException, which rolls back just this row.
                            bean.persist();
                        } catch (DBException e) {
                            // if there is an error, like a conflict, rollback and try the next.
                            conn.rollbackToLastSavepoint();
                        }
                    }
                } finally {
                    try {
                        iter.close();
                    } catch (DBException dbEx) {
                        LOGGER.warn("Error closing chaining iterator", dbEx);
                    }
                }
            }
            // Commits only when some update or candidate was seen; otherwise it rolls back, ending
            // the locked transaction either way.
            if (updateCount > 0) {
                LOGGER.debug("Committing the chain processing results of " + updateCount + " job history records.");
                conn.commit();
            } else {
                conn.rollback();
            }
        } // if - chaining is only done when we acquire the spawn lock


        RuntimeStatistics.track(PREFIX, startMillis, stats);
    }

    //@formatter:off
    private static StatementDefinition.ReadStmtDefinition sGetRetryCandidatesDef = null;
    /**
     * Selects failed rows that can no longer be retried, or that have been superseded, so they can
     * be flagged processed and dropped from future scans.
     */
    private static StatementDefinition.ReadStmtDefinition sGetRetryExhaustedCandidatesDef = null;
    //@formatter:on

    /**
     * Task responsible for retrying jobs in a failed status if necessary.
     * <p>
     * Only the most recent run of a job is retried; the condition of the most recent run governs the actions, not
     * prior failures.
     */
    protected void handleRetries() throws Exception {
        String stats = "handleRetries";
        long start = System.currentTimeMillis();
        // instantiate statement defs if necessary.
        if (sGetRetryCandidatesDef == null) {
            // @formatter:off
            Connection.DBType[] types = new Connection.DBType[FAILURE_STATES.size() + 1];
            Arrays.fill(types, Connection.DBType.STRING);
            types[0] = Connection.DBType.BOOLEAN;
            // The same placeholder list serves both queries; the failure states are bound in set
            // order after the leading parameters.
            String statusList = StringUtil.join("?", ",", FAILURE_STATES.size());
            sGetRetryCandidatesDef = new StatementDefinition.ReadStmtDefinition(
                    "select JOB_HISTORY.JOB_HISTORY_ID, JOB_HISTORY.AD_HOC, JOB_HISTORY.AUTO_RETRY_COUNT, JOB_HISTORY.CHAINED_FROM_ID, JOB_HISTORY.CHAIN_PROCESSED, JOB_HISTORY.END_TIME, JOB_HISTORY.FAILURES_PROCESSED, JOB_HISTORY.HEARTBEAT_TIME, JOB_HISTORY.JOB_ID, JOB_HISTORY.PICKUP_TIME, JOB_HISTORY.RESUBMISSION, JOB_HISTORY.RESUBMITTED_TO_ID, JOB_HISTORY.RUNNING_HOST, JOB_HISTORY.RUNTIME_ORDINAL, JOB_HISTORY.SCHEDULED_TIME, JOB_HISTORY.STATUS, JOB_HISTORY.SUBMISSION_MODE, JOB_HISTORY.REVISION " +
                    " from $px$JOB_HISTORY JOB_HISTORY " +
                    " INNER JOIN $px$JOB JOB on JOB_HISTORY.JOB_ID = JOB.JOB_ID" +
                    " where JOB_HISTORY.FAILURES_PROCESSED = ?" +
                    " and JOB_HISTORY.RESUBMITTED_TO_ID is null" + // ignore ones which already have a resubmit
                    " and (JOB.FAILURE_RETRIES > JOB_HISTORY.AUTO_RETRY_COUNT or (JOB.FAILURE_RETRIES > 0 AND JOB_HISTORY.AUTO_RETRY_COUNT IS NULL)) " +
                    " and JOB_HISTORY.STATUS in (" + statusList + ")" +
                    " and NOT EXISTS (select NULL from $px$JOB_HISTORY JH2 WHERE JH2.JOB_ID = JOB_HISTORY.JOB_ID AND JH2.SCHEDULED_TIME > JOB_HISTORY.SCHEDULED_TIME)" +
                    " and NOT EXISTS (select NULL from $px$JOB_HISTORY_INTERRUPT jhi where jhi.JOB_HISTORY_ID = JOB_HISTORY.JOB_HISTORY_ID) ",
                    types,
                    JobHistoryBean.RETURN_TYPES);
            // @formatter:on

            types = new Connection.DBType[FAILURE_STATES.size() + 2];
            // Parameter order for the exhausted query: processed flag, latest end time, then the
            // failure states.
            Arrays.fill(types, Connection.DBType.STRING);
            types[0] = Connection.DBType.BOOLEAN;
            types[1] = Connection.DBType.DATETIME;

            // select JobHistory beans which have had their retry count exhausted, or have no configured retries.
            // This periodically updates the records which should never be retried and should be marked as processed.
            sGetRetryExhaustedCandidatesDef = new StatementDefinition.ReadStmtDefinition(
            // @formatter:off
                    "select JOB_HISTORY.JOB_HISTORY_ID, JOB_HISTORY.AD_HOC, JOB_HISTORY.AUTO_RETRY_COUNT, JOB_HISTORY.CHAINED_FROM_ID, JOB_HISTORY.CHAIN_PROCESSED, JOB_HISTORY.END_TIME, JOB_HISTORY.FAILURES_PROCESSED, JOB_HISTORY.HEARTBEAT_TIME, JOB_HISTORY.JOB_ID, JOB_HISTORY.PICKUP_TIME, JOB_HISTORY.RESUBMISSION, JOB_HISTORY.RESUBMITTED_TO_ID, JOB_HISTORY.RUNNING_HOST, JOB_HISTORY.RUNTIME_ORDINAL, JOB_HISTORY.SCHEDULED_TIME, JOB_HISTORY.STATUS, JOB_HISTORY.SUBMISSION_MODE, JOB_HISTORY.REVISION " +
                    " from $px$JOB_HISTORY JOB_HISTORY " +
                    " INNER JOIN $px$JOB JOB on JOB_HISTORY.JOB_ID = JOB.JOB_ID" +
                    " where JOB_HISTORY.FAILURES_PROCESSED = ?" +
                    " and JOB_HISTORY.END_TIME <= ?" +
                    " and (JOB.FAILURE_RETRIES <= JOB_HISTORY.AUTO_RETRY_COUNT OR JOB.FAILURE_RETRIES = 0 OR EXISTS (select NULL from $px$JOB_HISTORY JH2 WHERE JH2.JOB_ID = JOB_HISTORY.JOB_ID AND JH2.SCHEDULED_TIME > JOB_HISTORY.SCHEDULED_TIME)) " + // basically if the records aren't the most recent run for the job, mark them up
                    " and JOB_HISTORY.STATUS in (" + statusList + ")",
                    types,
                    JobHistoryBean.RETURN_TYPES);
            // @formatter:on
        }
        Connection conn = ThreadContext.get();
        // Example: at 06:00:40 this gives 06:01:00, one minute ahead with seconds cleared, which
        // is the next whole minute a retry can be scheduled for.
        DateTime schedulingTime = getCurrentDateTime().addMinutes(1).clearSeconds();
        // Retries and the processed marking happen only under the spawn lock, with one commit at
        // the end.
        if (acquireSpawnLock(conn)) {
            // select JobHistory beans which meet the required failed states and are candidates for retry.
            List<Object> params = new ArrayList<Object>(Arrays.asList(FAILURE_STATES.toArray()));
            // The FALSE flag is inserted at the front to match the BOOLEAN type in position 0 of
            // the candidate query.
            params.add(0, Boolean.FALSE);
            List<JobHistoryBean> jobHistoryBeans = JobHistoryBean.getJobHistoryBeanRows(sGetRetryCandidatesDef, params.toArray());
            for (JobHistoryBean bean : jobHistoryBeans) {
                JobBean job = bean.getJob();
                // retry right away if no interval is configured, otherwise only once the backoff time has passed.
                boolean retry = false;
                // With no interval configured, a candidate is retried on the first pass that sees
                // it.
                if (job.getFailureRetryInterval() == null) {
                    retry = true;
                } else {
                    DateTime earliestRunTime = determineAutoRetryEarliestRunTime(bean, job);
                    // A retry is due when its earliest run time is at or before the scheduling
                    // minute. A candidate that is not yet due stays unprocessed and is checked
                    // again on later passes.
                    retry = (earliestRunTime.compareTo(schedulingTime) <= 0);
                }
                if (retry) {
                    try {
                        // The revision is passed along so the resubmission is tied to the version
                        // of the row that was read.
                        JobConfigurator.get().autoRetryJobHistory(bean.getPrimaryKeyId(), bean.getRevision());
                    } catch (Exception e1) {
                        Event cantAutoRetry =
                                new Event(Category.JOB_SPAWNER, Level.INFO, String.format(
                                        "Failed job [%s] cannot be auto retried due to %s.", job.getNickname(),
                                        e1 instanceof ValidationException ? "a validation failure"
                                                : "an unexpected failure"));
                        // The stack trace is attached as detail, while the message only says
                        // whether validation or something else failed.
                        cantAutoRetry.addDetail(ThrowableUtil.getStackTrace(e1));
                        getDispatcher().dispatchOnCommit(cantAutoRetry, job.getPrimaryKeyId());
                        // reload the bean, since it may have been dirtied by the attempt.
                        bean = JobHistoryBean.getJobHistoryBeanByPrimaryKey(bean.getPrimaryKeyId());
                        // Marking the row processed after a failed attempt stops it from being
                        // retried on every later pass.
                        bean.setFailuresProcessed(Boolean.TRUE);
                        bean.persist();
                    }
                }
            }

            // mark current retry count exhausted or superceded jobs as handled. Consider the
            // jobs superceded if there is a more recent job which was run.
            params = new ArrayList<Object>(Arrays.asList(Boolean.FALSE, schedulingTime));
            // schedulingTime limits the sweep to runs that ended by the next minute.
            params.addAll(Arrays.asList(FAILURE_STATES.toArray()));
            jobHistoryBeans = JobHistoryBean.getJobHistoryBeanRows(sGetRetryExhaustedCandidatesDef, params.toArray());
            for (JobHistoryBean bean : jobHistoryBeans) {
                // These rows are excluded from retries for good; a superseded failure is no longer
                // the job's most recent run.
                bean.setFailuresProcessed(Boolean.TRUE);
                bean.persist();
            }
            // The commit also covers rows processed by retries or by failed retry attempts above.
            conn.commit();
        } // if - retries only get done when we acquire the spawn lock
        RuntimeStatistics.track(PREFIX, start, stats);
    }

    /**
     * Determine earliest run time for a failed run.</br>
     * <b>NOTE:</b> the earliest run time will always ROUND UP to the NEXT minute. The reason for this is because a job
     * scheduled for 6:00:00 which fails at 6:00:<b>27</b> should not be run until 6:02, two minutes later. For this to
     * work, the fail time will rounded UP to 6:01 and then the backoff will be added. So if the backoff time is 1
     * minute, it will be run on the 6:02 candidate run.
     */
    protected DateTime determineAutoRetryEarliestRunTime(JobHistoryBean jh, JobBean job) {
        String stats = "handleRetries";
        long start = System.currentTimeMillis();
        // An interval of 0 is raised to 1 minute for the delay, so a retry always waits at least
        // one minute.
        int interval = job.getFailureRetryInterval().intValue();
        if (interval == 0) {
            interval = 1;
        }
        // Example: interval 2, exponent 3 and a retry count of 2 give a delay of 3 to the power 2,
        // times 2, which is 18 minutes. With exponent 0 the delay is simply the interval.
        int exp = job.getFailureRetryExponent().intValue();
        // A run never retried counts as iteration 0, so with any nonzero exponent the first delay
        // equals the interval.
        int iteration = jh.getAutoRetryCount() == null ? 0 : jh.getAutoRetryCount().intValue();
        // Determine the delay time, either exponent^iteration * interval, or just interval if the exponent was 0.
        int delay = exp == 0 ? interval : (new BigDecimal(exp).pow(iteration)).intValue() * interval;
        // create the candidate time after the delay time has been added.
        DateTime candTime = jh.getEndTime(); // round up the end time so we don't run it before the interval has passed.
        // The round-up uses the configured interval, so with an interval of 0 an end time of
        // 06:00:27 is only truncated to 06:00 and, with the 1 minute delay, gives 06:01.
        if (candTime.getSecond() != 0 && job.getFailureRetryInterval() > 0) {
            candTime = candTime.addMinutes(1);
        }
        // Clearing seconds aligns the candidate with whole-minute schedule times; 06:00:27 with
        // interval 1 becomes 06:01:00 here and 06:02:00 below.
        candTime = candTime.clearSeconds();
        DateTime earliestRunTime = candTime.addMinutes(delay);
        LOGGER.debug(String.format("candTime[%s], earliestRunTime[%s], interval[%s], exp[%s], iteration[%s], delay[%s]",
                candTime.toString(), earliestRunTime.toString(), interval, exp, iteration, delay));
        RuntimeStatistics.track(PREFIX, start, stats);
        return earliestRunTime;
    }

    /** Gets a parameter by name from the {@link Parameters} class. */
    protected int getIntParameter(String param) throws ParameterException {
        // Returns the single Integer value configured for the parameter name, unboxed to int.
        return Parameters.get().getSingle(Integer.class, param);
    }

    /**
     * Persist an JobHistoryErrorBean... mainly for dependency injection / testability.
     * 
     * @param error
     *            the JobHistoryErrorBean to persist.
     * @throws DBException
     */
    protected void persistRecoveryError(JobHistoryErrorBean error) throws DBException {
        // Kept separate from recoverJobHistory so the error write can be overridden.
        error.persist();
    }

    /**
     * Return the job history records that are candidates for recovery: running ones without a recent heartbeat and
     * ready or conflicted ones past their pickup buffer.
     * 
     * @param def
     *            the read statement definition to use for the query
     * @param cutOffTime
     *            the cut off time for scanning for jobs that need recovery.
     * @param waitForHeartbeatSeconds
     *            the seconds to wait for a heartbeat before marking the job as DIED.
     * @return - a List of JobHistoryBean beans that are candidates for recovery
     * @throws DBException
     */
    protected List<JobHistoryBean> getRecoverJobs(StatementDefinition.ReadStmtDefinition def, DateTime cutOffTime,
            Integer waitForHeartbeatSeconds) throws DBException {
        // Remember to clear seconds and then subtract the heartbeat wait time.
        //@formatter:off
        DateTime heartbeatCutOffTime = cutOffTime
                               .clearSeconds()
                               .addSeconds(0 - waitForHeartbeatSeconds);
        // Example: a cut-off of 06:05:42 with a 70 second wait gives 06:05:00 minus 70 seconds,
        // which is 06:03:50, for the heartbeat comparison. The unrounded cut-off is passed second
        // for the pickup buffer comparison.
        return JobHistoryBean.getJobHistoryBeanRows(def, 
                                                    heartbeatCutOffTime, 
                                                    cutOffTime);
        //@formatter:on
    }

    /**
     * Return the current date time. Here mainly for easy testing.
     * 
     * @return the current date time.
     */
    protected DateTime getCurrentDateTime() {
        // Every call creates a new DateTime, so each caller gets the time at the moment it asks.
        return new DateTime();
    }
}
