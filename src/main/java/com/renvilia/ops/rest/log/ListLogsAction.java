/*
 * Lists event logs that match the request's filters, one page at a time. process reads the record
 * limit, and buildSearch turns the query parameters into a LogSearch with default times and
 * checked categories and levels. The query then runs, and transformRow turns each row into a Log.
 * When more rows than the limit come back, the id of the extra row becomes the start key for the
 * next page.
 */
package com.renvilia.ops.rest.log;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.bean.log.Log;
import com.renvilia.ops.api.bean.log.LogListing;
import com.renvilia.ops.api.enums.Category;
import com.renvilia.ops.api.enums.LogLevel;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.log.LogSearch;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.List;

/**
 * List all logs for the given filter criteria.  Regular search criteria apply - specify startKey to page.
 */
public class ListLogsAction extends AbstractLogAction {
	@Override
	public JsonView process(RequestExtractor req) throws Exception {
		int maxRecords = getMaxRecordsConfig();
		// buildSearch asks for maxRecords+1 rows, so getting more rows than the limit shows there
		// is another page.
		LogSearch search = buildSearch(req, maxRecords);

		List<Connection.Row> results = search.query();

		boolean capped = results.size() > maxRecords;
		String pagingKey = null;
		if (capped) {
			// The extra last row is not returned; its event_log_id is sent as nextPageStartKey,
			// which a client sends back as startKey. For example, with a limit of 50 and 51 rows,
			// row 51's id becomes the key and 50 logs are returned.
			pagingKey = results.get(results.size()-1).getLong("event_log_id").toString();
			results = results.subList(0, maxRecords);
		}

		List<Log> logs = new ArrayList<>(results.size());
		for (Connection.Row row : results) {
			logs.add(transformRow(row));
		}

		LogListing listing = new LogListing().withLogs(logs).withNextPageStartKey(pagingKey);

		return new JsonView(listing);
	}

	/**
	 * Reads the raw columns directly instead of loading EventLogBean; the category and level
	 * columns go through valueOf, so an unknown stored value throws.
	 */
	private Log transformRow(Connection.Row row) {
		return new Log()
		.withCategory(Category.valueOf(row.getString("category")))
		.withEventTime(row.getDateTime("event_time"))
		.withHost(row.getString("host"))
		.withId(row.getLong("event_log_id"))
		.withLevel(LogLevel.valueOf(row.getString("event_level")))
		.withMessage(row.getString("message"))
		.withSummary(row.getString("summary"));
	}

	private LogSearch buildSearch(RequestExtractor req, int maxRecords) throws ValidationException {
		// One row beyond the limit lets process detect that another page exists.
		LogSearch search = new LogSearch(maxRecords+1, true);

        // An absent startKey becomes null, which starts from the beginning of the filtered range.
        Long startKey = req.getParameter("startKey") == null ? null: safeParse(req.getParameter("startKey"));
        search.setStartKey(startKey);

        String start = req.getParameter("start");
        if (start == null) {
	        // default to the current minute from the day before
	        search.setFromTime(new DateTime().clearSeconds().addDays(-1).addMinutes(1));
        }
        else {
            search.setFromTime(safeParseDateTime(start));
        }

        String end = req.getParameter("end");
        if (end == null) {
	        search.setToTime(search.getFromTime().addDays(1));
        }
        else {
            search.setToTime(safeParseDateTime(end));
        }

		search.setFilterText(req.getParameter("filterText"));
		// This is null when no host parameter is given, and it is passed on unchanged.
		search.setHosts(req.getParameterMap().get("host"));

        String[] categories = req.getParameterMap().get("category");
        // The raw strings go to the search first; a bad value is caught only by the loop below,
        // which runs before the search is returned and queried.
        search.setLogCategories(categories);

    	if (categories != null) {
	        for (String c: categories) {
	            valueOfCategory(c); // validates the value; the result is discarded
	        }
    	}

        String[] levels = req.getParameterMap().get("level");
        search.setLevels(levels);

    	if (levels != null) {
	        for (String l: levels) {
	            valueOfLevel(l); // validates the value; the result is discarded
	        }
    	}

        return search;
	}
}
