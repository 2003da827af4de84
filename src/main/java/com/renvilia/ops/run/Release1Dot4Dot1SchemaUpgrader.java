/*
 * Applies the dialect's 1.4.1 DDL script to an existing, unprefixed database. It is skipped when
 * DatabaseCreationRunner built the schema in this JVM or when a table prefix is configured. Each
 * statement runs on its own, and a failure is only logged, so the remaining statements still run.
 */
package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;

import java.net.URL;
import java.util.List;

public class Release1Dot4Dot1SchemaUpgrader extends AbstractRunner
{
   private static final Logger LOGGER = Logger.get();

   @Override
   public void runAfterVersionCheck(Connection conn) throws Exception
   {
      if (!DatabaseCreationRunner.hasInitializedDatabase() && StringUtil.isEmpty(conn.getDatabase().getTablePrefix()))
      {
         performDDLUpgrade(conn);
      }
   }

   protected void performDDLUpgrade(Connection conn) throws Exception
   {
      String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
      URL path = getClass().getResource("/" + prefix + "_ops_1.4.1.sql");
      // If there is no 1.4.1 script for the dialect, nothing runs.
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
      return "1.4.1";
   }
}
