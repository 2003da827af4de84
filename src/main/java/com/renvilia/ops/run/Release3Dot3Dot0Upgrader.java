/*
 * Applies the 3.3.0 DDL when the job chain table still lacks a DESCRIPTION column, then repairs
 * data on every call. First, each job whose class is LogCleanupJob has its "level" configuration
 * values uppercased. Second, the earliest scheduled run in job history and the earliest effective
 * date in job state are read per job. Where history starts before state, a JobStateBean with
 * status UNSCHEDULED_ACTIVE is persisted to cover the gap. The SQL for these reads is built once
 * into static statement definitions.
 */
package com.renvilia.ops.run;

import com.renvilia.jdk.db.Column;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.db.Table;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.JobChainBean;
import com.renvilia.ops.bean.JobConfigurationBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.job.maint.LogCleanupJob;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Performs a database ddl upgrade to 3.3.0.
 */
public class Release3Dot3Dot0Upgrader extends AbstractRunner {
    private static final Logger LOGGER = Logger.get();

    @Override
    public void runAfterVersionCheck(Connection conn) throws Exception {
        if (requiresDDLUpgrade(conn)) {
            performDDLUpgrade(conn);
        }
        // standardize lowercase log levels to always use uppercase
        // (the jobs are read by id only: the job table lacks the columns of later releases yet)
        for (Connection.Row j : ThreadContext.get().executeQueryDisconnected(LOG_CLEANUP_JOB_IDS_DEF, LogCleanupJob.class.getName())) {
            for (JobConfigurationBean b : JobConfigurationBean.getJobConfigurationBeanRowsByJobId(j.getLong(0))) {
                if (b.getParameterName().equals("level") && b.getValue() != null) {
                    // Every non-null level is rewritten and persisted, e.g. "warn" becomes "WARN";
                    // values that are already uppercase are persisted unchanged.
                    b.setValue(b.getValue().toUpperCase());
                    b.persist();
                }
            }
        }
        // create unscheduled periods for runs recorded before the earliest job state
        List<Connection.Row> minJobHistoryRecords = ThreadContext.get().executeQueryDisconnected(MIN_SCHEDULED_JOB_HISTORY_DEF);
        List<Connection.Row> minJobStateRecords = ThreadContext.get().executeQueryDisconnected(MIN_JOB_STATE_DEF);
        Map<Long, DateTime> minHistoryRecordsByJobId = new HashMap<Long, DateTime>();
        for (Connection.Row row : minJobHistoryRecords) {
            // Column 0 holds the MIN date and column 1 the job id, matching the SELECT order; the
            // GROUP BY gives one row per job, so no key is overwritten.
            minHistoryRecordsByJobId.put(row.getLong(1), row.getDateTime(0));
        }
        Map<Long, DateTime> minStateRecordsByJobId = new HashMap<Long, DateTime>();
        for (Connection.Row row : minJobStateRecords) {
            minStateRecordsByJobId.put(row.getLong(1), row.getDateTime(0));
        }
        // Only jobs with history are visited, and a job with no state rows gets a null
        // earliestJobState and is skipped.
        for (Map.Entry<Long, DateTime> entry : minHistoryRecordsByJobId.entrySet()) {
            Long jobId = entry.getKey();
            DateTime earliestRun = entry.getValue();
            DateTime earliestJobState = minStateRecordsByJobId.get(jobId);
            if (earliestJobState != null && earliestRun.compareTo(earliestJobState) < 0) {
                JobStateBean placeholder = new JobStateBean();
                placeholder.setJobId(jobId);
                placeholder.setEffectiveDate(earliestRun);
                // The placeholder ends one minute before the first real state, e.g. earliest run
                // 09:00 and earliest state 12:00 give a period from 09:00 to 11:59.
                placeholder.setEndDate(earliestJobState.addMinutes(-1));
                placeholder.setJobStatus(JobStateBean.JobStatus.UNSCHEDULED_ACTIVE);
                placeholder.persist();
                // %2$tF and %2$tT print the second argument's Calendar as an ISO date and a
                // 24-hour time; %3$ does the same for the end date.
                LOGGER.info(String.format("Creating a placeholder for job_id[%s] from [%2$tF %2$tT] to [%3$tF %3$tT].", jobId,
                        placeholder.getEffectiveDate().getCalendar(), placeholder.getEndDate().getCalendar()));
            }
        }
    }

    private static final StatementDefinition.ReadStmtDefinition LOG_CLEANUP_JOB_IDS_DEF = new StatementDefinition.ReadStmtDefinition(
            "SELECT JOB_ID from $px$JOB where JOB_CLASS = ?", new Connection.DBType[] {Connection.DBType.STRING},
            new Connection.DBType[] {Connection.DBType.LONG});

    /**
     * Formats to SELECT MIN(SCHEDULED_TIME), JOB_ID from $px$JOB_HISTORY, grouped and ordered by
     * JOB_ID, using the enum constants' names as column names.
     */
    private static final String MIN_SCHEDULED_JOB_HISTORY_SQL = String.format("SELECT MIN(%s), %s from %s group by %s order by %s",
            JobHistoryBean.Columns.SCHEDULED_TIME.name(), JobHistoryBean.Columns.JOB_ID.name(), "$px$JOB_HISTORY", JobHistoryBean.Columns.JOB_ID.name(), JobHistoryBean.Columns.JOB_ID.name());
    /**
     * No parameter types are given because the query takes no bind values; the result types fix
     * column 0 as DATETIME and column 1 as LONG.
     */
    private static final StatementDefinition.ReadStmtDefinition MIN_SCHEDULED_JOB_HISTORY_DEF = new StatementDefinition.ReadStmtDefinition(MIN_SCHEDULED_JOB_HISTORY_SQL, null,
            new Connection.DBType[] {Connection.DBType.DATETIME, Connection.DBType.LONG});
    private static final String MIN_JOB_STATE_SQL = String.format("SELECT MIN(%s), %s from %s group by %s order by %s",
            JobStateBean.Columns.EFFECTIVE_DATE.name(), JobStateBean.Columns.JOB_ID.name(), "$px$JOB_STATE", JobStateBean.Columns.JOB_ID.name(), JobStateBean.Columns.JOB_ID.name());
    /**
     * Same shape as the history query, over the EFFECTIVE_DATE of $px$JOB_STATE.
     */
    private static final StatementDefinition.ReadStmtDefinition MIN_JOB_STATE_DEF = new StatementDefinition.ReadStmtDefinition(MIN_JOB_STATE_SQL, null,
            new Connection.DBType[] {Connection.DBType.DATETIME, Connection.DBType.LONG});

    private boolean requiresDDLUpgrade(Connection conn) throws Database.DBException {
        if (DatabaseCreationRunner.hasInitializedDatabase()) {
            return false;
        } else {
            // A job chain table without DESCRIPTION marks a database not yet at 3.3.0, unless it
            // is reported as initialized.
            Table table = conn.getDatabase().getTable("$px$JOB_CHAIN");
            Column column = table.getColumn(JobChainBean.Columns.DESCRIPTION.name());
            return column == null;
        }
    }

    private void performDDLUpgrade(Connection conn) throws Exception {
        String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
        // Loads /<prefix>_ops_3.3.0.sql, runs each non-blank semicolon-separated statement in
        // order, and rethrows the first failure after logging it.
        URL path = getClass().getResource("/" + prefix + "_ops_3.3.0.sql");
        if (path != null) {
            InputStream stream = path.openStream();
            if (stream != null) {
                String fileText = IOUtil.streamAsString(stream);
                List<String> stmts = StringUtil.split(fileText, ";");
                for (String stmt : stmts) {
                    stmt = stmt.trim();
                    if (stmt.length() > 0) {
                        try {
                            conn.executeDDL(new StatementDefinition.DDLStmtDefinition(stmt));
                        } catch (Exception e) {
                            LOGGER.warn("Error executing ddl: " + stmt, e);
                            throw e;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getTargetVersion() {
        return "3.3.0";
    }

}
