/*
 * Holds conflict groups for the dashboard as a list of lists of Long ids, with the outer list
 * optional under validation.
 */
package com.renvilia.ops.action.job;

import com.renvilia.suite.action.Validator;

import java.io.Serializable;
import java.util.List;

public class DashboardConflictBean implements Serializable {
	private static final long serialVersionUID = 1L;

	@Validator.FieldProperty(
		  displayName = "Conflicts",
		  maxLength = 0,
		  required = false
	)
	private List<List<Long>> mConflicts;

	public List<List<Long>> getConflicts() {
		return mConflicts;
	}

	public void setConflicts(List<List<Long>> conflicts) {
		mConflicts = conflicts;
	}
}
