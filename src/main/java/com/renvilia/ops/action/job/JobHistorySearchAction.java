/*
 * Runs the dashboard's job history search and, when the request asks for filter info, also gathers
 * the choice lists for the filter form. Before the search is built, execute fills in default dates
 * and drops invalid jobs. It queries one row more than the configured maximum so it can tell when
 * results were cut off. It also records the time range the search ran with. addCustomResults
 * publishes the fields execute filled, and the filter fields stay null when filter info was not
 * requested.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.collection.Pair;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.action.AbstractSearchAction;
import com.renvilia.ops.action.QueueInfo;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.search.JobHistorySearch;
import com.renvilia.suite.action.Action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Action.ActionValidation(requiresValidation=true)
public class JobHistorySearchAction extends AbstractSearchAction<DashboardJobHistoryBean> {
	
	private List<Map<String, Object>> mResults;
	private boolean mCapped;
	
	private List<String> mHosts;
	private Pair<Long, String>[] mAllJobs;
	private Set<JobHistoryBean.Status> mResubmissionStatuses;

	private DateTime mFromDate;
	private DateTime mToDate;
	private JobHistoryBean.Status[] mJobStatuses;
	private List<String> mAllFolders;
	
	@Override
	protected void execute(DashboardJobHistoryBean t) throws Exception {
		if (t.isIncludeFilterInfo()) {
			t.defaultDatesAndTimes();
			t.setJobs(filterInvalidJobs(t.getJobs()));
		}
		
		// The search asks for maxRecords + 1 rows, so getting more than maxRecords back shows that
		// more rows exist. For example, with a cap of 500, a result of 501 rows sets mCapped and
		// the list is trimmed to 500.
		int maxRecords = getMaxRecordsConfig();
		JobHistorySearch search = buildSearch(t, maxRecords);
		// These are read back from the search object, so the page shows the range the query
		// actually used.
		mFromDate = search.getFromTime();
		mToDate = search.getToTime();

		mResults = search.query();
		mCapped = mResults.size() > maxRecords;
		if (mCapped) {
			mResults = mResults.subList(0, maxRecords);
		}
		
		if (t.isIncludeFilterInfo()) {
			mHosts = QueueInfo.getRunningHosts();
			mAllJobs = getAllJobs();
			mAllFolders = getAllFolders();
			
			mJobStatuses = JobHistoryBean.Status.values();
			// values() returns a new array on each call, so sorting it by display name leaves the
			// enum's own order untouched.
			Arrays.sort(mJobStatuses, new Comparator<JobHistoryBean.Status>() {

				@Override
				public int compare(JobHistoryBean.Status o1, JobHistoryBean.Status o2) {
					return o1.getDisplayName().compareTo(o2.getDisplayName());
				}
			});
			
			mResubmissionStatuses = JobConfigurator.get().getValidResubmittableStatuses();
		}
	}

	private List<String> getAllFolders() throws Database.DBException {
		return JobConfigurator.get().getAllJobFolders(JobConfigurator.FolderListingMode.EXPANDED_WITHOUT_INTERMEDIATES);
	}
	
	/**
	 * Copies the bean's filters into a UI search whose limit is one above maxRecords, which is
	 * what lets execute detect capping.
	 */
	JobHistorySearch buildSearch(DashboardJobHistoryBean t, int maxRecords) {
		JobHistorySearch search = JobHistorySearch.createUISearch(maxRecords + 1);
		search.setFromTime(t.getFromDate());
		search.setToTime(t.getToDate());
		search.setHosts(t.getHosts());
		search.setJobs(t.getJobs());
		search.setFolders(t.getFolders());
		
		JobHistoryBean.Status[] statuses = new JobHistoryBean.Status[t.getStatuses().length];
		for (int i = 0; i < statuses.length; i++) {
			// Display labels map to enum constants by turning spaces into underscores and
			// uppercasing, so "In progress" becomes IN_PROGRESS. A label with no matching constant
			// makes valueOf throw IllegalArgumentException.
			statuses[i] = JobHistoryBean.Status.valueOf(t.getStatuses()[i].replaceAll(" ", "_").toUpperCase());
		}
		
		search.setStatuses(statuses);
		return search;
	}

	public List<Map<String, Object>> getResults() {
		return mResults;
	}

	public boolean isCapped() {
		return mCapped;
	}

	@Override
	protected void addCustomResults(Map<String, Object> map) {
		map.put("statuses", mJobStatuses);
		map.put("jobs", mAllJobs);
		map.put("folders", mAllFolders);
		map.put("hosts", mHosts);
		map.put("results", getResults());
		map.put("capped", isCapped());
		map.put("resubmissionStatuses", mResubmissionStatuses);
		
		map.put("fromDate", mFromDate);
		map.put("toDate", mToDate);
	}

	@SuppressWarnings("unchecked")
	private Pair<Long, String>[] getAllJobs() throws Database.DBException {
		List<Pair<Long, String>> allJobs = new ArrayList<Pair<Long, String>>();
		for (JobBean job : JobBean.getAllJobBeanRows(JobBean.Columns.NICKNAME.asc())) {
			allJobs.add(new Pair<Long, String>(job.getPrimaryKeyId(), job.getNickname()));
		}
		// Converting to a raw Pair array is why the unchecked warning is suppressed. The jobs keep
		// the nickname order the query gave them.
		return allJobs.toArray(new Pair[allJobs.size()]);
	}
}
