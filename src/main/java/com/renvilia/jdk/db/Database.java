/*
 * Models a relational database behind a vendor-neutral API: vendor subclasses supply raw
 * connections, SQL fragments, value formatting and exception translation, while the shared code
 * here handles pooling and metadata. getDatabase picks a vendor factory from the JDBC url prefix
 * or the jndiType, caches the instance under url plus userId, and then attaches a SequenceManager.
 * Each instance keeps two bounded pools, general and sequence_manager. Their counters are changed
 * only while synchronized on the AtomicInteger itself, and a daemon reaper closes idle pooled
 * connections every 30 seconds. Table metadata is read lazily through JDBC DatabaseMetaData into
 * mTables, filtered by renvilia.tables resources, with keys, foreign keys and indexes added only
 * when the FULL_METADATA system property is true.
 */
package com.renvilia.jdk.db;

import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.db.h2.H2Database;
import com.renvilia.jdk.db.mysql.AbstractMySQLDatabase;
import com.renvilia.jdk.db.oracle.Oracle10Database;
import com.renvilia.jdk.db.pgsql.PostgreSQLDatabase;
import com.renvilia.jdk.db.sqlserver.SQLServerDatabase;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.jdk.util.StringUtil;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * In an attempt to make code portable, Database concepts are modeled in an
 * object-oriented way (extracting their lowest common denominators), then
 * translated into SQL. Simple concepts/meanings are preserved, details and
 * nuances will need to be considered on a case-by-case basis.
 */
public abstract class Database {

  /**
   * Floor applied to the configured total before it is split between the two pools; a setting of 4
   * is raised to 10.
   */
  private static final int MIN_POOL_SIZE_SETTING = 10;
  /**
   * Smallest size the sequence_manager pool may get, however small the configured total is.
   */
  private static final int MIN_SEQUENCE_MANAGER_CONNECTIONS = 2;
  private static final Logger LOGGER = Logger.get();

  /**
   * Setting-name suffixes that getDatabaseByKey appends to a caller-supplied key, so the key
   * "app.db." with "url" reads the setting "app.db.url".
   */
  public static final String DATABASE_URL_KEY = "url";
  public static final String DATABASE_JNDI_TYPE_KEY = "jndiType";
  public static final String DATABASE_USER_ID_KEY = "userId";
  public static final String DATABASE_PASSWORD_KEY = "password";
  public static final String DATABASE_MAX_CONNECTION_KEY = "maxConnections";
  public static final String DATABASE_CONNECTION_TIMEOUT = "connectionTimeout";
  public static final String DATABASE_UNUSED_CONNECTION_TIMEOUT = "unusedPoolConnectionTimeoutSeconds";
  public static final String DATABASE_DISABLE_POOLING = "disablePooling";
  public static final String DATABASE_TABLE_PREFIX = "tablePrefix";
  public static final String DATABASE_SCHEMA = "schema";

  /**
   * Placeholder that getTable replaces with the table prefix, so "$px$JOB" with prefix "AB_" is
   * looked up as "AB_JOB".
   */
  public static final String TABLE_PREFIX_TOKEN = "$px$";
  /**
   * Instance cache keyed by url concatenated with userId, or the url alone when userId is null.
   * The constructor writes it and getDatabaseFromCache reads it with the same key formula.
   */
  static final Map<String, Database> DATABASES = Collections.synchronizedMap(new HashMap<String, Database>());

  /**
   * Vendor factories by name; getDatabase maps the url prefix or jndiType onto one of these five
   * keys.
   */
  private static final Map<String, DatabaseFactory> DATABASE_FACTORIES = Collections
      .synchronizedMap(new HashMap<String, DatabaseFactory>());
  static {
    DATABASE_FACTORIES.put("MySQL", new AbstractMySQLDatabase.MySQLDatabaseFactory());
    DATABASE_FACTORIES.put("SQLServer", new SQLServerDatabase.SQLServerDatabaseFactory());
    DATABASE_FACTORIES.put("Oracle10", new Oracle10Database.Oracle10DatabaseFactory());
    DATABASE_FACTORIES.put("PostgreSQL", new PostgreSQLDatabase.PostgreSQLDatabaseFactory());
    DATABASE_FACTORIES.put("H2", new H2Database.H2DatabaseFactory());
  }

  /**
   * Connection settings copied once from DatabaseConfig; the password and url are exposed to
   * subclasses only through the protected getters.
   */
  private String mUrl;
  private String mUserId;
  private String mPassword;
  private String mJndiType;
  /**
   * Longest time getConnectionInternal blocks on an exhausted pool before throwing
   * ConnectionPoolLimitReachedException.
   */
  private long mConnectionTimeoutMillis;
  /**
   * Idle age after which the reaper closes a pooled connection; it is measured against each
   * connection's mCreated.
   */
  private int mUnusedPoolConnectionTimeoutSeconds;
  /**
   * After the constructor runs, this holds only the general pool's limit, because the
   * sequence_manager share has been subtracted from the configured total.
   */
  private int mMaxPublicConnections;
  private int mMaxSequenceManagerConnections;
  /**
   * Trimmed and upper-cased, and the empty string rather than null when unset, so it can be
   * concatenated without checks.
   */
  private String mTablePrefix; // optional prefixing of table names
  public String getTablePrefix() {
    return mTablePrefix;
  }

  // keeps count of # of connections per pool
  private AtomicInteger mPublicConnectionCount = new AtomicInteger(0);
  /**
   * Counts every live connection of the sequence_manager pool, whether leased or idle. Like the
   * general counter, it is incremented or decremented only inside synchronized blocks on the
   * counter itself, so the limit check and the increment happen together.
   */
  private AtomicInteger mSequenceManagerConnectionCount = new AtomicInteger(0);

  /**
   * Idle connections for each pool, with a capacity fixed in the constructor. Returns use
   * offerFirst and leases use pollFirst, so the most recently returned connection is reused first.
   */
  private LinkedBlockingDeque<Connection> mAvailablePublicConnections;
  private LinkedBlockingDeque<Connection> mAvailableSequenceManagerConnections;

  /**
   * When true, loadTables skips reading renvilia.tables and accepts every table the metadata query
   * returns.
   */
  private boolean mIgnoreTableFiltering;
  private boolean mDisablePooling;

  /**
   * Loaded tables keyed by handleTableName of each original name, which is upper case by default.
   * loadTables and clearTableCache lock on this map.
   */
  protected Map<String, Table> mTables = new HashMap<String, Table>();

  /**
   * Null when pooling is disabled or the disable.connectionPoolReaper property is true. Once
   * terminated, it is replaced by a new thread on the next getConnectionInternal call.
   */
  protected ConnectionReaperThread mReaperThread;

  /**
   * Name of the system property that enables loading primary keys, foreign keys and indexes in
   * loadTables.
   */
  public static final String FULL_METADATA = "FULL_METADATA";
  /**
   * Filled lazily by getUpperCaseReservedWords and then reused.
   */
  private List<String> mUpperCaseReservedWords;
  /**
   * Assigned by getDatabase only after the factory has built the instance, so getNextSequence and
   * getNextRevision need a Database obtained through getDatabase.
   */
  private SequenceManager mSeqMgr;

  /**
   * enables getting table data for tables not in the renvilia.tables file
   */
  public void setIgnoreTableFiltering(boolean ignoreTableFiltering) {
    this.mIgnoreTableFiltering = ignoreTableFiltering;
  }

  protected String getPassword() {
    return mPassword;
  }

  protected String getUrl() {
    return mUrl;
  }

  protected String getJndiType() {
    return mJndiType;
  }

  protected String getUserId() {
    return mUserId;
  }

  /**
   * disablePooling indicates that no connection pooling should be
   * performed.
   */
  public boolean isDisablePooling() {
    return mDisablePooling;
  }

  /**
   * Delegates to the SequenceManager, which draws its connections from the separate
   * sequence_manager pool.
   */
  public Long getNextSequence(String tableName) throws DBException {
    return mSeqMgr.getNextVal(tableName);
  }

  public Long getNextRevision(String tableName) throws DBException {
    return mSeqMgr.getNextRevision(tableName);
  }

  /**
   * Sizes both pools before creating the deques, because each deque's capacity is fixed from those
   * sizes. The prefix check throws before the instance is added to DATABASES or starts a reaper,
   * so a rejected prefix leaves nothing cached and no thread running.
   */
  protected Database(DatabaseConfig config) throws DBException {
    this.mUrl = config.getUrl();
    this.mUserId = config.getUserId();
    this.mPassword = config.getPassword();
    this.mJndiType = config.getJndiType();
    mConnectionTimeoutMillis = config.getConnectionTimeoutMillis();
    mUnusedPoolConnectionTimeoutSeconds = config.getUnusedPoolConnectionTimeoutSeconds();
    mMaxPublicConnections = config.getMaxConnections();

    // The check reads the configured value rather than the field: a setting of 4 becomes 10, while
    // 50 stays 50.
    if (config.getMaxConnections() < MIN_POOL_SIZE_SETTING) {
      LOGGER.info("Pool size setting [" + this.mMaxPublicConnections + "] does not meet minimum. Overriding to " + MIN_POOL_SIZE_SETTING + ".");
      this.mMaxPublicConnections = MIN_POOL_SIZE_SETTING;
    }

    // The sequence_manager share is a tenth of the total with a floor of two, and it is taken out
    // of the total, not added to it. A total of 50 gives max(2, 5) = 5 and leaves 45 general
    // connections; a total of 10 gives max(2, 1) = 2 and leaves 8.
    mMaxSequenceManagerConnections = Math.max(MIN_SEQUENCE_MANAGER_CONNECTIONS, mMaxPublicConnections / 10);
    LOGGER.debug("Allocating " + mMaxSequenceManagerConnections + " of " + mMaxPublicConnections + " to [sequence_manager] pool.");
    mMaxPublicConnections -= mMaxSequenceManagerConnections;

    // Bounded deques make offerFirst return false when a pool is full, and offerConnection then
    // closes the surplus connection.
    mAvailablePublicConnections = new LinkedBlockingDeque<Connection>(mMaxPublicConnections);
    mAvailableSequenceManagerConnections = new LinkedBlockingDeque<Connection>(mMaxSequenceManagerConnections);

    mDisablePooling = config.isDisablePooling();

    // A null or empty prefix becomes the empty string. Otherwise the prefix is trimmed and
    // upper-cased, so " ab_ " becomes "AB_".
    mTablePrefix = StringUtil.isEmpty(config.getTablePrefix()) ? "" : config.getTablePrefix().trim().toUpperCase();
    // An empty prefix skips validation. A non-empty one must be one to six letters or underscores,
    // so "AB_" passes while "AB1" or "ABCDEFG" throws.
    if (!mTablePrefix.isEmpty() && !mTablePrefix.matches("^[a-zA-Z_]{1,6}$")) {
      throw new DBException("Invalid table prefix: " + mTablePrefix + ". Table prefixes must not exceed 6 characters and must only contain letters and underscores.");
    }
    // Uses the same key formula as getDatabaseFromCache, so later lookups for this url and user
    // find this instance.
    DATABASES.put(this.mUrl + (this.mUserId == null ? "" : this.mUserId), this);

    // The reaper starts only when pooling is on and the Configurator property
    // disable.connectionPoolReaper does not parse as true.
    if (!mDisablePooling && !Boolean.parseBoolean(Configurator.getConfigurator().getProperty("disable.connectionPoolReaper"))) {
      mReaperThread = new ConnectionReaperThread();
      mReaperThread.start();
    }
  }

  /**
   * Looks up the JNDI data source bound at the configured url.
   */
  protected DataSource lookupJNDIDataSource() throws DBException {
    // Resolves the configured url as a JNDI name. A null binding, a bound object that is not a
    // DataSource, and a NamingException are each reported as a DBException naming the url.
    final String url = getUrl();
    try {
      Context initContext = new InitialContext();
      Object val = initContext.lookup(url);
      if (val == null) {
        throw new DBException(String.format("JNDI data source with url [%s] not found.", url));
      }

      // The value is non-null at this point, so this check acts as an instanceof test against
      // DataSource.
      if (!DataSource.class.isAssignableFrom(val.getClass())) {
        throw new DBException(String.format(
          "JNDI data source expected to be of type [%s] but was [%s].",
          DataSource.class.getName(),
          val.getClass().getName())
        );
      }

      return (DataSource) val;
    }
    catch (NamingException nex) {
      throw new DBException(String.format("Lookup of JNDI data source with url [%s] failed.", url), nex);
    }
  }

  /**
   * JNDI mode is chosen by the presence of any non-empty jndiType, whatever its value.
   */
  protected boolean isJNDI() {
    return isJNDI(getJndiType());
  }

  private static boolean isJNDI(final String jndiType) {
    return !StringUtil.isEmpty(jndiType);
  }

  /**
   * Supplies a raw JDBC connection. getConnectionInternal then turns auto-commit off and sets
   * READ_COMMITTED on it before wrapping it.
   */
  protected abstract java.sql.Connection getSQLConnection() throws SQLException;

  /**
   * Called before every lease, including freshly created connections. A false result makes
   * getConnectionInternal discard the connection and try again.
   */
  protected abstract boolean validateConnection(Connection conn) throws DBException;

  public abstract String getRowLockSQL(String table, String pkColumn, String pkValue);

  public abstract String getCappedSQL(String firstFewClause, String fromClause, String partialWhere, String orderBy, int max);

  public abstract String getDateManipulationMillisFunction(String millis, DateManipulation type);

  public abstract String getDateManipulationSecondsFunction(String secs, DateManipulation type);

  public abstract String getDateManipulationMinutesFunction(String mins, DateManipulation type);

  public abstract String getDateManipulationDaysFunction(String days, DateManipulation type);

  public abstract String getDateManipulationMonthsFunction(String months, DateManipulation type);

  public abstract String getFunctionTerminator();

  public enum DateManipulation {
    ADD, SUBTRACT;
  }

  /**
   * Default hook returns no values. A non-empty set from a subclass makes createColumn build an
   * EnumeratedType instead of using the JDBC type switch.
   */
  protected Set<String> extractEnumSet(String colType, String tableName, String colName, Connection conn) throws DBException {
    return Collections.emptySet();
  }

  /**
   * Builds a Table with columns only. loadTables later sets the comment and, in full-metadata
   * mode, the primary key; foreign keys and indexes are added after every table is loaded.
   */
  private final Table loadTable(Connection conn, String table) throws DBException {
    List<Column> cols = null;
    try {
      // Reads metadata through the wrapped JDBC connection, so conn must be a DBConnection.
      DatabaseMetaData md = ((DBConnection) conn).mConn.getMetaData();
      cols = handleColumns(md, conn, table);
    } catch (SQLException e) {
      throw translateException(e);
    }

    return new Table(table, cols.toArray(new Column[cols.size()]));
  }

  /**
   * Rebuilds a composite key in declared order by sorting the rows on KEY_SEQ. For example, rows
   * (B, 2) and (A, 1) yield columns [A, B]. The key name comes from the first row. A table without
   * a primary key gets a PrimaryKey with a null name and no columns.
   */
  private void handlePrimaryKey(Connection conn, Table tb, String tableName) throws DBException {

    DatabaseMetaData md = null;
    java.sql.ResultSet rs = null;
    try {
      md = ((DBConnection) conn).mConn.getMetaData();
      rs = md.getPrimaryKeys(conn.getSqlConnection().getCatalog(), getDefaultSchema(), tableName);
      List<List<Object>> info = new ArrayList<List<Object>>();
      String name = null;
      while (rs.next()) {
        if (name == null) {
          name = rs.getString("PK_NAME");
        }

        info.add(Arrays.asList((Object) rs.getString("COLUMN_NAME"), rs.getInt("KEY_SEQ")));
      }

      // The second element of each pair is the Integer from KEY_SEQ, so the sort is by key
      // position, not by column name.
      Collections.sort(info, new Comparator<List<Object>>() {
        @Override
        public int compare(List<Object> o1, List<Object> o2) {
          Integer i1 = (Integer) o1.get(1);
          Integer i2 = (Integer) o2.get(1);
          return i1.compareTo(i2);
        }
      });

      List<Column> columns = new ArrayList<Column>();
      for (List<Object> objs : info) {
        Column column = tb.getColumn((String) objs.get(0));
        LOGGER.debug("For table " + tableName + " PK col found " + column.getName());
        columns.add(column);
      }

      tb.setPrimaryKey(new PrimaryKey(name, columns.toArray(new Column[columns.size()])));
    } catch (SQLException e) {
      throw translateException(e);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          LOGGER.warn("Error closing resultset", translateException(e));
        }
      }
    }

  }

  /**
   * Builds indexes for every loaded table and attaches them through addIndex. Consecutive rows
   * with the same INDEX_NAME extend that index's column list in row order, so a two-column index
   * arrives as two rows and ends up as one Index with two columns.
   */
  private List<Index> handleIndexes(Connection conn) throws DBException {
    List<Index> retVal = new ArrayList<Index>();

    java.sql.ResultSet rs = null;
    DatabaseMetaData md = null;
    try {
      md = ((DBConnection) conn).mConn.getMetaData();
      for (Table tb : mTables.values()) {
        // The last two arguments request all indexes, not only unique ones, and allow approximate
        // results; this is standard JDBC getIndexInfo behaviour.
        rs = md.getIndexInfo(conn.getSqlConnection().getCatalog(), getDefaultSchema(), tb.getOriginalName(), false, false);
        while (rs.next()) {

          String idxName = rs.getString("INDEX_NAME");
          String colName = rs.getString("COLUMN_NAME");

          // Skips rows that carry neither an index name nor a column, such as table statistics
          // rows.
          if ((idxName == null) && (colName == null)) {
            continue;
          }

          LOGGER.debug("handleIndexes: idxName " + idxName + ", colName " + colName);

          // NON_UNIQUE is inverted to get uniqueness. An ASC_OR_DESC of "A" gives ASC, and
          // anything else, including null, gives DESC.
          boolean unique = !rs.getBoolean("NON_UNIQUE");
          boolean isAsc = "A".equalsIgnoreCase(rs.getString("ASC_OR_DESC"));

          // Uniqueness is taken only from the first row of an index; later rows only append
          // columns.
          Index idx = tb.getIndexByName(idxName);
          Index.IndexColumn indexColumn = new Index.IndexColumn(tb.getColumn(colName), isAsc ? Direction.ASC : Direction.DESC);
          if (idx != null) {
            Index.IndexColumn[] ics = idx.getColumns();
            idx.setColumns(ArrayUtil.addElement(ics, indexColumn));
          } else {
            idx = new Index(idxName, new Index.IndexColumn[]{indexColumn}, unique ? Index.IndexType.UNIQUE : Index.IndexType.NON_UNIQUE);
            tb.addIndex(idx);
          }
        }
        // Each table's result set is closed before the next query. The finally block may close the
        // last one again, which JDBC treats as a no-op.
        rs.close();
      }
    } catch (SQLException e) {
      throw translateException(e);
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (SQLException e) {
        LOGGER.warn("Error closing resultset", translateException(e));
      }
    }

    return retVal;
  }

  /**
   * For each loaded table, reads the foreign keys in other tables that point at it. Each key is
   * attached to the referencing table, with tb as its target. Every row produces its own
   * ForeignKey, so a two-column key yields two ForeignKey objects.
   */
  private void handleFks(Connection conn) throws DBException {
    ResultSet rs = null;
    DatabaseMetaData md = null;
    try {
      md = ((DBConnection) conn).mConn.getMetaData();
      for (Table tb : mTables.values()) {
        rs = md.getExportedKeys(conn.getSqlConnection().getCatalog(), getDefaultSchema(), tb.getOriginalName());
        while (rs.next()) {
          String pkColumnName = rs.getString("PKCOLUMN_NAME");
          String fkTableName = rs.getString("FKTABLE_NAME");
          String fkColumnName = rs.getString("FKCOLUMN_NAME");
          String fkName = rs.getString("FK_NAME");
          LOGGER.debug("handleFks: pkColumnName " + pkColumnName + ", fkTableName " + fkTableName + ", fkColumnName " + fkColumnName + ", fkName " + fkName);
          // getTable does not reload here because mTables is already filled. A referencing table
          // that was filtered out returns null and is skipped.
          Table table = getTable(fkTableName);
          if (table == null) {
            continue;
          }
          Column columnWeUseToReference = table.getColumn(fkColumnName);
          table.addForeignKey(new ForeignKey(table, fkName, columnWeUseToReference, tb, tb.getColumn(pkColumnName)));
        }
        rs.close();
      }
    } catch (SQLException e) {
      throw translateException(e);
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (SQLException e) {
        LOGGER.warn("Error closing resultset", translateException(e));
      }
    }
  }

  private List<Column> handleColumns(DatabaseMetaData md, Connection conn, String table) throws DBException {

    ResultSet rs = null;
    List<Column> retVal = new ArrayList<Column>();
    try {
      //leaving last param null gets all columns
      rs = md.getColumns(conn.getSqlConnection().getCatalog(), getDefaultSchema(), table, null);
      // Every metadata row for the table becomes one Column through createColumn; any unsupported
      // type there aborts the whole load.
      while (rs.next()) {
        retVal.add(createColumn(rs, conn, table));
      }
    } catch (SQLException e) {
      throw translateException(e);
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (SQLException e) {
        LOGGER.warn("Error closing resultset", translateException(e));
      }
    }
    return retVal;
  }

  /**
   * Maps one DatabaseMetaData column row to a Column. Bit-literal defaults "b'0'" and "b'1'"
   * become "false" and "true", and empty REMARKS become null. The vendor TYPE_NAME can override
   * the generic JDBC type before the type switch runs.
   */
  private Column createColumn(ResultSet rs, Connection conn, String table) throws DBException, SQLException {
    String colDefault = rs.getString("COLUMN_DEF");
    String colName = rs.getString("COLUMN_NAME");
    LOGGER.debug("createColumn: colName " + colName);
    int jdbcType = rs.getInt("DATA_TYPE");
    int colSize = rs.getInt("COLUMN_SIZE");
    int scale = rs.getInt("DECIMAL_DIGITS");
    boolean isNullable = "YES".equals(rs.getString("IS_NULLABLE"));
    String typeName = rs.getString("TYPE_NAME");
    String comment = rs.getString("REMARKS");
    if (comment != null && comment.length() == 0) {
      comment = null;
    }

    if ("b'0'".equals(colDefault)) {
      colDefault = "false";
    } else if ("b'1'".equals(colDefault)) {
      colDefault = "true";
    }

    // use actual types, not JDBC generic types
    if ("NCHAR".equals(typeName)) {
      jdbcType = Types.NCHAR;
    } else if ("NVARCHAR2".equals(typeName)) {
      jdbcType = Types.NVARCHAR;
    } else if ("NCLOB".equals(typeName)) {
      jdbcType = Types.NCLOB;
    } else if ("NUMBER".equals(typeName) && colSize == 1) {
      // A one-digit NUMBER is treated as a boolean flag; for example, NUMBER(1) ends up as
      // DBType.BOOLEAN.
      jdbcType = Types.BOOLEAN;
    }

    // The enum lookup runs first, and any non-empty result takes precedence over the JDBC type.
    Set<String> enumSet = extractEnumSet(typeName, table, colName, conn);
    Column retVal;
    if (enumSet.isEmpty()) {
      switch (jdbcType) {
        case -101: // vendor-specific timestamp type
        case Types.DATE:
        case Types.TIMESTAMP:
          retVal = new Column(colName, new Column.DataType(typeName, Connection.DBType.DATETIME), colDefault, isNullable, comment);
          break;
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
          retVal = new Column(colName, new Column.SizableDataType(typeName, Connection.DBType.STRING, colSize), colDefault, isNullable, comment);
          break;
        case Types.BIT:
        case Types.BOOLEAN:
          retVal = new Column(colName, new Column.DataType(typeName, Connection.DBType.BOOLEAN), colDefault, isNullable, comment);
          break;
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
          retVal = handleNumeric(colName, colSize, scale, isNullable, typeName, colDefault, comment);
          break;
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BLOB:
          retVal = new Column(colName, new Column.SizableDataType(typeName, Connection.DBType.BINARY, colSize), colDefault, isNullable, comment);
          break;
        case Types.LONGVARCHAR:
        case Types.CLOB:
        case Types.NCLOB:
          retVal = new Column(colName, new Column.SizableDataType(typeName, Connection.DBType.CLOB, colSize), colDefault, isNullable, comment);
          break;
        // Any JDBC type not listed above throws, which aborts loadTables for the whole schema, not
        // just this table.
        default:
          throw new DBException("Unsupported datatype: " + jdbcType + ":" + typeName);
      }
    } else {
      retVal = new Column(colName, new Column.EnumeratedType(typeName, Connection.DBType.STRING, enumSet), colDefault, isNullable, comment);
    }
    LOGGER.debug("createColumn: column " + retVal);
    return retVal;
  }

  /**
   * Loads tables on first use and returns a copy of the map keys, which are the
   * handleTableName-normalized names.
   */
  public final List<String> getTableNames() throws DBException {
    loadTables(false);
    return new ArrayList<String>(mTables.keySet());
  }

  /**
   * Replaces the prefix token, loads tables if none are cached, and looks up the upper-cased name.
   * The fallback scans for a case-sensitive match on the original name. Returns null when neither
   * lookup succeeds.
   */
  public Table getTable(String table) throws DBException {
    // With prefix "AB_", "$px$job" becomes "AB_job", and the map lookup below then uses "AB_JOB".
    table = table.replace(TABLE_PREFIX_TOKEN, getTablePrefix());
    LOGGER.debug("getTable: table " + table);
    this.loadTables(false);
    Table retVal = mTables.get(table.toUpperCase());
    if (retVal == null) {
      // for those tables that have lowercase chars in the names
      for (Table tb : mTables.values()) {
        if (tb.getOriginalName().equals(table)) {
          return tb;
        }
      }
    }
    return retVal;
  }

  /**
   * Scans only the tables already in mTables without loading any, and foreign keys exist there
   * only after a full-metadata load. Otherwise the result is an empty list.
   */
  public List<ForeignKey> getForeignKeysToTable(Table tb) {
    LOGGER.debug("getForeignKeysToTable: table " + tb.getName());
    List<ForeignKey> retVal = new ArrayList<ForeignKey>();
    for (Table table : mTables.values()) {
      ForeignKey[] foreignKeys = table.getForeignKeys();
      if (foreignKeys != null) {
        for (ForeignKey fk : foreignKeys) {
          if (fk.getForeignTable().equals(tb)) {
            retVal.add(fk);
          }
        }
      }
    }
    return retVal;
  }

  /**
   * Fallback used by loadTables when the metadata REMARKS for a table are null or empty; the
   * default has no comment to offer.
   */
  protected String extractCommentSecondary(Connection conn, String table) throws DBException {
    return null;
  }

  /**
   * Forces the next getTable, getTables or getTableNames call to query the metadata again.
   */
  public void clearTableCache() {
    synchronized (mTables) {
      mTables.clear();
    }
  }

  /**
   * load all tables in the database. Also load all columns on those tables
   *
   * @throws DBException
   */
  protected void loadTables(boolean reload) throws DBException {
    // Filtering list: every renvilia.tables resource on the classpath contributes one name per line,
    // prefixed and upper-cased. For prefix "AB_", a line "job" becomes "AB_JOB"; trim() also
    // strips a trailing carriage return. SEQUENCE_MANAGER is added only when some names were
    // found, so an empty list turns filtering off entirely.
    if (mTables.isEmpty() || reload) {
      // Names collected from renvilia.tables. An empty list after loading means no filtering at
      // all.
      List<String> tableNamesToProcess = new ArrayList<String>();
      if (!mIgnoreTableFiltering) {
        try {
          Enumeration<URL> resources = getClass().getClassLoader().getResources("renvilia.tables");
          while (resources.hasMoreElements()) {
            URL resource = resources.nextElement();
            LOGGER.debug("resource found: " + resource);
            URLConnection conn2 = resource.openConnection();
            String tablesFile = IOUtil.streamAsString(conn2.getInputStream());
            // A blank line, such as a trailing newline, adds the bare prefix as a name, for
            // example "AB_".
            for (String table : tablesFile.split("\n")) {
              tableNamesToProcess.add((getTablePrefix() + table.trim()).toUpperCase());
            }
          }

          if (!tableNamesToProcess.isEmpty()) {
            tableNamesToProcess.add((getTablePrefix() + "SEQUENCE_MANAGER").toUpperCase());
          }
          LOGGER.debug("application tables: " + tableNamesToProcess);
        } catch (Exception e) {
          // A failure while reading resources is only logged. Names read before the failure stay
          // in the list, and filtering still applies if any were read.
          LOGGER.warn("Failed loading table list", e);
        }
      }

      // The whole metadata read happens under the map lock, so clearTableCache and other loaders
      // wait until this table set is complete.
      synchronized (mTables) {
        // A forced reload starts from an empty map; otherwise new entries overwrite existing ones
        // under the same keys.
        if (reload) {
          mTables.clear();
        }

        // Read from a system property on every load, so switching it on takes effect at the next
        // reload.
        boolean isFullMetadata = Boolean.parseBoolean(System.getProperty(FULL_METADATA));
        java.sql.ResultSet rs = null;
        // Takes a general-pool connection labelled "getTableNames"; it is released by conn.close()
        // in the finally block.
        Connection conn = getConnection("getTableNames");
        try {
          DatabaseMetaData metaData = ((DBConnection) conn).mConn.getMetaData();
          // JDBC treats this as a LIKE pattern, so an empty prefix gives "%" and matches every
          // table. An underscore in the prefix matches any single character, so "AB_%" also
          // matches "ABCJOB".
          String pattern = getTablePrefixMetadataFilter();
          rs = metaData.getTables(conn.getSqlConnection().getCatalog(), getDefaultSchema(), pattern, getTableTypes());
          while (rs.next()) {
            String tblName = rs.getString("TABLE_NAME");
            LOGGER.debug("loadTables: tableName " + tblName);
            // omit tables not listed in renvilia.tables, unless filtering is off or no list was found
            if (mIgnoreTableFiltering || tableNamesToProcess.isEmpty() || tableNamesToProcess.contains(tblName.toUpperCase())) {
              String tblComment = rs.getString("REMARKS");
              // Columns are loaded only for tables that pass the filter, which keeps unrelated
              // tables from being read.
              Table tb = loadTable(conn, tblName);
              if (tblComment == null || tblComment.length() == 0) {
                tblComment = extractCommentSecondary(conn, tblName);
                LOGGER.debug("loadTables: tblComment " + tblComment);
              }
              tb.setComment(tblComment);
              // The key uses handleTableName, which getTable's upper-case lookup relies on.
              mTables.put(handleTableName(tb.getOriginalName()), tb);

              // Primary keys are read per table inside the loop, because they only need this
              // table's columns.
              if (isFullMetadata) {
                handlePrimaryKey(conn, tb, tblName);
              }
            } else {
              LOGGER.debug("loadTables: skipping table " + tblName);
            }
          }

          // Foreign keys and indexes are read only after the loop, because handleFks resolves
          // referencing tables through getTable and needs them already in mTables.
          if (isFullMetadata) {
            handleFks(conn);
            handleIndexes(conn);
          }
        } catch (SQLException e) {
          throw translateException(e);
        } finally {
          if (rs != null) {
            try {
              rs.close();
            } catch (SQLException e) {
              LOGGER.warn("Error closing resultset", e);
            }
          }

          conn.close();
        }
      }
    }
  }

  /**
   * Default pattern used to narrow getTables to prefixed names; subclasses can override it.
   */
  protected String getTablePrefixMetadataFilter() {
    return getTablePrefix() + "%";
  }

  /**
   * Per JDBC, a null schema means the schema is not used to narrow metadata searches.
   */
  protected String getDefaultSchema() {
    return null;
  }

  /**
   * Limits metadata reads to plain tables, which excludes views and system objects unless a
   * subclass overrides this.
   */
  protected String[] getTableTypes() {
    return new String[]{"TABLE"};
  }

  /**
   * Normalizes a table name into its mTables key; getTable assumes the default upper-case form.
   */
  public String handleTableName(String tableName) {
    return tableName.toUpperCase();
  }

  /**
   * Chooses a type by scale and size. Scale 0 with size 1 becomes a BOOLEAN whose type name is
   * "boolean"; other scale-0 types become LONG; any positive scale becomes DECIMAL. For example,
   * TINYINT(1) is boolean, INTEGER(10) is LONG and DECIMAL(10,2) is DECIMAL with scale 2.
   */
  private Column handleNumeric(String colName, int colSize, int scale, boolean isNullable, String typeName, String colDefault, String comment) {
    // getInt returns 0 for SQL NULL, so a FLOAT or DOUBLE whose driver reports no DECIMAL_DIGITS
    // also takes this branch.
    if (scale == 0) {
      if (colSize == 1) {
        return new Column(colName, new Column.DataType(boolean.class.getSimpleName(), Connection.DBType.BOOLEAN), colDefault, isNullable, comment);
      } else {
        return new Column(colName, new Column.NumericDataType(typeName, Connection.DBType.LONG, colSize, true), colDefault, isNullable, comment);
      }
    } else {
      return new Column(colName, new Column.ScaledDataType(typeName, Connection.DBType.DECIMAL, true, colSize, scale), colDefault, isNullable, comment);
    }
  }

  /**
   * Leases from the general pool; registeredUser is only a label recorded on the connection.
   */
  public final Connection getConnection(String registeredUser) throws DBException {
    return getConnectionInternal(registeredUser, mMaxPublicConnections, mPublicConnectionCount, mAvailablePublicConnections, "general");
  }

  /**
   * Separate pool, so exhausting the general pool does not block the SequenceManager.
   */
  final Connection getSequenceManagerConnection(String registeredUser) throws DBException {
    return getConnectionInternal(registeredUser, mMaxSequenceManagerConnections, mSequenceManagerConnectionCount, mAvailableSequenceManagerConnections, "sequence_manager");
  }

  /**
   * Reuses an idle connection if there is one. Otherwise it creates one when the count is under
   * maxConns, or failing that waits up to mConnectionTimeoutMillis for a return. Every leased
   * connection is then marked unavailable, validated and labelled. A connection that fails
   * validation is discarded, and the method calls itself again.
   */
  private Connection getConnectionInternal(String registeredUser, int maxConns, AtomicInteger existingCount, LinkedBlockingDeque<Connection> availableConnections, String queueName) throws DBException, ConnectionPoolLimitReachedException {
    // A reaper stopped by clearPools(true) is replaced here, so any later lease restarts
    // idle-connection reaping.
    if (mReaperThread != null && mReaperThread.isTerminated()) {
      mReaperThread = new ConnectionReaperThread();
      mReaperThread.start();
    }

    // if there's a connection available, use it.
    // If not, create a new connection, unless the connection limit has been
    // reached.  At that point, the calling thread is forced to wait for a
    // a Connection to become available.
    Connection conn = availableConnections.pollFirst();

    // The pool was empty, so a new connection is considered next.
    if (conn == null) {
      if (LOGGER.isDebugEnabled() && !isDisablePooling()) {
        LOGGER.debug("No available connection for pool [" + queueName + "].");
      }
      boolean doAdd;
      // The check and the increment share one lock, so two threads cannot both take the last slot.
      // With maxConns 45 and a count of 44, the first thread raises the count to 45 and the second
      // sees 45 and creates nothing.
      synchronized (existingCount) {
        // With pooling disabled, creation is always allowed and the count has no upper bound.
        doAdd = isDisablePooling() || existingCount.get() < maxConns;

        if (doAdd) {
          existingCount.incrementAndGet();
        }
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug((doAdd ? "Attempting to create new connection" : "Will not create new connection") + " for pool [" + queueName + "].");
      }

      if (doAdd) {

        // undo the count increment if the connection could not be created
        boolean mustReduceCount = true;
        try {
          java.sql.Connection sqlConn = null;
          try {
            // With auto-commit off, statements on this connection stay in a transaction until an
            // explicit commit or rollback, at READ_COMMITTED isolation.
            sqlConn = getSQLConnection();
            sqlConn.setAutoCommit(false);
            sqlConn.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
          } catch (SQLException e) {
            // If setup fails after the raw connection was opened, it is closed here so that it
            // does not leak.
            if (sqlConn != null) {
              try {
                sqlConn.close();
              } catch (SQLException e1) {
                LOGGER.warn("Error closing sql connection", e1);
              }
            }

            throw new Database.DBException(e);
          }

          conn = DBConnection.getConnection(this, sqlConn, availableConnections, existingCount);
          // Cleared only after wrapping succeeds, so a failure in getSQLConnection, its setup or
          // DBConnection.getConnection gives back the reserved slot.
          mustReduceCount = false;

          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(conn + " new connection created for pool [" + queueName + "].");
          }
        } finally {
          if (mustReduceCount) {
            synchronized (existingCount) {
              existingCount.decrementAndGet();
            }
          }
        }
      }
    }

    // Only pooled mode waits; with pooling disabled a connection has either been created by now or
    // an exception was thrown.
    if ((conn == null) && !isDisablePooling()) {
      try {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("about to wait for " + mConnectionTimeoutMillis + " millis for connection for pool [" + queueName + "].");
        }
        // blocks until a connection is returned to the pool or the timeout elapses
        conn = availableConnections.pollFirst(mConnectionTimeoutMillis, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        throw new DBException(e);
      }
    }

    // A null connection here means the pool was full and the wait timed out.
    if (conn == null) {
      throw new ConnectionPoolLimitReachedException("Maximum " + maxConns + " connections already created for pool ["+ queueName + "].  Either increase max connections or tune application to return connections more quickly.");
    }

    // A false result means the connection from the idle deque is still marked as in use, which is
    // reported as a DBException instead of being handed out.
    if (conn.markUnavailable()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(conn + " found as available for pool [" + queueName + "].");
      }

      // A failed connection is marked dead, its slot is freed and it is closed. The retry can then
      // take another idle connection or create a new one in the freed slot, and each failed
      // connection adds one level of recursion.
      if (!validateConnection(conn)) {
        LOGGER.warn(conn + " found as invalid for pool [" + queueName + "].");
        conn.markDead();
        safelyRemoveConnection(conn, existingCount);
        return getConnectionInternal(registeredUser, maxConns, existingCount, availableConnections, queueName);
      }

      conn.registerUser(registeredUser);
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("[" + queueName + "] total connections: " + existingCount.get());
        LOGGER.trace("[" + queueName + "] available connections: " + availableConnections.size());
      }

      return conn;
    } else {
      LOGGER.error(conn + " found as being used in pool [" + queueName + "].");
      throw new DBException("Connection in available pool [" + queueName + "] being used.");
    }
  }

  /**
   * Closes only the idle connections; leased ones stay counted and return through offerConnection.
   * With withShutdown, the reaper is also stopped until the next lease restarts it.
   */
  public void clearPools(boolean withShutdown) {
    clearPool(mAvailablePublicConnections, mPublicConnectionCount);
    LOGGER.debug(String.format("After pool clearing called, [general] queue size is [%s] and existing count is [%s].", mAvailablePublicConnections.size(), mPublicConnectionCount.get()));

    clearPool(mAvailableSequenceManagerConnections, mSequenceManagerConnectionCount);
    LOGGER.debug(String.format("After pool clearing called, [sequence_manager] queue size is [%s] and existing count is [%s].", mAvailableSequenceManagerConnections.size(), mSequenceManagerConnectionCount.get()));

    if (withShutdown && mReaperThread != null) {
      mReaperThread.terminate();
    }
  }

  /**
   * Package-private views of the general pool: the idle count here, and the total live count in
   * peekConnectionCount.
   */
  int peekCurrentPoolSize() {
    return mAvailablePublicConnections.size();
  }

  int peekConnectionCount() {
    return mPublicConnectionCount.get();
  }

  /**
   * Daemon thread that does not keep the JVM alive. Every 30 seconds it reaps both pools, and it
   * logs any exception so that the loop keeps running.
   */
  private class ConnectionReaperThread extends Thread {
    private volatile boolean mContinue = true;
    private ConnectionReaperThread() {
      this.setDaemon(true);
      this.setName("ConnectionReaperDaemonThread");
    }

    /**
     * Clears the flag and interrupts the sleep, so the loop ends without waiting out the rest of
     * the 30 seconds.
     */
    public void terminate() {
      mContinue = false;
      this.interrupt(); // wakes the thread if it is sleeping
    }

    public boolean isTerminated() {
      return !mContinue;
    }

    @Override
    public void run() {
      while (mContinue) {
        try {
          reapOldConnections(mAvailablePublicConnections, mPublicConnectionCount, "general");
          reapOldConnections(mAvailableSequenceManagerConnections, mSequenceManagerConnectionCount, "sequence_manager");
        } catch (Exception e) {
          LOGGER.warn("Error reaping idle connections", e);
        }
        try {
          // An interrupt only ends the sleep early; the loop stops only when mContinue has been
          // cleared.
          Thread.sleep(30000L);
        } catch (InterruptedException e) {
          LOGGER.debug("Interrupted");
        }
      }
    }
  }

  /**
   * Closes idle connections whose mCreated is older than now minus
   * mUnusedPoolConnectionTimeoutSeconds. With a 300 second timeout at 12:10:00, the cutoff is
   * 12:05:00, and a connection stamped 12:04:30 is reaped.
   */
  private void reapOldConnections(BlockingQueue<Connection> availableConnections, AtomicInteger connectionCount, String queueType) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("Reaping old connections for pool [%s] of size [%s] and connection count of [%s].", queueType, availableConnections.size(), connectionCount.get()));
    }

    // Works on a snapshot, so leases and returns during the scan do not disturb the iteration.
    Connection[] poolConnections = availableConnections.toArray(new Connection[]{});
    List<Connection> toClose = new ArrayList<Connection>();

    DateTime dt = (new DateTime()).addSeconds(-1 * mUnusedPoolConnectionTimeoutSeconds); //calculate the reaping threshold
    long cutoff = dt.getMillis(); //get the milliseconds for the reaping threshold
    for (Connection conn : poolConnections) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Considering reaping connection [%s] with last use [%2$tF %2$tT] against cutoff [%3$tF %3$tT].", conn.toString(), new Date(conn.mCreated), dt.getCalendar()));
      }

      if (conn.mCreated < cutoff) { //and see if the mCreated timestamp is earlier than the threshold
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("Connection [%s] with last use [%2$tF %2$tT] is past reaping cutoff [%3$tF %3$tT].", conn.toString(), new Date(conn.mCreated), dt.getCalendar()));
        }

        toClose.add(conn);
      }
    }

    // Removal and decrement share the counter's lock with getConnectionInternal, so the count and
    // the deque change together.
    for (Connection conn : toClose) {
      boolean closeIt = false;
      synchronized (connectionCount) {
        //try to remove the connection from the pool. If we can't remove it then that implies that it is out of the pool (in use) and cannot be reaped.
        if (availableConnections.remove(conn)) {
          connectionCount.decrementAndGet();
          closeIt = true;
        }
      }

      // The physical close runs outside the lock, so slow closes do not block other threads
      // leasing connections.
      if (closeIt) {
        closeSafely(conn);
      } else if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("The connection [%s] was past its reaping cutoff, but has since been leased out of the pool", conn.toString()));
      }
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("After reaping old connections for pool [%s], size is [%s] and connection count is [%s].", queueType, availableConnections.size(), connectionCount.get()));
    }
  }

  /**
   * Moves every idle connection out at once and lowers the count by the number removed, all under
   * the counter's lock. With 45 live connections and 5 idle, the count drops to 40, and the 5 are
   * then closed outside the lock.
   */
  private void clearPool(BlockingQueue<Connection> availableConnections, AtomicInteger connectionCount) {
    List<Connection> list = new ArrayList<Connection>();
    synchronized (connectionCount) {
      availableConnections.drainTo(list);
      connectionCount.addAndGet(-1 * list.size());
    }
    for (Connection conn : list) {
      closeSafely(conn);
    }
  }

  /**
   * Takes back a leased connection. With pooling disabled it is always closed and its slot freed.
   * Otherwise it goes to the head of the deque, to be the next one leased, and is closed only when
   * the deque is already at capacity.
   */
  public void offerConnection(Connection newConn, LinkedBlockingDeque<Connection> returnPool, AtomicInteger existingCount, long leaseTime) {
    if (isDisablePooling()) {
      safelyRemoveConnection(newConn, existingCount);
    } else {
      boolean addedSucessfully = returnPool.offerFirst(newConn);
      if (!addedSucessfully) {
        LOGGER.warn(String.format("Connection [%s] could not be offered back to the pool. Attempting a physical close.", newConn.toString()));
        safelyRemoveConnection(newConn, existingCount);
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Done closing " + newConn + " which was leased for " + leaseTime + " ms");
    }
  }

  /**
   * Decrements the count before closing, so the slot is freed even if the close fails.
   */
  private void safelyRemoveConnection(Connection newConn, AtomicInteger existingCount) {
    synchronized (existingCount) {
      existingCount.decrementAndGet();
    }

    closeSafely(newConn);
    LOGGER.debug(String.format("Connection [%s] was closed and removed from the pool.", newConn.toString()));
  }

  /**
   * Close errors are only logged, so callers can go on releasing other connections.
   */
  private void closeSafely(Connection newConn) {
    try {
      newConn.physicallyClose();
    } catch (Exception e) {
      LOGGER.warn("Error physically closing connection", e);
    }
  }

  /**
   * Drops tables in repeated passes until all are gone. A table whose drop fails, for example
   * because another table still references it, is retried in the next pass. A pass that drops
   * nothing throws with the names still left. Two general connections are in use at once while
   * loadTables runs.
   */
  public final void dropAllTables() throws DBException {
    Connection conn = this.getConnection("dropAllTables");
    try {
      // Forces a reload so the list reflects the current schema; the getTableNames call after it
      // then finds the map filled and does not reload again.
      this.loadTables(true);
      List<String> tables = this.getTableNames();
      List<String> leftOverTables = new ArrayList<String>();
      boolean tableDropped = false;
      while (tables.size() > 0) {
        tableDropped = false;
        while (tables.size() > 0) {
          String name = tables.remove(0);
          try {
            conn.dropTableAllTables(name);
            tableDropped = true;
          } catch (DBException e) {
            leftOverTables.add(name);
            LOGGER.info(e);
          }
        }

        // If a whole pass dropped nothing, another pass would fail the same way, so the method
        // gives up.
        if (!tableDropped) {
          throw new DBException("Unexpected error.  No tables could be dropped during an iteration. Remaining: " + leftOverTables);
        } else {
          tables.addAll(leftOverTables);
          leftOverTables.clear();
        }
      }
      // clear out tables so a reload has to happen
      mTables.clear();
    } finally {
      conn.close();
    }
  }

  /**
   * Base of every checked error raised by this class and its nested exceptions.
   */
  public static class DBException extends Exception {
    private static final long serialVersionUID = 3905244528465163315L;

    public DBException(Exception e) {
      super(e);
    }

    public DBException(String message, Exception e) {
      super(message, e);
    }

    public DBException(String message) {
      super(message);
    }
  }

  /**
   * Raised when a pool is at its limit and no connection was returned within the timeout; it is a
   * DBException, so handlers for DBException also catch it.
   */
  public static class ConnectionPoolLimitReachedException extends Database.DBException {
    private static final long serialVersionUID = 2000561294275138309L;

    public ConnectionPoolLimitReachedException(String message) {
      super(message);
    }
  }

  /**
   * Simple container for DBExceptions which occurred when executing a batch of statements.
   *
   */
  public static final class CollectionException extends DBException {
    private static final long serialVersionUID = 3546076956362880056L;

    private List<Exception> mExceptions;

    public CollectionException(List<Exception> exceptions, String message) {
      super(message);
      this.mExceptions = exceptions;
    }

    public List<Exception> getExceptions() {
      return mExceptions;
    }

    /**
     * All three printStackTrace overrides print each collected exception's trace instead of this
     * exception's own trace; an empty list prints nothing.
     */
    @Override
    public void printStackTrace() {
      for (Exception e : mExceptions) {
        e.printStackTrace();
      }
    }

    @Override
    public void printStackTrace(PrintWriter pw) {
      for (Exception e : mExceptions) {
        e.printStackTrace(pw);
      }
    }

    @Override
    public void printStackTrace(PrintStream ps) {
      for (Exception e : mExceptions) {
        e.printStackTrace(ps);
      }
    }
  }

  /**
   * Exception indicating that a non-select SQL operation affected the wrong
   * number of rows
   */
  public static final class WrongNumberOfRowsAffectedException extends DBException {
    private static final long serialVersionUID = 3834870304026538039L;

    public WrongNumberOfRowsAffectedException(String message) {
      super(message);
    }
  }

  public static final class UniqueConstraintViolationException extends DBException {
    private static final long serialVersionUID = 9177531120624042834L;

    UniqueConstraintViolationException(String message) {
      super(message);
    }

    public UniqueConstraintViolationException(SQLException e) {
      super(e);
    }
  }

  public static final class ForeignKeyConstraintViolationException extends DBException {
    private static final long serialVersionUID = 1326426774470047L;

    ForeignKeyConstraintViolationException(String message) {
      super(message);
    }

    public ForeignKeyConstraintViolationException(SQLException e) {
      super(e);
    }
  }

  public static final class NoRowsAffectedException extends DBException {
    private static final long serialVersionUID = 4051045267950549040L;

    public NoRowsAffectedException(String message) {
      super(message);
    }
  }

  public static final class OptimisticLockException extends DBException {
    private static final long serialVersionUID = 3256440292004541753L;

    /**
     * Carries the underlying DBException as its cause.
     */
    OptimisticLockException(DBException e) {
      super(e);
    }
  }

  public static final class NoSuchRowException extends DBException {
    private static final long serialVersionUID = 3257564018607862839L;

    NoSuchRowException(String message) {
      super(message);
    }
  }

  public static final class TooManyRowsException extends DBException {
    private static final long serialVersionUID = 3904673869061960752L;

    TooManyRowsException(String message) {
      super(message);
    }
  }

  public static class NoDataFoundException extends DBException {
    private static final long serialVersionUID = 3258416118627580211L;

    NoDataFoundException(String message) {
      super(message);
    }
  }

  public static final class TooManyColumnsException extends DBException {
    private static final long serialVersionUID = -3885975868169157252L;

    TooManyColumnsException(String message) {
      super(message);
    }
  }

  private static synchronized Database getDatabaseFromCache(final String url, final String userId) {
    // Must match the key the constructor uses when it registers itself in DATABASES.
    String key = url + (userId == null ? "" : userId);
    return DATABASES.get(key);
  }

  /**
   * The general use case for obtaining a Database is through the Configurator.
   *
   * @param config
   * @return database
   */
  private static synchronized Database getDatabase(DatabaseConfig config) throws DBException {
    // Synchronized on the class together with getDatabaseFromCache, so the cache check and the
    // creation cannot interleave for two callers asking for the same url and user.
    String url = config.getUrl();
    if (StringUtil.isEmpty(url)) {
      throw new DBException("Empty database URL provided.");
    }

    Database db = getDatabaseFromCache(url, config.getUserId());

    if (db == null) {

      // The jndiType is lowercased for prefix matching, and an empty string stands for JDBC mode.
      String jndiType = isJNDI(config.getJndiType()) ? StringUtil.maskNullString(config.getJndiType()).toLowerCase() : "";

      DatabaseFactory factory = null;
      if (url.startsWith("jdbc:mysql") || url.startsWith("jdbc:mariadb") || jndiType.startsWith("mysql")) {
        factory = DATABASE_FACTORIES.get("MySQL");
      } else if (url.startsWith("jdbc:jtds:sqlserver") || jndiType.startsWith("sqlserver")) {
        factory = DATABASE_FACTORIES.get("SQLServer");
      } else if (url.startsWith("jdbc:oracle") || jndiType.startsWith("oracle")) {
        factory = DATABASE_FACTORIES.get("Oracle10");
      } else if (url.startsWith("jdbc:h2") || jndiType.startsWith("h2")) {
        factory = DATABASE_FACTORIES.get("H2");
      } else if (url.startsWith("jdbc:postgresql") || jndiType.startsWith("postgre")) {
        factory = DATABASE_FACTORIES.get("PostgreSQL");
      } else {
        if (isJNDI(config.getJndiType())) {
          throw new DBException("[" + jndiType + "] is not a recognized jndiType for URL " + url);
        }

        throw new DBException(url + " is not a recognized URL format.");
      }

      // The vendor constructor already added the instance to DATABASES; the SequenceManager is
      // attached before getDatabase returns it.
      db = factory.getDatabase(config);
      db.mSeqMgr = new SequenceManager(db);
    }

    return db;
  }

  public SequenceManager getSequenceManager() {
    return mSeqMgr;
  }

  /**
   * Builds a Database from the settings whose names start with the given key.
   *
   * @param key
   * @return your Database
   * @throws com.renvilia.jdk.db.Database.DBException
   */
  public static Database getDatabaseByKey(String key) throws DBException {
    // Each setting name is the key followed by a suffix, and a system property of that name takes
    // precedence over the Configurator. The defaults are 50 connections, 2000 ms and 300 s, so the
    // defaults yield a sequence_manager pool of 5 and a general pool of 45.
    String url = getConfiguredString(key + DATABASE_URL_KEY);
    String jndiType = getConfiguredString(key + DATABASE_JNDI_TYPE_KEY);
    String userId = getConfiguredString(key + DATABASE_USER_ID_KEY);
    String password = getConfiguredString(key + DATABASE_PASSWORD_KEY);
    int maxConnections = getConfiguredInt(key + DATABASE_MAX_CONNECTION_KEY, 50);
    int connectionTimeoutMillis = getConfiguredInt(key + DATABASE_CONNECTION_TIMEOUT, 2000);
    int unusedPoolConnectionTimeoutSeconds = getConfiguredInt(key + DATABASE_UNUSED_CONNECTION_TIMEOUT, 300);
    String tablePrefix = getConfiguredString(key + DATABASE_TABLE_PREFIX);
    String schema = getConfiguredString(key + DATABASE_SCHEMA);
    // Missing or unrecognized text parses as false, so pooling stays on unless the setting is
    // "true", ignoring case.
    boolean disablePooling = Boolean.parseBoolean(getConfiguredString(key + DATABASE_DISABLE_POOLING));
    return getDatabase(new DatabaseConfig(url, jndiType, userId, password, maxConnections, connectionTimeoutMillis, unusedPoolConnectionTimeoutSeconds, tablePrefix, schema, disablePooling));
  }

  /**
   * An unparsable system property is logged at debug level and then ignored. For example,
   * -Dapp.db.maxConnections=abc falls back to the Configurator value or the default.
   */
  private static Integer getConfiguredInt(String key, Integer defaulted) {
    String sysPropVal = System.getProperty(key);
    Integer intSysPropVal = null;
    if (sysPropVal != null) {
      try {
        intSysPropVal = Integer.parseInt(sysPropVal);
      } catch (Exception e) {
        LOGGER.debug("Failed parsing int key: " + sysPropVal);
      }
    }
    return intSysPropVal == null ? Configurator.getConfigurator().getIntProperty(key, defaulted) : intSysPropVal;
  }

  private static String getConfiguredString(String key) {
    String sysPropVal = System.getProperty(key);
    // Falls back to the Configurator only when no system property of that name is set; an empty
    // system property still wins.
    return sysPropVal == null ? Configurator.getConfigurator().getProperty(key) : sysPropVal;
  }

  /**
   * This format depends on what is acceptable in the database.
   *
   * @param d
   * @return formatted date
   */
  public abstract String formatDate(com.renvilia.jdk.lang.Date d);

  /**
   * format datetime for use with this DB.
   *
   * @param dt
   * @return formatted datetime
   */
  public abstract String formatDateTime(DateTime dt);

  /**
   * format simple number for use with this DB.
   *
   * @return formatted number
   */
  public abstract String formatNumber(Number number);

  /**
   * format BigDecimal value for use with this DB.
   *
   * @return formatted value
   */
  public abstract String formatDecimal(BigDecimal bd);

  /**
   * format boolean for use in this db.
   *
   * @return formatted boolean
   */
  public abstract String formatBoolean(Boolean bool);

  /**
   * wraps the string in single quotes.
   *
   * @return formatted string
   */
  public String formatString(String string) {
    return "'" + string + "'";
  }

  /**
   * Default implementation just returns binds.
   *
   * @param bindVariables
   * @return massaged bindVariables
   */
  protected Object[] prepareBindVariables(Object[] bindVariables) {
    return bindVariables;
  }

  /**
   * differences in databases may result in different SQLExceptions when
   * encountering the same logical condition.
   * @param e
   * @return DBException
   */
  public abstract DBException translateException(SQLException e);

  protected abstract List<String> getRawReservedWords() throws Exception;

  /**
   * Builds the trimmed upper-case list once; later calls return that same list instance without
   * calling getRawReservedWords again.
   */
  public synchronized List<String> getUpperCaseReservedWords() throws Exception {
    if (mUpperCaseReservedWords == null) {
      mUpperCaseReservedWords = new ArrayList<String>();
      for (String reservedWord : getRawReservedWords()) {
        mUpperCaseReservedWords.add(reservedWord.toUpperCase().trim());
      }
    }
    return mUpperCaseReservedWords;
  }

  public abstract String getEscapeString();

  /**
   * The value is inserted as given, so it must already be a quoted literal or a bind marker; the
   * default does no case folding.
   */
  public String getInsensitiveLike(String column, String value) {
    return column + " like " + value;
  }

  /**
   * Default case folding; vendors can swap in another function.
   */
  public String getInsensitiveFunction(String column) {
    return "LOWER(" + column + ")";
  }

  /**
   * Default needs no conversion and returns the column expression unchanged.
   */
  public String getClobToCharFunction(String column) {
    return column;
  }

  public String getDropTableSQL(String table) {
    return "drop table " + table;
  }

  /**
   * Loads tables if needed and returns a read-only view of the live map values, so later reloads
   * show through it.
   */
  public Collection<Table> getTables() throws Database.DBException {
    loadTables(false);
    return Collections.unmodifiableCollection(mTables.values());
  }

  /**
   * Hook for vendors that bind strings differently; callers pass only non-null values here.
   */
  public void setStringParameter(PreparedStatement ps, int position, String nonNullValue) throws SQLException {
    ps.setString(position, nonNullValue);
  }

  /**
   * One implementation per vendor is registered in DATABASE_FACTORIES, and getDatabase calls it
   * only when no cached instance exists.
   */
  public interface DatabaseFactory {
    Database getDatabase(DatabaseConfig config) throws DBException;
  }
}
