/*
 * Builds a downloadable tab-separated UTF-8 file of the configuration parameters recorded for one
 * job run. The run's history row supplies the job id, scheduled time and runtime ordinal, which
 * together key the parameter lookup. Rows are sorted by parameter name ignoring case, and getFile
 * returns the bytes once execute has run.
 */
package com.renvilia.ops.action.job;

import com.renvilia.ops.action.AbstractSearchAction;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobHistoryConfigBean;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JobRunParametersAction extends AbstractSearchAction<DashboardJobHistoryBean> {
	
	private byte[] mFile;
	
	@Override
	protected void execute(DashboardJobHistoryBean t) throws Exception {
		JobHistoryBean j = JobHistoryBean.getJobHistoryBeanByPrimaryKey(t.getJobHistoryId());
		List<JobHistoryConfigBean> results = JobHistoryConfigBean.getJobHistoryConfigBeanRowsByJobIdAndScheduledTimeAndRuntimeOrdinal(j.getJobId(), j.getScheduledTime(), j.getRuntimeOrdinal());
		Collections.sort(results, new Comparator<JobHistoryConfigBean>() {

			@Override
			public int compare(JobHistoryConfigBean o1, JobHistoryConfigBean o2) {
				return o1.getParameterName().compareToIgnoreCase(o2.getParameterName());
			}
		});
		// The header row is written first, so an empty parameter list still gives a file holding
		// only the Name and Value header line.
		StringBuilder file = new StringBuilder("Name\tValue\n");
		for (JobHistoryConfigBean r : results) {
			file.append(r.getParameterName()).append("\t").append(r.getValue()).append("\n");
		}
		mFile = file.toString().getBytes("UTF-8");
		
	}
	
	public byte[] getFile() {
		return mFile;
	}
}
