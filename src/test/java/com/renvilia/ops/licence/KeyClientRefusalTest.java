package com.renvilia.ops.licence;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.bean.EventLogBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.job.JobQueuer;
import com.renvilia.ops.job.JobRuns;
import com.renvilia.ops.job.RunningHostManager;
import com.renvilia.ops.log.AsynchronousBeanWriter;
import com.renvilia.ops.parameter.Parameters;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * KeyClient against the licence server stand-in (stubs/licence-server, started here on loopback),
 * which refuses every lease: a single host still runs, a second host makes the client lease and
 * the refusal leaves it without a licence.
 */
public class KeyClientRefusalTest {
  private HttpServer mServer;
  private String mRefusal;

  @Before
  public void start() throws Exception {
    Class<?> stub = Class.forName("LicenceServerStub");
    mServer = (HttpServer) stub.getMethod("start", int.class).invoke(null, 0);
    mRefusal = (String) stub.getField("MESSAGE").get(null);
    JobRuns.connect();
    String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/licence";
    Parameters.get().setSingleValue(KeyClient.KEY_SERVER_URL, String.class, url, Category.LICENCE, true, "test");
    Parameters.get().setSingleValue(KeyClient.KEY_SERVER_URL_BACKUP, String.class, url, Category.LICENCE, true, "test");
    ThreadContext.get().commit();
    Parameters.get().reloadCache();
  }

  @After
  public void stop() {
    JobRuns.release();
    mServer.stop(0);
  }

  private static void addHost(String designator) throws Exception {
    new RunningHostManager().buildRunningInstanceBean(designator, true);
    ThreadContext.get().commit();
  }

  /** Summaries of the LICENCE events written so far, waiting up to 10 s for one containing the text. */
  private static List<String> licenceEvents(String expected) throws Exception {
    List<String> summaries = new ArrayList<String>();
    for (int i = 0; i < 50 && summaries.stream().noneMatch(s -> s.contains(expected)); i++) {
      Thread.sleep(200);
      JobRuns.release();
      AsynchronousBeanWriter.getInstance().completeProcessing();
      JobRuns.connect();
      summaries.clear();
      for (EventLogBean event : EventLogBean.getEventLogBeanRowsByCategory(Category.LICENCE.name())) {
        summaries.add(event.getEventLevel() + " " + event.getSummary());
      }
    }
    return summaries;
  }

  @Test
  public void secondHostLeasesFromTheServerAndItsRefusalStopsJobs() throws Exception {
    KeyClient client = new KeyClient();
    JobQueuer queuer = new JobQueuer(null, client, new CountDownLatch(0));
    try {
      // an instance without a scheduler is no host for the licence, a scheduler is whatever its name
      new RunningHostManager().buildRunningInstanceBean("licence-a-Admin", false);
      addHost("licence-a");
      client.verifyKey(queuer); // a single host runs on its local token
      List<String> events = licenceEvents("single node startup notification");
      assertTrue(events.toString(), events.contains("INFO Failure attempting single node startup notification."));

      addHost("licence-b-Admin");
      try {
        client.verifyKey(queuer);
        fail("a refused lease left a licence");
      } catch (LicenceException e) {
        // the queuer and spawner run no jobs on this
      }
      events = licenceEvents("refused");
      assertTrue(events.toString(), events.stream().anyMatch(s -> s.startsWith("ERROR Licence was refused: " + mRefusal)));
    } finally {
      client.shutdown();
    }
  }
}
