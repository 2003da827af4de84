/*
 * Runs the current-state job search for the dashboard, filtering by the request's fixed hosts, job
 * statuses and folders, with the current time as reference. When filter info is requested it also
 * loads the host, status and folder choice lists. Otherwise those lists stay null in the published
 * results.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.action.QueueInfo;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.search.JobSearch;

import java.util.List;
import java.util.Map;

public class JobSearchAction extends AbstractJobAction {

	private List<Connection.Row> mResults;

	private List<String> mHosts;
	private List<JobStateBean.JobStatus> mStatuses;

	private List<String> mFolders;

	
	@Override
	protected void execute(DashboardJobBean t) throws Exception {
		JobSearch search = new JobSearch(t.getFixedHosts(), t.getJobStatuses(), null, null, t.getFolders(), null, new DateTime());
		mResults = search.query();

		if (t.isIncludeFilterInfo()) {
			mHosts = QueueInfo.getFixedHosts();
			// Reuses JobViewAction's ordering: ENABLED, then DISABLED, then the other statuses by
			// name.
			mStatuses = JobViewAction.getJobStatuses();
			mFolders = JobConfigurator.get().getAllJobFolders(JobConfigurator.FolderListingMode.EXPANDED_WITHOUT_INTERMEDIATES);
		}
	}

	@Override
	protected void addCustomResults(Map<String, Object> map) {
		map.put("results", mResults);

		map.put("allFolders", mFolders);
		map.put("allHosts", mHosts);
		map.put("allStatuses", mStatuses);
	}

}
