/*
 * Lists the global parameters and uses two settings and the user's roles to decide whether their
 * values are masked and whether the user may edit them. The parameter list and the editable flag
 * are both returned in the results.
 */
package com.renvilia.ops.action.job;

import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.suite.security.User;

import java.util.List;
import java.util.Map;

public class EditGlobalParametersAction extends AbstractConfigAction {
	/**
	 * Set once in the constructor, so each instance checks roles for exactly one user.
	 */
	private User mUser;
	private List<ParamWrapper> mParameters;
	private boolean mEditable;


	public EditGlobalParametersAction(
		User user
	) throws ParameterException {
		mUser = user;
	}

	@Override
	protected void execute(
		DashboardJobBean t
	) throws Exception {
		mParameters = JobConfigurator.get().listGlobalParameters();

		// The read requirement defaults to false when unset, and the edit requirement defaults to
		// true.
		boolean adminRequiredForRead = mParams.getSingle(
			Boolean.class, GLOBAL_PARAM_READ_ADMIN_REQUIRED, false
		);

		//The below scenario is contradictory, so default to no admin requirement
		if (adminRequiredForRead && !mParams.getSingle(
			Boolean.class, GLOBAL_PARAM_EDIT_ADMIN_REQUIRED, true
		)) {
			// For example, read required true with edit required false resets read to false. A
			// Write user then sees real values and, through canUserEdit, may also edit.
			adminRequiredForRead = false;
		}

		boolean hasApiRole	 = mUser.isMemberOfRole("API");
		boolean hasAdminRole = mUser.isMemberOfRole("Admin");
		mEditable			 = canUserEdit(mUser);

		// Masking happens when reading needs admin and the user has neither API nor Admin. It also
		// happens for a LimitedRead user without Write, API or Admin, even when the read
		// requirement is off.
		if ((adminRequiredForRead) && !hasApiRole && !hasAdminRole) {
			hideConfig(mParameters);
		} else if (mUser.isMemberOfRole("LimitedRead") && !mUser.isMemberOfRole("Write") && !hasApiRole && !hasAdminRole) {
			//Only hide config if they aren't also just a regular editor
			hideConfig(mParameters);
		}
	}

	@Override
	protected void addCustomResults(
		Map<String, Object> map
	) {
		// Reports the list as left by execute, so masked values are what reach the results.
		map.put("parameters", this.getParameters());
		map.put("editable",   this.isEditable());
	}

	// ---------------------------------------------------------------------------
	// GETTERS
	// ---------------------------------------------------------------------------

	public List<ParamWrapper> getParameters() {
		return mParameters;
	}

	public boolean isEditable() {
		return mEditable;
	}
}
