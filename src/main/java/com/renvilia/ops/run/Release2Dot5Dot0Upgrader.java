package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.parameter.Parameters;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Class responsible for upgrading the database schema to 2.5.0.
 */
public class Release2Dot5Dot0Upgrader extends AbstractRunner {

    private static final Logger LOGGER = Logger.get();

    /**
     * This method ensures database has the correct schema based on the current operations release.
     * 
     * @param conn database connection
     * @throws Exception exceptions
     */
    @Override
    public void runAfterVersionCheck(final Connection conn) throws Exception {

        // The DDL runs only on a pre-existing database that lacks the FAILURE_RETRY_INTERVAL
        // column on JOB. No table prefix is checked.
        final boolean needsUpgrade = needsDDLUpgrade(conn);
        if (needsUpgrade) {
            performDDLUpgrade(conn);
        }

        // The sequence is created on every pass, whether or not the DDL ran.
        createSequences(conn, "GLOBAL_JOB_CONFIG");

        // Only globalParamEditAdminRequired is checked. When it is absent, both parameters are
        // created with false; when it exists, neither is touched.
        if (Parameters.get().getSingle(Boolean.class, "globalParamEditAdminRequired", null) == null) {
            Parameters.get().setSingleValue("globalParamEditAdminRequired", Boolean.class, false, Category.DASHBOARD, true,
                "Indicates if global parameters are editable by Admin users only. If false, Write users may edit global parameters.");
            Parameters.get().setSingleValue("globalParamReadAdminRequired", Boolean.class, false, Category.DASHBOARD, true,
                "Indicates if global parameter values are visible to Admin users only. If false, Write and Read users may view global parameter values.");
        }
    }

    /**
     * Performs the DDL upgrade to 2.5.0.
     *
     * @param conn database connection
     * @throws Exception if db schema (DDL) upgrade fails
     */
    private void performDDLUpgrade(final Connection conn) throws Exception {
        final String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
        final URL path = this.getClass().getResource("/" + prefix + "_ops_2.5.0.sql");
        // A missing script skips the upgrade silently. A type missing from DATABASE_PREFIX_MAP
        // looks for "null_ops_2.5.0.sql".
        if (path != null) {
            //Read in the upgrade script
            final InputStream stream = path.openStream();
            if (stream != null) {
                final String fileText = IOUtil.streamAsString(stream);
                // Split the file into statements
                final List<String> stmts = StringUtil.split(fileText, ";");
                // Statements run one at a time in file order. Blank pieces from the ";" split are
                // skipped.
                for (String stmt : stmts) {
                    stmt = stmt.trim();
                    if (stmt.length() > 0) {
                        // execute the statement
                        try {
                            conn.executeDDL(new StatementDefinition.DDLStmtDefinition(stmt));
                        } catch (Exception e) {
                            LOGGER.warn("Error executing ddl: " + stmt, e);
                            // A failing statement is logged and rethrown, so the statements after
                            // it are not run.
                            throw e;
                        }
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
            // check if column does not exist
            conn.getDatabase().getTable("$px$JOB").getColumn(JobBean.Columns.FAILURE_RETRY_INTERVAL.name()) == null;
    }

    /**
     * Returns the target version for this upgrade.
     * 
     * @return the target version for this upgrade
     */
    @Override
    protected String getTargetVersion() {
        return "2.5.0";
    }
}
