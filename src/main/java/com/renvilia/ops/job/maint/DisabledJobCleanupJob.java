/*
 * Deletes jobs that have sat in an open-ended disabled state longer than a configured number of
 * days and have no non-disabled state ending at or after the current time. validateConfig rejects
 * a day count below one. execute opens a thread-bound connection, runs FIND_STATUS_DATES_FOR_JOBS
 * with the cutoff dates and deletes the job behind each returned row. It commits only when
 * something was deleted, together with a dashboard event and a job result listing the deleted
 * nicknames. The connection is released in a finally block whether or not the run succeeds.
 */
package com.renvilia.ops.job.maint;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.job.ConfigValidatingJob;
import com.renvilia.ops.job.Context;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.param.Configuration;
import com.renvilia.ops.job.param.Description;
import com.renvilia.ops.job.param.Parameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.suite.action.ValidationException;

import java.util.Set;
import java.util.TreeSet;

/**
 * This job cleans up jobs that have been disabled for the past configured number of days and have no future non-disabled schedule windows.
 *
 */
@Configuration(knownParameters = {@Parameter(name = DisabledJobCleanupJob.MAX_DISABLED_DAYS, type = Type.INTEGER, defaultValue = "60", required = true),})
@Description("This job cleans up jobs that have been disabled for the last configured number of days and have no future non-disabled schedule windows.")
public class DisabledJobCleanupJob implements ConfigValidatingJob
{

    private static final Logger LOGGER = Logger.get();
    // Parameter name for the day count, default 60; validateConfig requires it to be at least 1.
    public static final String MAX_DISABLED_DAYS = "maxDisabledDays";

    @Override
    public void execute(Context context) throws Exception
    {
        try
        {
            ThreadContext.initConnection(Constant.getDatabase(), "jobHistoryCleanup");

            int maxDisabledDays = context.getConfig().getInt(MAX_DISABLED_DAYS);
            // Cutoff for the start of the disabled state: with 60 days, 0 - 60 gives addDays(-60),
            // so only jobs disabled since more than 60 days before now qualify.
            DateTime beforeDate = new DateTime().addDays(0 - maxDisabledDays);
            Connection conn = ThreadContext.get();
            // Bounds the latest end date of any non-disabled state in the query.
            DateTime now = new DateTime();
            // The TreeSet keeps each nickname once and in sorted order for the reported result,
            // while jobCnt counts every row handled.
            Set<String> jobsDeleted = new TreeSet<String>();
            int jobCnt = 0;
            // get all jobs with an open-ended disabled state, along with their last non-disabled date
            for (Connection.Row row : conn.executeQueryDisconnected(FIND_STATUS_DATES_FOR_JOBS,
                    JobStateBean.JobStatus.DISABLED.name(), JobStateBean.JobStatus.DISABLED.name(),
                    JobConfigurator.END_OF_TIME, now, beforeDate))
            {
                // delete job if job's last non disabled schedule has ended before now and
                // the disabled schedule start date is before the beforeDate
                DateTime maxNonDisabledDate = row.getDateTime("MAX_NON_DISABLED_DATE");
                // MIN_DISABLED_DATE is never null here because the query compares it with the
                // cutoff; MAX_NON_DISABLED_DATE is null when the job has no non-disabled state at
                // all, which the log call below allows for.
                DateTime minDisabledDate = row.getDateTime("MIN_DISABLED_DATE");
                String nonDisabledStatusString = row.getString("NON_DISABLED_STATUS");
                // NON_DISABLED_STATUS comes back null when there is no non-disabled state, so the
                // log prints the text null instead of a display name.
                String nonDisabledStatus = nonDisabledStatusString == null ? "null" : JobStateBean.JobStatus.valueOfJobStatus(nonDisabledStatusString).getDisplayName();
                // Example: with 60 days, a job disabled since 90 days ago whose last enabled state
                // ended 95 days ago is returned and deleted, while one disabled 30 days ago is
                // not.
                JobBean job = JobBean.getJobBeanByPrimaryKey(row.getLong("JOB_ID"));
                jobsDeleted.add(job.getNickname());
                job.delete(true);
                jobCnt++;
                // The %4$ and %5$ specifiers reuse arguments four and five for both the date and
                // the time part; a null fourth argument prints as null.
                LOGGER.debug(String.format("Deleted job with nickname [%s] as it's been disabled for at least [%s] days and has no non-disabled schedules in the future. The last non-disabled record was [%s] and was dated [%4$tF %4$tT] while the job has been disabled since [%5$tF %5$tT].", 
                    job.getNickname(), maxDisabledDays, nonDisabledStatus, maxNonDisabledDate == null ? null : maxNonDisabledDate.getCalendar(), minDisabledDate.getCalendar()));
            }
            // With no matching rows nothing was deleted, so no event, commit or result is
            // produced.
            if (!jobsDeleted.isEmpty())
            {
                // The count reported is jobCnt, the number of rows handled.
                Event cleanupEvent = new Event(Category.DASHBOARD, Level.DEBUG, String.format(JOB_CLEANUP, jobCnt));
                // The event goes to dispatchOnCommit before conn.commit() runs below.
                Dispatcher.get().dispatchOnCommit(cleanupEvent);
                conn.commit();
                // report the nicknames of the deleted jobs
                context.saveMultipleJobResults("jobsDeleted", jobsDeleted);
            }
        }
        finally
        {
            // Runs even when the query or a delete throws, so the connection set up by
            // initConnection is handed back.
            ThreadContext.release();
        }
    }

    // Message for the cleanup event; its %s receives the count of deleted rows.
    private static final String JOB_CLEANUP = DisabledJobCleanupJob.class.getSimpleName()
            + " has successfully deleted %s job records. All their secondary records also have been deleted including history, history result, history parameter, history chain, history error, history interrupt and job state records.";

    /**
     * Finds jobs with a disabled state ending at end of time that started before the given date, whose latest
     * non-disabled state, if any, ended before now.
     */
    private static final StatementDefinition.ReadStmtDefinition FIND_STATUS_DATES_FOR_JOBS = new StatementDefinition.ReadStmtDefinition("SELECT MAX_NON_DISABLED_DATE, (SELECT max(s.JOB_STATUS) FROM $px$JOB_STATE s WHERE s.JOB_ID = x.JOB_ID AND s.END_DATE = x.MAX_NON_DISABLED_DATE AND s.JOB_STATUS != n.DISABLED_STATUS) NON_DISABLED_STATUS, x.JOB_ID, MIN_DISABLED_DATE, DISABLED_STATUS " +
            " FROM (" +
            "     SELECT j.JOB_ID, jsq.MAX_NON_DISABLED_DATE" +
            "     FROM $px$JOB j" +
            "     LEFT OUTER JOIN (" +
            "        SELECT max(END_DATE) MAX_NON_DISABLED_DATE, JOB_ID " +
            "        FROM $px$JOB_STATE WHERE JOB_STATUS != ?" +
            "        GROUP BY JOB_ID" +
            "        ) jsq ON j.JOB_ID = jsq.JOB_ID" +
            "     ) x, (" +
            "        SELECT EFFECTIVE_DATE MIN_DISABLED_DATE, JOB_STATUS DISABLED_STATUS, JOB_ID " +
            "        FROM $px$JOB_STATE WHERE JOB_STATUS = ? AND END_DATE = ?" +
            "     ) n " +
            " WHERE n.JOB_ID = x.JOB_ID" +
            "     AND (MAX_NON_DISABLED_DATE IS NULL OR MAX_NON_DISABLED_DATE < ?) AND MIN_DISABLED_DATE < ?", Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.DATETIME, Connection.DBType.DATETIME, Connection.DBType.DATETIME);

    // Rejects zero and negative day counts, which would put the cutoff at or after the current
    // time; 1 is the smallest accepted value, giving a cutoff one day back.
    @Override
    public void validateConfig(JobConfig config) throws ValidationException, ParameterException
    {
        int maxDisabledDays = config.getInt(MAX_DISABLED_DAYS);
        if (maxDisabledDays < 1)
        {
            throw new ValidationException(String.format("Maximum disabled days must be greater than zero, but was [%s].", maxDisabledDays));
        }
    }
}
