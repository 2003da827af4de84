/*
 * Adapts the shared database layer to PostgreSQL by supplying and checking connections and by
 * building PostgreSQL-specific SQL text. With JNDI the constructor looks up a data source;
 * otherwise it registers the PostgreSQL JDBC driver, and getSQLConnection opens each connection
 * through DriverManager with the configured credentials. The configured schema serves three
 * purposes: it is the driver's currentSchema property, the search_path set while validating a
 * connection, and the default schema, which falls back to public. The remaining overrides build
 * strings for paging, locking, date arithmetic, literals and case-insensitive matching, and map
 * SQLState codes to exception types.
 */
package com.renvilia.jdk.db.pgsql;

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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.postgresql.Driver;

/**
 * Postgresql db access layer.
 */
public class PostgreSQLDatabase extends Database
{
  private static final Logger LOGGER = Logger.get();

  private DataSource mDataSource;

  /**
   * Schema exactly as configured, untrimmed and with its case kept; it may be null or empty.
   */
  private String mSchema;

  public String getSchema()
  {
    return mSchema;
  }

  /**
   * Outside JNDI, mDataSource stays null and the PostgreSQL driver is registered with
   * DriverManager, which getSQLConnection relies on.
   */
  protected PostgreSQLDatabase(DatabaseConfig config) throws DBException
  {
    super(config);
    mSchema = config.getSchema();
    if (this.isJNDI())
    {
      mDataSource = lookupJNDIDataSource();
    }
    else
    {
      try
      {
        DriverManager.registerDriver(new Driver());
      }
      catch (SQLException e)
      {
        throw new DBException("Failed registering Postgresql driver", e);
      }
    }
  }

  public static final class PostgreSQLDatabaseFactory implements DatabaseFactory
  {
    public Database getDatabase(DatabaseConfig config) throws DBException
    {
      return new PostgreSQLDatabase(config);
    }
  }

  @Override
  protected Connection getSQLConnection() throws SQLException
  {
    // A null data source means the non-JNDI setup. Each call then opens a new driver connection
    // with user, password and, when a schema is set, currentSchema, which the driver applies as
    // the session search path.
    if (mDataSource == null)
    {
      Properties props = new Properties();
      props.setProperty("user", this.getUserId());
      props.setProperty("password", this.getPassword());
      if (!StringUtil.isEmpty(this.getSchema()))
      {
        props.setProperty("currentSchema", this.getSchema());
      }
      return DriverManager.getConnection(this.getUrl(), props);
    }
    return mDataSource.getConnection();
  }

  @Override
  protected String getDefaultSchema()
  {
    // PostgreSQL places unqualified names in public unless a schema is configured.
    return StringUtil.isEmpty(mSchema) ? "public" : mSchema;
  }

  private static final StatementDefinition.ReadStmtDefinition READ_DEF = new StatementDefinition.ReadStmtDefinition("select 1");

  @Override
  protected boolean validateConnection(com.renvilia.jdk.db.Connection conn) throws DBException
  {
    try
    {
      // Only a schema that is non-empty after trimming is applied; whitespace-only names take the
      // probe path. set search_path both applies the schema to the pooled session and proves the
      // connection responds.
      if (!StringUtil.isEmpty(this.getSchema()) && !this.getSchema().trim().isEmpty())
      {
        conn.executeDDL(new StatementDefinition.DDLStmtDefinition("set search_path to '" + this.getSchema() + "'"));
      }
      else
      {
        conn.executeQueryDisconnected(READ_DEF);
      }
      return true;
    }
    catch (DBException e)
    {
      // A DBException marks the connection unusable and is logged rather than thrown.
      LOGGER.warn("Failed validating connection", e);
      return false;
    }
  }

  @Override
  public String getRowLockSQL(String selectClause, String fromClause, String whereClause)
  {
    // Joins the clauses with spaces and appends for update, locking the matched rows until the
    // transaction ends.
    StringBuilder toString = new StringBuilder();
    toString.append(selectClause);
    toString.append(" ");
    toString.append(fromClause);
    toString.append(" ");
    toString.append(whereClause);
    toString.append(" for update");
    return toString.toString();
  }

  @Override
  public String getCappedSQL(String selectClause, String fromClause, String whereClause, String orderBy, int maxRecords)
  {
    // Unlike the Oracle version, no subquery is needed because limit caps the rows. For "select
    // a", "from t", "where x=1", "order by a" and 5 the result is: select a from t where x=1 order
    // by a limit 5. orderBy is appended as given, keywords included.
    StringBuilder sql = new StringBuilder();
    sql.append(selectClause);
    sql.append(" ");
    sql.append(fromClause);
    sql.append(" ");
    sql.append(whereClause);
    sql.append(" ");
    sql.append(orderBy);
    sql.append(" limit ");
    sql.append(maxRecords);
    return sql.toString();
  }

  @Override
  public String getDateManipulationMillisFunction(String fixture, DateManipulation mode)
  {
    // ? binds the base timestamp, cast so the bound value is treated as a timestamp. fixture and a
    // unit name go to getInterval, and ADD chooses addInterval while any other mode chooses
    // subtractInterval; all three are functions looked up by name in the database.
    return (mode.equals(DateManipulation.ADD) ? "addInterval" : "subtractInterval") + "(cast (? as timestamp), getInterval(" + fixture
        + ", 'millisecond'))";
  }

  @Override
  public String getDateManipulationSecondsFunction(String fixture, DateManipulation mode)
  {
    return (mode.equals(DateManipulation.ADD) ? "addInterval" : "subtractInterval") + "(cast (? as timestamp), getInterval(" + fixture
        + ", 'second'))";
  }

  @Override
  public String getDateManipulationMinutesFunction(String fixture, DateManipulation mode)
  {
    return (mode.equals(DateManipulation.ADD) ? "addInterval" : "subtractInterval") + "(cast (? as timestamp), getInterval(" + fixture
        + ", 'minute'))";
  }

  @Override
  public String getDateManipulationDaysFunction(String fixture, DateManipulation mode)
  {
    return (mode.equals(DateManipulation.ADD) ? "addInterval" : "subtractInterval") + "(cast (? as timestamp), getInterval(" + fixture
        + ", 'day'))";
  }

  @Override
  public String getDateManipulationMonthsFunction(String fixture, DateManipulation mode)
  {
    // Months use the same form as the other units, unlike the Oracle add_months form, where the
    // date and the count swap places.
    return (mode.equals(DateManipulation.ADD) ? "addInterval" : "subtractInterval") + "(cast (? as timestamp), getInterval(" + fixture
        + ", 'month'))";
  }

  private static final String SUBTRACT = "subtractInterval";
  private static final String ADD = "addInterval";

  @Override
  public String getFunctionTerminator()
  {
    // Text that closes a dollar-quoted function body before its LANGUAGE clause, as in CREATE
    // FUNCTION ... AS $$ ... $$ LANGUAGE plpgsql.
    return "$$ LANGUAGE";
  }

  private static final DateFormat DATE_FORMAT = new DateFormat("yyyy-MM-dd");

  @Override
  public String formatDate(Date date)
  {
    // Dates keep only the day and drop the time of day, while formatDateTime below keeps seconds.
    return "'" + DATE_FORMAT.format(date) + "'";
  }

  private static final DateFormat DATE_TIME_FORMAT = new DateFormat("yyyy-MM-dd HH:mm:ss");

  @Override
  public String formatDateTime(DateTime dt)
  {
    return "'" + DATE_TIME_FORMAT.format(dt) + "'";
  }

  @Override
  public String formatNumber(Number num)
  {
    // Numbers become quoted string literals, which PostgreSQL resolves to the needed type from
    // context.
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
    // Produces 'true' or 'false', both valid boolean literals; a null argument throws
    // NullPointerException.
    return "'" + bool.toString() + "'";
  }

  @Override
  public DBException translateException(SQLException e)
  {
    // SQLState 23505 is unique_violation and 23503 is foreign_key_violation; all other states
    // become a plain DBException.
    if ("23505".equals(e.getSQLState()))
    {
      return new UniqueConstraintViolationException(e);
    }
    if ("23503".equals(e.getSQLState()))
    {
      return new ForeignKeyConstraintViolationException(e);
    }
    return new DBException(e);
  }

  @Override
  protected String getTablePrefixMetadataFilter()
  {
    // PostgreSQL folds unquoted identifiers to lower case, so the table-prefix filter is lowered
    // to match catalog names.
    return super.getTablePrefixMetadataFilter().toLowerCase();
  }

  @Override
  public String getInsensitiveFunction(String column)
  {
    return "lower(" + column + ")";
  }

  @Override
  public String getInsensitiveLike(String column, String value)
  {
    // ilike matches case-insensitively without wrapping both sides in a function.
    return column + " ilike " + value;
  }

  @Override
  protected List<String> getRawReservedWords() throws Exception
  {
    // Reads a resource stored beside this class, with one reserved word per line, split on \n.
    InputStream is = this.getClass().getResourceAsStream("PostgreSQLReservedWords.resource");
    return Arrays.asList(IOUtil.streamAsString(is).split("\n"));
  }

  @Override
  public String getEscapeString()
  {
    // Double quotes delimit identifiers; PostgreSQLConnection uses them to escape reserved table
    // names.
    return "\"";
  }
}
