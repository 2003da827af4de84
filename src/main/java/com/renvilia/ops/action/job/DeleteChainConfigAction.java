/*
 * Deletes a job chain configuration for a Write-role user. It checks the revision the page loaded,
 * so a chain changed since then is not removed. The two stale-revision exceptions become the same
 * user-facing message.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.ops.job.chain.ChainConfigurator;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.action.ValidationException;

@Action.ActionValidation(
	requiresValidation = false,
	requiredRole = "Write"
)
public class DeleteChainConfigAction extends Action<DashboardChainBean> {
	private static final String STALE_MESSAGE = "This job chain has been updated since the page was loaded. Please refresh and re-attempt your delete.";

	public DeleteChainConfigAction() {
	}

	@Override
	protected void execute(
		DashboardChainBean t
	) throws Exception {
		// Pairs the JOB_CHAIN table name with the revision the client sent, which is passed
		// through even when null.
		StatementDefinition.Revision rev = new StatementDefinition.Revision("JOB_CHAIN", t.getRevision());

		Long jobChainId = t.getJobChainId();

		// Catches only the two stale-revision exceptions and turns them into a ValidationException
		// with STALE_MESSAGE. Any other failure from the delete propagates unchanged.
		try {
			ChainConfigurator.get().deleteChainingConfig(jobChainId, rev);
		} catch (Database.OptimisticLockException optEx) {
			throw new ValidationException(STALE_MESSAGE);
		} catch (AbstractBean.IncorrectRevisionException revEx) {
			throw new ValidationException(STALE_MESSAGE);
		}
	}
}
