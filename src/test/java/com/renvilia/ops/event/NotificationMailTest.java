/*
 * Each test gets a fresh GreenMail SMTP server on a free port, points the mail configuration at it
 * through a Configurator override, and connects JobRuns. Subscriptions must be committed before
 * the Dispatcher is shut down, so that its next dispatch loads them. The asynchronous writer must
 * finish before the notification rows are counted.
 */
package com.renvilia.ops.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.ops.bean.EventSubscriberBean;
import com.renvilia.ops.bean.EventSubscriptionBean;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobSubModeConditionBean;
import com.renvilia.ops.bean.JobSubscriptionBean;
import com.renvilia.ops.bean.JobSubscriptionJobBean;
import com.renvilia.ops.bean.JobSubscriptionModeBean;
import com.renvilia.ops.bean.NotificationBean;
import com.renvilia.ops.job.Context;
import com.renvilia.ops.job.JobRuns;
import com.renvilia.ops.job.SchedulableJob;
import com.renvilia.ops.log.AsynchronousBeanWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs a completing and a failing job through the spawner and the Dispatcher to a GreenMail SMTP
 * server on loopback, and checks who is mailed what.
 */
public class NotificationMailTest {
  private GreenMail mMail;

  public static class CountJob implements SchedulableJob {
    @Override
    public void execute(Context context) throws Exception {
      // Saves 5 under count, the value the conditional subscription below compares.
      context.saveJobResult("count", 5);
    }
  }

  public static class BrokenJob implements SchedulableJob {
    @Override
    public void execute(Context context) throws Exception {
      // Throwing makes the run fail, which is what the failure notifications need.
      throw new Exception("disk full");
    }
  }

  @Before
  public void start() throws Exception {
    mMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    mMail.start();
    Properties props = new Properties();
    props.setProperty("mail.smtp.host", "127.0.0.1");
    // The port is read from the running server, since the setup asks for a dynamic port.
    props.setProperty("mail.smtp.port", String.valueOf(mMail.getSmtp().getPort()));
    Configurator.setOverride(props);
    JobRuns.connect();
  }

  @After
  public void stop() {
    JobRuns.release();
    mMail.stop();
  }

  private static EventSubscriberBean subscriber(String address, boolean active) {
    EventSubscriberBean sub = new EventSubscriberBean();
    sub.setAddress(address);
    sub.setActive(active);
    return sub;
  }

  /**
   * Category and minimum level are stored by enum name.
   */
  private static EventSubscriptionBean jobEvents(Level minLevel) {
    EventSubscriptionBean sub = new EventSubscriptionBean();
    sub.setCategory(Category.JOB.name());
    sub.setMinLevel(minLevel.name());
    sub.setActive(true);
    return sub;
  }

  private static JobSubscriptionBean jobRuns(JobBean job, JobSubscriptionModeBean... modes) throws Exception {
    JobSubscriptionBean sub = new JobSubscriptionBean();
    sub.setActive(true);
    sub.setAllJobs(false);
    JobSubscriptionJobBean subJob = new JobSubscriptionJobBean();
    subJob.setJobId(job.getPrimaryKeyId());
    sub.addJobSubscriptionJobBeanChildByJobSubscriptionId(subJob);
    for (JobSubscriptionModeBean mode : modes) {
      sub.addJobSubscriptionModeBeanChildByJobSubscriptionId(mode);
    }
    return sub;
  }

  private static JobSubscriptionModeBean mode(JobSubscriptionModeBean.Status status) {
    JobSubscriptionModeBean mode = new JobSubscriptionModeBean();
    mode.setStatus(status);
    return mode;
  }

  private static void save(EventSubscriberBean subscriber, List<EventSubscriptionBean> subs, List<JobSubscriptionBean> jobSubs)
      throws Exception {
    SubscriptionConfigurator.get().saveSubscriptions(subscriber, subs, jobSubs);
    // Commits the thread's connection so the saved rows are in place before the Dispatcher reloads
    // them.
    ThreadContext.get().commit();
  }

  /** The addresses one message was sent to, sorted. */
  private static List<String> to(MimeMessage message) throws Exception {
    List<String> to = new ArrayList<String>();
    for (javax.mail.Address address : message.getRecipients(Message.RecipientType.TO)) {
      to.add(address.toString());
    }
    // Sorting makes the comparison independent of the recipient order in the header.
    Collections.sort(to);
    return to;
  }

  @Test
  public void runsMailMatchingSubscribersThroughTheJobTemplate() throws Exception {
    JobBean counting = JobRuns.addJob(CountJob.class);
    JobBean broken = JobRuns.addJob(BrokenJob.class);
    // error-level job events and both ends of the counting job
    save(subscriber("ops@example.com", true), Collections.singletonList(jobEvents(Level.ERROR)),
        Collections.singletonList(jobRuns(counting, mode(JobSubscriptionModeBean.Status.COMPLETED),
            mode(JobSubscriptionModeBean.Status.FAILED))));
    // only errors: the completed run is below its level
    save(subscriber("errors@example.com", true), Collections.singletonList(jobEvents(Level.ERROR)),
        Collections.<JobSubscriptionBean> emptyList());
    // This subscriber is inactive, so nothing reaches it even at INFO level.
    save(subscriber("away@example.com", false), Collections.singletonList(jobEvents(Level.INFO)),
        Collections.<JobSubscriptionBean> emptyList());
    JobSubscriptionModeBean conditional = mode(JobSubscriptionModeBean.Status.CONDITIONAL);
    JobSubModeConditionBean condition = new JobSubModeConditionBean();
    condition.setContextKey("count");
    condition.setOperator(JobSubModeConditionBean.Operator.EQUALS);
    // The counting job saves 5, so this EQUALS 6 condition never holds and the last subscriber
    // gets no mail.
    condition.setValue("6");
    conditional.addJobSubModeConditionBeanChildByJobSubscriptionModeId(condition);
    save(subscriber("six@example.com", true), Collections.<EventSubscriptionBean> emptyList(),
        Collections.singletonList(jobRuns(counting, conditional)));
    Dispatcher.shutdown(0); // the next dispatch loads the subscriptions saved above

    JobRuns.runAdHoc(counting);
    // Waiting for the first message before starting the broken job keeps the completion mail at
    // index 0.
    assertTrue(mMail.waitForIncomingEmail(10000, 1));
    JobRuns.runAdHoc(broken);
    // The count reaches 3: one completion copy for the first subscriber, then the failure message
    // in two copies, one for the first subscriber through its error-level job events and one for
    // the errors-only subscriber.
    assertTrue(mMail.waitForIncomingEmail(10000, 3));

    // one message per event, with a copy delivered to each of its recipients
    MimeMessage[] received = mMail.getReceivedMessages();
    assertEquals(3, received.length);
    assertEquals(List.of("ops@example.com"), to(received[0]));
    assertEquals(List.of("errors@example.com", "ops@example.com"), to(received[2]));
    // The subject is passed as the assertion message, so a failure shows the actual text.
    assertTrue(received[0].getSubject(), received[0].getSubject().contains("Completed ad hoc job [" + counting.getNickname() + "]"));
    assertTrue(received[2].getSubject(), received[2].getSubject().contains("Failed ad hoc job [" + broken.getNickname() + "]"));
    String body = GreenMailUtil.getBody(received[0]);
    // The HTML body lists the nickname in a table cell, along with the job class name.
    assertTrue(body, body.contains("<td>" + counting.getNickname() + "</td>") && body.contains(CountJob.class.getName()));
    // each mail sent is recorded as a notification of its run's event
    JobRuns.release();
    // Flushes the asynchronous writer's pending beans so the notification rows exist before the
    // count; the connection is released before the flush and reconnected after it.
    AsynchronousBeanWriter.getInstance().completeProcessing();
    JobRuns.connect();
    // Three rows, the same count as the copies received.
    assertEquals(3, NotificationBean.getAllNotificationBeanRows().size());
  }
}
