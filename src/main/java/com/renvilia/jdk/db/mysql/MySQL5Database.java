/*
 * The MySQL factory selects this class when the server's major version is 5. It swaps in the MySQL
 * 5 reserved-word resource and supplies END as the function terminator, where the base class
 * throws.
 */
package com.renvilia.jdk.db.mysql;

import com.renvilia.jdk.db.DatabaseConfig;

import com.renvilia.jdk.io.IOUtil;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public final class MySQL5Database extends AbstractMySQLDatabase {
    public MySQL5Database(DatabaseConfig config) throws DBException {
        super(config);
    }
    public List<String> getRawReservedWords() throws Exception {
        InputStream is = getClass().getResourceAsStream("MySql5ReservedWords.resource");
        return Arrays.asList(IOUtil.streamAsString(is).split("\n"));
    }
    public String getFunctionTerminator() {
        return "END";
    }
}
