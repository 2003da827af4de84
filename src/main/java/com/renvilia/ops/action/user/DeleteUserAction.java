/*
 * Deletes a user account for an Admin after the admin re-enters their own password. The count of
 * active admins is taken first, then the target is loaded and deleting oneself is refused. After
 * the delete, UserHelper checks against the earlier count that an admin still exists. Concurrency
 * failures become the stale-page message.
 */
package com.renvilia.ops.action.user;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.suite.Constant;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.security.Authenticator;
import com.renvilia.suite.security.DBAuthenticator;
import com.renvilia.suite.security.DBUser;

@Action.ActionValidation(requiresValidation=false, requiredRole="Admin")
public class DeleteUserAction extends Action<DashboardUserBean> {
    static final String STALE_MESSAGE = "This user has been updated since the page was loaded. Please refresh and re-attempt your changes.";

    @Override
    protected void execute(DashboardUserBean t) throws Exception {
        final Connection conn = ThreadContext.get();
        final DBAuthenticator auth = getAuthenticator();

        // Validate old password...
        if (t.getCurrentPassword() == null) {
            // Both input checks run before authentication, so missing input never reaches the
            // authenticator.
            throw new ValidationException("Please supply your password to make user changes.");
        }
        if (t.getId() == null) {
            throw new ValidationException("User ID not supplied.");
        }
        try {
            auth.authenticate(t.getCurrentUser().getUserId(), t.getCurrentPassword());
        } catch (Authenticator.AuthenticationFailedException ex) {
            throw new ValidationException("Your entered password is incorrect.");
        }

        // Now perform the delete...
        try {
            UserHelper helper = new UserHelper();
            // The count is taken before the delete and handed to ensureAdminUserExists afterwards,
            // so the helper sees both the before and after states.
            int adminCount = helper.countActiveAdminUsers(auth, conn, auth.getAllRoles());

            DBUser u;
            try {
                u = DBUser.getDBUser(conn, t.getId());
            }
            catch (Authenticator.AuthenticationFailedException e) {
                // A missing user shows up here as the authenticator's failure exception and is
                // turned into a readable message.
                throw new ValidationException("User no longer exists.");
            }
            // Users are compared by user name, not database ID, so the logged-in user cannot
            // delete their own account.
            if (u.getUser().getUserId().equals(t.getCurrentUser().getUserId())) {
                throw new ValidationException("You are currently logged in as this user and cannot delete it.");
            }
            u.delete(conn);

            // Make sure we didn't just delete the last/only admin user
            helper.ensureAdminUserExists(auth, conn, adminCount);
        }
        catch (Database.OptimisticLockException optEx) {
            throw new ValidationException("This user has been updated since the page was loaded. Please refresh and re-attempt your changes.");
        }
        catch (AbstractBean.IncorrectRevisionException revEx) {
            throw new ValidationException("This user has been updated since the page was loaded. Please refresh and re-attempt your changes.");
        }
    }

    protected DBAuthenticator getAuthenticator() {
        return (DBAuthenticator) Constant.getAuthenticator();
    }
}
