/*
 * Maps rows of the JOB_SUBSCRIPTION table to beans that hold two flags and a required
 * event-subscriber reference, and writes them back with revision-checked insert, update and delete
 * statements. Static finders run read definitions through the thread's ThreadContext and turn each
 * row into a bean with transformReadRow, which then clears the change tracking its own setter
 * calls recorded. Two child collections, mode rows and job rows, are each tracked as an old
 * snapshot plus a new desired list, and handleChildren hands both lists to the inherited
 * reconciliation after this row is written. A save runs in a fixed order: parents, validation, the
 * DML with bind variables built in the statement's column order, then children. The subscriber can
 * be held as a raw key or as a bean, and setting either one clears the other.
 */
package com.renvilia.ops.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.collection.BeanIdentityList;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database.CollectionException;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Database.NoRowsAffectedException;
import com.renvilia.jdk.db.Direction;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Object mapping to the JOB_SUBSCRIPTION table
 */
@AbstractBean.TableName("JOB_SUBSCRIPTION")
public class JobSubscriptionBean extends AbstractBean<JobSubscriptionBean> {
    /** RAW_TABLE_NAME **/
    public static final String RAW_TABLE_NAME = "JOB_SUBSCRIPTION";
    /** TOKENIZED_TABLE_NAME **/
    public static final String TOKENIZED_TABLE_NAME = "$px$JOB_SUBSCRIPTION";

    /** enumeration of the JOB_SUBSCRIPTION columns. **/
    public static enum Columns {
        /** Active Column **/
        ACTIVE(null),
        /** AllJobs Column **/
        ALL_JOBS(null), 
        /** EventSubscriberId Column **/
        EVENT_SUBSCRIBER_ID(10), 
        /** JobSubscriptionId Column **/
        JOB_SUBSCRIPTION_ID(10); 

        /**
         * Largest allowed length of the value's string form, or null for no limit; validate checks
         * it only for EVENT_SUBSCRIBER_ID.
         */
        private Integer mSize;

        /** Max size of the property; i.e. the length of the string, max precision, etc. Null if no size is set. */
        public Integer getSize() {
            return mSize;
        }

        /**
         * Sizes are fixed per constant: both flag columns have none and both key columns have 10.
         */
        Columns(Integer size) {
            this.mSize = size;
        }

        /** Specifies the sort of ascending. */
        public SortOption asc() {
            // Each sort factory returns a new SortOption, so callers can pass several to the
            // varargs finders to sort on more than one column.
            return new SortOption(this, Direction.ASC, false);
        }

        /** Specifies the sort of descending. */
        public SortOption desc() {
            return new SortOption(this, Direction.DESC, false);
        }

        /** Specifies the sort of ascending case-insensitive. */
        public SortOption ascCI() {
            return new SortOption(this, Direction.ASC, true);
        }

        /** Specifies the sort of descending case-insensitive. */
        public SortOption descCI() {
            return new SortOption(this, Direction.DESC, true);
        }
    };

    /** encapsulates the sort options for JOB_SUBSCRIPTION
     */
    public static class SortOption extends AbstractSort {
        /**
         * Private, so the Columns sort methods are the only way to build options, and every option
         * names a real column.
         */
        private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
            // The enum constant's name is passed as the column name, so constant names must match
            // the database column names exactly.
            super(col.name(), dir, caseInsensitive);
        }
    }

    /**
     * Both flags default to true, so a new bean passes the not-null checks in validate without
     * calling either setter.
     */
    private Boolean mActive = true;
    private Boolean mAllJobs = true;
    /**
     * The subscriber is held either as this raw key or as the bean in the next field; each setter
     * clears the other, and getEventSubscriberId reads the bean first when one is set.
     */
    private Long mEventSubscriberId;
    /**
     * Set through setEventSubscriber; a changed bean here is persisted by handleParents before
     * this row is written.
     */
    private EventSubscriberBean mEventSubscriberBeanByEventSubscriberId;

    /** Accessor for Active **/
    @ColumnMethod
    public Boolean getActive() {
        return mActive;
    }
    /** Accessor for AllJobs **/
    @ColumnMethod
    public Boolean getAllJobs() {
        return mAllJobs;
    }

    /** Accessor for EventSubscriberId; may be null when no key is set **/
    @ColumnMethod
    public Long getEventSubscriberId() {
        // The bean reference wins when present. A bean that has not been saved yet may report a
        // null key, which handleParents resolves by persisting that changed parent before validate
        // runs.
        return null == this.mEventSubscriberBeanByEventSubscriberId ? mEventSubscriberId : this.mEventSubscriberBeanByEventSubscriberId.getPrimaryKeyId();
    }
    
    /** Set the Active. **/
    @ColumnMethod
    public void setActive(
            Boolean active) {
        // The old value is passed before the field is overwritten, because the change tracking
        // needs both the current and the new value.
        handleNullAndMemberChange("ACTIVE", mActive, active, false);
        this.mActive = active;
    }
    /** Set the AllJobs. **/
    @ColumnMethod
    public void setAllJobs(
            Boolean allJobs) {
        handleNullAndMemberChange("ALL_JOBS", mAllJobs, allJobs, false);
        this.mAllJobs = allJobs;
    }
    /** Set the EventSubscriberId.  This does not allow nulls. **/
    @ColumnMethod
    public void setEventSubscriberId(Long eventSubscriberId) {
        handleNullAndMemberChange("EVENT_SUBSCRIBER_ID", mEventSubscriberId, eventSubscriberId, false);
        this.mEventSubscriberId = eventSubscriberId;
        // Dropping any held parent bean makes the getter return this new key instead of the old
        // parent's key.
        this.mEventSubscriberBeanByEventSubscriberId = null;
    }
    /** RETURN_TYPES **/
    public static final DBType[] RETURN_TYPES = {
        DBType.LONG,
        DBType.BOOLEAN,
        DBType.BOOLEAN,
        DBType.LONG,
        DBType.LONG,};

    /** COLUMNS **/
    public static final List<String> COLUMNS = Arrays.asList(
        "JOB_SUBSCRIPTION_ID",
        "ACTIVE",
        "ALL_JOBS",
        "EVENT_SUBSCRIBER_ID",
        "REVISION");

    /**
     * Filters on the subscriber key; the bean-based finder uses it, while
     * GET_JOB_SUBSCRIPTION_BY_EVENT_SUBSCRIBER_ID below serves the key-based finder.
     */
    private static final StatementDefinition.ReadStmtDefinition GET_JOB_SUBSCRIPTION_ROWS_BY_EVENT_SUBSCRIBER_ID = new StatementDefinition.ReadStmtDefinition(
        JobSubscriptionBean.SELECT + JobSubscriptionBean.FROM + " where EVENT_SUBSCRIBER_ID = ?",
        new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

    /**  accessor list by foreign key eventSubscriberId **/
    public static List<JobSubscriptionBean> getJobSubscriptionBeanRowsByEventSubscriber(EventSubscriberBean eventSubscriber, SortOption... sort) throws DBException {
        // transformReadDef applies the sort options for the current database before the query
        // binds the parent bean's key.
        return getJobSubscriptionBeanRows(AbstractBean.transformReadDef(GET_JOB_SUBSCRIPTION_ROWS_BY_EVENT_SUBSCRIBER_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), eventSubscriber.getPrimaryKeyId());
    }
    /** the parent EventSubscriberBean for this column. **/
    public EventSubscriberBean getEventSubscriber() throws DBException{
        // Nothing is cached here: with only a key set, each call runs a new primary-key query, and
        // with neither a key nor a bean it returns null.
        return (null == this.mEventSubscriberBeanByEventSubscriberId && getEventSubscriberId() != null) ? 
            EventSubscriberBean.getEventSubscriberBeanByPrimaryKey(getEventSubscriberId()) : mEventSubscriberBeanByEventSubscriberId;
    }
    /** set the parent EventSubscriberBean for this column. **/
    public void setEventSubscriber(EventSubscriberBean eventSubscriberBean) {
        // Tracked under the same column name as setEventSubscriberId, comparing the old parent
        // bean with the new one.
        handleNullAndMemberChange(
            "EVENT_SUBSCRIBER_ID", this.mEventSubscriberBeanByEventSubscriberId, eventSubscriberBean, false);
        this.mEventSubscriberBeanByEventSubscriberId = eventSubscriberBean;
        // Clearing the key leaves the bean as the only source; handleParents later copies the
        // bean's key back into mEventSubscriberId.
        this.mEventSubscriberId = null;
    }

    /**
     * Its column list and types come from JobSubscriptionModeBean, so the rows can go through that
     * bean's own row transformer.
     */
    private static final StatementDefinition.ReadStmtDefinition GET_JOB_SUBSCRIPTION_MODE_CHILDREN_BY_JOB_SUBSCRIPTION_ID = new StatementDefinition.ReadStmtDefinition(
        "select JOB_SUBSCRIPTION_MODE.JOB_SUBSCRIPTION_MODE_ID, JOB_SUBSCRIPTION_MODE.JOB_SUBSCRIPTION_ID, JOB_SUBSCRIPTION_MODE.STATUS, JOB_SUBSCRIPTION_MODE.REVISION  from $px$JOB_SUBSCRIPTION_MODE JOB_SUBSCRIPTION_MODE  where JOB_SUBSCRIPTION_ID = ?",
        new DBType[] { DBType.LONG }, JobSubscriptionModeBean.RETURN_TYPES, JobSubscriptionModeBean.COLUMNS);

    /**
     * Desired set of mode children once any edit has happened; while it is null, the getter reads
     * the children from the database.
     */
    private BeanIdentityList<JobSubscriptionModeBean> mNewJobSubscriptionModeBeanChildrenByJobSubscriptionId;

    /**
     * The children as they stood before the first edit; handleChildren passes it with the new list
     * to deleteOldChildrenReturnChildrenToPersist.
     */
    private List<JobSubscriptionModeBean> mOldJobSubscriptionModeBeanChildrenByJobSubscriptionId;

    /** the children query. **/
    public List<JobSubscriptionModeBean> getJobSubscriptionModeBeanChildrenByJobSubscriptionId() throws DBException {
        if (null != mNewJobSubscriptionModeBeanChildrenByJobSubscriptionId) {
            // A read-only view, so callers must go through the add, remove, set and clear methods,
            // which also set mIsBeanChanged.
            return Collections.unmodifiableList(mNewJobSubscriptionModeBeanChildrenByJobSubscriptionId);
        } else {
            // Runs a fresh query on each call while no edit is pending.
            return JobSubscriptionModeBean.getJobSubscriptionModeBeanRows(GET_JOB_SUBSCRIPTION_MODE_CHILDREN_BY_JOB_SUBSCRIPTION_ID, getPrimaryKeyId());
        }
    }

    private void manageOldJobSubscriptionModeBeanChildrenByJobSubscriptionId() throws DBException {

        // A bean without a primary key has no stored children, so the snapshot starts empty and no
        // query runs.
        if ((null == this.getPrimaryKeyId()) && (null == mOldJobSubscriptionModeBeanChildrenByJobSubscriptionId)) {
            mOldJobSubscriptionModeBeanChildrenByJobSubscriptionId = new ArrayList<JobSubscriptionModeBean>();
        } else // Is this the first time being manipulated?
        if (null == mOldJobSubscriptionModeBeanChildrenByJobSubscriptionId) {
            // This must run before the new list exists. Otherwise the getter would return a view
            // of the new list, and the snapshot would follow later edits.
            mOldJobSubscriptionModeBeanChildrenByJobSubscriptionId = getJobSubscriptionModeBeanChildrenByJobSubscriptionId();
        }

    }

    private void manageNewJobSubscriptionModeBeanChildrenByJobSubscriptionId() throws DBException {

        if ((null == this.getPrimaryKeyId()) && (null == mNewJobSubscriptionModeBeanChildrenByJobSubscriptionId)) {
            mNewJobSubscriptionModeBeanChildrenByJobSubscriptionId = new BeanIdentityList<JobSubscriptionModeBean>();
        } else // Is this the first time being manipulated?
        if (null == mNewJobSubscriptionModeBeanChildrenByJobSubscriptionId) {
            // Seeded with the stored children so that single adds and removes apply to the current
            // database set.
            mNewJobSubscriptionModeBeanChildrenByJobSubscriptionId = new BeanIdentityList<JobSubscriptionModeBean>(getJobSubscriptionModeBeanChildrenByJobSubscriptionId());
        }

    }

    /** set the children in bulk. **/
    public void setJobSubscriptionModeBeanChildrenByJobSubscriptionId(List<JobSubscriptionModeBean> jobSubscriptionModeBeanChildrenByJobSubscriptionIdList) throws DBException {

        // The snapshot is taken before the desired list is replaced, so it still reflects the
        // database. A null argument is treated like clear.
        this.manageOldJobSubscriptionModeBeanChildrenByJobSubscriptionId();
        this.mNewJobSubscriptionModeBeanChildrenByJobSubscriptionId = (null == jobSubscriptionModeBeanChildrenByJobSubscriptionIdList) ? new BeanIdentityList<JobSubscriptionModeBean>()
        : new BeanIdentityList<JobSubscriptionModeBean>(jobSubscriptionModeBeanChildrenByJobSubscriptionIdList);
        // Child edits change no column value, so the bean is flagged as changed directly rather
        // than through handleNullAndMemberChange.
        this.mIsBeanChanged = true;
    }

    /** delete all children. **/
    public void clearJobSubscriptionModeBeanChildrenByJobSubscriptionId() throws DBException {
        this.manageOldJobSubscriptionModeBeanChildrenByJobSubscriptionId();
        this.mNewJobSubscriptionModeBeanChildrenByJobSubscriptionId = new BeanIdentityList<JobSubscriptionModeBean>();
        this.mIsBeanChanged = true;
    }

    /** add a single child. **/
    public void addJobSubscriptionModeBeanChildByJobSubscriptionId(JobSubscriptionModeBean jobSubscriptionModeBean) throws DBException {
        // Old must be managed before new in every edit method, for the ordering reason given in
        // manageOld.
        this.manageOldJobSubscriptionModeBeanChildrenByJobSubscriptionId();
        this.manageNewJobSubscriptionModeBeanChildrenByJobSubscriptionId();
        // Only the in-memory list changes; nothing reaches the database until this bean is
        // persisted.
        mNewJobSubscriptionModeBeanChildrenByJobSubscriptionId.add(jobSubscriptionModeBean);
        this.mIsBeanChanged = true;
    }

    /** remove a single child. **/
    public void removeJobSubscriptionModeBeanChildByJobSubscriptionId(JobSubscriptionModeBean jobSubscriptionModeBean) throws DBException {
        this.manageOldJobSubscriptionModeBeanChildrenByJobSubscriptionId();
        this.manageNewJobSubscriptionModeBeanChildrenByJobSubscriptionId();
        // Throws when the child is not in the desired list. The lists may already be loaded by
        // then, but mIsBeanChanged stays unchanged, and the message carries this parent's key.
        if (!mNewJobSubscriptionModeBeanChildrenByJobSubscriptionId.remove(jobSubscriptionModeBean)) {
            throw new DBException("JobSubscriptionModeBean with an id of " + this.getPrimaryKeyId() + " could not be found as a child to remove.");
        }
        this.mIsBeanChanged = true;
    }

    /**
     * Selects job children by this row's key, using JobSubscriptionJobBean's column list so its
     * transformer can read the rows.
     */
    private static final StatementDefinition.ReadStmtDefinition GET_JOB_SUBSCRIPTION_JOB_CHILDREN_BY_JOB_SUBSCRIPTION_ID = new StatementDefinition.ReadStmtDefinition(
            "select JOB_SUBSCRIPTION_JOB.JOB_SUBSCRIPTION_JOB_ID, JOB_SUBSCRIPTION_JOB.JOB_ID, JOB_SUBSCRIPTION_JOB.JOB_SUBSCRIPTION_ID, JOB_SUBSCRIPTION_JOB.REVISION  from $px$JOB_SUBSCRIPTION_JOB JOB_SUBSCRIPTION_JOB  where JOB_SUBSCRIPTION_ID = ?",
            new DBType[] { DBType.LONG }, JobSubscriptionJobBean.RETURN_TYPES, JobSubscriptionJobBean.COLUMNS);

    /**
     * Desired job children once edited; null means the getter queries the database, just as for
     * the mode children.
     */
    private BeanIdentityList<JobSubscriptionJobBean> mNewJobSubscriptionJobBeanChildrenByJobSubscriptionId;

    /**
     * Snapshot of the stored job children taken before the first edit.
     */
    private List<JobSubscriptionJobBean> mOldJobSubscriptionJobBeanChildrenByJobSubscriptionId;

    /** the children query. **/
    public List<JobSubscriptionJobBean> getJobSubscriptionJobBeanChildrenByJobSubscriptionId() throws DBException {
        if (null != mNewJobSubscriptionJobBeanChildrenByJobSubscriptionId) {
            return Collections.unmodifiableList(mNewJobSubscriptionJobBeanChildrenByJobSubscriptionId);
        } else {
            return JobSubscriptionJobBean.getJobSubscriptionJobBeanRows(GET_JOB_SUBSCRIPTION_JOB_CHILDREN_BY_JOB_SUBSCRIPTION_ID, getPrimaryKeyId());
        }
    }

    private void manageOldJobSubscriptionJobBeanChildrenByJobSubscriptionId() throws DBException {

        if ((null == this.getPrimaryKeyId()) && (null == mOldJobSubscriptionJobBeanChildrenByJobSubscriptionId)) {
            mOldJobSubscriptionJobBeanChildrenByJobSubscriptionId = new ArrayList<JobSubscriptionJobBean>();
        } else // Is this the first time being manipulated?
        if (null == mOldJobSubscriptionJobBeanChildrenByJobSubscriptionId) {
            // Taken before the new list exists, for the same reason as the mode snapshot.
            mOldJobSubscriptionJobBeanChildrenByJobSubscriptionId = getJobSubscriptionJobBeanChildrenByJobSubscriptionId();
        }

    }

    private void manageNewJobSubscriptionJobBeanChildrenByJobSubscriptionId() throws DBException {

        if ((null == this.getPrimaryKeyId()) && (null == mNewJobSubscriptionJobBeanChildrenByJobSubscriptionId)) {
            mNewJobSubscriptionJobBeanChildrenByJobSubscriptionId = new BeanIdentityList<JobSubscriptionJobBean>();
        } else // Is this the first time being manipulated?
        if (null == mNewJobSubscriptionJobBeanChildrenByJobSubscriptionId) {
            // Seeded from the database so single adds and removes work on the stored set.
            mNewJobSubscriptionJobBeanChildrenByJobSubscriptionId = new BeanIdentityList<JobSubscriptionJobBean>(getJobSubscriptionJobBeanChildrenByJobSubscriptionId());
        }

    }

    /** set the children in bulk. **/
    public void setJobSubscriptionJobBeanChildrenByJobSubscriptionId(List<JobSubscriptionJobBean> jobSubscriptionJobBeanChildrenByJobSubscriptionIdList) throws DBException {

        // The snapshot comes first, then the desired list is replaced; null means no job children.
        this.manageOldJobSubscriptionJobBeanChildrenByJobSubscriptionId();
        this.mNewJobSubscriptionJobBeanChildrenByJobSubscriptionId = (null == jobSubscriptionJobBeanChildrenByJobSubscriptionIdList) ? new BeanIdentityList<JobSubscriptionJobBean>()
        : new BeanIdentityList<JobSubscriptionJobBean>(jobSubscriptionJobBeanChildrenByJobSubscriptionIdList);
        this.mIsBeanChanged = true;
    }

    /** delete all children. **/
    public void clearJobSubscriptionJobBeanChildrenByJobSubscriptionId() throws DBException {
        this.manageOldJobSubscriptionJobBeanChildrenByJobSubscriptionId();
        this.mNewJobSubscriptionJobBeanChildrenByJobSubscriptionId = new BeanIdentityList<JobSubscriptionJobBean>();
        this.mIsBeanChanged = true;
    }

    /** add a single child. **/
    public void addJobSubscriptionJobBeanChildByJobSubscriptionId(JobSubscriptionJobBean jobSubscriptionJobBean) throws DBException {
        this.manageOldJobSubscriptionJobBeanChildrenByJobSubscriptionId();
        this.manageNewJobSubscriptionJobBeanChildrenByJobSubscriptionId();
        mNewJobSubscriptionJobBeanChildrenByJobSubscriptionId.add(jobSubscriptionJobBean);
        this.mIsBeanChanged = true;
    }

    /** remove a single child. **/
    public void removeJobSubscriptionJobBeanChildByJobSubscriptionId(JobSubscriptionJobBean jobSubscriptionJobBean) throws DBException {
        this.manageOldJobSubscriptionJobBeanChildrenByJobSubscriptionId();
        this.manageNewJobSubscriptionJobBeanChildrenByJobSubscriptionId();
        // Fails when the child is not in the desired list, and mIsBeanChanged is not set in that
        // case.
        if (!mNewJobSubscriptionJobBeanChildrenByJobSubscriptionId.remove(jobSubscriptionJobBean)) {
            throw new DBException("JobSubscriptionJobBean with an id of " + this.getPrimaryKeyId() + " could not be found as a child to remove.");
        }
        this.mIsBeanChanged = true;
    }

    /**
     * Binds the key first and the three columns after it, which is the order getBindVariables
     * produces while the key is still unset.
     */
    private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
        "insert into " + TOKENIZED_TABLE_NAME + "(JOB_SUBSCRIPTION_ID, ACTIVE, ALL_JOBS, EVENT_SUBSCRIBER_ID)"
                + " values (?, ?, ?, ?)", new DBType[] { DBType.LONG, DBType.BOOLEAN, DBType.BOOLEAN,
                        DBType.LONG });

    /**
     * Binds the three columns first and the key last for the where clause; persistUpdate supplies
     * the bean's current revision.
     */
    private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
        "update " + TOKENIZED_TABLE_NAME + " set ACTIVE = ?, ALL_JOBS = ?, EVENT_SUBSCRIBER_ID = ? where JOB_SUBSCRIPTION_ID = ?",
        new DBType[] { DBType.BOOLEAN, DBType.BOOLEAN, DBType.LONG,
                       DBType.LONG });

    /**
     * Binds only the key; persistDelete passes the revision alongside it.
     */
    private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
            "delete from " + TOKENIZED_TABLE_NAME + " where JOB_SUBSCRIPTION_ID = ?",
            new DBType[] { DBType.LONG });

    // row lock statement, built lazily because its SQL depends on the database
    private static ReadStmtDefinition sReadLockDef;
    
    /**
     * Shared by insert and update. The steps run in order: parents, validation, DML, children.
     */
    private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException {
        // Runs first, so a new parent bean has a key before validate checks for a non-null
        // subscriber id.
        handleParents();
        // Validation runs before getBindVariables, so a failed check neither draws a sequence
        // value nor sends any SQL.
        this.validate();
        Revision retVal = ThreadContext.get().executeOptimisticDML(def, rev,
                this.getBindVariables());
        // Runs after the DML, so a newly inserted row already has its key when the children are
        // given it.
        handleChildren();
        return retVal;
    }

    /** {@inheritDoc} */
    @Override
    protected Revision persistInsert() throws DBException {
        // A new row has no revision yet, so null is passed.
        return persist(INSERT_DEF, null);
    }

    /** {@inheritDoc} */
    @Override
    protected Revision persistUpdate() throws DBException {
        return persist(UPDATE_DEF, getRevision());
    }

    /** {@inheritDoc} */
    @SuppressWarnings("null")
    @Override
    protected void persistDelete(boolean cascadeDelete) throws DBException {

        // With cascade set, both child sets are deleted before this row, and each child gets the
        // same cascade flag; without it only this row's delete runs.
        List<JobSubscriptionModeBean> jobSubscriptionModeBeanByJobSubscriptionIdChildren = null;
        if (cascadeDelete) {
            // This reads the desired list when edits are pending, and the database otherwise.
            jobSubscriptionModeBeanByJobSubscriptionIdChildren = this.getJobSubscriptionModeBeanChildrenByJobSubscriptionId();
            for (JobSubscriptionModeBean child : jobSubscriptionModeBeanByJobSubscriptionIdChildren) {
                child.delete(cascadeDelete);
            }
        }
        List<JobSubscriptionJobBean> jobSubscriptionJobBeanByJobSubscriptionIdChildren = null;
        if (cascadeDelete) {
            jobSubscriptionJobBeanByJobSubscriptionIdChildren = this.getJobSubscriptionJobBeanChildrenByJobSubscriptionId();
            for (JobSubscriptionJobBean child : jobSubscriptionJobBeanByJobSubscriptionIdChildren) {
                child.delete(cascadeDelete);
            }
        }

        // The key is the only bind value; the revision travels separately for the optimistic
        // check.
        ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
    }

    /** read lock this row.
     * @throws DBException if the database access fails. **/
    public void readLock() throws DBException {
        // Built on the first call from the calling thread's database and then reused for the
        // class, because the lock SQL comes from getRowLockSQL.
        if (sReadLockDef == null) {
            sReadLockDef =
                    new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where JOB_SUBSCRIPTION_ID = ? and REVISION = ?"), DBType.LONG, DBType.LONG);
        }
        // Matches only if both key and revision still agree. For example, a bean read at revision
        // 5 finds nothing once the row has moved to revision 6.
        List<JobSubscriptionBean> jobRows = getJobSubscriptionBeanRows(sReadLockDef, this.getPrimaryKeyId(), getRevision().getRevision());
        if (jobRows.isEmpty()) {
            // The message embeds the lock SQL with its values substituted, to show which key and
            // revision failed.
            throw new NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, this.getPrimaryKeyId(), getRevision().getRevision()));
        }
    }

    /** the select statement e.g. <code>select A, B, C </code>. **/
    public static final String SELECT = "select JOB_SUBSCRIPTION.JOB_SUBSCRIPTION_ID, JOB_SUBSCRIPTION.ACTIVE, JOB_SUBSCRIPTION.ALL_JOBS, JOB_SUBSCRIPTION.EVENT_SUBSCRIBER_ID, JOB_SUBSCRIPTION.REVISION ";
    /** the from statement e.g. <code>from table </code>. **/
    public static final String FROM = " from " + JobSubscriptionBean.TOKENIZED_TABLE_NAME + " JOB_SUBSCRIPTION ";
    /** the select statement e.g. <code>select A, B, C from table </code>. **/
    public static final String SELECT_SQL = SELECT + FROM;
    
    /**
     * Has no bind types because it carries no where clause.
     */
    private static final StatementDefinition.ReadStmtDefinition GET_JOB_SUBSCRIPTION = new StatementDefinition.ReadStmtDefinition(
        JobSubscriptionBean.SELECT_SQL, null, RETURN_TYPES, COLUMNS);

    /** all of JOB_SUBSCRIPTION. **/
    public static List<JobSubscriptionBean> getAllJobSubscriptionBeanRows(SortOption... sort) throws DBException {
        // Sort options are applied to the unfiltered select for the current database.
        return getJobSubscriptionBeanRows(AbstractBean.transformReadDef(GET_JOB_SUBSCRIPTION, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
    }

    /** helper method to execute a bean read definition for JobSubscriptionBeans.
     * @param stmt the statement definition to execute.
     * @param bindVars an Object[] of bind variables to use in the statement. May be null.
     * @return a List of the bean rows.
     * @throws DBException when something goes wrong. **/
    public static List<JobSubscriptionBean> getJobSubscriptionBeanRows(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
        // Each row becomes a bean through transformReadRow; a query with no rows yields an empty
        // list.
        List<JobSubscriptionBean> retVal = new ArrayList<JobSubscriptionBean>();
        List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
        for (Row row : rows) {
            retVal.add(transformReadRow(row));
        }
        return retVal;
    }
    
    /** helper method to execute a bean read definition for one JobSubscriptionBean.
     * @param stmt the statement definition to execute.
     * @param bindVars an Object[] of bind variables to use in the statement. May be null.
     * @return a single bean row.
     * @throws DBException when something goes wrong. **/
    public static JobSubscriptionBean getSingleJobSubscriptionBean(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
        Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
        // The row from getSingleRow goes through the same transformer as list reads.
        return transformReadRow(row);
    }


    /**
     * helper method to transform a row into its bean.
     *
     * @param row
     *            the row source for the values.
     * @return the new populated bean.
     */
    public static final JobSubscriptionBean transformReadRow(Row row) {
        JobSubscriptionBean jobSubscriptionBean = new JobSubscriptionBean();

        // These setters record changes as they populate the bean; the tracking is reset below.
        jobSubscriptionBean.setPrimaryKeyId(row.getLong("JOB_SUBSCRIPTION_ID"));
        jobSubscriptionBean.setActive(row.getBoolean("ACTIVE"));
        jobSubscriptionBean.setAllJobs(row.getBoolean("ALL_JOBS"));
        jobSubscriptionBean.setEventSubscriberId(row.getLong("EVENT_SUBSCRIBER_ID"));
            
        // The revision is keyed by the raw table name, the same name the statement definitions
        // use.
        jobSubscriptionBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));

        // Clearing the audit items, old values, explicit nulls and changed flag makes a freshly
        // read bean look unmodified, so it does not count as needing a save.
        jobSubscriptionBean.mAuditItems.clear();
        jobSubscriptionBean.mOldVals.clear();
        jobSubscriptionBean.mExplicitNullFields.clear();
        jobSubscriptionBean.mIsBeanChanged = false;

        return jobSubscriptionBean;
    }

    /**
     * Filters on the primary key alone; the revision is checked separately by the caller that
     * needs it.
     */
    private static final StatementDefinition.ReadStmtDefinition GET_JOB_SUBSCRIPTION_BY_PK = new StatementDefinition.ReadStmtDefinition(
            SELECT_SQL + " where JOB_SUBSCRIPTION_ID = ?", new DBType[] { DBType.LONG},
            RETURN_TYPES, COLUMNS);

    /**
     * finds JobSubscriptionBean given its primary key.
     */
    public static JobSubscriptionBean getJobSubscriptionBeanByPrimaryKey(
        Long primaryKeyId) throws DBException {
        // The bean comes back without any parent or child loaded; those are fetched later, when
        // asked for.
        return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_SUBSCRIPTION_BY_PK, primaryKeyId));
    }
    
    /**
     * finds JobSubscriptionBean given its primary key and a revision.
     */
    public static JobSubscriptionBean getJobSubscriptionBeanByPrimaryKeyAndRevision(
            Long primaryKeyId, StatementDefinition.Revision revision) throws DBException {
        // Loads by key first, then the given revision goes to verifyRevision on that freshly
        // loaded bean.
        JobSubscriptionBean jobSubscriptionBean = getJobSubscriptionBeanByPrimaryKey(primaryKeyId);
        jobSubscriptionBean.verifyRevision(revision);
        return jobSubscriptionBean;
    }

    private static final StatementDefinition.ReadStmtDefinition GET_JOB_SUBSCRIPTION_BY_EVENT_SUBSCRIBER_ID = new StatementDefinition.ReadStmtDefinition(
        SELECT_SQL + " where EVENT_SUBSCRIBER_ID = ? ", new DBType[] { DBType.LONG},
        RETURN_TYPES, COLUMNS);

    /**
     * finder method for the EventSubscriberId constraint.
     * @throws DBException on database error
     */
    public static List<JobSubscriptionBean> getJobSubscriptionBeanRowsByEventSubscriberId(Long eventSubscriberId, SortOption... sort) throws DBException {
            // Takes a raw key, so callers need not load the parent bean.
            return getJobSubscriptionBeanRows(AbstractBean.transformReadDef(GET_JOB_SUBSCRIPTION_BY_EVENT_SUBSCRIBER_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME , sort), eventSubscriberId);
    }

    /**
     * handle the parents.
     * @throws DBException when an exception persisting the bean occurs
     */
    protected void handleParents() throws DBException {
        // Only a parent bean reporting changes is saved; an unchanged one just supplies its key
        // through getEventSubscriberId.
        if (mEventSubscriberBeanByEventSubscriberId != null && mEventSubscriberBeanByEventSubscriberId.isBeanChanged()) {
            mEventSubscriberBeanByEventSubscriberId.persist();
            // The parent's key is copied while the bean reference stays, so both fields now agree.
            mEventSubscriberId = mEventSubscriberBeanByEventSubscriberId.getPrimaryKeyId();
        }
    }

    /**
     * handle the children.
     *
     * @throws DBException
     *            when an exception persisting the bean occurs
     */
    protected void handleChildren() throws DBException {

        // When the mode children were never edited, both fields are null here; whatever list comes
        // back, each child in it gets this row's key and is persisted.
        List<JobSubscriptionModeBean> persistableJobSubscriptionModeBeanChildrenByJobSubscriptionId = deleteOldChildrenReturnChildrenToPersist(this.mOldJobSubscriptionModeBeanChildrenByJobSubscriptionId, this.mNewJobSubscriptionModeBeanChildrenByJobSubscriptionId);
        for (JobSubscriptionModeBean bean : persistableJobSubscriptionModeBeanChildrenByJobSubscriptionId) {
            // The key is set just before each child's save, so children added to a new parent
            // receive the key drawn during insert.
            bean.setJobSubscriptionId(getPrimaryKeyId());
            bean.persist();
        }
        // Resetting both lists makes the next read query the database and the next edit take a
        // fresh snapshot.
        this.mOldJobSubscriptionModeBeanChildrenByJobSubscriptionId = null;
        this.mNewJobSubscriptionModeBeanChildrenByJobSubscriptionId = null;

        // Job children are reconciled after the mode children, using the same process.
        List<JobSubscriptionJobBean> persistableJobSubscriptionJobBeanChildrenByJobSubscriptionId = deleteOldChildrenReturnChildrenToPersist(this.mOldJobSubscriptionJobBeanChildrenByJobSubscriptionId, this.mNewJobSubscriptionJobBeanChildrenByJobSubscriptionId);
        for (JobSubscriptionJobBean bean : persistableJobSubscriptionJobBeanChildrenByJobSubscriptionId) {
            bean.setJobSubscriptionId(getPrimaryKeyId());
            bean.persist();
        }
        // Reset so later reads and edits start from the stored state again.
        this.mOldJobSubscriptionJobBeanChildrenByJobSubscriptionId = null;
        this.mNewJobSubscriptionJobBeanChildrenByJobSubscriptionId = null;
    }

    /** {@inheritDoc} */
    @Override
    public void validate() throws CollectionException {
        // Every failed check is collected, and a single CollectionException reports all of them
        // together.
        List<Exception> exceptions = new ArrayList<Exception>();
        
        if (getActive() == null) {
            exceptions.add(new DBException("Active does not allow nulls."));
        }
        if (getAllJobs() == null) {
            exceptions.add(new DBException("AllJobs does not allow nulls."));
        }
        if (getEventSubscriberId() == null) {
            exceptions.add(new DBException("EventSubscriberId does not allow nulls."));
        }
        // Length is measured on the decimal string, minus sign included. For example, 9999999999
        // has 10 characters and passes, while 12345678901 has 11 and fails.
        if (getEventSubscriberId() != null && getEventSubscriberId().toString().length() > Columns.EVENT_SUBSCRIBER_ID.getSize()) {
            exceptions.add(new DBException("Length of " + getEventSubscriberId().toString().length() + " on EventSubscriberId is greater than the allowed scale of " + Columns.EVENT_SUBSCRIBER_ID.getSize() + "."));
        }

        if (!exceptions.isEmpty()) {
            throw new CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
        }
    }

    // private helper method to return the bindVariables for this bean.
    private Object[] getBindVariables() throws DBException { 
        // Starts in update order: active, all-jobs, subscriber id.
        List<Object> bindVariables = ArrayUtil.asModifiableList(this.getActive(), this.getAllJobs(), this.getEventSubscriberId());
        
        // An unset key means insert. A sequence value is drawn and stored on the bean, then placed
        // first: active true, all-jobs false and subscriber 42 give [seq, true, false, 42].
        if (this.getPrimaryKeyId() == null) {
            this.setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
            bindVariables.add(0, this.getPrimaryKeyId());
        } else {
            // A set key means update, so the key goes last. With key 7, the same values give
            // [true, false, 42, 7].
            bindVariables.add(this.getPrimaryKeyId());
        }
        
        return bindVariables.toArray();
    }


    /** {@inheritDoc} */
    @Override
    protected boolean memberEquals(JobSubscriptionBean jobSubscriptionBean) {
        // Compares the key and the three column values only, ignoring revision, the held parent
        // bean and the children.
        return (LangUtil.objsEquals(this.getPrimaryKeyId(), jobSubscriptionBean.getPrimaryKeyId())
                && LangUtil.objsEquals(this.getActive(), jobSubscriptionBean.getActive())
                && LangUtil.objsEquals(this.getAllJobs(), jobSubscriptionBean.getAllJobs())
                && LangUtil.objsEquals(this.getEventSubscriberId(), jobSubscriptionBean.getEventSubscriberId()));
    }

    /**
     * dump values onto a map.
     *
     * @param includeChildren
     *            whether to include children.
     * @return a new map with this bean's values on it.
     * @throws DBException
     *             on an error.
     */
    @Override
    public Map<String, Object> toMap(boolean includeChildren) throws DBException {
        // The LinkedHashMap keeps insertion order, so the type marker, key and revision come
        // before the columns.
        Map<String, Object> retVal = new LinkedHashMap<String, Object>();

        // A fixed type marker, written as the first entry.
        retVal.put("com.renvilia.bean.type", "com.renvilia.ops.JobSubscriptionBean");
        retVal.put("JobSubscriptionBean.PrimaryKeyId", this.getPrimaryKeyId());
        retVal.put("JobSubscriptionBean.Revision", this.getRevision());

        retVal.put("JobSubscriptionBean.Active", this.getActive());
        retVal.put("JobSubscriptionBean.AllJobs", this.getAllJobs());
        retVal.put("JobSubscriptionBean.EventSubscriberId", this.getEventSubscriberId());

        if (includeChildren) {
            // Loads both tracking lists so the getter returns the in-memory list, unsaved edits
            // included. After this call, the lists are also what handleChildren reconciles on the
            // next save.
            this.manageOldJobSubscriptionModeBeanChildrenByJobSubscriptionId();
            this.manageNewJobSubscriptionModeBeanChildrenByJobSubscriptionId();
            // Children are added by childMapHelper under this prefix, with JobSubscriptionId as
            // the name of the child's link field.
            childMapHelper("JobSubscriptionBean.JobSubscriptionModeBean", retVal, this.getJobSubscriptionModeBeanChildrenByJobSubscriptionId(), "JobSubscriptionId");
            this.manageOldJobSubscriptionJobBeanChildrenByJobSubscriptionId();
            this.manageNewJobSubscriptionJobBeanChildrenByJobSubscriptionId();
            // The job children are added to the map the same way, under their own prefix.
            childMapHelper("JobSubscriptionBean.JobSubscriptionJobBean", retVal, this.getJobSubscriptionJobBeanChildrenByJobSubscriptionId(), "JobSubscriptionId");
        }
        return retVal;
    }
}
