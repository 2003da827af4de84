package com.renvilia.jdk.run;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.ops.run.DatabaseCreationRunner;
import com.renvilia.ops.run.Release1Dot4Dot1SchemaUpgrader;
import com.renvilia.ops.run.Release1Dot4SchemaUpgrader;
import com.renvilia.ops.run.Release1Dot5Dot1SchemaUpgrader;
import com.renvilia.ops.run.Release1Dot5Dot2SchemaUpgrader;
import com.renvilia.ops.run.Release1Dot5SchemaUpgrader;
import com.renvilia.ops.run.Release2Dot0Dot0Upgrader;
import com.renvilia.ops.run.Release2Dot1Dot0Upgrader;
import com.renvilia.ops.run.Release2Dot1Dot1Upgrader;
import com.renvilia.ops.run.Release2Dot2Dot1Upgrader;
import com.renvilia.ops.run.Release2Dot3Dot0Upgrader;
import com.renvilia.ops.run.Release2Dot5Dot0Upgrader;
import com.renvilia.ops.run.Release2Dot6Dot0Upgrader;
import com.renvilia.ops.run.Release2Dot7Dot0Upgrader;
import com.renvilia.ops.run.Release2Dot7Dot1Upgrader;
import com.renvilia.ops.run.Release2Dot8Dot0Upgrader;
import com.renvilia.ops.run.Release2Dot9Dot0Upgrader;
import com.renvilia.ops.run.Release3Dot0Dot0Upgrader;
import com.renvilia.ops.run.Release3Dot0Dot1Upgrader;
import com.renvilia.ops.run.Release3Dot3Dot0Upgrader;
import com.renvilia.ops.run.Release3Dot4Dot0Upgrader;
import com.renvilia.ops.run.Release3Dot6Dot0Upgrader;
import com.renvilia.ops.run.Release3Dot8Dot0Upgrader;
import com.renvilia.ops.run.Release4Dot1Dot0Upgrader;
import com.renvilia.ops.run.VersionUpdater;

import java.util.Arrays;
import java.util.List;

/**
 * Brings the database up to date at startup: creates a fresh schema and its base data, then runs
 * every release upgrader in version order, then records the current version.
 * <p>
 * Each runnable gets its own connection from its database key, bound as the thread's
 * {@link ThreadContext} connection (any connection already bound is set aside and restored), and
 * is committed when it returns. The first failure stops the run.
 */
public class BaseRunner {
  private static final Logger LOGGER = Logger.get();

  /**
   * The runnables in run order. The upgraders skip themselves once the stored version has reached
   * their target, and their DDL when the schema was just created.
   */
  protected List<DatabaseRunnable> getRunnables() {
    return Arrays.<DatabaseRunnable>asList(
        new DatabaseCreationRunner(),
        new Release1Dot4SchemaUpgrader(),
        new Release1Dot4Dot1SchemaUpgrader(),
        new Release1Dot5SchemaUpgrader(),
        new Release1Dot5Dot1SchemaUpgrader(),
        new Release1Dot5Dot2SchemaUpgrader(),
        new Release2Dot0Dot0Upgrader(),
        new Release2Dot1Dot0Upgrader(),
        new Release2Dot1Dot1Upgrader(),
        new Release2Dot2Dot1Upgrader(),
        new Release2Dot3Dot0Upgrader(),
        new Release2Dot5Dot0Upgrader(),
        new Release2Dot6Dot0Upgrader(),
        new Release2Dot7Dot0Upgrader(),
        new Release2Dot7Dot1Upgrader(),
        new Release2Dot8Dot0Upgrader(),
        new Release2Dot9Dot0Upgrader(),
        new Release3Dot0Dot0Upgrader(),
        new Release3Dot0Dot1Upgrader(),
        new Release3Dot3Dot0Upgrader(),
        new Release3Dot4Dot0Upgrader(),
        new Release3Dot6Dot0Upgrader(),
        new Release3Dot8Dot0Upgrader(),
        new Release4Dot1Dot0Upgrader(),
        new VersionUpdater());
  }

  /**
   * Runs every runnable in order.
   *
   * @throws RuntimeException wrapping the first failure; later runnables are not run.
   */
  public void run() {
    for (final DatabaseRunnable runnable : getRunnables()) {
      final String name = runnable.getClass().getSimpleName();
      LOGGER.info("Running " + name + ".");
      try {
        Database db = Database.getDatabaseByKey(runnable.getDatabaseKey());
        // commits after the runnable returns, rolls back if it throws
        ThreadContext.runAutonomous(() -> {
          runnable.run(ThreadContext.get());
          return null;
        }, db, name);
      } catch (Exception e) {
        throw new RuntimeException("Failed running " + name + ".", e);
      }
    }
  }
}
