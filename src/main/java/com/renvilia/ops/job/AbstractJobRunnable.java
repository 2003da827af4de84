/*
 * Runs a scheduler worker loop on one thread until shutdown() clears the active flag. On each pass
 * it reuses or opens a thread-bound connection, then calls doRun if the instance may run jobs, or
 * doRunCleanup otherwise. A failure closes and releases the connection so the next pass opens a
 * new one. After the loop it runs cleanup once more, releases the thread context and waits for
 * outstanding work through awaitCompletion. SpawnLocker and acquireSpawnLock hold the JOB_SPAWNER
 * semaphore row inside a transaction, and the provider methods delegate to
 * DefaultRunnableJobProvider.
 */
package com.renvilia.ops.job;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.jdk.util.ThrowableUtil;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobConfigurationBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobHistoryConfigBean;
import com.renvilia.ops.bean.JobHistoryErrorBean;
import com.renvilia.ops.bean.SemaphoreBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.licence.KeyClient;
import com.renvilia.ops.licence.LicenceException;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.ops.stats.RuntimeStatistics;

import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public abstract class AbstractJobRunnable implements Runnable, RunnableJobProvider
{
	private static final Logger LOGGER = Logger.get();
	private static final String PREFIX = AbstractJobRunnable.class.getSimpleName();
	/**
	 * These sets are public, static and not final, so any caller can change their contents. Every
	 * status in FAILURE_STATES is also in TERMINATION_STATES.
	 */
	public static EnumSet<JobHistoryBean.Status> TERMINATION_STATES = EnumSet.of(JobHistoryBean.Status.ABANDONED, JobHistoryBean.Status.CHAIN_SKIPPED, JobHistoryBean.Status.COMPLETED, JobHistoryBean.Status.CONFLICT_MISSED, JobHistoryBean.Status.DIED, JobHistoryBean.Status.FAILED, JobHistoryBean.Status.MISSED, JobHistoryBean.Status.OVERLAPPED);
	public static EnumSet<JobHistoryBean.Status> FAILURE_STATES = EnumSet.of(JobHistoryBean.Status.ABANDONED, JobHistoryBean.Status.DIED, JobHistoryBean.Status.FAILED);
	/**
	 * The parameter is given in seconds and converted to milliseconds in getParameterSleepTime.
	 */
	public static final String SLEEP_TIME_SECONDS_KEY = "jobSleepTimeSeconds";
	/**
	 * Read by getShutdownWaitTimeSeconds, where a value of -1 means wait up to Integer.MAX_VALUE
	 * seconds.
	 */
	public static final String SHUTDOWN_WAIT_TIME_SECONDS = "jobShutdownWaitTimeSeconds";

	/**
	 * Name of the semaphore row that lockSpawnSemaphore locks to serialise job spawning.
	 */
	public static final String JOB_SPAWNER_SEMAPHORE = "JOB_SPAWNER";

	/**
	 * Set through markExpiry and read at the end of isInstanceActive.
	 */
	private DateTime mKeyExpiry;
	private Random mRandom = new Random();

	/**
	 * Volatile so that a shutdown() call from another thread is seen by the loop in run.
	 */
	private volatile boolean mActive = true;

	private SchedulerStarter mStarter;
	private JobChainManager mJobChainManager = new JobChainManager();

	private KeyClient mKeyClient;

	public AbstractJobRunnable(SchedulerStarter starter, KeyClient keyClient)
	{
		mStarter = starter;
		mKeyClient = keyClient;
	}

	protected abstract Logger getLogger();

	/**
	 * Does one unit of work per loop pass, using the connection bound to this thread.
	 */
	protected abstract void doRun(Connection conn) throws Exception;

	/**
	 * Called once after the loop ends, with the configured shutdown wait.
	 */
	protected abstract void awaitCompletion(long timeout, TimeUnit unit) throws Exception;

	/**
	 * The default only sleeps, so an inactive instance polls at the sleep interval instead of
	 * spinning.
	 */
	protected void doRunCleanup(Connection conn) throws Exception
	{
		sleep();
	}

	@Override
	public JobHistoryBean getLastTerminalStateBean(JobBean job) throws Database.DBException
	{
		return DefaultRunnableJobProvider.get().getLastTerminalStateBean(job);
	}

	@Override
	public SchedulableJob buildJobInstance(JobHistoryBean readyJob, JobConfig config, List<JobConfigurationBean> jobConfigs, List<JobHistoryConfigBean> historyConfig) throws Exception
	{
		return DefaultRunnableJobProvider.get().buildJobInstance(readyJob, config, jobConfigs, historyConfig);
	}

	@Override
	public List<JobConfigurationBean> loadJobConfigBeans(JobHistoryBean readyJob) throws Database.DBException
	{
		return DefaultRunnableJobProvider.get().loadJobConfigBeans(readyJob);
	}

	@Override
	public List<JobHistoryConfigBean> loadHistoryConfig(JobHistoryBean readyJob) throws Database.DBException
	{
		return DefaultRunnableJobProvider.get().loadHistoryConfig(readyJob);
	}

	protected Dispatcher getDispatcher()
	{
		return Dispatcher.get();
	}

	private static final StatementDefinition.ReadStmtDefinition GET_JOB_HISTORY_IN_STATE = new StatementDefinition.ReadStmtDefinition("select JOB_HISTORY.JOB_HISTORY_ID, JOB_HISTORY.AD_HOC, JOB_HISTORY.AUTO_RETRY_COUNT, JOB_HISTORY.CHAINED_FROM_ID, JOB_HISTORY.CHAIN_PROCESSED, JOB_HISTORY.END_TIME, JOB_HISTORY.FAILURES_PROCESSED, JOB_HISTORY.HEARTBEAT_TIME, JOB_HISTORY.JOB_ID, JOB_HISTORY.PICKUP_TIME, JOB_HISTORY.RESUBMISSION, JOB_HISTORY.RESUBMITTED_TO_ID, JOB_HISTORY.RUNNING_HOST, JOB_HISTORY.RUNTIME_ORDINAL, JOB_HISTORY.SCHEDULED_TIME, JOB_HISTORY.STATUS, JOB_HISTORY.SUBMISSION_MODE, JOB_HISTORY.REVISION  from $px$JOB_HISTORY JOB_HISTORY  where JOB_ID = ? and STATUS = ?", Connection.DBType.LONG, Connection.DBType.STRING);

	protected static final String ORDER_BY_SCHEDULED_TIME_DESC = "order by SCHEDULED_TIME desc";

	/**
	 * Returns null when the job has no RUNNING history row; the timing is recorded whether the
	 * query succeeds or fails.
	 */
	public static final JobHistoryBean getRunningJobHistory(JobBean job) throws Database.DBException
	{
		String stats = "getRunningJobHistory";
		long start = System.currentTimeMillis();
		try
		{
			return JobHistoryBean.getSingleJobHistoryBean(GET_JOB_HISTORY_IN_STATE, job.getPrimaryKeyId(), JobHistoryBean.Status.RUNNING);
		}
		catch (Database.NoDataFoundException e)
		{
			return null;
		}
		finally
		{
			RuntimeStatistics.track(PREFIX, start, stats);
		}
	}

	protected void shutdown()
	{
		mActive = false;
	}

	@Override
	public final void run()
	{
		String threadName = Thread.currentThread().getName();

		Connection conn = null;
		while (mActive)
		{
			try
			{
				// The connection is opened lazily, and again after a failure has set it back to
				// null.
				if (conn == null)
				{
					conn = ThreadContext.initConnection(Constant.getDatabase(), getClass().getSimpleName());
				}

				if (isInstanceActive())
				{
					doRun(conn);
				}
				else
				{
					doRunCleanup(conn);
				}
			}
			catch (Exception e)
			{
				// The connection is discarded so that a broken one is not reused, and the sleep
				// keeps a repeating failure from becoming a tight loop.
				logAndNotify(e);
				if (conn != null)
				{
					conn.close();
					conn = null;
					ThreadContext.release();
				}
				try
				{
					sleep();
				}
				catch (InterruptedException ie)
				{
					// An interrupt here does not stop the loop; only the active flag ends it.
					getLogger().warn(threadName + " interrupted during sleep", e);
				}
			}
			catch (Error e)
			{
				logAndNotify(e);
				if (conn != null)
				{
					conn.close();
					conn = null;
					ThreadContext.release();
				}
				throw e;
			}
		}
		// After shutdown, cleanup runs once more; because sleep checks mActive, the default
		// doRunCleanup returns at once here.
		try
		{
			if (conn == null)
			{
				conn = ThreadContext.initConnection(Constant.getDatabase(), getClass().getSimpleName());
			}
			doRunCleanup(conn);
		}
		catch (Exception e)
		{
			logAndNotify(e);
		}
		try
		{
			ThreadContext.release();
		}
		catch (Exception e)
		{
			getLogger().warn(threadName + "encountered an error releasing connection.", e);
		}
		try
		{
			getLogger().debug(threadName + " received shutdown request. Terminating...");
			// Waits for work started by doRun to finish before the thread ends.
			awaitCompletion(getShutdownWaitTimeSeconds(), TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			getLogger().error(threadName + " encountered an error awaiting completion.", e);
		}
		getLogger().debug(threadName + " completed shutdown.");
	}

	Integer getShutdownWaitTimeSeconds() throws ParameterException
	{
		Integer val = Parameters.get().getSingle(Integer.class, SHUTDOWN_WAIT_TIME_SECONDS);
		// For example, -1 gives Integer.MAX_VALUE, while 300 gives a 300-second wait.
		return val == -1 ? Integer.MAX_VALUE : val;
	}

	protected void sleep() throws InterruptedException
	{
		// Skipped after shutdown is requested, so stopping is not delayed by a full sleep
		// interval.
		if (mActive)
		{
			long adjustedSleepTime = getAdjustedSleepTime(new DateTime(), mRandom);
			if (getLogger().isTraceEnabled()) getLogger().trace(String.format("Sleeping for %s millis.", adjustedSleepTime));
			Thread.sleep(adjustedSleepTime);
		}
	}

	protected boolean isInstanceActive() throws Database.DBException
	{
		// a disabled host never runs jobs
		boolean enabled = isHostEnabled();
		// The host check runs first, so a disabled host never reaches key verification or the
		// parameter lookup.
		if (mActive && enabled)
		{
			boolean retVal;
			try
			{
				//reverify
				mKeyClient.verifyKey(this);
				retVal = Parameters.get().getSingle(Boolean.class, "jobSchedulerEnabled");
				return retVal;
			}
			catch (ParameterException e)
			{
				getLogger().error("Parameter exception getting enabled state", e);
				return false;
			}
			catch (LicenceException e)
			{
				getLogger().error("Licence key not available", e);
				return false;
			}
		}
		return mActive && enabled && mKeyExpiry != null && mKeyExpiry.compareTo(new DateTime()) > 0;
	}

	public boolean isShutdownRequested()
	{
		return !mActive;
	}

	protected boolean isHostEnabled() throws Database.DBException
	{
		// The host is looked up by the name of this instance's bean.
		String designatorName = mStarter.getInstanceBean().getName();
		return !(new RunningHostManager().isHostDisabled(designatorName));
	}

	protected void logAndNotify(Throwable e)
	{
		// The full stack trace goes into the event detail so that the dispatched event carries the
		// cause.
		Event event = new Event(Category.QUEUE, Level.ERROR, "Unexpected " + getClass().getSimpleName() + " error");
		event.addDetail("Error: " + ThrowableUtil.getStackTrace(e));
		getDispatcher().dispatch(event);
	}

	protected void persistJobHistoryBean(JobHistoryBean candidate) throws Database.DBException
	{
		candidate.persist();
	}

	protected void persistJobHistoryBeanAsError(JobHistoryBean candidate) throws Database.DBException
	{
		// marks the candidate as picked up and ended now, keeping an existing end time
		DateTime now = new DateTime();
		candidate.setPickupTime(now);
		candidate.setHeartbeatTime(now);
		if (candidate.getEndTime() == null)
		{
			candidate.setEndTime(now);
		}
		// Goes through persistJobHistoryBean so that a subclass override of persistence also
		// applies here.
		persistJobHistoryBean(candidate);
	}

	static void truncateError(JobHistoryErrorBean error)
	{
		// Each of the three text fields is cut to its column size so that persisting the error
		// does not exceed the column widths.
		error.setExceptionClass(StringUtil.truncateEnd(error.getExceptionClass(), JobHistoryErrorBean.Columns.EXCEPTION_CLASS.getSize()));
		error.setError(StringUtil.truncateEnd(error.getError(), JobHistoryErrorBean.Columns.ERROR.getSize()));
		error.setExceptionMessage(StringUtil.truncateEnd(error.getExceptionMessage(), JobHistoryErrorBean.Columns.EXCEPTION_MESSAGE.getSize()));
	}

	/**
	 * 
	 * @return true if the spawn semaphore was locked within the current transaction; false if it could not be locked, in which case the
	 *         connection is rolled back to the savepoint set before the attempt
	 */
	boolean acquireSpawnLock(Connection conn) throws Database.DBException
	{
		String stats = "acquireSpawnLock";
		long start = System.currentTimeMillis();
		try
		{
			// The savepoint lets a failed lock undo only this attempt and keep earlier work in the
			// current transaction. Database exceptions other than NoRowsAffectedException
			// propagate without that rollback.
			conn.setSavepoint();
			lockSpawnSemaphore();
			getLogger().trace("job spawner lock acquired");
			return true;
		}
		catch (Database.NoRowsAffectedException e)
		{
			getDispatcher().dispatch(new Event(Category.JOB_SPAWNER, Level.INFO, "Could not acquire the spawn lock."));
			conn.rollbackToLastSavepoint();
			return false;
		}
		finally
		{
			RuntimeStatistics.track(PREFIX, start, stats);
		}
	}

	/**
	 * @throws Database.DBException
	 *           which will be Database.NoRowsAffectedException if the record could not be locked
	 */
	public static void lockSpawnSemaphore() throws Database.DBException
	{
		SemaphoreBean spawner = SemaphoreBean.getSemaphoreBeanByName(JOB_SPAWNER_SEMAPHORE);
		spawner.readLock();
	}

	protected long getSleepTime()
	{
		return getParameterSleepTime();
	}

	static long getParameterSleepTime()
	{
		try
		{
			// For example, a parameter of 10 gives 10000 ms; multiplying by 1000L keeps the result
			// a long.
			return Parameters.get().getSingle(Integer.class, SLEEP_TIME_SECONDS_KEY) * 1000L;
		}
		catch (Exception e)
		{
			// Any failure to read the parameter falls back to 5000 ms.
			int defaultValue = 5 * 1000;
			LOGGER.warn("Error obtaining configured sleep time; defaulting to " + defaultValue, e);
			return defaultValue;
		}
	}

	/**
	 * Hook for subclasses to vary the interval; sleep passes the current time and this runnable's
	 * shared Random, and the default ignores both.
	 */
	protected long getAdjustedSleepTime(DateTime now, Random random)
	{
		return getSleepTime();
	}

	public void markExpiry(DateTime expiry)
	{
		mKeyExpiry = expiry;
	}

	/**
	 * Tracks, for one connection, whether the spawn lock is held in the current transaction and
	 * whether that transaction has uncommitted changes. Ending the transaction releases the row
	 * lock, so both flags are reset whenever it commits or rolls back.
	 */
	protected class SpawnLocker
	{
		private boolean mChanged = false;
		private boolean mLocked = false;
		private Connection mConn = null;

		protected SpawnLocker(Connection conn)
		{
			mConn = conn;
		}

		protected boolean ensureLocked() throws Database.DBException
		{
			// The lock is attempted only once per transaction; after a failed attempt the next
			// call tries again.
			if (!mLocked)
			{
				mLocked = acquireSpawnLock(mConn);
			}
			return mLocked;
		}

		protected void setChanged()
		{
			mChanged = true;
		}

		/**
		 * Commits pending changes first, which drops the lock, then locks again in the new
		 * transaction.
		 */
		protected boolean commitIfNeededAndEnsureLock() throws Exception
		{
			commitIfNeeded();
			return ensureLocked();
		}

		protected void commitIfNeeded() throws Exception
		{
			if (mChanged)
			{
				mConn.commit();
				mChanged = false;
				// The commit ended the transaction that held the semaphore lock, so it has to be
				// acquired again.
				mLocked = false;
			}
		}

		protected void rollbackToReleaseLock() throws Database.CollectionException, Database.DBException
		{
			// Only a held lock triggers the rollback; changes marked without a lock are left in
			// place. The rollback also discards uncommitted changes, which is why mChanged is
			// cleared.
			if (mLocked)
			{
				mLocked = false;
				mChanged = false;
				mConn.rollback();
			}
		}
	}

	protected JobChainManager getJobChainManager()
	{
		return mJobChainManager;
	}

	protected void setJobChainManager(JobChainManager jobChainManager)
	{
		mJobChainManager = jobChainManager;
	}

	/**
	 * Matches RUNNING rows, plus READY or CONFLICTED rows that already have a running host
	 * assigned.
	 */
	private static final StatementDefinition.ReadStmtDefinition GET_ALL_RUNNING_JOB_DEF = new StatementDefinition.ReadStmtDefinition("select JOB_HISTORY.JOB_HISTORY_ID, JOB_HISTORY.AD_HOC, JOB_HISTORY.AUTO_RETRY_COUNT, JOB_HISTORY.CHAINED_FROM_ID, JOB_HISTORY.CHAIN_PROCESSED, JOB_HISTORY.END_TIME, JOB_HISTORY.FAILURES_PROCESSED, JOB_HISTORY.HEARTBEAT_TIME, JOB_HISTORY.JOB_ID, JOB_HISTORY.PICKUP_TIME, JOB_HISTORY.RESUBMISSION, JOB_HISTORY.RESUBMITTED_TO_ID, JOB_HISTORY.RUNNING_HOST, JOB_HISTORY.RUNTIME_ORDINAL, JOB_HISTORY.SCHEDULED_TIME, JOB_HISTORY.STATUS, JOB_HISTORY.SUBMISSION_MODE, JOB_HISTORY.REVISION  from $px$JOB_HISTORY JOB_HISTORY  where (STATUS = ? or (STATUS in (?,?) and RUNNING_HOST is not null))", Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.STRING);

	protected List<JobHistoryBean> getJobsRunning() throws Database.DBException
	{
		return JobHistoryBean.getJobHistoryBeanRows(GET_ALL_RUNNING_JOB_DEF, JobHistoryBean.Status.RUNNING, JobHistoryBean.Status.READY, JobHistoryBean.Status.CONFLICTED);
	}

}
