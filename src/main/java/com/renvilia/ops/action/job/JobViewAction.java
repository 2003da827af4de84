/*
 * Prepares the job edit page for three cases: a new job when neither a job id nor a clone id is
 * given, an existing job, or a clone of one. For existing and cloned jobs it loads the job row,
 * its running hosts and its current state. A clone keeps only the source's status and schedule.
 * After the parent's execute runs with the job class set, it gathers known job classes, running
 * hosts, custom calendars, the next schedulable time and all folders for addCustomResults.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.action.QueueInfo;
import com.renvilia.ops.bean.CustomCalendarBean;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobRunningHostBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.job.ClasspathJobScanner;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.maint.JobHistoryCleanupJob;
import com.renvilia.ops.job.maint.LogCleanupJob;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.suite.security.User;
import com.renvilia.suite.servlet.MissingPageException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class JobViewAction extends GetJobParamsAction {

	private JobBean mJob;
	private Set<String> mJobRunningHosts;
	private List<String> mHosts;
	private TreeSet<String> mKnownJobClasses;
	private JobStateBean mCurrentState;
	private boolean mCloneJob;
	private List<CustomCalendarBean> mCustomCalendars;
	private DateTime mNextSchedulableTime;
	private List<String> mFolders;
	

	public JobViewAction(User user) throws ParameterException {
		super(user);
	}

	/**
	 * Supplies the known-class list with every distinct job class already saved in the job table.
	 */
	private static final StatementDefinition.ReadStmtDefinition GET_JOB_TYPES = new StatementDefinition.ReadStmtDefinition(
			"select distinct JOB_CLASS from $px$JOB");

	@Override
	protected void execute(DashboardJobBean t) throws Exception {
		if (t.getJobId() == null && t.getJobCloneId() == null) {
			mJob = new JobBean();
			mCurrentState = buildInitialJobState();
		} else {
			// With no job id given, the clone id is what selects clone mode.
			mCloneJob = t.getJobId() == null;
			try {
				mJob = JobBean.getJobBeanByPrimaryKey(mCloneJob ? t.getJobCloneId() : t.getJobId());
			} catch (Database.NoDataFoundException nde) {
				// An unknown id is reported as a missing page instead of a database error.
				throw new MissingPageException(nde);
			}
			
			// LinkedHashSet drops duplicate host names while keeping ascending running-host-id
			// order.
			mJobRunningHosts = new LinkedHashSet<String>();
			for (JobRunningHostBean h : JobRunningHostBean.getJobRunningHostBeanRowsByJob(mJob, JobRunningHostBean.Columns.JOB_RUNNING_HOST_ID.asc())) {
				mJobRunningHosts.add(h.getRunningHost());
			}
			
			mCurrentState = JobConfigurator.get().getCurrentJobState(mJob.getPrimaryKeyId(), true);
			
			if (mCloneJob) {
				// The clone starts from a new state bean, so apart from status and schedule
				// nothing from the source job's state carries over.
				JobStateBean initialState = buildInitialJobState();
				initialState.setJobStatus(mCurrentState.getJobStatus());
				initialState.setSchedule(mCurrentState.getSchedule());
				mCurrentState = initialState;
			}
		}
		
		// This must be set before super.execute so the parent sees the job's class. For a new job
		// it is whatever a fresh JobBean holds.
		t.setJobClass(mJob.getJobClass());
		super.execute(t);
		
		// The TreeSet keeps class names sorted and unique across all three sources: the two
		// internal cleanup jobs, stored classes and classpath scanning.
		mKnownJobClasses = new TreeSet<String>(Arrays.asList(JobHistoryCleanupJob.class.getName(), LogCleanupJob.class.getName()));//Add internal classes
		List<Connection.Row> executeQueryDisconnected = ThreadContext.get().executeQueryDisconnected(GET_JOB_TYPES);
		for (Connection.Row row : executeQueryDisconnected) {
			mKnownJobClasses.add(row.getString("job_class"));
		}
		// allowScriptJobs defaults to false and is passed to the classpath scanner as its include
		// flag.
		Boolean include = Parameters.get().getSingle(Boolean.class, "allowScriptJobs", false);
		mKnownJobClasses.addAll(ClasspathJobScanner.getScannedClasses(include));
		
		mHosts = QueueInfo.getRunningHosts();
		mCurrentState.getCustomCalendar();
		mCustomCalendars = CustomCalendarBean.getAllCustomCalendarBeanRows(CustomCalendarBean.Columns.NAME.ascCI());
		mNextSchedulableTime = JobConfigurator.get().getNextSchedulableDateTime();
		mFolders = JobConfigurator.get().getAllJobFolders(JobConfigurator.FolderListingMode.FULLY_EXPANDED);
	}

	private JobStateBean buildInitialJobState() {
		JobStateBean retVal = new JobStateBean();
		retVal.setJobStatus(JobStateBean.JobStatus.ENABLED);
		return retVal;
	}

	@Override
	protected void addCustomResults(Map<String, Object> map) {
		// Parent results are added first, so any same-named key put below replaces the parent's
		// value.
		super.addCustomResults(map);
		map.put("job", getJob());
		map.put("cloneJob", isCloneJob());
		map.put("jobRunningHosts", getJobRunningHosts());
		map.put("recoveryTypes", getRecoveryTypes());
		map.put("jobStates", getJobStatuses());
		map.put("hosts", mHosts);
		map.put("knownJobClasses", getKnownJobClasses());
		map.put("currentState", getCurrentState());
		map.put("customCalendars", getCustomCalendars());
		map.put("nextSchedulableTime", mNextSchedulableTime);
		map.put("jobFolders", mFolders);
	}

	private List<CustomCalendarBean> getCustomCalendars() {
		return mCustomCalendars;
	}

	public boolean isCloneJob() {
		return mCloneJob;
	}

	/**
	 * Orders statuses for selection lists: ENABLED first, DISABLED second, then all the others
	 * sorted by constant name. Both are removed before sorting and reinserted at index 0 and 1, so
	 * their position does not depend on their names.
	 */
	public static List<JobStateBean.JobStatus> getJobStatuses() {
		List<JobStateBean.JobStatus> values = new ArrayList<JobStateBean.JobStatus>(Arrays.asList(JobStateBean.JobStatus.values()));
		values.remove(JobStateBean.JobStatus.ENABLED);
		values.remove(JobStateBean.JobStatus.DISABLED);
		Collections.sort(values, new Comparator<JobStateBean.JobStatus>() {
			@Override
			public int compare(JobStateBean.JobStatus o1, JobStateBean.JobStatus o2) {
				return o1.name().compareTo(o2.name());
			}
		});
		values.add(0, JobStateBean.JobStatus.ENABLED);
		values.add(1, JobStateBean.JobStatus.DISABLED);
		return values;
	}

	public JobBean.RecoveryType[] getRecoveryTypes() {
		return JobBean.RecoveryType.values();
	}

	public JobBean getJob() {
		return mJob;
	}

	public JobStateBean getCurrentState() {
		return mCurrentState;
	}

	public Set<String> getJobRunningHosts() {
		return mJobRunningHosts;
	}

	public List<String> getHosts() {
		return mHosts;
	}

	public TreeSet<String> getKnownJobClasses() {
		return mKnownJobClasses;
	}

}
