/*
 * Adapts the shared Database base to MySQL and MariaDB: values become quoted SQL literals, row
 * locks, LIMIT caps and DATE_ADD/DATE_SUB intervals are built as text, and MySQL error codes map
 * to the base exception types. One MysqlDataSource per instance, set up in the constructor, serves
 * every connection. The nested factory opens a probe connection through a MySQL4Database to read
 * the server's major version, and returns a MySQL5Database instead when that version is 5. Enum
 * values and table comments are read back by running SHOW statements through the framework's own
 * Connection.
 */
package com.renvilia.jdk.db.mysql;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.DatabaseConfig;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.log.Logger;
import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractMySQLDatabase extends Database {
  private static final Logger LOGGER=Logger.get();
  /**
   * The mDatasource field initialiser runs after super(config) and before this body, so the data
   * source already exists here even though the field is declared further down.
   */
  public AbstractMySQLDatabase(DatabaseConfig config) throws DBException{
    super(config);
    // The data source is set up once here and used for every connection. The driver only takes
    // jdbc:mysql: URLs, so a MariaDB URL is given that prefix.
    mDatasource.setUrl(getUrl().replaceFirst("^jdbc:mariadb:","jdbc:mysql:"));
    mDatasource.setUser(getUserId());
    mDatasource.setPassword(getPassword());
  }
  protected Connection getSQLConnection() throws SQLException{
    return mDatasource.getConnection();
  }
  public DBException translateException(SQLException e){
    switch(e.getErrorCode()){
      // MySQL: 1062 duplicate entry, 1451 row still referenced by a foreign key
      case 1062:{return new UniqueConstraintViolationException(e);}
      case 1451:{return new ForeignKeyConstraintViolationException(e);}
      default:{return new DBException(e);}
    }
  }
  private MysqlDataSource mDatasource=new MysqlDataSource();
  private static final DateFormat DATE_FORMAT=new DateFormat("yyyy-MM-dd");
  public String formatDate(Date date){return "'"+DATE_FORMAT.format(date)+"'";}
  private static final DateFormat DATE_TIME_FORMAT=new DateFormat("yyyy-MM-dd HH:mm:ss");
  public String formatDateTime(DateTime dt){return "'"+DATE_TIME_FORMAT.format(dt)+"'";}
  /**
   * Numbers and decimals are written as quoted strings, so 42 becomes '42'. Date-time literals
   * carry no fractional seconds.
   */
  public String formatNumber(Number num){return "'"+num.toString()+"'";}
  public String formatDecimal(BigDecimal bd){return "'"+bd.toString()+"'";}
  public String formatBoolean(Boolean bool){return bool.toString();}
  private static final DatabaseFactory DB_FACTORY=new MySQLDatabaseFactory();
  protected DatabaseFactory getDatabaseFactory(){
    return DB_FACTORY;
  }
  public static final class MySQLDatabaseFactory implements DatabaseFactory{
    private static final Logger LOGGER=Logger.get();
    /**
     * Keeps the MySQL4Database for any major version other than 5. The probe connection is closed
     * in finally whether or not the check succeeds, and a close failure is only logged. An
     * SQLException from opening the connection or reading metadata is logged and rethrown as
     * DBException.
     */
    public Database getDatabase(DatabaseConfig config) throws DBException{
      AbstractMySQLDatabase db=new MySQL4Database(config);
      Connection connection=null;
      try{
        connection=db.getSQLConnection();
        if(connection.getMetaData().getDatabaseMajorVersion()==5){
          db=new MySQL5Database(config);
        }
      }catch(SQLException e){
        LOGGER.error(e);
        throw new DBException(e);
      }finally{
        if(connection!=null){
          try{
            connection.close();
          }catch(SQLException e){
            LOGGER.warn(e);
          }
        }
      }
      return db;
    }
  }
  public String getRowLockSQL(String selectClause,String fromClause,String whereClause){
    StringBuilder toString=new StringBuilder();
    toString.append(selectClause);
    toString.append(" ");
    toString.append(fromClause);
    toString.append(" ");
    toString.append(whereClause);
    toString.append(" for update");
    return toString.toString();
  }
  public String getCappedSQL(String selectClause,String fromClause,String whereClause,String orderBy,int maxRecords){
    StringBuilder sql=new StringBuilder();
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
  private static final String DATE_ADD="DATE_ADD(?, INTERVAL ";
  private static final String DATE_SUB="DATE_SUB(?, INTERVAL ";
  /**
   * The millisecond amount is wrapped in parentheses and multiplied by 1000 so it can be given as
   * MICROSECOND. For example, fixture 5 with ADD gives DATE_ADD(?, INTERVAL (5)*1000 MICROSECOND),
   * with the date bound as a parameter.
   */
  public String getDateManipulationMillisFunction(String fixture,DateManipulation mode){
    return ((mode.equals(DateManipulation.ADD)?DATE_ADD:DATE_SUB)+"("+fixture+")*1000 MICROSECOND)");
  }
  /**
   * The other units pass the fixture unwrapped, and SUBTRACT picks DATE_SUB rather than negating
   * the amount.
   */
  public String getDateManipulationSecondsFunction(String fixture,DateManipulation mode){
    return ((mode.equals(DateManipulation.ADD)?DATE_ADD:DATE_SUB)+fixture+" SECOND)");
  }
  public String getDateManipulationMinutesFunction(String fixture,DateManipulation mode){
    return ((mode.equals(DateManipulation.ADD)?DATE_ADD:DATE_SUB)+fixture+" MINUTE)");
  }
  public String getDateManipulationDaysFunction(String fixture,DateManipulation mode){
    return ((mode.equals(DateManipulation.ADD)?DATE_ADD:DATE_SUB)+fixture+" DAY)");
  }
  public String getDateManipulationMonthsFunction(String fixture,DateManipulation mode){
    return ((mode.equals(DateManipulation.ADD)?DATE_ADD:DATE_SUB)+fixture+" MONTH)");
  }
  private static final StatementDefinition.ReadStmtDefinition READ_DEF=new StatementDefinition.ReadStmtDefinition("select 1");
  /**
   * Runs select 1 as a liveness check. Any DBException means the connection is reported as
   * unusable rather than thrown.
   */
  protected boolean validateConnection(com.renvilia.jdk.db.Connection conn) throws DBException{
    try{
      conn.executeQueryDisconnected(READ_DEF);
      return true;
    }catch(DBException e){
      return false;
    }
  }
  protected String extractCommentSecondary(com.renvilia.jdk.db.Connection conn,String table) throws DBException{
    // Puts the table name into the LIKE pattern as given, and returns the string at index 17 of
    // the single row that comes back.
    com.renvilia.jdk.db.Connection.Row row=conn.getSingleRow(new StatementDefinition.ReadStmtDefinition("show table status like '"+table+"'"));
    return row.getString(17);
  }
  public List<String> getRawReservedWords() throws Exception{
    // The resource is looked up relative to the runtime class's package and split on newlines into
    // one word per line. MySQL5Database overrides this with its own list.
    InputStream is=getClass().getResourceAsStream("MySql4ReservedWords.resource");
    return Arrays.asList(IOUtil.streamAsString(is).split("\n"));
  }
  public String getEscapeString(){
    return "`";
  }
  protected Set<String> extractEnumSet(String colType,String tableName,String colName,com.renvilia.jdk.db.Connection conn) throws DBException{
    Set<String> enumSet=new HashSet<String>();
    // Columns of any other type get an empty set. For an enum, the first row's string at index 1
    // of SHOW CREATE TABLE is taken as the table's DDL text.
    if(colType.toLowerCase().equals("enum")){
      com.renvilia.jdk.db.Connection.ResultSetIterator rsIter=conn.executeQuery(new StatementDefinition.ReadStmtDefinition("show create table "+tableName));
      try{
        com.renvilia.jdk.db.Connection.Row row=rsIter.next();
        String createTableString=row.getString(1);
        // Parses the CREATE TABLE text. It starts at the first occurrence of the quoted column name,
        // skips past "enum(" and reads up to the next ")". For example, status enum('A','B')
        // yields {A, B}, with single and double quotes removed.
        int colStart=createTableString.indexOf(getEscapeString()+colName+getEscapeString());
        // If the escaped name is not found, parsing falls back to the first occurrence of the bare
        // column name.
        createTableString=createTableString.substring(colStart>=0?colStart:createTableString.indexOf(colName));
        String enumDef=createTableString.substring(createTableString.indexOf("enum")+5);
        enumDef=enumDef.substring(0,enumDef.indexOf(")")).replaceAll("'","").replaceAll("\"","");
        enumSet.addAll(Arrays.asList(enumDef.split(",")));
      }finally{
        try{
          // Close failures are only logged, so they do not replace the parsed result or an earlier
          // exception.
          rsIter.close();
        }catch(Exception e){
          LOGGER.warn(e);
        }
      }
    }
    return enumSet;
  }
  /**
   * Function terminators are unsupported in this base class, and MySQL5Database overrides this
   * method.
   */
  public String getFunctionTerminator(){
    throw new RuntimeException("Functions unsupported.");
  }
}
