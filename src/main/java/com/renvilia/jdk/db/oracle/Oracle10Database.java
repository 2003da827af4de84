/*
 * Adapts the shared database layer to Oracle by choosing where connections come from and by
 * building Oracle-specific SQL text. The constructor sets the connection source and an optional
 * schema override once. validateConnection then either switches each pooled session to that schema
 * or runs a trivial probe query, and getDefaultSchema reports the same schema. The remaining
 * overrides build strings for paging, row locks, date arithmetic, literals, case-insensitive
 * matching and table drops, and map SQL error codes to the layer's exception types. A nested
 * factory creates instances, and getDatabaseFactory hands out one static instance of it.
 */
package com.renvilia.jdk.db.oracle;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.DatabaseConfig;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

/*******************************************************************
 *
 * Oracle10 db access layer.
 */
public class Oracle10Database extends Database
{
  private static final Logger LOGGER = Logger.get();

  private DataSource mDataSource;
  /**
   * Trimmed, upper-cased schema from the config, or null when it is missing or blank; for example
   * " app " becomes "APP".
   */
  private String mSchemaOverride;

  /**
   * Picks the connection source: a data source looked up through JNDI, or a new OracleDataSource
   * built from the configured URL, user and password. A driver failure while creating it surfaces
   * as DBException.
   */
  protected Oracle10Database(DatabaseConfig config) throws DBException
  {
    super(config);
    mSchemaOverride = config.getSchema() == null || config.getSchema().trim().isEmpty() ? null : config.getSchema().trim().toUpperCase();
    if (this.isJNDI())
    {
      mDataSource = lookupJNDIDataSource();
    }
    else
    {
      OracleDataSource ds;
      try
      {
        ds = new OracleDataSource();
      }
      catch (SQLException e)
      {
        throw new DBException("Could not create Oracle datasource", e);
      }
      ds.setURL(this.getUrl());
      ds.setUser(this.getUserId());
      ds.setPassword(this.getPassword());
      mDataSource = ds;
    }

  }


  @Override
  protected java.sql.Connection getSQLConnection() throws SQLException
  {
    // Each connection comes from the data source chosen in the constructor.
    return mDataSource.getConnection();
  }

  /**
   * Probe query used to check a connection when no schema switch is needed; dual always yields
   * exactly one row.
   */
  private static final StatementDefinition.ReadStmtDefinition READ_DEF = new StatementDefinition.ReadStmtDefinition("select 1 from dual", null, new Connection.DBType[]{Connection.DBType.LONG});

  @Override
  protected boolean validateConnection(Connection conn) throws DBException
  {
    try
    {
      // The schema switch runs only when the override names a schema other than the login user's,
      // compared case-insensitively, so user "app" with schema "APP" just runs the probe. A
      // successful alter session also proves the connection works.
      if (mSchemaOverride != null && !mSchemaOverride.equalsIgnoreCase(this.getUserId()))
      {
        conn.executeDDL(new StatementDefinition.DDLStmtDefinition("alter session set current_schema=" + mSchemaOverride));
      }
      else
      {
        conn.executeQueryDisconnected(READ_DEF);
      }
      return true;
    }
    catch (DBException e)
    {
      LOGGER.warn("Failed validating connection", e);
      // A DBException marks the connection unusable instead of propagating; runtime exceptions
      // still propagate.
      return false;
    }
  }

  @Override
  protected String getDefaultSchema()
  {
    // Falls back to the upper-cased login user, matching how Oracle stores unquoted names, and
    // returns null when there is no user id.
    return mSchemaOverride == null ? (this.getUserId() == null ? null : this.getUserId().toUpperCase()) : mSchemaOverride;
  }

  private static final DatabaseFactory DB_FACTORY = new Oracle10DatabaseFactory();

  protected DatabaseFactory getDatabaseFactory()
  {
    return DB_FACTORY;
  }


  /**
   * Creates Oracle10Database instances from a config; the outer class hands out one shared
   * instance of it.
   */
  public static final class Oracle10DatabaseFactory implements DatabaseFactory
  {

    @Override
    public Database getDatabase(DatabaseConfig config) throws DBException
    {
      return new Oracle10Database(config);
    }
  }

  @Override
  public String getRowLockSQL(String selectClause, String fromClause, String whereClause)
  {
    // Joins the clauses with single spaces and appends for update, so the matched rows stay locked
    // until the transaction ends; each clause must carry its own keyword.
    return new StringBuilder(selectClause).append(" ").append(fromClause).append(" ").append(whereClause).append(" for update").toString();
  }

  @Override
  public String getCappedSQL(String selectClause, String fromClause, String whereClause, String orderBy, int maxRecords)
  {
    // Numbers the rows with ROW_NUMBER inside a subquery and keeps numbers 1 to maxRecords. For
    // "select a", "from t", "where x=1", "order by a" and 10 the result is: select * from (select
    // a, ROW_NUMBER() OVER (order by a) R from t where x=1) where R between 1 and 10. The R column
    // stays in the outer result.
    StringBuilder sql;
    sql = new StringBuilder();
    sql.append("select * from ("); //outer-select to select only numbered fields
    sql.append(selectClause);
    sql.append(", ROW_NUMBER() ");
    // orderBy must include its own order by keywords, because it is placed inside OVER (...).
    if (!StringUtil.isEmpty(orderBy))
    {
      sql.append("OVER (");
      sql.append(orderBy);
      sql.append(") ");
    }
    else
    {
      // ROW_NUMBER needs an ordering in Oracle, so order by null numbers the rows in no particular
      // order.
      sql.append("OVER (order by null) ");
    }
    sql.append("R ");
    sql.append(fromClause);
    sql.append(" ");
    sql.append(whereClause);
    sql.append(") where R between 1 and ");
    sql.append(maxRecords);
    return sql.toString();
  }

  @Override
  public String getDateManipulationMillisFunction(String fixture, DateManipulation mode)
  {
    // The ? placeholder binds the base date, and fixture is a count of milliseconds divided by
    // 1000 into seconds. Fixture 5000 with ADD gives ? + numtodsinterval (5000/1000, 'SECOND'),
    // which is five seconds later. Any mode other than ADD subtracts.
    return "?" + (mode.equals(DateManipulation.ADD) ? " + " : " - ") + "numtodsinterval (" + fixture + "/1000, 'SECOND')";
  }

  @Override
  public String getDateManipulationSecondsFunction(String fixture, DateManipulation mode)
  {
    return "?" + (mode.equals(DateManipulation.ADD) ? " + " : " - ") + "numtodsinterval (" + fixture + ", 'SECOND')";
  }

  @Override
  public String getDateManipulationMinutesFunction(String fixture, DateManipulation mode)
  {
    return "?" + (mode.equals(DateManipulation.ADD) ? " + " : " - ") + "numtodsinterval (" + fixture + ", 'MINUTE')";
  }

  @Override
  public String getDateManipulationDaysFunction(String fixture, DateManipulation mode)
  {
    return "?" + (mode.equals(DateManipulation.ADD) ? " + " : " - ") + "numtodsinterval (" + fixture + ", 'DAY')";
  }

  @Override
  public String getDateManipulationMonthsFunction(String fixture, DateManipulation mode)
  {
    // Roles are reversed here: fixture is the date expression and ? binds the month count.
    // SUBTRACT negates the bound count, giving add_months(d, -?); every other mode adds.
    return "add_months(" + fixture + (mode.equals(DateManipulation.SUBTRACT) ? ", -" : ",") + "?)";
  }

  private static final DateFormat DATE_FORMAT = new DateFormat("yyyy-MM-dd HH:mm:ss");

  @Override
  public String formatDate(Date date)
  {
    // Builds a to_date call whose format mask matches the Java pattern field for field, so the
    // text parses back to the same second.
    return "to_date('" + DATE_FORMAT.format(date) + "', 'YYYY-MM-DD HH24:MI:SS')";
  }

  @Override
  public String formatDateTime(DateTime dt)
  {
    // A DateTime is passed as a Date, so it gets the same second-precision to_date literal;
    // anything finer than seconds is not written.
    return formatDate(dt);
  }

  @Override
  public String formatNumber(Number num)
  {
    // Numbers are written as quoted strings and left to Oracle's implicit conversion where they
    // are compared or stored.
    return "'" + num + "'";
  }


  @Override
  public String formatDecimal(BigDecimal bd)
  {
    return "'" + bd + "'";
  }

  @Override
  public String formatBoolean(Boolean bool)
  {
    // Booleans become '1' or '0'; a null argument throws NullPointerException from booleanValue().
    return bool.booleanValue() ? "'1'" : "'0'";
  }

  @Override
  public DBException translateException(SQLException e)
  {
    // Oracle reports unique-constraint violations as error code 1 (ORA-00001); every other code
    // becomes a plain DBException.
    switch (e.getErrorCode())
    {
      case 1:
        return new UniqueConstraintViolationException(e);
      default:
        return new DBException(e);
    }
  }

  @Override
  public String getInsensitiveLike(String column, String value)
  {
    return "UPPER(" + column + ") like UPPER(" + value + ")";
  }

  @Override
  public String getDropTableSQL(String table)
  {
    // purge drops the table without keeping it in the recycle bin.
    return "drop table " + table + " purge";
  }

  @Override
  public String getClobToCharFunction(String column)
  {
    // Returns the first 1000 characters of the CLOB, starting at offset 1, as character text.
    return "DBMS_LOB.SUBSTR(" + column + ",1000,1)";
  }

  @Override
  public List<String> getRawReservedWords() throws Exception
  {
    // Reads a resource stored beside this class, with one reserved word per line, split on \n.
    InputStream is = this.getClass().getResourceAsStream("OracleReservedWords.resource");
    return Arrays.asList(IOUtil.streamAsString(is).split("\n"));
  }

  @Override
  public String getEscapeString()
  {
    // Double quotes delimit identifiers, such as reserved words used as names.
    return "\"";
  }

  @Override
  public String getFunctionTerminator()
  {
    return "END";
  }

  @Override
  public void setStringParameter(PreparedStatement ps, int position, String nonNullValue) throws SQLException
  {
    // Binds strings as national-character data with setNString; callers must pass a non-null
    // value.
    ps.setNString(position, nonNullValue);
  }

}
