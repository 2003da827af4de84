/*
 * Searches job chains by source job ids using SourceChainSearch. The result rows are trimmed to
 * the configured maximum, with a flag set when trimming happened. When filter info is requested,
 * an id/nickname JobPair array of every job is also built. Results, the flag and the job array are
 * put into the result map.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.ops.action.AbstractSearchAction;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.job.chain.SourceChainSearch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewChainsAction extends AbstractSearchAction<DashboardChainBean> {
	private List<Connection.Row> mResults;
	private boolean mCapped;
	protected JobPair[] mAllJobs;

	@Override
	protected void execute(DashboardChainBean t) throws Exception {
		int maxRecords = getMaxRecordsConfig();
		SourceChainSearch search = buildSearch(t, maxRecords);
		// validate runs before the job list is loaded and before the search query.
		search.validate();
		if (t.isIncludeFilterInfo()) {
			mAllJobs = getAllJobs();
		}
		mResults = search.query();
		// One extra row is requested, so more than maxRecords rows means more exist. For example,
		// with a maximum of 200, 201 rows sets capped and the list becomes a view of the first
		// 200.
		mCapped = mResults.size() > maxRecords;
		if (mCapped) {
			mResults = mResults.subList(0, maxRecords);
		}
	}
	
	private SourceChainSearch buildSearch(DashboardChainBean t, int maxRecorrds) {
		SourceChainSearch search = new SourceChainSearch(maxRecorrds + 1);
		search.setSourceJobIds(t.getSourceJobIds());
		return search;
	}
	
	public List<Connection.Row> getResults() {
		return mResults;
	}

	public boolean isCapped() {
		return mCapped;
	}
	
	public JobPair[] getJobs() {
		return mAllJobs;
	}
	
	@Override
	protected void addCustomResults(Map<String, Object> map) {
		map.put("allJobs", getJobs());
		map.put("results", getResults());
		map.put("capped", isCapped());
	}
	
	/**
	 * Jobs are ordered by nickname ascending, and each one is paired with its primary key.
	 */
	protected static JobPair[] getAllJobs() throws Database.DBException {
		List<JobPair> allJobs = new ArrayList<>();
		for (JobBean job : JobBean.getAllJobBeanRows(JobBean.Columns.NICKNAME.asc())) {
			allJobs.add(new JobPair(job.getPrimaryKeyId(), job.getNickname()));
		}
		return allJobs.toArray(new JobPair[allJobs.size()]);
	}
	
	/**
	 * The constructor is private, so JobPair instances can only be created within
	 * ViewChainsAction.
	 */
	public static class JobPair implements Serializable {
		private static final long serialVersionUID = 1L;
		private Long mJobId;
		private String mNickname;
		private JobPair(Long jobId, String nickname) {
			mJobId = jobId;
			mNickname = nickname;
		}
		public Long getJobId() {
			return mJobId;
		}
		public String getNickname() {
			return mNickname;
		}
	}
}
