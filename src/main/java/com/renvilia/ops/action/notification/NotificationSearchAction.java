/*
 * Runs a notification search for the dashboard and supplies the rows and, when asked, the level
 * and category choices for the filter form. execute over-fetches by one row to detect capping.
 * When filter info is requested, it also fixes the level list and builds a sorted category list.
 */
package com.renvilia.ops.action.notification;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.action.AbstractSearchAction;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Level;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class NotificationSearchAction extends AbstractSearchAction<DashboardNotificationBean> {
	private List<Connection.Row> mResults;
	private boolean mCapped;
	private List<Category> mCategories;
	private Level[] mLevels;
	private DateTime mFromDate;
	private DateTime mToDate;

	@Override
	protected void execute(DashboardNotificationBean t) throws Exception {
		if (t.isIncludeFilterInfo()) {
			t.defaultDatesAndTimes();
		}
		int maxRecords = getMaxRecordsConfig();
		// Asking for maxRecords + 1 rows means a full maxRecords + 1 result sets capped and is
		// trimmed, while any shorter result is left whole.
		NotificationSearch search = new NotificationSearch(maxRecords + 1, false);
		search.setFromTime(t.getFromDate());
		search.setToTime(t.getToDate());
		search.setLevels(t.getLevels());
		search.setCategories(t.getCategories());
		search.validate();
		mResults = search.query();
		mCapped = mResults.size() > maxRecords;
		if (mCapped) {
			mResults = mResults.subList(0, maxRecords);
		}
		mFromDate = search.getFromTime();
		mToDate = search.getToTime();
		if (t.isIncludeFilterInfo()) {
			// Only these four levels are offered, in this fixed order.
			mLevels = new Level[] { Level.FATAL, Level.ERROR, Level.WARNING, Level.INFO };
			mCategories = Category.getSubscribableCategories();
			// JOB_RUN is added when the subscribable list lacks it, so job run notifications can
			// always be filtered. This changes the returned list, so that list must be modifiable.
			if (!mCategories.contains(Category.JOB_RUN)) {
				mCategories.add(Category.JOB_RUN);
			}
			// Sorting happens after the possible JOB_RUN addition, so that category lands in its
			// alphabetical place.
			Collections.sort(mCategories, new Comparator<Category>() {
				@Override
				public int compare(Category o1, Category o2) {

					return o1.getDisplayName().compareTo(o2.getDisplayName());
				}
			});
		}
	}

	public List<Connection.Row> getResults() {
		return mResults;
	}

	public boolean isCapped() {
		return mCapped;
	}

	public List<Category> getCategories() {
		return mCategories;
	}

	public Level[] getLevels() {
		return mLevels;
	}

	@Override
	protected void addCustomResults(Map<String, Object> map) {
		// Levels and categories stay null when filter info was not requested.
		map.put("levels", getLevels());
		map.put("categories", getCategories());
		map.put("results", getResults());
		map.put("capped", isCapped());
		map.put("fromDate", mFromDate);
		map.put("toDate", mToDate);
	}

}
