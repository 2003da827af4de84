/*
 * Adds jobs through the embedded JobManager and reads them back through its job, schedule and
 * runtime listings, all against one database created once for the class. The tests share that
 * database, so each test uses its own nicknames and filters by nickname or job id to keep out what
 * other tests add. The last test also writes a history row directly inside a JobManager
 * transaction to set up paging over runs queued in different orders.
 */
package com.renvilia.ops.api.embedded;

import static org.junit.Assert.assertEquals;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.bean.history.JobRuntime;
import com.renvilia.ops.api.bean.history.RuntimeListing;
import com.renvilia.ops.api.bean.history.RuntimeListingParameters;
import com.renvilia.ops.api.bean.history.RuntimeSubmissionRequest;
import com.renvilia.ops.api.bean.history.RuntimeSubmissionResult;
import com.renvilia.ops.api.bean.job.ConfigurationParameter;
import com.renvilia.ops.api.bean.job.JobCreationRequest;
import com.renvilia.ops.api.bean.job.JobListingParameters;
import com.renvilia.ops.api.bean.job.JobScheduleListing;
import com.renvilia.ops.api.bean.job.JobScheduleListingParameters;
import com.renvilia.ops.api.bean.job.JobState;
import com.renvilia.ops.api.enums.JobRecoveryType;
import com.renvilia.ops.api.enums.JobStatus;
import com.renvilia.ops.api.enums.ParameterType;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.run.TestDatabase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the embedded API, which runs the REST actions in-process and parses their output into
 * the API beans.
 */
public class JobManagerTest {

  @BeforeClass
  public static void createDatabase() {
    TestDatabase.create("embeddedtest");
  }

  /**
   * Adds an active but unscheduled job with one integer parameter on behalf of tester, and returns
   * the id the manager assigned.
   */
  private static long addJob(String nickname) throws Exception {
    JobCreationRequest request = new JobCreationRequest().withJobClass("com.renvilia.ops.job.maint.DisabledJobCleanupJob")
        .withNickname(nickname).withRecoveryType(JobRecoveryType.NONE).withState(JobStatus.UNSCHEDULED_ACTIVE)
        .withParameters(Arrays.asList(new ConfigurationParameter().withName("maxDisabledDays").withType(ParameterType.INTEGER).withValue("30")));
    return new JobManager().addJob(request, "tester").getJob().getJobId();
  }

  @Test
  public void jobsAreListedByNickname() throws Exception {
    long jobId = addJob("embeddedJobA");
    // A second job, whose nickname the filter below must exclude.
    addJob("embeddedJobB");

    List<JobState> jobs = new JobManager().listJobs(new JobListingParameters().withNicknames(Arrays.asList("embeddedJobA"))).getJobs();
    assertEquals(1, jobs.size());
    assertEquals(jobId, jobs.get(0).getJobId());
    // The active schedule carries the status given in the creation request.
    assertEquals(JobStatus.UNSCHEDULED_ACTIVE, jobs.get(0).getActiveSchedule().getStatus());
  }

  @Test
  public void schedulesAreListedWithinTheWindow() throws Exception {
    long jobId = addJob("embeddedSchedules");

    // With only a start date given, the listing finds the one schedule the new job has.
    JobScheduleListing inside = new JobManager().listJobSchedules(jobId, new JobScheduleListingParameters().withStartDate(new DateTime()));
    assertEquals(jobId, inside.getJobId());
    assertEquals(1, inside.getSchedules().size());

    // the schedule starts at the next schedulable minute, so a window ending a day ago misses it
    JobScheduleListing before = new JobManager().listJobSchedules(jobId, new JobScheduleListingParameters().withEndDate(new DateTime().addDays(-1)));
    assertEquals(0, before.getSchedules().size());
  }

  @Test
  public void runNowIsListedAmongTheJobsRuntimes() throws Exception {
    long jobId = addJob("embeddedRunNow");
    // A second job, so the listing's job id filter has something to leave out.
    addJob("embeddedRunOther");

    RuntimeSubmissionResult result = new RuntimeManager().submitRuntime(jobId, new RuntimeSubmissionRequest(), "tester");
    // a run asked for in a minute's last seconds is two minutes ahead, past the default window's end
    List<JobRuntime> runtimes = new RuntimeManager().listRuntimes(new RuntimeListingParameters().withJobIds(Arrays.asList(jobId))
        .withStartDate(new DateTime().addMinutes(-1)).withEndDate(result.getScheduledTime())).getRuntimes();
    assertEquals(1, runtimes.size());
    // The submission result holds the id as a wrapper, hence longValue to compare it with the
    // listed one.
    assertEquals(result.getJobRuntimeId().longValue(), runtimes.get(0).getJobRuntimeId());
    assertEquals("embeddedRunNow", runtimes.get(0).getJob().getNickname());
  }

  @Test
  public void runtimePagesSkipNoRunScheduledLaterThanTheKey() throws Exception {
    // final so the transaction lambda below can capture it.
    final long jobId = addJob("embeddedPaging");
    // a run queued ahead for a later time has a lower id than the ad hoc runs asked for after it
    final DateTime later = new DateTime().clearSeconds().addMinutes(30);
    new JobManager().withTransaction("tester", () -> {
      JobHistoryBean queued = new JobHistoryBean();
      queued.setJobId(jobId);
      queued.setAdHoc(Boolean.FALSE);
      queued.setScheduledTime(later);
      queued.setStatus(JobHistoryBean.Status.READY);
      queued.setRuntimeOrdinal(0L);
      queued.persist();
      return null;
    });
    // Two runs now; together with the queued row, three runs fall between a minute ago and later.
    new RuntimeManager().submitRuntime(jobId, new RuntimeSubmissionRequest(), "tester");
    new RuntimeManager().submitRuntime(jobId, new RuntimeSubmissionRequest(), "tester");

    Set<Long> listed = new HashSet<Long>();
    String startKey = null;
    do {
      // One run per page; each page starts at the key the previous page returned, and a null key
      // ends the loop.
      RuntimeListing page = new RuntimeManager().listRuntimes(new RuntimeListingParameters().withJobIds(Arrays.asList(jobId))
          .withStartDate(new DateTime().addMinutes(-1)).withEndDate(later).withQuantity(1).withStartKey(startKey));
      for (JobRuntime runtime : page.getRuntimes()) {
        listed.add(runtime.getJobRuntimeId());
      }
      startKey = page.getNextPageStartKey();
    } while (startKey != null);
    // The set drops repeats, so 3 means each of the three runs appeared on some page; a skipped
    // run would leave 2.
    assertEquals(3, listed.size());
  }
}
