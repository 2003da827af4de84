package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.parameter.Parameters;

import java.lang.reflect.Field;

/**
 * Test support: points the scheduler's database key at a fresh in-memory H2 database and creates it
 * with the runner, as the scheduler does at start.
 */
public final class TestDatabase {
  private static final String KEY = "com.renvilia.obsidian.db.";

  private TestDatabase() {
  }

  public static void create(String name) {
    // H2 1.4.200 may answer a repeated query with its last result although another connection has
    // committed since, so a test polling a run's status could miss the runner's commit
    System.setProperty(KEY + "url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;OPTIMIZE_REUSE_RESULTS=FALSE");
    System.setProperty(KEY + "userId", "sa");
    System.setProperty(KEY + "password", "");
    new Runner().run();
  }

  /**
   * Stamps the database with an older version and runs the runner on it as a new process would:
   * one that has not created the schema and reads the tables afresh.
   */
  public static void upgradeFrom(String version, Connection conn) throws Exception {
    Parameters.get().setSingleValue("version", String.class, version, Category.LICENCE, Boolean.FALSE, "This is the running version of Obsidian.");
    conn.commit();
    Field created = DatabaseCreationRunner.class.getDeclaredField("sInitializedDatabase");
    created.setAccessible(true);
    created.set(null, false);
    conn.getDatabase().clearTableCache();
    new Runner().run();
    conn.getDatabase().clearTableCache();
  }
}
