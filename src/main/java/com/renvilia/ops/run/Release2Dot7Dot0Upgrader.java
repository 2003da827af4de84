package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.EventSubscriptionBean;
import com.renvilia.ops.bean.JobSubscriptionBean;
import com.renvilia.ops.bean.JobSubscriptionJobBean;
import com.renvilia.ops.bean.JobSubscriptionModeBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Level;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Class responsible for upgrading the database schema to 2.7.0.
 */
public class Release2Dot7Dot0Upgrader extends AbstractRunner {

    private static final Logger LOGGER = Logger.get();

    /**
     * This method ensures database has the correct schema based on the current operations release.
     *
     * @param conn database connection
     * @throws Exception exceptions
     */
    @Override
    public void runAfterVersionCheck(final Connection conn) throws Exception {
        // The tables are created only on a pre-existing database where JOB_SUBSCRIPTION is
        // missing.
        if (!DatabaseCreationRunner.hasInitializedDatabase() && conn.getDatabase().getTable("$px$JOB_SUBSCRIPTION") == null) {
            // if DB not initialized, run DDL to create tables
            performDDLUpgrade(conn);
        }
        // Sequences are created on every pass, before conversion persists the new subscription
        // rows.
        createSequences(conn, "JOB_SUBSCRIPTION", "JOB_SUBSCRIPTION_JOB", "JOB_SUBSCRIPTION_MODE", "JOB_SUB_MODE_CONDITION");
        // Conversion runs on every pass. Each converted row is deleted, so a later run only picks
        // up JOB_RUN subscriptions that were added since.
        convertSubscriptions();
    }

    private void convertSubscriptions() throws Exception {
        // convert all "JOB_RUN" subscriptions
        final List<EventSubscriptionBean> subs = EventSubscriptionBean.getEventSubscriptionBeanRowsByCategory(Category.JOB_RUN.name());
        for (EventSubscriptionBean s : subs) {
            // The level match ignores case. INFO maps to COMPLETED and FAILED. Any other level, or
            // null, maps to FAILED only.
            if (Level.INFO.name().equalsIgnoreCase(s.getMinLevel())) {
                // INFO end statuses
                updateSubscription(s, JobSubscriptionModeBean.Status.COMPLETED, JobSubscriptionModeBean.Status.FAILED);
            } else {
                // all other end statuses
                updateSubscription(s, JobSubscriptionModeBean.Status.FAILED);
            }
        }
    }

    private void updateSubscription(final EventSubscriptionBean s, final JobSubscriptionModeBean.Status... statuses) throws Database.DBException {
        // get new objects
        final JobSubscriptionBean newSub = new JobSubscriptionBean();
        newSub.setActive(s.getActive());
        // A null entity id means the subscription covers all jobs.
        newSub.setAllJobs(s.getEntityId() == null);
        newSub.setEventSubscriberId(s.getEventSubscriberId());
        // set job if existing
        if (s.getEntityId() != null) {
            // The job is mapped only if it still exists. If the id points to a deleted job, the
            // result has allJobs false and no job mapping.
            // (the job is read by id only: the job table lacks the columns of later releases yet)
            if (!ThreadContext.get().executeQueryDisconnected(JOB_ID_DEF, s.getEntityId()).isEmpty()) {
                final JobSubscriptionJobBean mapping = new JobSubscriptionJobBean();
                mapping.setJobId(s.getEntityId());
                newSub.addJobSubscriptionJobBeanChildByJobSubscriptionId(mapping);
            }
        }
        // add statuses
        for (JobSubscriptionModeBean.Status status : statuses) {
            final JobSubscriptionModeBean mode = new JobSubscriptionModeBean();
            mode.setStatus(status);
            newSub.addJobSubscriptionModeBeanChildByJobSubscriptionId(mode);
        }
        // insert and delete
        newSub.persist();
        s.delete(true);
    }

    private static final StatementDefinition.ReadStmtDefinition JOB_ID_DEF = new StatementDefinition.ReadStmtDefinition(
            "SELECT JOB_ID from $px$JOB where JOB_ID = ?", new Connection.DBType[] {Connection.DBType.LONG},
            new Connection.DBType[] {Connection.DBType.LONG});

    /**
     * Performs the DDL upgrade to 2.7.0.
     *
     * @param conn database connection
     * @throws Exception if db schema (DDL) upgrade fails
     */
    private void performDDLUpgrade(final Connection conn) throws Exception {
        final String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
        // A missing script skips the table creation, but the sequence and conversion steps still
        // run. A type missing from DATABASE_PREFIX_MAP looks for "null_ops_2.7.0.sql".
        final URL path = this.getClass().getResource("/" + prefix + "_ops_2.7.0.sql");
        if (path != null) {
            //Read in the upgrade script
            final InputStream stream = path.openStream();
            if (stream != null) {
                final String fileText = IOUtil.streamAsString(stream);
                // Split the file into statements
                final List<String> stmts = StringUtil.split(fileText, ";");
                // Statements run in file order, and blank pieces from the ";" split are ignored.
                for (String stmt : stmts) {
                    stmt = stmt.trim();
                    if (stmt.length() > 0) {
                        // execute the statement
                        try {
                            conn.executeDDL(new StatementDefinition.DDLStmtDefinition(stmt));
                        } catch (Exception e) {
                            LOGGER.warn("Error executing ddl: " + stmt, e);
                            // The first failure is logged and rethrown. That stops the remaining
                            // statements and also stops sequence creation and subscription
                            // conversion.
                            throw e;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the target version for this upgrade.
     *
     * @return the target version for this upgrade
     */
    @Override
    protected String getTargetVersion() {
        return "2.7.0";
    }
}
