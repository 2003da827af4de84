/*
 * Interrupts one job run. execute loads the job history row named by the request's job history id,
 * then passes it to the job configurator's interruptJob along with the id of the user given to the
 * constructor.
 */
package com.renvilia.ops.action.job;

import com.renvilia.ops.action.AbstractSearchAction;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.security.User;

@Action.ActionValidation(requiresValidation=false, requiredRole="Write")
public class InterruptJobHistoryAction extends AbstractSearchAction<DashboardJobHistoryBean> {
	
	private User mUser;
	
	public InterruptJobHistoryAction(User user) {
		mUser = user;
	}

	@Override
	protected void execute(DashboardJobHistoryBean t) throws Exception {
		JobHistoryBean jh = JobHistoryBean.getJobHistoryBeanByPrimaryKey(t.getJobHistoryId());
		JobConfigurator.get().interruptJob(jh, mUser.getUserId());
	}
	
	
}
