/*
 * Runs one job a single time over REST: once the job id given by setJobId loads, the request
 * body's parameters and optional scheduled time decide between an immediate submission and a
 * one-time schedule through JobConfigurator, and a JSON map reports the outcome.
 */
package com.renvilia.ops.rest.job.schedule;

import com.renvilia.ops.api.bean.history.RuntimeSubmissionRequest;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.HashMap;
import java.util.Map;

public class ScheduleOneTimeRunAction extends RestAction {
	private Long mJobId;

	@Override
	public JsonView process(RequestExtractor req) throws Exception {
		if (loadJob(getJobId()) == null) {
			return null;
		}

		RuntimeSubmissionRequest body = buildRequestBody(RuntimeSubmissionRequest.class, req);
		// Parameters apply to this run only; none given means the job's own configuration.
		JobParameter[] params = getParameters(body.getParameters());
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("jobId", getJobId());

		// Without a scheduled time the job is submitted now, and its history record supplies the
		// time and runtime id; with one, only the requested time is echoed and no jobRuntimeId is
		// returned.
		if (body.getScheduledTime() == null) {
			JobHistoryBean history = JobConfigurator.get().submitAdHocJob(getJobId(), params);
			result.put("scheduledTime", history.getScheduledTime());
			result.put("jobRuntimeId", history.getPrimaryKeyId());
		} else {
			JobConfigurator.get().scheduleOneTime(getJobId(), body.getScheduledTime(), params);
			result.put("scheduledTime", body.getScheduledTime());
		}
		
		return new JsonView(result);
	}

	public Long getJobId() {
		return mJobId;
	}

	public void setJobId(Long jobId) {
		mJobId = jobId;
	}
}
