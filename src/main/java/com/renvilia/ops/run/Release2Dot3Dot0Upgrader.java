package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.JobHistoryBean;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Class responsible for upgrading the database schema to 2.3.0.
 */
public class Release2Dot3Dot0Upgrader extends AbstractRunner {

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

        // The trigger is a missing CHAIN_PROCESSED column on a pre-existing database. There is no
        // table-prefix check.
        final boolean needsUpgrade = needsDDLUpgrade(conn);
        if (needsUpgrade) {
            performDDLUpgrade(conn);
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
            // check if column does not exist
            conn.getDatabase().getTable("$px$JOB_HISTORY").getColumn(JobHistoryBean.Columns.CHAIN_PROCESSED.name()) == null;
    }

    /**
     * Performs the DDL upgrade to 2.3.0.
     *
     * @param conn database connection
     * @throws Exception if db schema (DDL) upgrade fails
     */
    protected void performDDLUpgrade(final Connection conn) throws Exception {
        final String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
        final URL path = this.getClass().getResource("/" + prefix + "_ops_2.3.0.sql");
        // A missing script for this database type skips the upgrade without error. A type missing
        // from DATABASE_PREFIX_MAP looks for "null_ops_2.3.0.sql".
        if (path != null) {
            //Read in the upgrade script
            final InputStream stream = path.openStream();
            if (stream != null) {
                final String fileText = IOUtil.streamAsString(stream);
                // Split the file into statements
                final List<String> stmts = StringUtil.split(fileText, ";");
                // Statements run in file order, and empty pieces left by the ";" split are
                // ignored.
                for (String stmt : stmts) {
                    stmt = stmt.trim();
                    if (stmt.length() > 0) {
                        // execute the statement
                        try {
                            conn.executeDDL(new StatementDefinition.DDLStmtDefinition(stmt));
                        } catch (Exception e) {
                            LOGGER.warn("Error executing ddl: " + stmt, e);
                            // The first failing statement is logged and rethrown. The statements
                            // after it never run, and the exception leaves runAfterVersionCheck.
                            throw e;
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
        return "2.3.0";
    }
}
