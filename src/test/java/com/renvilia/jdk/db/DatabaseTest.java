/*
 * Tests Database on private in-memory H2 instances: table prefix handling, optimistic revision
 * checks, and commit events that fail. database sets up each instance through system properties
 * under "test.<name>.", so the tests do not share tables.
 */
package com.renvilia.jdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.StatementDefinition.DDLStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.db.StatementDefinition.WriteStmtDefinition;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DatabaseTest {
  /**
   * These NOT NULL columns are left out of the inserts below, so those writes depend on the
   * connection to fill them.
   */
  private static final String AUDIT_COLUMNS = "CREATED_BY VARCHAR(50) NOT NULL, CREATED_DATE TIMESTAMP NOT NULL, "
      + "LAST_UPDATED_BY VARCHAR(50) NOT NULL, LAST_UPDATED_DATE TIMESTAMP NOT NULL";

  /** A database on its own in-memory H2 instance, configured through system properties. */
  private static Database database(String name, String tablePrefix) throws Database.DBException {
    // DB_CLOSE_DELAY=-1 keeps each in-memory database open between connections.
    String key = "test." + name + ".";
    System.setProperty(key + "url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
    System.setProperty(key + "userId", "sa");
    System.setProperty(key + "password", "");
    System.setProperty(key + "tablePrefix", tablePrefix);
    return Database.getDatabaseByKey(key);
  }

  @Test
  public void tablePrefixIsAppliedToStatementsAndTableLookups() throws Exception {
    // The prefix " ab_ " is trimmed and upper-cased, so $px$THING becomes AB_THING.
    Database db = database("prefix", " ab_ ");
    Connection conn = db.getConnection("test");
    try {
      conn.executeDDL(new DDLStmtDefinition("create table $px$THING (NAME VARCHAR(50), " + AUDIT_COLUMNS + ")"));
      conn.executeDML(new WriteStmtDefinition("insert into $px$THING (NAME) values (?)", DBType.STRING), "one");
      conn.commit();

      // Both the lookup and the raw SQL below, with the literal name, must reach the prefixed
      // table.
      assertEquals("AB_THING", db.getTable("$px$THING").getName());
      assertEquals("one", conn.getSingleValue(new ReadStmtDefinition("select NAME from AB_THING")));
    } finally {
      conn.close();
    }
  }

  @Test(expected = Database.DBException.class)
  public void tablePrefixWithDigitsIsRejected() throws Exception {
    // A prefix containing a digit fails as soon as the database is configured.
    database("badprefix", "ab1");
  }

  @Test
  public void optimisticUpdateTakesNewRevisionAndRejectsStaleOne() throws Exception {
    // With an empty prefix, $px$WIDGET is plain WIDGET, as the raw select below assumes.
    Database db = database("optimistic", "");
    Connection conn = db.getConnection("test");
    try {
      conn.executeDDL(new DDLStmtDefinition("create table $px$SEQUENCE_MANAGER (NAME VARCHAR(50) NOT NULL PRIMARY KEY, "
          + "VALUE BIGINT NOT NULL, REVISION BIGINT NOT NULL, " + AUDIT_COLUMNS + ")"));
      conn.executeDDL(new DDLStmtDefinition("create table $px$WIDGET (WIDGET_ID BIGINT NOT NULL PRIMARY KEY, NAME VARCHAR(50), "
          + "REVISION BIGINT NOT NULL, " + AUDIT_COLUMNS + ")"));
      db.getSequenceManager().createSequenceManagerRow("WIDGET");

      // The insert passes a null revision and gets back the first revision of row 1.
      Revision inserted = conn.executeOptimisticDML(new OptimisticStmtDefinition("$px$WIDGET",
          "insert into $px$WIDGET (WIDGET_ID, NAME) values (?, ?)", new DBType[]{DBType.LONG, DBType.STRING}), null, 1L, "one");
      OptimisticStmtDefinition update = new OptimisticStmtDefinition("$px$WIDGET",
          "update $px$WIDGET set NAME = ? where WIDGET_ID = ?", new DBType[]{DBType.STRING, DBType.LONG});
      // The update passes the current revision and receives a new one.
      Revision updated = conn.executeOptimisticDML(update, inserted, "two", 1L);
      assertNotEquals(inserted.getRevision(), updated.getRevision());

      try {
        // The revision from before the update is now stale, so this must throw
        // OptimisticLockException.
        conn.executeOptimisticDML(update, inserted, "three", 1L);
        fail("update with a stale revision succeeded");
      } catch (Database.OptimisticLockException e) {
        // expected
      }
      assertEquals("two", conn.getSingleValue(new ReadStmtDefinition("select NAME from WIDGET where WIDGET_ID = ?", DBType.LONG), 1L));
    } finally {
      conn.close();
    }
  }

  @Test
  public void failingPostCommitEventLetsTheOthersFireAndLeavesTheConnectionUsable() throws Exception {
    Database db = database("postcommit", "");
    Connection conn = db.getConnection("test");
    try {
      List<String> fired = new ArrayList<String>();
      // The first post-commit event throws; the second must still run, and commit then reports the
      // failure as a CollectionException.
      conn.addPostCommitEvent(c -> {
        throw new IllegalStateException("first event fails");
      });
      conn.addPostCommitEvent(c -> fired.add("second"));
      try {
        conn.commit();
        fail("commit reported no event failure");
      } catch (Database.CollectionException e) {
        // expected
      }
      // Only the second event's entry is recorded.
      assertEquals(List.of("second"), fired);

      // The same connection must commit again afterwards and run a new pre-commit event.
      conn.addPreCommitEvent(c -> fired.add("next transaction"));
      conn.commit();
      assertEquals(List.of("second", "next transaction"), fired);
    } finally {
      conn.close();
    }
  }
}
