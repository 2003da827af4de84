/*
 * Resubmits one job-history record by id. The client's revision of the JOB_HISTORY row is passed
 * along, so a record that changed since the page loaded is rejected.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.ops.action.AbstractSearchAction;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.action.ValidationException;

@Action.ActionValidation(requiresValidation = false, requiredRole = "Write")
public class ResubmitJobHistoryAction extends AbstractSearchAction<DashboardJobHistoryBean> {
	@Override
	protected void execute(DashboardJobHistoryBean t) throws Exception {
		try {
			JobConfigurator.get().resubmitJobHistory(t.getJobHistoryId(), new StatementDefinition.Revision("JOB_HISTORY", t.getRevision()));
		} catch (AbstractBean.IncorrectRevisionException revEx) {
			throw new ValidationException("This job has been updated since the page was refreshed. Please refresh and re-attempt your changes.");
		}
	}
}
