/*
 * Lists upcoming job runtimes within a time window using RuntimePreviewSearch. The result list is
 * trimmed to the configured maximum, with a flag set when trimming happened. The results, the
 * window bounds and, when filter info is requested, an id/nickname array of all jobs go into the
 * result map.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.collection.Pair;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.action.AbstractSearchAction;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.job.preview.RuntimePreviewSearch;
import com.renvilia.ops.job.schedule.JobRuntime;
import com.renvilia.suite.action.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Action.ActionValidation(requiresValidation = true)
public class RuntimePreviewSearchAction extends AbstractSearchAction<DashboardJobHistoryBean> {
	private List<JobRuntime> mResults;
	private boolean mCapped;
	private Pair<Long, String>[] mAllJobs;
	private DateTime mFromDate;
	private DateTime mToDate;
	
	@Override
	@SuppressWarnings("unchecked")
	protected void execute(DashboardJobHistoryBean t) throws Exception {
		// When filter info is requested, the job filter is passed through filterInvalidJobs. The
		// window is then reset to run from the current time to one day later, which replaces any
		// dates sent by the caller.
		if (t.isIncludeFilterInfo()) {
			t.setJobs(filterInvalidJobs(t.getJobs()));
			t.setFromDate(new DateTime().clearSeconds());
			t.setToDate(t.getFromDate().addDays(1));
		}
		int maxRecords = getMaxRecordsConfig();
		RuntimePreviewSearch search = buildSearch(t, maxRecords);
		// The search is built to return up to maxRecords + 1 rows, so getting more than maxRecords
		// shows more exist. For example, with a maximum of 500, 501 rows sets capped and the list
		// becomes a subList view of the first 500.
		mResults = search.query();
		mCapped = mResults.size() > maxRecords;
		if (mCapped) {
			mResults = mResults.subList(0, maxRecords);
		}
		// The bounds are read back from the search object, so the response reports the window the
		// search was given.
		mFromDate = search.getFromTime();
		mToDate = search.getToTime();
		if (t.isIncludeFilterInfo()) {
			mAllJobs = getAllJobs();
		}
	}
	
	private RuntimePreviewSearch buildSearch(DashboardJobHistoryBean t, int maxRecords) {
		RuntimePreviewSearch search = new RuntimePreviewSearch(maxRecords + 1);
		search.setFromTime(t.getFromDate());
		search.setToTime(t.getToDate());
		search.setJobs(t.getJobs());
		return search;
	}
	
	public List<JobRuntime> getResults() {
		return mResults;
	}

	public boolean isCapped() {
		return mCapped;
	}
	
	@Override
	protected void addCustomResults(Map<String, Object> map) {
		map.put("allJobs", mAllJobs);
		map.put("results", getResults());
		map.put("capped", isCapped());
		map.put("fromDate", mFromDate);
		map.put("toDate", mToDate);
	}
	
	/**
	 * Jobs are ordered by nickname ascending, and each Pair holds the job's primary key with its
	 * nickname.
	 */
	private Pair<Long, String>[] getAllJobs() throws Database.DBException {
		List<Pair<Long, String>> allJobs = new ArrayList<>();
		for (JobBean job : JobBean.getAllJobBeanRows(JobBean.Columns.NICKNAME.asc())) {
			allJobs.add(new Pair<Long, String>(job.getPrimaryKeyId(), job.getNickname()));
		}
		return allJobs.toArray(new Pair[allJobs.size()]);
	}
}
