package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;

import java.net.URL;
import java.util.List;

/**
 * Class responsible for upgrading the database schema to release 1.5.0.
 */
public class Release1Dot5SchemaUpgrader extends AbstractRunner {

    private static final Logger LOGGER = Logger.get();

    /**
     * This method ensures database has the correct schema based on the current
     * operations release.
     *
     * @param conn database connection
     * @throws Exception exception
     */
    @Override
    public void runAfterVersionCheck(final Connection conn) throws Exception {

        // The upgrade triggers on a missing MIN_EXECUTION_DURATION column, so once the script has
        // added it, later runs skip the DDL.
        final boolean needsUpgrade = needsDDLUpgrade(conn);
        if (needsUpgrade) {
            // Only pre-existing databases without a table prefix reach this point.
            performDDLUpgrade(conn);
        }
    }

    /**
     * Performs the DDL upgrade to 1.5.0.
     *
     * @param conn database connection
     * @throws Exception if db schema (DDL) upgrade fails
     */
    protected void performDDLUpgrade(final Connection conn) throws Exception {
        //Get the file prefix
        final String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
        //Get the appropriate upgrade sql file for the database type
        final URL path = this.getClass().getResource("/" + prefix + "_ops_1.5.sql");
        // If there is no script for this database type, nothing happens. A type missing from
        // DATABASE_PREFIX_MAP looks for "null_ops_1.5.sql".
        if (path != null) {
            //Read in the upgrade script
            final String fileText = IOUtil.streamAsString(path.openStream());
            //Split the file into statements
            final List<String> stmts = StringUtil.split(fileText, ";");
            // Statements run in file order. A failing one is logged and the loop carries on, so
            // this method never stops on a DDL error.
            for (String stmt : stmts) {
                //Trim the whitespace from the statement
                stmt = stmt.trim();
                //Skip statements without any content
                if (stmt.length() > 0) {
                    //Execute any non-empty statements
                    try {
                        conn.executeDDL(new StatementDefinition.DDLStmtDefinition(stmt));
                    } catch (Exception e) {
                        //If an error occurs log it but do continue through the other statements
                        LOGGER.warn("Error executing ddl: " + stmt, e);
                    }
                }
            }
        }
    }

    /**
     * Indicates whether DDL (schema) upgrade is required.
     *
     * @param conn database connection
     * @return true if DDL (schema) upgrade is required
     * @throws Database.DBException if DB error occurs
     */
    protected boolean needsDDLUpgrade(final Connection conn) throws Database.DBException {
        // check if initialized with DDL
        return !DatabaseCreationRunner.hasInitializedDatabase() &&
            //Check the table prefix to see whether the database was prefixed with DDL
            StringUtil.isEmpty(conn.getDatabase().getTablePrefix()) &&
            // check if column does not exist
            conn.getDatabase().getTable("$px$JOB").getColumn("MIN_EXECUTION_DURATION") == null;
    }

    /**
     * Returns the target version for this upgrade.
     *
     * @return the target version for this upgrade
     */
    @Override
    protected String getTargetVersion() {
        return "1.5.0";
    }
}
