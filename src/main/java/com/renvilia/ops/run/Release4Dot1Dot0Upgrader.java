/*
 * Runs the 4.1.0 DDL script when the job table lacks a FOLDER column and the database is not
 * reported as initialized. It then creates the global substitution configuration on each call.
 */
package com.renvilia.ops.run;

import com.renvilia.jdk.db.Column;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.db.Table;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.JobBean;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Performs a database ddl upgrade to 4.1.0.
 */
public class Release4Dot1Dot0Upgrader extends AbstractRunner {
    private static final Logger LOGGER = Logger.get();

    @Override
    public void runAfterVersionCheck(Connection conn) throws Exception {
        if (requiresDDLUpgrade(conn)) {
            performDDLUpgrade(conn);
        }
        // This call comes after the DDL step, so a failed script stops the upgrade before this
        // configuration is created.
        DatabaseCreationRunner.createGlobalSubstitutionConfig();
    }

    private boolean requiresDDLUpgrade(Connection conn) throws Database.DBException {
        if (DatabaseCreationRunner.hasInitializedDatabase()) {
            return false;
        } else {
            Table table = conn.getDatabase().getTable("$px$JOB");
            Column column = table.getColumn(JobBean.Columns.FOLDER.name());
            // Null, meaning a table without FOLDER, triggers the script; a present column makes a
            // rerun skip it.
            return column == null;
        }
    }

    private void performDDLUpgrade(Connection conn) throws Exception {
        String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
        // The script is chosen per database type through DATABASE_PREFIX_MAP, keyed by the class
        // of the connection's Database.
        URL path = getClass().getResource("/" + prefix + "_ops_4.1.0.sql");
        if (path != null) {
            InputStream stream = path.openStream();
            if (stream != null) {
                String fileText = IOUtil.streamAsString(stream);
                // A semicolon is the only statement separator; each trimmed, non-blank piece
                // becomes one DDL definition.
                List<String> stmts = StringUtil.split(fileText, ";");
                for (String stmt : stmts) {
                    stmt = stmt.trim();
                    if (stmt.length() > 0) {
                        try {
                            conn.executeDDL(new StatementDefinition.DDLStmtDefinition(stmt));
                        } catch (Exception e) {
                            LOGGER.warn("Error executing ddl: " + stmt, e);
                            // The statement text is logged with the exception before it is
                            // rethrown.
                            throw e;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getTargetVersion() {
        return "4.1.0";
    }

}
