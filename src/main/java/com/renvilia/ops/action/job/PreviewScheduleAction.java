/*
 * Computes the job states to show in a schedule preview, plus an id-to-name map of every custom
 * calendar, and returns both in the result map. When neither status nor schedule is supplied, the
 * states already stored for the job are read. Otherwise JobConfigurator.applyNewSchedule computes
 * the states the proposed schedule would produce.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.bean.CustomCalendarBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.job.config.JobConfigurator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PreviewScheduleAction extends AbstractJobAction {
	private List<JobStateBean> mJobStates;
	private HashMap<Long, String> mCustomCalendars;

	@Override
	protected void execute(DashboardJobBean t) throws Exception {
		if (t.getJobStatus() == null && t.getSchedule() == null) {
			// If no schedule/status info is supplied, just display the scheduled info in the database
			mJobStates = JobConfigurator.get().getJobStates(t.getJobId(), t.isIncludePastStates());
		} else {
			// A missing effective date falls back to the next schedulable time, and a missing end
			// date falls back to END_OF_TIME. SaveJobAction uses the same defaults.
			DateTime defaultStart = JobConfigurator.get().getNextSchedulableDateTime();
			DateTime start = (t.getEffectiveDate() == null ? defaultStart : t.getEffectiveDate());
			DateTime end = (t.getEndDate() == null ? JobConfigurator.END_OF_TIME : t.getEndDate());
			JobStateBean.JobStatus status = JobStateBean.JobStatus.valueOfJobStatus(t.getJobStatus());
			mJobStates = JobConfigurator.get().applyNewSchedule(t.getJobId(), t.getSchedule(), status, start, end, t.getCustomCalendarId(), t.isIncludePastStates(), true);
		}
		
		// LinkedHashMap keeps the order the query returns, sorted on NAME through ascCI, so
		// calendars appear in that order rather than by id.
		mCustomCalendars = new LinkedHashMap<>();
		for (CustomCalendarBean cal : CustomCalendarBean.getAllCustomCalendarBeanRows(CustomCalendarBean.Columns.NAME.ascCI())) {
			mCustomCalendars.put(cal.getPrimaryKeyId(), cal.getName());
		}
	}
	
	@Override
	protected void addCustomResults(Map<String, Object> map) {
		map.put("jobStates", mJobStates);
		map.put("customCalendars", mCustomCalendars);
	}
}
