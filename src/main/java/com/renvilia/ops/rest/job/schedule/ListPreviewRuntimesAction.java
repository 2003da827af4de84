/*
 * Previews upcoming job run times within a window, for all jobs or only for the given job ids.
 * process reads the repeated jobId parameter and the configured record limit, then calls search.
 * search builds a RuntimePreviewSearch, runs it, trims the results to the limit, and flattens each
 * JobRuntime into an ordered map. The response gives the runtimes, whether they were capped, and
 * the effective start and end, so callers can see which defaults were applied.
 */
package com.renvilia.ops.rest.job.schedule;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.job.preview.RuntimePreviewSearch;
import com.renvilia.ops.job.schedule.JobRuntime;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListPreviewRuntimesAction extends RestAction {
    @Override
    public JsonView process(RequestExtractor req) throws ValidationException, Database.DBException, ParameterException, DateFormat.ParseException {
        // This is null when no jobId parameter is given, and search then sets no job filter.
        String[] jobIds = req.getParameterMap().get("jobId");
        return search(req, getMaxRecordsConfig(), jobIds);
    }

    /**
     * Public so that a caller can supply its own limit and job ids instead of the request's.
     */
    public JsonView search(RequestExtractor req, int maxRecords, String... jobIds) throws ValidationException, Database.DBException, ParameterException, DateFormat.ParseException {
        // Asks for one row beyond the limit so that getting that extra row shows the list was
        // capped. For example, maxRecords 100 gives a search limit of 101; if 101 rows come back,
        // capped is true and the list is cut to 100.
        RuntimePreviewSearch search = new RuntimePreviewSearch(maxRecords + 1);

        String start = req.getParameter("start");
        if (start == null) {
	        // default to the current minute
	        search.setFromTime(new DateTime().clearSeconds());
        }
        else {
            search.setFromTime(safeParseDateTime(start));
        }

        String end = req.getParameter("end");
        if (end == null) {
	        // With no end parameter, the window is one day from the start, whether the start was
	        // given or defaulted.
	        search.setToTime(search.getFromTime().addDays(1));
        }
        else {
            search.setToTime(safeParseDateTime(end));
        }

        if (jobIds != null) {
            Long[] jobs = new Long[jobIds.length];
            for (int i = 0; i < jobs.length; i++) {
                // Each id is converted separately by safeParse, and the Long array keeps the order
                // of the parameters.
                jobs[i] = safeParse(jobIds[i]);
            }
            search.setJobs(jobs);
        }

        List<JobRuntime> results = search.query();

        Map<String, Object> result = new HashMap<String, Object>();

        boolean capped = results.size() > maxRecords;
        if (capped) {
            results = results.subList(0, maxRecords);
        }

        List<Map<String, Object>> mapResults = new ArrayList<Map<String, Object>>();
        for (JobRuntime jr : results) {
            // LinkedHashMap keeps the fields in the order they are put below.
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("jobId", jr.getJobId());
            map.put("nickname", jr.getNickname());
            map.put("schedule", jr.getSchedule());
            map.put("scheduledTime", jr.getScheduledRuntime());
            map.put("scheduleEffectiveDate", jr.getScheduleEffectiveDate());
            map.put("scheduleEndDate", jr.getScheduleEndDate());

            mapResults.add(map);
        }

        result.put("runtimes", mapResults);
        result.put("capped", capped);
        // Echoes the effective window, including any defaults, so the client knows the range that
        // was searched.
        result.put("start", search.getFromTime());
        result.put("end", search.getToTime());

        return new JsonView(result);
    }
}
