package com.renvilia.ops.bean;

import static com.renvilia.jdk.collection.ArrayUtil.asModifiableList;
import static com.renvilia.jdk.lang.LangUtil.objsEquals;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.BeanIdentityList;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database.CollectionException;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Database.NoRowsAffectedException;
import com.renvilia.jdk.db.Direction;
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.lang.ThreadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The java bean class that represents an entry in table JOB_CHAIN.
 */
@AbstractBean.TableName("JOB_CHAIN")
public class JobChainBean extends AbstractBean<JobChainBean> {

    public static final String RAW_TABLE_NAME = "JOB_CHAIN";

    public static final String TOKENIZED_TABLE_NAME = "$px$JOB_CHAIN";

    public static enum Columns {

            /**
             * These sizes match the limits that validate() checks. CHAINING_ENABLED has no size.
             */
            CHAINED_TO_JOB_ID(10)

            , CHAINING_ENABLED(null)

            , CHAINING_SCHEDULE(255)

            , DESCRIPTION(255)

            , JOB_CHAIN_ID(10)

            , SOURCE_JOB_ID(10);

        private Integer mSize;

        /**
         * @return the size or null if it doesn't have one.
         */
        public Integer getSize() {
            return mSize;
        }

        private Columns(Integer size) {
            mSize = size;
        }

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

    public static class SortOption extends AbstractSort {

        /**
         * The constructor is private, so sort options can only come from the Columns methods.
         */
        private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
            super(col.name(), dir, caseInsensitive);
        }
    }

    public JobChainBean() {}

    private Long mChainedToJobId;

    /**
     * New beans default to enabled, so they pass the ChainingEnabled null check unless it is
     * explicitly set to null. A row read from the database overwrites this value.
     */
    private Boolean mChainingEnabled = true;

    private String mChainingSchedule;

    private String mDescription;

    private Long mSourceJobId;

    /** The parent job bean referenced by CHAINED_TO_JOB_ID, if one has been attached. */
    private JobBean mJobBeanByChainedToJobId;

    /** The parent job bean referenced by SOURCE_JOB_ID, if one has been attached. */
    private JobBean mJobBeanBySourceJobId;

    @ColumnMethod
    public Long getChainedToJobId() {
        // an attached parent bean takes precedence over the raw id
        if (mJobBeanByChainedToJobId == null) {
            return mChainedToJobId;
        } else {
            return mJobBeanByChainedToJobId.getPrimaryKeyId();
        }
    }

    @ColumnMethod
    public Boolean getChainingEnabled() {
        return mChainingEnabled;
    }

    @ColumnMethod
    public String getChainingSchedule() {
        return mChainingSchedule;
    }

    @ColumnMethod
    public String getDescription() {
        return mDescription;
    }

    @ColumnMethod
    public Long getSourceJobId() {
        // an attached parent bean takes precedence over the raw id
        if (mJobBeanBySourceJobId == null) {
            return mSourceJobId;
        } else {
            return mJobBeanBySourceJobId.getPrimaryKeyId();
        }
    }

    @ColumnMethod
    public void setChainedToJobId(Long chainedToJobId) {
        handleNullAndMemberChange("CHAINED_TO_JOB_ID", mChainedToJobId, chainedToJobId, false);
        mChainedToJobId = chainedToJobId;
        // drop the attached parent bean so that the raw id is used.
        mJobBeanByChainedToJobId = null;
    }

    @ColumnMethod
    public void setChainingEnabled(Boolean chainingEnabled) {
        handleNullAndMemberChange("CHAINING_ENABLED", mChainingEnabled, chainingEnabled, false);
        mChainingEnabled = chainingEnabled;
    }

    @ColumnMethod
    public void setChainingSchedule(String chainingSchedule) {
        handleNullAndMemberChange("CHAINING_SCHEDULE", mChainingSchedule, chainingSchedule, false);
        mChainingSchedule = chainingSchedule;
    }

    @ColumnMethod
    public void setDescription(String description) {
        handleNullAndMemberChange("DESCRIPTION", mDescription, description, false);
        mDescription = description;
    }

    @ColumnMethod
    public void setSourceJobId(Long sourceJobId) {
        handleNullAndMemberChange("SOURCE_JOB_ID", mSourceJobId, sourceJobId, false);
        mSourceJobId = sourceJobId;
        // drop the attached parent bean so that the raw id is used.
        mJobBeanBySourceJobId = null;
    }

    /**
     * The return types from this bean.
     */
    public static final DBType[] RETURN_TYPES = new DBType[] { DBType.LONG, DBType.LONG, DBType.BOOLEAN, DBType.STRING, DBType.STRING,
            DBType.LONG, DBType.LONG };

    /**
     * The select string for this bean.
     */
    public static final String SELECT = "select JOB_CHAIN.JOB_CHAIN_ID, JOB_CHAIN.CHAINED_TO_JOB_ID, JOB_CHAIN.CHAINING_ENABLED, JOB_CHAIN.CHAINING_SCHEDULE, JOB_CHAIN.DESCRIPTION, JOB_CHAIN.SOURCE_JOB_ID, JOB_CHAIN.REVISION ";

    /**
     * The from string for this bean.
     */
    public static final String FROM = " from $px$JOB_CHAIN JOB_CHAIN ";

    public static final String SELECT_SQL = SELECT + FROM;

    /**
     * This order must match SELECT and RETURN_TYPES position by position: seven columns, with
     * REVISION last.
     */
    public static final List<String> COLUMNS = Arrays.asList("JOB_CHAIN_ID", "CHAINED_TO_JOB_ID", "CHAINING_ENABLED", "CHAINING_SCHEDULE", "DESCRIPTION",
            "SOURCE_JOB_ID", "REVISION");

    /** SourceJob */
    private static final ReadStmtDefinition GET_JOB_CHAIN_ROWS_BY_SOURCE_JOB_ID = new ReadStmtDefinition(
        SELECT_SQL + " where SOURCE_JOB_ID = ?", new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

    /**
     * Fetch the instances whose source job is the given job.
     * 
     * @param sourceJobJob the source job to match on.
     * @param sort the sort order to use for the query.
     * @return the matching instances from the database.
     */
    public static List<JobChainBean> getJobChainBeanRowsBySourceJobJob(JobBean sourceJobJob, SortOption... sort) throws DBException {
        // A null job throws NullPointerException. A job with a null key binds null, and "= null"
        // matches no rows in SQL.
        return getJobChainBeanRows(transformReadDef(GET_JOB_CHAIN_ROWS_BY_SOURCE_JOB_ID, ThreadContext.get().getDatabase(), "JOB_CHAIN", sort),
            sourceJobJob.getPrimaryKeyId());
    }

    /**
     * @return SourceJob
     * @throws DBException if there is a problem.
     */
    public JobBean getSourceJob() throws DBException {
        // Without an attached parent, this fetches by id on every call and does not attach the
        // result. It returns null when neither is set.
        if (mJobBeanBySourceJobId == null && getSourceJobId() != null) {
            return JobBean.getJobBeanByPrimaryKey(getSourceJobId());
        } else {
            return mJobBeanBySourceJobId;
        }
    }

    /**
     * Set the SourceJob property.
     * 
     * @param jobBean
     */
    public void setSourceJob(JobBean jobBean) {
        // Here the old and new parent beans are compared, not their ids.
        handleNullAndMemberChange("SOURCE_JOB_ID", mJobBeanBySourceJobId, jobBean, false);
        mJobBeanBySourceJobId = jobBean;
        // Attaching a parent clears the raw id, and setSourceJobId clears the parent. So at most
        // one of the two is set at any time.
        mSourceJobId = null;
    }

    /** ChainedToJob */
    private static final ReadStmtDefinition GET_JOB_CHAIN_ROWS_BY_CHAINED_TO_JOB_ID = new ReadStmtDefinition(
        SELECT_SQL + " where CHAINED_TO_JOB_ID = ?", new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

    /**
     * Fetch the instances whose chained-to job is the given job.
     * 
     * @param chainedToJobJob the chained-to job to match on.
     * @param sort the sort order to use for the query.
     * @return the matching instances from the database.
     */
    public static List<JobChainBean> getJobChainBeanRowsByChainedToJobJob(JobBean chainedToJobJob, SortOption... sort) throws DBException {
        return getJobChainBeanRows(transformReadDef(GET_JOB_CHAIN_ROWS_BY_CHAINED_TO_JOB_ID, ThreadContext.get().getDatabase(), "JOB_CHAIN", sort),
            chainedToJobJob.getPrimaryKeyId());
    }

    /**
     * @return ChainedToJob
     * @throws DBException if there is a problem.
     */
    public JobBean getChainedToJob() throws DBException {
        if (mJobBeanByChainedToJobId == null && getChainedToJobId() != null) {
            return JobBean.getJobBeanByPrimaryKey(getChainedToJobId());
        } else {
            return mJobBeanByChainedToJobId;
        }
    }

    /**
     * Set the ChainedToJob property.
     * 
     * @param jobBean
     */
    public void setChainedToJob(JobBean jobBean) {
        handleNullAndMemberChange("CHAINED_TO_JOB_ID", mJobBeanByChainedToJobId, jobBean, false);
        mJobBeanByChainedToJobId = jobBean;
        mChainedToJobId = null;
    }

    /** JobHistoryChainChildren */
    private static final ReadStmtDefinition GET_JOB_HISTORY_CHAIN_CHILDREN_BY_JOB_CHAIN_ID = new ReadStmtDefinition(
                    "select JOB_HISTORY_CHAIN.JOB_HISTORY_CHAIN_ID, JOB_HISTORY_CHAIN.CHAIN_DETAIL, JOB_HISTORY_CHAIN.CHAIN_TRIGGER, JOB_HISTORY_CHAIN.JOB_CHAIN_ID, JOB_HISTORY_CHAIN.JOB_HISTORY_ID, JOB_HISTORY_CHAIN.REVISION  from $px$JOB_HISTORY_CHAIN JOB_HISTORY_CHAIN "
                    + " where JOB_CHAIN_ID = ?", new DBType[] { DBType.LONG }, JobHistoryChainBean.RETURN_TYPES, JobHistoryChainBean.COLUMNS);

    private BeanIdentityList<JobHistoryChainBean> mNewJobHistoryChainBeanChildrenByJobChainId;

    /**
     * The previous state of the children property. This is used for both preserving the old list of children, and for managing the lazy loading
     * of data.
     */
    private List<JobHistoryChainBean> mOldJobHistoryChainBeanChildrenByJobChainId;

    /**
     * @return the JobHistoryChainChildren for this bean.
     * @throws DBException if there is an error.
     */
    public List<JobHistoryChainBean> getJobHistoryChainBeanChildrenByJobChainId() throws DBException {
        // While edits are pending (the list is not null), callers see a read-only view of them.
        // Otherwise every call runs a fresh query and nothing is cached.
        if (mNewJobHistoryChainBeanChildrenByJobChainId != null) {
            return Collections.unmodifiableList(mNewJobHistoryChainBeanChildrenByJobChainId);
        } else {
            return JobHistoryChainBean.getJobHistoryChainBeanRows(GET_JOB_HISTORY_CHAIN_CHILDREN_BY_JOB_CHAIN_ID, getPrimaryKeyId());
        }
    }

    /**
     * Load the old child children collection if it is not already loaded or initialized.
     * 
     * @throws DBException if there is a problem.
     */
    private void manageOldJobHistoryChainBeanChildrenByJobChainId() throws DBException {
        // The old list is captured once, before the first edit, and it stays put until
        // handleChildren clears it. An unsaved chain gets an empty list and does not query with a
        // null key. Every mutator calls this before it touches the new list, so the capture comes
        // from the database and not from pending edits.
        if (getPrimaryKeyId() == null && mOldJobHistoryChainBeanChildrenByJobChainId == null) {
            mOldJobHistoryChainBeanChildrenByJobChainId = new ArrayList<JobHistoryChainBean>();
        } else if (mOldJobHistoryChainBeanChildrenByJobChainId == null) {
            mOldJobHistoryChainBeanChildrenByJobChainId = getJobHistoryChainBeanChildrenByJobChainId();
        }
    }

    /**
     * Initialize the new children collection from the current children if it is not already initialized.
     * 
     * @throws DBException if something goes wrong.
     */
    private void manageNewJobHistoryChainBeanChildrenByJobChainId() throws DBException {
        // The pending list starts as the current children. An unsaved chain starts from an empty
        // list.
        if (getPrimaryKeyId() == null && mNewJobHistoryChainBeanChildrenByJobChainId == null) {
            mNewJobHistoryChainBeanChildrenByJobChainId = new BeanIdentityList<JobHistoryChainBean>();
        } else if (mNewJobHistoryChainBeanChildrenByJobChainId == null) {
            mNewJobHistoryChainBeanChildrenByJobChainId = new BeanIdentityList<JobHistoryChainBean>(getJobHistoryChainBeanChildrenByJobChainId());
        }
    }

    public void setJobHistoryChainBeanChildrenByJobChainId(List<JobHistoryChainBean> list) throws DBException {
        manageOldJobHistoryChainBeanChildrenByJobChainId();
        // A null argument is treated like clear(): the pending list becomes empty.
        mNewJobHistoryChainBeanChildrenByJobChainId = list == null ? new BeanIdentityList<JobHistoryChainBean>()
            : new BeanIdentityList<JobHistoryChainBean>(list);
        // Edits to children do not pass through handleNullAndMemberChange, so the bean is flagged
        // as changed here by hand.
        mIsBeanChanged = true;
    }

    public void clearJobHistoryChainBeanChildrenByJobChainId() throws DBException {
        manageOldJobHistoryChainBeanChildrenByJobChainId();
        mNewJobHistoryChainBeanChildrenByJobChainId = new BeanIdentityList<JobHistoryChainBean>();
        mIsBeanChanged = true;
    }

    public void addJobHistoryChainBeanChildByJobChainId(JobHistoryChainBean obj) throws DBException {
        manageOldJobHistoryChainBeanChildrenByJobChainId();
        manageNewJobHistoryChainBeanChildrenByJobChainId();
        mNewJobHistoryChainBeanChildrenByJobChainId.add(obj);
        mIsBeanChanged = true;
    }

    public void removeJobHistoryChainBeanChildByJobChainId(JobHistoryChainBean obj) throws DBException {
        manageOldJobHistoryChainBeanChildrenByJobChainId();
        manageNewJobHistoryChainBeanChildrenByJobChainId();
        // Removing a bean that is not pending throws. The message reports this chain's own key. By
        // that point both lists have already been loaded.
        if (!mNewJobHistoryChainBeanChildrenByJobChainId.remove(obj)) {
            throw new DBException("JobHistoryChainBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
        }
        mIsBeanChanged = true;
    }

    /** JobChainModeChildren */
    private static final ReadStmtDefinition GET_JOB_CHAIN_MODE_CHILDREN_BY_JOB_CHAIN_ID = new ReadStmtDefinition(
                    "select JOB_CHAIN_MODE.JOB_CHAIN_MODE_ID, JOB_CHAIN_MODE.JOB_CHAIN_ID, JOB_CHAIN_MODE.STATUS, JOB_CHAIN_MODE.REVISION  from $px$JOB_CHAIN_MODE JOB_CHAIN_MODE "
                    + " where JOB_CHAIN_ID = ?", new DBType[] { DBType.LONG }, JobChainModeBean.RETURN_TYPES, JobChainModeBean.COLUMNS);

    private BeanIdentityList<JobChainModeBean> mNewJobChainModeBeanChildrenByJobChainId;

    /**
     * The previous state of the children property. This is used for both preserving the old list of children, and for managing the lazy loading
     * of data.
     */
    private List<JobChainModeBean> mOldJobChainModeBeanChildrenByJobChainId;

    /**
     * @return the JobChainModeChildren for this bean.
     * @throws DBException if there is an error.
     */
    public List<JobChainModeBean> getJobChainModeBeanChildrenByJobChainId() throws DBException {
        if (mNewJobChainModeBeanChildrenByJobChainId != null) {
            return Collections.unmodifiableList(mNewJobChainModeBeanChildrenByJobChainId);
        } else {
            return JobChainModeBean.getJobChainModeBeanRows(GET_JOB_CHAIN_MODE_CHILDREN_BY_JOB_CHAIN_ID, getPrimaryKeyId());
        }
    }

    /**
     * Load the old child children collection if it is not already loaded or initialized.
     * 
     * @throws DBException if there is a problem.
     */
    private void manageOldJobChainModeBeanChildrenByJobChainId() throws DBException {
        if (getPrimaryKeyId() == null && mOldJobChainModeBeanChildrenByJobChainId == null) {
            mOldJobChainModeBeanChildrenByJobChainId = new ArrayList<JobChainModeBean>();
        } else if (mOldJobChainModeBeanChildrenByJobChainId == null) {
            mOldJobChainModeBeanChildrenByJobChainId = getJobChainModeBeanChildrenByJobChainId();
        }
    }

    /**
     * Initialize the new children collection from the current children if it is not already initialized.
     * 
     * @throws DBException if something goes wrong.
     */
    private void manageNewJobChainModeBeanChildrenByJobChainId() throws DBException {
        if (getPrimaryKeyId() == null && mNewJobChainModeBeanChildrenByJobChainId == null) {
            mNewJobChainModeBeanChildrenByJobChainId = new BeanIdentityList<JobChainModeBean>();
        } else if (mNewJobChainModeBeanChildrenByJobChainId == null) {
            mNewJobChainModeBeanChildrenByJobChainId = new BeanIdentityList<JobChainModeBean>(getJobChainModeBeanChildrenByJobChainId());
        }
    }

    public void setJobChainModeBeanChildrenByJobChainId(List<JobChainModeBean> list) throws DBException {
        manageOldJobChainModeBeanChildrenByJobChainId();
        mNewJobChainModeBeanChildrenByJobChainId = list == null ? new BeanIdentityList<JobChainModeBean>()
            : new BeanIdentityList<JobChainModeBean>(list);
        mIsBeanChanged = true;
    }

    public void clearJobChainModeBeanChildrenByJobChainId() throws DBException {
        manageOldJobChainModeBeanChildrenByJobChainId();
        mNewJobChainModeBeanChildrenByJobChainId = new BeanIdentityList<JobChainModeBean>();
        mIsBeanChanged = true;
    }

    public void addJobChainModeBeanChildByJobChainId(JobChainModeBean obj) throws DBException {
        manageOldJobChainModeBeanChildrenByJobChainId();
        manageNewJobChainModeBeanChildrenByJobChainId();
        mNewJobChainModeBeanChildrenByJobChainId.add(obj);
        mIsBeanChanged = true;
    }

    public void removeJobChainModeBeanChildByJobChainId(JobChainModeBean obj) throws DBException {
        manageOldJobChainModeBeanChildrenByJobChainId();
        manageNewJobChainModeBeanChildrenByJobChainId();
        if (!mNewJobChainModeBeanChildrenByJobChainId.remove(obj)) {
            throw new DBException("JobChainModeBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
        }
        mIsBeanChanged = true;
    }

    /** START - Persistence Methods **/

    private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(
            "JOB_CHAIN",
            "insert into $px$JOB_CHAIN(JOB_CHAIN_ID, CHAINED_TO_JOB_ID, CHAINING_ENABLED, CHAINING_SCHEDULE, DESCRIPTION, SOURCE_JOB_ID) values (?, ?, ?, ?, ?, ?)",
            new DBType[] { DBType.LONG, DBType.LONG, DBType.BOOLEAN, DBType.STRING, DBType.STRING, DBType.LONG });

    /**
     * Here the key comes last, to match the where clause. This is the order that getBindVariables
     * produces for an existing key.
     */
    private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(
            "JOB_CHAIN",
            "update $px$JOB_CHAIN set CHAINED_TO_JOB_ID = ?, CHAINING_ENABLED = ?, CHAINING_SCHEDULE = ?, DESCRIPTION = ?, SOURCE_JOB_ID = ? where JOB_CHAIN_ID = ?",
            new DBType[] { DBType.LONG, DBType.BOOLEAN, DBType.STRING, DBType.STRING, DBType.LONG, DBType.LONG });

    private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition("JOB_CHAIN",
            "delete from $px$JOB_CHAIN where JOB_CHAIN_ID = ?", new DBType[] { DBType.LONG });

    /**
     * Persist this bean in the database.
     * 
     * @param stmt the statement to execute
     * @param rev the revision to use
     * @return the revision resulting from the statement.
     * @throws DBException if there is an error.
     */
    private Revision persist(OptimisticStmtDefinition stmt, Revision rev) throws DBException {
        // first, persist any parent objects if they exist.
        handleParents();

        // make sure that all of the conditions are met for the insert, and then do it.
        validate();

        // now, persist this
        Revision retVal = ThreadContext.get().executeOptimisticDML(stmt, rev, getBindVariables());

        // now persist any child objects if they exist.
        handleChildren();

        return retVal;
    }

    /**
     * persist() runs in a fixed order. Parents are saved first, because a new attached JobBean has
     * no key until then, and validate() would reject the null id. Next come validate and the
     * statement itself, which assigns this bean's key. Children come last so they can be given
     * that key. Insert passes no revision; update passes the current one for the optimistic check.
     */
    protected Revision persistInsert() throws DBException {
        return persist(INSERT_DEF, null);
    }

    protected Revision persistUpdate() throws DBException {
        return persist(UPDATE_DEF, getRevision());
    }

    protected void persistDelete(boolean cascadeDelete) throws DBException {
        // If cascadeDelete, then the children of this object are deleted first.
        if (cascadeDelete) {
            // With cascade, all mode children are deleted first and then all history children.
            // Rows that refer to JOB_CHAIN_ID are gone before the chain row itself. Each child
            // gets the same cascade flag.
            List<JobChainModeBean> jobChainModeBeanByJobChainIdChildren = getJobChainModeBeanChildrenByJobChainId();
            for (JobChainModeBean child : jobChainModeBeanByJobChainIdChildren) {
                child.delete(cascadeDelete);
            }
        }
        // If cascadeDelete, then the children of this object are deleted first.
        if (cascadeDelete) {
            List<JobHistoryChainBean> jobHistoryChainBeanByJobChainIdChildren = getJobHistoryChainBeanChildrenByJobChainId();
            for (JobHistoryChainBean child : jobHistoryChainBeanByJobChainIdChildren) {
                child.delete(cascadeDelete);
            }
        }
        // The delete carries the current revision, so it is checked optimistically like an update.
        ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
    }

    /**
     * Lock this bean's row by primary key and revision. The locking def is initialized on first use; values are passed as bind
     * variables.
     * 
     * @throws DBException if there is an error.
     */
    public void readLock() throws DBException {
        // The definition is built once, on first use, from the database of the calling thread's
        // context. After that it is shared by all callers.
        if (sReadLockDef == null) {
            sReadLockDef = new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where JOB_CHAIN_ID = ? and REVISION = ?"),
                Connection.DBType.LONG, Connection.DBType.LONG);
        }
        // The bean must already have a revision, meaning it was read or persisted; otherwise
        // getRevision() is null and this throws.
        List<JobChainBean> jobRows = getJobChainBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
        // No row means the chain was deleted or its revision changed since this bean was loaded.
        if (jobRows.isEmpty()) {
            throw new NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
        }
    }

    /** END - Persistence Methods **/

    /** START - Read Methods **/
    /**
     * This is the def to get all rows.
     */
    private static final ReadStmtDefinition GET_JOB_CHAIN = new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

    // The statement definition to use when trying to lock the row using the row's revision.
    private static ReadStmtDefinition sReadLockDef;

    /**
     * Get all of the rows associated with this bean.
     * 
     * @param sort the column sort order to utilize in the query.
     * @return a list of beans that resulted from the query.
     * @throws DBException if there is an error.
     */
    public static List<JobChainBean> getAllJobChainBeanRows(SortOption... sort) throws DBException {
        return getJobChainBeanRows(transformReadDef(GET_JOB_CHAIN, ThreadContext.get().getDatabase(), "JOB_CHAIN", sort));
    }

    /**
     * Get the rows associated with the provided statement.
     * 
     * @param stmt the statement that will be used for this query.
     * @param bindVars the variables to bind to this query.
     * @return a list of beans that resulted from the query.
     * @throws DBException if there is an error.
     */
    public static List<JobChainBean> getJobChainBeanRows(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
        // An empty result gives an empty list, never null.
        List<JobChainBean> retVal = new ArrayList<JobChainBean>();
        List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
        for (Row row : rows) {
            retVal.add(transformReadRow(row));
        }
        return retVal;
    }

    /**
     * Get one instance from the database associated with this bean.
     * 
     * @param stmt the statement that will be used for this query.
     * @param bindVars the variables to bind to this query.
     * @return the bean built from the single resulting row.
     * @throws DBException if there is an error.
     */
    public static JobChainBean getSingleJobChainBean(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
        Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
        return transformReadRow(row);
    }

    /**
     * Transform a row into a bean object without persisting anything to the database.
     * 
     * @param row the row of data.
     * @return the bean that was constructed from the row.
     */
    public static final JobChainBean transformReadRow(Row row) {
        // Each setter below records a change. The indicators cleared after them must be cleared
        // after the last setter, or a freshly read bean would count as modified. Setting the raw
        // ids also leaves no parent bean attached.
        JobChainBean jobChainBean = new JobChainBean();
        jobChainBean.setPrimaryKeyId(row.getLong("JOB_CHAIN_ID"));
        jobChainBean.setChainedToJobId(row.getLong("CHAINED_TO_JOB_ID"));
        jobChainBean.setChainingEnabled(row.getBoolean("CHAINING_ENABLED"));
        jobChainBean.setChainingSchedule(row.getString("CHAINING_SCHEDULE"));
        jobChainBean.setDescription(row.getString("DESCRIPTION"));
        jobChainBean.setSourceJobId(row.getLong("SOURCE_JOB_ID"));
        jobChainBean.setRevision(new Revision("JOB_CHAIN", row.getLong("REVISION")));
        // clear out all changed indicators since this bean is representing a new
        // select from the db (nothing has changed).
        jobChainBean.mAuditItems.clear();
        jobChainBean.mOldVals.clear();
        jobChainBean.mExplicitNullFields.clear();
        jobChainBean.mIsBeanChanged = false;
        return jobChainBean;
    }

    /**
     * This is the definition used to get an instance by its primary key.
     */
    private static final ReadStmtDefinition GET_JOB_CHAIN_BY_PK = new ReadStmtDefinition(
        SELECT_SQL + " where JOB_CHAIN_ID = ?", new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

    /**
     * Fetch an instance from the database by its primary key.
     * 
     * @param primaryKeyId the primary key to search by.
     * @return the instance with the given primary key.
     * @throws DBException if there is a problem.
     */
    public static JobChainBean getJobChainBeanByPrimaryKey(Long primaryKeyId) throws DBException {
        return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_CHAIN_BY_PK, primaryKeyId));
    }

    /**
     * Fetch an instance from the database by its primary key and verify its revision.
     * 
     * @param primaryKeyId the primary key to search by.
     * @param revision the revision to check.
     * @return the instance with the given primary key.
     * @throws DBException if there is a problem.
     */
    public static JobChainBean getJobChainBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException {
        // The revision is checked only after the full row has been loaded.
        JobChainBean jobChainBean = getJobChainBeanByPrimaryKey(primaryKeyId);
        jobChainBean.verifyRevision(revision);
        return jobChainBean;
    }

    /**
     * This is the definition used to get a list of instances by their source job id and chained to job id.
     */
    private static final ReadStmtDefinition GET_JOB_CHAIN_BY_SOURCE_JOB_ID_AND_CHAINED_TO_JOB_ID = new ReadStmtDefinition(SELECT_SQL
                    + " where SOURCE_JOB_ID = ? and CHAINED_TO_JOB_ID = ? ", new DBType[] { DBType.LONG, DBType.LONG }, RETURN_TYPES, COLUMNS);

    /**
     * Fetch the instances with the given source job id and chained to job id.
     * 
     * @param sourceJobId the source Job id to search by.
     * @param chainedToJobId the chained to Job id to search by.
     * @param sort the columns to sort on, if any.
     * @return a list of JobChainBean beans that match the search criteria.
     * @throws DBException if there is an error.
     */
    public static List<JobChainBean> getJobChainBeanRowsBySourceJobIdAndChainedToJobId(Long sourceJobId, Long chainedToJobId, SortOption... sort)
            throws DBException {
        return getJobChainBeanRows(
            transformReadDef(GET_JOB_CHAIN_BY_SOURCE_JOB_ID_AND_CHAINED_TO_JOB_ID, ThreadContext.get().getDatabase(), "JOB_CHAIN", sort), sourceJobId,
            chainedToJobId);
    }

    /**
     * This is the definition used to get a list of instances by their chained to job id.
     */
    private static final ReadStmtDefinition GET_JOB_CHAIN_BY_CHAINED_TO_JOB_ID = new ReadStmtDefinition(SELECT_SQL + " where CHAINED_TO_JOB_ID = ? ",
        new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

    /**
     * Fetch the instances with the given chained to job id.
     * 
     * @param chainedToJobId the chained to Job id to search by.
     * @param sort the columns to sort on, if any.
     * @return a list of JobChainBean beans that match the search criteria.
     * @throws DBException if there is an error.
     */
    public static List<JobChainBean> getJobChainBeanRowsByChainedToJobId(Long chainedToJobId, SortOption... sort) throws DBException {
        return getJobChainBeanRows(transformReadDef(GET_JOB_CHAIN_BY_CHAINED_TO_JOB_ID, ThreadContext.get().getDatabase(), "JOB_CHAIN", sort),
            chainedToJobId);
    }

    /**
     * This is the definition used to get a list of instances by their source job id.
     */
    private static final ReadStmtDefinition GET_JOB_CHAIN_BY_SOURCE_JOB_ID = new ReadStmtDefinition(SELECT_SQL
            + " where SOURCE_JOB_ID = ? ", new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

    /**
     * Fetch the instances with the given source job id.
     * 
     * @param sourceJobId the source Job id to search by.
     * @param sort the columns to sort on, if any.
     * @return a list of JobChainBean beans that match the search criteria.
     * @throws DBException if there is an error.
     */
    public static List<JobChainBean> getJobChainBeanRowsBySourceJobId(Long sourceJobId, SortOption... sort) throws DBException {
        return getJobChainBeanRows(transformReadDef(GET_JOB_CHAIN_BY_SOURCE_JOB_ID, ThreadContext.get().getDatabase(), "JOB_CHAIN", sort), sourceJobId);
    }

    /** END - Read Methods **/

    /**
     * Persist any bean objects that are parents of this class. This is a convenience function that can be used (rather than invoking each of the
     * parent bean's persist methods one by one).
     * 
     * @throws DBException if there is an error.
     */
    protected void handleParents() throws DBException {
        // Parents are saved only when they report a change. The raw id is then refreshed from the
        // parent's key, but the parent stays attached, so the getter still returns the parent's
        // key.
        if (mJobBeanByChainedToJobId != null && mJobBeanByChainedToJobId.isBeanChanged()) {
            mJobBeanByChainedToJobId.persist(); // may be an insert or update (depending on PK presence).
            mChainedToJobId = mJobBeanByChainedToJobId.getPrimaryKeyId();
        }
        if (mJobBeanBySourceJobId != null && mJobBeanBySourceJobId.isBeanChanged()) {
            mJobBeanBySourceJobId.persist(); // may be an insert or update (depending on PK presence).
            mSourceJobId = mJobBeanBySourceJobId.getPrimaryKeyId();
        }
    }

    /**
     * Persist the child beans of this bean, deleting children that were removed. This is a convenience function that can be used (rather
     * than invoking each of the persist methods one by one).
     * 
     * @throws DBException if there is an error.
     */
    protected void handleChildren() throws DBException {
        // handle new children for JobChainModeChildren
        List<JobChainModeBean> persistableJobChainModeBeanChildrenByJobChainId = deleteOldChildrenReturnChildrenToPersist(
            mOldJobChainModeBeanChildrenByJobChainId, mNewJobChainModeBeanChildrenByJobChainId);
        // Each surviving child is pointed at this chain's key before it is saved. For a fresh
        // insert, that key was only just assigned in getBindVariables.
        for (JobChainModeBean bean : persistableJobChainModeBeanChildrenByJobChainId) {
            bean.setJobChainId(getPrimaryKeyId());
            bean.persist();
        }
        // Remove the child lists which allows for a refresh
        mOldJobChainModeBeanChildrenByJobChainId = null;
        // Both lists are reset to null, so the next read queries the database again instead of
        // returning the pending list. When neither list was ever touched, both arguments above are
        // null.
        mNewJobChainModeBeanChildrenByJobChainId = null;
        // handle new children for JobHistoryChainChildren
        List<JobHistoryChainBean> persistableJobHistoryChainBeanChildrenByJobChainId = deleteOldChildrenReturnChildrenToPersist(
            mOldJobHistoryChainBeanChildrenByJobChainId, mNewJobHistoryChainBeanChildrenByJobChainId);
        for (JobHistoryChainBean bean : persistableJobHistoryChainBeanChildrenByJobChainId) {
            bean.setJobChainId(getPrimaryKeyId());
            bean.persist();
        }
        // Remove the child lists which allows for a refresh
        mOldJobHistoryChainBeanChildrenByJobChainId = null;
        mNewJobHistoryChainBeanChildrenByJobChainId = null;
    }

    /**
     * {@inheritDoc}
     */
    public void validate() throws CollectionException {
        List<Exception> exceptions = new ArrayList<Exception>();

        // Every failure is collected first, and all of them are thrown together as one
        // CollectionException.
        if (getChainedToJobId() == null) {
            exceptions.add(new DBException("ChainedToJobId does not allow nulls."));
        }
        // The scale check counts characters in the decimal text, the sign included. 1234567890
        // passes and 12345678901 fails; -123456789 is 10 characters and passes. Because the getter
        // is used, an attached parent's key is checked too.
        if (getChainedToJobId() != null && getChainedToJobId().toString().length() > 10) {
            exceptions.add(new DBException("Length of " + getChainedToJobId().toString().length()
                + " on ChainedToJobId is greater than the allowed scale of 10."));
        }
        if (getChainingEnabled() == null) {
            exceptions.add(new DBException("ChainingEnabled does not allow nulls."));
        }
        // Length is the count of Java chars: 255 passes and 256 fails. This matches the size of
        // 255 given in Columns.
        if (getChainingSchedule() != null && getChainingSchedule().length() > 255) {
            exceptions.add(new DBException("Length of " + getChainingSchedule().length()
                + " on ChainingSchedule is greater than the allowed length of 255."));
        }
        if (getDescription() != null && getDescription().length() > 255) {
            exceptions.add(new DBException("Length of " + getDescription().length() + " on Description is greater than the allowed length of 255."));
        }
        if (getSourceJobId() == null) {
            exceptions.add(new DBException("SourceJobId does not allow nulls."));
        }
        if (getSourceJobId() != null && getSourceJobId().toString().length() > 10) {
            exceptions.add(new DBException("Length of " + getSourceJobId().toString().length()
                + " on SourceJobId is greater than the allowed scale of 10."));
        }
        if (!exceptions.isEmpty()) {
            throw new CollectionException(exceptions, "Validation of the bean JOB_CHAIN failed.");
        }
    }

    /**
     * Get the bind variables for the insert or update statement.
     * 
     * @return an object array with the bind variables.
     * @throws DBException if there is an error.
     */
    private Object[] getBindVariables() throws DBException {
        // The order here must match the column order of both INSERT_DEF and UPDATE_DEF. Insert
        // wants the key first and update wants it last, for its where clause. With a new key 42:
        // insert binds [42, chainedTo, enabled, schedule, description, source]; update of row 42
        // binds [chainedTo, enabled, schedule, description, source, 42].
        List<Object> bindVariables = asModifiableList(new Object[] { getChainedToJobId(), getChainingEnabled(), getChainingSchedule(),
                getDescription(), getSourceJobId() });
        // A missing key means this is an insert. The sequence value is stored on the bean before
        // the statement runs, so the bean keeps that key even if the insert then fails.
        // handleChildren, which runs after the statement, reads this key to stamp the children.
        if (getPrimaryKeyId() == null) {
            setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence("JOB_CHAIN"));
            bindVariables.add(0, getPrimaryKeyId());
        } else {
            bindVariables.add(getPrimaryKeyId());
        }
        return bindVariables.toArray();
    }

    /**
     * {@inheritDoc}
     */
    protected boolean memberEquals(JobChainBean jobChainBean) {
        // Revision and children are not part of this comparison.
        return objsEquals(getPrimaryKeyId(), jobChainBean.getPrimaryKeyId()) && objsEquals(getChainedToJobId(), jobChainBean.getChainedToJobId())
                && objsEquals(getChainingEnabled(), jobChainBean.getChainingEnabled())
                && objsEquals(getChainingSchedule(), jobChainBean.getChainingSchedule()) && objsEquals(getDescription(), jobChainBean.getDescription())
                && objsEquals(getSourceJobId(), jobChainBean.getSourceJobId());
    }

    @Override
    public Map<String, Object> toMap(boolean includeChildren) throws DBException {
        Map<String, Object> retVal = new LinkedHashMap<String, Object>();
        retVal.put("com.renvilia.bean.type", "com.renvilia.ops.JobChainBean");
        retVal.put("JobChainBean.PrimaryKeyId", getPrimaryKeyId());
        retVal.put("JobChainBean.Revision", getRevision());
        retVal.put("JobChainBean.ChainedToJobId", getChainedToJobId());
        retVal.put("JobChainBean.ChainingEnabled", getChainingEnabled());
        retVal.put("JobChainBean.ChainingSchedule", getChainingSchedule());
        retVal.put("JobChainBean.Description", getDescription());
        retVal.put("JobChainBean.SourceJobId", getSourceJobId());

        // Loading the children for the map leaves them as pending lists. Later reads use those
        // lists, and they stay until the next persist.
        if (includeChildren) {
            manageOldJobChainModeBeanChildrenByJobChainId();
            manageNewJobChainModeBeanChildrenByJobChainId();
            childMapHelper("JobChainBean.JobChainModeBean", retVal, getJobChainModeBeanChildrenByJobChainId(), "JobChainId");
            manageOldJobHistoryChainBeanChildrenByJobChainId();
            manageNewJobHistoryChainBeanChildrenByJobChainId();
            childMapHelper("JobChainBean.JobHistoryChainBean", retVal, getJobHistoryChainBeanChildrenByJobChainId(), "JobChainId");
        }

        return retVal;
    }
}
