/*
 * Creates a schedule for an existing job and answers with that job's refreshed schedule list.
 * process loads the job named by the injected job id, reads a ScheduleCreationRequest from the
 * request, fills in default start and end dates, and passes everything to
 * JobConfigurator.modifyJobState. It then hands off to ListJobSchedulesAction with the same id and
 * request, so the response has the same shape as the listing endpoint.
 */
package com.renvilia.ops.rest.job.schedule;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateRange;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.bean.schedule.ScheduleCreationRequest;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

public class AddJobScheduleAction extends RestAction {
    /**
     * Must be set before process runs, because both the job lookup and the listing hand-off read
     * it.
     */
    private Long mJobId;

    @Override
    public JsonView process(RequestExtractor req) throws Database.DBException, ValidationException, DateRange.DateRangeException {
        JobBean job = loadJob(getJobId());
        // An unknown job ends processing with a null view before the body is read, so nothing is
        // changed.
        if (job == null) {
            return null;
        }
        ScheduleCreationRequest body = buildRequestBody(ScheduleCreationRequest.class, req);

        // Maps the request's state enum to JobStatus by constant name, so the two enums need
        // matching names.
        JobStateBean.JobStatus state = valueOfJobStatus(body.getState().name());
        // A missing effective date becomes the configurator's next schedulable time, and a missing
        // end date becomes END_OF_TIME, which leaves the schedule open-ended.
        DateTime start = body.getEffectiveDate() == null ? JobConfigurator.get().getNextSchedulableDateTime() : body.getEffectiveDate();
        DateTime end = body.getEndDate() == null ? JobConfigurator.END_OF_TIME : body.getEndDate();
        JobConfigurator.get().modifyJobState(job, body.getSchedule(), state, start, end, body.getCustomCalendarId());

        ListJobSchedulesAction listAction = new ListJobSchedulesAction();
        listAction.setJobId(getJobId());
        // Passes the same request on, so any start or end query parameters on it also filter the
        // returned list.
        return listAction.process(req);
    }

    public Long getJobId() {
        return mJobId;
    }
    public void setJobId(Long jobId) {
        mJobId = jobId;
    }
}
