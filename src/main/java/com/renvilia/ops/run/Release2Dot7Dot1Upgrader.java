package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.parameter.Parameters;

/**
 * Class responsible for upgrading the database to 2.7.1.
 */
public class Release2Dot7Dot1Upgrader extends AbstractRunner {

    /**
     * This method ensures database has the correct schema based on the current operations release.
     * 
     * @param conn database connection
     * @throws Exception exceptions
     */
    @Override
    public void runAfterVersionCheck(final Connection conn) throws Exception {

        final String paramName = "allowAnonymousRestCalls";
        // A null default means the parameter is absent. It is then created as false, which rejects
        // anonymous REST calls; an existing value is left alone.
        if (Parameters.get().getSingle(Boolean.class, paramName, null) == null) {
            Parameters.get().setSingleValue(paramName, Boolean.class, false, Category.DASHBOARD, true,
                "Indicates whether REST calls can be made anonymously without an API user supplied in an Authorization header.");
        }
    }

    /**
     * Returns the target version for this upgrade.
     * 
     * @return the target version for this upgrade
     */
    @Override
    protected String getTargetVersion() {
        return "2.7.1";
    }
}
