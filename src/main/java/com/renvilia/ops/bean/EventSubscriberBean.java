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
import com.renvilia.jdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data Persistence: EventSubscriberBean
 *
 */
@AbstractBean.TableName("EVENT_SUBSCRIBER")
public class EventSubscriberBean extends AbstractBean<EventSubscriberBean> {

    /**
     * The name of the table backing this bean, in raw form: EVENT_SUBSCRIBER
     */
    public static final String RAW_TABLE_NAME = "EVENT_SUBSCRIBER";

    /**
     * The name of the table backing this bean, after it has been tokenized: $px$EVENT_SUBSCRIBER
     */
    public static final String TOKENIZED_TABLE_NAME = "$px$EVENT_SUBSCRIBER";


    /**
     * Enumeration of the columns in this bean: EVENT_SUBSCRIBER
     */
    public enum Columns {
        /**
         * Column enum for ACTIVE(use this in place of the string for type safety).
         */
        ACTIVE(null),
        /**
         * Column enum for ADDRESS(use this in place of the string for type safety).
         */
        ADDRESS(255),
        /**
         * Column enum for ADDRESS_TYPE(use this in place of the string for type safety).
         */
        ADDRESS_TYPE(null),
        /**
         * Column enum for EVENT_SUBSCRIBER_ID(use this in place of the string for type safety).
         */
        EVENT_SUBSCRIBER_ID(10);

        /**
         * The size is null for columns that have no declared length or digit count.
         */
        private Integer mSize;

        /**
         * @return The length or size of digits this column can contain.
         */
        public Integer getSize() {
            return mSize;
        }

        Columns(Integer size) {
            mSize = size;
        }

        /**
         * @return Sort option ascending(Note this is a partial SQL row piece and may not be used interchangeably with sort options from other beans)
         */
        public SortOption asc() {
            return new SortOption(this, Direction.ASC, false);
        }

        /**
         * @return Sort option descending(Note this is a partial SQL row piece and may not be used interchangeably with sort options from other beans)
         */
        public SortOption desc() {
            return new SortOption(this, Direction.DESC, false);
        }

        /**
         * @return Case insensitive sort option ascending(Note this is a partial SQL row piece and may not be used interchangeably with sort options from other beans)
         */
        public SortOption ascCI() {
            return new SortOption(this, Direction.ASC, true);
        }

        /**
         * @return Case insensitive sort option descending(Note this is a partial SQL row piece and may not be used interchangeably with sort options from other beans)
         */
        public SortOption descCI() {
            return new SortOption(this, Direction.DESC, true);
        }
    }

    /**
     * Sort option class containing columns for ordering: EVENT_SUBSCRIBER
     */
    public static class SortOption extends AbstractSort {
        /**
         * The constructor is private, so a sort option can only come from this bean's Columns,
         * which keeps the sort column names valid for this table.
         */
        private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
            super(col.name(), dir, caseInsensitive);
        }
    }

    /**
     * Enum definition. 
     */
    public enum AddressType {
        /**
         * EMAIL.
         */
        EMAIL;


        /**
         * @return The display name.
         */
        public String getDisplayName() {
            return StringUtil.getDisplayName(this);

        }

        /**
         * @param val Utility valueOf method used for string values.
         * @return the corresponding enum
         */
        public static AddressType valueOfAddressType(String val) {
            return valueOf(val);
        }

    }

    /**
     * Active defaults to true, so a new bean passes the non-null check without an explicit set.
     */
    private Boolean mActive = true;
    private String mAddress;
    private AddressType mAddressType;

    /**
     * Select with the all bean columns.
     */
    public static final String SELECT = "select EVENT_SUBSCRIBER.EVENT_SUBSCRIBER_ID, EVENT_SUBSCRIBER.ACTIVE, EVENT_SUBSCRIBER.ADDRESS, EVENT_SUBSCRIBER.ADDRESS_TYPE, EVENT_SUBSCRIBER.REVISION ";
    /**
     * From clause for this bean.
     */
    public static final String FROM = " from $px$EVENT_SUBSCRIBER EVENT_SUBSCRIBER ";

    /**
     * Select statement with from clause.
     */
    public static final String SELECT_SQL = SELECT + FROM;


    //Getters

    /**
     * Get the column value for Active
     *
     * @return the column value
     */
    @ColumnMethod
    public Boolean getActive() {
        return mActive;
    }

    /**
     * Get the column value for Address
     *
     * @return the column value
     */
    @ColumnMethod
    public String getAddress() {
        return mAddress;
    }

    /**
     * Get the column value for AddressType
     *
     * @return the column value
     */
    @ColumnMethod
    public AddressType getAddressType() {
        return mAddressType;
    }

    //Setters

    /**
     * Set the column value for Active
     *
     * @param active the Active to set
     */
    @ColumnMethod
    public void setActive(Boolean active) {
        handleNullAndMemberChange(Columns.ACTIVE.name(), mActive, active, false);
        mActive = active;
    }

    /**
     * Set the column value for Address
     *
     * @param address the Address to set
     */
    @ColumnMethod
    public void setAddress(String address) {
        handleNullAndMemberChange(Columns.ADDRESS.name(), mAddress, address, false);
        mAddress = address;
    }

    /**
     * Set the column value for AddressType
     *
     * @param addressType the AddressType to set
     */
    @ColumnMethod
    public void setAddressType(AddressType addressType) {
        // The setter records the old and new value before replacing the member, so the change is
        // tracked against what was there.
        handleNullAndMemberChange(Columns.ADDRESS_TYPE.name(), mAddressType, addressType, false);
        mAddressType = addressType;
    }

    /**
     * The select return types, in order.
     */
    public static final DBType[] RETURN_TYPES = new DBType[]{DBType.LONG, DBType.BOOLEAN, DBType.STRING, DBType.STRING, DBType.LONG};
    /**
     * The select columns, in order.
     */
    public static final List<String> COLUMNS = Arrays.asList(new String[]{Columns.EVENT_SUBSCRIBER_ID.name(), Columns.ACTIVE.name(), Columns.ADDRESS.name(), Columns.ADDRESS_TYPE.name(), "REVISION"});

    private BeanIdentityList<JobSubscriptionBean> mNewJobSubscriptionBeanChildrenByEventSubscriberId;
    private List<JobSubscriptionBean> mOldJobSubscriptionBeanChildrenByEventSubscriberId;
    private static final ReadStmtDefinition GET_JOB_SUBSCRIPTION_CHILDREN_BY_EVENT_SUBSCRIBER_ID = new ReadStmtDefinition(
        "select JOB_SUBSCRIPTION.JOB_SUBSCRIPTION_ID, JOB_SUBSCRIPTION.ACTIVE, JOB_SUBSCRIPTION.ALL_JOBS, JOB_SUBSCRIPTION.EVENT_SUBSCRIBER_ID, JOB_SUBSCRIPTION.REVISION  from $px$JOB_SUBSCRIPTION JOB_SUBSCRIPTION  where EVENT_SUBSCRIBER_ID = ?", new DBType[]{DBType.LONG}, JobSubscriptionBean.RETURN_TYPES, JobSubscriptionBean.COLUMNS
        );
    /**
     * Gets the children of this entity by the key: EVENT_SUBSCRIBER_ID.
     *
     * @return the children of this entity
     * @throws com.renvilia.jdk.db.Database.DBException upon database or parse errors
     */
    public List<JobSubscriptionBean> getJobSubscriptionBeanChildrenByEventSubscriberId() throws DBException {
        // Once any child edit is pending, reads return a read-only view of the pending list rather
        // than querying the table.
        if (mNewJobSubscriptionBeanChildrenByEventSubscriberId != null) {
            return Collections.unmodifiableList(mNewJobSubscriptionBeanChildrenByEventSubscriberId);
        }
        return JobSubscriptionBean.getJobSubscriptionBeanRows(GET_JOB_SUBSCRIPTION_CHILDREN_BY_EVENT_SUBSCRIBER_ID, getPrimaryKeyId());
    }

    private void manageOldJobSubscriptionBeanChildrenByEventSubscriberId() throws DBException {
        // The snapshot is taken only while it is still null, so repeated edits keep the children
        // as they were before the first change. A bean with no primary key can have no stored
        // children, so it starts with an empty list and skips the query.
        if (getPrimaryKeyId() == null && mOldJobSubscriptionBeanChildrenByEventSubscriberId == null) {
            mOldJobSubscriptionBeanChildrenByEventSubscriberId = new ArrayList<JobSubscriptionBean>();
        } else if (mOldJobSubscriptionBeanChildrenByEventSubscriberId == null) {
            mOldJobSubscriptionBeanChildrenByEventSubscriberId = getJobSubscriptionBeanChildrenByEventSubscriberId();
        }
    }

    private void manageNewJobSubscriptionBeanChildrenByEventSubscriberId() throws DBException {
        if (getPrimaryKeyId() == null && mNewJobSubscriptionBeanChildrenByEventSubscriberId == null) {
            mNewJobSubscriptionBeanChildrenByEventSubscriberId = new BeanIdentityList<JobSubscriptionBean>();
        } else if (mNewJobSubscriptionBeanChildrenByEventSubscriberId == null) {
            // The pending list is a separate copy of the stored children, so adds and removes do
            // not alter the snapshot used for comparison.
            mNewJobSubscriptionBeanChildrenByEventSubscriberId = new BeanIdentityList<JobSubscriptionBean>(getJobSubscriptionBeanChildrenByEventSubscriberId());
        }
    }

    /**
     * Sets the children of this entity by the key: EVENT_SUBSCRIBER_ID.
     *
     * @param list the list to set
     * @throws DBException upon database or parse errors
     */
    public void setJobSubscriptionBeanChildrenByEventSubscriberId(List<JobSubscriptionBean> list) throws DBException {
        // The old snapshot is taken before the new list is replaced. If the order were reversed,
        // the getter would return the new list and the snapshot would no longer show what is
        // stored.
        manageOldJobSubscriptionBeanChildrenByEventSubscriberId();
        // A null list is treated as empty, so on persist every existing child counts as removed.
        // The caller's list is copied, so later changes to it have no effect here.
        mNewJobSubscriptionBeanChildrenByEventSubscriberId = list == null ? new BeanIdentityList<JobSubscriptionBean>() : new BeanIdentityList<JobSubscriptionBean>(list);
        // The bean is marked changed even though no column value changed, so that a child-only
        // edit still counts as a change.
        mIsBeanChanged = true;
    }

    /**
     * Clears the collection of children by the key: EVENT_SUBSCRIBER_ID.
     *
     * @throws DBException upon database or parse errors
     */
    public void clearJobSubscriptionBeanChildrenByEventSubscriberId() throws DBException {
        manageOldJobSubscriptionBeanChildrenByEventSubscriberId();
        mNewJobSubscriptionBeanChildrenByEventSubscriberId = new BeanIdentityList<JobSubscriptionBean>();
        mIsBeanChanged = true;
    }

    /**
     * Adds a child of this entity by the key: EVENT_SUBSCRIBER_ID.
     *
     * @param obj the object to add
     * @throws DBException upon database or parse errors
     */
    public void addJobSubscriptionBeanChildByEventSubscriberId(JobSubscriptionBean obj) throws DBException {
        // manageOld must run before manageNew. Once the new list exists, the getter returns a view
        // of it, and a later snapshot would track pending edits instead of the stored children.
        manageOldJobSubscriptionBeanChildrenByEventSubscriberId();
        manageNewJobSubscriptionBeanChildrenByEventSubscriberId();
        mNewJobSubscriptionBeanChildrenByEventSubscriberId.add(obj);
        mIsBeanChanged = true;
    }

    /**
     * Removes a child of this entity by the key: EVENT_SUBSCRIBER_ID.
     *
     * @param obj the object to remove
     * @throws DBException upon database or parse errors
     */
    public void removeJobSubscriptionBeanChildByEventSubscriberId(JobSubscriptionBean obj) throws DBException {
        manageOldJobSubscriptionBeanChildrenByEventSubscriberId();
        manageNewJobSubscriptionBeanChildrenByEventSubscriberId();
        // Removing a child that is not in the pending list is an error rather than a silent no-op.
        // The message carries this bean's primary key.
        if (!mNewJobSubscriptionBeanChildrenByEventSubscriberId.remove(obj)) {
            throw new DBException("JobSubscriptionBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
        }
        mIsBeanChanged = true;
    }

    private static final ReadStmtDefinition GET_EVENT_SUBSCRIPTION_CHILDREN_BY_EVENT_SUBSCRIBER_ID = new ReadStmtDefinition(
            "select EVENT_SUBSCRIPTION.EVENT_SUBSCRIPTION_ID, EVENT_SUBSCRIPTION.ACTIVE, EVENT_SUBSCRIPTION.CATEGORY, EVENT_SUBSCRIPTION.ENTITY_ID, EVENT_SUBSCRIPTION.EVENT_SUBSCRIBER_ID, EVENT_SUBSCRIPTION.MIN_LEVEL, EVENT_SUBSCRIPTION.REVISION  from $px$EVENT_SUBSCRIPTION EVENT_SUBSCRIPTION  where EVENT_SUBSCRIBER_ID = ?", new DBType[]{DBType.LONG}, EventSubscriptionBean.RETURN_TYPES, EventSubscriptionBean.COLUMNS
    );
    private BeanIdentityList<EventSubscriptionBean> mNewEventSubscriptionBeanChildrenByEventSubscriberId;
    private List<EventSubscriptionBean> mOldEventSubscriptionBeanChildrenByEventSubscriberId;

    /**
     * Gets the children of this entity by the key: EVENT_SUBSCRIBER_ID.
     *
     * @return the children of this entity
     * @throws DBException upon database or parse errors
     */
    public List<EventSubscriptionBean> getEventSubscriptionBeanChildrenByEventSubscriberId() throws DBException {
        if (mNewEventSubscriptionBeanChildrenByEventSubscriberId != null) {
            return Collections.unmodifiableList(mNewEventSubscriptionBeanChildrenByEventSubscriberId);
        }
        return EventSubscriptionBean.getEventSubscriptionBeanRows(GET_EVENT_SUBSCRIPTION_CHILDREN_BY_EVENT_SUBSCRIBER_ID, getPrimaryKeyId());
    }

    private void manageOldEventSubscriptionBeanChildrenByEventSubscriberId() throws DBException {
        if (getPrimaryKeyId() == null && mOldEventSubscriptionBeanChildrenByEventSubscriberId == null) {
            mOldEventSubscriptionBeanChildrenByEventSubscriberId = new ArrayList<EventSubscriptionBean>();
        } else if (mOldEventSubscriptionBeanChildrenByEventSubscriberId == null) {
            mOldEventSubscriptionBeanChildrenByEventSubscriberId = getEventSubscriptionBeanChildrenByEventSubscriberId();
        }
    }

    private void manageNewEventSubscriptionBeanChildrenByEventSubscriberId() throws DBException {
        if (getPrimaryKeyId() == null && mNewEventSubscriptionBeanChildrenByEventSubscriberId == null) {
            mNewEventSubscriptionBeanChildrenByEventSubscriberId = new BeanIdentityList<EventSubscriptionBean>();
        } else if (mNewEventSubscriptionBeanChildrenByEventSubscriberId == null) {
            mNewEventSubscriptionBeanChildrenByEventSubscriberId = new BeanIdentityList<EventSubscriptionBean>(getEventSubscriptionBeanChildrenByEventSubscriberId());
        }
    }

    /**
     * Sets the children of this entity by the key: EVENT_SUBSCRIBER_ID.
     *
     * @param list the list to set
     * @throws DBException upon database or parse errors
     */
    public void setEventSubscriptionBeanChildrenByEventSubscriberId(List<EventSubscriptionBean> list) throws DBException {
        manageOldEventSubscriptionBeanChildrenByEventSubscriberId();
        mNewEventSubscriptionBeanChildrenByEventSubscriberId = list == null ? new BeanIdentityList<EventSubscriptionBean>() : new BeanIdentityList<EventSubscriptionBean>(list);
        mIsBeanChanged = true;
    }

    /**
     * Clears the collection of children by the key: EVENT_SUBSCRIBER_ID.
     *
     * @throws DBException upon database or parse errors
     */
    public void clearEventSubscriptionBeanChildrenByEventSubscriberId() throws DBException {
        manageOldEventSubscriptionBeanChildrenByEventSubscriberId();
        mNewEventSubscriptionBeanChildrenByEventSubscriberId = new BeanIdentityList<EventSubscriptionBean>();
        mIsBeanChanged = true;
    }

    /**
     * Adds a child of this entity by the key: EVENT_SUBSCRIBER_ID.
     *
     * @param obj the object to add
     * @throws DBException upon database or parse errors
     */
    public void addEventSubscriptionBeanChildByEventSubscriberId(EventSubscriptionBean obj) throws DBException {
        manageOldEventSubscriptionBeanChildrenByEventSubscriberId();
        manageNewEventSubscriptionBeanChildrenByEventSubscriberId();
        mNewEventSubscriptionBeanChildrenByEventSubscriberId.add(obj);
        mIsBeanChanged = true;
    }

    /**
     * Removes a child of this entity by the key: EVENT_SUBSCRIBER_ID.
     *
     * @param obj the object to remove
     * @throws DBException upon database or parse errors
     */
    public void removeEventSubscriptionBeanChildByEventSubscriberId(EventSubscriptionBean obj) throws DBException {
        manageOldEventSubscriptionBeanChildrenByEventSubscriberId();
        manageNewEventSubscriptionBeanChildrenByEventSubscriberId();
        if (!mNewEventSubscriptionBeanChildrenByEventSubscriberId.remove(obj)) {
            throw new DBException("EventSubscriptionBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
        }
        mIsBeanChanged = true;
    }

    private static final ReadStmtDefinition GET_NOTIFICATION_CHILDREN_BY_EVENT_SUBSCRIBER_ID = new ReadStmtDefinition(
            "select NOTIFICATION.NOTIFICATION_ID, NOTIFICATION.EVENT_LOG_ID, NOTIFICATION.EVENT_SUBSCRIBER_ID, NOTIFICATION.REVISION  from $px$NOTIFICATION NOTIFICATION  where EVENT_SUBSCRIBER_ID = ?", new DBType[]{DBType.LONG}, NotificationBean.RETURN_TYPES, NotificationBean.COLUMNS
    );
    private BeanIdentityList<NotificationBean> mNewNotificationBeanChildrenByEventSubscriberId;
    private List<NotificationBean> mOldNotificationBeanChildrenByEventSubscriberId;

    /**
     * Gets the children of this entity by the key: EVENT_SUBSCRIBER_ID.
     *
     * @return the children of this entity
     * @throws DBException upon database or parse errors
     */
    public List<NotificationBean> getNotificationBeanChildrenByEventSubscriberId() throws DBException {
        if (mNewNotificationBeanChildrenByEventSubscriberId != null) {
            return Collections.unmodifiableList(mNewNotificationBeanChildrenByEventSubscriberId);
        }
        return NotificationBean.getNotificationBeanRows(GET_NOTIFICATION_CHILDREN_BY_EVENT_SUBSCRIBER_ID, getPrimaryKeyId());
    }

    private void manageOldNotificationBeanChildrenByEventSubscriberId() throws DBException {
        if (getPrimaryKeyId() == null && mOldNotificationBeanChildrenByEventSubscriberId == null) {
            mOldNotificationBeanChildrenByEventSubscriberId = new ArrayList<NotificationBean>();
        } else if (mOldNotificationBeanChildrenByEventSubscriberId == null) {
            mOldNotificationBeanChildrenByEventSubscriberId = getNotificationBeanChildrenByEventSubscriberId();
        }
    }

    private void manageNewNotificationBeanChildrenByEventSubscriberId() throws DBException {
        if (getPrimaryKeyId() == null && mNewNotificationBeanChildrenByEventSubscriberId == null) {
            mNewNotificationBeanChildrenByEventSubscriberId = new BeanIdentityList<NotificationBean>();
        } else if (mNewNotificationBeanChildrenByEventSubscriberId == null) {
            mNewNotificationBeanChildrenByEventSubscriberId = new BeanIdentityList<NotificationBean>(getNotificationBeanChildrenByEventSubscriberId());
        }
    }

    /**
     * Sets the children of this entity by the key: EVENT_SUBSCRIBER_ID.
     *
     * @param list the list to set
     * @throws DBException upon database or parse errors
     */
    public void setNotificationBeanChildrenByEventSubscriberId(List<NotificationBean> list) throws DBException {
        manageOldNotificationBeanChildrenByEventSubscriberId();
        mNewNotificationBeanChildrenByEventSubscriberId = list == null ? new BeanIdentityList<NotificationBean>() : new BeanIdentityList<NotificationBean>(list);
        mIsBeanChanged = true;
    }

    /**
     * Clears the collection of children by the key: EVENT_SUBSCRIBER_ID.
     *
     * @throws DBException upon database or parse errors
     */
    public void clearNotificationBeanChildrenByEventSubscriberId() throws DBException {
        manageOldNotificationBeanChildrenByEventSubscriberId();
        mNewNotificationBeanChildrenByEventSubscriberId = new BeanIdentityList<NotificationBean>();
        mIsBeanChanged = true;
    }

    /**
     * Adds a child of this entity by the key: EVENT_SUBSCRIBER_ID.
     *
     * @param obj the object to add
     * @throws DBException upon database or parse errors
     */
    public void addNotificationBeanChildByEventSubscriberId(NotificationBean obj) throws DBException {
        manageOldNotificationBeanChildrenByEventSubscriberId();
        manageNewNotificationBeanChildrenByEventSubscriberId();
        mNewNotificationBeanChildrenByEventSubscriberId.add(obj);
        mIsBeanChanged = true;
    }

    /**
     * Removes a child of this entity by the key: EVENT_SUBSCRIBER_ID.
     *
     * @param obj the object to remove
     * @throws DBException upon database or parse errors
     */
    public void removeNotificationBeanChildByEventSubscriberId(NotificationBean obj) throws DBException {
        manageOldNotificationBeanChildrenByEventSubscriberId();
        manageNewNotificationBeanChildrenByEventSubscriberId();
        if (!mNewNotificationBeanChildrenByEventSubscriberId.remove(obj)) {
            throw new DBException("NotificationBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
        }
        mIsBeanChanged = true;
    }

    /**
     * The insert lists EVENT_SUBSCRIBER_ID first, matching where getBindVariables places a newly
     * assigned key.
     */
    private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(
            EventSubscriberBean.RAW_TABLE_NAME, "insert into $px$EVENT_SUBSCRIBER(EVENT_SUBSCRIBER_ID, ACTIVE, ADDRESS, ADDRESS_TYPE) values (?, ?, ?, ?)", new DBType[]{DBType.LONG, DBType.BOOLEAN, DBType.STRING, DBType.STRING});
    /**
     * The update binds EVENT_SUBSCRIBER_ID last, matching where getBindVariables appends an
     * existing key.
     */
    private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(
            EventSubscriberBean.RAW_TABLE_NAME, "update $px$EVENT_SUBSCRIBER set ACTIVE = ?, ADDRESS = ?, ADDRESS_TYPE = ? where EVENT_SUBSCRIBER_ID = ?", new DBType[]{DBType.BOOLEAN, DBType.STRING, DBType.STRING, DBType.LONG});
    private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(
            EventSubscriberBean.RAW_TABLE_NAME, "delete from $px$EVENT_SUBSCRIBER where EVENT_SUBSCRIBER_ID = ?", new DBType[]{DBType.LONG});

    private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException {
        validate();
        // validate runs before any DML, so an invalid bean never writes a row. Children are
        // handled only after the parent statement, because they are given this bean's primary key,
        // which getBindVariables may only just have assigned.
        Revision retVal = ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
        handleChildren();
        return retVal;
    }

    @Override
    protected Revision persistInsert() throws DBException {
        // An insert has no prior revision to check against.
        return persist(INSERT_DEF, null);
    }

    @Override
    protected Revision persistUpdate() throws DBException {
        // An update passes the revision read earlier, so the optimistic statement can compare it
        // with the stored row.
        return persist(UPDATE_DEF, getRevision());
    }

    @Override
    protected void persistDelete(boolean cascadeDelete) throws DBException {
        // With cascading on, each child type is deleted before the parent row, since those rows
        // reference EVENT_SUBSCRIBER_ID. The getters return pending children if an edit is in
        // progress, otherwise the stored rows.
        if (cascadeDelete) {
            List<JobSubscriptionBean> jobSubscriptionBeanByEventSubscriberIdChildren = getJobSubscriptionBeanChildrenByEventSubscriberId();
            for (JobSubscriptionBean child : jobSubscriptionBeanByEventSubscriberIdChildren) {
                child.delete(cascadeDelete);
            }
        }
        if (cascadeDelete) {
            List<NotificationBean> notificationBeanByEventSubscriberIdChildren = getNotificationBeanChildrenByEventSubscriberId();
            for (NotificationBean child : notificationBeanByEventSubscriberIdChildren) {
                child.delete(cascadeDelete);
            }
        }
        if (cascadeDelete) {
            List<EventSubscriptionBean> eventSubscriptionBeanByEventSubscriberIdChildren = getEventSubscriptionBeanChildrenByEventSubscriberId();
            for (EventSubscriptionBean child : eventSubscriptionBeanByEventSubscriberIdChildren) {
                child.delete(cascadeDelete);
            }
        }
        // The delete is bound to the current revision through the optimistic statement definition.
        ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
    }

    /**
     * This stays null until the first readLock call on any instance.
     */
    private static StatementDefinition.ReadStmtDefinition sReadLockDef;
    /**
     * Locks the database row for update for the current EventSubscriberBean.  This operation will validate and match the revision as well.
     *
     * @throws com.renvilia.jdk.db.Database.DBException thrown if row cannot be found
     */
    public void readLock() throws DBException {
        // The lock SQL depends on the database dialect, so it is built on first use from the
        // calling thread's database. It is then cached statically and shared by all instances.
        if (sReadLockDef == null) {
            sReadLockDef = new ReadStmtDefinition(
                    ThreadContext.get().getDatabase().getRowLockSQL(
                        EventSubscriberBean.SELECT, EventSubscriberBean.FROM, "where EVENT_SUBSCRIBER_ID = ? and REVISION = ?"
                        ), DBType.LONG, DBType.LONG
                    );
        }
        List<EventSubscriberBean> jobRows = EventSubscriberBean.getEventSubscriberBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
        // No row back means the row is gone or its revision has moved on since this bean was read.
        if (jobRows.isEmpty()) {
            throw new NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
        }
    }

    private static final ReadStmtDefinition GET_EVENT_SUBSCRIBER = new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

    /**
     * Gets rows from table: EVENT_SUBSCRIBER
     *
     * @param sort optional sort options in the order of precedence
     * @return the rows
     * @throws com.renvilia.jdk.db.Database.DBException upon database or parse errors
     */
    public static List<EventSubscriberBean> getAllEventSubscriberBeanRows(SortOption... sort) throws DBException {
        // The sort options are applied to the base select in the order they are given.
        return getEventSubscriberBeanRows(transformReadDef(GET_EVENT_SUBSCRIBER, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
    }

    /**
     * Gets the rows for the given statement as EventSubscriberBean value objects.
     *
     * @param stmt     the stmt definition
     * @param bindVars the bind vars
     * @return the beans
     * @throws DBException upon database or parse errors
     */
    public static List<EventSubscriberBean> getEventSubscriberBeanRows(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
        List<EventSubscriberBean> retVal = new ArrayList<EventSubscriberBean>();
        // Each returned row becomes a new bean with its change tracking cleared.
        List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
        for (Row row : rows) {
            retVal.add(transformReadRow(row));
        }
        return retVal;
    }

    /**
     * Returns the single row for the given PreparedStatementQuery.
     *
     * @param stmt     the statement definition
     * @param bindVars the statement bind variables
     * @return the row
     * @throws DBException            upon database or parse errors
     */
    public static EventSubscriberBean getSingleEventSubscriberBean(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
        Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
        return transformReadRow(row);
    }

    /**
     * Transforms a read database row into a EventSubscriberBean.
     *
     * @param row the database row
     * @return the bean corresponding to the database row
     */
    public static final EventSubscriberBean transformReadRow(Row row) {
        EventSubscriberBean eventSubscriberBean = new EventSubscriberBean();
        // The primary key is set before the columns, so the bean is already identified when the
        // setters run.
        eventSubscriberBean.setPrimaryKeyId(row.getLong(Columns.EVENT_SUBSCRIBER_ID.name()));
        eventSubscriberBean.setActive(row.getBoolean(Columns.ACTIVE.name()));
        eventSubscriberBean.setAddress(row.getString(Columns.ADDRESS.name()));
        // ADDRESS_TYPE is stored as the enum constant name. A null column stays null. A name with
        // no matching constant makes valueOf throw IllegalArgumentException.
        eventSubscriberBean.setAddressType(row.getString(Columns.ADDRESS_TYPE.name()) == null ? null : AddressType.valueOfAddressType(row.getString(Columns.ADDRESS_TYPE.name())));
        eventSubscriberBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
        // The setters above record changes while the row is loaded. Clearing them makes a freshly
        // read bean look unchanged.
        eventSubscriberBean.mAuditItems.clear();
        eventSubscriberBean.mOldVals.clear();
        eventSubscriberBean.mExplicitNullFields.clear();
        eventSubscriberBean.mIsBeanChanged = false;
        return eventSubscriberBean;
    }


    private static final ReadStmtDefinition GET_EVENT_SUBSCRIBER_BY_ADDRESS_AND_ADDRESS_TYPE = new ReadStmtDefinition(
            SELECT_SQL + " where " + Columns.ADDRESS.name() + " = ? and " + Columns.ADDRESS_TYPE.name() + " = ? ", new DBType[]{DBType.STRING, DBType.STRING}, EventSubscriberBean.RETURN_TYPES, EventSubscriberBean.COLUMNS
            );

    /**
     * Get a row by column: ADDRESS and column: ADDRESS_TYPE.
     *
     * @param address     the value to use to find the row
     * @param addressType the value to use to find the row
     * @return the row entity
     * @throws DBException            upon database or parse errors
     */
    public static EventSubscriberBean getEventSubscriberBeanByAddressAndAddressType(String address, AddressType addressType) throws DBException {
        // At most one row is expected for an address and type pair.
        return transformReadRow(ThreadContext.get().getSingleRow(GET_EVENT_SUBSCRIBER_BY_ADDRESS_AND_ADDRESS_TYPE, address, addressType));
    }

    private static final ReadStmtDefinition GET_EVENT_SUBSCRIBER_BY_PK = new ReadStmtDefinition(
            SELECT_SQL + " where " + Columns.EVENT_SUBSCRIBER_ID.name() + " = ?", new DBType[]{DBType.LONG}, EventSubscriberBean.RETURN_TYPES, EventSubscriberBean.COLUMNS
            );

    /**
     * Get a row by column: EVENT_SUBSCRIBER_ID.
     *
     * @param primaryKeyId the value to use to find the row
     * @return the row entity
     * @throws DBException            upon database or parse errors
     */
    public static EventSubscriberBean getEventSubscriberBeanByPrimaryKey(Long primaryKeyId) throws DBException {
        return transformReadRow(ThreadContext.get().getSingleRow(GET_EVENT_SUBSCRIBER_BY_PK, primaryKeyId));
    }

    /**
     * Get a row by column: EVENT_SUBSCRIBER_ID and the given revision.  The revision is verified in java code.
     *
     * @param primaryKeyId the value to use to find the row
     * @param revision     the revision to check against
     * @return the row entity
     * @throws DBException            upon database or parse errors
     */
    public static EventSubscriberBean getEventSubscriberBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException {
        EventSubscriberBean eventSubscriberBean = getEventSubscriberBeanByPrimaryKey(primaryKeyId);
        // The revision is compared after the row is loaded, not in the SQL, so a missing row and a
        // stale revision fail at different points.
        eventSubscriberBean.verifyRevision(revision);
        return eventSubscriberBean;
    }

    /*
     persists/deletes additions/removals to children by given key
    */
    protected void handleChildren() throws DBException {
        // Children in the pending list get this bean's key and are persisted. The old and new
        // lists are then reset to null, so the next edit takes a fresh snapshot from the database.
        // Both lists are null when no child edit is pending.
        List<JobSubscriptionBean> persistableJobSubscriptionBeanChildrenByEventSubscriberId = deleteOldChildrenReturnChildrenToPersist(mOldJobSubscriptionBeanChildrenByEventSubscriberId, mNewJobSubscriptionBeanChildrenByEventSubscriberId);
        for (JobSubscriptionBean bean : persistableJobSubscriptionBeanChildrenByEventSubscriberId) {
            bean.setEventSubscriberId(getPrimaryKeyId());
            bean.persist();
        }
        mOldJobSubscriptionBeanChildrenByEventSubscriberId = null;
        mNewJobSubscriptionBeanChildrenByEventSubscriberId = null;
        List<NotificationBean> persistableNotificationBeanChildrenByEventSubscriberId = deleteOldChildrenReturnChildrenToPersist(mOldNotificationBeanChildrenByEventSubscriberId, mNewNotificationBeanChildrenByEventSubscriberId);
        for (NotificationBean bean : persistableNotificationBeanChildrenByEventSubscriberId) {
            bean.setEventSubscriberId(getPrimaryKeyId());
            bean.persist();
        }
        mOldNotificationBeanChildrenByEventSubscriberId = null;
        mNewNotificationBeanChildrenByEventSubscriberId = null;
        List<EventSubscriptionBean> persistableEventSubscriptionBeanChildrenByEventSubscriberId = deleteOldChildrenReturnChildrenToPersist(mOldEventSubscriptionBeanChildrenByEventSubscriberId, mNewEventSubscriptionBeanChildrenByEventSubscriberId);
        for (EventSubscriptionBean bean : persistableEventSubscriptionBeanChildrenByEventSubscriberId) {
            bean.setEventSubscriberId(getPrimaryKeyId());
            bean.persist();
        }
        mOldEventSubscriptionBeanChildrenByEventSubscriberId = null;
        mNewEventSubscriptionBeanChildrenByEventSubscriberId = null;
    }

    @Override
    public void validate() throws CollectionException {
        // All failures are collected so that one CollectionException reports every invalid field
        // at once.
        List<Exception> exceptions = new ArrayList<Exception>();

        if (getActive() == null) {
            exceptions.add(new DBException("Active does not allow nulls."));
        }

        if (getAddress() == null) {
            exceptions.add(new DBException("Address does not allow nulls."));
        }

        // The limit of 255 matches the size declared for Columns.ADDRESS.
        if (getAddress() != null && getAddress().length() > 255) {
            exceptions.add(new DBException("Length of " + getAddress().length() + " on Address is greater than the allowed length of 255."));
        }

        if (getAddressType() == null) {
            exceptions.add(new DBException("AddressType does not allow nulls."));
        }

        if (!exceptions.isEmpty()) {
            throw new CollectionException(exceptions, "Validation of the bean " + EventSubscriberBean.RAW_TABLE_NAME + " failed.");
        }
    }

    private Object[] getBindVariables() throws DBException {
        List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[]{
                getActive(),
                getAddress(),
                getAddressType()
                }
        );
        // A bean without a primary key takes the next value from the table's sequence here, so
        // building bind variables also assigns the id. The id goes first to match the INSERT
        // column order. For example, the bind list becomes [id, active, address, type].
        if (getPrimaryKeyId() == null) {
            setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(EventSubscriberBean.RAW_TABLE_NAME));
            bindVariables.add(0, getPrimaryKeyId());
        } else {
            // An existing key goes last to match the UPDATE's where clause. For example, the bind
            // list becomes [active, address, type, id]. Reordering either branch would bind values
            // to the wrong columns.
            bindVariables.add(getPrimaryKeyId());
        }
        return bindVariables.toArray();
    }

    @Override
    protected boolean memberEquals(EventSubscriberBean eventSubscriberBean) {

        // Equality covers the primary key and column values only; revision and children are not
        // compared.
        return LangUtil.objsEquals(this.getPrimaryKeyId(), eventSubscriberBean.getPrimaryKeyId()) &&

                LangUtil.objsEquals(this.getActive(), eventSubscriberBean.getActive()) &&
                LangUtil.objsEquals(this.getAddress(), eventSubscriberBean.getAddress()) &&
                LangUtil.objsEquals(this.getAddressType(), eventSubscriberBean.getAddressType());
    }

    @Override
    public Map<String, Object> toMap(boolean includeChildren) throws DBException {
        Map<String, Object> retVal = new LinkedHashMap<String, Object>();
        // This fixed type key identifies the bean kind in the map, separate from the field
        // entries.
        retVal.put("com.renvilia.bean.type", "com.renvilia.ops.EventSubscriberBean");
        retVal.put("EventSubscriberBean.PrimaryKeyId", getPrimaryKeyId());
        retVal.put("EventSubscriberBean.Revision", getRevision());

        retVal.put("EventSubscriberBean.Active", getActive());
        retVal.put("EventSubscriberBean.Address", getAddress());
        retVal.put("EventSubscriberBean.AddressType", getAddressType());
        // Including children loads them into both the snapshot and the pending lists as a side
        // effect. For a bean without a key, both start empty.
        if (includeChildren) {
            manageOldJobSubscriptionBeanChildrenByEventSubscriberId();
            manageNewJobSubscriptionBeanChildrenByEventSubscriberId();
            // The children are mapped under this bean's key with the EventSubscriberId link field.
            childMapHelper("EventSubscriberBean.JobSubscriptionBean", retVal, getJobSubscriptionBeanChildrenByEventSubscriberId(), "EventSubscriberId");
            manageOldNotificationBeanChildrenByEventSubscriberId();
            manageNewNotificationBeanChildrenByEventSubscriberId();
            childMapHelper("EventSubscriberBean.NotificationBean", retVal, getNotificationBeanChildrenByEventSubscriberId(), "EventSubscriberId");
            manageOldEventSubscriptionBeanChildrenByEventSubscriberId();
            manageNewEventSubscriptionBeanChildrenByEventSubscriberId();
            childMapHelper("EventSubscriberBean.EventSubscriptionBean", retVal, getEventSubscriptionBeanChildrenByEventSubscriberId(), "EventSubscriberId");
        }

        return retVal;
    }

}
