/*
 * Tests the log search against a database created once for the class. Each test gets a thread
 * connection, writes event log rows through log, and reads the matching keys back through ids. Its
 * writes are rolled back afterwards. The checks cover filtering by host within a time window,
 * paging from a start key, and rejecting a window whose start is after its end.
 */
package com.renvilia.suite.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.bean.EventLogBean;
import com.renvilia.ops.log.LogSearch;
import com.renvilia.ops.run.TestDatabase;
import com.renvilia.suite.Constant;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The search helpers, through the log search.
 */
public class AbstractDBSearchTest {

  /** A fresh in-memory database made by the runner. */
  @BeforeClass
  public static void createDatabase() {
    TestDatabase.create("searchtest");
  }

  @Before
  public void openConnection() throws Exception {
    // Opened before every test because rollBack releases the thread's connection after each one.
    ThreadContext.initConnection(Constant.getDatabase(), "test");
  }

  /** Nothing written here is kept. */
  @After
  public void rollBack() throws Exception {
    // Rolling back before the release keeps one test's rows out of the next test's search, which
    // expects exactly two search-a rows.
    ThreadContext.get().rollback();
    ThreadContext.release();
  }

  private static Long log(String host) throws Exception {
    EventLogBean bean = new EventLogBean();
    bean.setHost(host);
    bean.setCategory("SYSTEM");
    bean.setEventLevel("INFO");
    bean.setEventTime(new DateTime());
    bean.setSummary("summary");
    bean.setMessage("message");
    bean.persist();
    return bean.getPrimaryKeyId();
  }

  /**
   * Collects EVENT_LOG_ID from each row in the order query returns them; with a null startKey both
   * search-a rows come back.
   */
  private static List<Long> ids(String host, Long startKey, DateTime from, DateTime to) throws Exception {
    LogSearch search = new LogSearch(10, true);
    search.setHosts(new String[]{host});
    search.setStartKey(startKey);
    search.setFromTime(from);
    search.setToTime(to);
    List<Long> ids = new ArrayList<Long>();
    for (Connection.Row row : search.query()) {
      ids.add(row.getLong("EVENT_LOG_ID"));
    }
    return ids;
  }

  @Test
  public void filtersByValuesAndPagesFromStartKey() throws Exception {
    Long first = log("search-a");
    log("search-b");
    Long second = log("search-a");
    DateTime from = new DateTime().addHours(-1);
    DateTime to = new DateTime().addHours(1);

    assertEquals("[" + first + ", " + second + "]", ids("search-a", null, from, to).toString());
    // The start key is inclusive: paging from second still returns second, while first is left
    // out.
    assertEquals("[" + second + "]", ids("search-a", second, from, to).toString());
  }

  @Test
  public void refusesStartAfterEnd() throws Exception {
    try {
      // A window from one hour ahead back to now puts the start after the end, so query must throw
      // before fail is reached.
      ids("search-a", null, new DateTime().addHours(1), new DateTime());
      fail();
    } catch (ValidationException e) {
      assertEquals("[The start date must not be after the end date.]", e.getMessages().toString());
    }
  }
}
