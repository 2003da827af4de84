/*
 * Adapts the shared Database base to H2: it turns Java values into H2 SQL literals, builds
 * row-lock, row-capped and DATEADD fragments, and maps H2 error codes to the base exception types.
 * Each getSQLConnection call builds a fresh JdbcDataSource and sets a lock timeout before
 * returning the connection. A static block loads the H2 driver and fixes a list of names that
 * loadTables strips from the inherited mTables map after the base class has filled it.
 */
package com.renvilia.jdk.db.h2;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.DatabaseConfig;
import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.log.Logger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;

public class H2Database extends Database {
  private static final Logger LOGGER=Logger.get();
  protected H2Database(DatabaseConfig config) throws DBException{
    super(config);
  }
  public static final class H2DatabaseFactory implements DatabaseFactory{
    public Database getDatabase(DatabaseConfig config) throws DBException{
      return new H2Database(config);
    }
  }
  public String formatBoolean(Boolean bool){
    return bool.toString();
  }
  /**
   * These are instance fields, so each database object has its own formatter. The date pattern has
   * no time part and the timestamp pattern keeps milliseconds.
   */
  private DateFormat mDateFormat=new DateFormat("yyyy-MM-dd");
  private DateFormat mTimestampFormat=new DateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  private static final String DATE_ADD="DATEADD(";
  public String formatDate(Date date){
    return "DATE '"+mDateFormat.format(date)+"'";
  }
  public String formatDateTime(DateTime dt){
    return "TIMESTAMP '"+mTimestampFormat.format(dt)+"'";
  }
  public String formatDecimal(BigDecimal bd){
    return bd.toString();
  }
  public String formatNumber(Number num){
    return num.toString();
  }
  public String getEscapeString(){
    return "";
  }
  protected List<String> getRawReservedWords() throws Exception{
    return Collections.emptyList();
  }
  /**
   * Appending FOR UPDATE locks the selected rows until the transaction ends. The clauses are
   * joined with single spaces as given, so each must carry its own keyword.
   */
  public String getRowLockSQL(String selectClause,String fromClause,String whereClause){
    return new StringBuilder(selectClause).append(" ").append(fromClause).append(" ").append(whereClause).append(" for update ").toString();
  }
  /**
   * Joins the four clauses with spaces and caps the row count with LIMIT, so maxRecords 10 ends
   * the text with limit 10. An empty whereClause or orderBy only leaves extra spaces.
   */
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
  /**
   * A minus sign is prefixed when mode is SUBTRACT, so fixture n gives DATEADD('MILLISECOND', -n,
   * ?), and the date is left as a parameter to bind. The four methods below follow the same shape
   * with another unit.
   */
  public String getDateManipulationMillisFunction(String fixture,DateManipulation mode){
    return "DATEADD('MILLISECOND', "+(DateManipulation.SUBTRACT.equals(mode)?"-":"")+fixture+", ?)";
  }
  public String getDateManipulationSecondsFunction(String fixture,DateManipulation mode){
    return "DATEADD('SECOND', "+(DateManipulation.SUBTRACT.equals(mode)?"-":"")+fixture+", ?)";
  }
  public String getDateManipulationMinutesFunction(String fixture,DateManipulation mode){
    return "DATEADD('MINUTE', "+(DateManipulation.SUBTRACT.equals(mode)?"-":"")+fixture+", ?)";
  }
  public String getDateManipulationDaysFunction(String fixture,DateManipulation mode){
    return "DATEADD('DAY', "+(DateManipulation.SUBTRACT.equals(mode)?"-":"")+fixture+", ?)";
  }
  public String getDateManipulationMonthsFunction(String fixture,DateManipulation mode){
    return "DATEADD('MONTH', "+(DateManipulation.SUBTRACT.equals(mode)?"-":"")+fixture+", ?)";
  }
  /**
   * Any caller asking H2 for a function terminator gets a RuntimeException.
   */
  public String getFunctionTerminator(){
    throw new RuntimeException("Functions unsupported.");
  }
  /**
   * A new data source is built from the configured URL, user and password on every call, so
   * nothing is pooled at this level.
   */
  protected Connection getSQLConnection() throws SQLException{
    JdbcDataSource ds=new JdbcDataSource();
    ds.setURL(getUrl());
    ds.setUser(getUserId());
    ds.setPassword(getPassword());
    Connection connection=ds.getConnection();
    Statement s=connection.createStatement();
    try{
      // H2 takes this value in milliseconds, so lock waits fail after ten seconds instead of
      // blocking. A failure to close the statement is only logged, so the connection is still
      // returned.
      s.executeUpdate("SET LOCK_TIMEOUT 10000");
    }finally{
      try{
        s.close();
      }catch(SQLException e){
        LOGGER.warn(e);
      }
    }
    return connection;
  }
  public DBException translateException(SQLException e){
    switch(e.getErrorCode()){
      // H2 error codes for a unique constraint violation
      case 23001:
      case 23505:{
        return new UniqueConstraintViolationException(e);
      }
      default:{
        return new DBException(e);
      }
    }
  }
  protected boolean validateConnection(com.renvilia.jdk.db.Connection conn) throws DBException{
    return true;
  }
  protected ResultSet getColumnsResultSet(DatabaseMetaData md,String table) throws SQLException{
    // H2 stores unquoted identifiers in upper case, so the table name is upper-cased to match the
    // metadata.
    return md.getColumns(null,null,table.toUpperCase(),null);
  }
  private static final List<String> METADATA_TABLES;
  static{
    try{
      // Loading the driver class registers it with JDBC. If this fails, the whole class fails to
      // initialise.
      Class.forName("org.h2.Driver");
    }catch(Exception e){
      throw new ExceptionInInitializerError(e);
    }
    METADATA_TABLES=Arrays.asList(new String[]{
      "VIEWS","HELP","CONSTRAINTS","FUNCTION_COLUMNS",
      "RIGHTS","SETTINGS","TABLE_TYPES","SCHEMATA",
      "IN_DOUBT","INDEXES","CROSS_REFERENCES","USERS",
      "SESSIONS","TABLE_PRIVILEGES","CONSTANTS","DOMAINS",
      "TABLES","CATALOGS","COLUMNS","COLLATIONS","ROLES",
      "SESSION_STATE","SEQUENCES","FUNCTION_ALIASES",
      "TYPE_INFO","TRIGGERS","LOCKS","COLUMN_PRIVILEGES"
    });
  }
  protected void loadTables(boolean reload) throws DBException{
    super.loadTables(reload);
    if(reload){
      // Both branches leave mTables without any of the listed names. The else branch first tests
      // on a copy whether any are present, and only then removes them from the live key set.
      mTables.keySet().removeAll(METADATA_TABLES);
    }else{
      if(new ArrayList<String>(mTables.keySet()).removeAll(METADATA_TABLES)){
        mTables.keySet().removeAll(METADATA_TABLES);
      }
    }
  }
}
