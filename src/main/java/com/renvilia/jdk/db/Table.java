package com.renvilia.jdk.db;

import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.util.ToStringBuilder;

/**
 * This class defines a database table.
 * 
 */
public final class Table
	{
	private String mName;

	private Column[] mColumns;

	private Constraint[] mConstraints;

	private ForeignKey[] mForeignKeys;

	private Index[] mIndices;

	private PrimaryKey mPrimaryKey;
	
	private String mComment;

	/**
	 * The array is stored as passed; getColumns returns the same reference.
	 */
	public Table(String name, Column[] columns)
		{
		setName(name);
		mColumns = columns;
		}

	public PrimaryKey getPrimaryKey()
		{
		return mPrimaryKey;
		}

	public void setPrimaryKey(PrimaryKey primaryKey)
		{
		mPrimaryKey = primaryKey;
		}

	/**
	 * Gets columns that are in this table.
	 * 
	 * @return Value of property column.
	 */
	public Column[] getColumns()
		{
		return mColumns;
		}

	/**
	 * Name of table stripped of any prefix.
	 *
	 * @return Value of property name.
	 */
	public String getOriginalName()
		{
		return mName;
		}

	/**
	 * Name of table stripped of any prefix. Converted to uppercase.
	 *
	 * @return Value of property name.
	 */
	public String getName()
		{
		// Uppercased on every call; getOriginalName keeps the stored case.
		return mName.toUpperCase();
		}

	/**
	 * Gets value of {@link #getName()} prefixed with the table prefix token.
	 * 
	 * @return see description.
	 */
	public String getPrefixedTokenizedName()
		{
		// e.g. a table named "job" gives "$px$JOB".
		return "$px$" + getName();
		}

	/**
	 * Name of table stripped of any prefix.
	 *
	 * @param name Value to set property name.
	 */
	public void setName(String name)
		{
		mName = name;
		}

	/**
	 * Gets column by name. Name matches are case insensitive.
	 *
	 * @param name name of column to be fetched. This is case-insensitive but must match column
	 *            name.
	 * @return value of column defined by DDL, null if column was not found.
	 */
	public Column getColumn(String name)
		{
		Column col = null;

		// Null columns yield null; otherwise the first case-insensitive match wins, and every
		// column must have a non-null name.
		if (mColumns != null)
			{
			for(int i = 0; i < mColumns.length && col == null; i++)
				{
				if (mColumns[i].getName().equalsIgnoreCase(name))
					{
					col = mColumns[i];
					}
				}
			}

		return col;
		}

	/**
	 * Indicates if column exists or not.
	 * 
	 * @param name name of column whose existence to be determined.
	 * 
	 * @return true if column exists, false otherwise.
	 */
	public boolean columnExists(String name)
		{
		return getColumn(name) != null;
		}

	@Override
	public String toString()
		{
		return new ToStringBuilder(this).appendField("columns", mColumns).toString();
		}

	public static class ConstraintException extends Exception
		{
		private static final long serialVersionUID = 6873562219370520003L;

		public ConstraintException(String msg)
			{
			super(msg);
			}
		}

	public ForeignKey[] getForeignKeys()
		{
		return mForeignKeys;
		}

	public Index[] getIndices()
		{
		return mIndices;
		}

	public void setColumns(Column[] columns)
		{
		mColumns = columns;
		}

	public void setForeignKeys(ForeignKey[] foreignKeys)
		{
		mForeignKeys = foreignKeys;
		}

	public void setIndices(Index[] indices)
		{
		mIndices = indices;
		}

	protected Constraint[] getConstraints()
		{
		return mConstraints;
		}

	protected void setConstraints(Constraint[] constraints)
		{
		mConstraints = constraints;
		}

	public synchronized void addForeignKey(ForeignKey key)
		{
		// Reassignment happens under this table's lock, so concurrent adds through these methods
		// are serialised.
		mForeignKeys = ArrayUtil.addElement(mForeignKeys, key);
		}

	public synchronized void addIndex(Index idx)
		{
		mIndices = ArrayUtil.addElement(mIndices, idx);
		}

	public Index getIndexByName(String name)
		{
		Index retVal = null;

		if (mIndices != null)
			{
			for(Index idx : mIndices)
				{
				if (retVal == null)
					{
					// Unlike getColumn, this match is case-sensitive; the first index with the
					// name wins.
					if (idx.getName().equals(name))
						{
						retVal = idx;
						}
					}
				}
			}

		return retVal;
		}

	public String getComment()
		{
		return mComment;
		}

	public void setComment(String comment)
		{
		mComment = comment;
		}
}
