/*
 * Returns the schedules of one job as JSON, optionally limited to a time window. process checks
 * that the job exists, parses the optional start and end query parameters, and validates the two
 * together. It then fills a map with the job id plus whatever addJobSchedules adds for that
 * window.
 */
package com.renvilia.ops.rest.job.schedule;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.action.AbstractDBSearch;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.HashMap;
import java.util.Map;

public class ListJobSchedulesAction extends RestAction {
    private Long mJobId;

    @Override
    public JsonView process(RequestExtractor req) throws Database.DBException, ValidationException {
        // An unknown job yields a null view, and the parameters are never parsed.
        if (loadJob(getJobId()) == null) {
            return null;
        }

        // A bound stays null when its parameter is absent and is passed on as an open end.
        DateTime startTime = null;
        DateTime endTime = null;

        String start = req.getParameter("start");
        if (start != null) {
            startTime = safeParseDateTime(start);
        }
        String end = req.getParameter("end");
        if (end != null) {
            endTime = safeParseDateTime(end);
        }

        // Date problems are collected into one exception, which is thrown only if validateDates
        // recorded at least one message.
        ValidationException ex = new ValidationException();
        AbstractDBSearch.validateDates(ex, startTime, endTime);

        if (!ex.getMessages().isEmpty()) {
            throw ex;
        }

        Map<String, Object> viewMap = new HashMap<>();

        viewMap.put("jobId", getJobId());

        addJobSchedules(getJobId(), viewMap, startTime, endTime);

        return new JsonView(viewMap);
    }

    public Long getJobId() {
        return mJobId;
    }
    public void setJobId(Long jobId) {
        mJobId = jobId;
    }
}
