/*
 * Loads all jobs in nickname order and turns the conflict configurator's grouped id lists into
 * groups of job beans for the conflict page. Each id is looked up in a map built from the full job
 * list, and the order within each group is kept. An id with no matching job adds null to its
 * group.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.bean.BeanUtil;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.job.config.ConflictConfigurator;
import com.renvilia.suite.action.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoadConflictsAction extends Action<DashboardConflictBean> {

	private List<JobBean> mAllJobs;

	private List<List<JobBean>> mGroupedConflicts;

	@Override
	protected void execute(DashboardConflictBean t) throws Exception {
		List<JobBean> allJobBeanRows = JobBean.getAllJobBeanRows(JobBean.Columns.NICKNAME.asc());
		mGroupedConflicts = new ArrayList<List<JobBean>>();
		Map<Long, JobBean> jobMap = BeanUtil.toMap(allJobBeanRows);
		for (List<Long> group : ConflictConfigurator.get().getGroupedOrderedConflicts()) {
			// The list is sized to the group so it never has to grow while being filled.
			List<JobBean> jobs = new ArrayList<JobBean>(group.size());
			for (Long id : group) {
				jobs.add(jobMap.get(id));
			}
			mGroupedConflicts.add(jobs);
		}
		mAllJobs = allJobBeanRows;

	}

	public List<JobBean> getAllJobs() {
		return mAllJobs;
	}

	public List<List<JobBean>> getGroupedConflicts() {
		return mGroupedConflicts;
	}

	@Override
	protected void addCustomResults(Map<String, Object> map) {
		map.put("allJobs", getAllJobs());
		map.put("groupedConflicts", getGroupedConflicts());
	}

}
