/*
 * Prepares the Admin user edit page. With no ID it gives a blank DashboardUser for a new account;
 * otherwise it wraps the stored user. An unknown ID shows up as the authenticator's failure
 * exception and is reported as a missing page.
 */
package com.renvilia.ops.action.user;

import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.security.Authenticator;
import com.renvilia.suite.security.DBUser;
import com.renvilia.suite.servlet.MissingPageException;

import java.util.Map;

@Action.ActionValidation(requiresValidation=false, requiredRole="Admin")
public class EditUserAction extends Action<DashboardUserBean> {
    private DashboardUser mUser;

    @Override
    protected void execute(DashboardUserBean t) throws Exception {
        if (t.getId() == null) {
            mUser = new DashboardUser();
        } else {
            try {
                mUser = new DashboardUser(DBUser.getDBUser(ThreadContext.get(), t.getId()));
            }
            catch (Authenticator.AuthenticationFailedException e) {
                throw new MissingPageException(e);
            }
        }
    }

    @Override
    protected void addCustomResults(Map<String, Object> map) {
        map.put("dbUser", mUser);
    }
}
