package com.renvilia.ops.rest.job;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.search.JobSearch;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * action for listing jobs, optionally filtered by host, active status, nickname, job class, folder,
 * parameter values and effective date
 *
 * @see RestAction
 */
public class ListJobsAction extends RestAction {

    @Override
    public JsonView process(RequestExtractor req) throws Database.DBException, ValidationException {
        // conversion + defaults
        Map<String, String[]> params = req.getParameterMap();
        // Each filter may repeat; an absent parameter gives a null array, which is passed to
        // JobSearch as is.
        String[] hosts = params.get("host");
        // Nicknames and job classes containing % match as LIKE patterns, others exactly.
        String[] nicknames = params.get("nickname");
        String[] jobClasses = params.get("jobClass");
        String[] folders = params.get("folder");
        // Query parameters named param_<name> filter by job parameter value.
        Map<String, List<String>> paramVals = getParameterFilters(req);
        String[] statuses = params.get("activeStatus");
        if (statuses != null) {
            // Each status is converted only as a check; the result is discarded and the original
            // strings go to the search.
            for (String status : statuses) {
                valueOfJobStatus(status);
            }
        }
        // Defaults to now; only the first effectiveDate value is used.
        DateTime effective = new DateTime();
        String[] effParam = params.get("effectiveDate");
        if (effParam != null && effParam.length > 0) {
            effective = safeParseDateTime(effParam[0]);
        }

        // search for jobs + process results
        JobSearch search = new JobSearch(hosts, statuses, nicknames, jobClasses, folders, paramVals, effective);
        List<Connection.Row> rows = search.query();
        List<Map<String, Object>> results = new ArrayList<>(rows.size());
        for (Connection.Row row : rows) {
            Map<String, Object> rowMap = row.toPrettyMap();
            // Computed per row from the job class, since the query result lacks it.
            rowMap.put("interruptable", JobConfigurator.get().isInterruptable((String) rowMap.get("jobClass"), null));
            // Bean column names are mapped to API names, as in describeSimpleJob: a null interval
            // becomes 0 and the exponent flag is true only when the stored value is 2.
            rename(rowMap, "failureRetries", "autoRetryCount");
            Object interval = rowMap.remove("failureRetryInterval");
            rowMap.put("autoRetryInterval", interval == null ? 0 : interval);
            Object exponent = rowMap.remove("failureRetryExponent");
            rowMap.put("autoRetryIntervalExponent", exponent != null && ((Number) exponent).intValue() == 2);
            // group the schedule fields under "activeSchedule"
            Map<String, Object> stateMap = remap(rowMap, "activeSchedule", "jobStatus", "schedule", "effectiveDate", "endDate", "jobStateId", "customCalendarId");
            // These renames apply inside the grouped map, giving activeSchedule.status and
            // activeSchedule.jobScheduleId.
            rename(stateMap, "jobStatus", "status");
            rename(stateMap, "jobStateId", "jobScheduleId");
            // Stored statuses have spaces ("UNSCHEDULED ACTIVE"); the API names use underscores.
            if (stateMap.get("status") != null) {
                stateMap.put("status", stateMap.get("status").toString().replace(' ', '_'));
            }
            results.add(rowMap);
        }

        return new JsonView(Collections.singletonMap("jobs", results));
    }
}
