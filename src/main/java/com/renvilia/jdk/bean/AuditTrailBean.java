/*
 * Maps rows of the AUDIT_TRAIL table to beans and writes beans back to it, with the database work
 * running through the current ThreadContext. Reads run one of the static read definitions,
 * optionally re-sorted through transformReadDef, and turn each returned row into a bean with
 * transformReadRow. Writes come in through the persistInsert, persistUpdate and persistDelete
 * overrides. These validate the bean and then run optimistic DML that carries the bean's revision.
 * A bean without a primary key takes the next AUDIT_TRAIL sequence value when its bind variables
 * are first built.
 */
package com.renvilia.jdk.bean;

import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Direction;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@AbstractBean.TableName("AUDIT_TRAIL")
public class AuditTrailBean extends AbstractBean<AuditTrailBean> {

    public static final String RAW_TABLE_NAME = "AUDIT_TRAIL";
    /**
     * The table name with the same "$px$" marker that the SQL strings below use in their from,
     * insert, update and delete clauses.
     */
    public static final String TOKENIZED_TABLE_NAME = "$px$" + RAW_TABLE_NAME;

    /**
     * Sort keys for queries; SortOption passes name() on to AbstractSort, so each constant name
     * must equal its database column name.
     */
    public enum Columns {
        /**
         * Sizes follow the limits that validate enforces, 50 for the name columns, 255 for VALUE
         * and 10 digits for ROW_ID; ACTION and AUDIT_DATE carry null.
         */
        ACTION(null), AUDIT_DATE(null), AUDIT_TRAIL_ID(10), COLUMN_NAME(50), ENTITY_NAME(50), ROW_ID(10),
        TABLE_NAME(50), VALUE(255);

        private Integer mSize;

        public Integer getSize() {
            return mSize;
        }

        Columns(Integer size) {
            mSize = size;
        }

        public SortOption asc() {
            return new SortOption(this, Direction.ASC, false);
        }

        public SortOption desc() {
            return new SortOption(this, Direction.DESC, false);
        }

        /**
         * The CI variants differ only in passing caseInsensitive as true to SortOption.
         */
        public SortOption ascCI() {
            return new SortOption(this, Direction.ASC, true);
        }

        public SortOption descCI() {
            return new SortOption(this, Direction.DESC, true);
        }

    }

    /**
     * The constructor is private, so callers can only get a SortOption from the Columns methods
     * above.
     */
    public static class SortOption extends AbstractSort {
        private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
            super(col.name(), dir, caseInsensitive);
        }

    }

	public enum Action {
		D,U,C,I;
		public String getDisplayName()
		{
			return StringUtil.getDisplayName(this);
		}

        /**
         * Delegates to Enum.valueOf, so a string that matches no constant exactly throws
         * IllegalArgumentException rather than returning null.
         */
        public static Action valueOfAction(String val) {
            return valueOf(val);
        }
	}

    private Action mAction;

    private DateTime mAuditDate;

    private String mColumnName;

    private String mEntityName;

    private Long mRowId;

    private String mTableName;

    private String mValue;

    @ColumnMethod
	public Action getAction() {
		return mAction;
	}

    @ColumnMethod
	public DateTime getAuditDate() {
		return mAuditDate;
	}

    @ColumnMethod
	public String getColumnName() {
		return mColumnName;
	}

    @ColumnMethod
	public String getEntityName() {
		return mEntityName;
	}

    @ColumnMethod
	public Long getRowId() {
		return mRowId;
	}

    @ColumnMethod
	public String getTableName() {
		return mTableName;
	}

    @ColumnMethod
	public String getValue() {
		return mValue;
	}

    @ColumnMethod
	public void setAction(Action action) {
		// Every setter reports the column name plus old and new value before assigning, so the
		// inherited change state can see the previous value.
		handleNullAndMemberChange("ACTION", mAction, action, false);
		mAction = action;
	}

    @ColumnMethod
	public void setAuditDate(DateTime auditDate) {
		handleNullAndMemberChange("AUDIT_DATE", mAuditDate, auditDate, false);
		mAuditDate = auditDate;
	}

    @ColumnMethod
	public void setColumnName(String columnName) {
		handleNullAndMemberChange("COLUMN_NAME", mColumnName, columnName, false);
		mColumnName = columnName;
	}

    @ColumnMethod
	public void setEntityName(String entityName) {
		handleNullAndMemberChange("ENTITY_NAME", mEntityName, entityName, false);
		mEntityName = entityName;
	}

    @ColumnMethod
	public void setRowId(Long rowId) {
		handleNullAndMemberChange("ROW_ID", mRowId, rowId, false);
		mRowId = rowId;
	}

    @ColumnMethod
	public void setTableName(String tableName) {
		handleNullAndMemberChange("TABLE_NAME", mTableName, tableName, false);
		mTableName = tableName;
	}

    @ColumnMethod
	public void setValue(String value) {
		handleNullAndMemberChange("VALUE", mValue, value, false);
		mValue = value;
	}

    /**
     * Parallel to COLUMNS and to the column order of SELECT: nine entries, where entry n is the
     * type read for column n, ending with REVISION as LONG.
     */
    public static final Connection.DBType[] RETURN_TYPES = {Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.DATETIME, Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.LONG };

    public static final List<String> COLUMNS = Arrays.asList("AUDIT_TRAIL_ID", "ACTION", "AUDIT_DATE", "COLUMN_NAME", "ENTITY_NAME", "ROW_ID", "TABLE_NAME", "VALUE", "REVISION");

    public static final String SELECT = "select AUDIT_TRAIL.AUDIT_TRAIL_ID, AUDIT_TRAIL.ACTION, AUDIT_TRAIL.AUDIT_DATE, AUDIT_TRAIL.COLUMN_NAME, AUDIT_TRAIL.ENTITY_NAME, AUDIT_TRAIL.ROW_ID, AUDIT_TRAIL.TABLE_NAME, AUDIT_TRAIL.VALUE, AUDIT_TRAIL.REVISION ";

    public static final String FROM = " from $px$AUDIT_TRAIL AUDIT_TRAIL ";

    public static final String SELECT_SQL = SELECT + FROM;

    /**
     * The primary key is the first bind position here, matching the list that getBindVariables
     * builds for a bean that has no key yet.
     */
    private static final StatementDefinition.OptimisticStmtDefinition INSERT_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME, "insert into $px$AUDIT_TRAIL(AUDIT_TRAIL_ID, ACTION, AUDIT_DATE, COLUMN_NAME, ENTITY_NAME, ROW_ID, TABLE_NAME, VALUE) values (?, ?, ?, ?, ?, ?, ?, ?)", new Connection.DBType[]{Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.DATETIME, Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.STRING});

    /**
     * Here the primary key is the last bind position, for the where clause, matching the list that
     * getBindVariables builds for a bean that already has a key.
     */
    private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME, "update $px$AUDIT_TRAIL set ACTION = ?, AUDIT_DATE = ?, COLUMN_NAME = ?, ENTITY_NAME = ?, ROW_ID = ?, TABLE_NAME = ?, VALUE = ? where AUDIT_TRAIL_ID = ?", new Connection.DBType[]{Connection.DBType.STRING, Connection.DBType.DATETIME, Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.LONG});

    private static final StatementDefinition.OptimisticStmtDefinition DELETE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME, "delete from $px$AUDIT_TRAIL where AUDIT_TRAIL_ID = ?", new Connection.DBType[]{Connection.DBType.LONG});

    /**
     * Validation runs before getBindVariables, so a bean that fails validation throws before any
     * sequence value is fetched or a key is assigned.
     */
    private StatementDefinition.Revision persist(StatementDefinition.OptimisticStmtDefinition def, StatementDefinition.Revision rev) throws Database.DBException  {
        validate();
        return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
    }

    @Override
    protected StatementDefinition.Revision persistInsert() throws Database.DBException {
        // No revision exists yet for a new row, so null is passed to executeOptimisticDML.
        return persist(INSERT_DEF, null);
    }

    @Override
    protected StatementDefinition.Revision persistUpdate() throws Database.DBException {
        return persist(UPDATE_DEF, getRevision());
    }

    @Override
    protected void persistDelete(boolean cascadeDelete) throws Database.DBException {
        // Only the primary key is bound; the current revision goes with it to
        // executeOptimisticDML, as on update.
        ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
    }

   /**
    * Built on the first readLock call and then kept for all beans, because the lock SQL depends on
    * the database returned by the ThreadContext.
    */
   private static StatementDefinition.ReadStmtDefinition sReadLockDef;

    public void readLock() throws Database.DBException {
        if (sReadLockDef == null) {
            sReadLockDef = new StatementDefinition.ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where AUDIT_TRAIL_ID = ? and REVISION = ?"), Connection.DBType.LONG, Connection.DBType.LONG);
        }
        // Selects the row by key and by the revision this bean holds; if another write has changed
        // the revision, or the row is gone, nothing matches.
        List<AuditTrailBean> jobRows = getAuditTrailBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
        if (jobRows.isEmpty()) {
            // The message shows the SQL with its values filled in, which makes the missing key and
            // revision visible.
            throw new Database.NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
        }
    }



     /**
      * Has no bind types and no where clause, so it reads the whole table.
      */
     private static final StatementDefinition.ReadStmtDefinition GET_AUDIT_TRAIL = new StatementDefinition.ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

    public static List<AuditTrailBean> getAllAuditTrailBeanRows(SortOption... sort) throws Database.DBException {
        // The base definition and the sort options go to transformReadDef; the query it returns
        // runs with no bind variables.
        return getAuditTrailBeanRows(transformReadDef(GET_AUDIT_TRAIL, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
    }

    public static List<AuditTrailBean> getAuditTrailBeanRows(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws Database.DBException  {
        List<AuditTrailBean> retVal = new ArrayList<AuditTrailBean>();
        // The query results arrive as a list that is walked in order; an empty result gives an
        // empty list, not null.
        List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
        for (Connection.Row row : rows) {
            retVal.add(transformReadRow(row));
        }
        return retVal;
    }

    /**
     * Runs the statement and then ensures only one row was returned. Otherwise throws an exception
     */
     public static AuditTrailBean getSingleAuditTrailBean(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws Database.DBException  {
         // Rows come back through getSingleRow, and the check on the row count happens in that
         // method.
         Connection.Row row =  ThreadContext.get().getSingleRow(stmt, bindVars);
        return transformReadRow(row);
    }

    public static final AuditTrailBean transformReadRow(Connection.Row row) {
        AuditTrailBean auditTrailBean = new AuditTrailBean();
        auditTrailBean.setPrimaryKeyId(row.getLong("AUDIT_TRAIL_ID"));
        // A null ACTION stays null; any other stored value must equal a constant name exactly, or
        // valueOfAction throws.
        auditTrailBean.setAction(row.getString("ACTION") == null? null : Action.valueOfAction(row.getString("ACTION")));
        auditTrailBean.setAuditDate(row.getDateTime("AUDIT_DATE"));
        auditTrailBean.setColumnName(row.getString("COLUMN_NAME"));
        auditTrailBean.setEntityName(row.getString("ENTITY_NAME"));
        auditTrailBean.setRowId(row.getLong("ROW_ID"));
        auditTrailBean.setTableName(row.getString("TABLE_NAME"));
        auditTrailBean.setValue(row.getString("VALUE"));
        // The revision is rebuilt from the REVISION column, which is selected last in SELECT.
        auditTrailBean.setRevision(new StatementDefinition.Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
        // The setters above went through handleNullAndMemberChange. These clears reset the
        // inherited tracking state, and with mIsBeanChanged false the freshly read bean starts out
        // as unchanged.
        auditTrailBean.mAuditItems.clear();
        auditTrailBean.mOldVals.clear();
        auditTrailBean.mExplicitNullFields.clear();
        auditTrailBean.mIsBeanChanged = false;
        return auditTrailBean;
    }


	private static final StatementDefinition.ReadStmtDefinition GET_AUDIT_TRAIL_BY_PK = new StatementDefinition.ReadStmtDefinition(SELECT_SQL + " where AUDIT_TRAIL_ID = ?", new Connection.DBType[]{Connection.DBType.LONG}, RETURN_TYPES, COLUMNS);

	public static AuditTrailBean getAuditTrailBeanByPrimaryKey(Long primaryKeyId) throws Database.DBException
	{
        return transformReadRow(ThreadContext.get().getSingleRow(GET_AUDIT_TRAIL_BY_PK, primaryKeyId));
	}

	public static AuditTrailBean getAuditTrailBeanByPrimaryKeyAndRevision(Long primaryKeyId, StatementDefinition.Revision revision) throws Database.DBException
	{
		AuditTrailBean auditTrailBean = getAuditTrailBeanByPrimaryKey(primaryKeyId);
		// The bean is loaded by key first and then checked with verifyRevision against the
		// revision the caller passed in.
		auditTrailBean.verifyRevision(revision);
		return auditTrailBean;
	}

	private static final StatementDefinition.ReadStmtDefinition GET_AUDIT_TRAIL_BY_TABLE_NAME_AND_COLUMN_NAME = new StatementDefinition.ReadStmtDefinition(SELECT_SQL + " where TABLE_NAME = ? and COLUMN_NAME = ? ", new Connection.DBType[]{Connection.DBType.STRING, Connection.DBType.STRING}, RETURN_TYPES, COLUMNS);

	public static List<AuditTrailBean> getAuditTrailBeanRowsByTableNameAndColumnName(String tableName, String columnName, SortOption... sort) throws Database.DBException
	{
		// The table name and column name are bound in that order, to match the two placeholders of
		// the where clause.
		return getAuditTrailBeanRows(transformReadDef(GET_AUDIT_TRAIL_BY_TABLE_NAME_AND_COLUMN_NAME, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), tableName, columnName);
	}

	private static final StatementDefinition.ReadStmtDefinition GET_AUDIT_TRAIL_BY_TABLE_NAME_AND_ROW_ID = new StatementDefinition.ReadStmtDefinition(SELECT_SQL + " where TABLE_NAME = ? and ROW_ID = ? ", new Connection.DBType[]{Connection.DBType.STRING, Connection.DBType.LONG}, RETURN_TYPES, COLUMNS);

	public static List<AuditTrailBean> getAuditTrailBeanRowsByTableNameAndRowId(String tableName, Long rowId, SortOption... sort) throws Database.DBException
	{
		// The bind order is table name, then row id, which matches the STRING then LONG types of
		// the definition.
		return getAuditTrailBeanRows(transformReadDef(GET_AUDIT_TRAIL_BY_TABLE_NAME_AND_ROW_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), tableName, rowId);
	}

    public void validate() throws Database.CollectionException {
        // Every rule is checked and every failure collected, so one call reports all problems. For
        // example, a null Action together with a 60 character ColumnName gives two exceptions in a
        // single CollectionException.
        List<Exception> exceptions = new ArrayList<Exception>();
        if (getAction() == null) exceptions.add(new Database.DBException("Action does not allow nulls." ));
        if (getAuditDate() == null) exceptions.add(new Database.DBException("AuditDate does not allow nulls." ));
        if (getColumnName() == null) exceptions.add(new Database.DBException("ColumnName does not allow nulls." ));
        if (getColumnName() != null && getColumnName().length() > 50) exceptions.add(new Database.DBException("Length of " + getColumnName().length() + " on ColumnName is greater than the allowed length of 50." ));
        if (getEntityName() == null) exceptions.add(new Database.DBException("EntityName does not allow nulls." ));
        if (getEntityName() != null && getEntityName().length() > 50) exceptions.add(new Database.DBException("Length of " + getEntityName().length() + " on EntityName is greater than the allowed length of 50." ));
        if (getRowId() == null) exceptions.add(new Database.DBException("RowId does not allow nulls." ));
        // The check counts the characters of toString, so a minus sign counts too. 12345678901 has
        // 11 characters and fails, and so does -1234567890.
        if (getRowId() != null && getRowId().toString().length() > 10) exceptions.add(new Database.DBException("Length of " + getRowId().toString().length() + " on RowId is greater than the allowed scale of 10." ));
        if (getTableName() == null) exceptions.add(new Database.DBException("TableName does not allow nulls." ));
        if (getTableName() != null && getTableName().length() > 50) exceptions.add(new Database.DBException("Length of " + getTableName().length() + " on TableName is greater than the allowed length of 50." ));
        // Value is the only field here that may be null; it is only checked for length.
        if (getValue() != null && getValue().length() > 255) exceptions.add(new Database.DBException("Length of " + getValue().length() + " on Value is greater than the allowed length of 255." ));
        if (!exceptions.isEmpty()) {
            throw new Database.CollectionException(exceptions, "Validation of the bean AUDIT_TRAIL failed." );
        }
    }

    private Object[] getBindVariables() throws Database.DBException {
        // The list has the seven column values in the order the INSERT and UPDATE placeholders
        // use; it must stay modifiable because the key is added to it below.
        List<Object> bindVariables = ArrayUtil.asModifiableList(getAction(), getAuditDate(), getColumnName(), getEntityName(), getRowId(), getTableName(), getValue());
        if (getPrimaryKeyId() == null) {
            // Assigning the key here is a side effect, so a later call on the same bean takes the
            // else branch.
            setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence("AUDIT_TRAIL"));
            // New bean: the result is [id, action, date, column, entity, rowId, table, value],
            // matching INSERT_DEF. A bean that has a key gets the id appended instead, matching
            // UPDATE_DEF.
            bindVariables.add(0, getPrimaryKeyId());
        } else {
            bindVariables.add(getPrimaryKeyId());
        }
        return bindVariables.toArray();
    }

    /**
     * Compares the primary key and the seven column fields with objsEquals; the revision is not
     * part of the comparison.
     */
    protected boolean memberEquals(AuditTrailBean auditTrailBean) {
        return
                LangUtil.objsEquals(getPrimaryKeyId(), auditTrailBean.getPrimaryKeyId()) &&
                LangUtil.objsEquals(getAction(), auditTrailBean.getAction()) &&
                LangUtil.objsEquals(getAuditDate(), auditTrailBean.getAuditDate()) &&
                LangUtil.objsEquals(getColumnName(), auditTrailBean.getColumnName()) &&
                LangUtil.objsEquals(getEntityName(), auditTrailBean.getEntityName()) &&
                LangUtil.objsEquals(getRowId(), auditTrailBean.getRowId()) &&
                LangUtil.objsEquals(getTableName(), auditTrailBean.getTableName()) &&
                LangUtil.objsEquals(getValue(), auditTrailBean.getValue());
    }

    public Map<String, Object> toMap(boolean includeChildren) throws Database.DBException {
        // A LinkedHashMap keeps the keys in insertion order: the type marker first, then the key
        // and revision, then the fields, each prefixed with "AuditTrailBean.".
        Map<String, Object> retVal = new LinkedHashMap<String, Object>();
        retVal.put("com.renvilia.bean.type", "com.renvilia.jdk.AuditTrailBean");
        retVal.put("AuditTrailBean.PrimaryKeyId", getPrimaryKeyId());
        retVal.put("AuditTrailBean.Revision", getRevision());
		retVal.put("AuditTrailBean.Action", getAction());
		retVal.put("AuditTrailBean.AuditDate", getAuditDate());
		retVal.put("AuditTrailBean.ColumnName", getColumnName());
		retVal.put("AuditTrailBean.EntityName", getEntityName());
		retVal.put("AuditTrailBean.RowId", getRowId());
		retVal.put("AuditTrailBean.TableName", getTableName());
		retVal.put("AuditTrailBean.Value", getValue());
        return retVal;
    }
}
