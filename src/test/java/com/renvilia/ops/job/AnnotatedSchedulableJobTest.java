/*
 * Checks that a class carrying the Schedulable annotation, without implementing SchedulableJob,
 * can be added and run ad hoc through JobRuns. Its ScheduledRun methods are called by ascending
 * executionOrder rather than declaration order, each one adding its name to a shared list that the
 * test reads afterwards.
 */
package com.renvilia.ops.job;

import static org.junit.Assert.assertEquals;

import com.renvilia.ops.bean.JobHistoryBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A @Schedulable class that is not a SchedulableJob runs its @ScheduledRun methods in execution order.
 */
public class AnnotatedSchedulableJobTest {
  /**
   * Static so the calls made during the run can still be read by the test method once the run has
   * ended.
   */
  static final List<String> CALLS = new ArrayList<String>();

  @SchedulableJob.Schedulable
  public static class Report {
    /**
     * Declared first but given order 2, so "send" has to follow "build".
     */
    @SchedulableJob.ScheduledRun(executionOrder = 2)
    public void send() {
      CALLS.add("send");
    }

    @SchedulableJob.ScheduledRun(executionOrder = 1)
    public void build() {
      CALLS.add("build");
    }
  }

  @Before
  public void connect() throws Exception {
    JobRuns.connect();
  }

  @After
  public void release() {
    JobRuns.release();
  }

  @Test
  public void scheduledRunMethodsRunInTheirOrder() throws Exception {
    JobHistoryBean run = JobRuns.runAdHoc(JobRuns.addJob(Report.class));

    assertEquals(JobRuns.error(run), JobHistoryBean.Status.COMPLETED, run.getStatus());
    assertEquals(Arrays.asList("build", "send"), CALLS);
  }
}
