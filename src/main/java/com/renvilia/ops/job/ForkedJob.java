package com.renvilia.ops.job;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.io.File;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.ThrowableUtil;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobHistoryInterruptBean;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.parameter.Parameters;

import java.lang.management.ManagementFactory;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * Entry point for jobs that "fork" to a different JVM. The forked process is
 * started with either a job history id or a classpath scan request, plus the
 * path of a file into which a failure stack trace is written.
 * </p>
 * The job history record identified by the supplied id is loaded and used to
 * build the job's configuration, its SchedulableJob instance and the
 * preceding terminal job run, so that the job runs in this JVM with its own
 * classpath.
 */
public class ForkedJob implements Callable<Object> {
    private static final Logger LOGGER = Logger.get();
    private static final AtomicInteger THREAD_CNTR = new AtomicInteger();

    /**
     * Created lazily by getThreadPool() and shared by the job thread and any interrupter thread.
     */
    private static ExecutorService INTERRUPTION_POOL = null;

    /** String used to communicate that the forked job was cancelled. */
    static final String FORKED_JOB_CANCELLED = "FORKED_JOB_CANCELLED\n";

    private Long mJobHistoryId;
    private JobRunner mJobRunner;
    private JobHistoryBean mJobHistory;
    private JobConfig mConfig;
    private SchedulableJob mSchedulableJob;
    private JobHistoryBean mPreviousJobHistory;
    private String mJobNickname;

    /**
     * Construct the job based on the supplied job history id.
     * 
     * @param jobHistoryId
     *            Job History id to construct by
     * @throws Exception If something bad happens
     */
    public ForkedJob(Long jobHistoryId) throws Exception {
        final Connection conn;
        // This connection is only for loading the beans below and is released in the finally
        // block. main() opens its own connection for the polling phase.
        conn = ThreadContext.initConnection(Constant.getDatabase(), "ForkedJob");

        try {
            mJobHistoryId = jobHistoryId;

            mJobHistory = JobHistoryBean.getJobHistoryBeanByPrimaryKey(mJobHistoryId);
            JobBean mJob = mJobHistory.getJob();
            mConfig = new JobConfig();
            mSchedulableJob = RunnableJobProvider.DefaultRunnableJobProvider.get()
                                                                            .buildJobInstance(mJobHistory,
                                                                                              mConfig,
                                                                                              RunnableJobProvider.DefaultRunnableJobProvider.get()
                                                                                                                                            .loadJobConfigBeans(mJobHistory),
                                                                                              RunnableJobProvider.DefaultRunnableJobProvider.get()
                                                                                                                                            .loadHistoryConfig(mJobHistory));
            // The last terminal run is loaded before the JobRunner is built, because the runner
            // receives it as a constructor argument.
            mPreviousJobHistory = RunnableJobProvider.DefaultRunnableJobProvider.get()
                                                                                .getLastTerminalStateBean(mJob);

            mJobRunner = new JobRunner(mJobHistory, mJob, mSchedulableJob, mConfig, mPreviousJobHistory);
            mJobNickname = mJobHistory.getJob().getNickname();

        } finally {
            if (conn != null) {
                try {
                    ThreadContext.release();
                } catch (Exception e) {
                    LOGGER.warn("Error releasing connection", e);
                }
            }
        }

    }

    /**
     * Implements {@link Callable#call()}
     * 
     * @throws Exception error(s) running job
     */
    @Override
    public Object call() throws Exception {
        try {
            // The pickup time is the JVM start time, but never earlier than the scheduled time. If
            // the JVM started at 10:00:05 for a run scheduled at 10:00:00, pickup is 10:00:05. If
            // the run was scheduled for 10:00:10, pickup is 10:00:10.
            DateTime pickup = new DateTime(ManagementFactory.getRuntimeMXBean().getStartTime());
            pickup = LangUtil.max(pickup, mJobHistory.getScheduledTime());
            mJobRunner.setPickupTime(pickup);
        } catch (Exception suppress) {
            // the pickup time is best effort; without it we are just
            // slightly imprecise.
        }

        return mJobRunner.call();
    }
    
    /**
     * Submits an interruption of the running job to the interruption pool.
     * 
     * @param future Future executing {@link ForkedJob#call()}.
     * @param interruptBean the interruption request
     * @return future executing cancellation
     */
    private Future<DateTime> interrupt(Future<?> future, JobHistoryInterruptBean interruptBean) {
        // inform the job context as to who is interrupting
        mJobRunner.getContext().setInterruptUser(interruptBean.getRequester());

        // the returned future is monitored by the caller
        JobSpawner.InterruptCallable interrupter = new JobSpawner.InterruptCallable(mJobRunner, future);
        // The pool is a cached pool, so the interrupter gets its own thread and does not wait
        // behind the job future it cancels.
        return getThreadPool().submit(interrupter);
    }

    /**
     * Entry point for forked job invocation
     * 
     * @param args command line arguments
     */
    public static void main(String[] args) {
        LOGGER.entry();
        Long jobHistoryId = null;
        String classpathScanArg = null;

        // read the jobHistoryId OR classpathScan request
        if (args.length > 1) {
            try {
                jobHistoryId = Long.parseLong(removeQuotes(args[0]));
            } catch (Exception e) {
                String arg = removeQuotes(args[0]);
                if (arg.equals("scanClasspath")) {
                    classpathScanArg = arg;
                }
            }
        }

        // A usage error exits here with -1, before the try block. No stack trace file is written
        // and no shutdown steps run.
        if (jobHistoryId == null && classpathScanArg == null) {
            Exception e = new Exception("ForkedJob must be called with 2 arguments. "
                                        + "Usage: (1) com.renvilia.ops.job.ForkedJob job_history_id stack_trace_file (2) com.renvilia.ops.job.ForkedJob scanClasspath stack_trace_file");
            LOGGER.warn("Forked job invocation error", e);
            e.printStackTrace();
            System.exit(-1);
        }

        try {
            try {
                if (jobHistoryId == null) {
                    // do classpath scan
                    ClasspathJobScanner scanner = new ClasspathJobScanner(ForkedJob.class.getClassLoader(), true);
                    scanner.run();
                } else {
                    // A job is only run with exactly two arguments. A numeric id with extra
                    // arguments runs nothing, and the process still exits with 0.
                    if (args.length == 2) {
                        ForkedJob runner = new ForkedJob(jobHistoryId);
                        Connection conn = null;
                        try {
                            // Because this connection is bound to the main thread,
                            // getInterruptedBean() reuses it on every poll instead of opening one
                            // per check. Later commits also go through it.
                            conn = ThreadContext.initConnection(Constant.getDatabase(), "ForkedJob");
                            // see if the job that is starting up can be
                            // interrupted.
                            boolean isInterruptable = JobConfigurator.get()
                                                                     .isInterruptable(runner.mSchedulableJob.getClass()
                                                                                                            .getName(),
                                                                                      null)
                                                      && JobConfigurator.get()
                                                                        .isForkingInterruptionEnabled(runner.mJobHistory.getRunningHost());
                            LOGGER.debug("isForkedJobInterruptable= " + isInterruptable);

                            // Non-interruptable jobs run directly on the main thread, so no pool
                            // thread or polling is involved.
                            if (isInterruptable) {
                                // run the job in a separate thread so that
                                // interruption requests can be polled here.
                                Future<Object> jobFuture = getThreadPool().submit(runner);

                                Future<DateTime> interrupter = null;

                                // This is the polling interval for both loops below.
                                long sleepMillis = 500;

                                String nickname = runner.mJobNickname;
                                // The loop ends when the job finishes or the first interrupt is
                                // submitted. At most one interrupter is ever started.
                                while (!jobFuture.isDone() && interrupter == null) {
                                    if (LOGGER.isTraceEnabled()) {
                                        LOGGER.trace(String.format("Job [%s] is not done, checking for interruption request.",
                                                                   nickname));
                                    }
                                    // check for an interruption request. If we
                                    // find one, then we spawn an "interruption"
                                    // thread.
                                    JobHistoryInterruptBean interruptBean = runner.getInterruptedBean();
                                    if (interruptBean != null) {
                                        // set user triggering cancel and tell
                                        // job to cancel
                                        interrupter = runner.interrupt(jobFuture, interruptBean);
                                        LOGGER.debug(String.format("Interrupt requested and attempted for job [%s].",
                                                                   nickname));
                                    } else {
                                        // sleep then try again
                                        if (LOGGER.isTraceEnabled()) {
                                            LOGGER.trace(String.format("Job [%s] has not been requested for interrupt, sleeping for [%s] millis.",
                                                                       nickname,
                                                                       sleepMillis));
                                        }
                                        Thread.sleep(sleepMillis);
                                    }
                                }

                                boolean isDone = false;
                                // The second loop waits for either the job to finish or
                                // handleCancel to report the cancellation done. It is entered even
                                // when the first loop ended because the job finished.
                                while (!isDone) {
                                    /*
                                     * Wait until either the job completes or
                                     * the cancellation handling reports that
                                     * the interruption is done.
                                     */
                                    isDone = jobFuture.isDone();
                                    if (!isDone) {
                                        // if here, the job has not finished. See
                                        // if any cancellation has been
                                        // initiated.
                                        isDone = JobSpawner.handleCancel(isDone,
                                                                         interrupter,
                                                                         runner.mJobHistory,
                                                                         runner.getInterruptedBean());
                                        if (isDone) {
                                            // forked job cancelled
                                            // successfully, commit the
                                            // cancelled date
                                            conn.commit();
                                        } else {
                                            if (LOGGER.isTraceEnabled()) {
                                                LOGGER.trace(String.format("Neither the job [%s] nor its interrupt thread has completed, sleeping for [%s] millis.",
                                                                           nickname,
                                                                           sleepMillis));
                                            }
                                            // sleep and check again
                                            Thread.sleep(sleepMillis);
                                        }
                                    }
                                }

                                Throwable jobFailure = null;

                                // A cancelled future cannot be inspected with get(), so
                                // cancellation goes through handleCancel again with the final
                                // isDone instead.
                                boolean isCancelled = jobFuture.isCancelled();
                                if (isCancelled) {
                                    JobSpawner.handleCancel(isDone,
                                                            interrupter,
                                                            runner.mJobHistory,
                                                            runner.getInterruptedBean());
                                } else {
                                    // collect failure or success.
                                    try {
                                        LOGGER.debug(String.format("No interrupt requested on the job [%s], invoking get() on the future.",
                                                                   nickname));
                                        // A job failure arrives wrapped in ExecutionException. It
                                        // is unwrapped so the written stack shows the job's own
                                        // exception.
                                        jobFuture.get();
                                    } catch (ExecutionException e) {
                                        jobFailure = e.getCause();
                                    } catch (Exception e) {
                                        jobFailure = e;
                                    }

                                }
                                LOGGER.debug(String.format("Handling completion for job [%s], isCancelled[%s], jobFailure[%s], isJobDone[%s].",
                                                           nickname,
                                                           isCancelled,
                                                           jobFailure == null ? "null"
                                                                             : jobFailure.getClass().getName() + ":"
                                                                                                       + jobFailure.getMessage(),
                                                           jobFuture.isDone()));

                                // JobCancelledException makes the catch block below prefix the
                                // stack file with FORKED_JOB_CANCELLED. That prefix is how the
                                // parent process tells a cancellation apart from a failure.
                                if (isCancelled && jobFailure == null) {
                                    LOGGER.debug(String.format("Interrupt successful on job [%s].", nickname));
                                    // interrupt request appears to have
                                    // succeeded. Throw JobCancelledException.
                                    throw new JobCancelledException();
                                } else {
                                    // The job may finish before a submitted interrupter does, so a
                                    // still-running interrupter is stopped here.
                                    if (interrupter != null && !interrupter.isDone()) {
                                        interrupter.cancel(true);
                                    }
                                    if (jobFailure != null) {
                                        // the forked job failed
                                        LOGGER.debug(String.format("Job failure for [%s].", nickname) + "\n"
                                                     + ThrowableUtil.getStackTrace(jobFailure));
                                        // Errors and other non-Exception throwables are wrapped so
                                        // that they reach the catch (Exception) block and are
                                        // written to the stack file.
                                        throw jobFailure instanceof Exception ? (Exception) jobFailure
                                                                             : new Exception(jobFailure);
                                    }
                                    // job and any interruption succeeded
                                    conn.commit();
                                }
                            } else {
                                runner.call();
                            }
                        } finally {
                            if (conn != null) {
                                conn.close();
                            }
                        }
                    }
                }

            } finally {
                try {
                    // Each shutdown step has its own try, so one failure does not skip the rest.
                    Dispatcher.shutdown(1000);
                } catch (Exception e) {
                    LOGGER.warn("Error shutting down dispatcher", e);
                }
                try {
                    Parameters.shutdown();
                } catch (Exception e) {
                    LOGGER.warn("Error shutting down parameter thread", e);
                }

                try {
                    Constant.getDatabase().clearPools(true);
                } catch (Exception e) {
                    LOGGER.warn("Error clearing database pools", e);
                }
            }

        } catch (Exception e) {
            try {
                // args[1] is the stack trace file path. The parent reads this file only when the
                // exit code is non-zero.
                File file = new File(removeQuotes(args[1]));
                if (!file.exists()) {
                    file.createTempFile();
                }
                // The marker is written as the first line, ahead of the stack trace.
                String stack = e instanceof JobCancelledException ? FORKED_JOB_CANCELLED : "";
                stack += ThrowableUtil.getStackTrace(e);
                file.write(stack);
            } catch (Exception e1) {
                LOGGER.warn(e1);
                // If the file cannot be written, the stack still reaches stderr, which the parent
                // drains into its own temp file.
                e.printStackTrace();
            }
            LOGGER.error("Error running forked process", e);
            // System.exit does not return, so the exit(0) in finally is reached only when no
            // exception occurred.
            System.exit(-1);
        } finally {
            LOGGER.exit();
            // The explicit exit also ends the JVM if non-daemon threads are still alive, such as
            // idle ForkedJobPool threads created from the main thread.
            System.exit(0);
        }

    }

    /**
     * Returns a {@link JobHistoryInterruptBean} if the job history has been
     * requested for cancellation, or null if not.
     * 
     * @return Requested cancellation or null if not
     * @throws Database.DBException if a database-related error occurs.
     */
    protected JobHistoryInterruptBean getInterruptedBean() throws Database.DBException {
        final JobHistoryInterruptBean retVal;

        Connection connection = ThreadContext.get();
        // A connection is opened and released here only when the calling thread has none bound. An
        // existing connection is left open.
        boolean closeConnection = connection == null;
        if (closeConnection) {
            connection = ThreadContext.initConnection(Constant.getDatabase(), "ForkedJob");
        }
        try {

            retVal = (mJobHistory == null) ? null
                                          : JobHistoryInterruptBean.getJobHistoryInterruptBeanByJobHistoryId(mJobHistory.getPrimaryKeyId());
        } catch (Database.NoDataFoundException e) {
            // A missing interrupt row means no interruption has been requested.
            return null;

        } finally {
            if (closeConnection) {
                ThreadContext.release();
            }
        }

        return retVal;
    }

    /**
     * @return pool for handling interruption reqeusts.
     */
    private static synchronized ExecutorService getThreadPool() {
        // Creation happens under the class lock, so only one pool is ever created.
        if (INTERRUPTION_POOL == null) {
            INTERRUPTION_POOL = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread retVal = new Thread(r);

                    // rename thread for debugging
                    retVal.setName("ForkedJobPool-" + THREAD_CNTR.incrementAndGet());

                    return retVal;
                }

            });

        }

        return INTERRUPTION_POOL;
    }

    /**
     * Removes quotes
     * 
     * @param arg argument to remove quotes from
     * @return quote-removed argument
     */
    private static String removeQuotes(String arg) {
        // Every double quote is removed, not only those at the ends. "\"12\"" and "1\"2" both
        // become "12".
        return arg.replaceAll("\"", "");
    }

    /**
     * Thrown if the job is cancelled.
     */
    private static final class JobCancelledException extends Exception {
        private static final long serialVersionUID = 1L;

        /** Constructor */
        public JobCancelledException() {
            super();
        }
    }
}
