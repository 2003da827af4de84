/*
 * Lists every database user for the Admin users page. Each DBUser is wrapped in a DashboardUser in
 * the order DBUser.listUsers returns them, and the list is published as "dbUsers". An empty result
 * gives an empty list, not null.
 */
package com.renvilia.ops.action.user;

import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.security.DBUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Action.ActionValidation(requiresValidation=false, requiredRole="Admin")
public class ListUsersAction extends Action<DashboardUserBean> {
    private List<DashboardUser> mUsers;

    @Override
    protected void execute(DashboardUserBean t) throws Exception {
        List<DBUser> users = DBUser.listUsers(ThreadContext.get());
        mUsers = new ArrayList<DashboardUser>(users.size());
        for (DBUser dbUser : users) {
            mUsers.add(new DashboardUser(dbUser));
        }
    }

    @Override
    protected void addCustomResults(Map<String, Object> map) {
        map.put("dbUsers", mUsers);
    }
}
