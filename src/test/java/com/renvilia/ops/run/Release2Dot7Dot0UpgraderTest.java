/*
 * Checks the upgrade from 2.6.0 on a JOB table without FOLDER. It creates a test database and
 * seeds a job, an active email subscriber and a JOB_RUN subscription whose entity is that job. It
 * then drops FOLDER and runs the upgrade steps from 2.6.0. Exactly one job subscription must
 * result, linked to that job. The thread's connection is released in finally.
 */
package com.renvilia.ops.run;

import static org.junit.Assert.assertEquals;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition.DDLStmtDefinition;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.bean.EventSubscriberBean;
import com.renvilia.ops.bean.EventSubscriptionBean;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobSubscriptionBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.job.JobRuns;
import com.renvilia.ops.job.maint.DisabledJobCleanupJob;

import java.util.List;

import org.junit.Test;

public class Release2Dot7Dot0UpgraderTest {

  @Test
  public void runnerConvertsAJobRunSubscriptionOfAJobWhileTheJobTableLacksLaterColumns() throws Exception {
    TestDatabase.create("subscriptionupgradetest");
    Database db = Database.getDatabaseByKey("com.renvilia.obsidian.db.");
    Connection conn = ThreadContext.initConnection(db, "test");
    try {
      JobBean job = JobRuns.addJob(DisabledJobCleanupJob.class);
      EventSubscriberBean subscriber = new EventSubscriberBean();
      subscriber.setActive(true);
      subscriber.setAddress("ops@example.com");
      subscriber.setAddressType(EventSubscriberBean.AddressType.EMAIL);
      subscriber.persist();
      EventSubscriptionBean subscription = new EventSubscriptionBean();
      subscription.setActive(true);
      subscription.setCategory(Category.JOB_RUN.name());
      // The entity id carries the job's key, which the conversion must turn into the job link
      // checked at the end.
      subscription.setEntityId(job.getPrimaryKeyId());
      subscription.setEventSubscriberId(subscriber.getPrimaryKeyId());
      subscription.setMinLevel(Level.INFO.name());
      subscription.persist();
      // the job table before 4.1.0 lacks FOLDER
      conn.executeDDL(new DDLStmtDefinition("ALTER TABLE JOB DROP COLUMN FOLDER"));
      TestDatabase.upgradeFrom("2.6.0", conn);

      List<JobSubscriptionBean> converted = JobSubscriptionBean.getAllJobSubscriptionBeanRows();
      // Exactly one converted row, whose first job link points at the seeded job.
      assertEquals(1, converted.size());
      assertEquals(job.getPrimaryKeyId(), converted.get(0).getJobSubscriptionJobBeanChildrenByJobSubscriptionId().get(0).getJobId());
    } finally {
      ThreadContext.release();
    }
  }
}
