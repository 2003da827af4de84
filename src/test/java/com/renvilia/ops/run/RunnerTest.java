/*
 * Checks that the start-up runner, run a second time on a database it has already created, leaves
 * one complete schema. The test sets the admin's first password, lets TestDatabase.create run the
 * runner once, then runs it again itself. It then checks that the admin can log in with that
 * password, that the scheduler tables exist, and that each seeded row (sequence, semaphores,
 * roles, admin user, version, templates) appears the expected number of times after both runs.
 */
package com.renvilia.ops.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.suite.security.DBAuthenticator;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class RunnerTest {
  /**
   * Same prefix TestDatabase uses for the url, userId and password properties, so getDatabaseByKey
   * finds the in-memory database it configured.
   */
  private static final String KEY = "com.renvilia.obsidian.db.";

  /**
   * Returns the first column of every row as text, so a caller can compare the list's toString;
   * for example, a single count row of 1 gives "[1]", and a null cell becomes "null".
   */
  private static List<String> column(Connection conn, String sql) throws Database.DBException {
    List<String> values = new ArrayList<String>();
    for (Connection.Row row : conn.executeQueryDisconnected(new ReadStmtDefinition(sql))) {
      values.add(String.valueOf(row.getValues().get(0)));
    }
    return values;
  }

  @Test
  public void runnerCreatesCompleteDatabaseAndCanRunAgain() throws Exception {
    Properties settings = new Properties();
    settings.setProperty("com.renvilia.obsidian.admin.password", "firstStart1");
    // The override must be in place before the first runner run, since logging in with this
    // password below only passes if the runner used it for the admin.
    Configurator.setOverride(settings);
    TestDatabase.create("runnertest");
    new Runner().run();
    assertEquals("admin", new DBAuthenticator().authenticate("admin", "firstStart1").getUserId());

    Database db = Database.getDatabaseByKey(KEY);
    Connection conn = db.getConnection("test");
    try {
      for (String table : new String[]{"JOB", "JOB_HISTORY", "OPERATIONS_PARAMETER", "NOTIF_TEMPLATE", "SUITE_USER", "USER_ROLE"}) {
        // The table's name is the failure message, so a missing table is named in the report.
        assertNotNull(table, db.getTable("$px$" + table));
      }
      assertEquals("[1]", column(conn, "select count(*) from SEQUENCE_MANAGER where NAME = 'JOB_HISTORY'").toString());
      // Ordering by name keeps the list text stable for the exact comparison.
      assertEquals("[DESIGNATOR, JOB_SPAWNER]", column(conn, "select NAME from SEMAPHORE order by NAME").toString());
      assertEquals("[API, Admin, LimitedRead, Write]", column(conn, "select ROLE_NAME from ROLE order by ROLE_NAME").toString());
      assertEquals("[admin]", column(conn, "select USER_NAME from SUITE_USER").toString());
      assertEquals("[4.1.0]", column(conn, "select VALUE from OPERATIONS_PARAMETER where NAME = 'version'").toString());
      // only an upgrader (3.6.0) adds this one, so the upgraders ran before the version was set
      assertEquals("[1]", column(conn, "select count(*) from OPERATIONS_PARAMETER where NAME = 'jvmForkedJobsCanBeInterrupted'").toString());
      assertEquals("[2]", column(conn, "select count(*) from NOTIF_TEMPLATE").toString());
    } finally {
      conn.close();
    }
  }
}
