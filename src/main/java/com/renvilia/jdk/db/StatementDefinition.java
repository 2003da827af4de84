package com.renvilia.jdk.db;

import com.renvilia.jdk.bean.Introspector;
import com.renvilia.jdk.bean.Introspector.TypeIntrospector;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.LangUtil.EqualityMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Superclass for all statement definitions. Classes that define SQL statements to be run against a
 * database via {@link Connection#executeDML},  {@link Connection#getSingleRow} and
 * {@link Connection#executeQueryDisconnected}. Each subclass defines the SQL statement ( {@link #getRawStmt}) and also a lists of
 * datatypes ( {@link #getDatatypes}) each for one dynamic value in the statement. Optionally, a list
 * of column names may also be supported be certain instances. The datatypes and column names match up 1-1 with
 * indices of data from the statement.
 * 
 */
public abstract class StatementDefinition
	{
	private boolean mReturnsRS;
	private List<DBType> mDatatypes;
	private String mStmt;

	/**
	 * Constructor. Creates an unmodifiable list instance.
	 * 
	 * @param stmt statement string.
	 * @param datatypes list of datatypes of dynamic variables in the statement.
	 * @param returnsResultSet if true, executing this statement will return a result set - this is required for some SELECT statements.
	 * 
	 */
	private StatementDefinition(String stmt, DBType[] datatypes, boolean returnsResultSet)
		{
		mStmt = stmt;
		
		// DDL definitions pass null; it becomes an empty type list.
		if (datatypes == null)
			{
			datatypes = new DBType[0];
			}
		
		// Callers cannot change the bound types through getDatatypes.
		mDatatypes = Collections.unmodifiableList(Arrays.asList(datatypes));
		mReturnsRS = returnsResultSet;
		}

	/**
	 * Returns immutable list of datatypes for each dynamic value in statement.
	 * 
	 * 
	 * @return see description..
	 */
	public final List<DBType> getDatatypes()
		{
		return mDatatypes;
		}

	/**
	 * Indicates whether executing this statement should return a resultset.
	 * 
	 * @return see description.
	 */
	public final boolean isReturnsResultSet()
		{
		return mReturnsRS;
		}

	/**
	 * Gets the raw sql stmt of the definition without replacing the table prefix
	 * token.
	 *
	 * @return Value of property statement.
	 */
	public final String getRawStmt()
		{
		return mStmt;
		}

	/**
	 * Returns final sql string, with the table prefix token replaced by the table prefix of the
	 * database.
	 * 
	 * @return see description.
	 */
	public final String getFinalStmt(Database db)
		{
		return mStmt.replace("$px$", db.getTablePrefix());
		}

	/**
	 * Definition class for read (SELECT or SHOW) statements.
	 */
	public static final class ReadStmtDefinition extends StatementDefinition
		{
		private List<DBType> mReturnDatatypes;

		private List<String> mColumnNames;

		private Map<String, Integer> mIndices;
		

		/**
		 * Constructor. Validates that the statement starts with SELECT or SHOW.
		 * 
		 * @param stmt statement.
		 * @param datatypes list of datatypes for each dynamic value in statement.
		 */
		public ReadStmtDefinition(String stmt, DBType... datatypes)
			{
			super(stmt, datatypes, true);
			
			// Only this constructor checks the leading keyword; the constructors taking return
			// types accept any statement.
			String upperStmt = stmt.trim().toUpperCase();
			
			if (!upperStmt.startsWith("SELECT") && !upperStmt.startsWith("SHOW"))
				{
				throw new StmtDefinitionException(stmt + " is not valid for use as a ReadStmtDefinition.");
				}
			}

		/**
		 * Constructor.
		 * 
		 * @param stmt statement.
		 * @param datatypes list of datatypes for each dynamic value in statement.
		 * @param returnTypes datatypes with which to read return rows.
		 */
		public ReadStmtDefinition(String stmt, DBType[] datatypes, DBType[] returnTypes)
			{
			super(stmt, datatypes, true);
			// Arrays.asList gives a fixed-size list backed by the caller's array.
			mReturnDatatypes = Arrays.asList(returnTypes);
			}

		/**
		 * Same as #ReadStmtDefinition(String, DBType[], DBType[]) with addition of column names for
		 * returned row.
		 * 
		 * @param columnNames column names
		 *
		 * @see #getColumnNames()
		 */
		public ReadStmtDefinition(String stmt, DBType[] datatypes, DBType[] returnTypes,
			List<String> columnNames)
			{
			this(stmt, datatypes, returnTypes);

			setColumnNames(columnNames);
			}

		/**
		 * Column names for the fields returned by stmt.
		 *
		 * @return see description
		 */
		public synchronized List<String> getColumnNames()
			{
			return mColumnNames;
			}

		synchronized void setColumnNames(List<String> set)
			{
			mColumnNames = set;

			buildIndices();
			}

		/**
		 * Keys are uppercased so indexOfColumnName ignores case; with duplicate names the later
		 * index wins. Column names must be set and non-null before this runs.
		 */
		private void buildIndices()
			{
			HashMap<String, Integer> indices = new HashMap<String, Integer>();

			int idx = 0;

			for(String col : this.mColumnNames)
				{
				indices.put(col.toUpperCase(), idx++);
				}

			mIndices = indices;
			}

		/**
		 * Return data types of the fields returned by stmt executed in the same order as
		 * {@link #getColumnNames()}
		 * 
		 * @return see description
		 * 
		 */
		public synchronized List<DBType> getReturnDatatypes()
			{
			return mReturnDatatypes;
			}

		synchronized void setReturnDatatypes(List<DBType> list)
			{
			this.mReturnDatatypes = list;
			}

		/**
		 * Indices that refer to rows returned.
		 * 
		 * @return Value of property indices.
		 */
		synchronized Map<String, Integer> getIndices()
			{
			return mIndices;
			}

		/**
		 * Returns index of columnName as defined by getColumnNames().
		 * 
		 * @param columnName name of column. Case doesn't matter.
		 * 
		 * @return zero based index of column or -1 if not found.
		 */
		public int indexOfColumnName(String columnName)
		{
			// Requires column names to have been set; otherwise getIndices returns null.
			Integer cacheIndex = getIndices().get(columnName.toUpperCase());

			return cacheIndex == null ? -1 : cacheIndex.intValue();
		}
		}

	/**
	 * The order of each audit array matches the placeholders processStmt inserts: REVISION,
	 * CREATED_BY, CREATED_DATE, LAST_UPDATED_BY, LAST_UPDATED_DATE.
	 */
	private static final DBType[] OPTIMISTIC_AUDIT_COLUMNS = new DBType[]
		{
			DBType.LONG, DBType.STRING, DBType.DATETIME, DBType.STRING, DBType.DATETIME
		};

	private static final DBType[] AUDIT_COLUMNS = new DBType[] { DBType.STRING, DBType.DATETIME,
			DBType.STRING, DBType.DATETIME };

	private static final DBType[] OPTIMISTIC_UPDATE_AUDIT_COLUMNS = new DBType[] { DBType.LONG,
			DBType.STRING, DBType.DATETIME };

	private static final DBType[] AUDIT_UPDATE_COLUMNS = new DBType[] { DBType.STRING, DBType.DATETIME };

	static
		{
		/*
		 * Register Revision property editor.
		 */
		try
			{
			// Registration failure aborts initialisation of StatementDefinition.
			Introspector.registerIntrospector(Revision.class, RevisionPropertyEditor.class);
			} 
		catch(Introspector.IntrospectionException e)
			{
			throw new ExceptionInInitializerError(e);
			}
		}

	/**
	 * Class describing the revision of a table row.
	 * 
	 */
	public static class Revision
		{
		@EqualityMember
		private String mTableName;

		@EqualityMember
		private Long mRevision;

		/**
		 * Constructor.
		 * 
		 * @param tableName name of table.
		 * @param revision revision number.
		 */
		public Revision(String tableName, Long revision)
			{
			// Strips the prefix token so revisions of the same table are equal with or without it.
			tableName = tableName.replace("$px$", "");

			mTableName = tableName;
			mRevision = revision;
			}

		/**
		 * Returns revision.
		 * 
		 * @return revision
		 */
		public Long getRevision()
			{
			return mRevision;
			}

		/**
		 * Returns name of table.
		 * 
		 * @return see description.
		 */
		public String getTableName()
			{
			return mTableName;
			}

		/**
		 * Returns a new instance of Revision with the next revision from the sequence manager.
		 * 
		 * @return see description.
		 */
		Revision incrementRevision(Database db) throws DBException
			{
			SequenceManager seqMgr = db.getSequenceManager();
			// The table name is used as the sequence name, so revisions come from that table's
			// REVISION counter.
			return new Revision(mTableName, seqMgr.getNextRevision(mTableName));
			}

		@Override
		public String toString()
			{
			return String.valueOf(getRevision());
			}

		@Override
		public boolean equals(Object o)
			{
			return (o == this) || (o instanceof Revision && LangUtil.equals(this, (Revision)o));
			}

		@Override
		public int hashCode()
			{
			// Uses the same two fields marked for equality, keeping hashCode consistent with
			// equals.
			return (mTableName == null ? 0 : mTableName.hashCode()) 
					+ (mRevision == null ? 0 : mRevision.hashCode());
			}
		}

	public static class RevisionPropertyEditor implements TypeIntrospector<Revision>
		{
		private Revision mValue;

		@Override
		public void setValue(Revision value)
			{
			mValue = value;
			}

		@Override
		public Revision getValue()
			{
			return mValue;
			}

		@Override
		public String getAsText()
			{
			// Text form is "TABLE:REVISION", e.g. "JOB:42".
			return mValue == null ? null : mValue.getTableName() + ":"
					+ mValue.getRevision().toString();
			}

		@Override
		public void setFromText(String text) throws IllegalArgumentException
			{
			if (text == null || text.equals(""))
				{
				mValue = null;
				}
			else
				{
				// The table name must not contain ':'; text without ':' makes args[1] throw.
				String[] args = text.split(":");

				mValue = new Revision(args[0], new Long(args[1]));
				}

			}
		}

	/**
	 * This class defines a statement that is neither a SELECT nor a DDL (create, alter, etc.)
	 * statement. This class validates that the statement starts with INSERT, UPDATE or DELETE.
	 * Additionally, depending on the value of optimistic parameter, the datatypes list and the stmt
	 * parameters are automatically modified to account for auditing and optimistic fields.
	 * 
	 *
	 */
	public static class WriteStmtDefinition extends StatementDefinition
		{
		private boolean mIsInsert;

		private boolean mIsUpdate;

		private boolean mIsDelete;

		public WriteStmtDefinition(String stmt, DBType... datatypes)
			{
			this(stmt, datatypes, false);
			}

		public WriteStmtDefinition(String stmt, String alias, DBType... datatypes)
			{
			this(stmt, datatypes, false, alias);
			}

		private WriteStmtDefinition(String stmt, DBType[] datatypes, boolean isOptimistic)
			{
			this(stmt, datatypes, isOptimistic, null);
			}

		private WriteStmtDefinition(String stmt, DBType[] datatypes, boolean isOptimistic,
			String alias)
			{
			// Both helpers receive the caller's unmodified stmt, so keyword checks and offsets
			// refer to it.
			super(processStmt(isOptimistic, stmt, alias),
				processDatatypes(isOptimistic, stmt, datatypes), false);

			String upperStmt = stmt.trim().toUpperCase();

			this.mIsInsert = upperStmt.startsWith("INSERT");
			this.mIsUpdate = upperStmt.startsWith("UPDATE");
			this.mIsDelete = upperStmt.startsWith("DELETE");

			if (!mIsInsert && !mIsUpdate && !mIsDelete)
				{
				throw new StmtDefinitionException(stmt + " is not valid for use as a"
						+ " WriteStmtDefinition.");
				}
			}

		/**
		 * Audit types are prepended to match the leading placeholders; optimistic updates and
		 * deletes append LONG for the trailing REVISION check. Example: non-optimistic update with
		 * (STRING, LONG) becomes (STRING, DATETIME, STRING, LONG). A non-optimistic delete keeps
		 * its types.
		 */
		private static DBType[] processDatatypes(boolean isOptimistic, String stmt,
			DBType[] datatypes)
			{
			List<DBType> types = new ArrayList<DBType>();

			if (datatypes != null)
				{
				types.addAll(Arrays.asList(datatypes));
				}

			if (isOptimistic)
				{
				if (isInsert(stmt))
					{
					types.addAll(0, Arrays.asList(OPTIMISTIC_AUDIT_COLUMNS));
					}
				else if (isDelete(stmt))
					{
					types.add(DBType.LONG);
					}
				else if (isUpdate(stmt))
					{
					types.addAll(0, Arrays.asList(OPTIMISTIC_UPDATE_AUDIT_COLUMNS));
					types.add(DBType.LONG);
					}
				}
			else
				{
				if (isInsert(stmt))
					{
					types.addAll(0, Arrays.asList(AUDIT_COLUMNS));
					}
				else if (isUpdate(stmt))
					{
					types.addAll(0, Arrays.asList(AUDIT_UPDATE_COLUMNS));
					}
				}

			return types.toArray(new DBType[types.size()]);
			}

		private static String processStmt(boolean isOptimistic, String stmt, String alias)
			{
			String upperStmt = stmt.toUpperCase().trim();
			// "j" becomes "j."; an alias already containing a dot is used as is; null gives
			// unqualified columns.
			alias = (alias == null ? "" : (alias.contains(".") ? alias : (alias + ".")));

			StringBuilder newStmt = new StringBuilder();
			newStmt.append(stmt.trim());

			int valuesIdx = 0;
			int setIdx = 0;
			int firstParenthAfterIdx = 0;
			int openParenthIdx = 0;

			if (isOptimistic)
				{
				if (isInsert(stmt))
					{
					// Placeholders go in before the column list because inserting columns first
					// would shift the VALUES offset. For "insert into T (A) values (?)": valuesIdx
					// is 24 and the placeholders land at 26; the "(" token ends at 15, where the
					// audit columns are inserted, giving "insert into T ( CREATED_BY, ..., A)
					// values (?, ?, ?, ?, ?)".
					valuesIdx = indexOf(stmt, "VALUES");
					firstParenthAfterIdx = stmt.trim().indexOf("(", valuesIdx) + 1;

					newStmt.insert(firstParenthAfterIdx, "?, ?, ?, ?, ?, ");

					openParenthIdx = indexOf(stmt, "(");
					newStmt.insert(openParenthIdx, String.format(" %1$sREVISION, %1$sCREATED_BY,"
							+ " %1$sCREATED_DATE, %1$sLAST_UPDATED_BY, %1$sLAST_UPDATED_DATE, ",
						alias));
					}
				else if (isDelete(stmt))
					{
					appendRevisionClause(upperStmt, newStmt);
					}
				else if (isUpdate(stmt))
					{
					setIdx = indexOf(stmt, "SET");

					// Inserted right after SET, so the audit assignments come before the caller's
					// and bind first, matching processDatatypes.
					newStmt.insert(setIdx, String.format(" %1$sREVISION = ?, %1$sLAST_UPDATED_BY ="
							+ " ?, %1$sLAST_UPDATED_DATE = ?, ", alias));

					appendRevisionClause(upperStmt, newStmt);
					}
				}
			else
				{
				if (isInsert(stmt))
					{
					valuesIdx = indexOf(stmt, "VALUES");
					firstParenthAfterIdx = stmt.trim().indexOf("(", valuesIdx) + 1;

					newStmt.insert(firstParenthAfterIdx, "?, ?, ?, ?, ");

					openParenthIdx = indexOf(stmt, "(");
					newStmt.insert(openParenthIdx, String.format(" %1$sCREATED_BY,"
							+ " %1$sCREATED_DATE, %1$sLAST_UPDATED_BY, %1$sLAST_UPDATED_DATE, ",
						alias));
					}
				else if (isUpdate(stmt))
					{
					setIdx = indexOf(stmt, "SET");
					newStmt.insert(setIdx, String.format(" %1$sLAST_UPDATED_BY = ?, "
							+ "%1$sLAST_UPDATED_DATE = ?, ", alias));
					}
				}

			return newStmt.toString();
			}

		private static final void appendRevisionClause(String upperStmt, StringBuilder newStmt)
			{
			// WHERE is matched anywhere in the text; the REVISION condition is never
			// alias-qualified.
			if (upperStmt.indexOf("WHERE") != -1)
				{
				newStmt.append(" and REVISION = ?");
				}
			else
				{
				// Nope, no where clause
				newStmt.append(" where REVISION = ?");
				}
			}

		/**
		 * Returns the offset just past the first whole token equal to key, counting delimiter
		 * tokens, e.g. 12 for "SET" in "UPDATE T SET A = ?". "SETTINGS" does not match SET. When
		 * key is absent it returns the length of the trimmed statement.
		 */
		private static final int indexOf(String stmt, String key)
			{
			key = key.toUpperCase();

			StringTokenizer tokenz = new StringTokenizer(stmt.toUpperCase().trim(), " ()\t\n\r\f",
				true);

			int idx = 0;
			boolean keyFound = false;
			String token;

			while(tokenz.hasMoreTokens() && !keyFound)
				{
				token = tokenz.nextToken();

				idx += token.length();

				keyFound = key.equals(token);
				}

			return idx;
			}

		private static boolean isInsert(String stmt)
			{
			return stmt.toUpperCase().trim().startsWith("INSERT");
			}

		private static boolean isUpdate(String stmt)
			{
			return stmt.toUpperCase().trim().startsWith("UPDATE");
			}

		private static boolean isDelete(String stmt)
			{
			return stmt.toUpperCase().trim().startsWith("DELETE");
			}

		/**
		 * Returns mIsDelete.
		 * 
		 * @return see description.
		 */
		public boolean isDelete()
			{
			return mIsDelete;
			}

		/**
		 * Returns mIsInsert.
		 * 
		 * @return see description.
		 */
		public boolean isInsert()
			{
			return mIsInsert;
			}

		/**
		 * Returns mIsUpdate.
		 * 
		 * @return see description.
		 */
		public boolean isUpdate()
			{
			return mIsUpdate;
			}
		}

	/**
	 * Write statement definition that enforces optimistic locking. A write statement that is
	 * optimistic must have a table name associated with it and must be a write statement. This
	 * writes a derivative of stmt that enforces optimistic locking. Do not use this class if write
	 * stmt won't affect the table in-question.
	 * 
	 *
	 */
	public static class OptimisticStmtDefinition extends WriteStmtDefinition
		{
		private String mTableName;

		public OptimisticStmtDefinition(String tableName, String stmt, DBType[] datatypes)
			{
			// Always optimistic, so the statement gains REVISION handling and its datatypes grow
			// to match.
			super(stmt, datatypes, true);

			// Table name must be non-null; the prefix token is stripped as in Revision.
			mTableName = tableName.replace("$px$", "");
			}

		public String getTableName()
			{
			return mTableName;
			}
		}

	/**
	 * Definition class for DDL commands.
	 * 
	 */
	public static final class DDLStmtDefinition extends StatementDefinition
		{
		public DDLStmtDefinition(String stmt)
			{
			super(stmt, null, false);
			}
		}


	/**
	 * Unchecked, so an invalid definition in a static initialiser fails loading of the declaring
	 * class.
	 */
	private static final class StmtDefinitionException extends RuntimeException
		{
		private static final long serialVersionUID = 3258412850257998131L;
	 
		public StmtDefinitionException(String message)
			{
			super(message);
			}
		}
	}
