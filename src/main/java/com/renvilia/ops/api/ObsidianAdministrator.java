/*
 * Exposes scheduler administration through a single shared instance. Every data operation runs its
 * body as a Callable through withTransaction, passing the audit user for writes and null for
 * reads. Bodies call JobConfigurator, RunningHostManager, JobSearch and bean lookups, then turn
 * the results into plain API objects such as Host, CustomCalendar and JobConfiguration. The
 * create, update and schedule-insert paths copy a caller-supplied Job into a job definition or
 * load the stored job, and hand it to JobConfigurator. They then rebuild the stored job through
 * toJobConfiguration, which gathers its states, parameters and fixed hosts.
 */
package com.renvilia.ops.api;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.action.job.ParamWrapper;
import com.renvilia.ops.api.embedded.AbstractAPIManager;
import com.renvilia.ops.bean.CustomCalendarBean;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobRunningHostBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.bean.OperationsParameterBean;
import com.renvilia.ops.job.RunningHostManager;
import com.renvilia.ops.job.config.ExistingJobDefinition;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.config.JobParameterDetail;
import com.renvilia.ops.job.config.NewJobDefinition;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.ops.job.search.JobSearch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Facilitate extraction, manipulation, and persistence of Administrative data within the Obsidian system.
 * All interactions are done through {@link #withTransaction(String, Callable)}.
 *
 */
public class ObsidianAdministrator extends AbstractAPIManager {

    /**
     * Created eagerly when the class loads; get() always returns this same instance.
     */
    private static final ObsidianAdministrator ADMIN = new ObsidianAdministrator();

    /** @return the singleton instance */
    public static ObsidianAdministrator get() {
        return ADMIN;
    }

    /**
     * Same value as JobConfigurator.END_OF_TIME, exposed here for callers building end dates for
     * createJob or insertJobSchedule.
     */
    public static final DateTime END_OF_TIME = JobConfigurator.END_OF_TIME;

    /** @return the scheduling hosts, noting whether each is disabled. */
    public List<Host> getSchedulingHosts (final boolean activeOnly) throws Exception {
        // A new RunningHostManager is made on every call inside the transaction body.
        return withTransaction(null, new Callable<List<Host>>() {
            public List<Host> call() throws Exception {
                RunningHostManager hostMgr = new RunningHostManager();
                List<Host> hosts = new ArrayList<Host>();
                // activeOnly is passed straight to the host manager, and the disabled flag is
                // asked of the manager per host, so each Host records the name, last update time
                // and that flag.
                for (OperationsParameterBean host: hostMgr.getRunningHosts(activeOnly)) {
                    hosts.add(new Host(host.getName(), host.getUpdateTime(), hostMgr.isHostDisabled(host)));
                }
                return hosts;
            }
        });
    }

    /** @return all custom calendars known to the system */
    public List<CustomCalendar> listCustomCalendars() throws Exception {
        return withTransaction(null, new Callable<List<CustomCalendar>>() {
            public List<CustomCalendar> call() throws Exception {
                List<CustomCalendar> retVal = new ArrayList<CustomCalendar>();
                for (CustomCalendarBean bean : JobConfigurator.get().listCustomCalendars()) {
                    // Calendar dates are held as a string on the bean and converted to a list of
                    // Date here; saveCustomCalendar does the reverse with
                    // customCalendarDatesToStrings.
                    List<Date> dates = JobConfigurator.get().customCalendarDateStringToDates(bean.getDates());
                    CustomCalendar calendar = new CustomCalendar(bean.getName(), dates);
                    calendar.setCustomCalendarId(bean.getPrimaryKeyId());
                    // The bean's revision number becomes the calendar version, which a later
                    // saveCustomCalendar sends back together with the ID.
                    calendar.setVersion(bean.getRevision().getRevision());
                    retVal.add(calendar);
                }

                return retVal;
            }
        });
    }

    /**
     * Insert or update the given calendar's configuration as provided.
     *
     * @param calendar the custom calendar configuration to persist
     * @param auditUser the user responsible for the modification or creation
     * @return the new/updated calendar, with an ID and version
     */
    public CustomCalendar saveCustomCalendar(final CustomCalendar calendar, final String auditUser) throws Exception {
        return withTransaction(auditUser, new Callable<CustomCalendar>() {
            public CustomCalendar call() throws Exception {
                // The caller's ID and version are sent along with the name and the dates converted
                // to strings.
                CustomCalendarBean savedCalendar = JobConfigurator.get().saveCustomCalendar(
                        calendar.getCustomCalendarId(), calendar.getVersion(), calendar.getName(),
                        JobConfigurator.get().customCalendarDatesToStrings(calendar.getDates()));

                // The caller's own calendar object is updated with the stored ID and new version
                // and then returned, so the passed-in instance reflects the save.
                calendar.setCustomCalendarId(savedCalendar.getPrimaryKeyId());
                calendar.setVersion(savedCalendar.getRevision().getRevision());
                return calendar;
            }
        });
    }

    /**
     * Query the system for all jobs matching the given nickname pattern.
     * If no nickname is provided, then the search is not restricted by nickname.
     */
    public List<JobConfiguration> getJobsByNicknamePattern(final String nicknamePattern) throws Exception {
        return withTransaction(null, new Callable<List<JobConfiguration>>() {
            public List<JobConfiguration> call() throws Exception {
                // A non-null pattern is wrapped as a one-element array; the other search filters
                // are left null.
                JobSearch search = new JobSearch(
                        null, null, nicknamePattern == null ? null : new String[] { nicknamePattern }, null, null, null,
                new DateTime().addMinutes(-1).clearSeconds());
                List<Connection.Row> rows = search.query();
                List<JobConfiguration> jobs = new ArrayList<JobConfiguration>();
                Set<Long> jobIdsHandled = new HashSet<Long>();
                // Each row is mapped column by column into a fresh JobBean; the revision is read
                // from the literal column "revision" and paired with "JOB".
                for (Connection.Row row : rows) {
                    JobBean job = new JobBean();
                    job.setPrimaryKeyId(row.getLong(JobBean.Columns.JOB_ID.toString()));
                    job.setRevision(new StatementDefinition.Revision("JOB", row.getLong("revision")));
                    job.setJobClass(row.getString(JobBean.Columns.JOB_CLASS.toString()));
                    job.setNickname(row.getString(JobBean.Columns.NICKNAME.toString()));
                    job.setPickupBufferMinutes(row.getLong(JobBean.Columns.PICKUP_BUFFER_MINUTES.toString()));
                    // The stored recovery-type text must name a RecoveryType constant for valueOf
                    // to succeed.
                    job.setRecoveryType(JobBean.RecoveryType
                            .valueOf(row.getString(JobBean.Columns.RECOVERY_TYPE.toString())));
                    job.setChainAll(row.getBoolean(JobBean.Columns.CHAIN_ALL.toString()));
                    job.setMinExecutionDuration(row.getString(JobBean.Columns.MIN_EXECUTION_DURATION.toString()));
                    job.setMaxExecutionDuration(row.getString(JobBean.Columns.MAX_EXECUTION_DURATION.toString()));
                    // When several rows share a job ID, only the first one seen is converted;
                    // later ones are built into a bean but discarded. Result order follows the
                    // query's row order.
                    if (!jobIdsHandled.contains(job.getPrimaryKeyId())) {
                        jobs.add(toJobConfiguration(job));
                        jobIdsHandled.add(job.getPrimaryKeyId());
                    }
                }
                return jobs;
            }
        });
    }


    /**
     * Delete a given job.
     *
     * @param job          the target job
     * @param cascadeDelete whether the deletion cascades
     * @param auditUser  the user responsible for the deletion
     */
    public void deleteJob(final Job job, final boolean cascadeDelete, final String auditUser) throws Exception {
        // Only the ID and version are copied into the definition; no other job field is used for
        // deletion.
        withTransaction(auditUser, new Callable<Object>() {
            public Object call() throws Exception {
                JobConfigurator configurator = JobConfigurator.get();
                ExistingJobDefinition def = new ExistingJobDefinition();
                def.setJobId(job.getJobId());
                def.setRevision(job.getVersion());

                configurator.deleteJob(def, cascadeDelete, true);
                return null;
            }
        });
    }

    /**
     * Modify the basic elements of the given job and return it; delegates to {@link JobConfigurator#modifyJob(ExistingJobDefinition)}
     */
    public JobConfiguration updateJob(final Job job, final String auditUser) throws Exception {
        return withTransaction(auditUser, new Callable<JobConfiguration>() {
            public JobConfiguration call() throws Exception {
                JobConfigurator configurator = JobConfigurator.get();
                // Builds the definition from every basic field of the caller's job, including its
                // version. modifyJob then stores it, and the returned bean is rebuilt into a full
                // configuration.
                ExistingJobDefinition def = new ExistingJobDefinition();
                def.setJobId(job.getJobId());
                def.setRevision(job.getVersion());
                def.setChainAll(job.isChainAll());
                def.setFixedHosts(job.getFixedHosts());
                def.setJobClass(job.getJobClass());
                // The parameter list is copied into an array of matching size, so getJobParameters
                // must return a list, not null.
                def.setJobParameters(job.getJobParameters().toArray(new JobParameter[job.getJobParameters().size()]));
                def.setMaxDuration(job.getMaxExecutionDuration());
                def.setMinDuration(job.getMinExecutionDuration());
                def.setNickname(job.getNickname());
                // A null pickup buffer stays null; otherwise the Long is narrowed by an int cast,
                // so values beyond int range wrap, e.g. 2147483648 becomes -2147483648.
                def.setPickupBufferMinutes(job.getPickupBufferMinutes() == null ? null : (int) job.getPickupBufferMinutes().longValue());
                // The recovery-type string goes to valueOf with no null check and must match a
                // constant name exactly.
                def.setRecoveryType(JobBean.RecoveryType.valueOf(job.getRecoveryType()));
                
                JobBean jobBean = configurator.modifyJob(def);

                return toJobConfiguration(jobBean);
            }
        });
    }

    /**
     * Create a new job with the given scheduling information. See {@link JobConfigurator#addJob(NewJobDefinition)}.
     *
     * @param schedule the schedule for the job
     */
    public JobConfiguration createJob(final Job job, final DateTime effectiveDate, final DateTime endDate,
                                      final String status, final String schedule, final Long customCalendarId, final String auditUser) throws Exception {
        return withTransaction(auditUser, new Callable<JobConfiguration>() {
            public JobConfiguration call() throws Exception {
                JobConfigurator configurator = JobConfigurator.get();
                // Copies the same basic fields as updateJob, but into a definition with no ID or
                // version. It also adds the first schedule state: the schedule, dates, status and
                // calendar.
                NewJobDefinition newJobDefinition = new NewJobDefinition();
                newJobDefinition.setChainAll(job.isChainAll());
                newJobDefinition.setFixedHosts(job.getFixedHosts());
                newJobDefinition.setJobClass(job.getJobClass());
                newJobDefinition.setJobParameters(job.getJobParameters().toArray(new JobParameter[job.getJobParameters().size()]));
                newJobDefinition.setMaxDuration(job.getMaxExecutionDuration());
                newJobDefinition.setMinDuration(job.getMinExecutionDuration());
                newJobDefinition.setNickname(job.getNickname());
                // Same null handling and int narrowing as in updateJob.
                newJobDefinition.setPickupBufferMinutes(job.getPickupBufferMinutes() == null ? null : (int) job.getPickupBufferMinutes().longValue());
                newJobDefinition.setRecoveryType(JobBean.RecoveryType.valueOf(job.getRecoveryType()));
                newJobDefinition.setSchedule(schedule);
                // Both dates have their seconds cleared, so neither may be null; e.g. 08:30:59 is
                // stored as 08:30:00.
                newJobDefinition.setEffectiveDate(effectiveDate.clearSeconds());
                newJobDefinition.setEndDate(endDate.clearSeconds());
                // Status is optional here: null passes through as null, while a non-null name must
                // match a JobStatus constant.
                newJobDefinition.setStatus(status == null ? null : JobStateBean.JobStatus.valueOf(status));
                newJobDefinition.setCustomCalendarId(customCalendarId);

                JobBean newJob = configurator.addJob(newJobDefinition);

                return toJobConfiguration(newJob);
            }
        });
    }


    /**
     * Add a new schedule state to the given job through {@link JobConfigurator#modifyJobState}.
     *
     * @param schedule the schedule for the new state
     */
    public JobConfiguration insertJobSchedule(final Job job, final DateTime effectiveDate, final DateTime endDate,
                                              final String status, final String schedule, final Long customCalendarId, final String auditUser) throws Exception {
        return withTransaction(auditUser, new Callable<JobConfiguration>() {
            public JobConfiguration call() throws Exception {
                JobConfigurator configurator = JobConfigurator.get();
                // The stored job is loaded by ID, so the caller's version and other job fields are
                // not consulted when adding the state.
                JobBean jobBean = JobBean.getJobBeanByPrimaryKey(job.getJobId());
                // Unlike createJob, the status is looked up without a null check, and both dates
                // again lose their seconds.
                JobBean modified = configurator.modifyJobState(jobBean, schedule, JobStateBean.JobStatus.valueOf(status),
                        effectiveDate.clearSeconds(), endDate.clearSeconds(), customCalendarId);

                return toJobConfiguration(modified);
            }
        });
    }

    /**
     * Overload which assumes no parameters specific to this run.
     *
     */
    public void submitOneTimeExecution(Job job, DateTime optionalFutureRuntime, String auditUser) throws Exception {
        submitOneTimeExecution(job, optionalFutureRuntime, null, auditUser);
    }

    /**
     * Execute a job outside of its schedule.
     *
     * @param job          the target job to run
     * @param optionalFutureRuntime if non-null, then the job will be run at the given time; else it will invoke as soon as possible
     * @param parameters    an optional array of parameters specific to this execution only
     * @param auditUser     the user responsible for the submission
     */
    public void submitOneTimeExecution(final Job job, final DateTime optionalFutureRuntime, final JobParameter[] parameters, final String auditUser) throws Exception {
        withTransaction(auditUser, new Callable<Object>() {
            public Object call() throws Exception {
                JobConfigurator configurator = JobConfigurator.get();
                // With no runtime the job goes to submitAdHocJob. Otherwise it is scheduled with
                // seconds cleared, e.g. 14:05:37 becomes 14:05:00. The parameters array, possibly
                // null, is passed unchanged either way.
                if (optionalFutureRuntime == null) {
                    configurator.submitAdHocJob(job.getJobId(), parameters);
                } else {
                    configurator.scheduleOneTime(job.getJobId(), optionalFutureRuntime.clearSeconds(), parameters);
                }
                return null;
            }
        });
    }

    /**
     * @return      A JobConfiguration POJO which represents the current state of the given job and includes attributes from its base definition
     */
    private JobConfiguration toJobConfiguration (JobBean job) throws Exception {
        // Starts from the bean's basic fields, using the revision number as the version and the
        // recovery type as its string. States, parameters and fixed hosts are then each looked up
        // by the job's primary key.
        JobConfiguration retVal = new JobConfiguration(
                job.getPrimaryKeyId(), job.getRevision().getRevision(),job.getJobClass(), job.getNickname(), job.getPickupBufferMinutes(),
                job.getRecoveryType().toString(), job.getChainAll(), job.getMinExecutionDuration(), job.getMaxExecutionDuration());

        JobConfigurator configurator = JobConfigurator.get();

        List<JobState> jobStates = new ArrayList<JobState>();
        // Every state returned for the job is copied as its effective date, end date, status name
        // and schedule.
        for (JobStateBean jobState : configurator.getJobStates(job.getPrimaryKeyId(), true)) {
            jobStates.add(new JobState(jobState.getEffectiveDate(), jobState.getEndDate(), jobState.getJobStatus().toString(),
                    jobState.getSchedule()));
        }
        retVal.setJobStates(jobStates);

        List<JobParameter> jobParameters = new ArrayList<JobParameter>();
        JobParameterDetail jobParamDetail = JobConfigurator.get().describeJobParameters(job.getPrimaryKeyId(), job.getJobClass());

        // Parameters are flattened to one entry per value: a parameter with three values yields
        // three JobParameter objects sharing its name and type.
        for (ParamWrapper wrapper : jobParamDetail.getDefinedParameters()) {
            for (String value : wrapper.getValues()) {
                jobParameters.add(new JobParameter(wrapper.getName(), wrapper.getType(), value));
            }
        }
        retVal.setJobParameters(jobParameters);

        List<String> fixedHosts = new ArrayList<String>();
        // Fixed hosts come from the job's running-host rows, ordered by row ID ascending, keeping
        // only the host names.
        for (JobRunningHostBean h : JobRunningHostBean.getJobRunningHostBeanRowsByJob(job, JobRunningHostBean.Columns.JOB_RUNNING_HOST_ID.asc())) {
            fixedHosts.add(h.getRunningHost());
        }
        retVal.setFixedHosts(fixedHosts);

        return retVal;
    }
}
