/*
 * Runs one scheduled job for one job history record. call() first opens its own connection, marks
 * the history RUNNING with a pickup time and commits, then executes the job. Around the execution
 * it dispatches a start event and an end event carrying COMPLETED or FAILED. It also dispatches a
 * recovery event when this run succeeds after a previous run that ended in a failure state. The
 * completion time is stamped in call()'s finally block whatever the outcome. setPickupTime, if
 * called before call(), fixes the pickup time that is recorded.
 */
package com.renvilia.ops.job;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.ThrowableUtil;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobSubscriptionModeBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.job.config.JobConfig;

/**
 * Runs a single job in its own thread at its scheduled time.
 *
 */
public class JobRunner implements SpawnedJobRunnable
{

  private static final Logger LOGGER = Logger.get();

  /**
   * The first %s takes "Completed" or "Failed" and the second takes the job type prefix. %<tT
   * reuses the same calendar argument for the time, so one calendar fills both the date and the
   * time.
   */
  static final String END_JOB_MESSAGE = "%s %sjob [%s] scheduled for [%tF %<tT].";
  static final String START_JOB_MESSAGE = "Starting %sjob [%s] scheduled for [%tF %<tT].";
  static final String JOB_RETURNED_TO_NORMAL = "Job [%s] has returned to normal completion state. Previous run state was [%s] scheduled for [%tF %<tT].";

  private Context mContext;
  private JobHistoryBean mJobHistory;
  private JobBean mJob;
  private SchedulableJob mSchedulableJob;
  private JobConfig mConfig;
  /**
   * Volatile so that a thread reading getCompletionTime sees the value written in call()'s finally
   * block. It stays null until call() returns or throws.
   */
  private volatile DateTime mCompletionTime;
  private JobHistoryBean mPreviousJobHistory;
  private DateTime mPickupTime;

  public JobRunner(JobHistoryBean jobHistory, JobBean job, SchedulableJob schedulableJob,
      JobConfig config, JobHistoryBean previousJobHistory)
  {
    mJobHistory = jobHistory;
    mJob = job;
    mSchedulableJob = schedulableJob;
    mConfig = config;
    mPreviousJobHistory = previousJobHistory;
    // The ad hoc flag is true only for Boolean.TRUE, so a null getAdHoc counts as not ad hoc.
    mContext = new Context(mJobHistory.getPrimaryKeyId(), mJobHistory.getChainedFromId(),
        mJobHistory.getScheduledTime(), mConfig, mJob.getPrimaryKeyId(), mJob.getNickname(),
        Boolean.TRUE.equals(mJobHistory.getAdHoc()));
  }

  /**
   * Supplies the time worker process completed, positive result or failure.
   */
  @Override
  public DateTime getCompletionTime()
  {
    return mCompletionTime;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Class<? extends SchedulableJob> getSchedulableJobClass()
  {
    try
    {
      // A missing class surfaces as an unchecked RuntimeException instead of a checked exception.
      return (Class<? extends SchedulableJob>)Class.forName(mJob.getJobClass());
    }
    catch (ClassNotFoundException e)
    {
      throw new RuntimeException(e);
    }
  }

  public SchedulableJob getSchedulableJob()
  {
    return mSchedulableJob;
  }

  @Override
  public Void call() throws Exception
  {
    LOGGER.trace("started " + mJob.getNickname());
    try
    {
      // If the history update throws, runJob never runs and no job events are dispatched, but the
      // completion time is still set.
      updateHistoryStatus();
      runJob();
      return null;
    }
    finally
    {
      mCompletionTime = new DateTime();
      LOGGER.trace("completed " + mJob.getNickname());
    }
  }

  private void runJob() throws Exception
  {

    // Ad hoc wins over resubmission when both are set. Each prefix ends in a space, so the
    // formatted message reads "Starting ad hoc job [...]", while an empty prefix gives "Starting
    // job [...]".
    String jobType = "";
    if (Boolean.TRUE.equals(mJobHistory.getAdHoc()))
    {
      jobType = "ad hoc ";
    }
    else if (Boolean.TRUE.equals(mJobHistory.getResubmission()))
    {
      jobType = "resubmission ";
    }

    Event startEvent = new Event(Category.JOB_RUN, Level.INFO, String.format(START_JOB_MESSAGE, jobType, mJob.getNickname(), mJobHistory.getScheduledTime().getCalendar()));
    startEvent.setTargetEntityId(mJobHistory.getPrimaryKeyId());
    startEvent.setSuppressNotifications(true);
    getDispatcher().dispatch(startEvent, mJobHistory.getJobId());

    Exception thrown = null;
    try
    {
      mSchedulableJob.execute(mContext);
    }
    catch (InterruptedException e)
    {
      LOGGER.warn("Interrupted Job", e);
      thrown = e;
      // Restores the interrupt flag before rethrowing, so code up the stack can still see that the
      // thread was interrupted.
      Thread.currentThread().interrupt();
      throw e;
    }
    catch (Exception e)
    {
      thrown = e;
      throw e;
    }
    finally
    {
      // Runs on both success and failure, so an end event is always dispatched. A failure is
      // logged at ERROR and carries the stack trace.
      Event endEvent;
      if (thrown == null)
      {
        endEvent = new Event(Category.JOB_RUN, Level.INFO, String.format(END_JOB_MESSAGE, "Completed", jobType, mJob.getNickname(), mJobHistory.getScheduledTime().getCalendar()));
      }
      else
      {
        endEvent = new Event(Category.JOB_RUN, Level.ERROR, String.format(END_JOB_MESSAGE, "Failed", jobType, mJob.getNickname(), mJobHistory.getScheduledTime().getCalendar()), ThrowableUtil.getStackTrace(thrown));
      }
      endEvent.setTargetEntityId(mJobHistory.getPrimaryKeyId());
      String status = thrown == null ? JobHistoryBean.Status.COMPLETED.name() : JobHistoryBean.Status.FAILED.name();
      getDispatcher().dispatch(endEvent, status, mJobHistory.getJobId());

      // The recovery event fires only when this run succeeded and the previous run's status is in
      // FAILURE_STATES.
      if (thrown == null && mPreviousJobHistory != null && AbstractJobRunnable.FAILURE_STATES.contains(mPreviousJobHistory.getStatus()))
      {
        Event returnToNormalEvent = new Event(Category.JOB_RUN, Level.INFO, String.format(JOB_RETURNED_TO_NORMAL, mJob.getNickname(), mPreviousJobHistory.getStatus().getDisplayName(), mPreviousJobHistory.getScheduledTime().getCalendar()));
        returnToNormalEvent.setTargetEntityId(mJobHistory.getPrimaryKeyId());
        getDispatcher().dispatch(returnToNormalEvent, JobSubscriptionModeBean.Status.RECOVERY.name(), mJobHistory.getJobId());
      }

    }
  }

  protected Dispatcher getDispatcher()
  {
    return Dispatcher.get();
  }

  private void updateHistoryStatus() throws Database.DBException, Exception
  {
    Connection conn = ThreadContext.initConnection(Constant.getDatabase(), mJob.getNickname() + " " + SchedulableJob.class.getSimpleName());
    try
    {
      // Once set, the pickup time is kept, so a value from setPickupTime or an earlier call is
      // reused.
      if (mPickupTime == null)
      {
        mPickupTime = new DateTime();
      }
      mJobHistory.setPickupTime(mPickupTime);
      mJobHistory.setHeartbeatTime(mJobHistory.getPickupTime());
      mJobHistory.setStatus(JobHistoryBean.Status.RUNNING);
      mJobHistory.persist();
      conn.commit();
    }
    catch (Exception e)
    {
      LOGGER.error("Error caught updating job history status", e);
      throw e;
    }
    finally
    {
      // Release happens in finally, so the connection is freed whether the persist and commit
      // succeed or fail.
      ThreadContext.release();
    }
  }

  protected Context getContext()
  {
    return mContext;
  }
  
  protected void setPickupTime(DateTime dateTime)
  {
    this.mPickupTime = dateTime;
  }
}
