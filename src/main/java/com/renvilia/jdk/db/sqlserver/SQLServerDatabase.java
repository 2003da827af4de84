/*
 * Adapts the generic Database to SQL Server through the jTDS driver. It opens connections with
 * DriverManager, checks them by running "select 1", and builds SQL Server text for row locks, row
 * caps, DATEADD date arithmetic and quoted literals. Before binding, DateTime values in a cloned
 * copy of the bind array have their milliseconds cleared. SQLException error codes are mapped to
 * exception types, and the reserved-word list is read from a classpath resource next to the class.
 */
package com.renvilia.jdk.db.sqlserver;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.DatabaseConfig;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.jdk.lang.DateTime;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import net.sourceforge.jtds.jdbc.Driver;

public class SQLServerDatabase extends Database {
	static {
		// forces loading of the jTDS driver class
		Driver.getVersion();
	}
	
	/**
	 * Cheapest round-trip query; validateConnection runs it and reads any DBException as a dead
	 * connection.
	 */
	private static final StatementDefinition.ReadStmtDefinition READ_DEF = new StatementDefinition.ReadStmtDefinition("select 1");
	/**
	 * One stateless factory shared by all instances; it reaches the protected constructor on
	 * behalf of callers.
	 */
	private static final DatabaseFactory DB_FACTORY = new SQLServerDatabaseFactory();
	private static final String DATE_ADD = "DATEADD(";
	
	protected SQLServerDatabase(DatabaseConfig config) throws DBException {
		super(config);
	}
	
	@Override
	protected java.sql.Connection getSQLConnection() throws SQLException {
		// Opens a new physical connection on every call, using the URL and credentials that
		// Database exposes.
		return DriverManager.getConnection(getUrl(), getUserId(), getPassword());
	}
	
	@Override
	protected boolean validateConnection(com.renvilia.jdk.db.Connection conn) throws DBException {
		try {
			// The result is discarded; only whether the query throws matters.
			conn.executeQueryDisconnected(READ_DEF);
			return true;
		} catch (DBException e) {
			return false;
		}
	}
	
	protected DatabaseFactory getDatabaseFactory() {
		return DB_FACTORY;
	}
	
	public static final class SQLServerDatabaseFactory implements DatabaseFactory {
		@Override
		public Database getDatabase(DatabaseConfig config) throws DBException {
			return new SQLServerDatabase(config);
		}
	}
	
	@Override
	public String getRowLockSQL(String selectClause, String fromClause, String whereClause) {
		// Example: "select a", "from t", "where id = ?" gives "select a from t with (updlock,
		// holdlock, rowlock) where id = ?", so the hint attaches to whatever the from clause ends
		// with.
		return new StringBuilder(selectClause).append(" ").append(fromClause)
				.append(" with (updlock, holdlock, rowlock) ").append(whereClause).toString();
	}
	
	@Override
	public String getCappedSQL(String selectClause, String fromClause, String whereClause, String orderBy,
			int maxRecords) {
		// selectClause is expected to contain the lowercase word select; only the text after its
		// first occurrence is kept. Example: "select a, b" with maxRecords 10 gives indexOf 0,
		// substring(6) " a, b", so the result is "select top 10  a, b from ... where ... order by
		// ...".
		StringBuilder sql = new StringBuilder();
		sql.append("select top ");
		sql.append(maxRecords);
		sql.append(" ");
		sql.append(selectClause.substring(selectClause.indexOf("select") + 6));
		sql.append(" ");
		sql.append(fromClause);
		sql.append(" ");
		sql.append(whereClause);
		sql.append(" ");
		sql.append(orderBy);
		return sql.toString();
	}
	
	@Override
	public String getDateManipulationMillisFunction(String fixture, DateManipulation mode) {
		// SUBTRACT negates the fixture amount inside the SQL, and ? binds the date. For
		// fixture "t" this yields "DATEADD(millisecond, -t, ?)".
		return "DATEADD(millisecond, " + (DateManipulation.SUBTRACT.equals(mode) ? "-" : "") + fixture + ", ?)";
	}
	
	@Override
	public String getDateManipulationSecondsFunction(String fixture, DateManipulation mode) {
		// Same pattern as the millisecond variant, with second as the DATEADD unit.
		return "DATEADD(second, " + (DateManipulation.SUBTRACT.equals(mode) ? "-" : "") + fixture + ", ?)";
	}
	
	@Override
	public String getDateManipulationMinutesFunction(String fixture, DateManipulation mode) {
		return "DATEADD(minute, " + (DateManipulation.SUBTRACT.equals(mode) ? "-" : "") + fixture + ", ?)";
	}
	
	@Override
	public String getDateManipulationDaysFunction(String fixture, DateManipulation mode) {
		return "DATEADD(day, " + (DateManipulation.SUBTRACT.equals(mode) ? "-" : "") + fixture + ", ?)";
	}
	
	@Override
	public String getDateManipulationMonthsFunction(String fixture, DateManipulation mode) {
		return "DATEADD(month, " + (DateManipulation.SUBTRACT.equals(mode) ? "-" : "") + fixture + ", ?)";
	}
	
	/**
	 * Shared pattern with millisecond precision; formatDate wraps its output in single quotes to
	 * form a string literal.
	 */
	private static final DateFormat DF = new DateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	@Override
	public String formatDate(Date date) {
		return "'" + DF.format(date) + "'";
	}
	
	@Override
	public String formatDateTime(DateTime dt) {
		// Delegates to formatDate, so date-times get the same quoted millisecond pattern.
		return formatDate(dt);
	}
	
	@Override
	public String formatNumber(Number num) {
		// Numbers become quoted strings through toString, for example 42 becomes '42'.
		return "'" + num + "'";
	}
	
	@Override
	public String formatDecimal(BigDecimal bd) {
		return "'" + bd + "'";
	}
	
	@Override
	public String formatBoolean(Boolean bool) {
		// Gives 1 or 0; a null Boolean throws NullPointerException on unboxing.
		return bool.booleanValue() ? "1" : "0";
	}
	
	@Override
	public DBException translateException(SQLException e) {
		DBException ex;
		// Error code 2627 maps to UniqueConstraintViolationException; every other code becomes a
		// plain DBException.
		if (e.getErrorCode() == 2627) {
			ex = new UniqueConstraintViolationException(e);
		} else {
			ex = new DBException(e);
		}
		return ex;
	}
	
	@Override
	protected Object[] prepareBindVariables(Object[] bindVariables) {
		// The shallow clone means replacing DateTime entries leaves the caller's array unchanged;
		// a null array throws NullPointerException here.
		bindVariables = bindVariables.clone();
		for (int i = 0;  i < bindVariables.length; i++) {
			Object object = bindVariables[i];
			if (object instanceof DateTime) {
				// Each DateTime is replaced by its clearMillis() result; all other values pass
				// through unchanged.
				bindVariables[i] = ((DateTime) object).clearMillis();
			}
		}
		return bindVariables;
	}
	
	@Override
	public List<String> getRawReservedWords() throws Exception {
		// The resource name is resolved relative to this class's package.
		InputStream is = getClass().getResourceAsStream("SQLServerReservedWords.resource");
		// The file holds one word per line; String.split drops trailing empty strings, so a final
		// newline adds no empty entry.
		return Arrays.asList(IOUtil.streamAsString(is).split("\n"));
	}
	
	@Override
	public String getEscapeString() {
		return "";
	}
	
	@Override
	public String getFunctionTerminator() {
		// GO is the batch separator recognised by SQL Server client tools.
		return "GO";
	}
	
}
