/*
 * Deletes the custom calendar whose id is on the bean, for callers with the write role, and turns
 * a stale-data failure into a validation message asking for a refresh.
 */
package com.renvilia.ops.action.calendar;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.db.Database;
import com.renvilia.ops.Constant;
import com.renvilia.ops.action.job.DashboardJobBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.action.ValidationException;

/**
 * The {@link Action} that invokes the logic that deletes a calendar.
 */
@Action.ActionValidation(requiresValidation = false, requiredRole = Constant.WRITE_ROLE)
public class CustomCalendarDeleteAction extends Action<DashboardJobBean> {
	private static final String STALE_MESSAGE = "This calendar has been updated since the page was loaded. Please refresh and re-attempt your changes.";

	@Override
	protected void execute(DashboardJobBean t) throws Exception {
		try {
			// An optimistic-lock failure and a mismatched bean revision both give the same
			// message, so the user sees one outcome for either conflict.
			JobConfigurator.get().deleteCustomCalendar(t.getCustomCalendarId());
		} catch (Database.OptimisticLockException optEx) {
			throw new ValidationException(STALE_MESSAGE);
		} catch (AbstractBean.IncorrectRevisionException revEx) {
			throw new ValidationException(STALE_MESSAGE);
		}
	}
}
