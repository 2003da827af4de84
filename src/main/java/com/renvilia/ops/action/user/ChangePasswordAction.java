/*
 * Lets the logged-in user change their own password. The current password is checked against the
 * authenticator, and validatePasswords checks the new password and its confirmation. The password
 * is then changed on the thread's connection, and the user is read back for the result page.
 * UpdateUserAction also calls validatePasswords. getAuthenticator casts the configured
 * authenticator to DBAuthenticator, so this action depends on database-backed users.
 */
package com.renvilia.ops.action.user;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.suite.Constant;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.security.Authenticator;
import com.renvilia.suite.security.DBAuthenticator;
import com.renvilia.suite.security.DBUser;
import com.renvilia.suite.security.User;

import java.util.Map;

public class ChangePasswordAction extends Action<DashboardUserBean> {
    public static final int MIN_PASSWORD_LENGTH = 6;

    private DashboardUser mUser;

    @Override
    protected void execute(DashboardUserBean t) throws Exception {
        final User currentUser = t.getCurrentUser();

        // Validate old password...
        if (t.getCurrentPassword() == null) {
            // This check runs before authentication so that a missing value gets its own message.
            throw new ValidationException("Current password must be supplied.");
        }
        try {
            getAuthenticator().authenticate(currentUser.getUserId(), t.getCurrentPassword());
        } catch (Authenticator.AuthenticationFailedException ex) {
            throw new ValidationException("Current password is incorrect.");
        }

        // Validate new passwords...
        validatePasswords(t);

        // Perform the password change...
        final Connection conn = ThreadContext.get();
        getAuthenticator().changePassword(conn, currentUser.getUserId(), t.getPassword());

        // Now, prep our results...
        DBUser dbUser = DBUser.getDBUser(conn, currentUser.getUserId());
        // The user is read back after the change so the result page shows the stored state.
        mUser = new DashboardUser(dbUser);
    }

    protected DBAuthenticator getAuthenticator() {
        return (DBAuthenticator) Constant.getAuthenticator();
    }

    /**
     * The rules are checked in order: both values present, then equal, then at least
     * MIN_PASSWORD_LENGTH characters. For example, a matching pair "abc12" still fails, since 5 <
     * 6.
     */
    static void validatePasswords(DashboardUserBean t) throws ValidationException {
        if (t.getPassword() == null || t.getConfirmPassword() == null) {
            throw new ValidationException("Please enter both password and confirmation.");
        }
        if (!t.getPassword().equals(t.getConfirmPassword())) {
            throw new ValidationException("Passwords do not match.");
        }
        if (t.getPassword().length() < MIN_PASSWORD_LENGTH) {
            throw new ValidationException("Passwords must be at least " + MIN_PASSWORD_LENGTH + " characters.");
        }
    }

    @Override
    protected void addCustomResults(Map<String, Object> map) {
        map.put("dbUser", mUser);
    }
}
