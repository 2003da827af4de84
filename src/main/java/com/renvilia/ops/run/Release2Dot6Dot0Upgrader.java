package com.renvilia.ops.run;

import com.renvilia.jdk.db.Column;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.db.Table;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.OperationsParameterBean;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Class responsible for upgrading the database schema to 2.6.0.
 */
public class Release2Dot6Dot0Upgrader extends AbstractRunner {

    private static final Logger LOGGER = Logger.get();

    /**
     * This method ensures database has the correct schema based on the current operations release.
     * 
     * @param conn database connection
     * @throws Exception exceptions
     */
    @Override
    public void runAfterVersionCheck(final Connection conn) throws Exception {
        // The fresh-database check comes first, so a just-initialized database never reads the
        // OPERATIONS_PARAMETER metadata.
        final boolean needsUpgrade = !DatabaseCreationRunner.hasInitializedDatabase() && requiresDDLUpgrade(conn);
        if (needsUpgrade) {
            performDDLUpgrade(conn);
        }
    }

    // true if the parameter VALUE column is shorter than the bean definition
    private boolean requiresDDLUpgrade(final Connection conn) throws Database.DBException {
        // This assumes the table and its VALUE column exist.
        final Table table = conn.getDatabase().getTable("$px$OPERATIONS_PARAMETER");
        final Column column = table.getColumn(OperationsParameterBean.Columns.VALUE.name());
        // Only a sizable column type shorter than the bean size triggers the script. For example,
        // a length of 100 against a size of 200 triggers it; an equal or greater length does not.
        // Any other column type never triggers it.
        return (column.getType() instanceof Column.SizableDataType)
            && (((Column.SizableDataType) column.getType()).getLength() < OperationsParameterBean.Columns.VALUE.getSize());
    }

    /**
     * Performs the DDL upgrade to 2.6.0.
     *
     * @param conn database connection
     * @throws Exception if db schema (DDL) upgrade fails
     */
    private void performDDLUpgrade(final Connection conn) throws Exception {
        final String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
        final URL path = this.getClass().getResource("/" + prefix + "_ops_2.6.0.sql");
        // A missing script means no change and no error. A type missing from DATABASE_PREFIX_MAP
        // looks for "null_ops_2.6.0.sql".
        if (path != null) {
            //Read in the upgrade script
            final InputStream stream = path.openStream();
            if (stream != null) {
                final String fileText = IOUtil.streamAsString(stream);
                // Split the file into statements
                final List<String> stmts = StringUtil.split(fileText, ";");
                // Statements run in file order, and empty pieces are skipped.
                for (String stmt : stmts) {
                    stmt = stmt.trim();
                    if (stmt.length() > 0) {
                        // execute the statement
                        try {
                            conn.executeDDL(new StatementDefinition.DDLStmtDefinition(stmt));
                        } catch (Exception e) {
                            LOGGER.warn("Error executing ddl: " + stmt, e);
                            // Rethrowing stops at the first failed statement, so the later ones
                            // are not attempted.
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
        return "2.6.0";
    }
}
