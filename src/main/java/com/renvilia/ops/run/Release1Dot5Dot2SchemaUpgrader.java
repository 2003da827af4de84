package com.renvilia.ops.run;

import com.renvilia.jdk.db.Column;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.db.Table;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.JobBean;

import java.net.URL;
import java.util.List;

/**
 * Class responsible for upgrading the Operations database schema to release 1.5.2.
 */
public class Release1Dot5Dot2SchemaUpgrader extends AbstractRunner {

    private static final Logger LOGGER = Logger.get();

    /**
     * This method ensures database has the correct schema based on the current
     * Operations release.
     *
     * @param conn database connection
     * @throws Exception exceptions
     */
    @Override
    public void runAfterVersionCheck(final Connection conn) throws Exception {
        //Only upgrade databases that were not just initialized and have no table prefix
        final boolean needsUpgrade = !DatabaseCreationRunner.hasInitializedDatabase() && StringUtil.isEmpty(conn.getDatabase().getTablePrefix());

        // Only databases that existed before this run and use no table prefix are upgraded; a
        // freshly created or prefixed database skips the whole step.
        if (needsUpgrade) {
            //Get the existing database definition for the JOB table
            final Table jobTable = conn.getDatabase().getTable("$px$JOB");

            //Get the NICKNAME column
            final Column column = jobTable.getColumn(JobBean.Columns.NICKNAME.toString());

            //If the current length of the column is shorter than the definition of the JobBean, perform an update
            if(((Column.SizableDataType) column.getType()).getLength() < JobBean.Columns.NICKNAME.getSize()) {
                // The script runs only while NICKNAME is shorter than the JobBean size, so once
                // the column has been widened, later runs do nothing.
                performDDLUpgrade(conn);
            }
        }
    }

    /**
     * Performs the DDL upgrade to 1.5.2.
     *
     * @param conn database connection
     * @throws Exception if db schema (DDL) upgrade fails
     */
    protected void performDDLUpgrade(final Connection conn) throws Exception {
        //Get the file prefix
        final String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
        //Get the appropriate upgrade sql file for the database type
        final URL path = this.getClass().getResource("/" + prefix + "_ops_1.5.2.sql");

        // A database type with no script, or with no entry in DATABASE_PREFIX_MAP (which gives the
        // name "null_ops_1.5.2.sql"), leaves the schema untouched without an error.
        if (path != null) {
            //Read in the upgrade script
            final String fileText = IOUtil.streamAsString(path.openStream());

            //Split the file into statements
            final List<String> stmts = StringUtil.split(fileText, ";");

            // Splitting on ";" turns "A; B;" into "A", " B" and "", so the trailing empty piece is
            // dropped by the length check below.
            for (String stmt : stmts) {
                //Trim the whitespace from the statement
                stmt = stmt.trim();
                //Skip statements without any content
                if (stmt.length() > 0) {
                    //Execute any non-empty statements
                    try {
                        // Each statement runs on its own, in file order.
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
     * Returns the target version for this upgrade.
     *
     * @return the target version for this upgrade
     */
    @Override
    protected String getTargetVersion() {
        return "1.5.2";
    }
}
