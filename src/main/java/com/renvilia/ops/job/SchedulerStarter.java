package com.renvilia.ops.job;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.ClassUtil;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.net.NetUtil;
import com.renvilia.jdk.net.Socket;
import com.renvilia.jdk.run.BaseRunner;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.jdk.util.NamedThreadFactory;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.jdk.util.ThrowableUtil;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.OperationsParameterBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.init.ObsidianInitializer;
import com.renvilia.ops.licence.KeyClient;
import com.renvilia.ops.log.AsynchronousBeanWriter;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.ops.run.Runner;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Starts up scheduler functionality, including events and scheduling of executing job requests.  Also:
 * <br/>1. Cleans up stale running host entries.
 * <br/>2. Starts up a local {@link ScheduledThreadPoolExecutor}
 * <br/>3. Starts up an {@link AsynchronousBeanWriter} which asynchronously writes out events (no blocking).
 * <br/>4. Starts up and maintains the current state of {@link JobQueuer}s and {@link JobSpawner}s, which is necessary for distributed coordination.
 * <br/>5. Starts up the runner that allows for initialization, in other words invoking a type of {@link BaseRunner}.
 */
@SuppressWarnings("PMD.TooManyMethods")
public class SchedulerStarter {

    private static final Logger LOGGER = Logger.get();
    /** The name of the system property value for determining if the scheduler is enabled. */
    public static final String ENABLED_KEY = "jobSchedulerEnabled";
    /** System property naming the {@link BaseRunner} used when starting the scheduler. */
    public static final String STARTUP_RUNNER_CLASS = "startupRunnerClass";
    /** String to indicate the designation of the currently running job */
    public static final String DESIGNATOR_SEMAPHORE = "DESIGNATOR";
    /** Scheduler designation key, as a system property value, used to indicate a specific designation, which is otherwise obtained via the hostname. */
    static final String SCHEDULER_DESIGNATION = "schedulerDesignation";
    /** Scheduler designation key, as a 'configuration setting', indicating a specific designation, which is otherwise obtained via the hostname. */
    static final String CONFIG_SCHEDULER_DESIGNATION = "com.renvilia.obsidian." + SCHEDULER_DESIGNATION;
    /** The {@link AsynchronousBeanWriter}, which is responsible for writing beans to the database. */
    AsynchronousBeanWriter mBeanWriter = AsynchronousBeanWriter.getInstance();
    /** Dispatches all events for processing and persistence. */
    Dispatcher mDispatcher = Dispatcher.get();
    /** Current running host through our host parameter. */
    private volatile static OperationsParameterBean sHostParameter;
    /** Host parameter used when no scheduler is running, i.e. for admin work. */
    private volatile static OperationsParameterBean sAdminHostParameter;
    /** The queuing instance. */
    private JobQueuer mJobQueuer;
    /** Thread of queuer instance. */
    private Thread mJobQueuerThread;
    /** The spawning instance. */
    private JobSpawner mJobSpawner;
    /** Thread of spawner instance. */
    private Thread mJobSpawnerThread;
    /** Our internal executor to multi-thread all of our other tasks. */
    private ScheduledThreadPoolExecutor mExecutor;
    private RunningHostManager mRunningHostManager = new RunningHostManager();
    /** The startup mode, can only be set once. */
    private SchedulerMode mMode;

    JobQueuer getJobQueuer() {
        return mJobQueuer;
    }

    JobSpawner getJobSpawner() {
        return mJobSpawner;
    }

    KeyClient getKeyClient() {
        return mKeyClient;
    }

    /** How frequently we are updating the bean. */
    private long mBeanCurrentInterval = 5000L;

    /** Whether this scheduler instance has been shutdown. */
    private boolean mShutdown;

    private boolean mScannerInitialized;

    private boolean mBeanWriterInitialized;

    /** Our one and only scheduler instance, regardless of when the startUp method is called. */
    volatile static SchedulerStarter sSchedulerSingleton;

    volatile static SchedulerStarter sNonSchedulerSingleton;

    static final String ALREADY_RUNNING = "Cannot start %s for instance %s as another instance is either actively running with that designator or did not shutdown cleanly.";

    private KeyClient mKeyClient;

    OperationsParameterBean getInstanceBean() {
        return sHostParameter;
    }
    //**********************************************************************************
    //***************************CONSTRUCTORS/INITIALIZERS******************************
    //**********************************************************************************

    /**
     * The public accessor is {@link #get(com.renvilia.ops.job.SchedulerStarter.SchedulerMode) get(mode)}.
     */
    SchedulerStarter(SchedulerMode mode) throws SchedulerStarterException {
        mMode = mode;
        // If startup throws, get() never assigns the singleton, so a later call tries again.
        startUpScheduler();
    }

    /**
     * Returns the singleton for the given mode, creating it if needed.
     */
    public static synchronized SchedulerStarter get(SchedulerMode mode) throws SchedulerStarterException {
        SchedulerStarter retVal;
        if (mode == SchedulerMode.WAR_NO_SCHEDULER) {
            if (sNonSchedulerSingleton == null) {
                sNonSchedulerSingleton = new SchedulerStarter(mode);
            } else if (sNonSchedulerSingleton.mMode != mode) {
                throw new SchedulerStarterException("Instance with scheduler disabled but a different mode [" + sNonSchedulerSingleton.mMode + "] was already created.");
            }
            retVal = sNonSchedulerSingleton;
        } else {
            if (sSchedulerSingleton == null) {
                sSchedulerSingleton = new SchedulerStarter(mode);
            } else if (sSchedulerSingleton.mMode != mode) {
                throw new SchedulerStarterException("Instance with scheduler enabled but a different mode [" + sSchedulerSingleton.mMode + "] was already created.");
            }
            retVal = sSchedulerSingleton;
        }
        return retVal;
    }

    /** Initializes the executor, host designation and, if the mode runs the scheduler, the queuer and spawner. */
    void startUpScheduler() throws SchedulerStarterException {
        boolean startScheduler = doesModeRunScheduler();
        try {
            LOGGER.info("Starting up with scheduler " + (startScheduler ? "enabled." : "disabled."));

            // Three core threads are shared by the bean writer, the host refresh task and the
            // classpath scanner.
            mExecutor = new ScheduledThreadPoolExecutor(3, new NamedThreadFactory("obsidian-async-pool"));
            // With both policies false, shutdown() drops pending periodic and delayed tasks
            // instead of running them.
            mExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            mExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

            try {
                ThreadContext.initConnection(Constant.getDatabase(), SchedulerStarter.class.getSimpleName() + ".startUp");

                // This runs inside the constructor, before get() assigns the new instance to its
                // singleton field. So for the very first instance both fields are still null, and
                // only that instance runs the runner and starts the bean writer.
                boolean alreadyInitialized = sNonSchedulerSingleton != null || sSchedulerSingleton != null;
                if (!alreadyInitialized) {
                    // The runner runs before any host row is read or written, so anything it
                    // clears cannot remove this instance's designation.
                    executeRunner(); // note do this first in case we clear out any data
                    startBeanWriter();
                }

                // Runs before the designation lookup, so entries left by instances that did not
                // shut down cleanly are gone before the hostname and ordinals are tried.
                deleteStaleHostsAndCommit(true);

                // current host needs to be acquired and updated
                if (startScheduler) {// create the first running instance, must be unique
                    sHostParameter = getInstanceDesignation(NetUtil.getHostName(), startScheduler);
                } else {
                    sAdminHostParameter = getInstanceDesignation(NetUtil.getHostName(), startScheduler);
                }

                if (startScheduler) {
                    // One latch with count 1 is shared by the queuer and the spawner.
                    CountDownLatch latch = new CountDownLatch(1);
                    mKeyClient = new KeyClient();
                    // Initialization is committed before the queuer and spawner threads start.
                    runInitialization();
                    startUpQueuer(latch);
                    mDispatcher.dispatch(new Event(Category.QUEUE, Level.INFO, "Queuer has been started."));
                    startUpSpawner(latch);
                    mDispatcher.dispatch(new Event(Category.QUEUE, Level.INFO, "Spawner has been started."));
                }

                // The refresh interval also sets the staleness window in isBeanUpdateTimeStale, so
                // changing it changes how quickly another instance may take over this designator.
                mBeanCurrentInterval = AbstractJobRunnable.getParameterSleepTime();
                mExecutor.scheduleWithFixedDelay(new KeepBeanCurrent(this), mBeanCurrentInterval, mBeanCurrentInterval, TimeUnit.MILLISECONDS);
                // Same check as line 162, still before this instance is assigned. Only the first
                // instance schedules the scanner; shutDown hands it over to the other instance if
                // the owner goes first.
                if (sSchedulerSingleton == null && sNonSchedulerSingleton == null) { // only the first instance starts the scanner
                    startScanner();
                }
            } finally {
                ThreadContext.release();
            }
        } catch (SchedulerStarterException e) {
            LOGGER.error("Failed starting scheduler", e);
            if (mExecutor != null) {
                mExecutor.shutdownNow();
            }
            throw e;
        } catch (Exception e) {
            LOGGER.error("Failed starting scheduler", e);
            if (mExecutor != null) {
                mExecutor.shutdownNow();
            }
            throw new SchedulerStarterException("Failed starting scheduler", e);
        }
    }

    //**********************************************************************************
    //***************************MAINTENANCE********************************************
    //**********************************************************************************

    private void deleteStaleHostsAndCommit(boolean onStartup) throws Exception {
        mRunningHostManager.deleteStaleHosts(onStartup);
        ThreadContext.get().commit();
    }

    //**********************************************************************************
    //***************************BEAN WRITER********************************************
    //**********************************************************************************

    private void runInitialization() throws Exception {
        new ObsidianInitializer().initialize();
        ThreadContext.get().commit();
    }

    /**
     * Schedules the bean writer, which is a {@link Runnable}, on the local executor.
     */
    private void startBeanWriter() {
        // Initial delay 0, then 15 s between the end of one run and the start of the next. The
        // flag tells shutDown which instance owns the writer.
        mExecutor.scheduleWithFixedDelay(mBeanWriter, 0, 15, TimeUnit.SECONDS);
        mBeanWriterInitialized = true;
    }

    private void startScanner() throws ParameterException {
        LOGGER.debug("Starting classpath scanner");
        // First scan after 10 s, then at a fixed rate of minutes × 60 seconds. With the default of
        // 2 minutes that is every 120 s.
        mExecutor.scheduleAtFixedRate(new ClasspathJobScanner(this.getClass().getClassLoader()),
                10, //initial delay till first scan
                getScanFrequencyMinutes() * 60L, //subsequent scans
                TimeUnit.SECONDS);

        mScannerInitialized = true;
    }

    //********************* JVM TOGGLING METHODS ********************

    private int getScanFrequencyMinutes() throws ParameterException {
        // Defaults to 2 when the parameter is not set.
        return Parameters.get().getSingle(Integer.class, "classpathScanFrequency", Integer.valueOf(2)).intValue();
    }

    private boolean doesModeRunScheduler() {
        return mMode != SchedulerMode.WAR_NO_SCHEDULER;
    }

    //**********************************************************************************
    //***************************EXECUTE RUNNER*****************************************
    //**********************************************************************************

    /**
     * Allows initialization to occur prior to running queuer and spawner.
     * The runner class may be specified through the {@link #STARTUP_RUNNER_CLASS} system property and must extend {@link BaseRunner}.
     *
     * @throws SchedulerStarterException
     */
    private void executeRunner() throws SchedulerStarterException {
        BaseRunner defaultRunner = new Runner();
        try {
            String runnerClass = System.getProperty(STARTUP_RUNNER_CLASS);
            if (!StringUtil.isEmpty(runnerClass)) {
                LOGGER.debug("Found runner class: [" + runnerClass + "].");
                // The class needs a public no-argument constructor and must extend BaseRunner. Any
                // failure is wrapped in SchedulerStarterException.
                Class clazz = ClassUtil.forName(runnerClass);
                defaultRunner = (BaseRunner) clazz.newInstance();
            }
            defaultRunner.run();
        } catch (Exception e) {
            throw new SchedulerStarterException("Error running startup runner", e);
        }
    }

    //**********************************************************************************
    //***************************JOB QUEUER*************************************
    //**********************************************************************************

    private void startUpQueuer(CountDownLatch latch) {
        LOGGER.debug("Starting job queuer");
        mJobQueuer = new JobQueuer(this, mKeyClient, latch);
        mJobQueuerThread = new Thread(mJobQueuer, "obsidian-job-queuer");
        mJobQueuerThread.start();
    }

    //**********************************************************************************
    //***************************JOB SPAWNER*************************************
    //**********************************************************************************

    private void startUpSpawner(CountDownLatch latch) throws ParameterException {
        LOGGER.debug("Starting job spawner");
        // Depends on sHostParameter, which is set at line 172 only when the scheduler runs.
        mJobSpawner = new JobSpawner(sHostParameter.getName(), this, mKeyClient, latch);
        mJobSpawnerThread = new Thread(mJobSpawner, "obsidian-job-spawner");
        mJobSpawnerThread.start();
    }

    //**********************************************************************************
    //***************************SHUTDOWN*********************************************
    //**********************************************************************************

    /**
     * Shuts down scheduler instance.
     * Stops the {@link JobSpawner} and {@link JobQueuer} and stops the {@link ScheduledThreadPoolExecutor},
     * which is running the async {@link AsynchronousBeanWriter}.
     * If no other instance remains, also handles shutting down of {@link Dispatcher}, parameters and database pools.
     */
    @SuppressWarnings({"PMD.AvoidRethrowingException", "PMD.EmptyCatchBlock"})
    public void shutDown() throws ParameterException, InterruptedException {
        boolean proceed, shutDownAll;
        synchronized (this) {
            // Only the first call does the work. Later calls see mShutdown set and return at once.
            proceed = !mShutdown;
            mShutdown = true;
            // True when the other singleton is unset, so this is the last live instance and shared
            // services (dispatcher, bean writer, parameters, pools) are torn down. When false,
            // both singletons are set, so the remaining instance at line 372 is never null.
            shutDownAll = sSchedulerSingleton == null || sNonSchedulerSingleton == null;
        }
        if (proceed) {
            try {
                boolean runScheduler = doesModeRunScheduler();
                LOGGER.info("Starting shutdown with scheduler " + (runScheduler ? "enabled" : "disabled") + "...");
                mDispatcher.dispatch(new Event(Category.QUEUE, Level.INFO, "Shutdown request received (scheduler " + (runScheduler ? "enabled" : "disabled") + ")."));

                // default to 1 min if we haven't started up the queuer
                long waitMillis = 1000 * 60;
                if (mJobQueuer != null) {
                    // The same wait bounds the spawner thread, the queuer thread, the executor and
                    // the dispatcher, each separately.
                    waitMillis = mJobQueuer.getShutdownWaitTimeSeconds() * 1000; // using this same wait time for them both
                }

                // spawner before queuer
                if (mJobSpawner != null) {
                    mJobSpawner.shutdown();
                    if (mJobSpawnerThread != null) {
                        shutdownThread(mJobSpawnerThread, waitMillis);
                    }
                    mDispatcher.dispatch(new Event(Category.QUEUE, Level.INFO, "Spawner shutdown."));
                }

                if (mJobQueuer != null) {
                    mJobQueuer.shutdown();
                    if (mJobQueuerThread != null) {
                        shutdownThread(mJobQueuerThread, waitMillis);
                    }
                    mDispatcher.dispatch(new Event(Category.QUEUE, Level.INFO, "Queuer shutdown."));
                }

                if (mKeyClient != null) {
                    mKeyClient.shutdown();
                }

                if (mExecutor != null) {
                    LOGGER.debug("Shutting down local executor.");
                    mExecutor.shutdown();
                    // Tasks that do not finish within the wait are interrupted through
                    // shutdownNow.
                    if (!mExecutor.awaitTermination(waitMillis, TimeUnit.MILLISECONDS)) {
                        mExecutor.shutdownNow();
                    }
                }

                if (shutDownAll) {
                    Dispatcher.shutdown(waitMillis);
                }

                updateShutdownHostState(); // done after the components above are shutdown

                if (shutDownAll) {
                    LOGGER.debug("Handling pending event log records.");
                    // Once the executor is down, this handles records the periodic writer had not
                    // yet written.
                    mBeanWriter.completeProcessing();
                    Parameters.shutdown();
                    Constant.getDatabase().clearPools(true);
                    if (mMode == SchedulerMode.JVM) { // running stand-alone from the command line, so exit the jvm
                        // System.exit does not return, so the finally block below does not run in
                        // this path.
                        System.exit(0);
                    }
                } else {
                    //JVM is still running.  Restart the shared tasks on the remaining instance.
                    SchedulerStarter otherScheduler = (this == sSchedulerSingleton) ? sNonSchedulerSingleton : sSchedulerSingleton;
                    if (mBeanWriterInitialized) {
                        otherScheduler.startBeanWriter();
                    }
                    if (mScannerInitialized) {
                        otherScheduler.startScanner();
                    }
                }
                LOGGER.info("Shutdown complete.");

            } finally {
                // Clearing the static fields lets a later get() for this mode build a fresh
                // instance.
                if (doesModeRunScheduler()) {
                    sSchedulerSingleton = null;
                    sHostParameter = null;
                } else {
                    sNonSchedulerSingleton = null;
                    sAdminHostParameter = null;
                }
                if (shutDownAll) {
                    // Also runs if an earlier step threw, so the pools are cleared either way.
                    Constant.getDatabase().clearPools(true);
                }
            }
        }
    }

    //**********************************************************************************
    //***************************HOST MAINTENANCE***************************************
    //**********************************************************************************

    // delete our running host entry, done AFTER components have finished
    private void updateShutdownHostState() {
        Connection conn = null;
        OperationsParameterBean hostBean = null;
        if (doesModeRunScheduler()) {
            hostBean = sHostParameter;
        } else {
            hostBean = sAdminHostParameter;
        }
        if (hostBean != null) {
            try {
                conn = ThreadContext.initConnection(Constant.getDatabase(), SchedulerStarter.class.getSimpleName() + ".shutDown");
                try {
                    // A failed delete is only logged. The commit and connection release still
                    // happen.
                    OperationsParameterBean.getOperationsParameterBeanByPrimaryKey(hostBean.getPrimaryKeyId()).delete();
                } catch (Exception e) {
                    LOGGER.warn("Error deleting host parameter", e);
                }
                conn.commit();
            } catch (Exception e) {
                LOGGER.warn("Failed updating host shutdown state", e);
            } finally {
                ThreadContext.release();
            }
        }
    }

    /**
     * Waits for the thread to end on its own.
     * Will wait up to the defined wait time and then interrupt the thread and wait up to an additional 5 seconds.
     */
    private void shutdownThread(Thread thread, long waitMillis) {
        LOGGER.debug("Attempting shutdown of " + thread.getName());
        long start = System.currentTimeMillis();
        while (thread.isAlive() && !hasTimeElapsed(start, waitMillis)) {
            try {
                // Polls at 1/100 of the wait, e.g. 600 ms steps for a 60,000 ms wait. Below 100 ms
                // the step is 0.
                Thread.sleep(waitMillis / 100);
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted during initial thread shutdown attempt", e);
            }
        }
        // the thread wasn't stopped, so now we are interrupting it
        if (thread.isAlive()) {
            LOGGER.debug("Interrupting thread after wait time expired: " + thread.getName());
            thread.interrupt();
            start = System.currentTimeMillis(); // restart the timer
            while (thread.isAlive() && !hasTimeElapsed(start, 5000)) { // hard coded 5 seconds
                try {
                    // For a 60,000 ms wait each step is 6,000 ms, longer than the 5 s window, so
                    // the thread is checked only once or twice.
                    Thread.sleep(waitMillis / 10);// taking 1/10 of the wait time
                } catch (InterruptedException e) {
                    LOGGER.warn("Interrupted during final thread shutdown attempt", e);
                }
            }
        }
        LOGGER.debug("Shutdown of " + thread.getName() + " complete");
    }

    /**
     * Whether the current time is after the time + wait time.
     */
    private boolean hasTimeElapsed(long start, long waitMillis) {
        long diffBetweenNowAndWait = System.currentTimeMillis() - start;
        // Strictly greater, so exactly waitMillis elapsed still counts as not elapsed.
        return diffBetweenNowAndWait > waitMillis;
    }

    /** 'designation' of a running instance, which is unique amongst all other instances currently running, overridable, default is the hostname with an ordinal suffix if needed
     */
    OperationsParameterBean getInstanceDesignation(String hostname, boolean withScheduler) throws Exception {
        String schedulerDesignation = getDesignatedHostname(withScheduler);
        OperationsParameterBean retVal = null;
        // An empty designation can only come from the scheduler path, because
        // getDesignatedHostname appends ADMIN to any non-null value in admin mode.
        if (schedulerDesignation == null || schedulerDesignation.equals("")) {
            Integer ordinalCounter = null;
            // try the hostname first, then with increasing ordinal suffixes
            while (retVal == null) {
                try {
                    String designator = hostname + handleSuffix(ordinalCounter);
                    if (!withScheduler) {
                        designator += ADMIN;
                    }
                    retVal = getBeanForHost(designator, withScheduler);
                } catch (RunningHostManagerException e) {
                    // RunningHostManagerException is a subclass of SchedulerStarterException, so
                    // it must be caught first. Otherwise a host-manager failure would be read as
                    // "designator in use" and the loop would keep trying new ordinals.
                    throw e; // make sure the handling below only applies to an already running designator
                } catch (SchedulerStarterException e) {
                    if (ordinalCounter == null) {
                        mDispatcher.dispatch(new Event(Category.QUEUE, Level.DEBUG, "At startup with no designator specified, found existing runtime with no ordinal."));
                        ordinalCounter = 1;
                    } else {
                        mDispatcher.dispatch(new Event(Category.QUEUE, Level.DEBUG, "At startup with no instance ordinal specified, found existing ordinal indicator for " + ordinalCounter));
                        ordinalCounter++;
                    }
                }
            }
        } else { // designator is specified, just need to make sure we can get it
            retVal = getBeanForHost(schedulerDesignation, withScheduler);
        }
        return retVal;
    }

    private String handleSuffix(Integer ordinalCounter) {
        // null gives the bare hostname, and n gives ".n".
        return ordinalCounter == null ? "" : "." + Integer.toString(ordinalCounter);
    }

    /**
     * @return the running host bean for the designator, built if none exists, or refreshed if the existing one is stale
     * @throws SchedulerStarterException if another instance is actively running with that designator
     */
    OperationsParameterBean getBeanForHost(String designator, boolean withScheduler) throws Exception {
        OperationsParameterBean bean = getBeanByHost(designator);
        if (bean == null) {
            bean = buildRunningInstanceBean(designator, withScheduler);
        } else {
            // The time zone is validated before update times are compared for staleness.
            mRunningHostManager.validateTimeZone();
            // A fresh bean means another instance holds the designator, so startup fails. A stale
            // one is taken over by refreshing its update time.
            if (isBeanUpdateTimeStale(bean)) {
                mRunningHostManager.updateRunningHost(bean);
                // Committing at once claims the designator before any later startup step can fail
                // or roll back.
                ThreadContext.get().commit(); // want to commit immediately at this point
            } else {
                throw new SchedulerStarterException(String.format(ALREADY_RUNNING, (withScheduler ? "scheduler" : "admin"), designator));
            }
        }

        return bean;
    }

    public boolean isBeanUpdateTimeStale() {
        return isBeanUpdateTimeStale(sHostParameter);
    }

    /**
     * Whether the bean's update time is older than ten update intervals.
     */
    public boolean isBeanUpdateTimeStale(OperationsParameterBean bean) {
        DateTime updateTime = bean.getUpdateTime();
        // Stale means no update for more than ten refresh intervals. At the default 5000 ms
        // interval, a bean last updated over 50,000 ms ago is stale. The bean must be non-null.
        return updateTime.addMillis(mBeanCurrentInterval * 10).compareTo(getNow()) < 0;
    }

    protected OperationsParameterBean getBeanByHost(String host) throws Database.DBException {
        return mRunningHostManager.getBeanByHost(host);
    }

    /**
     * Overridable for unit test ability.
     */
    DateTime getNow() {
        return new DateTime();
    }

    /**
     * Uses the host parameter if set, otherwise the designated or local host name.
     *
     * @see #getDesignatedHostname
     */
    public static String getHostNameSafely(boolean withScheduler) {
        // Whenever a scheduler host parameter exists, its name is returned, whatever withScheduler
        // says. Without one, the fallback has no ordinal suffix.
        OperationsParameterBean hostParameter = sHostParameter;
        if (hostParameter == null) {
            String sysProp = getDesignatedHostname(withScheduler);
            String retVal = sysProp == null ? NetUtil.getHostName() : sysProp.isEmpty() ? NetUtil.getHostName() : sysProp;
            // ADMIN is added here only when no designation is configured, because
            // getDesignatedHostname already appends it to a configured one.
            return ((!withScheduler) && sysProp == null) ? retVal + ADMIN : retVal;
        } else {
            return hostParameter.getName();
        }
    }

    /** Looks first at the {@link Configurator}, then at the {@link System#getProperties properties} for the designation, will be 'null' if not specified.
     */
    private static String getDesignatedHostname(boolean withScheduler) {
        String designator = Configurator.getConfigurator().getProperty(CONFIG_SCHEDULER_DESIGNATION);
        // A configuration value takes precedence. The system property is used only when that value
        // is empty.
        String retVal = StringUtil.isEmpty(designator) ? System.getProperty(SCHEDULER_DESIGNATION) : designator;
        if (retVal != null && !withScheduler) {
            retVal += ADMIN;
        }
        return retVal;
    }

    static final String ADMIN = "-Admin";

    /**
     * Builds a running instance bean for the given host name and commits it.
     */
    OperationsParameterBean buildRunningInstanceBean(String hostName, boolean withScheduler) throws Exception {
        OperationsParameterBean retVal = mRunningHostManager.buildRunningInstanceBean(hostName, withScheduler);
        ThreadContext.get().commit();
        return retVal;
    }

    //************************COMMAND LINE*************************************

    /**
     * Command line entry point to start the scheduler or send a stop message to a running one on the given listener port.
     */
    public static void main(String[] args) throws Database.DBException, ParameterException, SchedulerStarterException {
        if (!validateArgs(args)) {
            System.out.println("Usage:");
            System.out.println("\tjava " + SchedulerStarter.class.getName() + " start listenerPort");
            System.out.println("\tjava " + SchedulerStarter.class.getName() + " stop listenerPort");
            System.out.println();
            System.out.println("Example:");
            System.out.println("\tjava " + SchedulerStarter.class.getName() + " start 10451");
            System.out.println("\tjava " + SchedulerStarter.class.getName() + " stop 10451");
        } else {
            try {
                if ("start".equalsIgnoreCase(args[0])) {
                    SchedulerStarter starter = SchedulerStarter.get(SchedulerMode.JVM);
                    // The listener is given the starter and the port, and stop messages sent to
                    // that port are meant for it.
                    SchedulerSocketShutdownListener listener = new SchedulerSocketShutdownListener(Integer.parseInt(args[1]), starter);
                } else {
                    // A null host resolves to the loopback address, so stop only reaches a
                    // scheduler on this machine.
                    InetAddress inetAddress = InetAddress.getByName(null); // just go local
                    Socket<Serializable, Serializable> socket = new Socket<Serializable, Serializable>(inetAddress, Integer.parseInt(args[1]), inetAddress);
                    // The command is sent as typed, e.g. "STOP" keeps its case.
                    socket.sendMessage(args[0]);
                }
            } catch (Exception e) {
                LOGGER.warn("Startup/shutdown command error", e);
                System.exit(1);
            }
        }
    }

    private static boolean validateArgs(String[] args) {
        // Exactly two arguments: "start" or "stop" (any case) and an integer port. The port range
        // is not checked here.
        boolean isValid = args.length == 2;
        if (isValid) {
            isValid = "start".equalsIgnoreCase(args[0]) || "stop".equalsIgnoreCase(args[0]);
            try {
                Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                isValid = false;
            }
        }
        return isValid;
    }

    public enum SchedulerMode {WAR_NO_SCHEDULER, JVM, WAR, EMBEDDED}

    /**
     * Whether a scheduling instance is currently running.
     */
    public static boolean isSchedulerRunning() {
        return sSchedulerSingleton != null;
    }

    /**
     * Failed to start.
     */
    public static class SchedulerStarterException extends Exception {
        private static final long serialVersionUID = -7889396683385386760L;

        private SchedulerStarterException(String msg, Exception e) {
            super(msg, e);
        }

        private SchedulerStarterException(String msg) {
            super(msg);
        }

        private SchedulerStarterException(Exception e) {
            super(e);
        }
    }

    public static class RunningHostManagerException extends SchedulerStarterException {
        private static final long serialVersionUID = 1l;

        RunningHostManagerException(String msg, Exception e) {
            super(msg, e);
        }

        RunningHostManagerException(String msg) {
            super(msg);
        }

        RunningHostManagerException(Exception e) {
            super(e);
        }
    }

    /**
     * Runner that we pass off to the executor to keep the host bean (class variable as well) current.
     * The bean is persisted since it holds the unique name that the distributed schedulers use to monitor activity.
     */
    private static class KeepBeanCurrent implements Runnable {

        private static final Logger LOCAL_LOGGER = Logger.get();

        private SchedulerStarter mSchedulerStarter;
        private int mRunCounter;

        private KeepBeanCurrent(SchedulerStarter schedulerStarter) {
            LOCAL_LOGGER.debug("new instance of " + KeepBeanCurrent.class.getSimpleName());
            mSchedulerStarter = schedulerStarter;
        }

        /**
         * Updates the host bean's update time.  Also broadcasts an event in case of a failure,
         * so we can be notified immediately
         */
        @Override
        public void run() {
            try {
                ThreadContext.initConnection(Constant.getDatabase(), SchedulerStarter.class.getSimpleName() + ".designator");
                // The counter starts at 0, so the cleanup also runs on the first pass. At 5000 ms
                // spacing that is roughly every 250 s plus run time.
                if (mRunCounter++ % 50 == 0) { // every 50 runs clear out stale running hosts
                    mSchedulerStarter.deleteStaleHostsAndCommit(false);
                }
                if (mSchedulerStarter.doesModeRunScheduler()) {
                    // The field is volatile, so a bean replaced on this executor thread is visible
                    // to getInstanceBean and getHostNameSafely.
                    sHostParameter = updateHostParameter(sHostParameter);
                    if (LOCAL_LOGGER.isDebugEnabled()) {
                        LOCAL_LOGGER.debug("persisted and commited updated bean " + sHostParameter);
                    }
                } else {
                    sAdminHostParameter = updateHostParameter(sAdminHostParameter);
                    if (LOCAL_LOGGER.isDebugEnabled()) {
                        LOCAL_LOGGER.debug("persisted and commited updated bean " + sAdminHostParameter);
                    }
                }
            } catch (Exception e) {
                LOCAL_LOGGER.error("Failed updating host designator", e);
                mSchedulerStarter.mDispatcher.dispatch(new Event(Category.QUEUE, Level.WARNING, String.format("Update of designator failed [%s].", e.getMessage()), ThrowableUtil.getStackTrace(e)));
            } finally {
                ThreadContext.release();
            }
        }

        private OperationsParameterBean updateHostParameter(OperationsParameterBean hostParameter) throws Exception {
            try {
                mSchedulerStarter.mRunningHostManager.updateRunningHost(hostParameter);
            } catch (Database.OptimisticLockException nrae) {
                // no rows affected by the update, so reload or recreate the bean
                LOCAL_LOGGER.warn("no rows affected updating bean, will reload: " + hostParameter);
                try {
                    hostParameter = OperationsParameterBean.getOperationsParameterBeanByPrimaryKey(hostParameter.getPrimaryKeyId());
                } catch (Database.NoDataFoundException ndfe) {
                    LOCAL_LOGGER.warn("Couldn't load bean. Will create new instance: " + hostParameter);
                    OperationsParameterBean newParameter = new OperationsParameterBean();
                    newParameter.setCategory(hostParameter.getCategory());
                    newParameter.setDescription(hostParameter.getDescription());
                    newParameter.setEditable(hostParameter.getEditable());
                    newParameter.setName(hostParameter.getName());
                    newParameter.setType(hostParameter.getType());
                    newParameter.setUpdateTime(hostParameter.getUpdateTime());
                    newParameter.setValue(hostParameter.getValue());
                    hostParameter = newParameter;
                }
                // A failure on this retry propagates to run(), which logs it and dispatches a
                // warning.
                mSchedulerStarter.mRunningHostManager.updateRunningHost(hostParameter);
            }
            ThreadContext.get().commit();
            return hostParameter;
        }
    }

}
