/*
 * Maps rows of the JOB_HISTORY_CHAIN table to beans that link one job history to one job chain.
 * Static queries select by primary key, by parent, by the unique history-and-chain pair or by
 * history and trigger flag; instance methods insert, update, delete and row-lock through the
 * current ThreadContext. Every read ends in transformReadRow, which fills a new bean through its
 * setters and then clears the change tracking those setters recorded. Every insert or update goes
 * through persist: changed parent beans are saved first, then the bean is validated, then it is
 * bound by getBindVariables, which draws a sequence key on first insert. Each foreign key is held
 * either as a plain id or as a parent bean, and setting one form clears the other.
 */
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

@AbstractBean.TableName(JobHistoryChainBean.RAW_TABLE_NAME)
public class JobHistoryChainBean extends AbstractBean<JobHistoryChainBean> {

    /**
     * The raw name is used for the table annotation, sort transforms, sequence lookup, revisions
     * and messages, while SQL text uses the tokenized form below.
     */
    public static final String RAW_TABLE_NAME = "JOB_HISTORY_CHAIN";
    public static final String TOKENIZED_TABLE_NAME = "$px$JOB_HISTORY_CHAIN";

    // normal non-key, non-version member variables
    private String mChainDetail;
    private Boolean mChainTrigger;
    /**
     * Read only while mJobChainBeanByJobChainId is null; once a parent bean is set, getJobChainId
     * reports that bean's key instead.
     */
    private Long mJobChainId;
    private Long mJobHistoryId;

    // _____________________________________________________________________
    // foreign keys

    private JobChainBean mJobChainBeanByJobChainId;
    /**
     * When set, this parent is saved by handleParents before this bean, and its key replaces
     * mJobHistoryId.
     */
    private JobHistoryBean mJobHistoryBeanByJobHistoryId;

    // _____________________________________________________________________
    // select statement

    public static final String SELECT = "select JOB_HISTORY_CHAIN.JOB_HISTORY_CHAIN_ID, JOB_HISTORY_CHAIN.CHAIN_DETAIL, JOB_HISTORY_CHAIN.CHAIN_TRIGGER, JOB_HISTORY_CHAIN.JOB_CHAIN_ID, JOB_HISTORY_CHAIN.JOB_HISTORY_ID, JOB_HISTORY_CHAIN.REVISION ";
    /**
     * The tokenized table is aliased back to JOB_HISTORY_CHAIN so the qualified column names in
     * SELECT resolve; readLock passes SELECT and FROM separately to the database's row-lock
     * builder.
     */
    public static final String FROM = " from $px$JOB_HISTORY_CHAIN JOB_HISTORY_CHAIN ";
    public static final String SELECT_SQL = SELECT + FROM; // select + from

    /**
     * the table's columns with their length or scale
     */
    public enum Columns {
        /**
         * The size is a character length for strings and a digit scale for numbers; the boolean
         * column has none, so it is null.
         */
        CHAIN_DETAIL(255),
        CHAIN_TRIGGER(null),
        JOB_CHAIN_ID(10),
        JOB_HISTORY_CHAIN_ID(10),
        JOB_HISTORY_ID(10),
        ;

        private Integer mSize; // length or scale

        public Integer getSize() {
            return mSize;
        }

        Columns(Integer size) {
            mSize = size;
        }

        /**
         * Each sort option carries the constant's name as the column, so only columns listed here
         * can be sorted on; the CI variants ask for case-insensitive ordering.
         */
        public SortOption asc() {
            return new SortOption(this, Direction.ASC, false);
        }

        public SortOption desc() {
            return new SortOption(this, Direction.DESC, false);
        }

        public SortOption ascCI() {
            return new SortOption(this, Direction.ASC, true);
        }

        public SortOption descCI() {
            return new SortOption(this, Direction.DESC, true);
        }
    }

    /**
     * A sort option for {@link JobHistoryChainBean#getAllJobHistoryChainBeanRows(SortOption...)} et al, based on the various columns
     */
    public static class SortOption extends AbstractSort {
        /**
         * Private, so sort options can only be obtained from the Columns methods.
         */
        private SortOption(JobHistoryChainBean.Columns col, Direction dir, boolean caseInsensitive) {
            super(col.name(), dir, caseInsensitive);
        }
    }

    @ColumnMethod
    public String getChainDetail() {
        return mChainDetail;
    }

    @ColumnMethod
    public Boolean getChainTrigger() {
        return mChainTrigger;
    }

    /**
     * Preferring the parent bean's key means that, after handleParents saves a new parent, this
     * getter returns the key it was just given.
     */
    @ColumnMethod
    public Long getJobChainId() {
        if (mJobChainBeanByJobChainId == null) {
            return mJobChainId;
        } else {
            return mJobChainBeanByJobChainId.getPrimaryKeyId();
        }
    }

    @ColumnMethod
    public Long getJobHistoryId() {
        if (mJobHistoryBeanByJobHistoryId == null) {
            return mJobHistoryId;
        } else {
            return mJobHistoryBeanByJobHistoryId.getPrimaryKeyId();
        }
    }

    @ColumnMethod
    public void setChainDetail(String chainDetail) {
        // Called before the assignment so the change handler still sees the old value in the
        // field.
        handleNullAndMemberChange(Columns.CHAIN_DETAIL.name(), mChainDetail, chainDetail, false);
        mChainDetail = chainDetail;
    }

    @ColumnMethod
    public void setChainTrigger(Boolean chainTrigger) {
        handleNullAndMemberChange(Columns.CHAIN_TRIGGER.name(), mChainTrigger, chainTrigger, false);
        mChainTrigger = chainTrigger;
    }

    /**
     * This method will null out any currently referenced {@link JobChainBean} object.
     */

    @ColumnMethod
    public void setJobChainId(Long jobChainId) {
        // Clearing the bean reference afterwards makes getJobChainId return this plain id rather
        // than a stale parent key.
        handleNullAndMemberChange(Columns.JOB_CHAIN_ID.name(), mJobChainId, jobChainId, false);
        mJobChainId = jobChainId;
        mJobChainBeanByJobChainId = null;
    }
    /**
     * This method will null out any currently referenced {@link JobHistoryBean} object.
     */

    @ColumnMethod
    public void setJobHistoryId(Long jobHistoryId) {
        handleNullAndMemberChange(Columns.JOB_HISTORY_ID.name(), mJobHistoryId, jobHistoryId, false);
        mJobHistoryId = jobHistoryId;
        mJobHistoryBeanByJobHistoryId = null;
    }

    // _____________________________________________________________________
    // DB artifacts

    public static final Connection.DBType[] RETURN_TYPES = {Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.BOOLEAN, Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG};
    /**
     * Position i here, in RETURN_TYPES and in the SELECT column list all describe the same column;
     * keep the three in the same order.
     */
    public static final List<String> COLUMNS = Arrays.asList("JOB_HISTORY_CHAIN_ID", "CHAIN_DETAIL", "CHAIN_TRIGGER", "JOB_CHAIN_ID", "JOB_HISTORY_ID", "REVISION");

    // _____________________________________________________________________
    // one/many to one methods for all fk columns

    private static final StatementDefinition.ReadStmtDefinition GET_JOB_HISTORY_CHAIN_ROWS_BY_JOB_HISTORY_ID = new StatementDefinition.ReadStmtDefinition(
            SELECT_SQL + " where JOB_HISTORY_ID = ?", new Connection.DBType[] {Connection.DBType.LONG}, RETURN_TYPES, COLUMNS);

    /**
     * The parent's key is read directly, so jobHistory must be non-null; transformReadDef applies
     * the sort options to the statement before it runs.
     */
    public static List<JobHistoryChainBean> getJobHistoryChainBeanRowsByJobHistory(JobHistoryBean jobHistory, JobHistoryChainBean.SortOption... sort) throws Database.DBException {
        return getJobHistoryChainBeanRows(transformReadDef(GET_JOB_HISTORY_CHAIN_ROWS_BY_JOB_HISTORY_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobHistory.getPrimaryKeyId());
    }

    /**
     * With no cached bean, each call runs a fresh lookup by id and does not store the result; with
     * neither a bean nor an id it returns null.
     */
    public JobHistoryBean getJobHistory() throws Database.DBException {
        if (mJobHistoryBeanByJobHistoryId == null && getJobHistoryId() != null) {
            return JobHistoryBean.getJobHistoryBeanByPrimaryKey(getJobHistoryId());
        } else {
            return mJobHistoryBeanByJobHistoryId;
        }
    }

    /**
     * Sets the parent bean and clears the plain JobHistoryId; a changed parent is persisted before this bean.
     *
     * @param jobHistoryBean the parent job history
     */
    public void setJobHistory(JobHistoryBean jobHistoryBean) {
        // The change is recorded under the JOB_HISTORY_ID column; nulling mJobHistoryId makes
        // getJobHistoryId follow the bean, whose key stays null until the parent is saved in
        // handleParents.
        handleNullAndMemberChange(Columns.JOB_HISTORY_ID.name(), mJobHistoryBeanByJobHistoryId, jobHistoryBean, false);
        mJobHistoryBeanByJobHistoryId = jobHistoryBean;
        mJobHistoryId = null;
    }

    // _____________________________________________________________________
    // one/many to one methods for all fk columns

    private static final StatementDefinition.ReadStmtDefinition GET_JOB_HISTORY_CHAIN_ROWS_BY_JOB_CHAIN_ID = new StatementDefinition.ReadStmtDefinition(
            SELECT_SQL + " where JOB_CHAIN_ID = ?", new Connection.DBType[] {Connection.DBType.LONG}, RETURN_TYPES, COLUMNS);

    /**
     * Same pattern as the job-history lookup, but bound to the chain's key; jobChain must be
     * non-null.
     */
    public static List<JobHistoryChainBean> getJobHistoryChainBeanRowsByJobChain(JobChainBean jobChain, JobHistoryChainBean.SortOption... sort) throws Database.DBException {
        return getJobHistoryChainBeanRows(transformReadDef(GET_JOB_HISTORY_CHAIN_ROWS_BY_JOB_CHAIN_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobChain.getPrimaryKeyId());
    }

    /**
     * Returns the set bean when present, otherwise loads by id on every call, or returns null when
     * no id is known.
     */
    public JobChainBean getJobChain() throws Database.DBException {
        if (mJobChainBeanByJobChainId == null && getJobChainId() != null) {
            return JobChainBean.getJobChainBeanByPrimaryKey(getJobChainId());
        } else {
            return mJobChainBeanByJobChainId;
        }
    }

    /**
     * Sets the parent bean and clears the plain JobChainId; a changed parent is persisted before this bean.
     *
     * @param jobChainBean the parent job chain
     */
    public void setJobChain(JobChainBean jobChainBean) {
        // Clearing mJobChainId means a later setJobChainId call is needed to switch back to a
        // plain id.
        handleNullAndMemberChange(Columns.JOB_CHAIN_ID.name(), mJobChainBeanByJobChainId, jobChainBean, false);
        mJobChainBeanByJobChainId = jobChainBean;
        mJobChainId = null;
    }

    // _____________________________________________________________________
    // persist & other data modifying methods

    private static final StatementDefinition.OptimisticStmtDefinition INSERT_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,
            "insert into " + TOKENIZED_TABLE_NAME
                    + "(JOB_HISTORY_CHAIN_ID, CHAIN_DETAIL, CHAIN_TRIGGER, JOB_CHAIN_ID, JOB_HISTORY_ID) values (?, ?, ?, ?, ?)",
            new Connection.DBType[]{Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.BOOLEAN, Connection.DBType.LONG, Connection.DBType.LONG});

    /**
     * The key is bound last here, which matches getBindVariables appending the key when the bean
     * already has one; the insert binds it first instead.
     */
    private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,
            "update " + TOKENIZED_TABLE_NAME
                    + " set CHAIN_DETAIL = ?, CHAIN_TRIGGER = ?, JOB_CHAIN_ID = ?, JOB_HISTORY_ID = ? where JOB_HISTORY_CHAIN_ID = ?",
            new Connection.DBType[]{Connection.DBType.STRING, Connection.DBType.BOOLEAN, Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG});

    /**
     * Binds only the key; the revision is passed separately to executeOptimisticDML for the
     * optimistic check.
     */
    private static final StatementDefinition.OptimisticStmtDefinition DELETE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,
            "delete from " + TOKENIZED_TABLE_NAME + " where JOB_HISTORY_CHAIN_ID = ?", new Connection.DBType[]{Connection.DBType.LONG});

    /**
     * Persists changed parents, validates this bean and runs the given insert or update definition.
     *
     * @param def The insert or update definition
     * @param rev The revision used for an update, or null if an insert
     */
    private StatementDefinition.Revision persist(StatementDefinition.OptimisticStmtDefinition def, StatementDefinition.Revision rev) throws Database.DBException {
        // Parents must be saved before validate, because an unsaved new parent has a null key and
        // would fail the foreign-id null checks.
        handleParents();
        validate();
        // getBindVariables also assigns a new primary key when none is set, so an insert gets its
        // key here.
        return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StatementDefinition.Revision persistInsert() throws Database.DBException {
        // A null revision marks this as an insert.
        return persist(INSERT_DEF, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StatementDefinition.Revision persistUpdate() throws Database.DBException {
        // The current revision goes along so the update only applies to the row version this bean
        // was read with.
        return persist(UPDATE_DEF, getRevision());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void persistDelete(boolean cascadeDelete) throws Database.DBException {
        // The bean's parents are not touched on delete; only this row's key and revision are used.
        ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
    }

    /**
     * Built on the first readLock call from the current database's row-lock SQL, then reused by
     * every later call.
     */
    private static StatementDefinition.ReadStmtDefinition sReadLockDef;

    public void readLock() throws Database.DBException {
        if (sReadLockDef == null) {
            sReadLockDef = new StatementDefinition.ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where JOB_HISTORY_CHAIN_ID = ? and REVISION = ?"), Connection.DBType.LONG, Connection.DBType.LONG);
        }
        // The lock query matches both key and revision, so an empty result means the row is gone
        // or was changed since this bean was read.
        List<JobHistoryChainBean> jobRows = getJobHistoryChainBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
        if (jobRows.isEmpty()) {
            // The message carries the lock SQL with the key and revision substituted, to show
            // exactly what failed to match.
            throw new Database.NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
        }
    }

    // _____________________________________________________________________
    // lookup methods

    private static final StatementDefinition.ReadStmtDefinition GET_JOB_HISTORY_CHAIN = new StatementDefinition.ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

    /**
     * The base statement has no where clause and a null bind-type array, so no bind values are
     * passed.
     */
    public static List<JobHistoryChainBean> getAllJobHistoryChainBeanRows(SortOption... sort) throws Database.DBException {
        return getJobHistoryChainBeanRows(transformReadDef(GET_JOB_HISTORY_CHAIN, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
    }

    /**
     * Runs the specified SQL, binding the values accordingly, executes it and returns the bean rows with the specified columns
     */
    public static List<JobHistoryChainBean> getJobHistoryChainBeanRows(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws Database.DBException {
        // Returns an empty list, not null, when the query matches no rows.
        List<JobHistoryChainBean> retVal = new ArrayList<JobHistoryChainBean>();
        // The rows are fully fetched before conversion, so each bean is built from an in-memory
        // row.
        List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
        for (Connection.Row row : rows) {
            retVal.add(transformReadRow(row));
        }
        return retVal;
    }

    /**
     * Return a single bean based on a read def
     */
    public static JobHistoryChainBean getSingleJobHistoryChainBean(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws Database.DBException {
        // Whatever getSingleRow returns is handed straight to transformReadRow.
        Connection.Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
        return transformReadRow(row);
    }

    /**
     * Transforms a single row into a bean, populating just this bean's local member variables,
     * but only named fields.
     */
    public static final JobHistoryChainBean transformReadRow(Connection.Row row) {
        // Fields are filled through the setters, so change tracking is reset at the end; the
        // foreign keys load as plain ids, never as parent beans.
        JobHistoryChainBean jobHistoryChainBean = new JobHistoryChainBean();
        // same order in select
        // 0 JobHistoryChainBean (primary key)
        jobHistoryChainBean.setPrimaryKeyId(row.getLong("JOB_HISTORY_CHAIN_ID"));

        // 1 String
        jobHistoryChainBean.setChainDetail(row.getString("CHAIN_DETAIL"));

        // 2 Boolean
        jobHistoryChainBean.setChainTrigger(row.getBoolean("CHAIN_TRIGGER"));

        // 3 Long
        jobHistoryChainBean.setJobChainId(row.getLong("JOB_CHAIN_ID"));

        // 4 Long
        jobHistoryChainBean.setJobHistoryId(row.getLong("JOB_HISTORY_ID"));

        // 5 Revision
        jobHistoryChainBean.setRevision(new StatementDefinition.Revision(RAW_TABLE_NAME, row.getLong("REVISION")));

        //All changes shall be considered done when we are just reading.
        jobHistoryChainBean.mAuditItems.clear();
        jobHistoryChainBean.mOldVals.clear();
        jobHistoryChainBean.mExplicitNullFields.clear();
        // With the flag false, a bean that was only read and is used as another bean's parent is
        // not saved again by that bean's handleParents.
        jobHistoryChainBean.mIsBeanChanged = false;

        return jobHistoryChainBean;
    }

    /**
     * Filters on the history and chain ids together, which this bean treats as a unique pair.
     */
    private static final StatementDefinition.ReadStmtDefinition GET_JOB_HISTORY_CHAIN_BY_JOB_HISTORY_ID_AND_JOB_CHAIN_ID = new StatementDefinition.ReadStmtDefinition(
            SELECT_SQL + " where JOB_HISTORY_ID = ? and JOB_CHAIN_ID = ? ", new Connection.DBType[]{Connection.DBType.LONG, Connection.DBType.LONG}, RETURN_TYPES, COLUMNS);

    /**
     * Return a single bean based on unique column(s)
     */
    public static JobHistoryChainBean getJobHistoryChainBeanByJobHistoryIdAndJobChainId(Long jobHistoryId, Long jobChainId) throws Database.DBException {
        return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_HISTORY_CHAIN_BY_JOB_HISTORY_ID_AND_JOB_CHAIN_ID, jobHistoryId, jobChainId));
    }

    private static final StatementDefinition.ReadStmtDefinition GET_JOB_HISTORY_CHAIN_BY_PK = new StatementDefinition.ReadStmtDefinition(SELECT_SQL + " where JOB_HISTORY_CHAIN_ID = ?", new Connection.DBType[]{Connection.DBType.LONG}, RETURN_TYPES, COLUMNS);

    /**
     * Return a single bean based on primary key
     */
    public static JobHistoryChainBean getJobHistoryChainBeanByPrimaryKey(Long primaryKeyId) throws Database.DBException {
        // Primary-key lookup shared by getJobHistoryChainBeanByPrimaryKeyAndRevision.
        return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_HISTORY_CHAIN_BY_PK, primaryKeyId));
    }

    /**
     * Return a single bean based on primary key, verified against the given revision
     */
    public static JobHistoryChainBean getJobHistoryChainBeanByPrimaryKeyAndRevision(Long primaryKeyId, StatementDefinition.Revision revision) throws Database.DBException {
        // Loads by key first, then checks the loaded row against the given revision.
        JobHistoryChainBean jobHistoryChainBean = getJobHistoryChainBeanByPrimaryKey(primaryKeyId);
        jobHistoryChainBean.verifyRevision(revision);
        return jobHistoryChainBean;
    }


    // one to many methods
    private static final StatementDefinition.ReadStmtDefinition GET_JOB_HISTORY_CHAIN_BY_JOB_CHAIN_ID = new StatementDefinition.ReadStmtDefinition(
            SELECT_SQL + " where JOB_CHAIN_ID = ? ", new Connection.DBType[] {Connection.DBType.LONG}, RETURN_TYPES, COLUMNS);

    /**
     * Takes a raw id rather than a bean; with a null id the SQL "= ?" comparison matches no rows.
     */
    public static List<JobHistoryChainBean> getJobHistoryChainBeanRowsByJobChainId(Long jobChainId, JobHistoryChainBean.SortOption... sort) throws Database.DBException {
        return getJobHistoryChainBeanRows(transformReadDef(GET_JOB_HISTORY_CHAIN_BY_JOB_CHAIN_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobChainId);
    }

    private static final StatementDefinition.ReadStmtDefinition GET_JOB_HISTORY_CHAIN_BY_JOB_HISTORY_ID_AND_CHAIN_TRIGGER = new StatementDefinition.ReadStmtDefinition(
            SELECT_SQL + " where JOB_HISTORY_ID = ? and CHAIN_TRIGGER = ? ", new Connection.DBType[] {Connection.DBType.LONG, Connection.DBType.BOOLEAN}, RETURN_TYPES, COLUMNS);

    /**
     * Both filters are bound in the order history id, then trigger flag, matching the two
     * placeholders.
     */
    public static List<JobHistoryChainBean> getJobHistoryChainBeanRowsByJobHistoryIdAndChainTrigger(Long jobHistoryId, Boolean chainTrigger, JobHistoryChainBean.SortOption... sort) throws Database.DBException {
        return getJobHistoryChainBeanRows(transformReadDef(GET_JOB_HISTORY_CHAIN_BY_JOB_HISTORY_ID_AND_CHAIN_TRIGGER, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobHistoryId, chainTrigger);
    }

    /**
     * Saves the history parent first, then the chain parent, each only if set and changed, and
     * copies its key into the plain id field; the bean reference stays set.
     */
    protected void handleParents() throws Database.DBException {
        if (mJobHistoryBeanByJobHistoryId != null && mJobHistoryBeanByJobHistoryId.isBeanChanged()) {
            mJobHistoryBeanByJobHistoryId.persist();
            mJobHistoryId = mJobHistoryBeanByJobHistoryId.getPrimaryKeyId();
        }
        if (mJobChainBeanByJobChainId != null && mJobChainBeanByJobChainId.isBeanChanged()) {
            mJobChainBeanByJobChainId.persist();
            mJobChainId = mJobChainBeanByJobChainId.getPrimaryKeyId();
        }
    }

    /**
     * Validates the member variables so that a persist() will succeed
     */
    @Override
    public void validate() throws Database.CollectionException {
        // Collects every failure before throwing, so a bean with a null ChainTrigger and a null
        // JobChainId reports both in one CollectionException.
        List<Exception> exceptions = new ArrayList<Exception>();
        if (getChainDetail() != null && getChainDetail().length() > 255)
            exceptions.add(new Database.DBException("Length of " + getChainDetail().length() + " on ChainDetail is greater than the allowed length of 255."));
        if (getChainTrigger() == null)
            exceptions.add(new Database.DBException("ChainTrigger does not allow nulls."));
        if (getJobChainId() == null)
            exceptions.add(new Database.DBException("JobChainId does not allow nulls."));
        // The scale check counts characters of the decimal text: 9999999999 has 10 and passes,
        // 10000000000 has 11 and fails, and a minus sign counts too.
        if (getJobChainId() != null && getJobChainId().toString().length() > 10)
            exceptions.add(new Database.DBException("Length of " + getJobChainId().toString().length() + " on JobChainId is greater than the allowed scale of 10."));
        if (getJobHistoryId() == null)
            exceptions.add(new Database.DBException("JobHistoryId does not allow nulls."));
        if (getJobHistoryId() != null && getJobHistoryId().toString().length() > 10)
            exceptions.add(new Database.DBException("Length of " + getJobHistoryId().toString().length() + " on JobHistoryId is greater than the allowed scale of 10."));
        if (!exceptions.isEmpty())
            throw new Database.CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
    }

    private Object[] getBindVariables() throws Database.DBException {
        // These four values follow the order of the SET columns in UPDATE_DEF and of the non-key
        // columns in INSERT_DEF.
        List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[]{getChainDetail(), getChainTrigger(), getJobChainId(), getJobHistoryId()});
        // No key means an insert: the next sequence value for the table becomes the key and is
        // placed first, matching INSERT_DEF; otherwise the existing key is appended for
        // UPDATE_DEF's where clause.
        if(getPrimaryKeyId() == null) {
            setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(JobHistoryChainBean.RAW_TABLE_NAME));
            bindVariables.add(0, getPrimaryKeyId());
        }
        else
           bindVariables.add(getPrimaryKeyId());
        // The result is a plain Object array for executeOptimisticDML.
        return bindVariables.toArray();
    }

    /**
     * @see com.renvilia.jdk.bean.AbstractBean#memberEquals(com.renvilia.jdk.bean.AbstractBean)
     */
    @Override
    protected boolean memberEquals(JobHistoryChainBean jobHistoryChainBean) {
        // The revision is not compared, and the foreign ids are read through the getters, so a
        // parent bean and a plain id with the same key compare equal.
        return (   LangUtil.objsEquals(getPrimaryKeyId(), jobHistoryChainBean.getPrimaryKeyId())
                && LangUtil.objsEquals(getChainDetail(), jobHistoryChainBean.getChainDetail())
                && LangUtil.objsEquals(getChainTrigger(), jobHistoryChainBean.getChainTrigger())
                && LangUtil.objsEquals(getJobChainId(), jobHistoryChainBean.getJobChainId())
                && LangUtil.objsEquals(getJobHistoryId(), jobHistoryChainBean.getJobHistoryId())
        );
    }

    @Override
    public Map<String, Object> toMap(boolean includeChildren) throws Database.DBException {
        // A LinkedHashMap keeps the entries in the order they are put below.
        Map<String, Object> retVal = new LinkedHashMap<String, Object>();
        // A type marker entry comes first, before the field entries.
        retVal.put("com.renvilia.bean.type", "com.renvilia.ops.JobHistoryChainBean");
        retVal.put("JobHistoryChainBean.PrimaryKeyId", getPrimaryKeyId());
        retVal.put("JobHistoryChainBean.Revision", getRevision());
        retVal.put("JobHistoryChainBean.ChainDetail", getChainDetail());
        retVal.put("JobHistoryChainBean.ChainTrigger", getChainTrigger());
        retVal.put("JobHistoryChainBean.JobChainId", getJobChainId());
        retVal.put("JobHistoryChainBean.JobHistoryId", getJobHistoryId());
        return retVal;
    }
}
