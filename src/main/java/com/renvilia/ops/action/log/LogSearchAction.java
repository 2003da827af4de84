/*
 * Runs a log search from the dashboard form and hands the rows and the filter choices to the view.
 * execute builds a LogSearch from the bean and asks for one record more than the configured
 * maximum, then trims back to tell whether the results were capped. addCustomResults then
 * publishes the rows, the cap flag, the date range the search used, and the levels, categories and
 * hosts to choose from.
 */
package com.renvilia.ops.action.log;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.action.AbstractSearchAction;
import com.renvilia.ops.action.QueueInfo;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.log.LogSearch;
import com.renvilia.suite.action.Action;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@Action.ActionValidation(requiresValidation = true)
public class LogSearchAction extends AbstractSearchAction<DashboardLogBean> {
	private List<Connection.Row> mResults;
	private List<String> mHosts;
	private boolean mCapped;
	private DateTime mFromDate;
	private DateTime mToDate;

	@Override
	protected void execute(DashboardLogBean t) throws Exception {
		if (t.isIncludeFilterInfo()) {
			// Only requests that want filter info get default dates; other requests use the dates
			// as submitted.
			t.defaultDatesAndTimes();
		}
		int maxRecords = getMaxRecordsConfig();
		LogSearch search = buildSearch(t, maxRecords);
		search.validate();
		mResults = search.query();
		// With maxRecords 500, a 501-row result is marked capped and cut to 500; exactly 500 rows
		// is not capped.
		mCapped = mResults.size() > maxRecords;
		if (mCapped) {
			mResults = mResults.subList(0, maxRecords);
		}
		// Dates are read back from the search after validation rather than from the bean, so the
		// view shows the range that was queried.
		mFromDate = search.getFromTime();
		mToDate = search.getToTime();
		if (t.isIncludeFilterInfo()) {
			mHosts = QueueInfo.getLogHosts();
		}
	}

	private LogSearch buildSearch(DashboardLogBean t, int maxRecords) {
		// The extra row is what lets execute tell a complete result from a truncated one.
		LogSearch search = new LogSearch(maxRecords + 1, false);
		search.setFilterText(t.getFilterText());
		search.setFromTime(t.getFromDate());
		search.setToTime(t.getToDate());
		search.setHosts(t.getHosts());
		search.setLevels(t.getLogLevels());
		search.setLogCategories(t.getLogCategories());
		return search;
	}

	public List<Connection.Row> getResults() {
		return mResults;
	}

	public boolean isCapped() {
		return mCapped;
	}

	@Override
	protected void addCustomResults(Map<String, Object> map) {
		map.put("results", getResults());
		map.put("capped", isCapped());
		map.put("allLevels", Level.values());
		Category[] categories = Category.values();
		// Categories are sorted by display name so the filter list reads alphabetically.
		Arrays.sort(categories, new Comparator<Category>() {

			@Override
			public int compare(Category o1, Category o2) {
				return o1.getDisplayName().compareTo(o2.getDisplayName());
			}
		});
		map.put("allCategories", categories);
		// Hosts stays null unless the request asked for filter info.
		map.put("hosts", mHosts);
		map.put("fromDate", mFromDate);
		map.put("toDate", mToDate);
	}
}
