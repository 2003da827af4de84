/*
 * Guards user changes against leaving no active Admin user. ensureAdminUserExists takes the Admin
 * count from before an update, recounts through countActiveAdminUsers, and rejects the change with
 * a ValidationException when none remain.
 */
package com.renvilia.ops.action.user;

import com.renvilia.jdk.db.Connection;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.security.Authenticator;
import com.renvilia.suite.security.DBAuthenticator;
import com.renvilia.suite.security.Role;
import com.renvilia.suite.security.User;

import java.util.Collections;
import java.util.Set;

/**
 * Helper for user changes: counts active Admin users and makes sure at least one remains after an update.
 */
public class UserHelper {
    /**
     * Counts users holding the Admin role whose isActive flag is set. The connection and role-set
     * arguments play no part in the count.
     */
    public int countActiveAdminUsers(DBAuthenticator auth, Connection conn, Set<Role> allRoles) throws Authenticator.AuthenticatorException {
        Set<User> list = auth.getUserListFromRoles(Collections.singleton("Admin"));
        int count = 0;
        for (User u : list) {
            if (u.isActive()) {
                count ++;
            }
        }
        return count;
    }
    
    public void ensureAdminUserExists(DBAuthenticator auth, Connection conn, int previousAdminCount) throws Authenticator.AuthenticatorException, ValidationException {
        // Only a prior count of exactly one triggers a recount. For example, 1 before and 0 after
        // throws, while 2 before skips the check entirely.
        if (previousAdminCount == 1) {
            Set<Role> allRoles = auth.getAllRoles();
            int newCount = countActiveAdminUsers(auth, conn, allRoles);
            if (newCount == 0) {
                throw new ValidationException("Cannot proceed with update since it would result in no users having the Admin role.");
            }
        }
    }
}
