/*
 * Validates and saves a job chain configuration. Each selected trigger status becomes a
 * JobChainModeBean, and a CONDITIONAL status also gets condition children built from the request.
 * Everything is then passed to ChainConfigurator.saveChainingConfig. The saved chain and a display
 * description go into the result map. Optimistic-lock and revision failures become one refresh
 * message.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.JobChainBean;
import com.renvilia.ops.bean.JobChainModeBean;
import com.renvilia.ops.bean.JobChainModeConditionBean;
import com.renvilia.ops.job.chain.ChainConfigurator;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.action.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@Action.ActionValidation(requiresValidation = true, requiredRole = "Write")
public class SaveChainConfigAction extends Action<DashboardChainBean> {
	private static final String STALE_MESSAGE = "This job chain has been updated since the page was loaded. Please refresh and re-attempt your changes.";
	private JobChainBean mJobChain;
	private String mDescription;

	@Override
	protected void execute(DashboardChainBean t) throws Exception {
		Long sourceJobId = t.getJob();
		Long targetJobId = t.getTargetJob();
		String schedule = t.getSchedule();
		// When no revision is supplied, null is passed instead of a JOB_CHAIN Revision.
		StatementDefinition.Revision rev = (t.getRevision() == null ? null : new StatementDefinition.Revision("JOB_CHAIN", t.getRevision()));
		Long jobChainId = t.getJobChainId();
		boolean isEnabled = t.isChainingEnabled();
		String[] statuses = t.getStatuses();
		List<JobChainModeBean> chainModes = new ArrayList<>();
		if (statuses != null) {
			List<String> statusList = Arrays.asList(statuses);
			// COMPLETED and CONDITIONAL are mutually exclusive. The check runs before any
			// conversion, so a rejected request builds no beans.
			if (statusList.contains(JobChainModeBean.Status.CONDITIONAL.toString()) && statusList.contains(JobChainModeBean.Status.COMPLETED.toString())) {
				throw new ValidationException("The Completed trigger state cannot be used when the Conditional state is selected. Please select only one or the other and resubmit your changes.");
			}
			for (String stringStatus : statuses) { // convert to bean
				// Each status string gets its own mode bean. Only the CONDITIONAL one receives
				// conditions, and every submitted condition is attached to it.
				JobChainModeBean.Status status = JobChainModeBean.Status.valueOfStatus(stringStatus);
				JobChainModeBean bean = new JobChainModeBean();
				if (JobChainModeBean.Status.CONDITIONAL.equals(status)) {
					for (DashboardParameter cond : t.getConditions()) {
						JobChainModeConditionBean c = new JobChainModeConditionBean();
						if (StringUtil.isEmpty(cond.getName())) {
							throw new ValidationException("Condition variable name must not be empty.");
						}
						c.setContextKey(cond.getName());
						// The operator comes from the condition's type through Operator.valueOf,
						// so a name that is not an Operator constant throws
						// IllegalArgumentException.
						c.setOperator(JobChainModeConditionBean.Operator.valueOf(cond.getType()));
						List<String> conditionValues = new ArrayList<>();
						if (cond.getValues() != null) {
							for (String v : cond.getValues()) {
								// Empty values are allowed only for operators named in
								// VALID_EMPTY_VALUE_TYPES. After that check, null values are
								// dropped but empty strings are kept.
								if (StringUtil.isEmpty(v) && !ChainConfigurator.VALID_EMPTY_VALUE_TYPES.contains(c.getOperator().name())) {
									throw new ValidationException("Condition value must not be empty.");
								}
								if (v != null) {
									conditionValues.add(v);
								}
							}
						}
						// All of a condition's values are stored as one string, joined with
						// newline separators.
						c.setValue(StringUtil.join(conditionValues, "\n"));
						bean.addJobChainModeConditionBeanChildByJobChainModeId(c);
					}
				}
				bean.setStatus(status);
				chainModes.add(bean);
			}
		}
		try {
			mJobChain = ChainConfigurator.get().saveChainingConfig(jobChainId, rev, sourceJobId, targetJobId, isEnabled, schedule, chainModes, t.getDescription());
			// When the saved chain has an empty description, the display text is built from the
			// two nicknames, for example "Load to Report" for source Load and target Report.
			mDescription = (StringUtil.isEmpty(getJobChain().getDescription()) ? getJobChain().getSourceJob().getNickname() + " to " + getJobChain().getChainedToJob().getNickname() : getJobChain().getDescription());
		} catch (Database.OptimisticLockException optEx) {
			throw new ValidationException(STALE_MESSAGE);
		} catch (AbstractBean.IncorrectRevisionException revEx) {
			throw new ValidationException(STALE_MESSAGE);
		}
	}
	
	@Override
	protected void addCustomResults(Map<String, Object> map) {
		map.put("jobChain", getJobChain());
		// mDescription stays null only if execute did not get through the save, and in that case
		// the key is left out.
		if (mDescription != null) {
			map.put("description", mDescription);
		}
	}
	
	public JobChainBean getJobChain() {
		return mJobChain;
	}
}
