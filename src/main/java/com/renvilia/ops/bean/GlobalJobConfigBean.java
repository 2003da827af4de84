package com.renvilia.ops.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Direction;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Statements are written against TOKENIZED_TABLE_NAME, while revisions, sequences and statement
 * definitions are keyed by RAW_TABLE_NAME.
 */
@AbstractBean.TableName(GlobalJobConfigBean.RAW_TABLE_NAME)
public class GlobalJobConfigBean extends AbstractBean<GlobalJobConfigBean> {
    // General Information
    public static final String RAW_TABLE_NAME = "GLOBAL_JOB_CONFIG";
    public static final String TOKENIZED_TABLE_NAME = "$px$" + RAW_TABLE_NAME;
    // Enum of columns that can be used for sorting.
    public static enum Columns {
        /**
         * Sizes match the limits checked in validate: 50, 255 and 65535 characters.
         */
        GLOBAL_JOB_CONFIG_ID(10), PARAMETER_NAME(50), PARAMETER_TYPE(255), VALUE(65535);
        private Integer mSize;
        public Integer getSize() { return mSize; }
        Columns(Integer pSize) { mSize = pSize; }
        public SortOption asc() { return new SortOption(this, Direction.ASC, false); }
        public SortOption desc() { return new SortOption(this, Direction.DESC, false); }
        public SortOption ascCI() { return new SortOption(this, Direction.ASC, true); }
        public SortOption descCI() { return new SortOption(this, Direction.DESC, true); }
    }
    public static class SortOption extends AbstractSort {
        private SortOption(Columns pColumn, Direction pDirection, boolean pCaseInsensitive) { super(pColumn.name(), pDirection, pCaseInsensitive); }
    }

        // Member Variable Declarations
        private String mParameterName;
        private String mParameterType;
        private String mValue;

        // Column Getters

        @ColumnMethod
        public String getParameterName() { return mParameterName; }
        @ColumnMethod
        public String getParameterType() { return mParameterType; }
        @ColumnMethod
        public String getValue() { return mValue; }


        // Column Setters

        @ColumnMethod
        public void setParameterName(String pParameterName) {
            handleNullAndMemberChange("PARAMETER_NAME", mParameterName, pParameterName, false);
            mParameterName = pParameterName;
        }
        @ColumnMethod
        public void setParameterType(String pParameterType) {
            handleNullAndMemberChange("PARAMETER_TYPE", mParameterType, pParameterType, false);
            mParameterType = pParameterType;
        }
        @ColumnMethod
        public void setValue(String pValue) {
            handleNullAndMemberChange("VALUE", mValue, pValue, false);
            mValue = pValue;
        }

        // Statement Objects

        // The type of each column returned by our select query. The order in this array MUST match the order in the COLUMNS list and the
        // order in our select query.
        public static final Connection.DBType[] RETURN_TYPES = new Connection.DBType[] {Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.CLOB, Connection.DBType.LONG};
        // The list of all columns in our table. The order in this array MUST match the order in RETURN_TYPES and the order in our select query.
        public static final List<String> COLUMNS = Arrays.asList("GLOBAL_JOB_CONFIG_ID", "PARAMETER_NAME", "PARAMETER_TYPE", "VALUE", "REVISION");

        // Statement Definitions

        private static final StatementDefinition.OptimisticStmtDefinition INSERT_DEF = new StatementDefinition.OptimisticStmtDefinition(
                GlobalJobConfigBean.RAW_TABLE_NAME,
                "insert into " + GlobalJobConfigBean.TOKENIZED_TABLE_NAME + "(GLOBAL_JOB_CONFIG_ID, "
                    + "PARAMETER_NAME, "
                    + "PARAMETER_TYPE, "
                    + "VALUE) values (?, ?, ?, ?)",
                new Connection.DBType[] {Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.CLOB}
        );
        private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DEF = new StatementDefinition.OptimisticStmtDefinition(
                GlobalJobConfigBean.RAW_TABLE_NAME,
                "update " + GlobalJobConfigBean.TOKENIZED_TABLE_NAME + " set PARAMETER_NAME = ?, PARAMETER_TYPE = ?, VALUE = ? where GLOBAL_JOB_CONFIG_ID = ?",
                new Connection.DBType[] {Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.CLOB, Connection.DBType.LONG}
        );
        private static final StatementDefinition.OptimisticStmtDefinition DELETE_DEF = new StatementDefinition.OptimisticStmtDefinition(
                GlobalJobConfigBean.RAW_TABLE_NAME,
                "delete from " + GlobalJobConfigBean.TOKENIZED_TABLE_NAME + " where GLOBAL_JOB_CONFIG_ID = ?",
                new Connection.DBType[] {Connection.DBType.LONG}
        );
        private static StatementDefinition.ReadStmtDefinition sReadLockDef;

        /**
         * Validation runs before getBindVariables, so a bean that fails validation never draws a
         * sequence value or gets a primary key assigned.
         */
        private StatementDefinition.Revision persist(StatementDefinition.OptimisticStmtDefinition pDef, StatementDefinition.Revision pRev) throws Database.DBException {
            validate();
            return ThreadContext.get().executeOptimisticDML(pDef, pRev, getBindVariables());
        }


        @Override
        protected StatementDefinition.Revision persistInsert() throws Database.DBException { return persist(INSERT_DEF, null); }
        @Override
        protected StatementDefinition.Revision persistUpdate() throws Database.DBException { return persist(UPDATE_DEF, getRevision()); }
        @Override
        protected void persistDelete(boolean cascadeDelete) throws Database.DBException {
            // Only the primary key is bound; the revision is passed separately for the optimistic
            // check.
            ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
        }

        public void readLock() throws Database.DBException {
            // The lock SQL comes from the current database's getRowLockSQL, so it is built on
            // first use and then cached for every later call in the class.
            if (sReadLockDef == null) {
                sReadLockDef = new StatementDefinition.ReadStmtDefinition(
                        ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where GLOBAL_JOB_CONFIG_ID = ? and REVISION = ?"),
                        new Connection.DBType[] {Connection.DBType.LONG, Connection.DBType.LONG}
                );
            }
            // Binds are primary key then revision, matching the where clause above.
            List<GlobalJobConfigBean> jobRows = getGlobalJobConfigBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
            // No row means the row was deleted or its revision has moved on since this bean was
            // read.
            if (jobRows.isEmpty()) {
                throw new Database.NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
            }
        }

        /**
         * Columns are qualified with the alias GLOBAL_JOB_CONFIG that FROM gives the tokenized
         * table, and their order must stay in step with RETURN_TYPES and COLUMNS.
         */
        public static final String SELECT =
            "select GLOBAL_JOB_CONFIG.GLOBAL_JOB_CONFIG_ID, GLOBAL_JOB_CONFIG.PARAMETER_NAME, GLOBAL_JOB_CONFIG.PARAMETER_TYPE, GLOBAL_JOB_CONFIG.VALUE, GLOBAL_JOB_CONFIG.REVISION ";

        public static final String FROM =
                " from " + GlobalJobConfigBean.TOKENIZED_TABLE_NAME + " GLOBAL_JOB_CONFIG ";
        public static final String SELECT_SQL =
            SELECT +
            FROM;

        // The SQL for the primary select method. This is our full select SQL, but optional sort args are appended to the end, if passed.
        private static final StatementDefinition.ReadStmtDefinition GET_GLOBAL_JOB_CONFIG = new StatementDefinition.ReadStmtDefinition(
            SELECT_SQL,
            null,
            RETURN_TYPES,
            COLUMNS
        );

        /** Returns all rows from the table, optionally sorted. */
        public static List<GlobalJobConfigBean> getAllGlobalJobConfigBeanRows(SortOption... pSort) throws Database.DBException {
            // Sort options come only from the Columns enum, since SortOption's constructor is
            // private.
            return getGlobalJobConfigBeanRows(transformReadDef(GET_GLOBAL_JOB_CONFIG, ThreadContext.get().getDatabase(), GlobalJobConfigBean.RAW_TABLE_NAME, pSort));
        }

        /**
         * Returns GlobalJobConfigBean rows in the table based on the SQL passed.  Generally this method is called by
         * getAll methods or by select reads based on non-pk columns.
         * @throws DBException if we encounter a SQL error
         */
        public static List<GlobalJobConfigBean> getGlobalJobConfigBeanRows(StatementDefinition.ReadStmtDefinition pStmt, Object... pBindVars) throws Database.DBException {
            List<GlobalJobConfigBean> retVal = new ArrayList<GlobalJobConfigBean>();
            List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(pStmt, pBindVars);
            for(Connection.Row row: rows) {
                retVal.add(transformReadRow(row));
            }
            return retVal;
        }

    /**
     * Returns a single GlobalJobConfigBean from the table, based on the SQL passed.  Generally this method is called by
     * bean select reads based on non-pk columns.
     * @throws DBException if we encounter a SQL error.
     */
    public static GlobalJobConfigBean getSingleGlobalJobConfigBean(StatementDefinition.ReadStmtDefinition pStmt, Object... pBindVars) throws Database.DBException {
        Connection.Row row = ThreadContext.get().getSingleRow(pStmt, pBindVars);
        return transformReadRow(row);
    }

        // Row Related Methods
        /** Transforms a row from the database into an object of this class. */
        public static final GlobalJobConfigBean transformReadRow(Connection.Row pRow) {
            GlobalJobConfigBean globalJobConfigBean = new GlobalJobConfigBean();
            globalJobConfigBean.setPrimaryKeyId(pRow.getLong("GLOBAL_JOB_CONFIG_ID"));
            globalJobConfigBean.setParameterName(pRow.getString("PARAMETER_NAME"));
            globalJobConfigBean.setParameterType(pRow.getString("PARAMETER_TYPE"));
            globalJobConfigBean.setValue(pRow.getString("VALUE"));
            // The revision read here is what persistUpdate, persistDelete and readLock later pass
            // back for the optimistic check.
            globalJobConfigBean.setRevision(new StatementDefinition.Revision(GlobalJobConfigBean.RAW_TABLE_NAME, pRow.getLong("REVISION")));
            // The setters above go through handleNullAndMemberChange, so these are cleared
            // afterwards to leave a freshly loaded bean with no recorded changes or old values.
            globalJobConfigBean.mAuditItems.clear();
            globalJobConfigBean.mOldVals.clear();
            globalJobConfigBean.mExplicitNullFields.clear();
            globalJobConfigBean.mIsBeanChanged = false;
            
            return globalJobConfigBean;
        }

        // Select Member Methods

        private static final StatementDefinition.ReadStmtDefinition GET_GLOBAL_JOB_CONFIG_BY_PK = new StatementDefinition.ReadStmtDefinition(
            SELECT_SQL + " where GLOBAL_JOB_CONFIG_ID = ?",
            new Connection.DBType[] {Connection.DBType.LONG},
            RETURN_TYPES,
            COLUMNS
        );

    public static GlobalJobConfigBean getGlobalJobConfigBeanByPrimaryKey(Long pPrimaryKeyId) throws Database.DBException {
        return transformReadRow(ThreadContext.get().getSingleRow(GET_GLOBAL_JOB_CONFIG_BY_PK, pPrimaryKeyId));
    }

    /**
     * Returns a GlobalJobConfigBean from the table based on the primary key passed.
     * Verifies that the revision matches.
     * @throws DBException if we encounter a SQL error.
     */
    public static GlobalJobConfigBean getGlobalJobConfigBeanByPrimaryKeyAndRevision(Long pPrimaryKeyId, StatementDefinition.Revision pRevision) throws Database.DBException {
        GlobalJobConfigBean globalJobConfigBean = getGlobalJobConfigBeanByPrimaryKey(pPrimaryKeyId);
        // The row is read first and then checked against the expected revision.
        globalJobConfigBean.verifyRevision(pRevision);
        return globalJobConfigBean;
    }


        // Other Methods

        @Override
        public void validate() throws Database.CollectionException {
            // All violations are collected so one CollectionException reports every failing field
            // at once.
            List<Exception> exceptions = new ArrayList<Exception>();

            // enforce not null
            if (getParameterName() == null) { exceptions.add(new Database.DBException("ParameterName does not allow nulls.")); }
            // enforce varchar length
            if (getParameterName() != null && getParameterName().length() > 50) { exceptions.add(new Database.DBException("Length of " + getParameterName().length() + " on ParameterName is greater than the allowed length of 50.")); }
            // enforce not null
            if (getParameterType() == null) { exceptions.add(new Database.DBException("ParameterType does not allow nulls.")); }
            // enforce varchar length
            if (getParameterType() != null && getParameterType().length() > 255) { exceptions.add(new Database.DBException("Length of " + getParameterType().length() + " on ParameterType is greater than the allowed length of 255.")); }
            // enforce not null
            if (getValue() == null) { exceptions.add(new Database.DBException("Value does not allow nulls.")); }
            // enforce clob length
            if (getValue() != null && getValue().length() > 65535) { exceptions.add(new Database.DBException("Length of " + getValue().length() + " on Value is greater than the allowed length of 65535.")); }

            if (!exceptions.isEmpty()) {
                throw new Database.CollectionException(exceptions, "Validation of the bean GLOBAL_JOB_CONFIG failed.");
            }
        }

        /**
         * Bind order must match the statement: for INSERT_DEF the new id comes first, for
         * UPDATE_DEF and its trailing WHERE clause the id comes last. An insert therefore relies
         * on the primary key still being null here; an id already set would be placed last and not
         * line up with INSERT_DEF's columns.
         */
        private Object[] getBindVariables() throws Database.DBException {
            List<Object> bindVariables = ArrayUtil.asModifiableList(getParameterName(), getParameterType(), getValue());
            if (getPrimaryKeyId() == null) {
                // Side effect: the bean keeps this sequence value as its primary key from this
                // point on, before the statement itself runs.
                setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(GlobalJobConfigBean.RAW_TABLE_NAME));
                // pk bindvar should be at the front of the list
                bindVariables.add(0, getPrimaryKeyId());
            } else {
                // pk bindvar should be last
                bindVariables.add(getPrimaryKeyId());
            }
            return bindVariables.toArray();
        }

        /**
         * Compares the member fields of this and the given pGlobalJobConfigBean for equality.
         * WARNING: This should not be used as a replacement for equals, unless
         * you really know what you're doing!
         */
        @Override
        protected boolean memberEquals(GlobalJobConfigBean pGlobalJobConfigBean) {
            // Revision is left out, so two beans with the same data but different revisions
            // compare equal here.
            return (
                LangUtil.objsEquals(this.getPrimaryKeyId(), pGlobalJobConfigBean.getPrimaryKeyId()) &&
                LangUtil.objsEquals(this.getParameterName(), pGlobalJobConfigBean.getParameterName()) &&
                LangUtil.objsEquals(this.getParameterType(), pGlobalJobConfigBean.getParameterType()) &&
                LangUtil.objsEquals(this.getValue(), pGlobalJobConfigBean.getValue()) &&
                true
            );
        }
        /**
         * Converts the object into a map with standard primitive or common types.
         * @param pIncludeChildren Whether or not to include sub-beans in the map.
         */
        @Override
        public Map<String, Object> toMap(boolean pIncludeChildren) throws Database.DBException {
            // LinkedHashMap keeps the keys in the order they are put. This bean has no sub-beans,
            // so pIncludeChildren changes nothing.
            Map<String, Object> retVal = new LinkedHashMap<String, Object>();
            retVal.put("com.renvilia.bean.type", "com.renvilia.ops.GlobalJobConfigBean");
            retVal.put("GlobalJobConfigBean.PrimaryKeyId", getPrimaryKeyId());
            retVal.put("GlobalJobConfigBean.Revision", getRevision());
            retVal.put("GlobalJobConfigBean.ParameterName", getParameterName());
            retVal.put("GlobalJobConfigBean.ParameterType", getParameterType());
            retVal.put("GlobalJobConfigBean.Value", getValue());
            return retVal;
        }
}
