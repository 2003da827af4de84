/*
 * Builds a downloadable tab-separated file of the result name/value pairs recorded for one job
 * run, sorted by name ignoring case and encoded as UTF-8. getFile returns those bytes once execute
 * has run, and null before that.
 */
package com.renvilia.ops.action.job;

import com.renvilia.ops.action.AbstractSearchAction;
import com.renvilia.ops.bean.JobHistoryResultBean;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JobHistoryResultsAction extends AbstractSearchAction<DashboardJobHistoryBean> {
	
	private byte[] mFile;
	
	@Override
	protected void execute(DashboardJobHistoryBean t) throws Exception {
		List<JobHistoryResultBean> results = JobHistoryResultBean.getJobHistoryResultBeanRowsByJobHistoryId(t.getJobHistoryId());
		// Collections.sort is stable, so names that differ only in case keep the order the query
		// returned them in.
		Collections.sort(results, new Comparator<JobHistoryResultBean>() {

			@Override
			public int compare(JobHistoryResultBean o1, JobHistoryResultBean o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
		StringBuilder file = new StringBuilder("Name\tValue\n");
		for (JobHistoryResultBean r : results) {
			file.append(r.getName()).append("\t").append(r.getValue()).append("\n");
		}
		mFile = file.toString().getBytes("UTF-8");
		
	}
	
	public byte[] getFile() {
		return mFile;
	}
}
