/*
 * Loads the logged-in user's stored record for their own settings page, but only when the
 * configured authenticator is a DBAuthenticator. Otherwise nothing is loaded, and addCustomResults
 * adds no "dbUser" entry at all.
 */
package com.renvilia.ops.action.user;

import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.suite.Constant;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.security.DBAuthenticator;
import com.renvilia.suite.security.DBUser;

import java.util.Map;

public class EditCurrentUserAction extends Action<DashboardUserBean> {
    private DBUser mUser;

    @Override
    protected void execute(DashboardUserBean t) throws Exception {
        if (Constant.getAuthenticator() instanceof DBAuthenticator) {
            mUser = DBUser.getDBUser(ThreadContext.get(), t.getCurrentUser().getUserId());
        }
    }

    @Override
    protected void addCustomResults(Map<String, Object> map) {
        if (mUser != null) {
            map.put("dbUser", new DashboardUser(mUser));
        }
    }
}
