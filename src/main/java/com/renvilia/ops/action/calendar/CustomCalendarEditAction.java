/*
 * Loads a custom calendar by id for the edit page and exposes it together with its comma-separated
 * dates rewritten one per line for a text area.
 */
package com.renvilia.ops.action.calendar;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.action.job.DashboardJobBean;
import com.renvilia.ops.bean.CustomCalendarBean;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.servlet.MissingPageException;

import java.util.Map;

/**
 * Loads a custom calendar for editing.
 */
public class CustomCalendarEditAction extends Action<DashboardJobBean> {

	/**
	 * Starts as an empty bean, so a request without an id shows a blank form.
	 */
	private CustomCalendarBean mBean = new CustomCalendarBean();

	@Override
	protected void execute(DashboardJobBean t) throws Exception {
		if (t.getCustomCalendarId() != null) {
			try {
				mBean = CustomCalendarBean.getCustomCalendarBeanByPrimaryKey(t.getCustomCalendarId());
			} catch (Database.NoDataFoundException nde) {
				// an unknown calendar is reported as a missing page
				throw new MissingPageException(nde);
			}
		}
	}

	@Override
	protected void addCustomResults(Map<String, Object> map) {
		map.put("calendar", mBean);
		// Dates "a,b" become "a" and "b" on separate lines; a null date string gives empty text.
		map.put("datesAsString", mBean != null && mBean.getDates() != null ? mBean.getDates().replace(",", "\n") : "");
	}
}
