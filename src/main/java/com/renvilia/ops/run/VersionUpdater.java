/*
 * Sets the single-valued "version" parameter to 4.1.0 in the LICENCE category, with a description,
 * each time runAfterVersionCheck runs; the target version it reports is also 4.1.0.
 */
package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.parameter.Parameters;

/**
 * Performs context upgrade to 4.1.0.
 * <p>
 * updates version parameter
 */
public class VersionUpdater extends AbstractRunner {

    @Override
    public void runAfterVersionCheck(Connection conn) throws Exception {
        Parameters.get().setSingleValue("version", String.class, "4.1.0", Category.LICENCE, Boolean.FALSE, "This is the running version of Obsidian.");
    }

    @Override
    protected String getTargetVersion() {
        return "4.1.0";
    }

}
