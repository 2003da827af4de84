package com.renvilia.ops.job;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobHistoryErrorBean;
import com.renvilia.ops.bean.JobHistoryResultBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.bean.OperationsParameterBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.config.NewJobDefinition;
import com.renvilia.ops.job.param.DefinedParameter;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.ops.run.Runner;
import com.renvilia.ops.run.TestDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Test support: creates the in-memory scheduler database once per JVM, adds jobs through
 * JobConfigurator and runs them through the queuer's chaining pass and the spawner, as the
 * scheduler threads do.
 */
public final class JobRuns {
  private static final String KEY = "com.renvilia.obsidian.db.";
  /** The host designator the spawner runs under. */
  public static final String HOST = "jobruns";
  private static boolean sCreated;
  private static int sCount;
  private static DateTime sNow;

  private JobRuns() {
  }

  private static class Spawner extends JobSpawner {
    Spawner() throws Exception {
      super(HOST, null, null, new CountDownLatch(0));
      mIterationsPerMinute = determineIterationsPerMinute();
    }

    @Override
    DateTime getCurrentTime() {
      return sNow;
    }
  }

  private static class Queuer extends JobQueuer {
    Queuer() {
      super(null, null, new CountDownLatch(0));
    }

    @Override
    protected DateTime getCurrentDateTime() {
      return sNow;
    }
  }

  /** Creates the database (the first test class to call this names it) and binds a connection. */
  public static synchronized void connect() throws Exception {
    if (!sCreated) {
      if (System.getProperty(KEY + "url") == null) {
        TestDatabase.create("jobruns");
      } else {
        new Runner().run();
      }
      sCreated = true;
      ThreadContext.initConnection(Constant.getDatabase(), "test");
      Parameters.get().setSingleValue("jobSleepTimeSeconds", Integer.class, 1, Category.JOB, true, "test");
      ThreadContext.get().commit();
      Parameters.get().reloadCache();
    } else {
      ThreadContext.initConnection(Constant.getDatabase(), "test");
    }
  }

  public static void release() {
    ThreadContext.release();
  }

  /** Sets an operations parameter (e.g. allowScriptJobs) and commits. */
  public static void setParameter(String name, Boolean value) throws Exception {
    Parameters.get().setSingleValue(name, Boolean.class, value, Category.JOB, true, "test");
    ThreadContext.get().commit();
    Parameters.get().reloadCache();
  }

  /** Parameters as name/value pairs; a name given twice has two values. */
  public static JobParameter[] params(String... nameValues) {
    JobParameter[] params = new JobParameter[nameValues.length / 2];
    for (int i = 0; i < params.length; i++) {
      params[i] = new JobParameter(nameValues[2 * i], Type.STRING, nameValues[2 * i + 1]);
    }
    return params;
  }

  /** Adds an active unscheduled job (run ad hoc or chained) and commits it; parameters take the types the job defines. */
  public static JobBean addJob(Class<?> jobClass, JobParameter... params) throws Exception {
    Map<String, DefinedParameter> defs = JobConfig.getParamDefs(jobClass, false);
    for (int i = 0; i < params.length; i++) {
      if (defs.containsKey(params[i].getName())) {
        params[i] = new JobParameter(params[i].getName(), defs.get(params[i].getName()).getType(), params[i].getValue());
      }
    }
    NewJobDefinition def = new NewJobDefinition(jobClass.getSimpleName() + (++sCount), jobClass.getName(),
        JobBean.RecoveryType.NONE, 5, JobConfigurator.get().getNextSchedulableDateTime(), JobConfigurator.END_OF_TIME,
        JobStateBean.JobStatus.UNSCHEDULED_ACTIVE, null, null, params, null, null, false, null, null, null, false, false,
        false, null);
    JobBean job = JobConfigurator.get().addJob(def);
    ThreadContext.get().commit();
    return job;
  }

  /** Submits the job ad hoc, runs it (and whatever it chains to) and returns its run. */
  public static JobHistoryBean runAdHoc(JobBean job) throws Exception {
    JobHistoryBean submitted = JobConfigurator.get().submitAdHocJob(job.getPrimaryKeyId(), new JobParameter[0]);
    ThreadContext.get().commit();
    runPasses(submitted.getScheduledTime().addSeconds(5));
    return JobHistoryBean.getJobHistoryBeanByPrimaryKey(submitted.getPrimaryKeyId());
  }

  /** Registers the host as a live scheduler, or renews its heartbeat, and commits. */
  static void heartbeat(String designator) throws Exception {
    RunningHostManager hosts = new RunningHostManager();
    OperationsParameterBean host = hosts.getBeanByHost(designator);
    if (host == null) {
      hosts.buildRunningInstanceBean(designator, true);
    } else {
      hosts.updateRunningHost(host);
    }
    ThreadContext.get().commit();
  }

  /** One chaining pass and one spawner pass at the given time; waits for the spawned runs to end. */
  public static void runPasses(DateTime now) throws Exception {
    sNow = now;
    // the spawner runs only on a live host
    heartbeat(HOST);
    new Queuer().handleChaining();
    ThreadContext.get().commit();
    Spawner spawner = new Spawner();
    spawner.spawnAvailableJobs(ThreadContext.get(), new JobConflictManager());
    for (int i = 0; i < 120 && !spawner.mFutures.isEmpty(); i++) {
      spawner.waitForJobsToComplete(ThreadContext.get());
    }
    ThreadContext.get().commit();
  }

  /** The runs of a job, oldest first. */
  public static List<JobHistoryBean> history(JobBean job) throws Exception {
    List<JobHistoryBean> list = new ArrayList<JobHistoryBean>(JobHistoryBean.getJobHistoryBeanRowsByJobId(job.getPrimaryKeyId()));
    list.sort((a, b) -> a.getPrimaryKeyId().compareTo(b.getPrimaryKeyId()));
    return list;
  }

  /** The values the run saved under the name, in saving order. */
  public static List<String> results(JobHistoryBean run, String name) throws Exception {
    List<String> values = new ArrayList<String>();
    for (JobHistoryResultBean result : JobHistoryResultBean.getJobHistoryResultBeanRowsByJobHistoryId(run.getPrimaryKeyId(),
        JobHistoryResultBean.Columns.JOB_HISTORY_RESULT_ID.asc())) {
      if (result.getName().equals(name)) {
        values.add(result.getValue());
      }
    }
    return values;
  }

  /** The error message stored for a failed run, null if none. */
  public static String error(JobHistoryBean run) throws Exception {
    List<JobHistoryErrorBean> errors = run.getJobHistoryErrorBeanChildrenByJobHistoryId();
    return errors.isEmpty() ? null : errors.get(0).getExceptionMessage();
  }
}
