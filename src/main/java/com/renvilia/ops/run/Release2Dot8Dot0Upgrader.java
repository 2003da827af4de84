package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;

/**
 * Class responsible for upgrading the database to 2.8.0.
 */
public class Release2Dot8Dot0Upgrader extends AbstractRunner {

    /**
     * This method ensures database has the correct schema based on the current operations release.
     * 
     * @param conn database connection
     * @throws Exception exceptions
     */
    @Override
    public void runAfterVersionCheck(final Connection conn) throws Exception {

        // add/validate parameter for queueing jobs on rejection
        DatabaseCreationRunner.createQueueJobOnRejectionConfig();
    }

    /**
     * Returns the target version for this upgrade.
     * 
     * @return the target version for this upgrade
     */
    @Override
    protected String getTargetVersion() {
        // This version only has the parameter step, which runs on every pass. No schema script is
        // read.
        return "2.8.0";
    }
}
