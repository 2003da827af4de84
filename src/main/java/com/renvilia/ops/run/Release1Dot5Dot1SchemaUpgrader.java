/*
 * Runs the dialect's 1.5.1 DDL script only when all of these hold: DatabaseCreationRunner did not
 * create the schema in this JVM, no table prefix is configured, and the JOB_HISTORY_INTERRUPT
 * table is absent. Statements run one at a time, and any that fail are logged and skipped.
 * createSequences for JOB_HISTORY_INTERRUPT is called afterwards on every run, whichever path was
 * taken.
 */
package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;

import java.net.URL;
import java.util.List;

public class Release1Dot5Dot1SchemaUpgrader extends AbstractRunner
{
   private static final Logger LOGGER = Logger.get();

   @Override
   public void runAfterVersionCheck(Connection conn) throws Exception
   {
      // Because of the table check, startups after the table exists skip the script.
      if (!DatabaseCreationRunner.hasInitializedDatabase() && StringUtil.isEmpty(conn.getDatabase().getTablePrefix()) && conn.getDatabase().getTable("$px$JOB_HISTORY_INTERRUPT") == null)
      {
         performDDLUpgrade(conn);
      }
      createSequences(conn, "JOB_HISTORY_INTERRUPT");
   }

   protected void performDDLUpgrade(Connection conn) throws Exception
   {
      String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
      URL path = getClass().getResource("/" + prefix + "_ops_1.5.1.sql");
      if (path != null)
      {
         String fileText = IOUtil.streamAsString(path.openStream());
         List<String> stmts = StringUtil.split(fileText, ";");
         for (String stmt : stmts)
         {
            stmt = stmt.trim();
            if (stmt.length() > 0)
            {
               try
               {
                  conn.executeDDL(new StatementDefinition.DDLStmtDefinition(stmt));
               }
               catch (Exception e)
               {
                  LOGGER.warn("Error executing ddl: " + stmt, e);
               }
            }
         }
      }
   }

   @Override
   protected String getTargetVersion()
   {
      return "1.5.1";
   }
}
