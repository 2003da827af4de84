package com.renvilia.suite.action;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;

import java.util.List;

/**
 * Base class for paged searches over the database. Subclasses build a statement that already has a
 * where clause; the helpers here append "and ..." criteria with their bind types and values.
 */
public abstract class AbstractDBSearch {

	private final int mMaxRecords;

	private DateTime mFromTime;

	private DateTime mToTime;

	/**
	 * @param maxRecords the most rows a query returns.
	 */
	protected AbstractDBSearch(int maxRecords) {
		mMaxRecords = maxRecords;
	}

	public int getMaxRecords() {
		return mMaxRecords;
	}

	public DateTime getFromTime() {
		return mFromTime;
	}

	public void setFromTime(DateTime fromTime) {
		mFromTime = fromTime;
	}

	public DateTime getToTime() {
		return mToTime;
	}

	public void setToTime(DateTime toTime) {
		mToTime = toTime;
	}

	/**
	 * Checks the time range. Absent dates are left as they are.
	 */
	public void validate() throws ValidationException {
		ValidationException ex = new ValidationException();
		validateDates(ex, mFromTime, mToTime);
		if (!ex.getMessages().isEmpty()) {
			throw ex;
		}
	}

	/**
	 * Adds a message to the exception when both dates are given and the start is after the end.
	 */
	public static void validateDates(ValidationException ex, DateTime from, DateTime to) {
		if (from != null && to != null && from.compareTo(to) > 0) {
			ex.add("The start date must not be after the end date.");
		}
	}

	/**
	 * Runs the search.
	 */
	public abstract List<?> query() throws Exception;

	/**
	 * Appends "and alias.column in (?, ...)" for the values; nothing when there are none. Long and
	 * Integer values bind as LONG, anything else as the STRING of its toString().
	 */
	protected void addCriterion(StringBuilder where, List<Connection.DBType> types, List<Object> params, Object[] values,
			String tableAlias, String column) {
		if (values == null || values.length == 0) {
			return;
		}
		where.append("\nand ").append(tableAlias).append('.').append(column).append(" in (");
		for (int i = 0; i < values.length; i++) {
			where.append(i == 0 ? "?" : ",?");
			Object value = values[i];
			if (value instanceof Long || value instanceof Integer) {
				types.add(Connection.DBType.LONG);
				params.add(((Number) value).longValue());
			} else {
				types.add(Connection.DBType.STRING);
				params.add(value == null ? null : value.toString());
			}
		}
		where.append(')');
	}

	/**
	 * Appends "and alias.column operator ?" for the key; nothing when the key is null.
	 */
	protected void addPagingCriterion(StringBuilder where, String operator, List<Connection.DBType> types, List<Object> params,
			Long key, String tableAlias, String column) {
		if (key == null) {
			return;
		}
		where.append("\nand ").append(tableAlias).append('.').append(column).append(' ').append(operator).append(" ?");
		types.add(Connection.DBType.LONG);
		params.add(key);
	}

	/**
	 * Appends a condition matching each folder and its subfolders; nothing when there are no
	 * folders. The folders must be normalised ("a/b", "" for the root, which matches only jobs
	 * without a folder).
	 */
	protected void addFolderPattern(StringBuilder where, String[] normalizedFolders, String column, List<Connection.DBType> types,
			List<Object> params) {
		if (normalizedFolders == null || normalizedFolders.length == 0) {
			return;
		}
		where.append("\nand (");
		for (int i = 0; i < normalizedFolders.length; i++) {
			String folder = normalizedFolders[i];
			if (i > 0) {
				where.append(" or ");
			}
			if (folder == null || folder.isEmpty()) {
				where.append(column).append(" is null or ").append(column).append(" = ?");
				types.add(Connection.DBType.STRING);
				params.add("");
			} else {
				where.append(column).append(" = ? or ").append(column).append(" like ?");
				types.add(Connection.DBType.STRING);
				params.add(folder);
				types.add(Connection.DBType.STRING);
				params.add(folder + "/%");
			}
		}
		where.append(')');
	}

	/**
	 * Runs the statement on the thread's connection.
	 */
	protected List<Connection.Row> fetchRows(List<Connection.DBType> types, List<Object> params, String sql) throws Database.DBException {
		return ThreadContext.get().executeQueryDisconnected(new ReadStmtDefinition(sql, types.toArray(new Connection.DBType[0])),
				params.toArray());
	}
}
