/*
 * Deletes a job for a Write-role user. It builds an ExistingJobDefinition from the request bean,
 * then calls the job configurator, with cascading taken from the bean. A lock failure or a
 * revision mismatch ends as the same refresh message.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.db.Database;
import com.renvilia.ops.job.config.ExistingJobDefinition;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.action.ValidationException;

@Action.ActionValidation(
	requiresValidation = false,
	requiredRole = "Write"
)
public class DeleteJobAction extends AbstractJobAction {
	private static final String STALE_MESSAGE = "This job has been updated since the page was loaded. Please refresh and re-attempt your changes.";

	public DeleteJobAction() {
	}

	@Override
	protected void execute(
		DashboardJobBean t
	) throws Exception {
		try {
			// Only the id, revision, nickname, class and pickup buffer come from the bean. Every
			// other slot is fixed at null or false.
			ExistingJobDefinition def = new ExistingJobDefinition(
				t.getJobId(), t.getRevision(), t.getNickname(), t.getJobClass(),
				null, t.getPickupBufferMinutes(), null, null,
				null, null, false, null,
				null, null, false, false,
				null
			);

			// The cascade flag comes from the bean, and the third argument is always false in this
			// action.
			JobConfigurator.get().deleteJob(def, t.isCascadeDelete(), false);
		} catch (Database.OptimisticLockException optEx) {
			throw new ValidationException(STALE_MESSAGE);
		} catch (AbstractBean.IncorrectRevisionException revEx) {
			throw new ValidationException(STALE_MESSAGE);
		}
	}
}
