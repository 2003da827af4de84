package com.renvilia.jdk.db.mysql;

/**
 * Keeps all of the MySQL 4 behaviour from the base class. The factory picks it for any major
 * version other than 5.
 */
public final class MySQL4Database extends AbstractMySQLDatabase {
    public MySQL4Database(
          String url,
          String userId,
          String password,
          int maxConnections,
          long connectionTimeoutMillis
    ) {
        super(
              url,
              userId,
              password,
              maxConnections,
              connectionTimeoutMillis
        );
    }
}
