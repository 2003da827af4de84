/*
 * Runs a job once for a Write-role user. The run is either scheduled for the bean's effective date
 * or submitted right away, and the action then reports the time it is due to run.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.suite.action.Action;

import java.util.Map;

@Action.ActionValidation(
	requiresValidation = false,
	requiredRole = "Write"
)
public class AdHocJobSubmissionAction extends AbstractJobAction {
	/**
	 * Set by execute and read by addCustomResults, so it stays null in the results unless execute
	 * has finished.
	 */
	private DateTime mScheduledTime;

	@Override
	protected void execute(
		DashboardJobBean t
	) throws Exception {
		// Builds the parameters first, so an invalid name throws before anything is scheduled or
		// submitted.
		JobParameter[] params = AbstractJobAction.buildJobParams(t);

		// With an effective date, the reported time is that date as given. Without one, it is the
		// scheduled time on the history record returned by the immediate submission.
		if (t.getEffectiveDate() != null) {
			JobConfigurator.get().scheduleOneTime(t.getJobId(), t.getEffectiveDate(), params);
			this.mScheduledTime = t.getEffectiveDate();
		} else {
			JobHistoryBean history = JobConfigurator.get().submitAdHocJob(t.getJobId(), params);

			this.mScheduledTime = history.getScheduledTime();
		}
	}

	@Override
	protected void addCustomResults(
		Map<String, Object> map
	) {
		super.addCustomResults(map);

		map.put("scheduledTime", this.mScheduledTime);
	}
}
