/*
 * Validates and saves job definitions and their parameters, reshapes a job's time-sliced JOB_STATE
 * records when its schedule changes, and queues, resubmits and interrupts job runs; it also
 * manages custom calendars and global parameters and lists job folders. Callers use the singleton
 * from get(). Database work goes through the current thread's connection from ThreadContext and
 * the generated bean classes, and changes are announced through the Dispatcher with
 * dispatchOnCommit. A schedule change flows from modifyJobState through getOldVersusNewJobStates,
 * applyNewSchedule, getAdjustedStates and handleMerging, which yield the rows to delete and the
 * rows to insert. Job classes are checked by loading them, with a fallback to JSON job metadata
 * held in a parameter when the class cannot be loaded.
 */
package com.renvilia.ops.job.config;

import com.renvilia.jdk.collection.Pair;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Database.NoDataFoundException;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.db.StatementDefinition.WriteStmtDefinition;
import com.renvilia.jdk.db.h2.H2Database;
import com.renvilia.jdk.db.oracle.Oracle10Database;
import com.renvilia.jdk.db.pgsql.PostgreSQLDatabase;
import com.renvilia.jdk.db.sqlserver.SQLServerDatabase;
import com.renvilia.jdk.lang.ClassUtil;
import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.jdk.lang.DateFormat.ParseException;
import com.renvilia.jdk.lang.DateRange;
import com.renvilia.jdk.lang.DateRange.DateRangeException;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.Month;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.lang.Time;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.text.Json;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.jdk.util.ThrowableUtil;
import com.renvilia.ops.Constant;
import com.renvilia.ops.action.job.ParamWrapper;
import com.renvilia.ops.bean.CustomCalendarBean;
import com.renvilia.ops.bean.GlobalJobConfigBean;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobChainBean;
import com.renvilia.ops.bean.JobConfigurationBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobHistoryBean.Status;
import com.renvilia.ops.bean.JobHistoryConfigBean;
import com.renvilia.ops.bean.JobHistoryInterruptBean;
import com.renvilia.ops.bean.JobRunningHostBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.bean.JobStateBean.JobStatus;
import com.renvilia.ops.bean.OperationsParameterBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.job.AbstractJobRunnable;
import com.renvilia.ops.job.InterruptableContextJob;
import com.renvilia.ops.job.InterruptableJob;
import com.renvilia.ops.job.RunningHostManager;
import com.renvilia.ops.job.SchedulableJob;
import com.renvilia.ops.job.config.JobConfig.ParameterValidation;
import com.renvilia.ops.job.param.ClasspathJobMetadata;
import com.renvilia.ops.job.param.DefinedParameter;
import com.renvilia.ops.job.param.Description;
import com.renvilia.ops.job.param.JobMetadata;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.ops.schedule.Cron;
import com.renvilia.ops.schedule.Recur;
import com.renvilia.suite.action.ValidationException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Handles job configuration / management related tasks.
 */
public class JobConfigurator {

//------------------------------------------------------------------------------
// Class Variables
//------------------------------------------------------------------------------
    private static final Logger LOGGER = Logger.get();

    /**
     * Candidate statuses from which a finished run may be resubmitted.
     * getValidResubmittableStatuses keeps only those whose per-status parameter is switched on, so
     * this set is an upper bound, not the active list.
     */
    public static final Set<Status> RESUBMITTABLE_TERMINATION_STATES = EnumSet.of(
        Status.ABANDONED,
        Status.CHAIN_SKIPPED,
        Status.CONFLICT_MISSED,
        Status.DIED,
        Status.FAILED,
        Status.MISSED,
        Status.OVERLAPPED
    );

    /**
     * Format for the per-status boolean parameter name. The status display name, with its spaces
     * removed, fills the placeholder, so a display name 'Foo Bar' is looked up as
     * allowFooBarJobsToBeResubmitted.
     */
    public static final String RESUBMITTABLE_PARAM_KEY = "allow%sJobsToBeResubmitted";

    /**
     * Name of the parameter holding the JSON that loadMetadata reads to describe job classes that
     * cannot be loaded into this JVM.
     */
    public static final String JOB_METADATA_PARAM_KEY = "classpathJobMetadata";

//------------------------------------------------------------------------------
// BEGIN_NO_AUTO_PARSE Interface Texts
//------------------------------------------------------------------------------
    static final String AUTO_RESUBMITTED = "Job [%s] with status [%s] for scheduled time [%3$tF %3$tT] has been auto resubmitted " +
                                           "after a failure.";

    /**
     * Messages with positional specifiers such as %3$tF %3$tT take a Calendar for that argument,
     * which is why callers pass DateTime.getCalendar() rather than the DateTime itself.
     */
    static final String RESUBMITTED = "Job [%s] with status [%s] for scheduled time [%3$tF %3$tT] has been resubmitted " +
                                      "by user [%4$s].";

    static final String NON_RESUBMITTABLE_STATE = "Job has the status [%s] but only [%s] statuses allow resubmission.";

    static final String ALREADY_RUNNING_AT_CURRENT_TIME = "Job [%s] is already scheduled for [%2$tF %2$tT].";

    static final String CURRENTLY_RUNNING = "Job [%s] is currently running and cannot be resubmitted at this time.";

    static final String ALREADY_RESUBMITTED = "Job [%s] with status [%s] for scheduled time [%3$tF %3$tT] has already " +
                                              "been resubmitted.";

    static final String ONLY_MINUTE_PRECISION = "%s [%2$tF %2$tT] can only be specified to minute precision.";

    static final String END_DATE_MUST_BE_AFTER_EFFECTIVE_DATE = "End date [%1$tF %1$tT] of schedule " +
                                                                 "configuration changes must be greater than the " +
                                                                 "effective date [%2$tF %2$tT].";

    static final String END_DATE_MUST_BE_FUTURE = "End date [%1$tF %1$tT] of schedule configuration changes must " +
                                                   "be in the future.";

    static final String EFFECTIVE_DATE_MUST_BE_FUTURE = "Effective date [%1$tF %1$tT] of schedule configuration " +
                                                         "changes must be in the future.";

    static final String ONE_TIME_SCHEDULED_DATE_MUST_BE_FUTURE = "Scheduled date [%1$tF %1$tT] of one-time execution " +
                                                                  "must be in the future.";

    static final String INVALID_CRON_PATTERN = "Invalid schedule pattern [%s] provided. Validation error message is [%s].";

    static final String SCHEDULE_ONLY_ON_ENABLED_JOBS = "Only enabled jobs may provide a schedule. Your status [%s].";

    static final String SCHEDULE_MANDATORY_FOR_ENABLED_STATE = "Enabled jobs must provide a schedule.";

    static final String CLASS_PROVIDED_MUST_BE_OF_PROPER_TYPE = String.format("Class provided must implement %s.",
                                                                               SchedulableJob.class.getName());

    static final String INVALID_CLASS_ANNOTATION_METHOD_MISSING = String.format("No method annotated with annotation [%s].",
                                                                                 SchedulableJob.ScheduledRun.class.getName());

    static final String INVALID_CLASS_ANNOTATION_DUPLICATED_METHOD_ORDER = "Method order could not be determined [%s] each has the method order designated as %s.";

    static final String INVALID_CLASS_ANNOTATION_ANNOTATED_METHOD_WITH_ARGS = "Annotated method named [%s] cannot require arguments.";

    static final String PICKUP_BUFFER_MINUTES_GREATER_THAN_ZERO = "Pickup buffer minutes must be provided greater than zero. Value [%s].";

    static final String COULD_NOT_LOCATE_CLASS = "Could not locate class [%s].";

    static final String COULD_NOT_LOAD_CLASS = "Could not load class [%s].";

    static final String DUPLICATE_FIXED_HOST_PROVIDED = "Duplicate fixed host provided in list [%s].";

    /**
     * Built once at class load from the display names of the same three statuses held in
     * VALID_AD_HOC_STATES, which validateAdHocState accepts.
     */
    static final String JOB_STATE_DOESNT_SUPPORT_ADHOC_SUBMISSION = "Job [%s]'s state of [%s] at [%3$tF %3$tT] does not " +
                                                                     "support ad hoc job submission. Please change the " +
                                                                     "status to " +
                                                                     JobStatus.UNSCHEDULED_ACTIVE.getDisplayName() + ", " +
                                                                     JobStatus.AD_HOC_ACTIVE.getDisplayName() + " or " +
                                                                     JobStatus.ENABLED.getDisplayName() + ".";

    static final String AD_HOC_DUPLICATE_SCHED_TIME = "Ad hoc submission for [%s] at [%2$tF %2$tT] cannot proceed as " +
                                                       "it already exists.";


    static final String MIN_DURATION_MAY_NOT_BE_EQUAL_TO_OR_GREATER_THAN_MAX_DURATION = "If both min and max expected " +
                                                                                          "run length are specified, " +
                                                                                          "min must be less than max duration.";

    static final String AUTO_INTERRUPT_ONLY_ON_INTERRUPTABLE_JOBS = "You may only enable auto interrupt when the job " +
                                                                     "implements InterruptableJob.";

    static final String AUTO_INTERRUPT_ONLY_ON_MAX_DURATION = "You may only enable auto interrupt when the max expected " +
                                                               "run length is set.";

    static final String AUTO_RETRY_COUNT_MUST_BE_POSITIVE_VALUE = "Auto retry count must be left blank or be a postive integer.";

    static final String AUTO_RETRY_INTERVAL_MUST_BE_POSITIVE_VALUE = "Auto retry interval must be left blank or be a " +
                                                                       "postive integer.";

    static final String AUTO_RETRY_COUNT_REQUIRED_FOR_INTERVAL = "Auto retry count must be specified as a postive " +
                                                                        "integer if the auto retry interval minutes is set.";

    static final String AUTO_RETRY_INTERVAL_REQUIRED_FOR_EXPONENTIAL = "Auto retry interval minutes must be set to a " +
                                                                           "postive integer if you wish to use " +
                                                                           "exponentially incrementing intervals.";

    static final String DURATION_TOO_LONG = "Duration [%s] too long.";

    static final String INVALID_UNIT_SPECIFIER = "Invalid unit specifier [%s] for expected run length. Unit specifier " +
                                                  "must be 's', 'm' or 'h'.";

    static final String INVALID_DURATION = "Invalid duration [%s].";

    static final String JOB_ALREADY_INTERRUPTED = "This job has already had an interruption request made.";

    static final String JOB_NOT_CURRENTLY_RUNNING = "This job is not currently running.";

    static final String JOB_NOT_INTERRUPTABLE = "This job cannot be interrupted since it does not implement " +
                                                 "InterruptableJob or InterruptableContextJob.";

    /**
     * The placeholder is filled at class load with the parameter name that
     * isForkingInterruptionEnabled reads, so the message names the switch involved.
     */
    static final String INTERRUPTABLE_NA_FORKING_ENABLED = String.format("This job cannot be interrupted since Job Forking is enabled but " +
                                                                          "Forked Jobs Interruption [%s] is not enabled.", "jvmForkedJobsCanBeInterrupted");

    static final String DUPLICATE_CALENDAR_NAME = "There is already a custom calendar named [%s]. Please select another name.";

    static final String CUSTOM_CALENDAR_BAD_DATE = "[%s] could not be parsed from the format YYYY-MM-DD";

    static final String CANNOT_RESUBMIT_DISABLED_JOB = "The job instance cannot be resubmitted since the job configuration is " +
                                                        "disabled. If you wish to resubmit this job, please enable the job.";

//------------------------------------------------------------------------------
// END_NO_AUTO_PARSE Interface Texts
//------------------------------------------------------------------------------

    /**
     * An {@link DateTime} representing the end of time.
     */
    public static final DateTime END_OF_TIME = new DateTime(new Date(2999, Month.DEC, 31), new Time(23, 59, 0));

    /**
     * The single shared instance returned by get(). The constructor is protected, which lets
     * subclasses override the hooks currentDateTime, getCurrentTime, getDispatcher and
     * loadMetadataString.
     */
    private static final JobConfigurator INSTANCE = new JobConfigurator();

//------------------------------------------------------------------------------
// Constructors
//------------------------------------------------------------------------------
    protected JobConfigurator() {
    }

//------------------------------------------------------------------------------
// Class Method Definitions
//------------------------------------------------------------------------------
    /**
     * @return the singleton instance
     */
    public static JobConfigurator get() {
        return INSTANCE;
    }

//------------------------------------------------------------------------------
// Method Definitions
//------------------------------------------------------------------------------
    public void scheduleOneTime(Long jobId, DateTime dateTime, JobParameter[] params) throws DBException, ValidationException, DateRangeException, ParameterException {
        // Delegates with state validation on, so the job's state at the requested minute must be
        // one of the statuses that allow ad hoc runs.
        scheduleOneTime(jobId, dateTime, params, false);
    }

    public void scheduleOneTime(Long jobId, DateTime dateTime, JobParameter[] params, boolean ignoreStateValidation) throws DBException, ValidationException, DateRangeException, ParameterException {
        // Only a strictly later time proceeds, so a time equal to now is rejected along with past
        // times.
        if (dateTime.compareTo(new DateTime()) > 0) {
            JobBean job = JobBean.getJobBeanByPrimaryKey(jobId);
            if (!ignoreStateValidation) {
                // Skipped when ignoreStateValidation is set. Otherwise a state covering dateTime
                // must exist and be AD_HOC_ACTIVE, UNSCHEDULED_ACTIVE or ENABLED, and this is
                // checked before any state is rewritten.
                validateAdHocState(job, getStateSurrounding(job.getJobStateBeanChildrenByJobId().iterator(), dateTime), dateTime);
            }

            // Effective and end date are both dateTime, and the schedule is the cron pattern for
            // that exact minute. modifyJobState splices this zero-length state into the existing
            // ones, and this triple is the shape that isScheduledAdHoc tests for.
            modifyJobState(job, cronPatternFromDateTime(dateTime), JobStatus.ENABLED, dateTime, dateTime, null);
            // Parameters are saved after the state change with no runtime ordinal, so
            // saveJobHistoryParams gives them the next free ordinal for this job and time.
            saveJobHistoryParams(params, job, dateTime);
        } else {
            throw new ValidationException(String.format(ONE_TIME_SCHEDULED_DATE_MUST_BE_FUTURE, dateTime.getCalendar()));
        }
    }

    /**
     * Builds a pattern pinning one moment: minute, hour, day of month, month ordinal and
     * day-of-week ordinal, then '#' and getDayOfWeekOrdinal. A time at 14:30 on the 15th produces
     * a pattern starting '30 14 15'. Seconds are not part of the pattern.
     */
    String cronPatternFromDateTime(DateTime dateTime) {
        return String.format("%s %s %s %s %s#%s", dateTime.getMinute(), dateTime.getHour(), dateTime.getDayOfMonth(),
                                  dateTime.getMonth().getMonthOrdinal(), dateTime.getDayOfWeek().ordinal(),
                                  dateTime.getDayOfWeekOrdinal());
    }

    /**
     * True only for the shape scheduleOneTime creates: ENABLED, effective date equal to end date,
     * and a schedule equal to the pattern regenerated from the effective date. A state whose
     * pattern differs from that regenerated one counts as an ordinary state.
     */
    public boolean isScheduledAdHoc(JobStateBean jobState) {
        return jobState.getJobStatus().equals(JobStatus.ENABLED) &&
               jobState.getEffectiveDate().equals(jobState.getEndDate()) &&
               jobState.getSchedule().equals(cronPatternFromDateTime(jobState.getEffectiveDate()));
    }

    /**
     * Returns the saved parameters of one runtime ordinal of a one-time scheduled run, or null
     * when the state is not of that shape, so callers must tell null apart from an empty list.
     */
    public List<JobHistoryConfigBean> getScheduledAdHocParamsByOrdinal(JobStateBean jobState, Long runtimeOrdinal) throws DBException {
        if (isScheduledAdHoc(jobState)) {
            return JobHistoryConfigBean.getJobHistoryConfigBeanRowsByJobIdAndScheduledTimeAndRuntimeOrdinal(jobState.getJobId(), jobState.getEffectiveDate(), runtimeOrdinal);
        } else {
            return null;
        }
    }

    /**
     * Config rows for one job and scheduled time, ordered by runtime ordinal and then by id, so
     * getAllScheduledAdHocParams can group them in order.
     */
    private static final ReadStmtDefinition GET_JOB_HISTORY_CONFIG_BY_JOB_ID_AND_SCHEDULED_TIME = new ReadStmtDefinition("select JOB_HISTORY_CONFIG.JOB_HISTORY_CONFIG_ID, JOB_HISTORY_CONFIG.JOB_ID, JOB_HISTORY_CONFIG.PARAMETER_NAME, JOB_HISTORY_CONFIG.PARAMETER_TYPE, JOB_HISTORY_CONFIG.RUNTIME_ORDINAL, JOB_HISTORY_CONFIG.SCHEDULED_TIME, JOB_HISTORY_CONFIG.VALUE, JOB_HISTORY_CONFIG.REVISION  from $px$JOB_HISTORY_CONFIG JOB_HISTORY_CONFIG  where JOB_ID = ? and SCHEDULED_TIME = ? order by RUNTIME_ORDINAL, JOB_HISTORY_CONFIG_ID", new DBType[] {DBType.LONG, DBType.DATETIME}, JobHistoryConfigBean.RETURN_TYPES, JobHistoryConfigBean.COLUMNS);

    /**
     * Groups all parameter rows of a one-time scheduled run by runtime ordinal. The LinkedHashMap
     * keeps the query's ascending ordinal order, and each list keeps id order. Returns null for
     * states that are not one-time schedules.
     */
    public Map<Long, List<JobHistoryConfigBean>> getAllScheduledAdHocParams(JobStateBean jobState) throws DBException {
        if (isScheduledAdHoc(jobState)) {
            Map<Long, List<JobHistoryConfigBean>> retVal = new LinkedHashMap<>();

            for (JobHistoryConfigBean config : JobHistoryConfigBean.getJobHistoryConfigBeanRows(GET_JOB_HISTORY_CONFIG_BY_JOB_ID_AND_SCHEDULED_TIME, jobState.getJobId(), jobState.getEffectiveDate())) {
                Long ordinal = config.getRuntimeOrdinal();
                List<JobHistoryConfigBean> list = retVal.get(ordinal);

                if (list == null) {
                    list = new ArrayList<>();
                    retVal.put(ordinal, list);
                }

                list.add(config);
            }

            return retVal;
        } else {
            return null;
        }
    }

    /**
     * Lists calendars ordered by name, case-insensitively.
     */
    public List<CustomCalendarBean> listCustomCalendars() throws DBException {
        return CustomCalendarBean.getAllCustomCalendarBeanRows(CustomCalendarBean.Columns.NAME.ascCI());
    }

    /**
     * One format is shared by saving and by both conversions below, so stored calendar dates are
     * yyyy-MM-dd strings joined by commas.
     */
    private static final DateFormat CUSTOM_CAL_DF = new DateFormat("yyyy-MM-dd");
    /**
     * Saves a custom calendar.
     */
    public CustomCalendarBean saveCustomCalendar(Long customCalendarId, Long revision, String name, List<String> dates) throws ValidationException, DBException {
        // Validation runs in this order: non-empty name, at least one date, the revision check for
        // an existing calendar, name uniqueness, and then every date must parse. Dates are stored
        // sorted, with duplicates removed by parsed value, in one comma-separated column.
        if (StringUtil.isEmpty(name)) {
            throw new ValidationException("Please provide a name.");
        }

        if (dates.isEmpty()) {
            throw new ValidationException("Custom calendars must have at least one date defined.");
        }

        CustomCalendarBean customCalendar = new CustomCalendarBean();

        // With an id, the row is loaded at the given revision. If no row matches both, the save is
        // refused as if the calendar were gone. Without an id, a fresh bean is saved.
        if (customCalendarId != null) {
            try {
                customCalendar = CustomCalendarBean.getCustomCalendarBeanByPrimaryKeyAndRevision(customCalendarId,
                        new Revision("CUSTOM_CALENDAR", revision));
            } catch (NoDataFoundException nde) {
                throw new ValidationException("Calendar no longer exists.");
            }
        }

        customCalendar.setName(name);

        // A calendar found under this name must be the one being saved. For a new calendar
        // customCalendarId is null, so any existing calendar with the name is a duplicate.
        // NoDataFoundException means the name is free.
        try {
            customCalendar = CustomCalendarBean.getCustomCalendarBeanByName(name);
            if (!customCalendar.getPrimaryKeyId().equals(customCalendarId)) {
                throw new ValidationException(String.format(DUPLICATE_CALENDAR_NAME, name));
            }
        } catch (NoDataFoundException e) {
            // ignore
        }

        // The TreeMap sorts by parsed date and collapses duplicates: when two strings parse to the
        // same day, only the one listed last is kept.
        TreeMap<Date, String> map = new TreeMap<>();

        for (String date : dates) {
            try {
                map.put(CUSTOM_CAL_DF.parse(date), date);
            } catch (ParseException e) {
                throw new ValidationException(String.format(CUSTOM_CALENDAR_BAD_DATE, date));
            }
        }

        StringBuilder sb = new StringBuilder();

        for (String date : map.values()) {
            sb.append(date);
            sb.append(",");
        }

        // Drops the trailing comma. The builder cannot be empty here, because dates is non-empty
        // and each entry either parsed or threw.
        sb.setLength(sb.length() - 1);
        customCalendar.setDates(sb.toString());
        customCalendar.persist();
        return customCalendar;
    }

    /**
     * Deletes a custom calendar. Will remove it from any assigned job states.
     */
    public void deleteCustomCalendar(Long customCalendarId) throws Exception {
        CustomCalendarBean cal;
        // Loading first turns a missing calendar into a validation error instead of a database
        // error.
        try {
            cal = CustomCalendarBean.getCustomCalendarBeanByPrimaryKey(customCalendarId);
        } catch (NoDataFoundException nde) {
            throw new ValidationException("Calendar no longer exists.");
        }

        // Every job state that uses the calendar is detached and saved before the calendar row is
        // deleted. The owning job ids are collected in a set, so each job gets the event once.
        List<JobStateBean> jobStates = cal.getJobStateBeanChildrenByCustomCalendarId();
        Set<Long> jobIds = new HashSet<>();

        for (JobStateBean js : jobStates) {
            js.setCustomCalendarId(null);
            js.persist();
            jobIds.add(js.getJobId());
        }

        cal.delete(false);

        // The event is raised only if at least one job lost the calendar, and it is dispatched to
        // each affected job id.
        if (!jobIds.isEmpty()) {
            Event event = new Event(Category.JOB_CONFIG, Level.INFO, String.format("Job config had custom calendar [%s] removed from all " +
                    "schedules by user [%s].", cal.getName(), ThreadContext.get().getRegisteredUser()));
            event.addDetail("Calendar dates were: " + cal.getDates());

            getDispatcher().dispatchOnCommit(event, jobIds);
        }

    }

    /**
     * Inverse of the storage format written by saveCustomCalendar. It splits on commas and parses
     * each part, so 'A,B' yields two dates, and any part that does not parse throws
     * ParseException.
     */
    public List<Date> customCalendarDateStringToDates(String dates) throws ParseException {
        List<Date> retVal = new ArrayList<>();

        for (String dt : dates.split(",")) {
            retVal.add(CUSTOM_CAL_DF.parse(dt).getDate()); // drop the datetime stuff
        }

        return retVal;
    }

    /**
     * Formats each date with the shared pattern, keeping list order.
     */
    public List<String> customCalendarDatesToStrings(List<Date> dates) {
        List<String> retVal = new ArrayList<>();

        for (Date dt : dates) {
            retVal.add(CUSTOM_CAL_DF.format(dt));
        }

        return retVal;
    }

    /**
     * Histories for one job at one scheduled time in ascending runtime ordinal, so the last row
     * carries the highest ordinal.
     */
    private static final ReadStmtDefinition GET_JOB_HISTORY_BY_JOB_AND_TIME = new ReadStmtDefinition(
            "select JOB_HISTORY.JOB_HISTORY_ID, JOB_HISTORY.AD_HOC, JOB_HISTORY.AUTO_RETRY_COUNT, JOB_HISTORY.CHAINED_FROM_ID, JOB_HISTORY.CHAIN_PROCESSED, JOB_HISTORY.END_TIME, JOB_HISTORY.FAILURES_PROCESSED, JOB_HISTORY.HEARTBEAT_TIME, JOB_HISTORY.JOB_ID, JOB_HISTORY.PICKUP_TIME, JOB_HISTORY.RESUBMISSION, JOB_HISTORY.RESUBMITTED_TO_ID, JOB_HISTORY.RUNNING_HOST, JOB_HISTORY.RUNTIME_ORDINAL, JOB_HISTORY.SCHEDULED_TIME, JOB_HISTORY.STATUS, JOB_HISTORY.SUBMISSION_MODE, JOB_HISTORY.REVISION  " +
            "from $px$JOB_HISTORY JOB_HISTORY  " +
            "WHERE " + JobHistoryBean.Columns.JOB_ID + " = ? AND " +
            JobHistoryBean.Columns.SCHEDULED_TIME + " = ? " +
            "ORDER BY " + JobHistoryBean.Columns.RUNTIME_ORDINAL,
            DBType.LONG, DBType.DATETIME
            );

    /**
     * Queues an immediate run at the next schedulable minute. The job's state at that minute must
     * allow ad hoc runs, and the new history row gets the next runtime ordinal, so several runs
     * can share the same minute.
     */
    public JobHistoryBean submitAdHocJob(Long jobId, JobParameter[] params) throws Exception {
        AbstractJobRunnable.lockSpawnSemaphore();
        JobBean job = JobBean.getJobBeanByPrimaryKey(jobId);
        DateTime schedTime = getNextSchedulableDateTime();

        JobStateBean currentState = getStateSurrounding(job.getJobStateBeanChildrenByJobId().iterator(), schedTime);

        validateAdHocState(job, currentState, schedTime);

        try {
            List<JobHistoryBean> jobHistoryRecords = JobHistoryBean.getJobHistoryBeanRows(GET_JOB_HISTORY_BY_JOB_AND_TIME, jobId, schedTime);
            // The new ordinal is one past the last row's ordinal, which relies on the query's
            // ascending order. Rows with ordinals 0 and 1 give 2, and no rows give 0.
            Long runtimeOrdinal = jobHistoryRecords.isEmpty() ? 0L : jobHistoryRecords.get(jobHistoryRecords.size() - 1).getRuntimeOrdinal() + 1L;
            return submitAdHocForOrdinal(job, schedTime, params, runtimeOrdinal);
        } catch (NoDataFoundException e) {
            // Also treated as having no prior run at this minute, so the first ordinal, 0, is
            // used.
            return submitAdHocForOrdinal(job, schedTime, params, 0L);
        }

    }

    /**
     * Creates a READY ad hoc history row with the given ordinal. Parameters are validated and
     * saved first, so a parameter error throws before the history row is persisted.
     */
    private JobHistoryBean submitAdHocForOrdinal(JobBean job, DateTime schedTime, JobParameter[] params, Long runtimeOrdinal) throws DBException, ValidationException, ParameterException {
        JobHistoryBean jobHistory = new JobHistoryBean();
        jobHistory.setJobId(job.getPrimaryKeyId());
        jobHistory.setAdHoc(Boolean.TRUE);
        jobHistory.setScheduledTime(schedTime);
        jobHistory.setStatus(Status.READY);
        jobHistory.setRuntimeOrdinal(runtimeOrdinal);

        saveJobHistoryParams(params, job, schedTime, runtimeOrdinal);

        jobHistory.persist();
        return jobHistory;
    }

    /**
     * Highest parameter ordinal stored in JOB_HISTORY_CONFIG for one job and scheduled time.
     */
    private static final ReadStmtDefinition GET_MAX_ORDINAL_DEF = new ReadStmtDefinition("SELECT MAX(RUNTIME_ORDINAL) FROM $px$JOB_HISTORY_CONFIG WHERE JOB_ID = ? AND SCHEDULED_TIME = ?", DBType.LONG, DBType.DATETIME);

    /**
     * Returns null when no ordinal exists yet. The NoDataFoundException branch covers a connection
     * that reports no row at all.
     */
    public Long getMaxOrdinal(JobBean job, DateTime schedTime) throws DBException {
        Long maxOrdinal = null;

        try {
            Row maxRow = ThreadContext.get().getSingleRow(GET_MAX_ORDINAL_DEF, job.getPrimaryKeyId(), schedTime);
            maxOrdinal = maxRow.getLong(0);
        } catch (NoDataFoundException e) {
            maxOrdinal = null;
        }

        return maxOrdinal;
    }

    /**
     * Used for one-time schedules, where the ordinal is derived from existing config rows instead
     * of being given.
     */
    private void saveJobHistoryParams(JobParameter[] params, JobBean job, DateTime schedTime) throws DBException, ValidationException, ParameterException {
        saveJobHistoryParams(params, job, schedTime, null);
    }

    /**
     * Builds one config row per parameter and checks that each has a name and type. It then
     * validates the whole set against the job class or its metadata and persists only if every
     * check passed. A null params array saves nothing and skips validation.
     */
    private void saveJobHistoryParams(JobParameter[] params, JobBean job, DateTime schedTime, Long runtimeOrdinal) throws DBException, ValidationException, ParameterException {
        if (params != null) {
            List<JobHistoryConfigBean> list = new ArrayList<>();
            ValidationException vex = new ValidationException();
            Long maxOrdinal = getMaxOrdinal(job, schedTime);
            // When a runtime ordinal is given, the parameters use it. Otherwise the parameter
            // ordinal is one past the highest ordinal in JOB_HISTORY_CONFIG for this job and time,
            // or 0 when there is none. MAX over no rows returns a null value rather than no row.
            Long ordinal = runtimeOrdinal != null ? runtimeOrdinal : (maxOrdinal == null ? 0L : maxOrdinal + 1L);

            for (JobParameter param : params) {
                vex.validateMandatoryValue("Parameter Name", param.getName());
                vex.validateMandatoryValue("Parameter Type", param.getType());

                JobHistoryConfigBean conf = new JobHistoryConfigBean();
                conf.setJob(job);
                conf.setScheduledTime(schedTime);
                conf.setParameterName(param.getName());
                conf.setParameterType((param.getType() == null) ? null : param.getType().getBackingType().getName());
                conf.setValue(param.getValue());
                conf.setRuntimeOrdinal(ordinal);
                list.add(conf);
            }

            // Missing names and types are reported together before any class loading, because the
            // later validation needs both.
            if (!vex.getMessages().isEmpty()) {
                throw vex;
            }

            // validate the class / parameters
            Class<SchedulableJob> clazz = tryClassLoad(job.getJobClass());

            try {
                JobMetadata metadata = null;

                // Metadata is consulted only when the name does not load as a SchedulableJob class
                // in this JVM.
                if (clazz == null) {
                    metadata = loadMetadata(job.getJobClass());
                }

                // When there is neither a job class nor metadata, forName is called again so that
                // a loading failure surfaces as an exception, which the generic catch below wraps
                // as a ParameterException.
                if (clazz == null && metadata == null) {
                    ClassUtil.forName(job.getJobClass());
                }

                JobConfig jobConfig = new JobConfig();
                // The job's saved configuration is passed together with the run parameters, so
                // validation with submission rules sees both.
                List<JobConfigurationBean> jobConfigBeans =
                        JobConfigurationBean.getJobConfigurationBeanRowsByJobId(job.getPrimaryKeyId(),
                                JobConfigurationBean.Columns.JOB_CONFIGURATION_ID.asc());

                if (clazz != null) {
                    ValidationException ex = new ValidationException();
                    // The instance comes from the component locator when the locator manages the
                    // class, and from the no-arg constructor otherwise. A locator failure is
                    // recorded in ex and thrown just below.
                    SchedulableJob instance = resolveInstance(ex, clazz);

                    if (!ex.getMessages().isEmpty()) {
                        throw ex;
                    }

                    jobConfig.setConfigsForMetadata(jobConfigBeans, list, instance, ParameterValidation.ON_SUBMISSION);
                } else if (metadata != null) {
                    jobConfig.setConfigsForMetadata(jobConfigBeans, list, metadata, ParameterValidation.ON_SUBMISSION);
                }

            } catch (ParameterException e) {
                // Parameter problems become ValidationExceptions with the same message, so callers
                // report them like other input errors. Validation exceptions pass through
                // unchanged, and anything else becomes a ParameterException.
                LOGGER.error("Could not validate parameters against job.", e);
                throw new ValidationException(e.getMessage());
            } catch (ValidationException customValidationEx) {
                LOGGER.warn("Job validation exception encountered", customValidationEx);
                throw customValidationEx;
            } catch (Exception e) {
                throw new ParameterException("Could not validate parameters against job.", e);
            }

            // Persisted only after validation succeeded, so a rejected submission writes no config
            // rows from this call.
            for (JobHistoryConfigBean conf : list) {
                conf.persist();
            }
        }
    }

    /**
     * Statuses under which an ad hoc or one-time run may be queued. Any other status, or no
     * covering state at all, is refused by validateAdHocState.
     */
    private static Set<JobStatus> VALID_AD_HOC_STATES = EnumSet.of(
        JobStatus.AD_HOC_ACTIVE,
        JobStatus.UNSCHEDULED_ACTIVE,
        JobStatus.ENABLED
    );

    /**
     * Selects the regular scheduled history row at a given time: not ad hoc and not chained from
     * another run. modifyJobState uses it to remove the pending run at the new effective date.
     */
    private static final String SCHEDULED_JOB_HISTORY_SQL = "select JOB_HISTORY.JOB_HISTORY_ID, JOB_HISTORY.AD_HOC, JOB_HISTORY.AUTO_RETRY_COUNT, JOB_HISTORY.CHAINED_FROM_ID, JOB_HISTORY.CHAIN_PROCESSED, JOB_HISTORY.END_TIME, JOB_HISTORY.FAILURES_PROCESSED, JOB_HISTORY.HEARTBEAT_TIME, JOB_HISTORY.JOB_ID, JOB_HISTORY.PICKUP_TIME, JOB_HISTORY.RESUBMISSION, JOB_HISTORY.RESUBMITTED_TO_ID, JOB_HISTORY.RUNNING_HOST, JOB_HISTORY.RUNTIME_ORDINAL, JOB_HISTORY.SCHEDULED_TIME, JOB_HISTORY.STATUS, JOB_HISTORY.SUBMISSION_MODE, JOB_HISTORY.REVISION  from $px$JOB_HISTORY JOB_HISTORY  " +
                                                             "WHERE JOB_ID = ? and " +
                                                             "SCHEDULED_TIME = ? and " +
                                                             "AD_HOC = ? and " +
                                                             "CHAINED_FROM_ID IS NULL";

    /**
     * A missing state is reported in the message as DISABLED.
     */
    private void validateAdHocState(JobBean job, JobStateBean currentState, DateTime dateTime) throws ValidationException, DBException {
        boolean valid = (currentState != null && VALID_AD_HOC_STATES.contains(currentState.getJobStatus()));

        if (!valid) {
            throw new ValidationException(String.format(JOB_STATE_DOESNT_SUPPORT_ADHOC_SUBMISSION,
                    job.getNickname(), currentState == null ? "DISABLED" : currentState.getJobStatus(), dateTime.getCalendar()));
        }
    }

    /**
     * Current time with its seconds intact. getNextSchedulableDateTime rounds from it, and
     * subclasses can override it.
     */
    protected DateTime currentDateTime() {
        return new DateTime();
    }

    /**
     * Returns the first state whose effective and end dates both include dateTime, inclusive at
     * both ends, or null if none does. When states overlap, iteration order decides which one
     * wins.
     */
    private JobStateBean getStateSurrounding(Iterator<JobStateBean> jobStates, DateTime dateTime) {
        JobStateBean retVal = null;

        while (jobStates.hasNext() && retVal == null) {
            JobStateBean jobState = jobStates.next();

            if (jobState.getEffectiveDate().compareTo(dateTime) <= 0 &&
                jobState.getEndDate().compareTo(dateTime) >= 0) {
                retVal = jobState;
            }
        }

        return retVal;
    }

    /**
     * Manual resubmission, targeted at the current minute.
     */
    public JobHistoryBean resubmitJobHistory(Long jobHistoryId, Revision rev) throws DBException, ValidationException, ParameterException {
        return resubmitJobHistory(jobHistoryId, rev, new DateTime(), false);
    }

    /**
     * Automatic retries target the next minute, and the new row's retry counter is incremented.
     */
    public JobHistoryBean autoRetryJobHistory(Long jobHistoryId, Revision rev) throws DBException, ValidationException, ParameterException {
        return resubmitJobHistory(jobHistoryId, rev, new DateTime().addMinutes(1), true);
    }

    /**
     * Creates a READY copy of a failed run at the given minute, with the same runtime ordinal and
     * copied parameters, and links the source to it. Checks in order: the source row exists at the
     * revision, the job is enabled at that minute, the job is not running, the status is allowed
     * by parameters, the run was not already resubmitted, and no other run holds that minute and
     * ordinal.
     */
    JobHistoryBean resubmitJobHistory(Long jobHistoryId, Revision rev, DateTime now, boolean autoRetry) throws DBException, ValidationException, ParameterException {
        AbstractJobRunnable.lockSpawnSemaphore();
        // Seconds are cleared because scheduled times have minute precision and the lookups below
        // match scheduled times exactly.
        DateTime time = now.clearSeconds();
        JobHistoryBean jobHistory = JobHistoryBean.getJobHistoryBeanByPrimaryKeyAndRevision(jobHistoryId, rev);
        // A job with no state covering the minute, or with a DISABLED one there, cannot be
        // resubmitted.
        validateJobEnabled(jobHistory.getJobId(), time);
        jobHistory.readLock();
        JobBean jobBean = jobHistory.getJob();
        JobHistoryBean runningBean = AbstractJobRunnable.getRunningJobHistory(jobBean);

        if (runningBean != null) {
            throw new ValidationException(String.format(CURRENTLY_RUNNING, jobBean.getNickname()));
        }

        Set<Status> validResubmittableStatuses = getValidResubmittableStatuses();

        if (validResubmittableStatuses.contains(jobHistory.getStatus())) {
            if (jobHistory.getResubmittedToId() != null) {
                throw new ValidationException(String.format(ALREADY_RESUBMITTED, jobBean.getNickname(), jobHistory.getStatus(), jobHistory.getScheduledTime().getCalendar()));
            } else {
                // If the lookup succeeds, the slot is taken. NoDataFoundException is the path that
                // creates the resubmission.
                try {
                    JobHistoryBean foundHistory = JobHistoryBean.getJobHistoryBeanByJobIdAndScheduledTimeAndRuntimeOrdinal(jobHistory.getJobId(), time, jobHistory.getRuntimeOrdinal());

                    // When the occupant is the source run itself, because it was scheduled this
                    // very minute, the next minute is tried. A hit there still throws below, while
                    // a miss throws NoDataFoundException and the copy is created at that later
                    // minute.
                    if (jobHistory.getPrimaryKeyId().equals(foundHistory.getPrimaryKeyId())) {
                        // try minute forward
                        time = time.addMinutes(1);
                        validateJobEnabled(jobHistory.getJobId(), time);
                        JobHistoryBean.getJobHistoryBeanByJobIdAndScheduledTimeAndRuntimeOrdinal(jobHistory.getJobId(), time, jobHistory.getRuntimeOrdinal());
                    }

                    // Reached only when a row already holds the target minute and ordinal.
                    throw new ValidationException(String.format(ALREADY_RUNNING_AT_CURRENT_TIME,
                                                            jobBean.getNickname(), time.getCalendar()));
                } catch (NoDataFoundException e) {
                    JobHistoryBean resubmitted = new JobHistoryBean();
                    resubmitted.setJobId(jobHistory.getJobId());
                    resubmitted.setScheduledTime(time);
                    resubmitted.setStatus(Status.READY);

                    if (autoRetry) {
                        // The retry count is 1 for the first automatic retry of an original run
                        // and grows by one on each retry of a retry.
                        resubmitted.setAutoRetryCount(jobHistory.getAutoRetryCount() == null ? 1L : jobHistory.getAutoRetryCount() + 1L);
                    }

                    resubmitted.setResubmission(true);
                    resubmitted.setRuntimeOrdinal(jobHistory.getRuntimeOrdinal()); // resubmits are the same ordinal
                    resubmitted.persist();

                    // copy the config to the new bean
                    List<JobHistoryConfigBean> configsToCopy = JobHistoryConfigBean.getJobHistoryConfigBeanRowsByJobIdAndScheduledTimeAndRuntimeOrdinal(jobHistory.getJobId(), jobHistory.getScheduledTime(), jobHistory.getRuntimeOrdinal());

                    // Parameters are read at the source's scheduled time and copied under the new
                    // time with the same ordinal, so the retry runs with the same parameters.
                    for (JobHistoryConfigBean c : configsToCopy) {
                        JobHistoryConfigBean copy = new JobHistoryConfigBean();
                        copy.setJob(c.getJob());

                        copy.setScheduledTime(resubmitted.getScheduledTime());
                        copy.setParameterName(c.getParameterName());
                        copy.setParameterType(c.getParameterType());
                        copy.setValue(c.getValue());
                        copy.setRuntimeOrdinal(c.getRuntimeOrdinal());
                        copy.persist();
                    }

                    // Linking the source blocks a second resubmission through the
                    // ALREADY_RESUBMITTED check. modifyJobState clears this link when it deletes a
                    // resubmitted run.
                    jobHistory.setResubmittedToId(resubmitted.getPrimaryKeyId());
                    jobHistory.setFailuresProcessed(Boolean.TRUE);
                    jobHistory.persist();
                    // The message shows the source run's status and its original scheduled time,
                    // not the new time.
                    String msg = String.format(autoRetry ? AUTO_RESUBMITTED : RESUBMITTED,
                                jobBean.getNickname(), jobHistory.getStatus().getDisplayName(), jobHistory.getScheduledTime().getCalendar(), ThreadContext.get().getRegisteredUser());
                    Event resubmissionEvent = new Event(Category.JOB, Level.INFO, msg);
                    getDispatcher().dispatchOnCommit(resubmissionEvent, jobHistory.getJobId());
                    return resubmitted;
                }
            }
        } else {
            throw new ValidationException(String.format(NON_RESUBMITTABLE_STATE, jobHistory.getStatus(), validResubmittableStatuses));
        }
    }

    /**
     * Returns the shared dispatcher. Subclasses can override it to capture events.
     */
    protected Dispatcher getDispatcher() {
        return Dispatcher.get();
    }

    /**
     * @throws ValidationException with message of {@link #CANNOT_RESUBMIT_DISABLED_JOB}
     */
    private void validateJobEnabled(Long jobId, DateTime time) throws DBException, ValidationException {
        // getActiveJobState falls back to the earliest non-expired state when none covers the
        // time. It throws a ValidationException when the job has no non-expired state at all.
        JobStateBean jobState = getActiveJobState(jobId, time);

        if ((jobState == null) || jobState.getJobStatus().equals(JobStatus.DISABLED)) {
            throw new ValidationException(CANNOT_RESUBMIT_DISABLED_JOB);
        }
    }

    /**
     * Filters RESUBMITTABLE_TERMINATION_STATES by their boolean parameters, which are read on
     * every call.
     */
    public Set<Status> getValidResubmittableStatuses() throws ParameterException {
        Set<Status> validResubmittableStatuses = new HashSet<>();

        for (Status status : RESUBMITTABLE_TERMINATION_STATES) {
            String displayName = status.getDisplayName().replaceAll(" ", "");
            String key = String.format(JobConfigurator.RESUBMITTABLE_PARAM_KEY, displayName);

            if (Parameters.get().getSingle(Boolean.class, key).booleanValue()) {
                validResubmittableStatuses.add(status);
            }
        }

        return validResubmittableStatuses;
    }

//------------------------------------------------------------------------------
// Method Definitions
//------------------------------------------------------------------------------
    private Pair<List<JobStateBean>, List<JobStateBean>> getOldVersusNewJobStates(Long jobId, String schedule, JobStatus status,
            DateTime effectiveDate, DateTime endDate, Long customCalendarId) throws DBException, ValidationException, DateRangeException {
        // Minute-precision now, matching the minute precision of job states.
        DateTime now = getCurrentTime();
        List<JobStateBean> originalBeans = JobStateBean.getJobStateBeanRowsByJobId(jobId, JobStateBean.Columns.EFFECTIVE_DATE.asc());
        // Both flags are true, so the adjusted list is a full replacement that keeps expired
        // states and states after the new end date. The set differences below then touch only the
        // rows that changed.
        List<JobStateBean> adjusted = applyNewSchedule(jobId, now, originalBeans, schedule, status, effectiveDate, endDate, customCalendarId, true, true);
        // Copied before the removals, because originalBeans is about to lose the shared entries
        // and the second difference needs the full original list.
        List<JobStateBean> originalCopy = new ArrayList<>(originalBeans);

        // Left becomes the original states absent from the new layout, which are to be deleted.
        // Right becomes the new states absent from the originals, which are to be inserted. Both
        // are judged by the beans' equals.
        originalBeans.removeAll(adjusted);
        adjusted.removeAll(originalCopy);

        return new Pair<>(originalBeans, adjusted);
    }

    /**
     * Edits adjusted in place. Without includeFuture it drops states that start after endDate, and
     * without includeExpired it drops states that ended before now. With includeExpired, original
     * states that ended before now and are missing from adjusted are put at the front of the list.
     */
    protected void filter(List<JobStateBean> original, List<JobStateBean> adjusted, DateTime now, DateTime endDate, boolean includeExpired, boolean includeFuture) {
        Iterator<JobStateBean> iter = adjusted.iterator();

        while (iter.hasNext()) {
            JobStateBean next = iter.next();
            boolean removed = false;

            // The removed flag prevents a second iter.remove() on the same element, which would
            // throw IllegalStateException.
            if (!includeFuture && next.getEffectiveDate().compareTo(endDate) > 0) {
                iter.remove();
                removed = true;
            }

            if (!removed && !includeExpired && next.getEndDate().compareTo(now) < 0) {
                iter.remove();
            }
        }

        if (includeExpired) {
            List<JobStateBean> toAdd = new ArrayList<>();

            for (JobStateBean orig : original) {
                if (!adjusted.contains(orig) && orig.getEndDate().compareTo(now) < 0) {
                    toAdd.add(orig);
                }
            }

            adjusted.addAll(0, toAdd);
        }
    }

    /**
     * Current time truncated to the minute. Expiry filtering and state lookups compare against it,
     * and subclasses can override it.
     */
    protected DateTime getCurrentTime() {
        return new DateTime().clearSeconds();
    }

    /**
     * @param includeExpired whether to keep expired states in the result
     * @param includeFuture whether to keep states starting after the endDate
     */
    public List<JobStateBean> applyNewSchedule(Long jobId, String schedule, JobStatus status,
            DateTime effectiveDate, DateTime endDate, Long customCalendarId, boolean includeExpired, boolean includeFuture) throws ValidationException, DateRangeException, DBException {
        // Public preview of a schedule change against the job's stored states, ordered by
        // effective date. Nothing is persisted.
        DateTime now = getCurrentTime();
        List<JobStateBean> originalBeans = JobStateBean.getJobStateBeanRowsByJobId(jobId, JobStateBean.Columns.EFFECTIVE_DATE.asc());
        return applyNewSchedule(jobId, now, originalBeans, schedule, status, effectiveDate, endDate, customCalendarId, includeExpired, includeFuture);
    }

    private List<JobStateBean> applyNewSchedule(Long jobId, DateTime now, List<JobStateBean> originalStates, String schedule, JobStatus status,
            DateTime effectiveDate, DateTime endDate, Long customCalendarId, boolean includeExpired, boolean includeFuture) throws ValidationException, DateRangeException, DBException {
        // Validation runs inside getAdjustedStates, so invalid input throws before anything is
        // logged or filtered.
        List<JobStateBean> adjusted = getAdjustedStates(jobId, originalStates, schedule, status, effectiveDate, endDate, customCalendarId);
        LOGGER.debug(String.format("New schedule being applied is [%s], state[%s], effectiveDate[%3$tF %3$tT], endDate[%4$tF %4$tT] now[%5$tF %5$tT]",
                schedule, status.getDisplayName(), effectiveDate.getCalendar(), endDate.getCalendar(), now.getCalendar()));

        // filter needs the unmodified originals to put expired ones back, which is why they are
        // passed alongside.
        filter(originalStates, adjusted, now, endDate, includeExpired, includeFuture);
        return adjusted;
    }

    /**
     * Lays the new state over the existing ones. Each stored state and the new one become date
     * ranges, DateRange.getAdjustedDateRanges resolves overlaps at one-minute granularity, the
     * results are turned back into job states, and neighbouring identical states are merged.
     * Validation errors are thrown only after the buffer-state check.
     */
    public List<JobStateBean> getAdjustedStates(Long jobId, List<JobStateBean> jobStates, String schedule, JobStatus status,
            DateTime effectiveDate, DateTime endDate, Long customCalendarId) throws ValidationException, DateRangeException, DBException {
        List<DateRange> drs = new ArrayList<>();
        ValidationException ex = validateJobStateData(effectiveDate, endDate, status, schedule);

        if (jobId != null && !jobStates.isEmpty()) {
            // insert a buffer state if the end date of the new schedule is before the first effective date of the old schedule
            JobStateBean first = jobStates.get(0);
            DateTime firstTime = first.getEffectiveDate();

            if (endDate.compareTo(firstTime.addMinutes(-1)) < 0) {
                DateTime firstEndDate = first.getEndDate();
                firstEndDate = firstEndDate == null ? END_OF_TIME : firstEndDate;
                JobStateBean precedingState = new JobStateBean();
                // The buffer runs from one minute before the new end date to one minute before the
                // first stored effective date. For a new state ending at 10:00 and a first stored
                // state at 12:00, it is DISABLED from 09:59 to 11:59 before overlaps are resolved.
                precedingState.setEffectiveDate(endDate.addMinutes(-1));
                precedingState.setEndDate(firstTime.addMinutes(-1));
                precedingState.setJobStatus(JobStatus.DISABLED);
                precedingState.setJobId(jobId);
                drs.add(new JobStateDateRange(precedingState));
            }
        }

        if (!ex.getMessages().isEmpty()) {
            throw ex;
        }

        for (JobStateBean jobState : jobStates) {
            drs.add(new JobStateDateRange(jobState));
        }

        // The ranges are sorted by start before getAdjustedDateRanges is called.
        Collections.sort(drs);
        JobStateBean bean = new JobStateBean();
        bean.setEffectiveDate(effectiveDate);
        bean.setEndDate(endDate);
        bean.setJobStatus(status);
        bean.setSchedule(schedule);
        bean.setCustomCalendarId(customCalendarId);
        DateRange newRange = new JobStateDateRange(bean);
        // Keys are the resulting ranges in order. A key that is still a JobStateDateRange is an
        // unchanged or new state; any other key is a trimmed piece, and its value is the
        // JobStateDateRange it was cut from.
        SortedMap<DateRange, DateRange> sortedRanges = newRange.getAdjustedDateRanges(drs, 1, TimeUnit.MINUTES);
        List<JobStateBean> retVal = new ArrayList<>();

        for (Map.Entry<DateRange, DateRange> entry : sortedRanges.entrySet()) {
            DateRange newDr = entry.getKey();

            if (newDr instanceof JobStateDateRange) {
                // Kept as the same bean object, so getOldVersusNewJobStates can recognise
                // unchanged stored states.
                retVal.add(((JobStateDateRange)newDr).mJobState);
            } else {
                DateRange dr = newDr;
                JobStateDateRange originating = (JobStateDateRange)entry.getValue();
                // A trimmed piece takes its schedule, status and calendar from the state it was
                // cut from, with the piece's own start and end. It is a new unsaved bean without a
                // job id.
                JobStateBean newJobState = new JobStateBean();
                newJobState.setEffectiveDate(dr.getStart());
                newJobState.setEndDate(dr.getEnd());
                newJobState.setSchedule(originating.mJobState.getSchedule());
                newJobState.setJobStatus(originating.mJobState.getJobStatus());
                newJobState.setCustomCalendarId(originating.mJobState.getCustomCalendarId());
                retVal.add(newJobState);
            }
        }

        retVal = handleMerging(retVal);
        return retVal;
    }

    /**
     * Collapses runs of consecutive states with equal schedule, status and custom calendar into
     * one state spanning the first start to the last end; null schedules and calendars compare
     * equal. ENABLED with pattern P from 10:00 to 11:00, followed by ENABLED with P from 11:01 to
     * 12:00, becomes one state from 10:00 to 12:00. It removes the first element of the passed
     * list, which getAdjustedStates builds fresh.
     */
    private List<JobStateBean> handleMerging(List<JobStateBean> retVal) {
        List<JobStateBean> handled = new ArrayList<>();
        JobStateBean last = retVal.remove(0);

        for (JobStateBean next : retVal) {
            // if the schedules are equal - combine, otherwise keep moving
            if (LangUtil.objsEquals(last.getSchedule(), next.getSchedule()) &&
                last.getJobStatus().equals(next.getJobStatus()) &&
                LangUtil.objsEquals(last.getCustomCalendarId(), next.getCustomCalendarId())) {
                // A new bean is built rather than changing last, so a stored state that takes part
                // in a merge is left as it is and replaced by the new bean.
                JobStateBean newBean = new JobStateBean();
                newBean.setEffectiveDate(last.getEffectiveDate());
                newBean.setEndDate(next.getEndDate());
                newBean.setSchedule(last.getSchedule());
                newBean.setJobStatus(last.getJobStatus());
                newBean.setCustomCalendarId(last.getCustomCalendarId());
                last = newBean;
            } else {
                handled.add(last);
                last = next;
            }
        }

        handled.add(last);
        return handled;
    }

    /**
     * Updates the job states for the {@link JobBean}
     */
    public JobBean modifyJobState(JobBean job, String schedule, JobStatus status, DateTime effectiveDate, DateTime endDate, Long customCalendarId)
            throws ValidationException, DBException, DateRangeException {
        job.readLock();
        // The basic date, status and schedule checks throw before the job-specific check runs, so
        // the second pass never sees null dates.
        ValidationException ex = validateJobStateData(effectiveDate, endDate, status, schedule);

        if (!ex.getMessages().isEmpty()) {
            throw ex;
        }

        ex = validateJobStateModify(job, effectiveDate, endDate, status, schedule);

        if (!ex.getMessages().isEmpty()) {
            throw ex;
        }

        Pair<List<JobStateBean>, List<JobStateBean>> jobStates = getOldVersusNewJobStates(job.getPrimaryKeyId(), schedule, status, effectiveDate, endDate, customCalendarId);

        if (LOGGER.isDebugEnabled()) {
            for (JobStateBean original : jobStates.getLeft()) {
                LOGGER.debug("original " + original);
            }

            for (JobStateBean newState : jobStates.getRight()) {
                LOGGER.debug("newState " + newState);
            }
        }

        // Only changed rows are touched: stale states are deleted, then new or trimmed states get
        // the job id and are inserted.
        for (JobStateBean old : jobStates.getLeft()) {
            old.delete();
        }

        for (JobStateBean newState : jobStates.getRight()) {
            newState.setJobId(job.getPrimaryKeyId());
            newState.persist();
        }

        String pattern = "Job [%s] was modified to have the schedule [%s] with state [%s] from [%4$tF %4$tT] to [%5$tF %5$tT] by user [%6$s].";
        Event modifyJobStateEvent = new Event(Category.JOB_CONFIG, Level.INFO, String.format(pattern, job.getNickname(), schedule, status.getDisplayName(), effectiveDate.getCalendar(), endDate.getCalendar(), ThreadContext.get().getRegisteredUser()));

        try {
            // For manual resubmissions the scheduled jobs of what the resubmissions came from must be cleared
            JobHistoryBean bean = getScheduledJobHistoryJobIdAndScheduledTime(job.getPrimaryKeyId(), effectiveDate);
            bean.readLock();

            // Removing a resubmission would leave its source pointing at a run that no longer
            // exists. Clearing RESUBMITTED_TO_ID frees the source, so resubmitJobHistory accepts
            // it again.
            if (Boolean.TRUE.equals(bean.getResubmission())) {
                ThreadContext.get().executeDML(CLEAR_RESUBMITTED_TO_DEF, bean.getPrimaryKeyId());
            }

            // The pending regular run at the new effective date is deleted whether or not it was a
            // resubmission. NoDataFoundException means there was none.
            bean.delete();
        } catch (NoDataFoundException e) {
            // ignore
        }

        getDispatcher().dispatchOnCommit(modifyJobStateEvent, job.getPrimaryKeyId());
        return job;
    }

    /**
     * The parameters are job id, scheduled time and the AD_HOC flag, which the caller passes as
     * false to find the regular scheduled run.
     */
    private static final ReadStmtDefinition SCHEDULED_JOB_HISTORY_DEF = new ReadStmtDefinition(SCHEDULED_JOB_HISTORY_SQL, new DBType[] {DBType.LONG, DBType.DATETIME, DBType.BOOLEAN}, JobHistoryBean.RETURN_TYPES);

    private JobHistoryBean getScheduledJobHistoryJobIdAndScheduledTime(Long jobId, DateTime effectiveDate) throws DBException {
        return JobHistoryBean.getSingleJobHistoryBean(SCHEDULED_JOB_HISTORY_DEF, jobId, effectiveDate, false);
    }

    /**
     * Clears the back-link on whichever history row resubmitted to the given id.
     */
    private static final WriteStmtDefinition CLEAR_RESUBMITTED_TO_DEF = new WriteStmtDefinition("update $px$JOB_HISTORY set " +
             JobHistoryBean.Columns.RESUBMITTED_TO_ID.name() + " = null where " +
             JobHistoryBean.Columns.RESUBMITTED_TO_ID.name() + " = ?", DBType.LONG);


//------------------------------------------------------------------------------
// Method Definitions
//------------------------------------------------------------------------------
    static final String RECOVERY_TYPE_CHANGED                    = "Recovery type was changed from [%s] to [%s]. ";

    /**
     * Fragments that deltaDetail appends to build one event detail string. Each ends with a space
     * so they can be joined directly.
     */
    static final String PICKUP_BUFFER_MINUTES_CHANGED            = "Pickup buffer minutes was changed from [%s] to [%s]. ";

    static final String JOB_CLASS_CHANGED                        = "Job class was changed from [%s] to [%s]. ";

    static final String NICKNAME_CHANGED                         = "Nickname was changed from [%s] to [%s]. ";

    static final String FIXED_HOSTS_MODIFIED                     = "Fixed host(s) have been %s - [%s]. ";

    static final String DEFINED_PARAMS_MODIFIED                  = "Defined parameter(s) have been %s - [%s]. ";

    static final String GLOBAL_PARAMS_MODIFIED                   = "Global parameter(s) have been %s - [%s]. ";


    static final String MIN_DURATION_CHANGED                     = "Min duration was changed from [%s] to [%s]. ";

    static final String MAX_DURATION_CHANGED                     = "Max duration was changed from [%s] to [%s]. ";

    static final String AUTO_RETRY_COUNT_CHANGED                 = "Automatic retry count was changed from [%s] to [%s]. ";

    static final String AUTO_RETRY_INTERVAL_CHANGED              = "Automatic retry interval minutes was changed from [%s] to [%s]. ";

    static final String AUTO_RETRY_INTERVAL_EXPONENT_CHANGED     = "Automatic retry interval exponential was changed from [%s] to [%s]. ";

    static final String CHAIN_ALL_CHANGED                        = "Chain all was changed from [%s] to [%s]. ";

    static final String HOST_PREFERENCE_CHANGED                  = "Host preference was changed from [%s] to [%s]. ";

    /**
     * These texts name the UI checkbox, and the API_ variants name the cascade flag; deleteJob
     * picks between them by apiCall.
     */
    static final String DELETE_JOB_NO_CASCADE_CONFLICTS_STILL_EXIST = "Job [%s] cannot be deleted without " +
            "\"Delete all active job configuration?\" checked " +
            "as it is still defined in conflicts. Remove the job from job conflict group definitions or select the " +
            "option specified to remove from any applicable conflict groups.";

    static final String DELETE_JOB_NO_CASCADE_ACTIVE_CHAINS_STILL_EXIST = "Job [%s] cannot be deleted without " +
            "\"Delete all active job configuration?\" checked " +
            "as it is still defined in active chain configurations. Remove the job from existing job chain definition(s), disable the job chain " +
            "definition(s) or select the option specified to delete the chain configurations that reference this job.";

    static final String API_DELETE_JOB_NO_CASCADE_CONFLICTS_STILL_EXIST = "Job [%s] cannot be deleted without cascade " +
            "set to true " +
            "as it is still defined in conflicts. Remove the job from job conflict group definitions or resubmit with " +
            "cascade set to true.";

    static final String API_DELETE_JOB_NO_CASCADE_ACTIVE_CHAINS_STILL_EXIST = "Job [%s] cannot be deleted without cascade " +
            "set to true " +
            "as it is still defined in active chain configurations. Remove the job from existing job chain definition(s), disable the job chain " +
            "definition(s) or or resubmit with cascade set to true.";

    /**
     * Used for both UI and API deletions.
     */
    static final String API_DELETE_JOB_CURRENTLY_ACTIVE = "Job [%s] is currently running or will begin running shortly and cannot be deleted at the moment. " +
            "You can disable the job to prevent further execution or try again later.";

    /**
     * @return newly added job
     */
    public JobBean addJob(NewJobDefinition def) throws ValidationException, DBException {
        // Attribute, state and parameter errors are gathered into one exception before anything is
        // built, so the caller sees every problem at once.
        ValidationException ex = validateJobCreate(def);
        List<JobConfigurationBean> configs = extractConfig(def, ex);

        if (!ex.getMessages().isEmpty()) {
            throw ex;
        }

        JobBean job = new JobBean();
        job.setNickname(def.getNickname());
        job.setJobClass(def.getJobClass());
        job.setFolder(normalizeFolder(def.getFolder()));
        job.setRecoveryType(def.getRecoveryType());
        job.setPickupBufferMinutes(def.getPickupBufferMinutes() == null ? null : def.getPickupBufferMinutes().longValue());
        // The retry count, interval and exponential flag are unboxed without null checks, so the
        // definition must supply them.
        job.setFailureRetries(def.getAutoRetryCount().longValue());
        job.setFailureRetryInterval(def.getAutoRetryInterval().longValue());
        // The exponential flag is stored as exponent 2 when on and 0 when off. deltaDetail reads
        // it back by testing for 2.
        job.setFailureRetryExponent(def.getAutoRetryIntervalExponential().booleanValue() ? 2L : 0L);
        job.setChainAll(def.isChainAll());
        job.setHostPreference(def.isHostPreference());
        job.setAutoInterrupt(def.isAutoInterrupt());

        JobStateBean jobState  = new JobStateBean();
        jobState.setEffectiveDate(def.getEffectiveDate());
        jobState.setEndDate(def.getEndDate());
        jobState.setJobStatus(def.getStatus());
        jobState.setSchedule(def.getSchedule());
        jobState.setCustomCalendarId(def.getCustomCalendarId());
        job.addJobStateBeanChildByJobId(jobState);

        // add a disabled job state after the scheduled job state
        if (!def.getEndDate().equals(END_OF_TIME)) {
            // A definition ending at END_OF_TIME needs no trailing state. Otherwise a DISABLED
            // state starts one minute after the end date, so a job ending at 18:00 is disabled
            // from 18:01 onward.
            JobStateBean afterwardsState  = new JobStateBean();
            afterwardsState.setJobStatus(JobStatus.DISABLED);
            afterwardsState.setEffectiveDate(def.getEndDate().addMinutes(1));
            afterwardsState.setEndDate(END_OF_TIME);
            job.addJobStateBeanChildByJobId(afterwardsState);
        }

        // Clears the host and configuration children on the new bean, then fills them from the
        // definition.
        setConfigAndHosts(def, configs, job);

        job.setMinExecutionDuration(def.getMinDuration());
        job.setMaxExecutionDuration(def.getMaxDuration());
        job.persist();

        Event newJobEvent = new Event(Category.JOB_CONFIG, Level.INFO, String.format("New job [%s] configured by user [%s].",
                    job.getNickname(), ThreadContext.get().getRegisteredUser()));
        newJobEvent.addDetail(def.eventToString());
        getDispatcher().dispatchOnCommit(newJobEvent, job.getPrimaryKeyId());
        return job;
    }

    /**
     * Produces the readable change list for a modify event by comparing the stored job with the
     * incoming definition field by field; an unchanged job yields an empty string. List fields are
     * compared with removeAll, so old hosts [h1, h2] against new hosts [h2, h3] give 'removed -
     * [h1]' and 'added - [h3]'.
     */
    String deltaDetail(JobBean existingJob, ExistingJobDefinition def) throws DBException {
        StringBuilder sb = new StringBuilder();

        if (!existingJob.getNickname().equals(def.getNickname())) {
            sb.append(String.format(NICKNAME_CHANGED, existingJob.getNickname(), def.getNickname()));
        }

        if (!existingJob.getJobClass().equals(def.getJobClass())) {
            sb.append(String.format(JOB_CLASS_CHANGED, existingJob.getJobClass(), def.getJobClass()));
        }

        Long bufferMins = (def.getPickupBufferMinutes() == null ? null : def.getPickupBufferMinutes().longValue());

        if (!existingJob.getPickupBufferMinutes().equals(bufferMins)) {
            sb.append(String.format(PICKUP_BUFFER_MINUTES_CHANGED, existingJob.getPickupBufferMinutes(),
                                                                    bufferMins));
        }

        if (!existingJob.getRecoveryType().equals(def.getRecoveryType())) {
            sb.append(String.format(RECOVERY_TYPE_CHANGED, existingJob.getRecoveryType(), def.getRecoveryType()));
        }

        List<String> hosts = new ArrayList<>();

        for (JobRunningHostBean hostBean : JobRunningHostBean.getJobRunningHostBeanRowsByJob(existingJob, JobRunningHostBean.Columns.JOB_RUNNING_HOST_ID.asc())) {
            hosts.add(hostBean.getRunningHost());
        }

        // List equality depends on order, so a reordering alone enters this block but produces no
        // removed or added text.
        if (!hosts.equals(def.getFixedHosts())) {
            List<String> newHosts = new ArrayList<>(def.getFixedHosts());
            List<String> oldHosts = new ArrayList<>(hosts);

            oldHosts.removeAll(def.getFixedHosts());
            newHosts.removeAll(hosts);

            if (!oldHosts.isEmpty()) {
                StringBuilder hostsList = new StringBuilder();

                for (String host : oldHosts) {
                    hostsList.append(host);
                    hostsList.append(", ");
                }

                // Trims the final ', ' separator; the list is non-empty here.
                hostsList.setLength(hostsList.length() - 2);
                sb.append(String.format(FIXED_HOSTS_MODIFIED, "removed", hostsList));
            }

            if (!newHosts.isEmpty()) {
                StringBuilder hostsList = new StringBuilder();

                for (String host : newHosts) {
                    hostsList.append(host);
                    hostsList.append(", ");
                }

                hostsList.setLength(hostsList.length() - 2);
                sb.append(String.format(FIXED_HOSTS_MODIFIED, "added", hostsList));
            }
        }

        List<JobParameter> params = new ArrayList<>();

        // Stored parameters are rebuilt as JobParameter values so they can be compared with the
        // incoming ones through JobParameter equality.
        for (JobConfigurationBean bean : existingJob.getJobConfigurationBeanChildrenByJobId()) {
            params.add(new JobParameter(bean.getParameterName(), Type.fromClassName(bean.getParameterType()), bean.getValue()));
        }

        List<JobParameter> newParamsList = new ArrayList<>(Arrays.asList(def.getJobParameters()));

        if (!params.equals(Arrays.asList(def.getJobParameters()))) {
            List<JobParameter> oldParams = new ArrayList<>(params);
            List<JobParameter> newParams = new ArrayList<>(newParamsList);

            oldParams.removeAll(newParamsList);
            newParams.removeAll(params);

            if (!oldParams.isEmpty()) {
                StringBuilder paramsList = new StringBuilder();

                for (JobParameter param : oldParams) {
                    paramsList.append(param);
                    paramsList.append(", ");
                }

                paramsList.setLength(paramsList.length() - 2);
                sb.append(String.format(DEFINED_PARAMS_MODIFIED, "removed", paramsList));
            }

            if (!newParams.isEmpty()) {
                StringBuilder paramsList = new StringBuilder();

                for (JobParameter param : newParams) {
                    paramsList.append(param);
                    paramsList.append(", ");
                }

                paramsList.setLength(paramsList.length() - 2);
                sb.append(String.format(DEFINED_PARAMS_MODIFIED, "added", paramsList));
            }
        }

        if (!LangUtil.objsEquals(existingJob.getMinExecutionDuration(), def.getMinDuration())) {
            sb.append(String.format(MIN_DURATION_CHANGED, existingJob.getMinExecutionDuration(), def.getMinDuration()));
        }

        if (!LangUtil.objsEquals(existingJob.getMaxExecutionDuration(), def.getMaxDuration())) {
            sb.append(String.format(MAX_DURATION_CHANGED, existingJob.getMaxExecutionDuration(), def.getMaxDuration()));
        }

        // Stored counts are Longs and the definition holds Integers, so both are compared as ints;
        // a Long never equals an Integer.
        if (!LangUtil.objsEquals(existingJob.getFailureRetries().intValue(), def.getAutoRetryCount())) {
            sb.append(String.format(AUTO_RETRY_COUNT_CHANGED, existingJob.getFailureRetries(), def.getAutoRetryCount()));
        }

        if (!LangUtil.objsEquals(existingJob.getFailureRetryInterval().intValue(), def.getAutoRetryInterval())) {
            sb.append(String.format(AUTO_RETRY_INTERVAL_CHANGED, existingJob.getFailureRetryInterval(), def.getAutoRetryInterval()));
        }

        // Exponent 2 reads as exponential on and anything else as off, matching how addJob and
        // modifyJob store the flag.
        if (!LangUtil.objsEquals(existingJob.getFailureRetryExponent().intValue() == 2, def.getAutoRetryIntervalExponential())) {
            sb.append(String.format(AUTO_RETRY_INTERVAL_EXPONENT_CHANGED, existingJob.getFailureRetryExponent().intValue() == 2, def.getAutoRetryIntervalExponential()));

        }

        if (!LangUtil.objsEquals(existingJob.getChainAll(), def.isChainAll())) {
            sb.append(String.format(CHAIN_ALL_CHANGED, existingJob.getChainAll(), def.isChainAll()));
        }

        if (!LangUtil.objsEquals(existingJob.getHostPreference(), def.isHostPreference())) {
            sb.append(String.format(HOST_PREFERENCE_CHANGED, existingJob.getHostPreference(), def.isHostPreference()));
        }

        return sb.toString();
    }

    /**
     * Creation checks the initial state's dates, status and schedule as well as the job
     * attributes. Updates check attributes only.
     */
    protected ValidationException validateJobCreate(NewJobDefinition def) throws DBException {
        ValidationException ex = validateJobStateData(def.getEffectiveDate(), def.getEndDate(), def.getStatus(), def.getSchedule());
        validateJobAttributes(def, ex);
        return ex;
    }

    /**
     * Oracle and H2 form: clears CHAINED_FROM_ID on any history row chained from one of this job's
     * runs, using a correlated EXISTS.
     */
    private static final WriteStmtDefinition UPDATE_CHAINED_TO_DEF_ORACLE_H2 = new WriteStmtDefinition("update $px$JOB_HISTORY jh " +
            "set jh.CHAINED_FROM_ID = null where exists " +
            "(select null from $px$JOB_HISTORY jh2 " +
            "where jh2.JOB_ID = ? " +
            "and jh2.JOB_HISTORY_ID = jh.CHAINED_FROM_ID)",
            "jh",
            DBType.LONG);


    /**
     * PostgreSQL form. PostgreSQL does not allow a table-qualified column in SET, so
     * CHAINED_FROM_ID is written without the alias.
     */
    static final WriteStmtDefinition UPDATE_CHAINED_TO_DEF_POSTGRES = new WriteStmtDefinition("update $px$JOB_HISTORY jh " +
            "set CHAINED_FROM_ID = null where exists " +
            "(select null from $px$JOB_HISTORY jh2 " +
            "where jh2.JOB_ID = ? " +
            "and jh2.JOB_HISTORY_ID = jh.CHAINED_FROM_ID)",
            DBType.LONG);

    /**
     * SQL Server form, which names the alias after UPDATE and introduces the table in FROM.
     */
    private static final WriteStmtDefinition UPDATE_CHAINED_TO_DEF_SQL_SERVER = new WriteStmtDefinition("update jh " +
            "set jh.CHAINED_FROM_ID = null from $px$JOB_HISTORY jh where exists " +
            "(select null from $px$JOB_HISTORY jh2 " +
            "where jh2.JOB_ID = ? " +
            "and jh2.JOB_HISTORY_ID = jh.CHAINED_FROM_ID)",
            DBType.LONG);

    /**
     * Fallback form using UPDATE with an inner join, for any database that none of the checks in
     * deleteJob match.
     */
    private static final WriteStmtDefinition UPDATE_CHAINED_TO_DEF = new WriteStmtDefinition("update $px$JOB_HISTORY jh " +
             "inner join $px$JOB_HISTORY as jh2 " +
             "on jh.JOB_HISTORY_ID = jh2.CHAINED_FROM_ID" +
             " set jh2.CHAINED_FROM_ID = null " +
             "where jh.JOB_ID = ?",
             "jh",
             DBType.LONG);

    /**
     * The per-job deletes of history child tables select their rows through the job's JOB_HISTORY
     * ids, so they must run before DELETE_JOB_HISTORY_FOR_JOB removes those ids.
     */
    private static final WriteStmtDefinition DELETE_JOB_HISTORY_ERROR_FOR_JOB = new WriteStmtDefinition("delete from $px$JOB_HISTORY_ERROR where " +
             "JOB_HISTORY_ID in (select " +
             "JOB_HISTORY_ID from $px$JOB_HISTORY where " +
             "JOB_ID = ?)",
             DBType.LONG);

    private static final WriteStmtDefinition DELETE_JOB_HISTORY_CHAIN_FOR_JOB = new WriteStmtDefinition("delete from $px$JOB_HISTORY_CHAIN where " +
             "JOB_HISTORY_ID in (select " +
             "JOB_HISTORY_ID from $px$JOB_HISTORY where " +
             "JOB_ID = ?)",
             DBType.LONG);

    private static final WriteStmtDefinition DELETE_JOB_HISTORY_RESULT_FOR_JOB = new WriteStmtDefinition("delete from $px$JOB_HISTORY_RESULT where " +
             "JOB_HISTORY_ID in (select " +
             "JOB_HISTORY_ID from $px$JOB_HISTORY where " +
             "JOB_ID = ?)",
             DBType.LONG);

    private static final WriteStmtDefinition DELETE_JOB_HISTORY_CONFIG_FOR_JOB = new WriteStmtDefinition("delete from $px$JOB_HISTORY_CONFIG where " +
             "JOB_ID = ?",
             DBType.LONG);

    private static final WriteStmtDefinition DELETE_JOB_HISTORY_INTERRUPT_FOR_JOB = new WriteStmtDefinition("delete from $px$JOB_HISTORY_INTERRUPT where " +
            "JOB_HISTORY_ID in (select " +
            "JOB_HISTORY_ID from $px$JOB_HISTORY where " +
            "JOB_ID = ?)",
            DBType.LONG);

    private static final WriteStmtDefinition DELETE_JOB_HISTORY_FOR_JOB = new WriteStmtDefinition("delete from $px$JOB_HISTORY where " +
             "JOB_ID = ?",
             DBType.LONG);

    private static final WriteStmtDefinition DELETE_JOB_STATE_FOR_JOB = new WriteStmtDefinition("delete from $px$JOB_STATE where " +
             "JOB_ID = ?",
             DBType.LONG);

    /**
     * Deletes the job and all of its related data.
     * @throws ValidationException if the job is active, or if {@code cascade} is false and the job is still referenced somewhere else
     */
    public void deleteJob(ExistingJobDefinition def, boolean cascade, boolean apiCall) throws DBException, ValidationException {
        // load the job at the given revision
        JobBean job;

        // If no row matches this id and revision, the job is reported as no longer existing.
        try {
            job = JobBean.getJobBeanByPrimaryKeyAndRevision(def.getJobId(),
                                                    new Revision("JOB", def.getRevision()));
        } catch (NoDataFoundException nde) {
            throw new ValidationException("Job no longer exists.");
        }

        AbstractJobRunnable.lockSpawnSemaphore();
        ValidationException ex = new ValidationException();

        // A running or soon-starting run blocks deletion even with cascade.
        if (hasActiveJobHistory(job)) {
            ex.add(String.format(API_DELETE_JOB_CURRENTLY_ACTIVE, job.getNickname()));
        }

        // Without cascade, membership in a conflict group on either side adds an error, and so
        // does any enabled chain where the job is the source or the target. Disabled chains do not
        // block.
        if (!cascade) {
            if (!job.getJobConflictConfigBeanChildrenByPriorityJobId().isEmpty() || !job.getJobConflictConfigBeanChildrenByYieldingJobId().isEmpty()) {
                ex.add(String.format((apiCall ? API_DELETE_JOB_NO_CASCADE_CONFLICTS_STILL_EXIST : DELETE_JOB_NO_CASCADE_CONFLICTS_STILL_EXIST), job.getNickname()));
            }

            boolean chainActive = false;
            List<JobChainBean> allJobChains = new ArrayList<>();
            allJobChains.addAll(job.getJobChainBeanChildrenByChainedToJobId());
            allJobChains.addAll(job.getJobChainBeanChildrenBySourceJobId());

            for (JobChainBean jobChainConfig : allJobChains) {
                boolean isChainingEnabled = jobChainConfig.getChainingEnabled();
                chainActive |= isChainingEnabled;
            }

            if (chainActive) {
                ex.add(String.format((apiCall ? API_DELETE_JOB_NO_CASCADE_ACTIVE_CHAINS_STILL_EXIST : DELETE_JOB_NO_CASCADE_ACTIVE_CHAINS_STILL_EXIST), job.getNickname()));
            }
        }

        if (!ex.getMessages().isEmpty()) {
            throw ex;
        }

        Connection conn = ThreadContext.get();
        Database db = conn.getDatabase();

        // The dialect is picked by database class: Oracle 10 and H2 by exact class, SQL Server
        // including subclasses, PostgreSQL by exact class, and any other database gets the join
        // form. Chain links pointing at this job's runs, which may sit on other jobs' rows, are
        // cleared before those runs are deleted.
        if (db.getClass().equals(Oracle10Database.class) || db.getClass().equals(H2Database.class)) {
            conn.executeDML(UPDATE_CHAINED_TO_DEF_ORACLE_H2, def.getJobId());
        } else if (db instanceof SQLServerDatabase) {
            conn.executeDML(UPDATE_CHAINED_TO_DEF_SQL_SERVER, def.getJobId());
        } else if (db.getClass().equals(PostgreSQLDatabase.class)) {
            conn.executeDML(UPDATE_CHAINED_TO_DEF_POSTGRES, def.getJobId());
        } else {
            conn.executeDML(UPDATE_CHAINED_TO_DEF, def.getJobId());
        }

        // Children go first, then JOB_HISTORY, then JOB_STATE, so no remaining row refers to a
        // deleted one when the job itself is deleted.
        conn.executeDML(DELETE_JOB_HISTORY_CHAIN_FOR_JOB, def.getJobId());
        conn.executeDML(DELETE_JOB_HISTORY_INTERRUPT_FOR_JOB, def.getJobId());
        conn.executeDML(DELETE_JOB_HISTORY_RESULT_FOR_JOB, def.getJobId());
        conn.executeDML(DELETE_JOB_HISTORY_ERROR_FOR_JOB, def.getJobId());
        conn.executeDML(DELETE_JOB_HISTORY_CONFIG_FOR_JOB, def.getJobId());
        conn.executeDML(DELETE_JOB_HISTORY_FOR_JOB, def.getJobId());
        conn.executeDML(DELETE_JOB_STATE_FOR_JOB, def.getJobId());

        job.delete(true);

        String msg = String.format("Job [%s] deleted by user [%s] %s cascade.", job.getNickname(), conn.getRegisteredUser(), (cascade ? "with" : "without"));
        Event newJobEvent = new Event(Category.JOB_CONFIG, Level.INFO, msg);
        getDispatcher().dispatchOnCommit(newJobEvent, job.getPrimaryKeyId());
    }

    /**
     * Counts runs that are RUNNING at any time, or READY at one of two scheduled minutes.
     */
    private static final ReadStmtDefinition FIND_RECENTLY_ACTIVE_JOBS = new ReadStmtDefinition(
        "select count(1) from $px$JOB_HISTORY where JOB_ID = ? and " +
            "(STATUS = ? or (STATUS = ? and " +
            "SCHEDULED_TIME in (?, ?) ))",
        new DBType[] {DBType.LONG, DBType.STRING, DBType.STRING, DBType.DATETIME, DBType.DATETIME},
        new DBType[] {DBType.LONG});

    /**
     * A job counts as active when a run is RUNNING, or READY for the current minute, or READY for
     * the next minute once the next polling pass would already fall into it. The polling interval
     * comes from jobSleepTimeSeconds and defaults to 20 when the parameter cannot be read.
     */
    private boolean hasActiveJobHistory(JobBean job) throws DBException {
        int sleepSeconds;

        try {
            sleepSeconds = Parameters.get().getSingle(Integer.class, "jobSleepTimeSeconds");
        } catch (ParameterException e) {
            sleepSeconds = 20;
        }

        DateTime thisScheduledTime = getCurrentTime();
        DateTime verySoonScheduledTime;

        // With a 20-second sleep at 10:05:10, now plus sleep is 10:05:30, which is still 10:05, so
        // both times are 10:05. At 10:05:45 it is 10:06:05, so READY runs at 10:06 also count.
        if (new DateTime().addSeconds(sleepSeconds).clearSeconds().equals(thisScheduledTime)) {
            verySoonScheduledTime = thisScheduledTime;
        } else {
            verySoonScheduledTime = thisScheduledTime.addMinutes(1);
        }

        Row row = ThreadContext.get().getSingleRow(FIND_RECENTLY_ACTIVE_JOBS, job.getPrimaryKeyId(),
                JobHistoryBean.Status.RUNNING.name(), JobHistoryBean.Status.READY.name(), thisScheduledTime, verySoonScheduledTime);
        Long count = row.getLong(0);
        return count != null && count > 0L;
    }

    /**
     *
     * @return modified {@link JobBean}
     */
    public JobBean modifyJob(ExistingJobDefinition def) throws ValidationException, DBException {
        // Validation, including the parameter checks against the new class, happens before the job
        // is loaded, so invalid input fails without touching the stored job.
        ValidationException ex = validateJobUpdate(def);
        List<JobConfigurationBean> configs = extractConfig(def, ex);

        if (!ex.getMessages().isEmpty()) {
            throw ex;
        }

        // load the job at the given revision
        JobBean job;

        try {
            job = JobBean.getJobBeanByPrimaryKeyAndRevision(def.getJobId(),
                                                    new Revision("JOB", def.getRevision()));
        } catch (NoDataFoundException nde) {
            throw new ValidationException("Job no longer exists.");
        }

        // Computed before any setter runs, because it compares the stored values with the
        // definition.
        String detail = deltaDetail(job, def);

        job.setNickname(def.getNickname());
        job.setJobClass(def.getJobClass());
        job.setFolder(normalizeFolder(def.getFolder()));
        job.setRecoveryType(def.getRecoveryType());
        job.setPickupBufferMinutes(def.getPickupBufferMinutes() == null ? null : def.getPickupBufferMinutes().longValue());
        job.setChainAll(def.isChainAll());
        job.setHostPreference(def.isHostPreference());
        job.setFailureRetries(def.getAutoRetryCount().longValue());
        job.setFailureRetryInterval(def.getAutoRetryInterval().longValue());
        job.setFailureRetryExponent(def.getAutoRetryIntervalExponential().booleanValue() ? 2L : 0L);

        // Hosts and parameter children are cleared and rebuilt from the definition on every
        // modify.
        setConfigAndHosts(def, configs, job);

        job.setMinExecutionDuration(def.getMinDuration());
        job.setMaxExecutionDuration(def.getMaxDuration());
        job.setAutoInterrupt(def.isAutoInterrupt());

        job.persist();
        Event newJobEvent = new Event(Category.JOB_CONFIG, Level.INFO, String.format("Job [%s] modified by user [%s].",
                    def.getNickname(), ThreadContext.get().getRegisteredUser()));
        newJobEvent.addDetail(detail);
        getDispatcher().dispatchOnCommit(newJobEvent, job.getPrimaryKeyId());
        return job;
    }

    /**
     * Normalizes each entry into a new array of the same length. Null input returns null.
     */
    public String[] normalizeFolders(String[] folders) {
        if (folders == null) {
            return null;
        }

        String[] result = new String[folders.length];

        for (int i = 0; i < folders.length; i++) {
            result[i] = normalizeFolder(folders[i]);
        }

        return result;
    }

    /**
     * Trims the folder name, converts each whitespace character to a space, converts runs of slashes and backslashes
     * to a single forward slash, removes a leading and a trailing slash
     */
    protected String normalizeFolder(String folder) {
        if (folder != null) {
            // Slashes are collapsed before whitespace is converted. ' /a\b//c/ ' trims to
            // '/a\b//c/', becomes '/a/b/c/' and ends as 'a/b/c'. Stripping one leading and one
            // trailing slash suffices because runs were already collapsed.
            folder = folder.trim().replaceAll("[/\\\\]+", "/").replaceAll("\\s", " ");

            if (folder.startsWith("/")) {
                folder = folder.substring(1);
            }

            if (folder.endsWith("/")) {
                folder = folder.substring(0, folder.length() - 1);
            }
        }

        return folder;
    }

    /**
     * Updates re-check attributes only; schedule changes go through modifyJobState.
     */
    protected ValidationException validateJobUpdate(ExistingJobDefinition def) throws DBException {
        ValidationException ex = new ValidationException();
        validateJobAttributes(def, ex);
        return ex;
    }

    /**
     * Clears the job's host and configuration children, then adds one host child per fixed host.
     * Configurations are set only when the list is non-empty, so an empty parameter list leaves
     * them cleared.
     */
    private void setConfigAndHosts(AbstractJobDefinition def, List<JobConfigurationBean> configs, JobBean job) throws DBException {
        job.clearJobRunningHostBeanChildrenByJobId();
        job.clearJobConfigurationBeanChildrenByJobId();

        if (def.getFixedHosts() != null) {
            for (String host : def.getFixedHosts()) {
                JobRunningHostBean hostBean = new JobRunningHostBean();
                hostBean.setRunningHost(host);
                job.addJobRunningHostBeanChildByJobId(hostBean);
            }
        }

        if (!configs.isEmpty()) {
            job.setJobConfigurationBeanChildrenByJobId(configs);
        }
    }

    /**
     * Turns the definition's parameters into unsaved configuration beans and validates them
     * against the job class with save-time rules, adding problems to ex instead of throwing. A
     * null parameter array is replaced on the definition by an empty one, which deltaDetail's
     * Arrays.asList call then relies on.
     */
    List<JobConfigurationBean> extractConfig(AbstractJobDefinition def, ValidationException ex) {
        List<JobConfigurationBean> configs = new ArrayList<>();

        if (def.getJobParameters() == null) {
            def.setJobParameters(new JobParameter[0]);
        }

        for (JobParameter jobParam : def.getJobParameters()) {
            JobConfigurationBean configBean = new JobConfigurationBean();
            configBean.setParameterName(jobParam.getName());
            configBean.setParameterType((jobParam.getType() == null) ? null : jobParam.getType().getBackingType().getName());
            configBean.setValue(jobParam.getValue());
            configs.add(configBean);
        }

        String jobClass = def.getJobClass();
        validateJobConfig(ex, configs, jobClass, ParameterValidation.ON_SAVE);
        return configs;
    }

    /**
     * Validates configurations against a loadable job class, else against its metadata, else calls
     * forName so the loading failure is caught. Each failure is added to ex as a message instead
     * of propagating.
     */
    private void validateJobConfig(ValidationException ex, List<JobConfigurationBean> configs, String jobClass, ParameterValidation validation) {
        try {
            Class<SchedulableJob> clazz = tryClassLoad(jobClass);
            JobMetadata metadata = null;

            if (clazz == null) {
                metadata = loadMetadata(jobClass);
            }

            if (clazz != null) {
                JobConfig config = new JobConfig();
                SchedulableJob instance = resolveInstance(ex, clazz);

                // The instance is used only when resolveInstance added no message; otherwise the
                // locator failure message is reported on its own.
                if (ex.getMessages().isEmpty()) {
                    config.setConfigsForMetadata(configs, Collections.<JobHistoryConfigBean>emptyList(), instance, validation);
                }
            } else if (metadata != null) {
                JobConfig config = new JobConfig();
                config.setConfigsForMetadata(configs, Collections.<JobHistoryConfigBean>emptyList(), metadata, validation);
            } else {
                ClassUtil.forName(jobClass);
            }
        } catch (ValidationException customValidationEx) {
            LOGGER.warn("Job validation exception encountered", customValidationEx);
            for (String msg : customValidationEx.getMessages()) {
                ex.add(msg);
            }
        } catch (Exception e) {
            LOGGER.warn("Job config extraction exception encountered", e);
            // An exception without a message is reported by its class name, so ex never receives a
            // null entry.
            ex.add((e.getMessage() == null) ? e.getClass().getName() + " - no message" : e.getMessage());
        }
    }

    /**
     * Prefers the component locator for classes it manages; a failure there is recorded in ex and
     * null is returned. Other classes are created through the no-arg constructor, whose errors
     * propagate.
     */
    private SchedulableJob resolveInstance(ValidationException ex, Class<SchedulableJob> clazz)
            throws InstantiationException, IllegalAccessException, ValidationException {
        SchedulableJob instance = null;

        if ((Constant.getComponentLocator() != null) && Constant.getComponentLocator().isJobComponent(clazz)) {
            try {
                instance = Constant.getComponentLocator().buildBean(clazz);
            } catch (Exception e) {
                LOGGER.warn("Could not retrieve an instance of %s from the Dependency Injection service.", e);
                ex.add(String.format("Could not retrieve an instance of %s from the Dependency Injection service. %s", clazz.getName(), e.getMessage()));
            }
        } else {
            instance = clazz.newInstance();
        }

        return instance;
    }

    /**
     * Returns the class only if the name is non-empty, the class loads and it implements
     * SchedulableJob. Loading failures, including linkage and native-library errors, yield null.
     */
    private Class<SchedulableJob> tryClassLoad(String jobClass) {
        Class<?> clazz = null;

        try {
            if (!StringUtil.isEmpty(jobClass)) {
                clazz = ClassUtil.forName(jobClass);
            }
            if ((clazz != null) && !SchedulableJob.class.isAssignableFrom(clazz)) {
                clazz = null;
            }
        } catch (ClassNotFoundException | NoClassDefFoundError | UnsatisfiedLinkError e) {
            // no class
        }

        return (Class<SchedulableJob>)clazz;
    }

    /**
     * @return the validation errors found
     */
    public ValidationException validateJobStateModify(JobBean job, DateTime effectiveDate, DateTime endDate, JobStatus status, String schedule) throws DBException {
        return validateJobStateData(effectiveDate, endDate, status, schedule);
    }

    /**
     * Collects every state problem instead of stopping at the first: mandatory fields, a schedule
     * only with ENABLED, schedule syntax, no past dates, an end date not before the effective
     * date, and both dates on whole minutes. Equal effective and end dates are accepted, which
     * one-time schedules rely on.
     */
    public ValidationException validateJobStateData(DateTime effectiveDate, DateTime endDate, JobStatus status, String schedule) {
        ValidationException e = new ValidationException();

        e.validateMandatoryValue("Effective Date", effectiveDate);
        e.validateMandatoryValue("End Date", endDate);
        e.validateMandatoryValue("Status", status);

        if ((status != null) && JobStatus.ENABLED.equals(status) && StringUtil.isEmpty(schedule)) {
            e.add(SCHEDULE_MANDATORY_FOR_ENABLED_STATE);
        }

        if ((status != null) && !JobStatus.ENABLED.equals(status) && !StringUtil.isEmpty(schedule)) {
            e.add(String.format(SCHEDULE_ONLY_ON_ENABLED_JOBS, status));
        }

        if (!StringUtil.isEmpty(schedule)) {

            // A ';' separated schedule is several cron patterns; each part is parsed on its own,
            // and each bad part adds a message quoting the whole schedule. @recur patterns are
            // checked against the effective and end dates and may not be combined with ';'.
            if (Cron.containsDelimiter(schedule) && Recur.isRecurPattern(schedule)) {
                e.add("Recurrence (@recur) patterns cannot be used in delimited scheduling expressions.");
            } else if (Recur.isRecurPattern(schedule)) {
                try {
                    new Recur(schedule, effectiveDate, endDate, null);
                } catch (IllegalArgumentException ex) {
                    e.add(ex.getMessage());
                }
            } else if (Cron.containsDelimiter(schedule)) {
                for (String sched : schedule.split(";")) {
                    try {
                        new Cron(sched, null, null);
                    } catch (Exception ex) {
                        String msg = String.format(INVALID_CRON_PATTERN, schedule, ex.getMessage());
                        e.add(msg);
                    }
                }
            } else {
                try {
                    new Cron(schedule, null, null);
                } catch (Exception ex) {
                    String msg = String.format(INVALID_CRON_PATTERN, schedule, ex.getMessage());
                    e.add(msg);
                }
            }
        }

        // The comparison uses the current time with seconds, so an effective date at the current
        // minute already counts as past once that minute has started.
        DateTime now = new DateTime();

        if (effectiveDate != null && effectiveDate.compareTo(now) < 0) {
            e.add(String.format(EFFECTIVE_DATE_MUST_BE_FUTURE, effectiveDate.getCalendar()));
        }

        if (endDate != null && endDate.compareTo(now) < 0) {
            e.add(String.format(END_DATE_MUST_BE_FUTURE, endDate.getCalendar()));
        }

        if (endDate != null && effectiveDate != null && endDate.compareTo(effectiveDate) < 0) {
            e.add(String.format(END_DATE_MUST_BE_AFTER_EFFECTIVE_DATE, endDate.getCalendar(), effectiveDate.getCalendar()));
        }

        // An effective time such as 10:05:30 differs from its cleared form 10:05:00 and is
        // rejected.
        if (effectiveDate != null && !effectiveDate.clearSeconds().equals(effectiveDate)) {
            e.add(String.format(ONLY_MINUTE_PRECISION, "Effective Date", effectiveDate.getCalendar()));
        }

        if (endDate != null && !endDate.clearSeconds().equals(endDate)) {
            e.add(String.format(ONLY_MINUTE_PRECISION, "End Date", endDate.getCalendar()));
        }

        return e;
    }

    /**
     * Adds attribute problems to e: a unique nickname, mandatory fields, a positive pickup buffer,
     * a loadable job class or metadata, named and typed parameters, distinct fixed hosts,
     * parseable durations with min below max, auto-interrupt rules and consistent auto-retry
     * settings.
     */
    public void validateJobAttributes(AbstractJobDefinition def, ValidationException e) throws DBException {
        // The uniqueness lookup runs only when a nickname was given. A match on another job id is
        // a conflict, and a match on this job's own id is allowed.
        if (e.validateMandatoryValue("Nickname", def.getNickname())) {
            try {
                JobBean existing = JobBean.getJobBeanByNickname(def.getNickname());

                if (existing != null && !existing.getPrimaryKeyId().equals(def.getJobId())) {
                    e.add("The nickname specified is already in use.");
                }
            } catch (NoDataFoundException e1) {
                // nickname not in use
            }
        }

        e.validateMandatoryValue("Recovery Type", def.getRecoveryType());
        e.validateMandatoryValue("Pickup Buffer Minutes", def.getPickupBufferMinutes());
        e.validateMandatoryValue("Job Class", def.getJobClass());

        if ((def.getPickupBufferMinutes() != null) && (def.getPickupBufferMinutes().intValue() <= 0)) {
            e.add(String.format(PICKUP_BUFFER_MINUTES_GREATER_THAN_ZERO, def.getPickupBufferMinutes()));
        }

        // Errors added by validateJobValues are counted, so the auto-interrupt check can stay
        // silent when the class itself is bad and its error is already reported.
        int errorCountBeforeJobs = e.getMessages().size();
        validateJobValues(def.getJobClass(), e, true, true);
        boolean hasJobClassErrors = e.getMessages().size() > errorCountBeforeJobs;

        if (def.getJobParameters() != null) {
            for (JobParameter p : def.getJobParameters()) {
                e.validateMandatoryValue("Parameter Name", p.getName());
                e.validateMandatoryValue("Parameter Type", p.getType());
            }
        }

        if ((def.getFixedHosts() != null) && !def.getFixedHosts().isEmpty()) {
            // A set smaller than the list means duplicates: [h1, h1, h2] gives a set of 2 against
            // 3 entries.
            Set<String> fixedHosts = new HashSet<>(def.getFixedHosts());

            if (fixedHosts.size() != def.getFixedHosts().size()) {
                e.add(String.format(DUPLICATE_FIXED_HOST_PROVIDED, def.getFixedHosts()));
            }
        }

        Long minDuration = null;
        Long maxDuration = null;

        if (def.getMinDuration() != null) {
            try {
                minDuration = durationOf(def.getMinDuration());
            } catch (ValidationException e1) {
                e.add(e1.getMessage());
            }
        }

        if (def.getMaxDuration() != null) {
            try {
                maxDuration = durationOf(def.getMaxDuration());
            } catch (ValidationException e1) {
                e.add(e1.getMessage());
            }
        }

        // Durations are compared in milliseconds, so '60s' and '1m' are equal and rejected
        // together.
        if ((minDuration != null) && (maxDuration != null) && (minDuration.compareTo(maxDuration) >= 0)) {
            e.add(MIN_DURATION_MAY_NOT_BE_EQUAL_TO_OR_GREATER_THAN_MAX_DURATION);
        }

        boolean isInterruptable = isInterruptable(def.getJobClass(), null);

        if (!hasJobClassErrors && def.isAutoInterrupt() && !isInterruptable) {
            e.add(AUTO_INTERRUPT_ONLY_ON_INTERRUPTABLE_JOBS);
        }

        // Auto-interrupt needs a max duration that parsed. A bad max leaves maxDuration null and
        // adds this error as well.
        if (def.isAutoInterrupt() && isInterruptable && maxDuration == null) {
            e.add(AUTO_INTERRUPT_ONLY_ON_MAX_DURATION);
        }

        if (def.getAutoRetryCount() != null && (def.getAutoRetryCount() < 0)) {
            e.add(AUTO_RETRY_COUNT_MUST_BE_POSITIVE_VALUE);
        }

        if (def.getAutoRetryInterval() != null && (def.getAutoRetryInterval() < 0)) {
            e.add(AUTO_RETRY_INTERVAL_MUST_BE_POSITIVE_VALUE);
        }

        // A retry interval without a positive count is refused, so a count of 0 or blank with an
        // interval of 5 fails.
        if ((def.getAutoRetryCount() == null || def.getAutoRetryCount().intValue() <= 0) &&
                (def.getAutoRetryInterval() != null && def.getAutoRetryInterval().intValue() > 0)) {
            e.add(AUTO_RETRY_COUNT_REQUIRED_FOR_INTERVAL);
        }

        // Exponential growth needs a positive interval. This is checked only when a count is
        // given.
        if (def.getAutoRetryCount() != null &&
                (def.getAutoRetryInterval() == null || def.getAutoRetryInterval().intValue() <= 0) &&
                (def.getAutoRetryIntervalExponential() != null && def.getAutoRetryIntervalExponential())) {
            e.add(AUTO_RETRY_INTERVAL_REQUIRED_FOR_EXPONENTIAL);
        }
    }

    public Class<SchedulableJob> validateJobValues(String classname, ValidationException e, boolean logErrors, boolean useMetadata) {
        Class<?> clazz = null;

        try {
            if (!StringUtil.isEmpty(classname)) {
                clazz = ClassUtil.forName(classname);
            }
        } catch (ClassNotFoundException ex) {
            handleClassLoadError(classname, e, logErrors, useMetadata, ex);
        } catch (NoClassDefFoundError ex) {
            handleClassLoadError(classname, e, logErrors, useMetadata, ex);
        } catch (UnsatisfiedLinkError ex) {
            handleClassLoadError(classname, e, logErrors, useMetadata, ex);
        }

        if ((clazz != null) && !SchedulableJob.class.isAssignableFrom(clazz)) {
            SchedulableJob.Schedulable sched = clazz.getAnnotation(SchedulableJob.Schedulable.class);

            if (sched == null) {
                e.add(String.format(CLASS_PROVIDED_MUST_BE_OF_PROPER_TYPE, classname));
            } else {
                Map<Integer, List<String>> methodsWithAnnotation = new HashMap<>();

                // getMethods covers public methods, inherited ones included. Annotated methods are
                // grouped by executionOrder to find clashes.
                for (Method meth : clazz.getMethods()) {
                    SchedulableJob.ScheduledRun schedRun = meth.getAnnotation(SchedulableJob.ScheduledRun.class);

                    if (schedRun != null) {
                        if (meth.getParameterTypes().length > 0) {
                            e.add(String.format(INVALID_CLASS_ANNOTATION_ANNOTATED_METHOD_WITH_ARGS, meth.getName()));
                        }

                        Integer order = schedRun.executionOrder();
                        List<String> methodNames = methodsWithAnnotation.get(order);

                        if (methodNames == null) {
                            methodNames = new ArrayList<>();
                            methodsWithAnnotation.put(order, methodNames);
                        }

                        methodNames.add(meth.getName());
                    }
                }

                if (methodsWithAnnotation.isEmpty()) {
                    e.add(INVALID_CLASS_ANNOTATION_METHOD_MISSING);
                } else {
                    for (Map.Entry<Integer, List<String>> entry : methodsWithAnnotation.entrySet()) {
                        List<String> list = entry.getValue();

                        // Clashing names are sorted so the message is stable: methods run and go
                        // that both have order 1 are reported as [go, run].
                        if (list.size() > 1) {
                            Collections.sort(list);
                            e.add(String.format(INVALID_CLASS_ANNOTATION_DUPLICATED_METHOD_ORDER, list.toString(), entry.getKey()));
                        }
                    }
                }
            }
        }

        return (Class<SchedulableJob>)clazz;
    }

    /**
     * The condition reduces to reporting the error unless a metadata lookup is requested and finds
     * an entry. logErrors chooses between a warning with the stack trace and a debug line, which
     * is written only when debug is on.
     */
    private void handleClassLoadError(String classname, ValidationException e, boolean logErrors, boolean useMetadata, Throwable ex) {
        if (!useMetadata || (useMetadata && (loadMetadata(classname) == null))) {
            if (logErrors) {
                LOGGER.warn("Job class lookup error", ex);
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Job class lookup error: " + ThrowableUtil.getStackTrace(ex));
                }
            }

            e.add(String.format(COULD_NOT_LOCATE_CLASS, classname));
        }
    }

    /**
     * Sorts states by ascending effective date.
     */
    public static final Comparator<JobStateBean> ORDER_BY_EFFECTIVE_DATE = new Comparator<JobStateBean>() {
        public int compare(JobStateBean o1, JobStateBean o2) {
            return o1.getEffectiveDate().compareTo(o2.getEffectiveDate());
        }
    };


    /**
     * Date range defined by source JobState
     */
    private static final class JobStateDateRange extends DateRange {
        /**
         * The source state. getAdjustedStates reads it back to tell untouched states from trimmed
         * pieces.
         */
        private JobStateBean mJobState;

        /**
         * The range runs from the state's effective date to its end date.
         */
        public JobStateDateRange(JobStateBean jobState) throws DateRangeException {
            super(jobState.getEffectiveDate(), jobState.getEndDate());
            mJobState = jobState;
        }
    }

//------------------------------------------------------------------------------
// Method Definitions
//------------------------------------------------------------------------------
    public JobStateBean getCurrentJobState(Long jobId, boolean nextMinute) throws DBException, ValidationException {
        // Minute-precision now, optionally moved one minute forward to ask about the minute about
        // to start.
        DateTime now = getCurrentTime();

        if (nextMinute) {
            now = now.addMinutes(1);
        }

        return getActiveJobState(jobId, now);
    }

    /**
     * Uses only non-expired states. It returns the first one whose range contains time, or else
     * the one with the earliest effective date. Throws when every state has expired or none exist.
     */
    public JobStateBean getActiveJobState(Long jobId, DateTime time) throws DBException, ValidationException {
        List<JobStateBean> states = getJobStates(jobId, false);

        if (states.isEmpty()) {
            throw new ValidationException("No job states found.");
        }


        for (JobStateBean s : states) {
            if (time.between(s.getEffectiveDate(), s.getEndDate())) {
                return s;
            }
        }

        // fall back to the state with the earliest effective date
        Collections.sort(states, new Comparator<JobStateBean>() {
            public int compare(JobStateBean o1, JobStateBean o2) {
                return o1.getEffectiveDate().compareTo(o2.getEffectiveDate());
            }
        });

        return states.get(0);
    }

    /**
     * States ordered by effective date. Expired ones, which ended before the current minute, are
     * dropped unless includeExpired is set.
     */
    public List<JobStateBean> getJobStates(Long jobId, boolean includeExpired) throws DBException {
        List<JobStateBean> states = JobStateBean.getJobStateBeanRowsByJobId(jobId, JobStateBean.Columns.EFFECTIVE_DATE.asc());

        if (!includeExpired) {
            filterExpired(states);
        }

        return states;
    }

    /**
     * Removes in place the states whose end date is before the minute-precision now. A state
     * ending at the current minute is kept.
     */
    private void filterExpired(List<JobStateBean> states) {
        DateTime now = getCurrentTime();
        Iterator<JobStateBean> iter = states.iterator();

        while (iter.hasNext()) {
            JobStateBean jsb = iter.next();

            if (jsb.getEndDate().compareTo(now) < 0) {
                iter.remove();
            }
        }
    }

    /**
     * Describes the job class and its defined and custom parameters.
     */
    public JobParameterDetail describeJobParameters(Long jobId, String classname) throws ValidationException, DBException, ParameterException {
        // Describes the class or its metadata entry: defined parameters sorted by name with their
        // stored values, then any stored parameters the job does not define, grouped by name in
        // stored order. consumeValues removes matched rows from configs, so the custom list holds
        // exactly what the defined parameters left over.
        List<JobConfigurationBean> configs = null;

        if (jobId != null) {
            configs = JobConfigurationBean.getJobConfigurationBeanRowsByJobId(jobId, JobConfigurationBean.Columns.JOB_CONFIGURATION_ID.asc());
        }

        ValidationException e = new ValidationException();

        // A class that has metadata passes this check even when it cannot be loaded, so errors
        // thrown below concern names with neither.
        Class<SchedulableJob> clazz = validateJobValues(classname, e, true, true);

        JobMetadata metadata = null;

        if (clazz == null) {
            metadata = loadMetadata(classname);
        }

        if (!e.getMessages().isEmpty()) {
            throw e;
        }

        JobParameterDetail desc = new JobParameterDetail();
        desc.setJobDescription(getDescription(clazz, metadata));

        Map<String, DefinedParameter> parameterDefs = getParameterDefs(clazz, metadata);
        Map<String, DefinedParameter> paramDefs = new TreeMap<>(parameterDefs);

        for (Map.Entry<String, DefinedParameter> entry : paramDefs.entrySet()) {
            List<String> values = consumeValues(entry.getKey(), configs);
            desc.getDefinedParameters().add(new ParamWrapper(entry.getValue(), values));
        }

        if (configs != null) {
            Map<String, List<JobConfigurationBean>> groupedCustomParams = groupParams(configs);

            for (Map.Entry<String, List<JobConfigurationBean>> entry : groupedCustomParams.entrySet()) {
                String name = entry.getKey();
                List<JobConfigurationBean> values = entry.getValue();
                // A custom parameter's type is taken from its first stored row.
                Type type = Type.fromClassName(values.get(0).getParameterType());
                List<String> pValues = consumeValues(name, configs);

                desc.getCustomParameters().add(new ParamWrapper(name, type, pValues));
            }
        }

        return desc;
    }

    /**
     * Parses the metadata JSON from the classpathJobMetadata parameter and finds the entry for
     * classname. A missing parameter, bad JSON or any other failure returns null, and failures are
     * logged as warnings.
     */
    public JobMetadata loadMetadata(String classname) {
        JobMetadata metadata = null;

        try {
            String value = loadMetadataString();

            if (value == null) {
                return metadata;
            }

            ClasspathJobMetadata fullData = Json.fromJson(ClasspathJobMetadata.class, value);
            return fullData.findJob(classname);
        } catch (Exception e) {
            LOGGER.warn("Error loading db-based job metadata", e);
            return metadata;
        }
    }

    /**
     * Returns null when the parameter is absent, through the null default. Subclasses can override
     * it.
     */
    protected String loadMetadataString() throws ParameterException {
        return Parameters.get().getSingle(String.class, JOB_METADATA_PARAM_KEY, null);
    }

    /**
     * Class definitions take precedence. Metadata is used only when no class was loaded, and null
     * is returned when neither exists.
     */
    private Map<String, DefinedParameter> getParameterDefs(Class<SchedulableJob> clazz, JobMetadata metadata) throws ParameterException {
        if (clazz != null) {
            return JobConfig.getParamDefs(clazz, false);
        }

        return metadata == null ? null : metadata.getParameters();
    }

    private String getDescription(Class<SchedulableJob> clazz, JobMetadata metadata) {
        if (clazz != null) {
            Description desc = getJobDescription(clazz);
            return desc == null ? null : desc.value();
        }

        return metadata == null ? null : metadata.getDescription();
    }

    public Description getJobDescription(Class<?> clazz) {
        for (; (clazz != null) && !clazz.equals(Object.class); clazz = clazz.getSuperclass()) {
            Description description = clazz.getAnnotation(Description.class);

            if (description != null) {
                return description;
            }
        }

        return null;
    }

    /**
     * Groups rows by parameter name in first-seen order, keeping each group's row order.
     */
    private Map<String, List<JobConfigurationBean>> groupParams(List<JobConfigurationBean> configs) {
        LinkedHashMap<String, List<JobConfigurationBean>> map = new LinkedHashMap<>();

        for (JobConfigurationBean jcb : configs) {
            List<JobConfigurationBean> list = map.get(jcb.getParameterName());

            if (list == null) {
                list = new ArrayList<>();
                map.put(jcb.getParameterName(), list);
            }

            list.add(jcb);
        }

        return map;
    }

    /**
     * Collects the values for key in list order and removes those rows from configs, so each row
     * is used once across calls. Null configs yield an empty list.
     */
    private List<String> consumeValues(String key, List<JobConfigurationBean> configs) {
        List<String> values = new ArrayList<>();

        if (configs != null) {
            Iterator<JobConfigurationBean> iter = configs.iterator();

            while (iter.hasNext()) {
                JobConfigurationBean bean = iter.next();

                if (bean.getParameterName().equals(key)) {
                    values.add(bean.getValue());
                    iter.remove();
                }
            }
        }

        return values;
    }

    /**
     * Global parameters are replaced as a whole: all rows are deleted and the new set is inserted.
     */
    private static final WriteStmtDefinition DELETE_GLOBAL_PARAMS = new WriteStmtDefinition("delete from $px$GLOBAL_JOB_CONFIG");

    /**
     * Finds jobs whose configuration values match a LIKE pattern built from the global parameter
     * tokens.
     */
    private static final ReadStmtDefinition FIND_JOBS_WITH_GLOBAL_PARAMS = new ReadStmtDefinition("select distinct " + JobConfigurationBean.Columns.JOB_ID.name() + " from " + "$px$JOB_CONFIGURATION" + " where " + JobConfigurationBean.Columns.VALUE.name() + " LIKE ?", DBType.STRING);

    /**
     * Saves the full replacement set of global parameters. It computes the change text against the
     * old rows, deletes and reinserts, validates the new set, then revalidates each job whose
     * configuration refers to global tokens and throws all their errors together. The change event
     * goes out only when validation passed and something changed.
     */
    public void saveGlobalParameters(JobParameter[] params) throws DBException, ValidationException, ParameterException {
        if (params == null) {
            params = new JobParameter[0];
        }

        // Must run before the delete below, because it reads the old rows.
        String eventDetail = deltaGlobalParamDetail(params);
        ThreadContext.get().executeDML(DELETE_GLOBAL_PARAMS);
        List<GlobalJobConfigBean> configs = new ArrayList<>();

        for (JobParameter jobParam : params) {
            GlobalJobConfigBean configBean = new GlobalJobConfigBean();
            configBean.setParameterName(jobParam.getName());
            // The type is read without a null check, so each global parameter needs a type.
            configBean.setParameterType(jobParam.getType().getBackingType().getName());
            configBean.setValue(jobParam.getValue());
            configs.add(configBean);
        }

        JobConfig jc = new JobConfig();

        try {
            jc.validateGlobalConfigs(configs);
        } catch (ParameterException e) {
            LOGGER.warn("Global parameters did not pass validation", e);
            throw new ValidationException(e.getMessage());
        }

        for (GlobalJobConfigBean c : configs) {
            c.persist();
        }

        // see what jobs are impacted by the new global parameters
        ValidationException vex = new ValidationException();
        // Without substitutions, the pattern matches values that start with the start token and
        // end with the end token. With useGlobalSubstitutions it is wrapped in %, so a token
        // anywhere in the value matches.
        String pattern = Constant.getGlobalParamStartToken() + "%" + Constant.getGlobalParamEndToken();

        if (Parameters.get().getSingle(Boolean.class, "useGlobalSubstitutions", Boolean.FALSE)) {
            pattern = '%' + pattern + '%';
        }

        List<Row> jobIdRows = ThreadContext.get().executeQueryDisconnected(FIND_JOBS_WITH_GLOBAL_PARAMS, pattern);

        for (Row row : jobIdRows) {
            Long jobId = row.getLong("job_id");
            JobBean jb = JobBean.getJobBeanByPrimaryKey(jobId);
            ValidationException jobVex = new ValidationException();
            // Each job is revalidated with save-time rules against the newly inserted globals, and
            // its errors are prefixed with the job nickname.
            validateJobConfig(jobVex, jb.getJobConfigurationBeanChildrenByJobId(), jb.getJobClass(), ParameterValidation.ON_SAVE);

            for (String msg : jobVex.getMessages()) {
                vex.add("Job [" + jb.getNickname() + "] uses global parameters and did not pass validation: " + msg);
            }
        }

        if (vex.getMessages().isEmpty()) {
            if (!StringUtil.isEmpty(eventDetail)) {
                Event newJobEvent = new Event(Category.JOB_CONFIG, Level.INFO, String.format("Global parameters modified by user [%s].",
                                                                                        ThreadContext.get().getRegisteredUser()));
                newJobEvent.addDetail(eventDetail);
                getDispatcher().dispatchOnCommit(newJobEvent);
            }
        } else {
            throw vex;
        }
    }

    /**
     * Builds the change text between the stored global parameters and the new array, in the same
     * removed and added form as deltaDetail. An identical list in the same order yields an empty
     * string.
     */
    String deltaGlobalParamDetail(JobParameter[] newGlobalParams) throws DBException {
        List<GlobalJobConfigBean> oldConfigs = GlobalJobConfigBean.getAllGlobalJobConfigBeanRows(
            GlobalJobConfigBean.Columns.PARAMETER_NAME.ascCI(),
            GlobalJobConfigBean.Columns.GLOBAL_JOB_CONFIG_ID.asc()
        );

        StringBuilder sb = new StringBuilder();

        List<JobParameter> params = new ArrayList<>();

        for (GlobalJobConfigBean bean : oldConfigs) {
            params.add(new JobParameter(bean.getParameterName(), Type.fromClassName(bean.getParameterType()), bean.getValue()));
        }

        List<JobParameter> newParamsList = Arrays.asList(newGlobalParams);

        if (!params.equals(newParamsList)) {
            List<JobParameter> oldParams = new ArrayList<>(params);
            List<JobParameter> newParams = new ArrayList<>(newParamsList);

            oldParams.removeAll(newParamsList);
            newParams.removeAll(params);

            if (!oldParams.isEmpty()) {
                StringBuilder paramsList = new StringBuilder();

                for (JobParameter param : oldParams) {
                    paramsList.append(param);
                    paramsList.append(", ");
                }

                paramsList.setLength(paramsList.length() - 2);
                sb.append(String.format(GLOBAL_PARAMS_MODIFIED, "removed", paramsList));
            }

            if (!newParams.isEmpty()) {
                StringBuilder paramsList = new StringBuilder();

                for (JobParameter param : newParams) {
                    paramsList.append(param);
                    paramsList.append(", ");
                }

                paramsList.setLength(paramsList.length() - 2);
                sb.append(String.format(GLOBAL_PARAMS_MODIFIED, "added", paramsList));
            }
        }

        return sb.toString();
    }

    /**
     * Lists global parameters grouped by name in case-insensitive name order. Each has its values
     * in id order and the type of its first row.
     */
    public List<ParamWrapper> listGlobalParameters() throws ValidationException, DBException {
        List<ParamWrapper> list = new ArrayList<>();

        List<GlobalJobConfigBean> configs = GlobalJobConfigBean.getAllGlobalJobConfigBeanRows(
            GlobalJobConfigBean.Columns.PARAMETER_NAME.ascCI(),
            GlobalJobConfigBean.Columns.GLOBAL_JOB_CONFIG_ID.asc()
        );

        Map<String, List<GlobalJobConfigBean>> groupedCustomParams = groupGlobalParams(configs);

        for (Map.Entry<String, List<GlobalJobConfigBean>> entry : groupedCustomParams.entrySet()) {
            String name = entry.getKey();
            List<GlobalJobConfigBean> values = entry.getValue();
            Type type = Type.fromClassName(values.get(0).getParameterType());
            List<String> pValues = consumeGlobalValues(name, configs);
            list.add(new ParamWrapper(name, type, pValues));
        }

        return list;
    }

    private Map<String, List<GlobalJobConfigBean>> groupGlobalParams(List<GlobalJobConfigBean> configs) {
        LinkedHashMap<String, List<GlobalJobConfigBean>> map = new LinkedHashMap<>();

        for (GlobalJobConfigBean jcb : configs) {
            List<GlobalJobConfigBean> list = map.get(jcb.getParameterName());

            if (list == null) {
                list = new ArrayList<>();
                map.put(jcb.getParameterName(), list);
            }

            list.add(jcb);
        }

        return map;
    }

    /**
     * Collects the values for key in list order and removes those rows from configs, so later
     * calls no longer see them.
     */
    private List<String> consumeGlobalValues(String key, List<GlobalJobConfigBean> configs) {
        List<String> values = new ArrayList<>();

        if (configs != null) {
            Iterator<GlobalJobConfigBean> iter = configs.iterator();

            while (iter.hasNext()) {
                GlobalJobConfigBean bean = iter.next();

                if (bean.getParameterName().equals(key)) {
                    values.add(bean.getValue());
                    iter.remove();
                }
            }
        }

        return values;
    }


    /**
     * @param durationValue ie '1s', '5m', '10h'
     * @return the durationValue in milliseconds
     */
    public static Long durationOf(String durationValue) throws ValidationException {
        // Blank input means no duration and returns null rather than zero.
        if (StringUtil.isEmpty(durationValue)) {
            return null;
        }

        // Spaces are removed before the length check, so '5 m' is accepted as '5m'.
        durationValue = durationValue.replaceAll(" ", "");

        // Anything longer than three characters after space removal, such as '100m', is rejected
        // before the unit is checked, so at most two digits fit. An unknown unit such as '5d' then
        // fails as an invalid unit.
        String unit = durationValue.substring(durationValue.length() - 1).toLowerCase();

        if (durationValue.length() > 3) {
            throw new ValidationException(String.format(DURATION_TOO_LONG, durationValue));
        }

        // '5m' gives 5 times 60,000, which is 300,000 ms; '2h' gives 7,200,000 ms.
        long multiplier = 0L;

        if (unit.equals("s")) {
            multiplier = 1000;
        } else if (unit.equals("m")) {
            multiplier = 60 * 1000;
        } else if (unit.equals("h")) {
            multiplier = 60 * 60 * 1000;
        } else {
            throw new ValidationException(String.format(INVALID_UNIT_SPECIFIER, unit));
        }

        try {
            // A unit with no number, such as 'm', leaves an empty string that fails to parse and
            // is reported as an invalid duration.
            long durationNumber = Long.valueOf(durationValue.substring(0, durationValue.length() - 1));
            return (durationNumber * multiplier);
        } catch (Exception e) {
            throw new ValidationException(String.format(INVALID_DURATION, durationValue));
        }
    }

//------------------------------------------------------------------------------
// Method Definitions
//------------------------------------------------------------------------------
    public DateTime getNextSchedulableDateTime() {
        // Returns the start of the next minute, or of the minute after when the current second is
        // past 57. At 10:05:57 it gives 10:06, and at 10:05:58 it gives 10:07.
        DateTime dt = currentDateTime();
        int toAdd = (dt.getSecond() <= 57) ? 1 : 2;

        return dt.clearSeconds().addMinutes(toAdd);
    }

//------------------------------------------------------------------------------
// Method Definitions
//------------------------------------------------------------------------------
    public JobHistoryInterruptBean interruptJob(JobHistoryBean history, String requester) throws DBException, ValidationException, ParameterException {
        // Refuses, in order: forking enabled without forked-job interruption on the running host,
        // a class or metadata that is not interruptable, a run that is not RUNNING, and a run that
        // already has an interrupt request. Otherwise it stores one request row with requester and
        // time and dispatches a warning event.
        JobBean job = history.getJob();

        if (isJvmJobForkingEnabled() && !isForkingInterruptionEnabled(history.getRunningHost())) {
            throw new ValidationException(INTERRUPTABLE_NA_FORKING_ENABLED);
        }

        if (!isInterruptable(job.getJobClass(), history.getRunningHost())) {
            throw new ValidationException(JOB_NOT_INTERRUPTABLE);
        }

        if (history.getStatus() != JobHistoryBean.Status.RUNNING) {
            throw new ValidationException(JOB_NOT_CURRENTLY_RUNNING);
        }

        List<JobHistoryInterruptBean> children = history.getJobHistoryInterruptBeanChildrenByJobHistoryId();

        // At most one interrupt request per run: any existing child row makes a repeat request
        // fail.
        if (children.isEmpty()) {
            JobHistoryInterruptBean interrupt = new JobHistoryInterruptBean();
            interrupt.setJobHistoryId(history.getPrimaryKeyId());
            interrupt.setRequester(requester);
            interrupt.setRequestTime(new DateTime());
            interrupt.persist();
            getDispatcher().dispatchOnCommit(new Event(Category.JOB, Level.WARNING,
                                    String.format("Job [%s] for scheduled time [%2$tF %2$tT] has had an interrupt request made by user [%3$s].",
                                                  job.getNickname(), history.getScheduledTime().getCalendar(), requester)),
                                    job.getPrimaryKeyId());
            return interrupt;
        } else {
            throw new ValidationException(JOB_ALREADY_INTERRUPTED);
        }
    }

    /**
     * @return true if forking is not enabled on the given host or forked jobs can be interrupted
     */
    public boolean isForkingInterruptionEnabled(String host) throws ParameterException, DBException {
        // True when the host runs without forking or forked jobs may be interrupted. The host's
        // details are JSON stored in an operations parameter bean found by host name.
        boolean forkedJobsInterruptionSupported = Parameters.get().getSingle(Boolean.class, "jvmForkedJobsCanBeInterrupted");
        RunningHostManager hostManager = new RunningHostManager();
        OperationsParameterBean hostBean = hostManager.getBeanByHost(host);
        RunningHostManager.HostInformation information = Json.fromJson(RunningHostManager.HostInformation.class, hostBean.getValue());
        return !information.isForkingEnabled() || forkedJobsInterruptionSupported;
    }

    /**
     * @return true if the job class, or its metadata, is interruptable and forking does not prevent interruption on
     * the running host; false on any error
     */
    public boolean isInterruptable(String jobClass, String runningHost) {
        try {
            Class<?> clazz = tryClassLoad(jobClass);

            // Without a loadable SchedulableJob class, metadata decides. A null runningHost skips
            // the forking checks, which is how validateJobAttributes calls it.
            if (clazz == null) {
                JobMetadata m = loadMetadata(jobClass);
                return m != null
                    && m.isInterruptable()
                    && (runningHost == null
                        || !isJvmJobForkingEnabled()
                        || isForkingInterruptionEnabled(runningHost));
            } else {
                // Either interface qualifies.
                boolean hasInterface = InterruptableJob.class.isAssignableFrom(clazz) ||
                                       InterruptableContextJob.class.isAssignableFrom(clazz);
                return hasInterface
                       && (runningHost == null
                           || !isJvmJobForkingEnabled()
                           || isForkingInterruptionEnabled(runningHost));
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Defaults to false when the parameter is unset.
     */
    public boolean isJvmJobForkingEnabled() throws ParameterException {
        return Parameters.get().getSingle(Boolean.class, "jvmJobForkingEnabled", Boolean.FALSE);
    }

    /**
     * Reads the folder of every job, nulls included; getAllJobFolders discards the nulls.
     */
    private static final ReadStmtDefinition GET_ALL_FOLDERS_DEF = new ReadStmtDefinition(
        "select " +
        JobBean.Columns.FOLDER +
        " from " +
        "$px$JOB"
    );

    /**
     * FLAT lists stored folders only. FULLY_EXPANDED adds every ancestor.
     * EXPANDED_WITHOUT_INTERMEDIATES adds ancestors but drops those that lead to one path only.
     */
    public enum FolderListingMode {
        FLAT,
        EXPANDED_WITHOUT_INTERMEDIATES,
        FULLY_EXPANDED
    }

    /**
     * Returns folder paths in case-insensitive order without duplicates. Stored paths 'a/b/c' and
     * 'a/x' give ['a/b/c', 'a/x'] flat, ['a', 'a/b', 'a/b/c', 'a/x'] fully expanded, and ['a',
     * 'a/b/c', 'a/x'] without intermediates.
     */
    public List<String> getAllJobFolders(FolderListingMode mode) throws DBException {
        List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(GET_ALL_FOLDERS_DEF);
        Set<String> actualPaths = new HashSet<>();

        // folders as they are in the jobs
        for (Connection.Row r : rows) {
            String fullPath = r.getString(0);

            if (fullPath != null) {
                actualPaths.add(fullPath);
            }
        }

        List<String> retVal;

        if (mode == FolderListingMode.FLAT) {
            retVal = new ArrayList<>(actualPaths);
        } else {
            Set<String> pathSet = new TreeSet<>();

            // create the full list of folders - including those derived by actual paths
            for (String fullPath : actualPaths) {
                // Every prefix of each stored path is added, so 'a/b/c' contributes 'a', 'a/b' and
                // 'a/b/c'.
                List<String> split = Arrays.asList(fullPath.split("/"));

                for (int i = 0; i < split.size(); i++) {
                    pathSet.add(StringUtil.join(split.subList(0, i + 1), "/"));
                }
            }

            if (mode == FolderListingMode.EXPANDED_WITHOUT_INTERMEDIATES) {
                removeIntermediatePaths(new ArrayList<>(actualPaths), pathSet);
            }

            // pathSet at this point has all the desired folders
            retVal = new ArrayList<>(pathSet);
        }

        // Sorted in every mode, because the FLAT list comes from a HashSet with no order.
        Collections.sort(retVal, String.CASE_INSENSITIVE_ORDER);
        return retVal;
    }

    /**
     * For each candidate folder, counts how many stored paths lie within it and within each of its
     * nested paths. It then marks for removal every direct child that is not stored, and, at the
     * top of a chain, a folder that is not stored whose count equals that of its single child.
     * With only 'a/b/c' stored, 'a' and 'a/b' are removed; with 'a/b/c' and 'a/x' stored, only
     * 'a/b' is.
     */
    private void removeIntermediatePaths(List<String> actualPaths, Set<String> pathSet) {
        Set<String> toRemove = new HashSet<>();

        for (String path : pathSet) {
            LinkedHashMap<String, Integer> nestedPathCounts = getNestedPathCounts(actualPaths, path);
            List<String> nestedPathKeys = new ArrayList<>(nestedPathCounts.keySet());

            for (int i = 0; i < nestedPathKeys.size(); i++) {
                String thisPath = nestedPathKeys.get(i);
                Map<String, Integer> directChildCounts = getDirectChildren(thisPath, nestedPathKeys.subList(i, nestedPathKeys.size()), nestedPathCounts);
                int thisCount = nestedPathCounts.get(thisPath);
                int sumOfChildren = sum(directChildCounts);

                if (thisCount >= sumOfChildren) {
                    // a folder that is not an actual path, has no counted parent and a single direct child adds nothing
                    int parentEndIdx = thisPath.lastIndexOf('/');
                    String parent = (parentEndIdx == -1 ? "" : thisPath.substring(0, parentEndIdx));
                    // A parent already marked for removal counts as absent, so removal continues
                    // down a chain. Once 'a' is marked, 'a/b' with the single child 'a/b/c' is
                    // judged as having no counted parent and is marked too.
                    Integer parentCount = toRemove.contains(parent) ? null : nestedPathCounts.get(parent);
                    boolean removeThisOne = (thisCount == sumOfChildren) && (parentCount == null) && !actualPaths.contains(thisPath) && directChildCounts.size() == 1;

                    if (removeThisOne) {
                        toRemove.add(thisPath);
                    }

                    // Direct children that are not stored paths are marked whenever their parent
                    // is examined, so a stored folder always survives.
                    for (String childPath : directChildCounts.keySet()) {
                        // remove the non-interesting child
                        if (!actualPaths.contains(childPath)) {
                            toRemove.add(childPath);
                        }
                    }
                }
            }
        }

        pathSet.removeAll(toRemove);
    }

    /**
     * @return for each nested path of the actual paths within {@code path}, the number of actual paths within it
     */
    private LinkedHashMap<String, Integer> getNestedPathCounts(List<String> actualPaths, String path) {
        LinkedHashMap<String, Integer> nestedPathCounts = new LinkedHashMap<>();
        // Counts are filled for each prefix of each stored path under path, in first-seen order. A
        // prefix is always added after its own ancestors, which the sublist scan in
        // removeIntermediatePaths relies on to find children after their parent.
        List<String> matchingPaths = getMatchingPaths(path, actualPaths);

        for (String matchingPath : matchingPaths) {
            countByNestedPaths(actualPaths, nestedPathCounts, matchingPath);
        }

        return nestedPathCounts;
    }

    /**
     * Adds each prefix of matchingPath that is not yet counted, with the number of stored paths
     * equal to it or under it. For 'a/b/c' with stored paths 'a/b/c' and 'a/x', 'a' gets 2, and
     * 'a/b' and 'a/b/c' get 1 each.
     */
    private void countByNestedPaths(List<String> actualPaths, LinkedHashMap<String, Integer> nestedPathCounts, String matchingPath) {
        List<String> split = Arrays.asList(matchingPath.split("/"));

        for (int i = 0; i < split.size(); i++) {
            String nestedPath = StringUtil.join(split.subList(0, i + 1), "/");

            if (!nestedPathCounts.containsKey(nestedPath)) {
                int countWithin = countPathsWithin(nestedPath, actualPaths);
                nestedPathCounts.put(nestedPath, countWithin);
            }
        }
    }


    /**
     * @param possibleParent nested path to consider
     * @param pathList list of paths from nestedPathCounts
     * @param nestedPathCounts paths mapped to their counts
     * @return a map with children paths and their respective counts
     */
    private Map<String, Integer> getDirectChildren(String possibleParent, List<String> pathList, LinkedHashMap<String, Integer> nestedPathCounts) {
        // Keeps only paths exactly one level under possibleParent: for parent 'a', 'a/b'
        // qualifies, but 'a/b/c' and 'ab' do not.
        Map<String, Integer> retVal = new LinkedHashMap<>();

        for (String path : pathList) {
            Integer count = nestedPathCounts.get(path);
            String parentPlusSlash = possibleParent + "/";

            if (path.startsWith(parentPlusSlash) && !path.substring(parentPlusSlash.length()).contains("/")) {
                retVal.put(path, count);
            }
        }

        return retVal;
    }

    private int sum(Map<String, Integer> directChildCounts) {
        int count = 0;

        for (Map.Entry<String, Integer> entry : directChildCounts.entrySet()) {
            count += entry.getValue();
        }

        return count;
    }

    /**
     * Counts the paths equal to nestedPath or under it.
     */
    private int countPathsWithin(String nestedPath, Collection<String> folders) {
        return getMatchingPaths(nestedPath, folders).size();
    }

    /**
     * The prefix test includes the '/', so 'ab' is not counted as under 'a'.
     */
    private List<String> getMatchingPaths(String nestedPath, Collection<String> folders) {
        List<String> list = new ArrayList<>();

        for (String f : folders) {
            if (f.equals(nestedPath) || f.startsWith(nestedPath + '/')) {
                list.add(f);
            }
        }

        return list;
    }

}
