package com.renvilia.ops.rest.job.schedule;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.servlet.Request;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.action.Validator;
import com.renvilia.suite.security.User;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.HashMap;
import java.util.Map;

public class ScheduleOneTimeRunAction extends RestAction {
	private Long mJobId;

	@Override
	public JsonView process(Request req, User user) throws Exception {
		// A missing job gives a null view before the body is read.
		if (loadJob(getJobId()) == null) {
			return null;
		}

		RequestBody body = buildRequestBody(RequestBody.class, req);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("jobId", getJobId());

		// Without a scheduled time the job is submitted ad hoc. Only that path returns a
		// jobRuntimeId, taken from the new history row.
		if (body.getScheduledTime() == null) {
			JobHistoryBean history = JobConfigurator.get().submitAdHocJob(getJobId());
			result.put("scheduledTime", history.getScheduledTime());
			result.put("jobRuntimeId", history.getPrimaryKeyId());
		} else {
			// With a time, a one-time run is scheduled and the response echoes the requested time,
			// with no runtime id.
			JobConfigurator.get().scheduledOneTime(getJobId(), body.getScheduledTime());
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

	/**
	 * The request body instance containing the parameters in the request body.
	 */
	public static class RequestBody {
		@Validator.FieldProperty(displayName = "scheduledTime", maxLength = 0, required = false)
		private DateTime mScheduledTime;

		public DateTime getScheduledTime() {
			return mScheduledTime;
		}

		public void setScheduledTime(DateTime scheduledTime) {
			this.mScheduledTime = scheduledTime;
		}
	}
}
