/*
 * Lists preview runtimes for one job: once the job id given by setJobId loads,
 * ListPreviewRuntimesAction runs the search, capped by the max-records configuration, using that
 * id as text.
 */
package com.renvilia.ops.rest.job.schedule;

import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.servlet.view.JsonView;

public class ListJobPreviewRuntimesAction extends RestAction {
	private Long mJobId;

	@Override
	public JsonView process(RequestExtractor req) throws Exception {
		if (loadJob(getJobId()) == null) {
			return null;
		}

		return new ListPreviewRuntimesAction().search(req, getMaxRecordsConfig(), getJobId().toString());
	}

	public Long getJobId() {
		return mJobId;
	}

	public void setJobId(Long jobId) {
		mJobId = jobId;
	}
}
