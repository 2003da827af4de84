package com.renvilia.suite.businessobject;

import com.renvilia.jdk.db.Database.DBException;

import java.lang.reflect.Field;
import java.util.Comparator;

/**
 * The value of an audited business-object field, with the table and column it is audited under.
 * Fields sort by table name, then column name, so two snapshots of one object pair up by position.
 */
public class AuditedField implements Comparable<AuditedField> {

	private final String mTableName;

	private final String mColumnName;

	private final Field mField;

	private final Object mValue;

	public AuditedField(String tableName, String columnName, Field field, Object value) {
		mTableName = tableName;
		mColumnName = columnName;
		mField = field;
		mValue = value;
	}

	public String getTableName() {
		return mTableName;
	}

	public String getColumnName() {
		return mColumnName;
	}

	/**
	 * @return the declared type of the field.
	 */
	public Class<?> getClassOfField() {
		return mField.getType();
	}

	public Object getValue() {
		return mValue;
	}

	@Override
	public int compareTo(AuditedField o) {
		int c = mTableName.compareTo(o.mTableName);
		return c != 0 ? c : mColumnName.compareTo(o.mColumnName);
	}

	/**
	 * Renders the audit trail of a business object, one item at a time.
	 */
	public interface AuditTrailDisplayFactory {
		/**
		 * Appends one item; item numbers start at 1.
		 */
		void renderField(StringBuilder buffer, AuditItem item, int itemNumber) throws DBException;

		/**
		 * Appends what ends an item's line.
		 */
		void endOfLine(StringBuilder buffer);
	}

	/**
	 * A display factory that sets the order of the items.
	 */
	public interface SortableAuditTrailDisplayFactory extends AuditTrailDisplayFactory {
		Comparator<AuditItem> getComparator();
	}

	/**
	 * Chooses which items of an audit trail are displayed.
	 */
	public interface AuditTrailDisplayFilter {
		boolean includeAuditItem(AuditItem item);
	}
}
