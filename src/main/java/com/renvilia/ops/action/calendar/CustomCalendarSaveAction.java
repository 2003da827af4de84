/*
 * Saves a custom calendar from form input for callers with the write role. Dates are split into a
 * list, the name length is checked against the NAME column size, and the configurator saves them
 * with the submitted revision. Stale-data conflicts become a refresh message, and the saved bean
 * is exposed to the page.
 */
package com.renvilia.ops.action.calendar;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.Constant;
import com.renvilia.ops.action.job.DashboardJobBean;
import com.renvilia.ops.bean.CustomCalendarBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.action.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The {@link Action} that invokes the logic that saves a calendar.
 * 
 */
@Action.ActionValidation(requiresValidation = false, requiredRole = Constant.WRITE_ROLE)
public class CustomCalendarSaveAction extends Action<DashboardJobBean> {
	private static final String STALE_MESSAGE = "This calendar has been updated since the page was loaded. Please refresh and re-attempt your changes.";
	private CustomCalendarBean mBean;

	@Override
	protected void execute(DashboardJobBean t) throws Exception {
		List<String> dates = new ArrayList<String>();

		String strDate = StringUtil.isEmpty(t.getDates()) ? "" : t.getDates();
		// Separators can be mixed and repeated without making empty entries: "a, b\r\nc" gives a,
		// b, c, and empty input gives an empty list.
		StringTokenizer tokenizer = new StringTokenizer(strDate, ", \r\n");
		while (tokenizer.hasMoreTokens()) {
			dates.add(tokenizer.nextToken());
		}

		int maxNameLength = CustomCalendarBean.Columns.NAME.getSize();
		// A null name skips this check and is passed on unchanged.
		if (t.getCalendarName() != null && t.getCalendarName().length() > maxNameLength) {
			throw new ValidationException("Name's length cannot exceed " + maxNameLength + " characters.");
		}

		try {
			mBean =
				JobConfigurator.get().saveCustomCalendar(t.getCustomCalendarId(),
					t.getRevision() == null ? null : t.getRevision(), t.getCalendarName(), dates);
		} catch (Database.OptimisticLockException optEx) {
			throw new ValidationException(STALE_MESSAGE);
		} catch (AbstractBean.IncorrectRevisionException revEx) {
			throw new ValidationException(STALE_MESSAGE);
		}
	}

	@Override
	protected void addCustomResults(Map<String, Object> map) {
		map.put("calendar", mBean);
	}
}
