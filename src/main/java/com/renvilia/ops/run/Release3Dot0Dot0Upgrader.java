/*
 * Brings a database to the 3.0.0 layout, then writes the forked job configuration. The DDL script
 * runs only when requiresDDLUpgrade finds the job table without a HOST_PREFERENCE column. The
 * configuration step and the parameter cache reload run on every call.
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
import com.renvilia.ops.parameter.Parameters;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Performs a database ddl upgrade to 3.0.0.
 * <p>
 * Also creates the forked job configuration.
 */
public class Release3Dot0Dot0Upgrader extends AbstractRunner {
    private static final Logger LOGGER = Logger.get();

    @Override
    public void runAfterVersionCheck(Connection conn) throws Exception {
        if (requiresDDLUpgrade(conn)) {
            performDDLUpgrade(conn);
        }
        DatabaseCreationRunner.createForkedJobConfig();
        // The cache is reloaded after the forked job configuration is written, so it does not keep
        // values read before that write.
        Parameters.get().reloadCache();

    }

    private boolean requiresDDLUpgrade(Connection conn) throws Database.DBException {
        // A database reported as initialized skips both the column check and the script.
        if (DatabaseCreationRunner.hasInitializedDatabase()) {
            return false;
        } else {
            Table table = conn.getDatabase().getTable("$px$JOB");
            Column column = table.getColumn(JobBean.Columns.HOST_PREFERENCE.name());
            return column == null;
        }
    }

    private void performDDLUpgrade(Connection conn) throws Exception {
        String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
        // The script path joins the prefix mapped for the database class with the release, e.g.
        // prefix p gives /p_ops_3.0.0.sql; if no such resource exists, nothing runs.
        URL path = getClass().getResource("/" + prefix + "_ops_3.0.0.sql");
        if (path != null) {
            InputStream stream = path.openStream();
            if (stream != null) {
                String fileText = IOUtil.streamAsString(stream);
                List<String> stmts = StringUtil.split(fileText, ";");
                for (String stmt : stmts) {
                    stmt = stmt.trim();
                    if (stmt.length() > 0) {
                        try {
                            conn.executeDDL(new StatementDefinition.DDLStmtDefinition(stmt));
                        } catch (Exception e) {
                            LOGGER.warn("Error executing ddl: " + stmt, e);
                            // Rethrowing stops at the first failing statement; statements already
                            // run are not undone here.
                            throw e;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getTargetVersion() {
        return "3.0.0";
    }

}
