package com.renvilia.jdk.run;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;

/**
 * A step run by {@link BaseRunner} on a connection to the database named by its key.
 */
public interface DatabaseRunnable {

  /**
   * @return the configuration key prefix of the database to run on, as taken by
   *         {@link Database#getDatabaseByKey(String)}.
   */
  String getDatabaseKey() throws Database.DBException;

  /**
   * Runs the step. The connection is also the thread's {@link com.renvilia.jdk.lang.ThreadContext}
   * connection and is committed after the step returns.
   */
  void run(Connection conn) throws Exception;
}
