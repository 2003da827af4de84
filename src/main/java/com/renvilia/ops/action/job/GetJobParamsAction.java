/*
 * Describes a job class's parameters for the dashboard, returning the job description and the
 * defined and custom parameter lists. Values are masked for users with limited read access only.
 * The getters fall back to an empty string and empty lists when nothing was loaded.
 */
package com.renvilia.ops.action.job;

import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.config.JobParameterDetail;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.suite.security.User;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GetJobParamsAction extends AbstractConfigAction {
	private JobParameterDetail mParameterDescription;
	private User mUser;

	public GetJobParamsAction(
		User user
	) throws ParameterException {
		mUser = user;
	}

	@Override
	protected void execute(
		DashboardJobBean t
	) throws Exception {
		// The job id wins when present. For example, a null job id with clone id 42 describes
		// parameters using 42.
		Long id = (t.getJobId() == null) ? t.getJobCloneId() : t.getJobId();

		// Without a job class nothing is loaded, so the results carry "" and two empty lists.
		if (t.getJobClass() != null) {
			mParameterDescription = JobConfigurator.get().describeJobParameters(
				id, t.getJobClass()
			);

			// Unlike EditGlobalParametersAction, this check skips the Admin role. A LimitedRead
			// user with Admin but no Write or API still gets masked values.
			if (mUser.isMemberOfRole("LimitedRead") && !mUser.isMemberOfRole("Write") && !mUser.isMemberOfRole("API")) {
				//Only hide config if they aren't also just a regular editor
				hideConfig(this.getDefinedParameters());
				hideConfig(this.getCustomParameters());
			}
		}
	}

	@Override
	protected void addCustomResults(
		Map<String, Object> map
	) {
		map.put("jobDescription",    this.getJobDescription());
		map.put("definedParameters", this.getDefinedParameters());
		map.put("customParameters",  this.getCustomParameters());
	}

	// ---------------------------------------------------------------------------
	// GETTERS
	// ---------------------------------------------------------------------------

	public String getJobDescription() {
		// Checks for null, because execute leaves the description unset when the job class is
		// null.
		return (mParameterDescription == null) ? "" : mParameterDescription.getJobDescription();
	}

	public List<ParamWrapper> getDefinedParameters() {
		return (mParameterDescription == null) ? Collections.<ParamWrapper>emptyList() : mParameterDescription.getDefinedParameters();
	}

	public List<ParamWrapper> getCustomParameters() {
		return (mParameterDescription == null) ? Collections.<ParamWrapper>emptyList() : mParameterDescription.getCustomParameters();
	}
}
