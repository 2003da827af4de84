package com.renvilia.jdk.db.mysql;

import com.renvilia.jdk.db.DatabaseConfig;

/**
 * Keeps all of the MySQL 4 behaviour from the base class. The factory picks it for any major
 * version below 5.
 */
public final class MySQL4Database extends AbstractMySQLDatabase {
    public MySQL4Database(DatabaseConfig config) throws DBException {
        super(config);
    }
}
