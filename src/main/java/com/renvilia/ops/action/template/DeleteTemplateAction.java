/*
 * Deletes a notification template for an Admin without bean validation. Either kind of concurrency
 * failure from the delete becomes a validation error that asks the user to reload the page and try
 * again.
 */
package com.renvilia.ops.action.template;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.db.Database;
import com.renvilia.ops.template.TemplateConfigurator;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.action.ValidationException;

@Action.ActionValidation(requiresValidation=false, requiredRole="Admin")
public class DeleteTemplateAction extends Action<DashboardTemplateBean> {
    private static final String STALE_MESSAGE = "This template has been updated since the page was loaded. Please refresh and re-attempt your changes.";

    @Override
    protected void execute(DashboardTemplateBean t) throws Exception {
        try {
            // The template ID is the only bean field this action reads.
            new TemplateConfigurator().deleteTemplate(t.getTemplateId());
        }
        catch (Database.OptimisticLockException optEx) {
            throw new ValidationException(STALE_MESSAGE);
        }
        catch (AbstractBean.IncorrectRevisionException revEx) {
            throw new ValidationException(STALE_MESSAGE);
        }
    }
}
