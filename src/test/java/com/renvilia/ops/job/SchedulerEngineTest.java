/*
 * Drives the scheduler engine directly instead of through its threads. Subclasses of the queuer
 * and the spawner read the time from a static field that each test sets, so a pass acts as if made
 * at a chosen moment. Both share a chain manager that reads the same clock. Jobs are added through
 * JobConfigurator and run through runPasses, and tests check the statuses, results and events of
 * the runs. Each test binds a connection to its thread before it starts and releases it after;
 * tests with a timeout run on another thread and bind their own. The database is created once for
 * the class, with a one-second job sleep time.
 */
package com.renvilia.ops.job;

import static com.renvilia.ops.job.JobRuns.history;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobChainBean;
import com.renvilia.ops.bean.JobChainModeBean;
import com.renvilia.ops.bean.JobChainModeConditionBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobHistoryResultBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.job.chain.ChainConfigurator;
import com.renvilia.ops.job.config.ConflictConfigurator;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.config.NewJobDefinition;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.job.preview.RuntimePreviewSearch;
import com.renvilia.ops.job.schedule.JobRuntime;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.ops.run.TestDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs jobs through the queuer and spawner passes the scheduler threads make, on a clock the test
 * sets.
 */
public class SchedulerEngineTest {
  /**
   * The clock that the queuer, spawner and chain manager overrides return; it is set before each
   * pass instead of reading the system time.
   */
  private static DateTime sNow;
  /**
   * Appended to job nicknames, so every job added in this JVM gets a distinct name.
   */
  private static int sJobCount;
  private Connection mConn;

  public static class ResultJob implements SchedulableJob {
    @Override
    public void execute(Context context) throws Exception {
      // Saves the Integer 5; the chain tests compare it with thresholds of 3 and 10, and the
      // result test expects the text "5" with type Integer.
      context.saveJobResult("count", 5);
    }
  }

  public static class GreetingJob implements SchedulableJob {
    @Override
    public void execute(Context context) throws Exception {
      // Reads the parameter given at submission, so the saved value shows which parameters this
      // run received.
      context.saveJobResult("greeting", context.getConfig().getString("greeting"));
    }
  }

  public static class FailingJob implements SchedulableJob {
    @Override
    public void execute(Context context) throws Exception {
      throw new Exception("boom");
    }
  }

  public static class BlockingJob implements SchedulableJob {
    /**
     * Static and counted down only by the conflict test, which uses it to let the first job end.
     */
    static final CountDownLatch RELEASE = new CountDownLatch(1);

    @Override
    public void execute(Context context) throws Exception {
      // The wait gives up after 30 seconds even if the latch is never released, so the job still
      // ends.
      RELEASE.await(30, TimeUnit.SECONDS);
    }
  }

  /**
   * Shared by the queuer and spawner overrides, so chaining uses the test clock both for the
   * current minute (seconds cleared) and for the job's active state at sNow.
   */
  private static final JobChainManager CHAINS = new JobChainManager() {
    @Override
    protected DateTime getNowNoSeconds() {
      return sNow.clearSeconds();
    }

    @Override
    protected JobStateBean getCurrentJobStateBean(JobBean job) {
      try {
        return JobConfigurator.get().getActiveJobState(job.getPrimaryKeyId(), sNow);
      } catch (Exception e) {
        // The overridden method declares no checked exception, so a lookup failure is wrapped.
        throw new IllegalStateException(e);
      }
    }
  };

  public static class InterruptedJob implements InterruptableJob {
    /**
     * Volatile because both fields are written on the spawner's worker thread and read by the test
     * thread.
     */
    static volatile boolean sWarned;
    static volatile String sInterruptUser;

    @Override
    public void execute(Context context) throws Exception {
      try {
        Thread.sleep(30000);
      } catch (InterruptedException e) {
        // The interrupt user is read while the interruption is handled, and the exception is
        // rethrown so the run ends with it.
        sInterruptUser = context.getInterruptUser();
        throw e;
      }
    }

    @Override
    public void beforeInterrupt() {
      sWarned = true;
    }
  }

  /** Keeps the events the spawner raises. */
  private static final List<Event> SPAWNER_EVENTS_SEEN = new java.util.concurrent.CopyOnWriteArrayList<Event>();
  /**
   * Collects events instead of dispatching them, so a test can look for the warnings the spawner
   * raises.
   */
  private static final Dispatcher SPAWNER_EVENTS = new Dispatcher(false) {
    @Override
    public void dispatchOnCommit(Event detail, Long... ids) {
      // The list is shared by every test in the class, so a test matches only events that name its
      // own job.
      SPAWNER_EVENTS_SEEN.add(detail);
    }
  };

  private static class Queuer extends JobQueuer {
    Queuer() {
      super(null, null, new CountDownLatch(0));
    }

    @Override
    protected DateTime getCurrentDateTime() {
      return sNow;
    }

    @Override
    protected JobChainManager getJobChainManager() {
      return CHAINS;
    }
  }

  private static class Spawner extends JobSpawner {
    Spawner() throws Exception {
      super("enginetest", null, null, new CountDownLatch(0));
      // The iteration rate is set in the constructor, so each new Spawner picks up the parameters
      // as they stand at that moment.
      mIterationsPerMinute = determineIterationsPerMinute();
    }

    @Override
    DateTime getCurrentTime() {
      return sNow;
    }

    @Override
    protected Dispatcher getDispatcher() {
      return SPAWNER_EVENTS;
    }

    @Override
    protected JobChainManager getJobChainManager() {
      return CHAINS;
    }
  }

  @BeforeClass
  public static void createDatabase() throws Exception {
    TestDatabase.create("enginetest");
    // The parameter write needs a bound connection, and it is released in finally so the per-test
    // binding starts fresh.
    Connection conn = ThreadContext.initConnection(Constant.getDatabase(), "test");
    try {
      // A one-second job sleep time for the whole class; it is committed before the cache reload
      // so the reload sees it.
      Parameters.get().setSingleValue("jobSleepTimeSeconds", Integer.class, 1, Category.JOB, true, "test");
      conn.commit();
      Parameters.get().reloadCache();
    } finally {
      ThreadContext.release();
    }
  }

  @Before
  public void connect() throws Exception {
    mConn = ThreadContext.initConnection(Constant.getDatabase(), "test");
  }

  /** Keeps this test's host registered as a live scheduler. */
  private void heartbeat() throws Exception {
    // Same designator as the Spawner, so spawnAvailableJobs finds its host registered as live.
    JobRuns.heartbeat("enginetest");
  }

  @After
  public void release() {
    ThreadContext.release();
  }

  /** Adds a job running every minute from the next schedulable minute, and commits it. */
  private JobBean addJob(Class<?> jobClass, int autoRetries, String schedule) throws Exception {
    return addJob(jobClass, autoRetries, schedule, JobBean.RecoveryType.NONE);
  }

  /**
   * A null schedule makes an active unscheduled job that runs only ad hoc or through a chain; a
   * schedule makes it enabled. When autoRetries is above 0, the value 1 goes in the slot after it,
   * and the retry test expects a retry one minute after the failure.
   */
  private JobBean addJob(Class<?> jobClass, int autoRetries, String schedule, JobBean.RecoveryType recovery) throws Exception {
    NewJobDefinition def = new NewJobDefinition("engine" + (++sJobCount), jobClass.getName(), recovery, 5,
        JobConfigurator.get().getNextSchedulableDateTime(), JobConfigurator.END_OF_TIME, schedule == null ? JobStateBean.JobStatus.UNSCHEDULED_ACTIVE
        : JobStateBean.JobStatus.ENABLED, schedule, null, new JobParameter[0], null, null, false, autoRetries, null, autoRetries > 0 ? 1 : null, false, false, false, null);
    JobBean job = JobConfigurator.get().addJob(def);
    // Committed at once, so each test starts its passes with the job already stored.
    mConn.commit();
    return job;
  }

  /** Queues and spawns at the given time, then waits for the spawned runs to end. */
  private void runPasses(DateTime now) throws Exception {
    // The heartbeat is renewed before every pass, since the spawner runs only on a live host.
    heartbeat();
    sNow = now;
    // Queues due scheduled runs, adds chained runs and retries, then marks conflicts; all of this
    // is committed before the spawner reads the queue.
    Queuer queuer = new Queuer();
    queuer.queueJobs(mConn);
    queuer.handleChaining();
    queuer.handleRetries();
    queuer.handleConflicts(mConn);
    mConn.commit();
    Spawner spawner = new Spawner();
    spawner.spawnAvailableJobs(mConn, new JobConflictManager());
    // At most 20 waits, so a job that never ends cannot hang the pass.
    for (int i = 0; i < 20 && !spawner.mFutures.isEmpty(); i++) {
      spawner.waitForJobsToComplete(mConn);
    }
    mConn.commit();
  }

  /**
   * Status names of a job's runs, oldest first, since history sorts them by primary key.
   */
  private static List<String> statuses(JobBean job) throws Exception {
    List<String> list = new ArrayList<String>();
    for (JobHistoryBean h : history(job)) {
      list.add(h.getStatus().name());
    }
    return list;
  }

  @Test
  public void scheduledJobRunsAndSavesItsResult() throws Exception {
    JobBean job = addJob(ResultJob.class, 0, "* * * * *");
    // the schedule's effective date, not a second reading of the clock, which may have passed a minute
    DateTime firstRun = job.getJobStateBeanChildrenByJobId().get(0).getEffectiveDate();

    // Five seconds into the first scheduled minute, so that run is due and is picked up in this
    // pass.
    runPasses(firstRun.addSeconds(5));

    List<JobHistoryBean> runs = history(job);
    assertEquals(Arrays.asList("COMPLETED"), statuses(job));
    List<JobHistoryResultBean> results = JobHistoryResultBean.getJobHistoryResultBeanRowsByJobHistoryId(runs.get(0).getPrimaryKeyId());
    assertEquals("5", results.get(0).getValue());
    // The value is stored as text, with the name of its Java type kept beside it.
    assertEquals(Integer.class.getName(), results.get(0).getValueType());
  }

  private DateTime submitAdHoc(JobBean job) throws Exception {
    DateTime time = JobConfigurator.get().submitAdHocJob(job.getPrimaryKeyId(), new JobParameter[0]).getScheduledTime();
    mConn.commit();
    return time;
  }

  @Test
  public void adHocRunGetsItsParametersAfterAnEarlierRunWithoutParameters() throws Exception {
    // The first run is submitted without parameters and the second with greeting set to "hi".
    JobBean job = addJob(GreetingJob.class, 0, null);
    submitAdHoc(job);
    JobHistoryBean second = JobConfigurator.get().submitAdHocJob(job.getPrimaryKeyId(),
        new JobParameter[] {new JobParameter("greeting", Type.STRING, "hi")});
    mConn.commit();

    // one run of a job per pass
    runPasses(second.getScheduledTime().addSeconds(5));
    // A second pass five seconds later picks up the run the first pass left.
    runPasses(second.getScheduledTime().addSeconds(10));

    List<JobHistoryResultBean> results = JobHistoryResultBean.getJobHistoryResultBeanRowsByJobHistoryId(second.getPrimaryKeyId());
    // The second run saved "hi", so it got its own parameters and not those of the earlier run.
    assertEquals("hi", results.get(0).getValue());
  }

  @Test
  public void failingJobFailsAndIsRetried() throws Exception {
    JobBean job = addJob(FailingJob.class, 1, null);
    DateTime time = submitAdHoc(job);

    runPasses(time.addSeconds(5));
    assertEquals(Arrays.asList("FAILED"), statuses(job));

    // the retry is due a minute after the failed run ended
    runPasses(new DateTime().addMinutes(3));
    List<JobHistoryBean> runs = history(job);
    assertEquals(Arrays.asList("FAILED", "FAILED"), statuses(job));
    // The retry run records that it is retry number 1.
    assertEquals(Long.valueOf(1), runs.get(1).getAutoRetryCount());

    // one retry only
    runPasses(new DateTime().addMinutes(6));
    // A pass three minutes later adds no third run, since the single retry is used up.
    assertEquals(2, history(job).size());
  }

  /**
   * Chains source to target in a conditional mode that fires when the source's "count" result is
   * greater than minimumCount. For example, ResultJob saves 5, so a threshold of "3" fires and
   * "10" does not.
   */
  private void chain(JobBean source, JobBean target, String minimumCount) throws Exception {
    JobChainModeConditionBean condition = new JobChainModeConditionBean();
    condition.setContextKey("count");
    condition.setOperator(JobChainModeConditionBean.Operator.GREATER_THAN);
    condition.setValue(minimumCount);
    JobChainModeBean mode = new JobChainModeBean();
    mode.setStatus(JobChainModeBean.Status.CONDITIONAL);
    mode.setJobChainModeConditionBeanChildrenByJobChainModeId(Arrays.asList(condition));
    ChainConfigurator.get().saveChainingConfig(null, source.getPrimaryKeyId(), target.getPrimaryKeyId(), true, null,
        Arrays.asList(mode), null);
    mConn.commit();
  }

  @Test
  public void chainFiresOnlyWhenItsConditionOnTheSourceResultHolds() throws Exception {
    JobBean source = addJob(ResultJob.class, 0, null);
    JobBean fired = addJob(ResultJob.class, 0, null);
    JobBean notFired = addJob(ResultJob.class, 0, null);
    chain(source, fired, "3");
    chain(source, notFired, "10");
    DateTime time = submitAdHoc(source);

    // The first pass runs the source; the second chains the target and runs it.
    runPasses(time.addSeconds(5));
    runPasses(time.addSeconds(10));

    assertEquals(Arrays.asList("COMPLETED"), statuses(source));
    assertEquals(Arrays.asList("COMPLETED"), statuses(fired));
    // The chained run points back to the source run that set it off.
    assertEquals(history(source).get(0).getPrimaryKeyId(), history(fired).get(0).getChainedFromId());
    assertTrue(statuses(notFired).toString(), !statuses(notFired).contains("COMPLETED"));
  }

  @Test(timeout = 30000)
  public void chainToAJobThatRanThisMinuteAndIsQueuedForTheNextIsSkipped() throws Exception {
    // the timeout runs this body on a thread of its own, which needs its own connection
    connect();
    try {
      JobBean source = addJob(ResultJob.class, 0, null);
      JobBean target = addJob(ResultJob.class, 0, null);
      chain(source, target, "3");
      DateTime time = submitAdHoc(source);
      // The target already completed a run in the source's minute and has a READY run waiting for
      // the next minute.
      addRun(target, JobHistoryBean.Status.COMPLETED, time);
      addRun(target, JobHistoryBean.Status.READY, time.addMinutes(1));

      runPasses(time.addSeconds(5));
      runPasses(time.addSeconds(10));

      // So the chained run is recorded as CHAIN_SKIPPED instead of running.
      assertEquals(Arrays.asList("COMPLETED", "READY", "CHAIN_SKIPPED"), statuses(target));
    } finally {
      release();
    }
  }

  @Test(timeout = 30000)
  public void chainWhoseRecordKeepsFailingIsTriedOnceMoreAndReported() throws Exception {
    // the timeout runs this body on a thread of its own, which needs its own connection
    connect();
    try {
      JobBean source = addJob(ResultJob.class, 0, null);
      JobBean target = addJob(ResultJob.class, 0, null);
      chain(source, target, "3");
      // A completed source run is stored directly, and the chain manager is called by hand instead
      // of through a pass.
      JobHistoryBean run = addRun(source, JobHistoryBean.Status.COMPLETED, new DateTime().clearSeconds());
      List<JobBean> attempts = new ArrayList<JobBean>();
      List<String> reported = new ArrayList<String>();
      JobChainManager failing = new JobChainManager() {
        @Override
        protected Long getMaxOrdinal(JobBean job, DateTime schedTime) throws DBException {
          attempts.add(job);
          throw new DBException("refused");
        }

        @Override
        protected Dispatcher getDispatcher() {
          return new Dispatcher(false) {
            @Override
            public void dispatchOnCommit(Event detail, Long... ids) {
              reported.add(detail.getSubject());
            }
          };
        }
      };

      failing.handleChaining(mConn, run, new ArrayList<JobChainBean>(JobChainBean.getJobChainBeanRowsBySourceJobJob(source)));

      // One attempt plus one more try, then a single report that carries the exception message in
      // brackets.
      assertEquals(2, attempts.size());
      assertEquals(Arrays.asList("Chaining failed to complete [refused]."), reported);
    } finally {
      release();
    }
  }

  @Test
  public void conflictGroupsAreReadAgainAfterAFailedRead() throws Exception {
    JobBean first = addJob(ResultJob.class, 0, null);
    JobBean second = addJob(ResultJob.class, 0, null);
    ConflictConfigurator.get().saveOrderedConflicts(Arrays.asList(Arrays.asList(first.getPrimaryKeyId(), second.getPrimaryKeyId())));
    mConn.commit();
    JobConflictManager conflicts = new JobConflictManager() {
      private boolean mFailed;

      @Override
      protected List<Connection.Row> getJobConflictRows() throws DBException {
        // Only the first read fails; every later one reads the stored rows.
        if (!mFailed) {
          mFailed = true;
          throw new DBException("lost");
        }
        return super.getJobConflictRows();
      }
    };
    try {
      // This read hits the injected failure, so reaching fail() means the error was swallowed.
      conflicts.hasConflictsDefined();
      fail();
    } catch (DBException e) {
      // The next query reads the conflict rows again and finds the group, so a failed read is not
      // kept as the answer.
      assertTrue(conflicts.getConflictsIncludingSelf(first.getPrimaryKeyId()).contains(second.getPrimaryKeyId()));
    }
  }

  @Test
  public void jobSavedTwiceThenRolledBackKeepsItsRevision() throws Exception {
    JobBean job = addJob(ResultJob.class, 0, null);
    Revision before = job.getRevision();
    job.setNickname(job.getNickname() + "a");
    job.persist();
    job.setNickname(job.getNickname() + "b");
    job.persist();
    // Both persists happened in the same transaction, so the rollback takes the bean back to the
    // revision it had when it was added.
    mConn.rollback();

    assertEquals(before, job.getRevision());
  }

  @Test
  public void conflictHoldsBackTheSecondJobUntilTheFirstEnds() throws Exception {
    JobBean first = addJob(BlockingJob.class, 0, null);
    JobBean second = addJob(ResultJob.class, 0, null);
    ConflictConfigurator.get().saveOrderedConflicts(Arrays.asList(Arrays.asList(first.getPrimaryKeyId(), second.getPrimaryKeyId())));
    mConn.commit();
    DateTime time = submitAdHoc(first);
    heartbeat();
    // A spawner pass made by hand starts the blocking first job and leaves it running.
    sNow = time.addSeconds(5);
    Spawner spawner = new Spawner();
    spawner.spawnAvailableJobs(mConn, new JobConflictManager());
    mConn.commit();

    submitAdHoc(second);
    // Only the queuer's conflict step runs, then the spawner again, so the second run is found
    // conflicting while the first job holds the group.
    new Queuer().handleConflicts(mConn);
    spawner.spawnAvailableJobs(mConn, new JobConflictManager());
    mConn.commit();
    assertEquals(Arrays.asList("CONFLICTED"), statuses(second));

    // Lets the first job end and drains its future; a pass a minute later then runs the held-back
    // second job.
    BlockingJob.RELEASE.countDown();
    for (int i = 0; i < 20 && !spawner.mFutures.isEmpty(); i++) {
      spawner.waitForJobsToComplete(mConn);
    }
    runPasses(sNow.addSeconds(60));
    assertEquals(Arrays.asList("COMPLETED"), statuses(first));
    assertEquals(Arrays.asList("COMPLETED"), statuses(second));
  }

  @Test
  public void previewListsTheUpcomingRunsOfAJob() throws Exception {
    JobBean job = addJob(ResultJob.class, 0, "*/15 * * * *");
    // one minute past an hour to come, so no bound falls on a run
    DateTime from = JobConfigurator.get().getNextSchedulableDateTime().clearMinutes().addHours(1).addMinutes(1);
    RuntimePreviewSearch search = new RuntimePreviewSearch(10);
    search.setFromTime(from);
    search.setToTime(from.addHours(1));
    search.setJobs(new Long[]{job.getPrimaryKeyId()});

    List<JobRuntime> runtimes = search.query();

    assertEquals(4, runtimes.size());
    for (JobRuntime runtime : runtimes) {
      assertEquals(0, runtime.getScheduledRuntime().getMinute() % 15);
      assertEquals(job.getNickname(), runtime.getNickname());
    }
  }

  @Test
  public void pausedHostIsNotCountedAsActive() throws Exception {
    heartbeat();
    RunningHostManager hosts = new RunningHostManager();
    // Pausing the host removes one from the active count, and resuming restores it.
    int active = hosts.getActiveHostCount();

    hosts.updateHostStatus("enginetest", false, "tester");
    assertTrue(hosts.isHostDisabled("enginetest"));
    assertEquals(active - 1, hosts.getActiveHostCount());

    hosts.updateHostStatus("enginetest", true, "tester");
    assertEquals(active, hosts.getActiveHostCount());
  }

  @Test
  public void interruptWarnsTheJobAndStopsItsRun() throws Exception {
    JobBean job = addJob(InterruptedJob.class, 0, null);
    DateTime time = submitAdHoc(job);
    heartbeat();
    sNow = time.addSeconds(5);
    Spawner spawner = new Spawner();
    spawner.spawnAvailableJobs(mConn, new JobConflictManager());
    mConn.commit();
    // Polls up to 50 times at 100 ms for the run to show RUNNING before interrupting it.
    for (int i = 0; i < 50 && !"RUNNING".equals(statuses(job).get(0)); i++) {
      Thread.sleep(100);
    }

    JobConfigurator.get().interruptJob(history(job).get(0), "tester");
    mConn.commit();
    for (int i = 0; i < 20 && !spawner.mFutures.isEmpty(); i++) {
      spawner.waitForJobsToComplete(mConn);
    }
    mConn.commit();

    // The job was warned through beforeInterrupt, saw who interrupted it, and its run ended as
    // FAILED.
    assertTrue(InterruptedJob.sWarned);
    assertEquals("tester", InterruptedJob.sInterruptUser);
    assertEquals(Arrays.asList("FAILED"), statuses(job));
  }

  /**
   * Writes a run row directly to set up states that passes alone would not reach quickly.
   */
  private JobHistoryBean addRun(JobBean job, JobHistoryBean.Status status, DateTime scheduled) throws Exception {
    JobHistoryBean run = new JobHistoryBean();
    run.setJob(job);
    run.setScheduledTime(scheduled);
    run.setStatus(status);
    run.setRuntimeOrdinal(0L);
    // A RUNNING run gets this host, and its pickup and heartbeat times are set to the scheduled
    // time, so an old scheduled time makes it look long unheard from.
    if (status == JobHistoryBean.Status.RUNNING) {
      run.setRunningHost("enginetest");
      run.setPickupTime(scheduled);
      run.setHeartbeatTime(scheduled);
    }
    run.persist();
    mConn.commit();
    return run;
  }

  @Test(timeout = 30000)
  public void runNowOfALastRecoveryJobWithAFutureScheduleRuns() throws Exception {
    // the timeout runs this body on a thread of its own, which needs its own connection
    connect();
    try {
      JobBean job = addJob(ResultJob.class, 0, null, JobBean.RecoveryType.LAST);
      // A one-time run 30 days ahead gives the job a future schedule next to the ad hoc run.
      JobConfigurator.get().scheduleOneTime(job.getPrimaryKeyId(), new DateTime().clearSeconds().addDays(30), new JobParameter[0]);
      mConn.commit();

      DateTime time = submitAdHoc(job);
      // the queuer's pass in the minute before the run, whose window ends at the run's minute
      runPasses(time.addMinutes(-1));
      // Five seconds into the run's own minute, the spawner picks it up.
      runPasses(time.addSeconds(5));

      assertEquals(Arrays.asList("COMPLETED"), statuses(job));
    } finally {
      release();
    }
  }

  @Test
  public void staleRunsAreRecoveredPerRecoveryType() throws Exception {
    // Ten minutes before now, so every run set up below is stale.
    DateTime longAgo = new DateTime().clearSeconds().addMinutes(-10);
    JobBean dead = addJob(ResultJob.class, 0, null);
    JobBean none = addJob(ResultJob.class, 0, null);
    JobBean all = addJob(ResultJob.class, 0, null, JobBean.RecoveryType.ALL);
    addRun(dead, JobHistoryBean.Status.RUNNING, longAgo);
    addRun(none, JobHistoryBean.Status.READY, longAgo);
    addRun(all, JobHistoryBean.Status.READY, longAgo);

    // Recovery is checked against the real current time.
    new Queuer().recoverJobs(new DateTime());

    // The RUNNING run, whose heartbeat is ten minutes old, is marked DIED.
    assertEquals(Arrays.asList("DIED"), statuses(dead));
    // past its 5 minute pickup buffer
    assertEquals(Arrays.asList("ABANDONED"), statuses(none));
    // kept to be run late
    assertEquals(Arrays.asList("READY"), statuses(all));
  }

  @Test
  public void runShorterThanItsMinimumDurationIsWarnedAbout() throws Exception {
    // A minimum duration of "5m"; ResultJob ends at once, so its run is shorter than expected.
    NewJobDefinition def = new NewJobDefinition("engineShort", ResultJob.class.getName(), JobBean.RecoveryType.NONE, 5,
        JobConfigurator.get().getNextSchedulableDateTime(), JobConfigurator.END_OF_TIME, JobStateBean.JobStatus.UNSCHEDULED_ACTIVE, null, null,
        new JobParameter[0], "5m", null, false, 0, null, null, false, false, false, null);
    JobBean job = JobConfigurator.get().addJob(def);
    mConn.commit();

    runPasses(submitAdHoc(job).addSeconds(5));

    assertEquals(Arrays.asList("COMPLETED"), statuses(job));
    boolean warned = false;
    for (Event event : SPAWNER_EVENTS_SEEN) {
      // The warning must name this job in brackets, because the event list holds events from every
      // test in the class.
      warned |= event.getLevel() == Level.WARNING && event.getSubject().contains("[engineShort]") && event.getSubject().contains("less time than expected");
    }
    assertTrue(warned);
  }
}
