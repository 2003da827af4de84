package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.ops.parameter.Parameters;

/**
 * Class responsible for upgrading the database to 2.2.1.
 */
public class Release2Dot2Dot1Upgrader extends AbstractRunner {

    /**
     * This method ensures database has the correct schema based on the current operations release.
     * 
     * @param conn database connection
     * @throws Exception exceptions
     */
    @Override
    public void runAfterVersionCheck(final Connection conn) throws Exception {
                
        final String paramName = "adHocJobsRespectFixedHostsRestrictions";
        // A null default means the parameter is absent. It is created as false only then, so an
        // existing value is kept.
        if (Parameters.get().getSingle(Boolean.class, paramName, null) == null) {
            DatabaseCreationRunner.createFixedHostRespectForAdHocJobsConfig(false);
            // The cache is reloaded so that later reads through Parameters include the value just
            // created.
            Parameters.get().reloadCache();
        }

    }
    
    /**
     * Returns the target version for this upgrade.
     * 
     * @return the target version for this upgrade
     */
    @Override
    protected String getTargetVersion() {
        return "2.2.1";
    }
}
