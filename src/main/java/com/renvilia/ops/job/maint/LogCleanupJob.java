/*
 * Deletes event log rows older than a configured number of days, limited to the configured levels,
 * together with the notification rows that point at them. execute builds one shared where clause
 * and argument list, runs the notification delete first and then the event delete on the same
 * connection, and queues an INFO dashboard event that is dispatched on commit before committing.
 * determineLevels turns the level setting into Level values, expanding ALL into every value.
 * validateConfig checks the same two settings up front and reports every problem in one
 * ValidationException.
 */
package com.renvilia.ops.job.maint;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.StatementDefinition.WriteStmtDefinition;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.Constant;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.job.ConfigValidatingJob;
import com.renvilia.ops.job.Context;
import com.renvilia.ops.job.InterruptableContextJob;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.param.Configuration;
import com.renvilia.ops.job.param.Description;
import com.renvilia.ops.job.param.Parameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.suite.action.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Maintenance job to delete log records beyond a certain age
 */
@Configuration(
    knownParameters =
    { 
        @Parameter(name = LogCleanupJob.MAX_AGE_DAYS, type = Type.INTEGER, defaultValue = "120", required = true),
        @Parameter(name = LogCleanupJob.LEVEL, type = Type.STRING, defaultValue = "ALL", required = true, allowMultiple = true,
            listArgs = { "ALL", "FATAL", "ERROR", "WARNING", "INFO", "DEBUG", "TRACE" })
    }
)
@Description("This job cleans up log history beyond the configured age.")
public class LogCleanupJob implements ConfigValidatingJob, InterruptableContextJob
{
    // Messages that validateConfig collects into its ValidationException.
    static final String IT_IS_INVALID_TO_COMBINE_SPECIFIC_LEVELS_AND_ALL = "It is invalid to combine specific levels and ALL."; 
    static final String MAX_AGE_MUST_BE_1_OR_GREATER = "Max Age must be 1 or greater.";
    private static final String ALL = "ALL";
    public static final String MAX_AGE_DAYS = "maxAgeDays";
    public static final String LEVEL = "level";

    @Override
    public void execute(Context context) throws Exception
    {
        // The size of this list drives both the placeholder list in the SQL and the length of the
        // type and argument arrays below.
        List<Level> levels = determineLevels(context);
        String from =   "from $px$EVENT_LOG " +
            "where EVENT_TIME < ? " +
            "and EVENT_LEVEL in (" + StringUtil.join("?", ",", levels.size()) + ")";
        String deleteEventSql =   "delete " + from;
        // The subquery reads EVENT_LOG, so this statement must run before the event rows are
        // deleted; run afterwards it would match nothing and leave orphaned notifications.
        String deleteNotificationsSql =   "delete from $px$NOTIFICATION where EVENT_LOG_ID in (select EVENT_LOG_ID " + from + ")";
        // Slot 0 holds the cutoff and slots 1..n the level names, so levels [ERROR, FATAL] give
        // types [DATETIME, STRING, STRING] and three bound values in the same order as the
        // placeholders.
        DBType[] types = new DBType[levels.size()+1];
        Object[] args = new Object[levels.size()+1];
        types[0]= DBType.DATETIME;
        
        // The cutoff is now minus maxAgeDays, so the default of 120 removes events dated more than
        // 120 days before the run.
        DateTime oldDate = new DateTime().addDays(-context.getConfig().getInt(MAX_AGE_DAYS));
        args[0] = oldDate;
        for(int i=0; i<levels.size(); i++)
        {
            types[i+1]=DBType.STRING;
            args[i+1]=levels.get(i).toString();
        }
        // Both statements reuse the same types and args because both SQL strings embed the
        // identical from clause.
        WriteStmtDefinition deleteNotifications = new WriteStmtDefinition(deleteNotificationsSql, types);
        WriteStmtDefinition deleteEventLog = new WriteStmtDefinition(deleteEventSql, types);
        Connection conn = null;
        try
        {
            // Checked before the connection is opened and again before commit; an interrupt in
            // between throws, so the commit is never reached.
            checkInterrupted();
            conn = ThreadContext.initConnection(Constant.getDatabase(), this.getClass().getName());
            //delete the notifications for affected event logs
            conn.executeDML(deleteNotifications, args);
            //now delete logs
            long logsDeleted = conn.executeDML(deleteEventLog, args);
            checkInterrupted();
            // Create the event to indicate we deleted some logs.
            Event logsDeletedEvent = new Event(Category.DASHBOARD, Level.INFO, 
                String.format("LogCleanupJob deleted [%s] logs older than [%2$tF %2$tT].", logsDeleted, oldDate.getCalendar()));
            // The event is tied to the commit on the next line.
            Dispatcher.get().dispatchOnCommit(logsDeletedEvent);
            conn.commit();
        }
        finally
        {
            // Runs whether or not the deletes succeeded.
            ThreadContext.release();
        }
    }

    // If any entry is exactly ALL, every Level value is returned; otherwise each name is
    // upper-cased and converted with Level.valueOf, relying on validateConfig having rejected
    // unknown names.
    private List<Level> determineLevels(Context context)  throws ParameterException
    {
        List<String> levelList = context.getConfig().getStringList(LEVEL);
        List<Level> retVal = new ArrayList<Level>();
        if(levelList.contains(ALL))
        {
            Collections.addAll(retVal,  Level.values());
        }
        else
        {
            for( String level : levelList)
            {
                retVal.add(Level.valueOf(level.toUpperCase()));
            }
        }
        return retVal;
    }

    // Problems are accumulated instead of failing fast, and the exception is thrown only if at
    // least one message was added.
    @Override
    public void validateConfig(JobConfig config) throws ValidationException, ParameterException
    {
        int maxAge = config.getInt(MAX_AGE_DAYS);
        ValidationException ex = new ValidationException();
        if(maxAge < 1)
        {
            ex.add(MAX_AGE_MUST_BE_1_OR_GREATER);
        }
        List<String> levelList = config.getStringList(LEVEL);
        for( String level : levelList)
        {

            try
            {
                String uppered = level.toUpperCase();
                if(ALL.equals(uppered))
                {
                    // ALL with any other entry, such as [ALL, ERROR] or even [ALL, ALL], is
                    // rejected; the message is added once for each ALL entry.
                    if(ALL.equals(uppered) && levelList.size() > 1)
                    {
                        ex.add(IT_IS_INVALID_TO_COMBINE_SPECIFIC_LEVELS_AND_ALL);
                    }
                }
                else
                {
                    // Called only for its exception; an unknown name ends up in the catch below
                    // with the list of allowed values.
                    Level.valueOf(uppered);
                }
            }
            catch(IllegalArgumentException e)
            {
                ex.add(String.format("Level [%s] is invalid. Must be one of %s or [%s].", level, Arrays.asList(Level.values()).toString(), ALL));
            }
        }
        if(!ex.getMessages().isEmpty()) throw ex;
    }

    @Override
    public void beforeInterrupt(Context context)
    {
        //nothing
    }
    
    // Reads the interrupt flag without clearing it.
    protected void checkInterrupted()throws InterruptedException
    {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Job was interrupted");
    }
}
