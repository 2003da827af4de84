/*
 * Runs the 3.8.0 DDL script when the job history table lacks a RUNTIME_ORDINAL column and the
 * database is not reported as initialized. It then creates the global substitution configuration
 * on every call.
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
import com.renvilia.ops.bean.JobHistoryBean;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Performs a database ddl upgrade to 3.8.0.
 */
public class Release3Dot8Dot0Upgrader extends AbstractRunner {
    private static final Logger LOGGER = Logger.get();

    @Override
    public void runAfterVersionCheck(Connection conn) throws Exception {
        if (requiresDDLUpgrade(conn)) {
            performDDLUpgrade(conn);
        }
        // This is the same configuration call as the 3.4.0 step; it is reached even when no DDL
        // was needed.
        DatabaseCreationRunner.createGlobalSubstitutionConfig();
    }

    private boolean requiresDDLUpgrade(Connection conn) throws Database.DBException {
        if (DatabaseCreationRunner.hasInitializedDatabase()) {
            return false;
        } else {
            Table table = conn.getDatabase().getTable("$px$JOB_HISTORY");
            // A present column means the 3.8.0 DDL already ran, so returning false makes a
            // repeated upgrade skip the script.
            Column column = table.getColumn(JobHistoryBean.Columns.RUNTIME_ORDINAL.name());
            return column == null;
        }
    }

    private void performDDLUpgrade(Connection conn) throws Exception {
        String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
        // The lookup uses an absolute classpath path, so the script must sit at the root as
        // <prefix>_ops_3.8.0.sql.
        URL path = getClass().getResource("/" + prefix + "_ops_3.8.0.sql");
        if (path != null) {
            InputStream stream = path.openStream();
            if (stream != null) {
                String fileText = IOUtil.streamAsString(stream);
                List<String> stmts = StringUtil.split(fileText, ";");
                for (String stmt : stmts) {
                    stmt = stmt.trim();
                    if (stmt.length() > 0) {
                        try {
                            // Each trimmed, non-empty piece runs as its own DDL statement, in file
                            // order.
                            conn.executeDDL(new StatementDefinition.DDLStmtDefinition(stmt));
                        } catch (Exception e) {
                            LOGGER.warn("Error executing ddl: " + stmt, e);
                            // The exception propagates out of runAfterVersionCheck, so the
                            // configuration step is not reached after a failed statement.
                            throw e;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getTargetVersion() {
        return "3.8.0";
    }

}
