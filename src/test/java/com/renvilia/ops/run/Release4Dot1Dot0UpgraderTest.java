/*
 * Checks that upgrading from 4.0.0 adds FOLDER back to a JOB table that lacks it. It expects the
 * column, a single NU_JOB_01 index and an empty job table afterwards, and releases the thread's
 * connection in finally.
 */
package com.renvilia.ops.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition.DDLStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.bean.JobBean;

import org.junit.Test;

public class Release4Dot1Dot0UpgraderTest {

  @Test
  public void runnerAddsFolderToADatabaseStampedWithTheVersionBefore() throws Exception {
    TestDatabase.create("upgradetest");
    Database db = Database.getDatabaseByKey("com.renvilia.obsidian.db.");
    Connection conn = ThreadContext.initConnection(db, "test");
    try {
      conn.executeDDL(new DDLStmtDefinition("ALTER TABLE JOB DROP COLUMN FOLDER"));
      TestDatabase.upgradeFrom("4.0.0", conn);

      assertNotNull(db.getTable("$px$JOB").getColumn("FOLDER"));
      // Counts matching rows in INFORMATION_SCHEMA.INDEXES; the single value comes back as the
      // string "1".
      assertEquals("1", conn.getSingleValue(new ReadStmtDefinition("select count(*) from INFORMATION_SCHEMA.INDEXES where INDEX_NAME = 'NU_JOB_01'")));
      assertEquals(0, JobBean.getAllJobBeanRows().size());
    } finally {
      ThreadContext.release();
    }
  }
}
