/*
 * Creates a job when no job id is given, and updates one otherwise. A new job is built as a
 * NewJobDefinition carrying its schedule and status and passed to addJob. An existing job goes
 * through modifyJob and then, when schedule or status is given, through modifyJobState. Both paths
 * then load the job's current state with its custom calendar for the result map. Optimistic-lock
 * and revision failures become one refresh message.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.job.config.ExistingJobDefinition;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.config.NewJobDefinition;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.action.ValidationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@Action.ActionValidation(requiresValidation = true, requiredRole = "Write")
public class SaveJobAction extends AbstractJobAction {
	private static final String STALE_MESSAGE = "This job has been updated since the page was loaded. Please refresh and re-attempt your changes.";
	private JobBean mJob;
	private JobStateBean mCurrentState;

	@Override
	protected void execute(DashboardJobBean t) throws Exception {
		DateTime defaultStart = JobConfigurator.get().getNextSchedulableDateTime();
		DateTime start = (t.getEffectiveDate() == null ? defaultStart : t.getEffectiveDate());
		DateTime end = (t.getEndDate() == null ? JobConfigurator.END_OF_TIME : t.getEndDate());
		// Status stays null when none was sent. A new job rejects that case below, while an
		// existing job keeps its state.
		JobStateBean.JobStatus status = (t.getJobStatus() == null ? null : JobStateBean.JobStatus.valueOf(t.getJobStatus()));
		JobParameter[] params = buildJobParams(t);
		// No fixed hosts gives an empty list rather than null.
		List<String> hosts = (t.getFixedHosts() == null ? Collections.emptyList() : Arrays.asList(t.getFixedHosts()));
		JobBean.RecoveryType recovery = JobBean.RecoveryType.valueOf(t.getRecoveryType());
		try {
			if (t.getJobId() == null) {
				// A new job needs a status because NewJobDefinition takes one for its first state.
				if (status == null) {
					throw new ValidationException("Status is a required field.");
				}
				NewJobDefinition config = new NewJobDefinition(t.getNickname(), t.getJobClass(), recovery, t.getPickupBufferMinutes(), start, end, JobStateBean.JobStatus.valueOf(t.getJobStatus()), t.getSchedule(), hosts, params, t.getMinDuration(), t.getMaxDuration(), t.isChainAll(), t.getAutoRetryCount(), t.getCustomCalendarId(), t.getAutoRetryInterval(), t.getAutoRetryExponent(), t.isHostPreference(), t.isAutoInterrupt(), t.getFolder());
				mJob = JobConfigurator.get().addJob(config);
			} else {
				// For an existing job, an effective or end date without a status is rejected
				// before modifyJob runs, so nothing is saved.
				if (t.getJobStatus() == null && (t.getEffectiveDate() != null || t.getEndDate() != null)) {
					throw new ValidationException("An added schedule time was supplied without a state selected.");
				}
				ExistingJobDefinition def = new ExistingJobDefinition(t.getJobId(), t.getRevision(), t.getNickname(), t.getJobClass(), recovery, t.getPickupBufferMinutes(), hosts, params, t.getMinDuration(), t.getMaxDuration(), t.isChainAll(), t.getAutoRetryCount(), t.getAutoRetryInterval(), t.getAutoRetryExponent(), t.isHostPreference(), t.isAutoInterrupt(), t.getFolder());
				mJob = JobConfigurator.get().modifyJob(def);
				// The state change applies to the job returned by modifyJob. If only a schedule is
				// sent, status is null, and missing dates take the defaults computed above.
				if (t.getSchedule() != null || t.getJobStatus() != null) { // only process schedule if caller supplies info to set it
					mJob = JobConfigurator.get().modifyJobState(mJob, t.getSchedule(), status, start, end, t.getCustomCalendarId());
				}
			}
			// The current state is read again after either path, so the response reflects what was
			// just saved.
			mCurrentState = JobConfigurator.get().getCurrentJobState(mJob.getPrimaryKeyId(), true);
			mCurrentState.getCustomCalendar(); // load the custom calendar now
		} catch (Database.OptimisticLockException optEx) {
			throw new ValidationException(STALE_MESSAGE);
		} catch (AbstractBean.IncorrectRevisionException revEx) {
			throw new ValidationException(STALE_MESSAGE);
		}
	}
	
	public JobBean getJob() {
		return mJob;
	}
	
	public JobStateBean getCurrentState() {
		return mCurrentState;
	}
	
	@Override
	protected void addCustomResults(Map<String, Object> map) {
		map.put("job", getJob());
		map.put("currentState", getCurrentState());
	}
}
