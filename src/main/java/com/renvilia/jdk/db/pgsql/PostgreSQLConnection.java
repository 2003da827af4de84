/*
 * Wraps each query and data change on a PostgreSQL connection in a savepoint, so a failed
 * statement is rolled back on its own instead of leaving the whole transaction aborted, as
 * PostgreSQL does after any error. Successful calls release their savepoint, and failures roll
 * back to it and rethrow the original exception. DDL sets its savepoint separately through preDDL,
 * and executeDDL only rolls back on failure.
 */
package com.renvilia.jdk.db.pgsql;

import com.renvilia.jdk.db.DBConnection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;

import java.sql.Connection;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

public class PostgreSQLConnection extends DBConnection
{

  public PostgreSQLConnection(Database db, Connection conn, LinkedBlockingDeque<com.renvilia.jdk.db.Connection> returnPool,
                              AtomicInteger existingCount)
  {
    super(db, conn, returnPool, existingCount);
  }

  /**
   * On failure, rolls back to the most recent savepoint, such as one set by preDDL, then rethrows;
   * on success no savepoint is released here.
   */
  public void executeDDL(StatementDefinition.DDLStmtDefinition def) throws Database.DBException
  {
    try
    {
      super.executeDDL(def);
    }
    catch (Database.DBException e)
    {
      this.rollbackToLastSavepoint();
      throw e;
    }
  }

  public void preDDL() throws Database.DBException {
    this.setSavepoint();
  }

  public com.renvilia.jdk.db.Connection.ResultSetIterator executeQuery(StatementDefinition.ReadStmtDefinition def, Object... bindVars) throws Database.DBException
  {
    // Uses the same set, release and roll-back pattern as executeDML below.
    this.setSavepoint();
    try
    {
      com.renvilia.jdk.db.Connection.ResultSetIterator retVal = super.executeQuery(def, bindVars);
      this.releaseLastSavepoint();
      return retVal;
    }
    catch (Database.DBException e)
    {
      this.rollbackToLastSavepoint();
      throw e;
    }
  }

  protected long executeDML(StatementDefinition.WriteStmtDefinition writeDef, Object[] bindVariables, boolean auditColumnsAdded) throws Database.DBException
  {
    this.setSavepoint();
    try
    {
      long retVal = super.executeDML(writeDef, bindVariables, auditColumnsAdded);
      this.releaseLastSavepoint();
      return retVal;
    }
    catch (Database.DBException e)
    {
      this.rollbackToLastSavepoint();
      throw e;
    }

  }

  @Override
  public void dropTableAllTables(String table) throws Database.DBException
  {
    try
    {
      // A table name that is a reserved word is wrapped in the escape string, so user becomes
      // "user"; any failure loading the word list becomes a DBException.
      if (this.getDatabase().getUpperCaseReservedWords().contains(table.toUpperCase()))
        table = this.getDatabase().getEscapeString() + table + this.getDatabase().getEscapeString();
    }
    catch (Exception e)
    {
      throw new Database.DBException(e);
    }
    // cascade also drops objects that depend on the table; a failure goes through executeDDL above
    // and rolls back to the last savepoint.
    this.executeDDL(new StatementDefinition.DDLStmtDefinition(this.getDatabase().getDropTableSQL(table) + " cascade"));
  }

}
