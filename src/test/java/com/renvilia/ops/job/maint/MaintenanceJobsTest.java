/*
 * Runs the maintenance jobs end to end. Each test seeds the database or a per-test temporary
 * directory, adds the job with its parameters and runs it ad hoc through JobRuns. It then checks
 * the run's status, its saved results and which rows or files are left. Setup connects the harness
 * and creates the directory, and teardown releases the harness and deletes the directory tree. The
 * exists helpers report whether a row survived by catching NoDataFoundException from a primary-key
 * lookup.
 */
package com.renvilia.ops.job.maint;

import static com.renvilia.ops.job.JobRuns.addJob;
import static com.renvilia.ops.job.JobRuns.error;
import static com.renvilia.ops.job.JobRuns.history;
import static com.renvilia.ops.job.JobRuns.params;
import static com.renvilia.ops.job.JobRuns.results;
import static com.renvilia.ops.job.JobRuns.runAdHoc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.bean.EventLogBean;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobChainModeBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.job.JobRuns;
import com.renvilia.ops.job.chain.ChainConfigurator;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.script.ScriptFileJob;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs each maintenance job once through the spawner.
 */
public class MaintenanceJobsTest {
  private File mDir;

  @Before
  public void connect() throws Exception {
    JobRuns.connect();
    mDir = Files.createTempDirectory("maintjob").toFile();
  }

  @After
  public void release() throws Exception {
    JobRuns.release();
    // Files.walk lists a directory before its contents; reverse path order puts children before
    // their parents, so each directory is already empty when it is deleted.
    Files.walk(mDir.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.compareTo(a)).forEach(File::delete);
  }

  /**
   * Writes the content as UTF-8 into the temporary directory, replacing any file of the same name.
   */
  private File file(String name, String content) throws Exception {
    File f = new File(mDir, name);
    Files.write(f.toPath(), content.getBytes("UTF-8"));
    return f;
  }

  /**
   * Fails with the run's error text as the message unless the run COMPLETED, and returns the run
   * so calls can be chained.
   */
  private static JobHistoryBean assertCompleted(JobHistoryBean run) throws Exception {
    assertEquals(error(run), JobHistoryBean.Status.COMPLETED, run.getStatus());
    return run;
  }

  /**
   * Looks the row up again by key; NoDataFoundException means the cleanup deleted it.
   */
  private static boolean exists(JobHistoryBean run) throws Exception {
    try {
      JobHistoryBean.getJobHistoryBeanByPrimaryKey(run.getPrimaryKeyId());
      return true;
    } catch (Database.NoDataFoundException e) {
      return false;
    }
  }

  @Test
  public void disabledJobCleanupDeletesJobsDisabledLongEnough() throws Exception {
    JobBean disabled = addJob(ScriptFileJob.class, params("Working Directory", "/", "Script With Arguments", "true"));
    JobBean active = addJob(ScriptFileJob.class, params("Working Directory", "/", "Script With Arguments", "true"));
    // Every state row of the first job becomes DISABLED from three days ago, past the two-day
    // limit; the second job keeps its fresh state and must survive.
    for (JobStateBean state : disabled.getJobStateBeanChildrenByJobId()) {
      state.setJobStatus(JobStateBean.JobStatus.DISABLED);
      state.setEffectiveDate(new DateTime().addDays(-3));
      state.persist();
    }
    // Commits so the backdated states are stored before the cleanup job runs.
    ThreadContext.get().commit();

    JobHistoryBean run = assertCompleted(runAdHoc(addJob(DisabledJobCleanupJob.class, params("maxDisabledDays", "2"))));

    assertEquals(Arrays.asList(disabled.getNickname()), results(run, "jobsDeleted"));
    // Throws NoDataFoundException, and so fails the test, if the active job was deleted as well.
    JobBean.getJobBeanByPrimaryKey(active.getPrimaryKeyId());
  }

  @Test
  public void disabledJobCleanupDeletesOnceAJobThatHadTwoOtherStatuses() throws Exception {
    JobBean disabled = addJob(ScriptFileJob.class, params("Working Directory", "/", "Script With Arguments", "true"));
    // Builds a three-row state history: the original status from 6 to 5 days ago, CHAIN_ACTIVE
    // from 5 to 3 days ago, and DISABLED from 3 days ago to END_OF_TIME. Disabled for 3 days
    // exceeds maxDisabledDays of 2, and the job's nickname must appear once in jobsDeleted
    // although it has several state rows.
    JobStateBean state = disabled.getJobStateBeanChildrenByJobId().get(0);
    state.setEffectiveDate(new DateTime().addDays(-6));
    state.setEndDate(new DateTime().addDays(-5));
    state.persist();
    JobStateBean chainActive = new JobStateBean();
    chainActive.setJob(disabled);
    chainActive.setJobStatus(JobStateBean.JobStatus.CHAIN_ACTIVE);
    chainActive.setEffectiveDate(new DateTime().addDays(-5));
    chainActive.setEndDate(new DateTime().addDays(-3));
    chainActive.persist();
    JobStateBean off = new JobStateBean();
    off.setJob(disabled);
    off.setJobStatus(JobStateBean.JobStatus.DISABLED);
    off.setEffectiveDate(new DateTime().addDays(-3));
    off.setEndDate(JobConfigurator.END_OF_TIME);
    off.persist();
    ThreadContext.get().commit();

    JobHistoryBean run = assertCompleted(runAdHoc(addJob(DisabledJobCleanupJob.class, params("maxDisabledDays", "2"))));

    assertEquals(Arrays.asList(disabled.getNickname()), results(run, "jobsDeleted"));
  }

  @Test
  public void jobHistoryCleanupDeletesOldRunsButKeepsEachJobsLast() throws Exception {
    JobBean job = addJob(ScriptFileJob.class, params("Working Directory", "/", "Script With Arguments", "true"));
    JobHistoryBean old = runAdHoc(job);
    // Moves the first run three days back, past the two-day limit; the second run stays new and is
    // the job's last run, so it must be kept.
    old.setScheduledTime(old.getScheduledTime().addDays(-3));
    old.setEndTime(old.getEndTime().addDays(-3));
    old.persist();
    ThreadContext.get().commit();
    JobHistoryBean last = runAdHoc(job);

    assertCompleted(runAdHoc(addJob(JobHistoryCleanupJob.class, params("maxAgeDays", "2"))));

    assertFalse(exists(old));
    assertTrue(exists(last));
  }

  @Test
  public void logCleanupDeletesOldLogsOfTheLevels() throws Exception {
    // The INFO and ERROR rows are both three days old, but the cleanup is limited to level INFO,
    // so only oldInfo goes; newInfo is too young.
    EventLogBean oldInfo = log("INFO", -3);
    EventLogBean oldError = log("ERROR", -3);
    EventLogBean newInfo = log("INFO", 0);

    assertCompleted(runAdHoc(addJob(LogCleanupJob.class, params("maxAgeDays", "2", "level", "INFO"))));

    assertFalse(logExists(oldInfo));
    assertTrue(logExists(oldError));
    assertTrue(logExists(newInfo));
  }

  /**
   * Writes one JOB event at the given day offset from now and commits it, so the cleanup run finds
   * it stored.
   */
  private static EventLogBean log(String level, int days) throws Exception {
    EventLogBean bean = new EventLogBean();
    bean.setCategory(Category.JOB.name());
    bean.setEventLevel(level);
    bean.setEventTime(new DateTime().addDays(days));
    bean.setHost(JobRuns.HOST);
    bean.setSummary("test event");
    bean.persist();
    ThreadContext.get().commit();
    return bean;
  }

  private static boolean logExists(EventLogBean bean) throws Exception {
    try {
      EventLogBean.getEventLogBeanByPrimaryKey(bean.getPrimaryKeyId());
      return true;
    } catch (Database.NoDataFoundException e) {
      return false;
    }
  }

  @Test
  public void fileScannerResultsAreArchivedByTheChainedArchiveJob() throws Exception {
    File csv = file("data.csv", "a,b\n");
    file("notes.txt", "skip");
    File archive = new File(mDir, "archive");
    // The pattern is a regular expression, so data.csv matches and notes.txt does not.
    JobBean scanner = addJob(FileScannerJob.class, params("Directory", mDir.getAbsolutePath(), "File Pattern", ".*\\.csv"));
    // With this rename pattern data.csv becomes data-old.csv.gz in the archive directory, gzipped,
    // and the original is removed.
    JobBean archiver = addJob(FileArchiveJob.class, params("Archive Directory", archive.getAbsolutePath(),
        "Rename Pattern", "<basename>-old.<ext>.gz", "GZIP", "true", "Delete Original File", "true"));
    // A single chain mode of COMPLETED: the archiver is expected to follow the scanner when the
    // scanner's run completes.
    JobChainModeBean mode = new JobChainModeBean();
    mode.setStatus(JobChainModeBean.Status.COMPLETED);
    ChainConfigurator.get().saveChainingConfig(null, scanner.getPrimaryKeyId(), archiver.getPrimaryKeyId(), true, null,
        Arrays.asList(mode), null);
    // chaining needs the target's state to be in effect already
    for (JobStateBean state : archiver.getJobStateBeanChildrenByJobId()) {
      state.setEffectiveDate(new DateTime().addMinutes(-1));
      state.persist();
    }
    ThreadContext.get().commit();

    JobHistoryBean scan = assertCompleted(runAdHoc(scanner));
    // Drives passes up to ten seconds past the scan's scheduled time, so the chained archive run
    // is started and finished before the checks.
    JobRuns.runPasses(scan.getScheduledTime().addSeconds(10));

    // The scanner saves each matching file under "file"; here that is only the csv.
    assertEquals(Arrays.asList(csv.getAbsolutePath()), results(scan, "file"));
    JobHistoryBean archived = assertCompleted(history(archiver).get(0));
    File archivedFile = new File(archive, "data-old.csv.gz");
    assertEquals(Arrays.asList(archivedFile.getAbsolutePath()), results(archived, "archiveFile"));
    assertFalse(csv.exists());
    // Decompresses the archive to show it holds the original bytes unchanged.
    try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(archivedFile))) {
      assertEquals("a,b\n", new String(in.readAllBytes(), "UTF-8"));
    }
  }

  @Test
  public void fileCleanupDeletesMatchingFilesInTheSizeRange() throws Exception {
    // big.log and big.txt hold 10 bytes and small.log 1 byte; with mask .log and a 5-byte minimum
    // only big.log matches both rules.
    File big = file("big.log", "0123456789");
    File small = file("small.log", "0");
    File other = file("big.txt", "0123456789");

    JobHistoryBean run = assertCompleted(runAdHoc(addJob(FileCleanupJob.class, params("Directory", mDir.getAbsolutePath(),
        "File Mask", ".*\\.log", "File Size Minimum", "5b"))));

    assertEquals(Arrays.asList(big.getAbsolutePath()), results(run, "deletedFile"));
    assertFalse(big.exists());
    assertTrue(small.exists());
    assertTrue(other.exists());
  }

  @Test
  public void mySqlBackupReportsTheRealErrorWhenMysqldumpCannotRun() throws Exception {
    // No file exists at this path, so starting mysqldump fails and the run's error must begin with
    // Java's "Cannot run program" message for that path.
    String missing = new File(mDir, "mysqldump").getAbsolutePath();
    JobHistoryBean run = runAdHoc(addJob(MySqlBackupJob.class, params("Fully qualified export path", mDir.getAbsolutePath(),
        "Filename prefix", "backup", "Username", "ops", "Password", "secret", "Database", "ops", "GZip file?", "false",
        "mysqldump Executable", missing)));

    assertEquals(JobHistoryBean.Status.FAILED, run.getStatus());
    assertTrue(error(run), error(run).startsWith("Cannot run program \"" + missing + "\""));
  }
}
