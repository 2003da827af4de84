/*
 * Deletes the subscriber whose id is on the posted notification bean and adds no custom results.
 * Input validation is skipped. A lock clash or a revision mismatch is rethrown as a
 * ValidationException so the user sees a plain message.
 */
package com.renvilia.ops.action.notification;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.db.Database;
import com.renvilia.ops.event.SubscriptionConfigurator;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.action.ValidationException;

/**
 * Deletes one subscriber with its subscriptions. It needs the Write role, as saving does.
 */
@Action.ActionValidation(requiresValidation=false, requiredRole="Write")
public class DeleteSubscriptionAction extends Action<DashboardNotificationBean> {
    /**
     * Both catch blocks use this message, so either kind of stale data reads the same to the user.
     */
    private static final String STALE_MESSAGE = "This subscriber has been updated since the page was loaded. Please refresh and re-attempt your changes.";

    @Override
    protected void execute(DashboardNotificationBean t) throws Exception {
        try {
            SubscriptionConfigurator.get().deleteSubscriber(t.getSubscriberId());
        } catch(Database.OptimisticLockException optEx) {
            throw new ValidationException(STALE_MESSAGE);
        } catch(AbstractBean.IncorrectRevisionException revEx) {
            throw new ValidationException(STALE_MESSAGE);
        }
    }
}
