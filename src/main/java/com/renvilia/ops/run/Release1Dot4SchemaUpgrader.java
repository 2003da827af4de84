/*
 * Upgrades an unprefixed database that has a WORKFLOW_SCRIPT table by running the dialect's 1.4
 * DDL script, one statement at a time. It then calls createSequences for JOB_CHAIN_MODE_CONDITION.
 */
package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.util.StringUtil;

import java.net.URL;
import java.util.List;

public class Release1Dot4SchemaUpgrader extends AbstractRunner
{
   @Override
   public void runAfterVersionCheck(Connection conn) throws Exception
   {
      if (needsDDLUpgrade(conn))
      {
         performDDLUpgrade(conn);
      }
      // Runs whether or not the DDL step was taken.
      createSequences(conn, "JOB_CHAIN_MODE_CONDITION");
   }

   protected void performDDLUpgrade(Connection conn) throws Exception
   {
      String prefix = DATABASE_PREFIX_MAP.get(conn.getDatabase().getClass());
      URL path = getClass().getResource("/" + prefix + "_ops_1.4.sql");
      if (path != null)
      {
         String fileText = IOUtil.streamAsString(path.openStream());
         List<String> stmts = StringUtil.split(fileText, ";");
         for (String stmt : stmts)
         {
            stmt = stmt.trim();
            if (stmt.length() > 0)
            {
               // No catch here, unlike the 1.4.1 and 1.5.1 upgraders, so a failing statement stops
               // the rest of the script and the exception propagates.
               conn.executeDDL(new StatementDefinition.DDLStmtDefinition(stmt));
            }
         }
      }
   }

   protected boolean needsDDLUpgrade(Connection conn) throws Database.DBException
   {
      return StringUtil.isEmpty(conn.getDatabase().getTablePrefix()) && conn.getDatabase().getTable("WORKFLOW_SCRIPT") != null;
   }

   @Override
   protected String getTargetVersion()
   {
      return "1.4.0";
   }

}
