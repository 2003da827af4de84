package com.renvilia.ops.api.embedded;

import com.renvilia.ops.api.bean.history.JobInterruptResult;
import com.renvilia.ops.api.bean.history.RuntimeListing;
import com.renvilia.ops.api.bean.history.RuntimeListingParameters;
import com.renvilia.ops.api.bean.history.RuntimeResubmissionResult;
import com.renvilia.ops.api.bean.history.RuntimeResult;
import com.renvilia.ops.api.bean.history.RuntimeSubmissionRequest;
import com.renvilia.ops.api.bean.history.RuntimeSubmissionResult;
import com.renvilia.ops.api.bean.schedule.RuntimePreviewListing;
import com.renvilia.ops.api.bean.schedule.RuntimePreviewParameters;
import com.renvilia.ops.rest.job.history.DescribeJobHistoryAction;
import com.renvilia.ops.rest.job.history.InterruptJobHistoryAction;
import com.renvilia.ops.rest.job.history.ListHistoryAction;
import com.renvilia.ops.rest.job.history.ResubmitJobHistoryAction;
import com.renvilia.ops.rest.job.schedule.ListPreviewRuntimesAction;
import com.renvilia.ops.rest.job.schedule.ScheduleOneTimeRunAction;
import com.renvilia.suite.action.ValidationException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Interface for managing job runtimes
 */
public class RuntimeManager extends AbstractAPIManager {

	/**
	 * list runtime previews using parameters
	 * @param parameters parameters
	 * @return listing results
	 * @throws ValidationException
	 * @throws Exception
	 */
	public RuntimePreviewListing listRuntimePreviews(RuntimePreviewParameters parameters) throws ValidationException, Exception {
		// A null argument becomes an empty parameters object, so the getters below need no null
		// check.
		if (parameters == null) {
			parameters = new RuntimePreviewParameters();
		}
		Map<String, String[]> params = new HashMap<String, String[]>();
		// Previews filter only by job ids and a date range. There is no paging key here, unlike
		// listRuntimes.
		addParameter(params, "jobId", parameters.getJobIds());
		addParameter(params, "start", parameters.getStartDate());
		addParameter(params, "end", parameters.getEndDate());
		return runApiTarget(new ListPreviewRuntimesAction(), null, RuntimePreviewListing.class, null, params, null);
	}
	
	/**
	 * list runtimes using parameters
	 * @param parameters parameters
	 * @return listing results
	 * @throws ValidationException
	 * @throws Exception
	 */
	public RuntimeListing listRuntimes(RuntimeListingParameters parameters) throws ValidationException, Exception {
		// Same null handling as listRuntimePreviews.
		if (parameters == null) {
			parameters = new RuntimeListingParameters();
		}
		Map<String, String[]> params = new HashMap<String, String[]>();
		addParameter(params, "jobId", parameters.getJobIds());
		addParameter(params, "status", parameters.getStatuses());
		addParameter(params, "host", parameters.getHosts());
		addParameter(params, "folder", parameters.getFolders());
		addParameter(params, "start", parameters.getStartDate());
		addParameter(params, "end", parameters.getEndDate());
		addParameter(params, "startKey", parameters.getStartKey());
		// Sort direction and quantity travel as ordinary request parameters alongside the filters.
		addParameter(params, "sort", parameters.getSortDirection());
		addParameter(params, "quantity", parameters.getQuantity());
		// The free-form filter map is optional. A null map adds nothing.
		if (parameters.getFilterParameters() != null) {
			for(Map.Entry<String, List<String>> entry : parameters.getFilterParameters().entrySet()) {
				List<String> paramValues = entry.getValue();
				// Entries with a null key or a null value list are skipped. An empty list still
				// adds an empty array.
				if (entry.getKey() != null && paramValues != null) {
					// The "param_" prefix keeps these apart from the fixed keys above, none of
					// which start that way. For example, {"region": ["east", "west"]} becomes
					// "param_region" -> {"east", "west"}.
					params.put("param_" + entry.getKey(), paramValues.toArray(new String[paramValues.size()]));
				}
			}
		}
		// The map is complete here, so an override of runRuntimeListing receives every filter
		// already built.
		return runRuntimeListing(params);
	}
	
	/**
	 * Subclasses can override this to change how the finished map is run. By default it goes to
	 * ListHistoryAction.
	 */
	protected RuntimeListing runRuntimeListing(Map<String, String[]> params) throws Exception {
		return runApiTarget(new ListHistoryAction(), null, RuntimeListing.class, null, params, null);
	}
	
	/**
	 * get a single jobRuntime
	 * @param jobRuntimeId runtime to get
	 * @return result
	 * @throws MissingEntityException
	 * @throws Exception
	 */
	public RuntimeResult getRuntime(long jobRuntimeId) throws MissingEntityException, Exception {
		// Runtimes are looked up under "jobHistoryId", not "id". The key must stay in step with
		// the history actions.
		return runApiTarget(new DescribeJobHistoryAction(), null, RuntimeResult.class, Collections.singletonMap("jobHistoryId", jobRuntimeId), null, null);
	}
	
	/**
	 * submit job for one-time run
	 * @param jobId job to run
	 * @param req request
	 * @param auditUser user info
	 * @return submission result
	 * @throws MissingEntityException
	 * @throws ValidationException
	 * @throws Exception
	 */
	public RuntimeSubmissionResult submitRuntime(long jobId, RuntimeSubmissionRequest req, String auditUser) throws MissingEntityException, ValidationException, Exception {
		validateRequired("RuntimeSubmissionRequest", req);
		// This map is keyed by "jobId", not "jobHistoryId", because the call targets a job rather
		// than an existing runtime.
		return runApiTarget(new ScheduleOneTimeRunAction(), req, RuntimeSubmissionResult.class, Collections.singletonMap("jobId", jobId), null, auditUser);
	}
	
	/**
	 * resubmit runtime for re-run
	 * @param jobRuntimeId runtime
	 * @param auditUser user info
	 * @return resubmission result
	 * @throws MissingEntityException
	 * @throws ValidationException
	 * @throws Exception
	 */
	public RuntimeResubmissionResult resubmitRuntime(long jobRuntimeId, String auditUser) throws MissingEntityException, ValidationException, Exception {
		// Resubmit and interrupt send no body, only the runtime id under "jobHistoryId" and the
		// audit user.
		return runApiTarget(new ResubmitJobHistoryAction(), null, RuntimeResubmissionResult.class, Collections.singletonMap("jobHistoryId", jobRuntimeId), null, auditUser);
	}
	
	/**
	 * interrupt running job
	 * @param jobRuntimeId runtime to interrupt
	 * @param auditUser user info
	 * @return interrupt result
	 * @throws MissingEntityException
	 * @throws ValidationException
	 * @throws Exception
	 */
	public JobInterruptResult interruptRuntime(long jobRuntimeId, String auditUser) throws MissingEntityException, ValidationException, Exception {
		return runApiTarget(new InterruptJobHistoryAction(), null, JobInterruptResult.class, Collections.singletonMap("jobHistoryId", jobRuntimeId), null, auditUser);
	}
}
