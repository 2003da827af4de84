package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;

/**
 * Performs context upgrade to 3.0.1
 * <p>
 * adds classpath scan frequency parameter
 */
public class Release3Dot0Dot1Upgrader extends AbstractRunner {

    @Override
    public void runAfterVersionCheck(Connection conn) throws Exception {
        // Only adds the classpath scan frequency parameter. This release has no schema change.
        DatabaseCreationRunner.createClasspathScanFrequencyConfig();
    }

    @Override
    protected String getTargetVersion() {
        return "3.0.1";
    }

}
