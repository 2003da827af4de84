/*
 * A base for database steps that should run only once per target version. run reads the stored
 * "version" parameter and calls the subclass's runAfterVersionCheck only when that parameter is
 * missing or older than getTargetVersion, using compareVersions for the ordering. createSequences
 * lets subclasses add one sequence-manager row per table name. DATABASE_PREFIX_MAP gives
 * subclasses a short prefix string for each supported Database class.
 */
package com.renvilia.ops.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.h2.H2Database;
import com.renvilia.jdk.db.mysql.MySQL5Database;
import com.renvilia.jdk.db.oracle.Oracle10Database;
import com.renvilia.jdk.db.pgsql.PostgreSQLDatabase;
import com.renvilia.jdk.db.sqlserver.SQLServerDatabase;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.run.DatabaseRunnable;
import com.renvilia.ops.parameter.Parameters;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractRunner implements DatabaseRunnable {
  private static final Logger LOGGER = Logger.get();

  @Override
  public String getDatabaseKey() throws Database.DBException {
    return "com.renvilia.obsidian.db.";
  }

  /**
   * Filled once in the static block below; as a protected mutable map, subclasses can read it or
   * add entries.
   */
  protected static Map<Class<? extends Database>, String> DATABASE_PREFIX_MAP = new HashMap<Class<? extends Database>, String>();
  static {
    DATABASE_PREFIX_MAP.put(MySQL5Database.class, "mysql");
    DATABASE_PREFIX_MAP.put(PostgreSQLDatabase.class, "postgres");
    DATABASE_PREFIX_MAP.put(Oracle10Database.class, "oracle");
    DATABASE_PREFIX_MAP.put(H2Database.class, "h2");
    DATABASE_PREFIX_MAP.put(SQLServerDatabase.class, "sqlserver");
  }

  @Override
  public void run(Connection conn) throws Exception {
    String version = Parameters.get().getSingle(String.class, "version", null);
    // Versions compare part by part, numeric parts as numbers: a stored "3.9" is older than
    // target "3.10", so the step runs. A missing version always runs the step.
    if (version == null || compareVersions(version, getTargetVersion()) < 0) {
      LOGGER.info("Running " + getClass().getSimpleName() + " since version [" + version + "] is not up-to-date.");
      runAfterVersionCheck(conn);
    } else {
      LOGGER.info("Skipping " + getClass().getSimpleName() + " since it's already been applied.");
    }
  }

  protected abstract void runAfterVersionCheck(Connection conn) throws Exception;

  protected abstract String getTargetVersion();

  /**
   * Splits both strings on dots and compares position by position. All-digit parts compare as
   * BigInteger, so long numbers cannot overflow, and other parts compare as strings. When every
   * shared part ties, the longer string is newer: stored "3.1" against target "3.1.0" gives -1, so
   * the step runs.
   */
  private static int compareVersions(String a, String b) {
    String[] x = a.split("\\.");
    String[] y = b.split("\\.");
    for (int i = 0; i < Math.min(x.length, y.length); i++) {
      int c;
      if (x[i].matches("\\d+") && y[i].matches("\\d+")) {
        c = new BigInteger(x[i]).compareTo(new BigInteger(y[i]));
      } else {
        c = x[i].compareTo(y[i]);
      }
      if (c != 0) {
        return c;
      }
    }
    return x.length - y.length;
  }

  /**
   * Adds one row per name in the order given; passing no names does nothing.
   */
  protected void createSequences(Connection conn, String... rawTableNames) throws Exception {
    for (String n : rawTableNames) {
      conn.getDatabase().getSequenceManager().createSequenceManagerRow(n);
    }
  }
}
