package com.renvilia.ops.run;

/**
 * Test support: points the scheduler's database key at a fresh in-memory H2 database and creates it
 * with the runner, as the scheduler does at start.
 */
public final class TestDatabase {
  private static final String KEY = "com.renvilia.obsidian.db.";

  private TestDatabase() {
  }

  public static void create(String name) {
    System.setProperty(KEY + "url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
    System.setProperty(KEY + "userId", "sa");
    System.setProperty(KEY + "password", "");
    new Runner().run();
  }
}
