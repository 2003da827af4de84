/*
 * Supplies the shared pieces for actions on a DashboardJobBean that read configuration settings
 * from a Parameters source. It provides two helpers for subclasses: one masks parameter values a
 * user should not see, and one decides whether the user may edit. Subclasses call hideConfig on
 * lists they have already loaded and canUserEdit to set an editable flag.
 */
package com.renvilia.ops.action.job;

import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.security.User;

import java.util.List;
import java.util.ListIterator;

public abstract class AbstractConfigAction extends Action<DashboardJobBean> {
	public static final String
		GLOBAL_PARAM_EDIT_ADMIN_REQUIRED = "globalParamEditAdminRequired",
		GLOBAL_PARAM_READ_ADMIN_REQUIRED = "globalParamReadAdminRequired";

	/**
	 * Starts as the instance from Parameters.get() and can be replaced through setParams, so both
	 * helpers and subclasses read settings from whichever source was set last.
	 */
	protected Parameters mParams = Parameters.get();

	protected void setParams(Parameters params) {
		this.mParams = params;
	}

	/**
	 * Changes the given wrappers in place by masking every value and clearing each default, so the
	 * caller's own lists hold only masks afterwards. An empty list is left unchanged.
	 */
	protected void hideConfig(List<ParamWrapper> params) {
		for (ParamWrapper p : params) {
			ListIterator<String> iter = p.getValues().listIterator();

			while (iter.hasNext()) {
				// Seems inefficient, but we need to set a value in order to
				// update the list without causing a concurrent modification
				iter.next();
				iter.set("*****");
			}

			p.setDefaultValue(null);
		}
	}

	/**
	 * The API or Admin role always grants edit. The Write role grants it only when the edit
	 * setting, read with true as its default argument, is false. For example, a user with only
	 * Write and an unset setting gets true || false || (false && true), which is false.
	 */
	protected boolean canUserEdit(
		User user
	) throws ParameterException {
		boolean adminRequiredForEdit = mParams.getSingle(
			Boolean.class, GLOBAL_PARAM_EDIT_ADMIN_REQUIRED, true
		);

		boolean hasApiRole   = user.isMemberOfRole("API");
		boolean hasAdminRole = user.isMemberOfRole("Admin");
		boolean hasWriteRole = user.isMemberOfRole("Write");

		return hasApiRole || hasAdminRole || (!adminRequiredForEdit && hasWriteRole);
	}

	public AbstractConfigAction() throws ParameterException {
	}
}
