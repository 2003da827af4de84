package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Class responsible for upgrading the database schema to release 2.0.0.
 */
public class Release2Dot0Dot0Upgrader extends AbstractRunner {

    private static final Logger LOGGER = Logger.get();

    /**
     * This method ensures database has the correct schema based on the current
     * operations release.
     *
     * @param conn database connection
     * @throws Exception exceptions
     */
    @Override
    public void runAfterVersionCheck(final Connection conn) throws Exception {

        // The DDL runs only when NOTIF_TEMPLATE is missing from a pre-existing database that has
        // no table prefix.
        final boolean needsUpgrade = needsDDLUpgrade(conn);
        if (needsUpgrade) {
            performDDLUpgrade(conn);
        }
        
        // These steps run on every pass, even when the DDL was skipped, including on new or
        // prefixed databases. They come after the DDL step.
        createSequences(conn, "NOTIF_TEMPLATE", "NOTIF_TEMPLATE_ENTITY", "CUSTOM_CALENDAR");
        // Also called by the 2.1.0 upgrader, so both versions make sure this parameter exists.
        DatabaseCreationRunner.createPackageScannerPrefixParam();
        DatabaseCreationRunner.createDefaultTemplates();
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
            // check if table does not exist 
            conn.getDatabase().getTable("$px$NOTIF_TEMPLATE") == null;
    }
    
    /**
     * Performs the DDL upgrade to 2.0.0.
     * 
     * @param conn database connection
     * @throws Exception if db schema (DDL) upgrade fails
     */
    protected void performDDLUpgrade(final Connection conn) throws Exception {
        final String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
        // A database type missing from DATABASE_PREFIX_MAP produces the name "null_ops_2.0.sql",
        // which is then treated like any other missing script.
        final URL path = this.getClass().getResource("/" + prefix + "_ops_2.0.sql");
        if (path != null) {
            //Read in the upgrade script
            final InputStream stream = path.openStream();
            // If either the resource or its stream is absent, the schema is left as it is and no
            // error is raised.
            if (stream != null) {
                final String fileText = IOUtil.streamAsString(stream);
                // Split the file into statements
                final List<String> stmts = StringUtil.split(fileText, ";");
                // Empty pieces from the ";" split are skipped. A statement that fails is logged,
                // and the remaining statements still run.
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
        return "2.0.0";
    }
}
