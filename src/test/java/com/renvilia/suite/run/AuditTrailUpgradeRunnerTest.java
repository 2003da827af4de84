/*
 * Checks that AuditTrailUpgradeRunner leaves a current AUDIT_TRAIL table alone. The test points a
 * database key at an in-memory H2 database through system properties and creates the table and
 * both its indexes with DDL. It then loads the table cache, runs the upgrade on the same
 * connection, and asserts that the full-metadata system property is not left set.
 */
package com.renvilia.suite.run;

import static org.junit.Assert.assertNull;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition.DDLStmtDefinition;

import org.junit.Test;

public class AuditTrailUpgradeRunnerTest {

  @Test
  public void upToDateAuditTrailIsLeftAsItIs() throws Exception {
    String key = "task36test.db.";
    // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive while no connection is open, so its
    // tables survive between connections.
    System.setProperty(key + "url", "jdbc:h2:mem:task36test;DB_CLOSE_DELAY=-1");
    System.setProperty(key + "userId", "sa");
    System.setProperty(key + "password", "");
    Database db = Database.getDatabaseByKey(key);
    Connection conn = db.getConnection("test");
    try {
      for (String ddl : new String[]{
          "create table AUDIT_TRAIL (AUDIT_TRAIL_ID BIGINT NOT NULL PRIMARY KEY, ACTION VARCHAR(50) NOT NULL, "
              + "AUDIT_DATE TIMESTAMP NOT NULL, COLUMN_NAME VARCHAR(50) NOT NULL, ENTITY_NAME VARCHAR(50) NOT NULL, "
              + "ROW_ID BIGINT NOT NULL, TABLE_NAME VARCHAR(50) NOT NULL, VALUE VARCHAR(255), REVISION BIGINT NOT NULL)",
          "create index NU_AUDIT_TRAIL_01 on AUDIT_TRAIL (TABLE_NAME, COLUMN_NAME, VALUE)",
          "create index NU_AUDIT_TRAIL_02 on AUDIT_TRAIL (TABLE_NAME, ROW_ID)"}) {
        conn.executeDDL(new DDLStmtDefinition(ddl));
      }
      // the table cache is loaded as at startup: columns only, no indexes
      db.getTable("$px$AUDIT_TRAIL");

      // finds both indexes and both columns, so it runs no DDL (creating an index again would fail)
      new AuditTrailUpgradeRunner().run(conn);
      assertNull(System.getProperty(Database.FULL_METADATA));
    } finally {
      conn.close();
    }
  }
}
