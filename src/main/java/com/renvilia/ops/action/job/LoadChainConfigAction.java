/*
 * Prepares the job chain edit form. With no chain id, it creates a new chain whose selected modes
 * default to COMPLETED and FAILED. Otherwise it loads the stored chain, uses its mode statuses as
 * the selected modes, collects the conditions of every CONDITIONAL mode and derives a display
 * description. In both cases it then loads all jobs, builds the sorted status and operator choice
 * lists, and makes sure the form has at least one condition row. addCustomResults publishes the
 * fields execute filled.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.bean.BeanUtil;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.JobChainBean;
import com.renvilia.ops.bean.JobChainModeBean;
import com.renvilia.ops.bean.JobChainModeConditionBean;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.servlet.MissingPageException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class LoadChainConfigAction extends Action<DashboardChainBean> {
	/**
	 * EnumSet iterates in declaration order, so new chains get these defaults in the order the
	 * constants are declared.
	 */
	private static final EnumSet<JobChainModeBean.Status> DEFAULT_STATUSES = EnumSet.of(JobChainModeBean.Status.COMPLETED,
			JobChainModeBean.Status.FAILED);

	private JobChainBean mJobChain;
	private JobChainModeBean.Status[] mChainStatuses;
	private JobChainModeBean.Status[] mAllStatuses;
	private ViewChainsAction.JobPair[] mAllJobs;
	private JobChainModeConditionBean.Operator[] mConditionOperators;
	private ArrayList<JobChainModeConditionBean> mConditions;
	private String mDescription;

	@Override
	protected void execute(DashboardChainBean t) throws Exception {
		List<JobChainModeBean.Status> jobChainModes = new ArrayList<JobChainModeBean.Status>();
		// The list is created before the branch so both paths share it and the final empty check
		// always has a list to test.
		mConditions = new ArrayList<JobChainModeConditionBean>();
		if (t.getJobChainId() == null) {
			mJobChain = new JobChainBean();
			for (JobChainModeBean.Status status : DEFAULT_STATUSES) {
				jobChainModes.add(status);
			}
		} else {
			try {
				mJobChain = JobChainBean.getJobChainBeanByPrimaryKey(t.getJobChainId());
			} catch (Database.NoDataFoundException nde) {
				// A chain id with no row is reported as a missing page.
				throw new MissingPageException(nde);
			}

			List<JobChainModeBean> jobChainModeBeans = mJobChain.getJobChainModeBeanChildrenByJobChainId();
			for (JobChainModeBean jcmb : jobChainModeBeans) {
				jobChainModes.add(jcmb.getStatus());
			}

			// Conditions from every CONDITIONAL mode are appended to one list, one mode's batch
			// after another, each batch passed through createSortedListById.
			for (JobChainModeBean mode : jobChainModeBeans) {
				if (mode.getStatus().equals(JobChainModeBean.Status.CONDITIONAL)) {
					mConditions.addAll(BeanUtil.createSortedListById(mode.getJobChainModeConditionBeanChildrenByJobChainModeId()));
				}
			}
			// With no stored description, the text falls back to the source job's nickname, " to
			// ", then the chained-to job's nickname, for example "nightly-load to report-build".
			// New chains leave the description null.
			mDescription = StringUtil.isEmpty(getJobChain().getDescription()) ? getJobChain().getSourceJob().getNickname() + " to " 
					+ getJobChain().getChainedToJob().getNickname()
					: getJobChain().getDescription();
		}

		mAllJobs = ViewChainsAction.getAllJobs();

		ArrayList<JobChainModeBean.Status> validStatuses = new ArrayList<JobChainModeBean.Status>(
				Arrays.asList(JobChainModeBean.Status.values()));
		// KILLED is left out of the selectable statuses only. The chain's own statuses in
		// mChainStatuses are not filtered.
		validStatuses.remove(JobChainModeBean.Status.KILLED);

		mAllStatuses = validStatuses.toArray(new JobChainModeBean.Status[validStatuses.size()]);
		Arrays.sort(mAllStatuses, new Comparator<JobChainModeBean.Status>() {
			@Override
			public int compare(JobChainModeBean.Status o1, JobChainModeBean.Status o2) {
				return o1.getDisplayName().compareTo(o2.getDisplayName());
			}
		});
		// The chain's statuses keep the order of its modes, or of the defaults, and are not
		// sorted.
		mChainStatuses = jobChainModes.toArray(new JobChainModeBean.Status[jobChainModes.size()]);

		// values() returns a new array, so sorting it by display name does not reorder the enum
		// itself.
		mConditionOperators = JobChainModeConditionBean.Operator.values();
		Arrays.sort(mConditionOperators, new Comparator<JobChainModeConditionBean.Operator>() {
			@Override
			public int compare(JobChainModeConditionBean.Operator o1, JobChainModeConditionBean.Operator o2) {
				return o1.getDisplayName().compareTo(o2.getDisplayName());
			}
		});
		
		// A blank EQUALS condition gives the form one condition row to start from, for new chains
		// and for chains with no conditional mode.
		if (mConditions.isEmpty()) {
			JobChainModeConditionBean emptyCondition = new JobChainModeConditionBean();
			emptyCondition.setOperator(JobChainModeConditionBean.Operator.EQUALS);
			mConditions.add(emptyCondition);
		}
	}

	@Override
	protected void addCustomResults(Map<String, Object> map) {
		map.put("jobChain", getJobChain());
		map.put("chainStatuses", getChainStatuses());
		map.put("allJobs", getAllJobs());
		map.put("allStatuses", getAllStatuses());
		map.put("conditionOperators", getConditionOperators());
		map.put("conditionChainModes", getConditions());
		map.put("conditionalStatus", JobChainModeBean.Status.CONDITIONAL);
		map.put("description", getDescription());
	}

	public String getDescription() {
		return mDescription;
	}

	public JobChainModeBean.Status[] getAllStatuses() {
		return mAllStatuses;
	}

	public JobChainBean getJobChain() {
		return mJobChain;
	}

	public JobChainModeConditionBean.Operator[] getConditionOperators() {
		return mConditionOperators;
	}

	public ArrayList<JobChainModeConditionBean> getConditions() {
		return mConditions;
	}

	public JobChainModeBean.Status[] getChainStatuses() {
		return mChainStatuses;
	}

	private ViewChainsAction.JobPair[] getAllJobs() {
		return mAllJobs;
	}
}
