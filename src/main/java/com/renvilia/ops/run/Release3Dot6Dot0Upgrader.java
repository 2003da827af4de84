package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;

/**
 * Performs context upgrade to 3.6.0
 * <p>
 * adds interruptible configuration to forked job parameters
 */
public class Release3Dot6Dot0Upgrader extends AbstractRunner {

    @Override
    public void runAfterVersionCheck(Connection conn) throws Exception {
        // Only adds the interruptible setting to the forked job parameters. There is no schema
        // change.
        DatabaseCreationRunner.createInterruptableForkedJobConfig();
    }

    @Override
    protected String getTargetVersion() {
        return "3.6.0";
    }

}
