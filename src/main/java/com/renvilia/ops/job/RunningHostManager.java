package com.renvilia.ops.job;

import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.jdk.text.Json;
import com.renvilia.ops.bean.OperationsParameterBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Keeps the running hosts (instance designators). Each live instance has one non-editable
 * operations parameter row named by its designator, whose update time is its heartbeat and whose
 * value is its {@link HostInformation} as JSON. A paused host has a second row named
 * designator + ".disabled" holding the user who paused it. Works on the thread's connection.
 */
public class RunningHostManager {

    static final String HOST_CATEGORY = Category.QUEUE.name();
    static final String DISABLED_SUFFIX = ".disabled";
    /** Description of the row of an instance started without a scheduler, whatever its designator. */
    private static final String ADMIN_HOST = "Running admin host";

    private static final ReadStmtDefinition GET_LIVE_HOST = new ReadStmtDefinition(OperationsParameterBean.SELECT_SQL
            + " where NAME = ? and CATEGORY = ? and UPDATE_TIME >= ?", new DBType[]{DBType.STRING, DBType.STRING, DBType.DATETIME},
            OperationsParameterBean.RETURN_TYPES, OperationsParameterBean.COLUMNS);

    /**
     * What a host tells the others about itself.
     */
    public static class HostInformation {
        private boolean mForkingEnabled;
        private String mTimeZone;

        public HostInformation() {
        }

        HostInformation(boolean forkingEnabled, String timeZone) {
            mForkingEnabled = forkingEnabled;
            mTimeZone = timeZone;
        }

        public boolean isForkingEnabled() {
            return mForkingEnabled;
        }

        public String getTimeZone() {
            return mTimeZone;
        }
    }

    /**
     * @return the number of live scheduling hosts that are not paused
     */
    public int getActiveHostCount() throws DBException {
        return getActiveRunningHostNames(false).size();
    }

    /**
     * @param includeDisabled whether paused hosts are listed too
     * @return the designators of live scheduling hosts (admin instances are left out)
     */
    public List<String> getActiveRunningHostNames(boolean includeDisabled) throws DBException {
        List<String> names = new ArrayList<>();
        for (OperationsParameterBean host : getRunningHosts(true)) {
            if (!ADMIN_HOST.equals(host.getDescription()) && (includeDisabled || !isHostDisabled(host))) {
                names.add(host.getName());
            }
        }
        return names;
    }

    /**
     * @param activeOnly true for live hosts only, false to include stale ones
     */
    public List<OperationsParameterBean> getRunningHosts(boolean activeOnly) throws DBException {
        List<OperationsParameterBean> hosts = new ArrayList<>();
        for (OperationsParameterBean bean : OperationsParameterBean.getOperationsParameterBeanRowsByCategory(HOST_CATEGORY,
                OperationsParameterBean.Columns.NAME.asc())) {
            if (!bean.getName().endsWith(DISABLED_SUFFIX) && (!activeOnly || !isStale(bean))) {
                hosts.add(bean);
            }
        }
        return hosts;
    }

    public boolean isHostDisabled(String designator) throws DBException {
        return !OperationsParameterBean.getOperationsParameterBeanRowsByName(designator + DISABLED_SUFFIX).isEmpty();
    }

    public boolean isHostDisabled(OperationsParameterBean host) throws DBException {
        return isHostDisabled(host.getName());
    }

    /**
     * @throws com.renvilia.jdk.db.Database.NoDataFoundException if the host is not running
     */
    public OperationsParameterBean getActiveHostBean(String host) throws DBException {
        return OperationsParameterBean.getSingleOperationsParameterBean(GET_LIVE_HOST, host, HOST_CATEGORY, getStaleCutoff());
    }

    /**
     * Pauses (active false) or resumes (active true) a host.
     */
    public void updateHostStatus(String host, boolean active, String user) throws DBException {
        if (active) {
            enableHost(host, user);
        } else {
            disableHost(host, user);
        }
    }

    /**
     * @throws Exception with a message for the user when the host is not running or already in that state
     */
    public void validateUpdateHostStatus(String host, boolean active) throws Exception {
        if (!getActiveRunningHostNames(true).contains(host)) {
            throw new Exception(String.format("Host %s is no longer running and its state cannot be modified.", host));
        }
        if (active != isHostDisabled(host)) {
            throw new Exception(String.format("Host %s has already been %s.", host, active ? "resumed" : "paused"));
        }
    }

    public void enableHost(String host, String user) throws DBException {
        List<OperationsParameterBean> disabled = OperationsParameterBean.getOperationsParameterBeanRowsByName(host + DISABLED_SUFFIX);
        for (OperationsParameterBean bean : disabled) {
            bean.delete();
        }
        if (!disabled.isEmpty()) {
            Dispatcher.get().dispatchOnCommit(new Event(Category.QUEUE, Level.INFO, String.format("Host [%s] was resumed by user [%s].", host, user)));
        }
    }

    public void disableHost(String host, String user) throws DBException {
        if (!isHostDisabled(host)) {
            OperationsParameterBean bean = new OperationsParameterBean();
            bean.setName(host + DISABLED_SUFFIX);
            bean.setCategory(HOST_CATEGORY);
            bean.setType(String.class.getName());
            bean.setEditable(false);
            bean.setDescription("Paused host");
            bean.setValue(user);
            bean.setUpdateTime(new DateTime());
            bean.persist();
            Dispatcher.get().dispatchOnCommit(new Event(Category.QUEUE, Level.INFO, String.format("Host [%s] was paused by user [%s].", host, user)));
        }
    }

    /**
     * @return the host row of the designator, live or stale; null when there is none
     */
    public OperationsParameterBean getBeanByHost(String designator) throws DBException {
        for (OperationsParameterBean bean : OperationsParameterBean.getOperationsParameterBeanRowsByName(designator)) {
            if (HOST_CATEGORY.equals(bean.getCategory())) {
                return bean;
            }
        }
        return null;
    }

    /**
     * Removes the rows of hosts that have stopped updating. Pause rows are kept, so a host
     * restarted under the same designator stays paused.
     */
    public void deleteStaleHosts(boolean onStartup) throws Exception {
        for (OperationsParameterBean bean : getRunningHosts(false)) {
            if (isStale(bean)) {
                bean.delete();
                Dispatcher.get().dispatchOnCommit(new Event(Category.QUEUE, Level.INFO, String.format("Removed stale host designator [%s]%s.",
                        bean.getName(), onStartup ? " at startup" : "")));
            }
        }
    }

    /**
     * Refuses to start when a live host runs in another time zone, since schedules are evaluated
     * in the local time of whichever host queues them.
     */
    public void validateTimeZone() throws Exception {
        String local = TimeZone.getDefault().getID();
        for (OperationsParameterBean bean : getRunningHosts(true)) {
            HostInformation info = bean.getValue() == null ? null : Json.fromJson(HostInformation.class, bean.getValue());
            if (info != null && info.getTimeZone() != null && !info.getTimeZone().equals(local)) {
                throw new SchedulerStarter.RunningHostManagerException(String.format(
                        "Host [%s] runs in time zone [%s], but this instance runs in [%s]. All hosts must use the same time zone.",
                        bean.getName(), info.getTimeZone(), local));
            }
        }
    }

    /**
     * Records a heartbeat of the host.
     *
     * @throws com.renvilia.jdk.db.Database.OptimisticLockException if the row was changed or removed meanwhile
     */
    public void updateRunningHost(OperationsParameterBean bean) throws DBException {
        bean.setUpdateTime(new DateTime());
        bean.persist();
    }

    /**
     * Creates the host row of this instance; the caller commits.
     */
    public OperationsParameterBean buildRunningInstanceBean(String designator, boolean withScheduler) throws Exception {
        OperationsParameterBean bean = new OperationsParameterBean();
        bean.setName(designator);
        bean.setCategory(HOST_CATEGORY);
        bean.setType(String.class.getName());
        bean.setEditable(false);
        bean.setDescription(withScheduler ? "Running scheduler host" : ADMIN_HOST);
        boolean forking = Configurator.getConfigurator().getBooleanProperty(JobSpawner.JVM_JOB_FORKING_NODE_ENABLED);
        bean.setValue(Json.toJson(new HostInformation(forking, TimeZone.getDefault().getID())));
        bean.setUpdateTime(new DateTime());
        bean.persist();
        return bean;
    }

    /**
     * A host is stale once it has not updated for ten update intervals, as in
     * SchedulerStarter.isBeanUpdateTimeStale.
     */
    private boolean isStale(OperationsParameterBean bean) {
        return bean.getUpdateTime() == null || bean.getUpdateTime().compareTo(getStaleCutoff()) < 0;
    }

    private DateTime getStaleCutoff() {
        return new DateTime().addMillis(-10 * AbstractJobRunnable.getParameterSleepTime());
    }
}
