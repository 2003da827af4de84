/*
 * Saves global job parameters built from the request, but only when canUserEdit allows the user
 * given to the constructor. Otherwise a ValidationException is thrown. On success the result map
 * gets success set to true.
 */
package com.renvilia.ops.action.job;

import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.security.User;

import java.util.Map;

public class SaveGlobalParametersAction extends AbstractConfigAction {
	public static final String GLOBAL_PARAM_EDIT_ADMIN_REQUIRED = "globalParamEditAdminRequired";
	public static final String GLOBAL_PARAM_READ_ADMIN_REQUIRED = "globalParamReadAdminRequired";
	private User mUser;
	private boolean mEditable;
	
	public SaveGlobalParametersAction(User user) throws ParameterException {
		mUser = user;
	}
	
	@Override
	protected void execute(DashboardJobBean t) throws Exception {
		// Permission is checked before any parameters are built, so a refused user causes no save
		// attempt.
		if (canUserEdit(mUser)) {
			JobParameter[] params = AbstractJobAction.buildJobParams(t);
			JobConfigurator.get().saveGlobalParameters(params);
		} else {
			throw new ValidationException("You are not allowed to edit global parameters.");
		}
	}
	
	@Override
	protected void addCustomResults(Map<String, Object> map) {
		map.put("success", true);
	}
	
	public boolean isEditable() {
		return mEditable;
	}
}
