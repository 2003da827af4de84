/*
 * Creates or updates a user for an Admin after the admin re-enters their own password. The four
 * access flags become roles looked up by name in the authenticator's role set. Passwords are
 * validated for every new user, and for updates that send either password field. A new user is
 * added after a check that the name is free. An existing user is loaded with a revision check,
 * given the new roles and active flag, persisted, and checked so an admin remains; it then may get
 * a new password, and is forgotten by remember-me when deactivated. The nested observer then
 * refreshes the session when the edited user is the one logged in.
 */
package com.renvilia.ops.action.user;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.servlet.Request;
import com.renvilia.suite.Constant;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.action.ActionObserver;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.businessobject.AbstractBusinessObject;
import com.renvilia.suite.security.Authenticator;
import com.renvilia.suite.security.DBAuthenticator;
import com.renvilia.suite.security.DBUser;
import com.renvilia.suite.security.Role;
import com.renvilia.suite.security.User;
import com.renvilia.suite.servlet.RememberMeFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * As with other actions of this class, it is invoked after validation of 
 * DashboardUserBean.
 */
@Action.ActionValidation(requiresValidation=true, requiredRole="Admin")
public class UpdateUserAction extends Action<DashboardUserBean> {
    static final String STALE_MESSAGE = "This user has been updated since the page was loaded. Please refresh and re-attempt your changes.";

    private DashboardUser mUser;

    @Override
    protected void execute(DashboardUserBean t) throws Exception {
        final Connection conn = ThreadContext.get();
        final DBAuthenticator auth = getAuthenticator();

        // Validate old password...
        if (t.getCurrentPassword() == null) {
            throw new ValidationException("Please supply your password to make user changes.");
        }
        try {
            auth.authenticate(t.getCurrentUser().getUserId(), t.getCurrentPassword());
        } catch (Authenticator.AuthenticationFailedException ex) {
            throw new ValidationException("Your entered password is incorrect.");
        }

        // Now, validate the remaining fields based on which type we're dealing with...
        List<Role> roles = new ArrayList<Role>();
        Set<Role> allRoles = auth.getAllRoles();
        if (t.isAdminAccess()) {
            // findRole throws a validation error when the name is absent, so a role set without
            // "API" fails every request that sets API access.
            roles.add(findRole(allRoles, "Admin"));
        }
        if (t.isWriteAccess()) {
            roles.add(findRole(allRoles, "Write"));
        }
        if (t.isApiAccess()) {
            roles.add(findRole(allRoles, "API"));
        }
        if (t.isLimitedReadAccess()) {
            roles.add(findRole(allRoles, "LimitedRead"));
        }

        // We validate password during adds always and new password during updates if present
        if (t.getPassword() != null || t.getConfirmPassword() != null || t.getId() == null) {
            ChangePasswordAction.validatePasswords(t);
        }
        try {
            if (t.getId() == null) {
                // The lookup is by user name. If it returns, the name is taken and the next line
                // throws; only ObjectNotFoundException is swallowed, which lets a free name
                // through.
                DBUser.getDBUser(conn, t.getUserId());
                throw new ValidationException("User name is already in use.");
            }
        }
        catch (AbstractBusinessObject.ObjectNotFoundException e) {}  // Something that doesn't exist is exactly what we want in this case

        try {
            DBUser dbUser;
            // Create user if necessary...
            if (t.getId() == null) {
                User user = new User(t.getUserId(), roles, null, null, null, t.isActive());
                dbUser = auth.addUser(conn, user, t.getPassword());
            }
            else {
                UserHelper helper = new UserHelper();
                // Counted before the roles and active flag change, so ensureAdminUserExists can
                // compare against the state after persist when an update removes Admin or
                // deactivates a user.
                int adminCount = helper.countActiveAdminUsers(auth, conn, allRoles);

                // Update entity 
                try {
                    // The revision the page was loaded with goes into the read, so a change made
                    // in between comes out as one of the two exceptions caught below.
                    dbUser = DBUser.getDBUser(conn, t.getId(), new StatementDefinition.Revision("SUITE_USER", t.getRevision()));
                }
                catch (Authenticator.AuthenticationFailedException e) {
                    throw new ValidationException("User no longer exists.");
                }
                dbUser.getUser().setRoles(roles);
                dbUser.getUser().setActive(t.isActive());
                dbUser.persist(conn);

                // Make sure we didn't just deactivate the last/only admin user
                helper.ensureAdminUserExists(auth, conn, adminCount);

                // Now update password
                if (t.getPassword() != null) {
                    // Only the password field is tested here; validatePasswords has already
                    // required a matching confirmation whenever either field was sent.
                    auth.changePassword(conn, dbUser.getUser().getUserId(), t.getPassword());
                    dbUser = DBUser.getDBUser(conn, t.getId());  // Re-read user after password change
                }
                if (!t.isActive()) {
                    // A deactivated user is also dropped from the remember-me filter, which acts
                    // on the re-read user when the password changed.
                    RememberMeFilter.forgetUser(dbUser.getUser());
                }
            }

            // Prepare results
            mUser = new DashboardUser(dbUser);
        }
        catch (Database.OptimisticLockException optEx) {
            throw new ValidationException(STALE_MESSAGE);
        }
        catch (AbstractBean.IncorrectRevisionException revEx) {
            throw new ValidationException(STALE_MESSAGE);
        }
    }

    protected DBAuthenticator getAuthenticator() {
        return (DBAuthenticator) Constant.getAuthenticator();
    }

    /**
     * A linear search for an exact, case-sensitive match on role name; a missing role becomes a
     * validation error naming it.
     */
    private Role findRole(Set<Role> allRoles, String roleName) throws ValidationException {
        for (Role role : allRoles) {
            if (roleName.equals(role.getRoleName())) {
                return role;
            }
        }
        throw new ValidationException("Could not find role: " + roleName);
    }

    @Override
    protected void addCustomResults(Map<String, Object> map) {
        map.put("dbUser", mUser);
    }

    public DashboardUser getUser() {
        return mUser;
    }

    /**
     * Used to update user session immediately on user modification to capture roles immediately
     */
    public static class UpdateSessionObserver implements ActionObserver {
        /**
         * The request whose session is updated, the action whose result is read, and the User the
         * observer is checked against are all fixed at construction.
         */
        private Request mRequest;
        private UpdateUserAction mAction;
        private User mUser;

        public UpdateSessionObserver(Request req, UpdateUserAction action, User user) {
            mRequest = req;
            mAction = action;
            mUser = user;
        }

        @Override
        public void update() throws Exception {
            // The action's result is null when execute did not finish, and nothing changes then;
            // otherwise the edited and given users are compared by user name.
            if (mAction.mUser != null && mUser.getUserId().equals(mAction.mUser.getUser().getUserId())) {
                // Update session if we changed the currently logged in user
                User user = mAction.mUser.getUser();
                // Replacing the session's "user" attribute also carries the new active flag along
                // with the roles.
                mRequest.getSession().setAttribute("user", user);
            }
        }
    }
}
