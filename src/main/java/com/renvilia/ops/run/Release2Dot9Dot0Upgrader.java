package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Class responsible for upgrading the database schema to 2.9.0.
 */
public class Release2Dot9Dot0Upgrader extends AbstractRunner {

    private static final Logger LOGGER = Logger.get();

    /**
     * This method ensures database has the correct schema based on the current operations release.
     *
     * @param conn database connection
     * @throws Exception exceptions
     */
    @Override
    public void runAfterVersionCheck(final Connection conn) throws Exception {
        // The only guard is the fresh-database check. No table or column is inspected, so every
        // pre-existing database that reaches this step gets the whole script.
        if (!DatabaseCreationRunner.hasInitializedDatabase()) {
            performDDLUpgrade(conn);
        }
    }

    /**
     * Performs DDL upgrade to 2.9.0.
     *
     * @param conn database connection
     * @throws Exception if reading the upgrade script fails
     */
    private void performDDLUpgrade(final Connection conn) throws Exception {
        final String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
        final URL path = this.getClass().getResource("/" + prefix + "_ops_2.9.0.sql");
        // A missing script is skipped silently. A type missing from DATABASE_PREFIX_MAP looks for
        // "null_ops_2.9.0.sql".
        if (path != null) {
            //Read in the upgrade script
            final InputStream stream = path.openStream();
            if (stream != null) {
                final String fileText = IOUtil.streamAsString(stream);
                // Split the file into statements
                final List<String> stmts = StringUtil.split(fileText, ";");
                // A failing statement is only logged and the rest still run, unlike the 2.3.0 to
                // 2.7.0 upgraders, which rethrow.
                for (String stmt : stmts) {
                    stmt = stmt.trim();
                    if (stmt.length() > 0) {
                        // execute the statement
                        try {
                            conn.executeDDL(new StatementDefinition.DDLStmtDefinition(stmt));
                        } catch (Exception e) {
                            LOGGER.warn("Error executing ddl: " + stmt, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the target version for this upgrade.
     *
     * @return the target version for this upgrade
     */
    @Override
    protected String getTargetVersion() {
        return "2.9.0";
    }
}
