package com.renvilia.ops.api.embedded;

import com.renvilia.ops.api.bean.log.Log;
import com.renvilia.ops.api.bean.log.LogListing;
import com.renvilia.ops.api.bean.log.LogListingParameters;
import com.renvilia.ops.rest.log.DescribeLogAction;
import com.renvilia.ops.rest.log.ListLogsAction;
import com.renvilia.suite.action.ValidationException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Interface to manage log items
 */
public class LogManager extends AbstractAPIManager {

	/**
	 * list log items using parameters
	 * @param parameters parameters
	 * @return listing object
	 * @throws ValidationException
	 * @throws Exception
	 */
	public LogListing listLogs(LogListingParameters parameters) throws ValidationException, Exception {
		// A null argument is replaced by an empty parameters object, so every getter below can be
		// called without a null check.
		if (parameters == null) {
			parameters = new LogListingParameters();
		}
		// Keys are request parameter names and must match what ListLogsAction expects. Renaming
		// one changes the filter that reaches the action.
		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		addParameter(paramMap, "filterText", parameters.getFilterText());
		addParameter(paramMap, "category", parameters.getCategories());
		addParameter(paramMap, "level", parameters.getLevels());
		addParameter(paramMap, "host", parameters.getHosts());
		addParameter(paramMap, "start", parameters.getStartDate());
		addParameter(paramMap, "end", parameters.getEndDate());
		addParameter(paramMap, "startKey", parameters.getStartKey());
		return runApiTarget(new ListLogsAction(), null, LogListing.class, null, paramMap, null);
	}
	
	/**
	 * get a single log item by id
	 * @param id id
	 * @return log entry
	 * @throws MissingEntityException
	 * @throws Exception
	 */
	public Log getLog(long id) throws MissingEntityException, Exception {
		// The id is boxed to a Long and passed in an immutable single-entry map under "id". Reads
		// pass no audit user.
		return runApiTarget(new DescribeLogAction(), null, Log.class, Collections.singletonMap("id", id), null, null);
	}
}
