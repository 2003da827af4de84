package com.renvilia.ops.rest.job.schedule;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.servlet.Request;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.security.User;
import com.renvilia.suite.servlet.view.JsonView;

/**
 * Runtime preview limited to one job, which must exist first.
 */
public class ListJobPreviewRuntimesAction extends RestAction {
	private Long mJobId;

	@Override
	public JsonView process(Request req, User user) throws ValidationException, Database.DBException, ParameterException {
		if (loadJob(getJobId()) == null) {
			return null;
		}

		// Passes the single id as the varargs job filter, so only this job's runtimes are
		// previewed.
		return new ListPreviewRuntimesAction().search(req, getMaxRecordsConfig(), getJobId().toString());
	}

	public Long getJobId() {
		return mJobId;
	}

	public void setJobId(Long jobId) {
		mJobId = jobId;
	}
}
