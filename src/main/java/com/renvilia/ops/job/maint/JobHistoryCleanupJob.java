/*
 * Deletes job state and job history rows older than a configured number of days. execute binds a
 * connection to the thread and computes a cutoff date. It deletes old JOB_STATE rows, then the
 * child tables of the selected history rows, and then walks the selected history ids, clearing
 * chain and resubmission references to each id before deleting that row. A summary event with the
 * counts is handed to the dispatcher, the connection is committed once at the end, and the
 * connection is released in finally.
 */
package com.renvilia.ops.job.maint;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.job.ConfigValidatingJob;
import com.renvilia.ops.job.Context;
import com.renvilia.ops.job.InterruptableJob;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.param.Configuration;
import com.renvilia.ops.job.param.Description;
import com.renvilia.ops.job.param.Parameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.suite.action.ValidationException;

/**
 * Configurable job to clean up old job history and job state entries.
 */
@Configuration(knownParameters = {
  @Parameter(name = "maxAgeDays", type = Type.INTEGER, defaultValue = "366", required = true)
})
@Description("This job cleans up job history and job state older than the configured age.")
public class JobHistoryCleanupJob implements ConfigValidatingJob, InterruptableJob {

  // Key of the integer parameter giving the age limit in days; validateConfig requires it to be at
  // least 1.
  public static final String MAX_AGE_DAYS = "maxAgeDays";

  @Override
  public void beforeInterrupt() {
  }

  public void execute(Context context) throws Exception {

    try {
      // Must run before ThreadContext.get() below; the finally block pairs it with
      // ThreadContext.release().
      ThreadContext.initConnection(Constant.getDatabase(), "jobHistoryCleanup");
      int maxDays = context.getConfig().getInt(MAX_AGE_DAYS);
      // The cutoff is now minus maxDays; with the default 366, rows that ended more than 366 days
      // before this run qualify.
      DateTime beforeDate = new DateTime().addDays(0 - maxDays);

      Connection conn = ThreadContext.get();

      // JOB_STATE rows are judged only by their END_DATE, without the keep-latest rule used for
      // history.
      long jobScheduleDeleteCnt = conn.executeDML(DELETE_OLD_JOB_SCHEDULE, beforeDate);
      checkInterrupted();

      // Each history statement binds beforeDate twice, first for END_TIME and then for
      // SCHEDULED_TIME. Child tables are cleared before the history rows, because their subqueries
      // select from JOB_HISTORY and would match nothing once the parents were gone.
      long jobHistoryErrorCnt = conn.executeDML(DELETE_JOB_HISTORY_ERROR, beforeDate, beforeDate);
      checkInterrupted();

      // Config rows have no JOB_HISTORY_ID; they are matched on the run's JOB_ID, SCHEDULED_TIME and RUNTIME_ORDINAL.
      long jobHistoryParamCnt = conn.executeDML(DELETE_JOB_HISTORY_CONFIG, beforeDate, beforeDate);
      checkInterrupted();

      long jobHistoryChainCnt = conn.executeDML(DELETE_JOB_HISTORY_CHAIN, beforeDate, beforeDate);
      checkInterrupted();

      long jobHistoryResultCnt = conn.executeDML(DELETE_JOB_HISTORY_RESULT, beforeDate, beforeDate);
      checkInterrupted();

      long jobHistoryInterruptCnt = conn.executeDML(DELETE_JOB_HISTORY_INTERRUPT, beforeDate, beforeDate);
      checkInterrupted();

      // Rows are read from this iterator while DML runs on the same connection.
      Connection.ResultSetIterator iter = ThreadContext.get().executeQuery(FIND_OLD_JOB_HISTORY_IDS, beforeDate, beforeDate);

      long jobHistoryCnt = 0;
      while (iter.hasNext()) {
        Connection.Row row = iter.next();
        Long jobHistoryId = row.getLong("job_history_id");
        // Four binds: two for the case expressions and two for the where clause, all the same id.
        conn.executeDML(NULL_OUT_CHAIN_RESUBMISSION_IDS, jobHistoryId, jobHistoryId, jobHistoryId, jobHistoryId);
        conn.executeDML(DELETE_JOB_HISTORY, jobHistoryId);
        checkInterrupted();
        // Counts loop iterations, not the row counts returned by the DML.
        ++jobHistoryCnt;
      }

      // The argument order must match the placeholders in JOB_CLEANUP.
      Event cleanupEvent = new Event(Category.DASHBOARD, Level.DEBUG, String.format(JOB_CLEANUP, jobHistoryCnt,
         jobHistoryResultCnt, jobHistoryParamCnt, jobHistoryChainCnt, jobHistoryErrorCnt, jobHistoryInterruptCnt, jobScheduleDeleteCnt));
      Dispatcher.get().dispatchOnCommit(cleanupEvent);
      conn.commit();
    }
    finally {
      ThreadContext.release();
    }
  }

  // An interrupt throws before conn.commit() is reached, so that run dispatches no summary event
  // and does not commit.
  private void checkInterrupted() throws InterruptedException {
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedException("Job was interrupted");
    }
  }

  /**
   * Do basic validation on job configuration (for simple, quick validations).
   *
   * @param config the configuration to check
   * @throws com.renvilia.suite.action.ValidationException
   *               if the validation failed
   * @throws com.renvilia.ops.parameter.ParameterException
   *               if one or more parameters are invalid
   */
  public void validateConfig(JobConfig config) throws ValidationException, ParameterException {
    // Messages are collected first and thrown together only if any were added; for example, 0 is
    // rejected and 1 passes.
    ValidationException ex = new ValidationException();
    Integer maxAge = config.getInt(MAX_AGE_DAYS);
    if (maxAge < 1) {
      ex.add("Max Age Days must be 1 or greater.");
    }
    if (!ex.getMessages().isEmpty()) {
      throw ex;
    }
  }


  // Seven %s placeholders in order: history, result, parameter, chain, error, interrupt and
  // schedule counts.
  private static final String JOB_CLEANUP =
    JobHistoryCleanupJob.class.getSimpleName() + " has successfully deleted %s history records. Secondary records may " +
    "also have been deleted. %s history result records, %s history parameter records, %s history chain records, %s history " +
    "error records, %s history interrupt records, %s job schedule records.";

  // Selects old history records, always keeping the latest non-chained run of each job.
  private static final String JOB_HISTORY_ID_WHERE_IN =
    " jhex where ((END_TIME IS NOT NULL AND END_TIME < ?) " +
    "or (END_TIME IS NULL AND SCHEDULED_TIME < ?)) " +
    " and SCHEDULED_TIME != (SELECT MAX(SCHEDULED_TIME" +
    ") FROM $px$JOB_HISTORY jhex2 WHERE jhex2.CHAINED_FROM_ID" +
    " IS NULL AND jhex2.JOB_ID = jhex.job_id))";

  // Opens "in (select" and relies on the final ")" of JOB_HISTORY_ID_WHERE_IN to close it.
  private static final String JOB_HISTORY_ID_IN = " where JOB_HISTORY_ID in " +
    "(select JOB_HISTORY_ID from $px$JOB_HISTORY" + JOB_HISTORY_ID_WHERE_IN;

  private static final StatementDefinition.WriteStmtDefinition DELETE_JOB_HISTORY_ERROR = new StatementDefinition.WriteStmtDefinition(
    "delete from $px$JOB_HISTORY_ERROR" + JOB_HISTORY_ID_IN, Connection.DBType.DATETIME, Connection.DBType.DATETIME);

  private static final StatementDefinition.WriteStmtDefinition DELETE_JOB_HISTORY_CHAIN = new StatementDefinition.WriteStmtDefinition(
    "delete from $px$JOB_HISTORY_CHAIN" + JOB_HISTORY_ID_IN, Connection.DBType.DATETIME, Connection.DBType.DATETIME);

  private static final StatementDefinition.WriteStmtDefinition DELETE_JOB_HISTORY_RESULT = new StatementDefinition.WriteStmtDefinition(
    "delete from $px$JOB_HISTORY_RESULT" + JOB_HISTORY_ID_IN, Connection.DBType.DATETIME, Connection.DBType.DATETIME);

  // The substring drops the shared clause's final ")" so the extra JOB_ID, SCHEDULED_TIME and
  // RUNTIME_ORDINAL conditions join the exists subquery, and the appended ")" then closes the
  // where clause.
  private static final StatementDefinition.WriteStmtDefinition DELETE_JOB_HISTORY_CONFIG = new StatementDefinition.WriteStmtDefinition(
    "delete from $px$JOB_HISTORY_CONFIG where exists (select null from $px$JOB_HISTORY" +
    JOB_HISTORY_ID_WHERE_IN.substring(0, JOB_HISTORY_ID_WHERE_IN.length() - 1) +
    " and jhex.JOB_ID = $px$JOB_HISTORY_CONFIG.JOB_ID and jhex.SCHEDULED_TIME = $px$JOB_HISTORY_CONFIG.SCHEDULED_TIME" +
    " and jhex.RUNTIME_ORDINAL = $px$JOB_HISTORY_CONFIG.RUNTIME_ORDINAL)", Connection.DBType.DATETIME, Connection.DBType.DATETIME);

  private static final StatementDefinition.WriteStmtDefinition DELETE_JOB_HISTORY_INTERRUPT = new StatementDefinition.WriteStmtDefinition(
    "delete from $px$JOB_HISTORY_INTERRUPT" + JOB_HISTORY_ID_IN, Connection.DBType.DATETIME, Connection.DBType.DATETIME);

  // Clears references to a history record from other history records before it is deleted.
  private static final StatementDefinition.WriteStmtDefinition NULL_OUT_CHAIN_RESUBMISSION_IDS = new StatementDefinition.WriteStmtDefinition(
    "update $px$JOB_HISTORY set CHAINED_FROM_ID" +
    " = case when CHAINED_FROM_ID = ? then null else CHAINED_FROM_ID end, " +
    "RESUBMITTED_TO_ID = case when RESUBMITTED_TO_ID = ? then null else RESUBMITTED_TO_ID end " +
    "where CHAINED_FROM_ID = ? or " +
    "RESUBMITTED_TO_ID = ?", Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG);

  // Deletes a single history row by id; it runs after NULL_OUT_CHAIN_RESUBMISSION_IDS for that
  // same id.
  private static final StatementDefinition.WriteStmtDefinition DELETE_JOB_HISTORY = new StatementDefinition.WriteStmtDefinition(
    "delete from $px$JOB_HISTORY where JOB_HISTORY_ID = ?", Connection.DBType.LONG);

  // The trailing parenthesis of the shared where clause only closes the "in (select" of the other statements.
  private static final StatementDefinition.ReadStmtDefinition FIND_OLD_JOB_HISTORY_IDS = new StatementDefinition.ReadStmtDefinition(
    "select JOB_HISTORY_ID from $px$JOB_HISTORY" + JOB_HISTORY_ID_WHERE_IN.substring(0, JOB_HISTORY_ID_WHERE_IN.length() - 1),
    Connection.DBType.DATETIME, Connection.DBType.DATETIME);

  // Builds the column name from the JobStateBean.Columns enum constant, so renaming that constant
  // changes this SQL.
  private static final StatementDefinition.WriteStmtDefinition DELETE_OLD_JOB_SCHEDULE = new StatementDefinition.WriteStmtDefinition(
    "delete from $px$JOB_STATE where " + JobStateBean.Columns.END_DATE.name() + " < ?",
    Connection.DBType.DATETIME);

}
