package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.job.script.ScriptableJob;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;

/**
 * Class responsible for upgrading the database to 2.1.0.
 */
public class Release2Dot1Dot0Upgrader extends AbstractRunner {

    /**
     * This method ensures database has the correct schema based on the current operations release.
     * 
     * @param conn database connection
     * @throws Exception exceptions
     */
    @Override
    public void runAfterVersionCheck(final Connection conn) throws Exception {

        final String paramName = "registeredName";
        // A ParameterException from the lookup is taken to mean the parameter is absent. It is
        // then created as "N/A"; an existing value stays.
        try {
            Parameters.get().getSingle(String.class, paramName);
        } catch (ParameterException e) {
            // add new parameter
            Parameters.get().setSingleValue(paramName, String.class, "N/A", Category.LICENCE, true,
                "Registered company name of Obsidian licence holder.");
        }
        
        // This runs every time, whether or not the 2.0.0 upgrader already created the parameter.
        DatabaseCreationRunner.createPackageScannerPrefixParam();
        
        ScriptableJob.ensureScriptableParameterIsCurrent(Boolean.TRUE);
    }
    
    /**
     * Returns the target version for this upgrade.
     * 
     * @return the target version for this upgrade
     */
    @Override
    protected String getTargetVersion() {
        return "2.1.0";
    }
}
