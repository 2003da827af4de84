/*
 * Supplies the inherited remember-me login filter with three things: a thread-bound database
 * connection labelled with the user name, the suite-wide authenticator, and a switch that decides
 * whether the feature is on.
 */
package com.renvilia.ops.servlet;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.Constant;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.suite.security.Authenticator;

/**
 * Implementation of remember-me persistent login feature.
 */
public class RememberMeFilter extends com.renvilia.suite.servlet.RememberMeFilter {
    protected Connection getConnection(String userName) throws Database.DBException {
        return ThreadContext.initConnection(Constant.getDatabase(), userName);
    }
    protected Authenticator getAuthenticator() {
        return com.renvilia.suite.Constant.getAuthenticator();
    }

    /**
     * On only when allowRememberMe is true (an unset value counts as false) and the authenticator
     * is either not the remember package's Authenticator or is one whose supportsRememberMe()
     * returns true.
     */
    protected boolean isEnabled() throws Exception {
        return Boolean.TRUE.equals(Parameters.get().getSingle(Boolean.class, "allowRememberMe", Boolean.FALSE)) && (
                !(getAuthenticator() instanceof com.renvilia.suite.security.remember.Authenticator) ||
                        ((com.renvilia.suite.security.remember.Authenticator)getAuthenticator()).supportsRememberMe());
    }
}
