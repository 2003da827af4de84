/*
 * Turns on job forking and checks that a job then runs in another JVM and can still be interrupted
 * there. Before each test, an H2 TCP server is started on a free port. The database URL system
 * property is then rewritten from the in-memory form to a TCP URL through that server, so the
 * forked JVM reaches the same data. After each test, forking is switched off, the property is
 * restored and the server is stopped. PidJob saves its process id as a result, and SleepingJob
 * sleeps for a minute, which leaves time to interrupt it.
 */
package com.renvilia.ops.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.param.JobParameter;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.h2.tools.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * With forking on, a job runs in a JVM started through the shipped obsidianForkedJob.sh, which
 * reaches this JVM's in-memory database through an H2 TCP server on loopback.
 */
public class ForkedJobTest {
  /**
   * Name of the system property that holds the database URL; the forked JVM is given the rewritten
   * value.
   */
  private static final String URL = "com.renvilia.obsidian.db.url";
  private Server mServer;
  /**
   * The property value from before the test, put back in stopForking.
   */
  private String mUrl;

  public static class PidJob implements SchedulableJob {
    @Override
    public void execute(Context context) throws Exception {
      context.saveJobResult("pid", ProcessHandle.current().pid());
    }
  }

  public static class SleepingJob implements InterruptableJob {
    @Override
    public void beforeInterrupt() {
    }

    @Override
    public void execute(Context context) throws Exception {
      Thread.sleep(60000);
    }
  }

  private static void configure(boolean forking) {
    Properties props = new Properties();
    // The node switch and the passing of the database system properties to the child both follow
    // the same flag, so the teardown turns both off.
    props.setProperty(JobSpawner.JVM_JOB_FORKING_NODE_ENABLED, String.valueOf(forking));
    props.setProperty(JobSpawner.JVM_JOB_FORKING_PASS_DB_SYS_PROPS, String.valueOf(forking));
    // The script is taken from the source tree, and the child gets this JVM's class path, so test
    // classes such as PidJob can be loaded there.
    props.setProperty(ForkedJobRunner.SCRIPT_LOCATION, new File("src/main/scripts").getAbsolutePath());
    props.setProperty(ForkedJobRunner.SCRIPT_CLASSPATH_OVERRIDE, System.getProperty("java.class.path"));
    Configurator.setOverride(props);
  }

  @Before
  public void fork() throws Exception {
    JobRuns.connect();
    int port;
    // Binding port 0 makes the OS pick a free port; the socket is closed before H2 binds that
    // port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    mServer = Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
    // the forked JVM is handed this JVM's in-memory database over TCP
    mUrl = System.getProperty(URL);
    Method url = Database.class.getDeclaredMethod("getUrl");
    url.setAccessible(true);
    String memUrl = (String) url.invoke(Constant.getDatabase());
    System.setProperty(URL, memUrl.replace("jdbc:h2:mem:", "jdbc:h2:tcp://localhost:" + mServer.getPort() + "/mem:"));
    configure(true);
    // Forking and forked interruption are also operations parameters, and these are committed
    // through JobRuns.
    JobRuns.setParameter(JobSpawner.JVM_JOB_FORKING_ENABLED, true);
    JobRuns.setParameter(JobSpawner.JVM_JOB_FORKING_INTERRUPTION_SUPPORTED, true);
  }

  @After
  public void stopForking() throws Exception {
    JobRuns.setParameter(JobSpawner.JVM_JOB_FORKING_ENABLED, false);
    configure(false);
    System.setProperty(URL, mUrl);
    mServer.stop();
    JobRuns.release();
  }

  @Test
  public void forkedJobCompletesInAnotherJvm() throws Exception {
    JobHistoryBean run = JobRuns.runAdHoc(JobRuns.addJob(PidJob.class));

    assertEquals(JobRuns.error(run), JobHistoryBean.Status.COMPLETED, run.getStatus());
    // Results are stored as text, so the pid is compared as a string; a value unlike this JVM's
    // pid shows the job ran elsewhere.
    assertNotEquals(String.valueOf(ProcessHandle.current().pid()), JobRuns.results(run, "pid").get(0));
  }

  @Test
  public void interruptReachesTheForkedJob() throws Exception {
    JobBean job = JobRuns.addJob(SleepingJob.class);
    // Submitted directly rather than through runAdHoc, because the passes must run on another
    // thread while this one sends the interrupt.
    JobHistoryBean submitted = JobConfigurator.get().submitAdHocJob(job.getPrimaryKeyId(), new JobParameter[0]);
    ThreadContext.get().commit();
    ExecutorService passes = Executors.newSingleThreadExecutor();
    // Connections are bound per thread, so the worker binds and releases its own.
    Future<?> done = passes.submit(() -> {
      JobRuns.connect();
      try {
        JobRuns.runPasses(submitted.getScheduledTime().addSeconds(5));
      } finally {
        JobRuns.release();
      }
      return null;
    });
    JobHistoryBean run = submitted;
    // Polls every 100 ms, at most 300 times (about 30 seconds), until the run shows RUNNING.
    for (int i = 0; i < 300 && run.getStatus() != JobHistoryBean.Status.RUNNING; i++) {
      Thread.sleep(100);
      run = JobHistoryBean.getJobHistoryBeanByPrimaryKey(submitted.getPrimaryKeyId());
    }
    JobConfigurator.get().interruptJob(run, "tester");
    ThreadContext.get().commit();
    // Blocks until the passes have waited out the forked run.
    done.get();
    passes.shutdown();

    run = JobHistoryBean.getJobHistoryBeanByPrimaryKey(submitted.getPrimaryKeyId());
    // An interrupted run ends as FAILED, with the interrupting user named in its error.
    assertEquals(JobHistoryBean.Status.FAILED, run.getStatus());
    assertTrue(JobRuns.error(run), JobRuns.error(run).contains("was interrupted by [tester]"));
  }
}
