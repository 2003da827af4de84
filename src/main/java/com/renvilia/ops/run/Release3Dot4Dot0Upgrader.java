/*
 * Brings a database to the 3.4.0 layout and then creates the global substitution configuration.
 * requiresDDLUpgrade treats a missing AUTO_INTERRUPT column on the job table as the trigger for
 * loading and running the 3.4.0 script. The configuration call runs either way.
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
 * Performs a database ddl upgrade to 3.4.0.
 * <p>
 * Also creates the global substitution configuration.
 */
public class Release3Dot4Dot0Upgrader extends AbstractRunner {
    private static final Logger LOGGER = Logger.get();

    @Override
    public void runAfterVersionCheck(Connection conn) throws Exception {
        if (requiresDDLUpgrade(conn)) {
            performDDLUpgrade(conn);
        }
        DatabaseCreationRunner.createGlobalSubstitutionConfig();
    }

    private boolean requiresDDLUpgrade(Connection conn) throws Database.DBException {
        // An initialized database never needs this script, so no table metadata is read for it.
        if (DatabaseCreationRunner.hasInitializedDatabase()) {
            return false;
        } else {
            Table table = conn.getDatabase().getTable("$px$JOB");
            Column column = table.getColumn(JobBean.Columns.AUTO_INTERRUPT.name());
            return column == null;
        }
    }

    private void performDDLUpgrade(Connection conn) throws Exception {
        String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
        // A null URL, for a prefix with no 3.4.0 script on the classpath, leaves the schema
        // untouched without error.
        URL path = getClass().getResource("/" + prefix + "_ops_3.4.0.sql");
        if (path != null) {
            InputStream stream = path.openStream();
            if (stream != null) {
                String fileText = IOUtil.streamAsString(stream);
                // Splitting at semicolons leaves an empty tail after the last one; the trim and
                // the length check drop it.
                List<String> stmts = StringUtil.split(fileText, ";");
                for (String stmt : stmts) {
                    stmt = stmt.trim();
                    if (stmt.length() > 0) {
                        try {
                            conn.executeDDL(new StatementDefinition.DDLStmtDefinition(stmt));
                        } catch (Exception e) {
                            LOGGER.warn("Error executing ddl: " + stmt, e);
                            // Logging then rethrowing keeps the failing text in the log while
                            // still aborting the upgrade at that statement.
                            throw e;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getTargetVersion() {
        return "3.4.0";
    }

}
