package com.renvilia.ops.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.DatabaseConfig;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.h2.H2Database;

import org.junit.Test;

public class DatabaseCreationRunnerTest {

  /**
   * H2 with a function terminator, so the data model script may hold a function whose body
   * contains semicolons. Its script is /fntest_ops_data_model.sql.
   */
  static final class FunctionH2Database extends H2Database {
    FunctionH2Database(DatabaseConfig config) throws DBException {
      super(config);
    }

    @Override
    public String getFunctionTerminator() {
      return "$$";
    }
  }

  @Test
  public void scriptIsSplitOnSemicolonsKeepingFunctionBodiesWhole() throws Exception {
    DatabaseCreationRunner.DATABASE_PREFIX_MAP.put(FunctionH2Database.class, "fntest");
    Database db = new FunctionH2Database(new DatabaseConfig("jdbc:h2:mem:fntest;DB_CLOSE_DELAY=-1", null, "sa", "", 10, 2000, 300, "T_", null, false));
    Connection conn = db.getConnection("test");
    try {
      new DatabaseCreationRunner().createTables(conn);

      // the function was created whole, with the table prefix applied, and works
      assertEquals("42", conn.getSingleValue(new ReadStmtDefinition("select N from T_NUMBERS")));
      assertNotNull(db.getTable("$px$NUMBERS"));
      // statements about licence tables are skipped
      assertNull(db.getTable("$px$LICENCE_KEY"));
    } finally {
      conn.close();
    }
  }
}
