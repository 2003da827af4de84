/*
 * Saves the submitted conflict groups, each an ordered list of job ids, through
 * ConflictConfigurator. A null conflicts list from the request is saved as an empty list.
 */
package com.renvilia.ops.action.job;

import com.renvilia.ops.job.config.ConflictConfigurator;
import com.renvilia.suite.action.Action;

import java.util.ArrayList;
import java.util.List;

@Action.ActionValidation(requiresValidation = true, requiredRole = "Write")
public class SaveConflictsAction extends Action<DashboardConflictBean> {
	@Override
	protected void execute(DashboardConflictBean t) throws Exception {
		List<List<Long>> conflicts = new ArrayList<>();
		if (t.getConflicts() != null) {
			for (List<Long> c : t.getConflicts()) {
				conflicts.add(c);
			}
		}
		ConflictConfigurator.get().saveOrderedConflicts(conflicts);
	}
}
