/*
 * Loads the calendar list in execute and publishes it under the key "calendars" in
 * addCustomResults, so the result map is filled only after execute has run.
 */
package com.renvilia.ops.action.calendar;

import com.renvilia.ops.action.job.DashboardJobBean;
import com.renvilia.ops.bean.CustomCalendarBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.suite.action.Action;

import java.util.List;
import java.util.Map;

/**
 * Lists all custom calendars, ordered by name.
 */
public class CustomCalendarSearchAction extends Action<DashboardJobBean> {
	/**
	 * Holds the list from the last execute call and stays null before it.
	 */
	private List<CustomCalendarBean> mCalendars;

	@Override
	protected void execute(DashboardJobBean t) throws Exception {
		mCalendars = JobConfigurator.get().listCustomCalendars();
	}

	@Override
	protected void addCustomResults(Map<String, Object> map) {
		map.put("calendars", mCalendars);
	}
}
