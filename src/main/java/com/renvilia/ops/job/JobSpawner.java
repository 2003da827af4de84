/*
 * Finds the job runs that are due, starts each one on a thread pool, and then watches those runs
 * until they finish. Each doRun first spawns and then polls. Spawning waits on the latch and then
 * takes the spawn lock. It selects READY or CONFLICTED history rows that are unassigned or
 * assigned to this host and due now, filters and sorts them, drops any that conflict with running
 * jobs, and orders them by conflict set. SpawnerAllocation then picks this host's share, and the
 * spawner builds runners, stamps the host and commits before submitting. Polling reloads each
 * tracked row, requests interrupts, records the final status, errors and end time, and raises
 * duration warnings. The spawn and poll passes share mFutures (keyed by history id),
 * mChangesToCommit and mExpectedRunLengthNotificationsMade.
 */
package com.renvilia.ops.job;

import com.renvilia.jdk.bean.BeanUtil;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Database.NoDataFoundException;
import com.renvilia.jdk.db.Database.NoRowsAffectedException;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.jdk.util.NamedThreadFactory;
import com.renvilia.jdk.util.ThrowableUtil;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobChainBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobHistoryChainBean;
import com.renvilia.ops.bean.JobHistoryErrorBean;
import com.renvilia.ops.bean.JobHistoryInterruptBean;
import com.renvilia.ops.bean.JobRunningHostBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.licence.KeyClient;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.ops.stats.RuntimeStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Spawn the scheduled job runs.
 */
public class JobSpawner extends AbstractJobRunnable {

    /**
     * Key under which every timing in this class is reported to RuntimeStatistics.track, together
     * with the step name.
     */
    private static final String PREFIX = JobSpawner.class.getSimpleName();


    /**
     * Divisor for the look-ahead in getAdjustedSleepTime: a 5000 ms sleep is checked as 5000 +
     * 5000/10 = 5500 ms ahead.
     */
    public static final int CLOSE_TO_MINUTE_FACTOR = 10;


    /**
     * Exclusive bound for the random extra wait added after a minute boundary: random.nextInt(250)
     * yields 0 to 249 ms.
     */
    public static final int MAX_RANDOM_WAIT_MILLIS = 250;


    /**
     * Parameter holding the pool's maximum thread count; when absent the constructor uses
     * Integer.MAX_VALUE.
     */
    public static final String MAX_JOB_THREADS = "maxJobThreads";


    /**
     * Parameter read by getAdHocJobsUseHostAffinity; when false, an ad hoc run may be picked up by
     * any host regardless of its fixed host list.
     */
    public static final String AD_HOC_JOBS_USE_HOST_AFFINITY = "adHocJobsRespectFixedHostsRestrictions";


    /**
     * Parameter checked on pool rejection. When true, the rejected row loses its running host so a
     * later pass can take it again. When false (the default), the row is marked FAILED.
     */
    public static final String QUEUE_JOB_ON_POOL_REJECTION = "queueJobsOnPoolRejection";


    public static final String JVM_JOB_FORKING_ENABLED = "jvmJobForkingEnabled";


    // node-level configuration property
    public static final String JVM_JOB_FORKING_NODE_ENABLED = "com.renvilia.obsidian.jvmJobForkingEnabledOnThisNode";


    public static final String JVM_JOB_FORKING_PASS_DB_SYS_PROPS = "com.renvilia.obsidian.jvmJobForkingIncludeDbSysParms";


    /**
     * Parameter consulted by isInterruptable for ForkedJobRunner instances; when absent, forked
     * jobs are treated as not interruptible.
     */
    public static final String JVM_JOB_FORKING_INTERRUPTION_SUPPORTED = "jvmForkedJobsCanBeInterrupted";


    private static final Logger LOGGER = Logger.get();

    /**
     * Hand-off pool with zero core threads. Each submit needs an idle thread or room to create one
     * below the maximum, otherwise it throws RejectedExecutionException. It also runs
     * InterruptCallable tasks.
     */
    private final ExecutorService mPool;

    /**
     * Written as RUNNING_HOST on every spawned row and bound as the host parameter of the
     * ready-jobs query.
     */
    private final String mHostname;

    /**
     * Runs started by this spawner, keyed by job history primary key in insertion order. Entries
     * are added after a successful submit and removed once the run is seen done.
     * filterAndSortRunnableJobs uses the keys to avoid spawning a row twice.
     */
    final Map<Long, FutureWrapper> mFutures = new LinkedHashMap<Long, FutureWrapper>();

    /**
     * Recomputed at the start of each doRun and handed to SpawnerAllocation; it stays null until
     * the first run.
     */
    Integer mIterationsPerMinute;

    /**
     * Set whenever this pass has written something that needs a commit (candidate rows, chain
     * evaluation rows, skipped chains). Reset only right after spawnAvailableJobs commits.
     */
    private boolean mChangesToCommit = false;

    /**
     * spawnAvailableJobs blocks on this latch until its count reaches zero, so no spawning happens
     * before the queuer's recovery has finished.
     */
    private CountDownLatch mLatch;

    @Override
    protected Logger getLogger() {
        // Supplies this class's static logger to the base class.
        return LOGGER;
    }


    /**
     * Reads the thread limit once, so a later change to maxJobThreads has no effect on an existing
     * spawner.
     */
    public JobSpawner( String hostname, SchedulerStarter starter, KeyClient keyClient, CountDownLatch latch ) throws ParameterException {
        super(starter, keyClient);
        mLatch = latch;
        mHostname = hostname;

        // With no parameter set the pool is effectively unbounded, so rejections only occur when a
        // limit is configured.
        int maxThreads = Parameters.get().getSingle(Integer.class, MAX_JOB_THREADS, Integer.MAX_VALUE).intValue();
        // Idle threads die after 60 seconds. Because SynchronousQueue holds no tasks, a submit
        // with all maxThreads threads busy fails at once instead of waiting.
        mPool =
                new ThreadPoolExecutor(0, maxThreads, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                        new NamedThreadFactory("obsidian-job-runner"));
    }


    @Override
    public void doRun( Connection conn ) throws DBException, JobConflictManager.JobConflictException, InterruptedException {
        // Recomputed on each run from the current sleep time before any allocation uses it.
        mIterationsPerMinute = determineIterationsPerMinute();
        // One conflict manager per run is shared by the conflict-removal and conflict-prioritising
        // steps, so both see the same conflict data.
        JobConflictManager conflictManager = new JobConflictManager();

        // Spawning runs before monitoring, so newly submitted runs are already in mFutures when
        // waitForJobsToComplete checks them.
        spawnAvailableJobs(conn, conflictManager);
        waitForJobsToComplete(conn);
    }


    /** {@inheritDoc} */
    @Override
    protected long getAdjustedSleepTime( DateTime now, Random random ) {
        // Keeps the normal sleep unless sleeping slightly longer would cross into the next minute.
        // Example with a 5000 ms sleep at 12:00:56.000: 56 s + 5.5 s falls in minute 01, so it
        // sleeps 4000 ms until 12:01:00.000 plus 0 to 249 ms. At 12:00:50.000, 55.5 s stays in the
        // same minute, so it returns 5000.
        long sleepTime = getSleepTime();

        // The check compares minute-of-hour values only, so any crossing into another minute
        // triggers the adjustment.
        int currentMinute = now.getMinute();
        if (now.addMillis(sleepTime + (sleepTime / CLOSE_TO_MINUTE_FACTOR)).getMinute() != currentMinute) {
            // close to the end of the minute: sleep until the next minute begins, plus a small random wait

            DateTime nextMinute = now.clearSeconds().addMinutes(1);
            // Milliseconds left to the top of the next minute, plus the random offset.
            long adjustedSleepTime = (nextMinute.getMillis() - now.getMillis()) + random.nextInt(MAX_RANDOM_WAIT_MILLIS);

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Adjusted sleep from " + sleepTime + " to " + adjustedSleepTime);
            }

            return adjustedSleepTime;
        }

        return sleepTime;
    }


    /* test */ int determineIterationsPerMinute() {
        // one less than the number of sleeps that fit in a minute
        return (int) (60000L / getSleepTime()) - 1;
    }


    /**
     * Runs one spawn pass in a fixed order: await the latch, lock, select and allocate, build
     * runners, persist, commit, and only then submit. Runs therefore start only after their host
     * assignment is committed. Errors other than interruption are logged and notified rather than
     * thrown, and the finally block always rolls back whatever was not committed.
     */
    protected void spawnAvailableJobs( Connection conn, JobConflictManager conflictManager ) throws InterruptedException {
        String stats = "spawnAvailableJobs";
        long start = System.currentTimeMillis();

        try {
            List<SpawnContainer> spawned = new ArrayList<SpawnContainer>();

            // Only decides whether to log; await below returns at once if the count is already
            // zero.
            boolean waiting = mLatch.getCount() != 0;
            if (waiting) {
                LOGGER.info("Awaiting JobQueuer recovery");
            }

            // Blocks without a timeout; an interrupt here reaches the InterruptedException handler
            // and is rethrown.
            mLatch.await();

            if (waiting) {
                LOGGER.info("JobQueuer recovery completed.");
            }

            // When the lock is not obtained, nothing is selected, and only the commit check and
            // the submit loop (over an empty list) run.
            boolean locked = acquireSpawnLock(conn);
            if (locked) {
                // Ready rows with already-spawned, unready and running-conflicted rows removed,
                // ordered by conflict set.
                List<JobHistoryBean> conflictsPrioritized = getPrioritizedReadyJobs(conflictManager);
                if (!conflictsPrioritized.isEmpty()) {
                    // Host count and the full per-time lists let SpawnerAllocation decide this
                    // host's share of the candidates.
                    int numberOfRunningHosts = numberOfRunningHosts();

                    // Every row sharing a scheduled time with some candidate, not just the ready
                    // ones.
                    List<JobHistoryBean> allForTime = getAllForTimes(conflictsPrioritized);

                    SpawnerAllocation allocation =
                            getSpawnerAllocation(conflictsPrioritized, allForTime, mIterationsPerMinute, numberOfRunningHosts);
                    while (allocation.hasNext()) {
                        JobHistoryBean candidate = allocation.next();

                        // Set for every allocated candidate, including ones whose construction
                        // fails, because a failed construction also persists a FAILED row.
                        mChangesToCommit = true;

                        // A row that already carries a host is reported as a recovered spawn, not
                        // a fresh one.
                        boolean runningHostWasBlank = candidate.getRunningHost() == null;
                        // Claims the row for this host; this is persisted and committed before the
                        // runner is submitted.
                        candidate.setRunningHost(mHostname);

                        JobBean candJob = candidate.getJob();
                        candidate.setJob(candJob);

                        // Returns null when construction fails; tryJobConstruction has already
                        // marked the row FAILED, persisted it and queued an error event, so
                        // nothing is added to spawned.
                        SpawnedJobRunnable runner = tryJobConstruction(candidate, getLastTerminalStateBean(candJob));
                        if (runner != null) {
                            Event spawnEvent = null;
                            if (runningHostWasBlank) {
                                spawnEvent =
                                        new Event(
                                                Category.JOB_SPAWNER,
                                                Level.DEBUG,
                                                String.format("Spawning [%s] scheduled for %2$tF %2$tT", candJob.getNickname(), candidate
                                                        .getScheduledTime().getCalendar()));
                            }
                            else {
                                spawnEvent =
                                        new Event(
                                                Category.JOB_SPAWNER,
                                                Level.DEBUG,
                                                String.format("Recovering spawning of [%s] scheduled for %2$tF %2$tT", candJob.getNickname(),
                                                        candidate.getScheduledTime().getCalendar()));
                            }

                            // Row, runner and debug event are kept together so the rows can be
                            // persisted and the events queued before submission.
                            spawned.add(new SpawnContainer(candidate, runner, spawnEvent));
                        }
                    }

                    // Only successfully built runners are persisted here; each event is queued to
                    // fire when the transaction commits.
                    if (mChangesToCommit) {
                        for (SpawnContainer spawnContainer : spawned) {
                            persistJobHistoryBean(spawnContainer.mJobHistory);
                            // events are only dispatched once the transaction commits
                            getDispatcher().dispatchOnCommit(spawnContainer.mEvent, spawnContainer.mJobHistory.getJobId());
                        }
                    }
                }

            }
            // Commits every pending write of this pass in one transaction, including chain
            // evaluations written while checking readiness.
            if (mChangesToCommit) {
                conn.commit();
                mChangesToCommit = false;
            }

            // submit spawned runners and track their futures for monitoring
            for (SpawnContainer spawnContainer : spawned) {
                try {
                    // Throws RejectedExecutionException when every one of maxThreads threads is
                    // busy, since the queue cannot hold the task.
                    Future<Void> future = submit(spawnContainer);
                    // Tracked only after a successful submit, so rejected rows are never monitored
                    // or excluded as already spawned.
                    mFutures.put(spawnContainer.mJobHistory.getPrimaryKeyId(), new FutureWrapper(spawnContainer.mRunner, future));
                }
                catch (RejectedExecutionException rej) {

                    // Reloads the row that was just committed with this host, so the update starts
                    // from the database state.
                    JobHistoryBean rejectedJob = getCurrentJobHistoryRow(spawnContainer.mJobHistory.getPrimaryKeyId());
                    // Read-locks the reloaded row before it is changed again.
                    lockCandidate(rejectedJob);

                    boolean queueJobs = getQueueJobOnRejection();
                    if (queueJobs) {
                        // Status is left unchanged and only the host is cleared, so the next
                        // ready-jobs query can match the row again if its status is still READY or
                        // CONFLICTED.
                        rejectedJob.setRunningHost(null);
                        persistJobHistoryBean(rejectedJob);
                        // Each rejection is committed on its own, so earlier rejections in the
                        // loop stay saved even if a later one fails.
                        conn.commit();
                    }
                    else {
                        // mark the job history as failed so the operator knows what happened
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("rejected execution " + rejectedJob);
                        }

                        // With queueing off, the rejected run ends as FAILED, with the rejection
                        // stored as its error row.
                        rejectedJob.setStatus(JobHistoryBean.Status.FAILED);

                        // track exception in job history
                        JobHistoryErrorBean jobError = buildError(rej);
                        rejectedJob.addJobHistoryErrorBeanChildByJobHistoryId(jobError);
                        persistJobHistoryBeanAsError(rejectedJob);

                        JobBean rejJob = rejectedJob.getJob();
                        Event failureDetail =
                                new Event(Category.JOB_SPAWNER, Level.ERROR, String.format("Execution was rejected for job [%s] scheduled for %2$tF %2$tT - no threads or room in work queue for execution.", rejJob.getNickname(),
                                        rejectedJob.getScheduledTime().getCalendar()));
                        failureDetail.setSecondaryCategory(Category.JOB_RUN);
                        failureDetail.setTargetEntityId(rejectedJob.getPrimaryKeyId());
                        // The event carries the status name and is sent only when the commit below
                        // succeeds.
                        getDispatcher().dispatchOnCommit(failureDetail, rejectedJob.getStatus().name(), rejectedJob.getJobId());

                        conn.commit();
                    }

                }
            }

        }
        catch (InterruptedException e) {
            //propagate
            throw e;
        }
        catch (Exception e) {
            // Swallowed after logging and notification, so one bad pass does not stop the
            // scheduler loop.
            logAndNotify(e);
        } finally {
            // Timing is recorded on every exit path, including interruption.
            RuntimeStatistics.track(PREFIX, start, stats);

            LOGGER.trace("spawn lock released");
            // Discards anything not committed, such as a partly built pass that threw midway.
            quietRollback(conn);
        }
    }


    /**
     * Order matters: conflict removal works on the filtered ready list, and prioritising works
     * only on the rows that survive it.
     */
    @SuppressWarnings( "boxing" )
    private List<JobHistoryBean> getPrioritizedReadyJobs( JobConflictManager conflictManager ) throws Exception {
        String stats = "getPrioritizedReadyJobs";
        long start = System.currentTimeMillis();

        List<JobHistoryBean> allReadyJobs = getReadyJobs();

        removeConflictedJobs(allReadyJobs, conflictManager);

        List<JobHistoryBean> conflictsPrioritized = conflictPrioritize(conflictManager, allReadyJobs);

        RuntimeStatistics.track(PREFIX, start, stats);

        return conflictsPrioritized;
    }


    /**
     * Defaults to false, meaning rejected runs are failed rather than requeued.
     */
    @SuppressWarnings( "boxing" )
    protected Boolean getQueueJobOnRejection() throws ParameterException {
        return Parameters.get().getSingle(Boolean.class, QUEUE_JOB_ON_POOL_REJECTION, Boolean.FALSE);
    }


    /**
     * Runs one query per distinct scheduled time. Candidates at 10:00, 10:00 and 10:05 give two
     * queries, and their combined rows are returned. The HashSet relies on DateTime equality to
     * detect repeated times.
     */
    List<JobHistoryBean> getAllForTimes( List<JobHistoryBean> beans ) throws DBException {
        String stats = "getAllForTimes";
        long start = System.currentTimeMillis();

        List<JobHistoryBean> allForTime = new ArrayList<JobHistoryBean>();
        Set<DateTime> datesHandled = new HashSet<DateTime>();
        for (JobHistoryBean bean : beans) {
            if (!datesHandled.contains(bean.getScheduledTime())) {
                datesHandled.add(bean.getScheduledTime());
                allForTime.addAll(JobHistoryBean.getJobHistoryBeanRowsByScheduledTime(bean.getScheduledTime()));
            }
        }

        RuntimeStatistics.track(PREFIX, start, stats);

        return allForTime;
    }


    /* test */ SpawnerAllocation getSpawnerAllocation( List<JobHistoryBean> conflictsPrioritized, List<JobHistoryBean> allForTime, int iterationsPerMinute,
            int numberOfRunningHosts ) {
        // Passes this spawner and a fresh current time, so allocation uses the same clock source
        // as readiness checks.
        return new SpawnerAllocation(this, conflictsPrioritized, allForTime, iterationsPerMinute, numberOfRunningHosts, getCurrentTime());
    }


    /* test */protected Future<Void> submit( SpawnContainer spawnContainer ) {
        // The runner is submitted as a Runnable, so the future's result is null. Failures surface
        // as ExecutionException from get.
        return mPool.submit(spawnContainer.mRunner);
    }

    /**
     * Ties a submitted runner to its future. mInterruptFuture stays null until an interrupt is
     * submitted, and then holds the InterruptCallable result that handleCancel checks.
     */
    static class FutureWrapper {

        private final SpawnedJobRunnable mRunner;

        private final Future<Void> mFuture;

        /**
         * Non-null means an interrupt was already submitted; waitForJobsToComplete tests this so
         * the interrupt is not requested twice.
         */
        private Future<DateTime> mInterruptFuture;


        FutureWrapper( SpawnedJobRunnable runner, Future<Void> future ) {
            mRunner = runner;
            mFuture = future;
        }
    }


    /**
     * Any exception from createRunner is turned into a FAILED row with an error child and an end
     * time, and an error event is queued for commit. The method then returns null. Database errors
     * while persisting that failure are not caught and propagate to spawnAvailableJobs.
     */
    private SpawnedJobRunnable tryJobConstruction( JobHistoryBean candidate, JobHistoryBean last ) throws DBException {
        SpawnedJobRunnable runner = null;
        try {
            runner = createRunner(candidate, last);
        }
        catch (Exception e) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("failed construction " + candidate);
            }

            candidate.setStatus(JobHistoryBean.Status.FAILED);

            JobHistoryErrorBean jobError = buildError(e);
            candidate.addJobHistoryErrorBeanChildByJobHistoryId(jobError);
            // The end time is set now because the run never starts, so no runner completion time
            // will ever exist.
            candidate.setEndTime(new DateTime());

            persistJobHistoryBeanAsError(candidate);

            Event failureDetail =
                    new Event(Category.JOB_SPAWNER, Level.ERROR, String.format("Failed to instantiate job [%s] scheduled for %2$tF %2$tT", candidate
                            .getJob().getNickname(), candidate.getScheduledTime().getCalendar()));
            failureDetail.setSecondaryCategory(Category.JOB_RUN);
            failureDetail.setTargetEntityId(candidate.getPrimaryKeyId());
            // The full stack trace goes into the event detail, while the error row gets the
            // possibly truncated form from buildError.
            failureDetail.addDetail("Error: " + ThrowableUtil.getStackTrace(e));
            getDispatcher().dispatchOnCommit(failureDetail, candidate.getStatus().name(), candidate.getJobId());

        }

        return runner;
    }

    /**
     * Holds what spawnAvailableJobs needs between allocation and submission: the row to persist,
     * the runner to submit, and the event to queue on commit.
     */
    static class SpawnContainer {
        private SpawnedJobRunnable mRunner;
        private Event mEvent;
        private JobHistoryBean mJobHistory;


        private SpawnContainer( JobHistoryBean candidate, SpawnedJobRunnable runner, Event event ) {
            mJobHistory = candidate;
            mRunner = runner;
            mEvent = event;
        }

    }


    /* test */ List<JobHistoryBean> conflictPrioritize( JobConflictManager conflictManager, List<JobHistoryBean> readyJobs ) throws DBException,
    JobConflictManager.JobConflictException {
        // Delegates to the conflict manager, which returns the ready rows grouped by conflict set
        // in the order used for allocation.
        return conflictManager.assignJobsToConflictSets(readyJobs);
    }

    /**
     * History ids for which a min or max duration warning has been dispatched. Only
     * waitForJobsToComplete removes entries, once the run is finished and its last check is done.
     */
    final Set<Long> mExpectedRunLengthNotificationsMade = new HashSet<Long>();

    /* test */ static final String JOB_RUNTIME_LONGER_THAN_EXPECTED_FINISHED_PREVIOUSLY_DISPATCHED =
            "Job [%s] scheduled for [%2$tF %2$tT] took longer than expected. " +
                    "Expected at most [%3$s], pickup time was [%4$tF %4$tT] and finally completed at [%5$tF %5$tT].";

    /* test */ static final String JOB_RUNTIME_LONGER_THAN_EXPECTED_FINISHED =
            "Job [%s] scheduled for [%2$tF %2$tT] took longer than expected. " +
                    "Expected at most [%3$s], pickup time was [%4$tF %4$tT] and completion time was [%5$tF %5$tT].";

    /* test */ static final String JOB_RUNTIME_LONGER_THAN_EXPECTED_NOT_FINISHED =
            "Job [%s] scheduled for [%2$tF %2$tT] is taking longer than expected. " +
                    "Expected at most [%3$s], pickup time was [%4$tF %4$tT] and current time is [%5$tF %5$tT].";

    /* test */ static final String JOB_RUNTIME_SHORTER_THAN_EXPECTED =
            "Job [%s] scheduled for [%2$tF %2$tT] took less time than expected. " +
                    "Expected at least [%3$s], pickup time was [%4$tF %4$tT] and completion time was [%5$tF %5$tT].";


    @Override
    protected void doRunCleanup( Connection conn ) throws Exception {
        // Cleanup performs one more monitoring pass, so finished runs get their final status
        // recorded.
        waitForJobsToComplete(conn);
    }


    /**
     * Sleeps first and then checks every tracked run. A row is persisted and committed whenever it
     * has been picked up or its future is done. A done run gets its final status, end time and
     * error. A running one may get an interrupt request. Duration checks run for picked-up rows
     * still in progress.
     */
    protected void waitForJobsToComplete( Connection conn ) throws InterruptedException {
        try {
            // The sleep comes before polling, so jobs submitted in the same doRun get time to
            // start.
            sleep();

            // Iterates over a copy, because finished entries are removed from mFutures inside the
            // loop.
            Map<Long, FutureWrapper> futures = new LinkedHashMap<Long, FutureWrapper>(mFutures);
            for (Map.Entry<Long, FutureWrapper> futureEntry : futures.entrySet()) {
                // Reloads the row so pickup time, status and interrupt state reflect what the
                // runner and other hosts have written.
                JobHistoryBean job = getCurrentJobHistoryRow(futureEntry.getKey());
                FutureWrapper futureWrapper = futureEntry.getValue();
                Future<?> future = futureWrapper.mFuture;
                boolean isDone = future.isDone();

                LOGGER.trace(String.format("Checking on job [%s] started at [%2$tF %2$tT].", job.getJob().getNickname(), job.getScheduledTime()
                        .getCalendar()));

                // Rows not yet picked up and not done are left untouched by this branch; they are
                // neither heartbeated nor persisted.
                if (job.getPickupTime() != null || isDone) {
                    job.setHeartbeatTime(new DateTime());
                    // A finished InterruptCallable counts as done even if the future was not yet
                    // seen as done; the interrupt time is saved first.
                    isDone = handleCancel(isDone, futureWrapper.mInterruptFuture, job, getInterruptedBean(job));

                    if (isDone) {
                        JobBean jobBean = job.getJob();
                        mFutures.remove(futureEntry.getKey());

                        Throwable jobFailure = null;
                        // A cancelled future is never asked for its result, since get would throw
                        // CancellationException.
                        boolean isCancelled = future.isCancelled();
                        if (!isCancelled) {
                            try {
                                // Does not block: either the future reported done, or
                                // InterruptCallable has called cancel, after which the future is
                                // always done.
                                future.get();
                            }
                            catch (ExecutionException e) {
                                // Unwraps to the exception the job itself threw.
                                jobFailure = e.getCause();
                            }
                            catch (Exception e) {
                                // any other failure retrieving the result is treated as the job failure
                                jobFailure = e; 
                            }
                        }

                        // a forked job that was cancelled reports this through its stack output
                        boolean isForkedInterrupted = false;
                        if (jobFailure != null) {
                            String stack = ThrowableUtil.getStackTrace(jobFailure);
                            String forkedIndicator = "FORKED_JOB_CANCELLED\n".trim();
                            // A forked job's failure is treated as an interrupt when its stack
                            // text contains the FORKED_JOB_CANCELLED marker.
                            isForkedInterrupted = stack.contains(forkedIndicator);
                        }

                        // COMPLETED only when there was no failure, no cancel and no forked-cancel
                        // marker. For example, a job that threw an IOException becomes FAILED with
                        // jobFailure set.
                        job.setStatus((jobFailure == null) && !isCancelled && !isForkedInterrupted ? JobHistoryBean.Status.COMPLETED
                                : JobHistoryBean.Status.FAILED);

                        // failures are considered processed when completed or when no failure retries are configured
                        if (JobHistoryBean.Status.COMPLETED.equals(job.getStatus()) || jobBean.getFailureRetries() == null
                                || jobBean.getFailureRetries().longValue() == 0) {
                            // A FAILED run with retries configured (non-null, not zero) is left
                            // with failures unprocessed.
                            job.setFailuresProcessed(Boolean.TRUE);
                        }

                        // not completed without a failure of its own (or a forked cancellation): the job was interrupted
                        if (!JobHistoryBean.Status.COMPLETED.equals(job.getStatus()) && (jobFailure == null || isForkedInterrupted)) {
                            // Reached for a FAILED run with no failure of its own (a cancel) or a
                            // forked cancellation. The interrupt row supplies the requester and
                            // the times for the message, end time and heartbeat.
                            JobHistoryInterruptBean interruptedBean = getInterruptedBean(job);

                            String msg =
                                    String.format("Job [%s] scheduled for %2$tF %2$tT was interrupted by [%3$s] at %4$tF %4$tT.", jobBean.getNickname(),
                                            job.getScheduledTime().getCalendar(), interruptedBean.getRequester(), interruptedBean.getRequestTime()
                                                    .getCalendar());
                            Event failure = new Event(Category.JOB_SPAWNER, Level.ERROR, "Job was interrupted.", msg);
                            failure.setSecondaryCategory(Category.JOB_RUN);
                            failure.setTargetEntityId(job.getPrimaryKeyId());

                            // The stored error becomes the interrupt message with an empty stack,
                            // replacing any forked failure trace.
                            jobFailure = new InterruptedException(msg);
                            jobFailure.setStackTrace(new StackTraceElement[0]);
                            job.setEndTime(interruptedBean.getInterruptTime());
                            job.setHeartbeatTime(interruptedBean.getInterruptTime());
                            getDispatcher().dispatchOnCommit(failure, job.getStatus().name(), job.getJobId());
                        }

                        // Only when no interrupt time was applied: the runner's own completion
                        // time becomes both end and heartbeat.
                        if (job.getEndTime() == null) {
                            job.setEndTime(futureWrapper.mRunner.getCompletionTime());
                            job.setHeartbeatTime(futureWrapper.mRunner.getCompletionTime());
                        }

                        if (jobFailure != null) {
                            JobHistoryErrorBean jobHistoryError = buildError(jobFailure);

                            // Clears earlier error children, so the row ends with exactly one
                            // error for this run.
                            job.clearJobHistoryErrorBeanChildrenByJobHistoryId();
                            job.addJobHistoryErrorBeanChildByJobHistoryId(jobHistoryError);
                        }

                        // Final duration check with no wrapper or connection, so it can warn but
                        // never auto-interrupt.
                        handleMinMaxEvents(null, null, job);

                        // once done, any min/max notification tracking for this run is cleared
                        mExpectedRunLengthNotificationsMade.remove(job.getPrimaryKeyId());
                    }
                    else {
                        // job is still running: if interruptible and interrupt requested, proceed with interruption
                        if (!isDone && futureWrapper.mInterruptFuture == null && isInterruptable(futureWrapper.mRunner)) {
                            // Only when the job class supports interruption and no interrupt is
                            // pending; the request row must already exist.
                            JobHistoryInterruptBean interruptBean = getInterruptedBean(job);
                            if (interruptBean != null) {
                                LOGGER.debug("found interrupt request for job [" + job.getJob().getNickname() + "]");
                                interrupt(futureWrapper, future, interruptBean);
                            }
                        }
                    }

                    // Each checked row is committed on its own, so a later failure in the loop
                    // does not undo earlier rows.
                    persistJobHistoryBean(job);
                    conn.commit();
                }

                // for jobs picked up but not done, check min/max durations; this may request an auto-interrupt
                if (job.getPickupTime() != null && !isDone) {
                    // isDone here already includes handleCancel's result, so rows finished in this
                    // pass skip the running-time check.
                    handleMinMaxEvents(futureWrapper, conn, job);
                }
            }
        }
        catch (InterruptedException e) {
            //propagate
            throw e;
        }
        catch (Exception e) {
            // Logged and notified, not thrown, so one bad row ends this pass without stopping the
            // scheduler.
            logAndNotify(e);
        }
        finally {
            // Drops any writes after the last per-row commit.
            quietRollback(conn);
        }
    }


    /* test */ static boolean handleCancel( boolean isDone, Future<DateTime> interruptFuture, JobHistoryBean history, JobHistoryInterruptBean interrupt )
            throws DBException, InterruptedException, ExecutionException {
        // Only acts once the interrupt task has finished; get then returns immediately.
        if (interruptFuture != null && interruptFuture.isDone()) {
            LOGGER.debug("beforeInterrupt is done on " + history.toString());

            DateTime dt = interruptFuture.get();

            // Null when cancel returned false, meaning the run had already completed or been
            // cancelled, so no interrupt time is recorded.
            if (dt != null) {
                interrupt.setInterruptTime(dt);
                interrupt.persist();
            }

            // Returns true whenever the interrupt task is done, even if cancel failed, because the
            // future is done either way.
            isDone = true;
        }
        return isDone;
    }


    /**
     * Records the requester on the runner's context and submits an InterruptCallable to the same
     * pool. Its future is kept so handleCancel can finish the interrupt on a later pass. Runners
     * that are not JobRunner instances are left as they are.
     */
    private void interrupt( FutureWrapper futureWrapper, Future<?> future, JobHistoryInterruptBean interruptBean ) {
        if ((futureWrapper.mRunner instanceof JobRunner) && (interruptBean != null)) {
            JobRunner runner = (JobRunner) futureWrapper.mRunner;
            runner.getContext().setInterruptUser(interruptBean.getRequester());
            futureWrapper.mInterruptFuture = mPool.submit(new InterruptCallable(runner, future));
        }
    }


    /**
     * A job counts as interruptible when its class implements either interrupt interface. For a
     * ForkedJobRunner, the jvmForkedJobsCanBeInterrupted parameter must also be true.
     */
    private boolean isInterruptable( SpawnedJobRunnable runner ) throws ParameterException {
        Class<? extends SchedulableJob> clazz = runner.getSchedulableJobClass();
        boolean isInterruptable = InterruptableJob.class.isAssignableFrom(clazz) || InterruptableContextJob.class.isAssignableFrom(clazz);

        if (isInterruptable && (runner instanceof ForkedJobRunner)) {
            // forked jobs can only be interrupted when explicitly enabled by parameter (default false)
            isInterruptable = Parameters.get().getSingle(Boolean.class, JVM_JOB_FORKING_INTERRUPTION_SUPPORTED, Boolean.FALSE);

        }
        return isInterruptable;
    }


    /**
     * Returns null rather than throwing when no interrupt request exists for the row.
     */
    protected JobHistoryInterruptBean getInterruptedBean( JobHistoryBean job ) throws DBException {
        try {
            return JobHistoryInterruptBean.getJobHistoryInterruptBeanByJobHistoryId(job.getPrimaryKeyId());
        }
        catch (NoDataFoundException e) {
            return null;
        }
    }

    /**
     * Min and max warnings for finished runs are raised only in these two final states.
     */
    private static EnumSet<JobHistoryBean.Status> MIN_MAX_TERMINATION_STATES = EnumSet.of(JobHistoryBean.Status.COMPLETED, JobHistoryBean.Status.FAILED);


    /**
     * Use endtime to indicate that job is complete, else compare to "now"
     */
    protected void handleMinMaxEvents( FutureWrapper futureWrapper, Connection conn, JobHistoryBean job ) throws Exception {
        // Warns when a run is shorter than its minimum or longer than its maximum. Duration is end
        // minus pickup, or now minus pickup while running. Each id gets at most one warning while
        // running and one more when it finishes. A running run over its maximum may also be
        // auto-interrupted.
        String stats = "handleMinMaxEvents";
        long start = System.currentTimeMillis();

        if (job.getPickupTime() != null) {
            JobBean jobBean = job.getJob();
            boolean dispatched = false;
            boolean dispatchedMax = false;
            boolean isTerminationState = MIN_MAX_TERMINATION_STATES.contains(job.getStatus());

            // The minimum is checked only for finished runs in a final state that have not already
            // been warned about.
            if (jobBean.getMinExecutionDuration() != null && job.getEndTime() != null && isTerminationState
                    && !mExpectedRunLengthNotificationsMade.contains(job.getPrimaryKeyId())) {

                long durationMin = JobConfigurator.durationOf(jobBean.getMinExecutionDuration());

                // Example: pickup 10:00:00, end 10:00:20, minimum 60000 ms; 20000 < 60000, so a
                // shorter-than-expected warning is queued.
                long actualTime = job.getEndTime().getMillis() - job.getPickupTime().getMillis();
                if (actualTime < durationMin) {
                    getDispatcher().dispatchOnCommit(
                            new Event(Category.JOB, Level.WARNING, String.format(JOB_RUNTIME_SHORTER_THAN_EXPECTED, jobBean.getNickname(),
                                    job.getScheduledTime().getCalendar(), jobBean.getMinExecutionDuration(), job.getPickupTime().getCalendar(), job
                                            .getEndTime().getCalendar())), jobBean.getPrimaryKeyId());
                    dispatched = true;
                }
            }

            // The maximum is checked while running (no end time) or once finished in a final
            // state.
            if (jobBean.getMaxExecutionDuration() != null && (job.getEndTime() == null || isTerminationState)) {
                long durationMax = JobConfigurator.durationOf(jobBean.getMaxExecutionDuration());

                // Example: maximum 300000 ms, pickup 10:00:00, still running at 10:06:00; 360000 >
                // 300000, so a warning follows.
                long actualTime =
                        (job.getEndTime() == null ? getCurrentTime().getMillis() : job.getEndTime().getMillis()) - job.getPickupTime().getMillis();
                if (actualTime > durationMax) {
                    // notify once while running, and once more on completion
                    if (!mExpectedRunLengthNotificationsMade.contains(job.getPrimaryKeyId()) || job.getEndTime() != null) {
                        // Choosing the template: an id warned before gets the
                        // previously-dispatched form; otherwise a running run gets the
                        // not-finished form and a finished one the finished form.
                        String starterMsg =
                                mExpectedRunLengthNotificationsMade.contains(job.getPrimaryKeyId()) ? JOB_RUNTIME_LONGER_THAN_EXPECTED_FINISHED_PREVIOUSLY_DISPATCHED
                                        : (job.getEndTime() == null ? JOB_RUNTIME_LONGER_THAN_EXPECTED_NOT_FINISHED
                                                : JOB_RUNTIME_LONGER_THAN_EXPECTED_FINISHED);

                        String msg =

                        String.format(starterMsg, jobBean.getNickname(), job.getScheduledTime().getCalendar(), jobBean.getMaxExecutionDuration(),
                                job.getPickupTime().getCalendar(),
                                job.getEndTime() == null ? getCurrentTime().getCalendar() : job.getEndTime().getCalendar());

                        getDispatcher().dispatchOnCommit(new Event(Category.JOB, Level.WARNING, msg), jobBean.getPrimaryKeyId());
                        dispatched = true;
                        dispatchedMax = true;
                    }
                }
            }

            // The id is recorded for either warning, which also stops a later minimum check for
            // it.
            if (dispatched) {
                mExpectedRunLengthNotificationsMade.add(job.getPrimaryKeyId());

                // Auto-interrupt needs the running-path wrapper, a maximum breach in this call, an
                // interruptible job class, and autoInterrupt set on the job.
                if (futureWrapper != null && dispatchedMax && isInterruptable(futureWrapper.mRunner) && jobBean.getAutoInterrupt()) {
                    // check to ensure one not already requested
                    JobHistoryInterruptBean interruptBean = getInterruptedBean(job);
                    if (interruptBean == null) {
                        // The request row is committed before the interrupt is submitted, so the
                        // interrupt already has a persisted record.
                        interruptBean = JobConfigurator.get().interruptJob(job, "Auto-Interrupt");
                        conn.commit();
                        interrupt(futureWrapper, futureWrapper.mFuture, interruptBean);
                    }
                }
            }
        }

        RuntimeStatistics.track(PREFIX, start, stats);
    }


    /**
     * Builds the error row from the exception class, its stack and its message. A forked runner's
     * own stack text is used when present, the FORKED_JOB_CANCELLED marker is removed, a null
     * message becomes "[no message]", and truncateError is applied last.
     */
    private JobHistoryErrorBean buildError( Throwable jobFailure ) {
        JobHistoryErrorBean jobHistoryError = new JobHistoryErrorBean();
        jobHistoryError.setExceptionClass(jobFailure.getClass().getName());

        String stack =
                (jobFailure instanceof ForkedJobRunner.StackTraceOutputAsException ? ((ForkedJobRunner.StackTraceOutputAsException) jobFailure)
                        .getStack() : ThrowableUtil.getStackTrace(jobFailure));
        LOGGER.debug("Error stack is " + stack);
        if (stack.contains("FORKED_JOB_CANCELLED\n")) {
            stack = stack.replace("FORKED_JOB_CANCELLED\n", "").trim();
        }
        LOGGER.debug("Error stack is " + stack);

        String msg = jobFailure.getMessage() == null ? "[no message]" : jobFailure.getMessage().trim();
        jobHistoryError.setError(stack);
        jobHistoryError.setExceptionMessage(msg);

        truncateError(jobHistoryError);

        return jobHistoryError;
    }


    /**
     * Reads the row fresh from the database by primary key.
     */
    JobHistoryBean getCurrentJobHistoryRow( Long id ) throws DBException {
        return JobHistoryBean.getJobHistoryBeanByPrimaryKey(id);
    }


    /**
     * Active host count passed to SpawnerAllocation.
     */
    int numberOfRunningHosts() throws DBException {
        return new RunningHostManager().getActiveHostCount();
    }


    /* test */ SpawnedJobRunnable createRunner( JobHistoryBean readyJob, JobHistoryBean last ) throws Exception {
        // A forked runner is used only when forking is enabled in JobConfigurator and the node
        // property is also true. Otherwise an in-process JobRunner is built with the job instance,
        // its config and the last terminal-state run.
        JobConfig config = new JobConfig();

        boolean jvmJobForkingEnabled = JobConfigurator.get().isJvmJobForkingEnabled() && Configurator.getConfigurator().getBooleanProperty(
                JVM_JOB_FORKING_NODE_ENABLED);

        SpawnedJobRunnable jobRunner =
                jvmJobForkingEnabled ? new ForkedJobRunner(readyJob, readyJob.getJob()) : new JobRunner(readyJob, readyJob.getJob(), buildJobInstance(
                        readyJob, config, loadJobConfigBeans(readyJob), loadHistoryConfig(readyJob)), config, last);

        return jobRunner;
    }


    /**
     * Rollback failures are logged as warnings and never thrown, so callers can use this in
     * finally blocks.
     */
    private void quietRollback( Connection conn ) {
        try {
            conn.rollback();
        }
        catch (DBException e) {
            LOGGER.warn("Error during rollback", e);
        }
    }


    /**
     * Bind order: two status values, this host's name, and the cut-off time; only rows due at or
     * before that time are returned.
     */
    private static final ReadStmtDefinition READY_JOBS_NOT_SUBMITTED =
            new ReadStmtDefinition("select JOB_HISTORY.JOB_HISTORY_ID, JOB_HISTORY.AD_HOC, JOB_HISTORY.AUTO_RETRY_COUNT, JOB_HISTORY.CHAINED_FROM_ID, JOB_HISTORY.CHAIN_PROCESSED, JOB_HISTORY.END_TIME, JOB_HISTORY.FAILURES_PROCESSED, JOB_HISTORY.HEARTBEAT_TIME, JOB_HISTORY.JOB_ID, JOB_HISTORY.PICKUP_TIME, JOB_HISTORY.RESUBMISSION, JOB_HISTORY.RESUBMITTED_TO_ID, JOB_HISTORY.RUNNING_HOST, JOB_HISTORY.RUNTIME_ORDINAL, JOB_HISTORY.SCHEDULED_TIME, JOB_HISTORY.STATUS, JOB_HISTORY.SUBMISSION_MODE, JOB_HISTORY.REVISION  from $px$JOB_HISTORY JOB_HISTORY  where STATUS in (?, ?) and (RUNNING_HOST is null or RUNNING_HOST = ?) and SCHEDULED_TIME <= ?",
                    Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.DATETIME);


    /* test */ static final String CHAIN_MESSAGE_TRUNCATED = "Job [%s] scheduled for [%2$tF %2$tT] has a chaining message that is too large to store in the database and will be truncated. Full message is [%3$s].";


    /**
     * Query results are filtered and sorted; conflict removal and conflict sets come later, in
     * getPrioritizedReadyJobs.
     */
    protected List<JobHistoryBean> getReadyJobs() throws Exception {
        String stats = "getReadyJobs";
        long start = System.currentTimeMillis();

        // select ready or conflicted runs, unassigned or assigned to this host, scheduled at or before now
        List<JobHistoryBean> readyJobs =
                JobHistoryBean.getJobHistoryBeanRows(READY_JOBS_NOT_SUBMITTED, JobHistoryBean.Status.READY, JobHistoryBean.Status.CONFLICTED, mHostname,
                        getCurrentTime());

        // conflict sets will be determined after fully filtering what is to be run
        filterAndSortRunnableJobs(readyJobs);

        RuntimeStatistics.track(PREFIX, start, stats);

        return readyJobs;
    }


    /**
     * Removes rows that are already in mFutures or that isBeanReadyToRun rejects, then sorts the
     * rest in place. The readiness check may write chain rows and set mChangesToCommit as a side
     * effect.
     */
    protected void filterAndSortRunnableJobs( List<JobHistoryBean> readyJobs ) throws Exception {
        String stats = "filterAndSortRunnableJobs";
        long start = System.currentTimeMillis();

        Iterator<JobHistoryBean> readyJobsIter = readyJobs.iterator();

        while (readyJobsIter.hasNext()) {
            JobHistoryBean jobHistory = readyJobsIter.next();

            // Already-spawned rows are checked first, so readiness checks and their side effects
            // are skipped for them.
            if (mFutures.containsKey(jobHistory.getPrimaryKeyId())) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("removing already spawned job " + jobHistory);
                }

                readyJobsIter.remove();
            }
            else if (!isBeanReadyToRun(jobHistory)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("removing unready job " + jobHistory);
                }

                readyJobsIter.remove();
            }
        }

        // The sort runs only after filtering, so the comparator only loads jobs for rows that
        // remain.
        Collections.sort(readyJobs, SPAWNER_ORDER_COMPARATOR);

        RuntimeStatistics.track(PREFIX, start, stats);
    }


    /**
     * Removes ready jobs that conflict with a running job. Runs that are in the ready list are not counted as running.
     * 
     * Only direct conflicts are considered, not the entire conflict set.
     * 
     * @param readyJobs
     * @param conflictManager
     * @throws DBException
     */
    protected void removeConflictedJobs( List<JobHistoryBean> readyJobs, JobConflictManager conflictManager ) throws DBException {
        // Builds the set of job ids with running rows, leaving out rows that are themselves in the
        // ready list. It then drops every ready row whose conflict set, including its own job,
        // holds one of those ids.
        String stats = "removeConflictedJobs";
        long start = System.currentTimeMillis();

        // Rows the base class reports as running.
        List<JobHistoryBean> runningRows = getJobsRunning();

        // Ready-list ids, used to keep ready rows out of the running set.
        Set<Long> readyHistoryIds = BeanUtil.toMap(readyJobs).keySet();

        Set<Long> jobIdsRunning = new LinkedHashSet<Long>();
        for (JobHistoryBean running : runningRows) {
            if (readyHistoryIds.contains(running.getPrimaryKeyId())) {
                // this row is also ready to spawn, so it does not count as running
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("removing job from running list which is actually ready to spawn " + running);
                }
            }
            else {
                jobIdsRunning.add(running.getJobId());
            }
        }

        Iterator<JobHistoryBean> iter = readyJobs.iterator();
        while (iter.hasNext()) {
            JobHistoryBean ready = iter.next();
            // Includes the job itself, so a ready run of job 7 is dropped while another run of job
            // 7 is still running.
            Set<Long> conflicts = conflictManager.getConflictsIncludingSelf(ready.getJobId());
            Long conflictingJobId = getRunningConflict(conflicts, jobIdsRunning);

            if (conflictingJobId != null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Removing ready job " + ready + " which has running conflict with job id " + conflictingJobId);
                }
                iter.remove();
            }
        }

        RuntimeStatistics.track(PREFIX, start, stats);
    }


    /**
     * Returns the first conflicting id in the set's iteration order, or null when none is running.
     */
    private Long getRunningConflict( Set<Long> conflicts, Set<Long> jobIdsRunning ) {
        for (Long conflictId : conflicts) {
            if (jobIdsRunning.contains(conflictId)) {
                return conflictId;
            }
        }
        return null;
    }


    /**
     * Checks, in order: an ad hoc run allowed here, then the chain evaluation for chained runs,
     * then host plus recovery type and pickup buffer. Rows failing the host check dispatch a
     * restricted-host event. The first chain evaluation writes chain rows and may record a skip,
     * and both set mChangesToCommit.
     */
    boolean isBeanReadyToRun( JobHistoryBean bean ) throws Exception {
        String stats = "isBeanReadyToRun";
        long start = System.currentTimeMillis();

        /*
         * Determines only whether the job can be picked up this iteration, not conflicts. Ad hoc jobs are ready when allowed on this host; chained jobs
         * depend on their chain evaluation; other jobs depend on host restrictions, recovery type and pickup buffer.
         */

        try {
            // The host name this check compares against the configured host list.
            String host = SchedulerStarter.getHostNameSafely(true);

            JobBean job = bean.getJob();
            bean.setJob(job);

            List<String> validHosts = new ArrayList<String>();
            // Also fills validHosts with the hosts examined, for the restricted-host message.
            boolean runThisHost = isThisHost(bean, host, validHosts);

            boolean respectFixedHostsOnAdHoc = getAdHocJobsUseHostAffinity();

            // ad hoc runs here if this host is allowed or fixed host restrictions are not respected for ad hoc jobs
            boolean isAdhocRunnable = bean.getAdHoc() && (runThisHost || !respectFixedHostsOnAdHoc);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Candidate for spawning: %s", bean.toMap(false)));
            }

            // A runnable ad hoc row returns true before chain and buffer checks, so chained ad hoc
            // runs skip chain evaluation.
            if (isAdhocRunnable) {
                return true;
            }

            // Chained rows are decided here and always return; they never reach the recovery-type
            // checks.
            if (bean.getChainedFromId() != null) {
                // chained: check whether the chain has already been evaluated for this run
                List<JobHistoryChainBean> jobHistoryChainBeanRowsByJobHistory = JobHistoryChainBean.getJobHistoryChainBeanRowsByJobHistory(bean);
                // Existing chain rows mean an earlier pass already evaluated this run, so their
                // stored results are reused unchanged.
                boolean isEvaluated = !jobHistoryChainBeanRowsByJobHistory.isEmpty();

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Any evaluated JobHistoryChainBeans? %s", isEvaluated));
                }

                boolean retVal = false;

                List<String> messages = new ArrayList<String>();
                if (isEvaluated) {

                    // chain has already been evaluated, reuse the stored results
                    for (JobHistoryChainBean chainBean : jobHistoryChainBeanRowsByJobHistory) {
                        // retVal is true if any chain bean triggers
                        retVal |= chainBean.getChainTrigger();

                        if (chainBean.getChainDetail() != null) {
                            messages.add(chainBean.getChainDetail());
                        }
                    }

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("HistoryChain result: %s, messages: %s", retVal, messages));
                    }

                }
                else {
                    // figure out all job chains that can affect this job
                    List<JobChainBean> jobChainBeans = getJobChainConfigs(bean);
                    DateTime currentTime = getCurrentTime();
                    for (JobChainBean jobChain : jobChainBeans) {
                        // A null message means this chain allows the run; a non-null message
                        // explains why it does not.
                        String msg = getJobChainManager().getJobChainingMessage(jobChain, bean.getChainedFrom(), currentTime);

                        JobHistoryChainBean chainBean = null;
                        try {
                            // Reuses the existing chain row for this run and chain when present,
                            // otherwise starts a new one.
                            chainBean = getCurrentChain(bean.getPrimaryKeyId(), jobChain.getPrimaryKeyId());
                        }
                        catch (NoDataFoundException e) {
                            chainBean = new JobHistoryChainBean();
                        }

                        // Null msg means OK to run
                        chainBean.setChainDetail(msg);
                        chainBean.setChainTrigger(msg == null);

                        if (msg != null) {
                            messages.add(msg);

                            // Stored detail is capped at 255 characters: 252 characters plus "..."
                            // makes 255, and the full text is logged.
                            if (msg.length() > 255) {
                                LOGGER.info(String.format(CHAIN_MESSAGE_TRUNCATED, job.getNickname(), bean.getScheduledTime().getCalendar(), msg));
                                chainBean.setChainDetail(msg.substring(0, 252) + "...");
                            }
                        }

                        chainBean.setJobChainId(jobChain.getPrimaryKeyId());
                        chainBean.setJobHistoryId(bean.getPrimaryKeyId());
                        getJobChainManager().persistJobHistoryChainBean(chainBean);
                        // New chain rows need the commit in spawnAvailableJobs.
                        mChangesToCommit = true;

                        // retVal is true if any chain bean triggers
                        retVal |= chainBean.getChainTrigger();

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("HistoryChain result: %s, messages: %s, chain: %s", retVal, msg, jobChain.toMap(false)));
                        }
                    }
                }

                // The skip is recorded only on the first evaluation; later passes find stored rows
                // and do not repeat it.
                if (!isEvaluated && !retVal) {
                    getJobChainManager().handleChainSkipped(ThreadContext.get(), bean, messages);
                    mChangesToCommit = true;
                }

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("chain submission result " + retVal + " for " + bean.toString());
                }

                // A triggered chain still runs only when this host is allowed.
                return retVal && runThisHost;
            }

            // An ad hoc row that reaches here was not allowed on this host, so it falls through to
            // the restricted-host result.
            if (!bean.getAdHoc()) {

                if (runThisHost) {
                    // Conflicted-recovery submissions are ready at once, but only when the job's
                    // recovery type is CONFLICTED too.
                    boolean conflictRecovery =
                            JobHistoryBean.SubmissionMode.CONFLICTED_RECOVERY.equals(bean.getSubmissionMode())
                                    && job.getRecoveryType().equals(JobBean.RecoveryType.CONFLICTED);

                    boolean isAll = JobBean.RecoveryType.ALL.equals(job.getRecoveryType());
                    boolean isLast = JobBean.RecoveryType.LAST.equals(job.getRecoveryType());

                    boolean isReady = false;
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("isConflictedRecovery[%s], isAll[%s], isLast[%s]", conflictRecovery, isAll, isLast));
                    }

                    // Example: scheduled 10:00 with a 5 minute buffer is ready through 10:05:00
                    // inclusive and missed after that.
                    if (!(conflictRecovery || isAll || isLast)) {
                        // ready if current time is not past the scheduled time plus the pickup buffer minutes
                        DateTime lastTimeToRun = bean.getScheduledTime().addMinutes(job.getPickupBufferMinutes());
                        isReady = getCurrentTime().compareTo(lastTimeToRun) <= 0;

                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(String.format("job is within pickup buffer minutes result %s %s.", isReady, bean.toString()));
                        }
                    }

                    // For ALL or LAST recovery, any scheduled time at or before now qualifies,
                    // whatever the buffer.
                    boolean retVal =
                            conflictRecovery || isReady || ((isLast || isAll) && bean.getScheduledTime().compareTo(getCurrentTime()) <= 0);

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Not chained result is [%s].", retVal));
                    }

                    return retVal;
                }

                // Not allowed on this host: dispatches the restricted-host event and returns
                // false.
                return noLocalHost(bean, job, host, validHosts);
            }

            return noLocalHost(bean, job, host, validHosts);

        } finally {
            // Timing is recorded for every return path above.
            RuntimeStatistics.track(PREFIX, start, stats);
        }
    }


    /**
     * No default is given for this parameter.
     */
    protected boolean getAdHocJobsUseHostAffinity() throws ParameterException {
        return Parameters.get().getSingle(Boolean.class, AD_HOC_JOBS_USE_HOST_AFFINITY).booleanValue();
    }

    /**
     * Formatted with this host's name and the list of hosts checked.
     */
    protected static final String HOST_MISMATCH_MSG = "On [%s], job was not spawned since it was restricted to %s";


    /**
     * Always returns false. A debug event is queued on each check that ends here, so a restricted
     * row can produce one event per pass.
     */
    private boolean noLocalHost( JobHistoryBean bean, JobBean job, String host, List<String> hosts ) {
        Event event =
                new Event(Category.JOB_SPAWNER, Level.DEBUG, "Job [" + job.getNickname() + "] not spawned due to restricted host configuration.",
                        String.format(HOST_MISMATCH_MSG, host, hosts.toString()));

        // dispatched on every check while the host restriction keeps the job from running here
        getDispatcher().dispatchOnCommit(event, bean.getJobId());

        return false;
    }


    /**
     * An empty host list means any host may run the job. With host preference on, the first
     * configured host that is active or is this host wins; if none qualifies, this host runs it.
     * Otherwise this host must appear in the list. Example: list [a, b] on host b without
     * preference gives true, with validHosts [a, b].
     */
    private boolean isThisHost( JobHistoryBean bean, String host, List<String> validHosts ) throws DBException {
        // valid host if no restrictions or restricted to this host
        List<JobRunningHostBean> runningHosts = BeanUtil.createSortedListById(bean.getJob().getJobRunningHostBeanChildrenByJobId());
        boolean runThisHost = runningHosts.isEmpty();
        if (!runThisHost) {
            if (Boolean.TRUE.equals(bean.getJob().getHostPreference())) {
                String matchingHost = getFirstActiveHost(runningHosts, validHosts, host);
                // Null means no configured host is active, so this host takes the run rather than
                // leaving it unrun.
                runThisHost = (matchingHost == null) || matchingHost.equals(host);
            }
            else {
                // Stops at the first match, so validHosts holds only the hosts checked up to and
                // including the match.
                for (int i = 0; !runThisHost && i < runningHosts.size(); i++) {
                    String configedHost = runningHosts.get(i).getRunningHost();
                    runThisHost = configedHost.equals(host);
                    validHosts.add(configedHost);
                }
            }
        }

        return runThisHost;
    }


    /**
     * Return the first configured run host that is active or is this host, collecting the checked hosts.
     * 
     * @param allowedHosts
     * @param hosts
     * @param host
     * @return
     * @throws DBException
     */
    private String getFirstActiveHost( List<JobRunningHostBean> allowedHosts, List<String> hosts, String host ) throws DBException {
        // Walks the hosts in id order, adding each checked name to hosts, and returns the first
        // that is active or equals this host.
        List<String> runningHosts = listRunningHosts();
        for (JobRunningHostBean jr : allowedHosts) {
            hosts.add(jr.getRunningHost());

            // matches an active host or this host
            if (runningHosts.contains(jr.getRunningHost()) || jr.getRunningHost().equals(host)) {
                return jr.getRunningHost();
            }
        }

        return null;
    }


    protected List<String> listRunningHosts() throws DBException {
        // Names of the currently active hosts.
        return new RunningHostManager().getActiveRunningHostNames(false);
    }


    /**
     * Persists the row in a separate autonomous transaction on the current thread's database and
     * user, so it is committed apart from the caller's transaction.
     */
    protected void persistJobHistoryBeanAutonomous( final JobHistoryBean bean ) throws Exception {
        Connection currentConn = ThreadContext.get();
        ThreadContext.runAutonomous(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                persistJobHistoryBean(bean);
                return null;
            }
        }, currentConn.getDatabase(), currentConn.getRegisteredUser());
    }


    protected JobHistoryChainBean getCurrentChain( Long jobHistoryId, Long jobChainId ) throws DBException {
        // Throws NoDataFoundException when no row exists; isBeanReadyToRun catches that and
        // creates a new row.
        return JobHistoryChainBean.getJobHistoryChainBeanByJobHistoryIdAndJobChainId(jobHistoryId, jobChainId);
    }


    List<JobChainBean> getJobChainConfigs( JobHistoryBean bean ) throws DBException {
        // Empty when the row has no chained-from run; otherwise returns the chains from that
        // source job to this job.
        return bean.getChainedFrom() == null ? Collections.<JobChainBean> emptyList() : JobChainBean.getJobChainBeanRowsBySourceJobIdAndChainedToJobId(bean
                .getChainedFrom().getJobId(), bean.getJobId());
    }


    /**
     * Read-lock the job history bean.
     * 
     * @param candidate
     * @return true if locking successful, false otherwise
     * @throws DBException
     */
    boolean lockCandidate( JobHistoryBean candidate ) throws DBException {
        // On NoRowsAffectedException, logs the current row for diagnosis and returns false; other
        // database errors propagate.
        try {
            candidate.readLock();
            return true;
        }
        catch (NoRowsAffectedException e) {
            LOGGER.warn("No rows affectged when locking job history", e);
            try {
                LOGGER.warn(JobHistoryBean.getJobHistoryBeanByPrimaryKey(candidate.getPrimaryKeyId()));
            }
            catch (Exception e2) {
                LOGGER.warn("Failed attempting to lock job history candidate lock failure", e2);
            }
        }
        return false;
    }


    /* test */ DateTime getCurrentTime() {
        // Single clock for readiness, allocation, pickup buffers and running durations.
        return new DateTime();
    }

    //sort by scheduled times, then by pickup buffer minutes, then by id (insertion order)
    private static final Comparator<JobHistoryBean> SPAWNER_ORDER_COMPARATOR = new Comparator<JobHistoryBean>() {
        @Override
        public int compare( JobHistoryBean o1, JobHistoryBean o2 ) {
            // Sorts by scheduled time first; ties fall to pickup buffer minutes and then to
            // primary key.
            int compareTo = o1.getScheduledTime().compareTo(o2.getScheduledTime());

            if (compareTo == 0) {
                try {
                    // If loading the job fails, the tie stays at 0 and the primary key decides.
                    compareTo = o1.getJob().getPickupBufferMinutes().compareTo(o2.getJob().getPickupBufferMinutes());
                }
                catch (DBException e) {
                    LOGGER.warn("Database error when comparing pickup buffer minutes", e);
                }
                if (compareTo == 0)
                    compareTo = o1.getPrimaryKeyId().compareTo(o2.getPrimaryKeyId());
            }

            return compareTo;
        }
    };


    @Override
    protected void awaitCompletion( long wait, TimeUnit timeUnit ) throws InterruptedException {
        // Stops new submissions, waits up to the given time for runs to end, then interrupts
        // whatever is still running.
        mPool.shutdown();
        mPool.awaitTermination(wait, timeUnit);
        mPool.shutdownNow();
    }

    /**
     * Runs on the job pool. It calls the job's beforeInterrupt hooks, then cancels the job's
     * future with interruption, and returns the cancel time, or null when cancel did not succeed.
     */
    public static final class InterruptCallable implements Callable<DateTime> {

        private final SchedulableJob mInterruptableJob;

        private final Future<?> mFuture;

        private final Context mContext;


        public InterruptCallable( JobRunner runner, Future<?> future ) {
            // Job and context are taken from the runner when the interrupt is requested.
            mInterruptableJob = runner.getSchedulableJob();
            mContext = runner.getContext();
            mFuture = future;
        }


        @Override
        public DateTime call() throws Exception {
            // Hook failures are only logged, so cancellation always goes ahead.
            if (mInterruptableJob instanceof InterruptableContextJob) {
                try {
                    ((InterruptableContextJob) mInterruptableJob).beforeInterrupt(mContext);
                }
                catch (Exception e) {
                    // swallow exception and continue with interruption
                    LOGGER.warn("beforeInterrupt failure for job [" + mContext.getJobNickname() + "]", e);
                }
            }

            // a job may implement both interfaces
            if (mInterruptableJob instanceof InterruptableJob) {
                try {
                    ((InterruptableJob) mInterruptableJob).beforeInterrupt();
                }
                catch (Exception e) {
                    // swallow exception and continue with interruption
                    LOGGER.warn("beforeInterrupt failure for job [" + mContext.getJobNickname() + "]", e);
                }
            }

            // Interrupts the job thread; returns false if the run had already completed or been
            // cancelled.
            boolean cancel = mFuture.cancel(true);

            // handleCancel stores this time as the interrupt time; a null return records none.
            return cancel ? new DateTime() : null;
        }
    }

}
