/*
 * Maps rows of the NOTIFICATION table, each tying an event log entry to an event subscriber, onto
 * beans and back. Reads run static ReadStmtDefinitions through the ThreadContext database and turn
 * each row into a bean with transformReadRow, which then clears change tracking. Each foreign key
 * is held either as a raw id or as an attached parent bean; setting one side clears the other, and
 * the getters prefer the parent bean's key. Writes go through persist, which saves changed parent
 * beans first, then validates, then runs optimistic DML against the bean's revision.
 */
package com.renvilia.ops.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bean for table NOTIFICATION.
 */
@AbstractBean.TableName("NOTIFICATION")
public class NotificationBean extends AbstractBean<NotificationBean> {

    public static final String RAW_TABLE_NAME = "NOTIFICATION";
    /**
     * Form used inside SQL text, while RAW_TABLE_NAME labels the statement definitions, revisions
     * and the key sequence.
     */
    public static final String TOKENIZED_TABLE_NAME = "$px$NOTIFICATION";

    /**
     * Raw foreign-key values, read by the getters only while the matching parent bean field below
     * is null.
     */
    private Long mEventLogId;
    private Long mEventSubscriberId;

    /**
     * Attached parent beans; when set they override the raw ids in the getters and are saved first
     * by handleParents if changed.
     */
    private EventLogBean mEventLogBeanByEventLogId;
    private EventSubscriberBean mEventSubscriberBeanByEventSubscriberId;

    public enum Columns {
        /**
         * Every size is 10, the same digit limit validate applies to the two foreign keys.
         */
        EVENT_LOG_ID(10), EVENT_SUBSCRIBER_ID(10), NOTIFICATION_ID(10);
        private Integer mSize;

        public Integer getSize() {
            return mSize;
        }

        Columns(Integer size) {
            mSize = size;
        }

        /**
         * asc and desc sort case-sensitively; ascCI and descCI pass true for case-insensitive
         * sorting.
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

    public static class SortOption extends AbstractSort {
        /**
         * Private, so a sort option can only be built from a Columns constant and its name is
         * always a real column name.
         */
        private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
            super(col.name(), dir, caseInsensitive);
        }
    }

    @AbstractBean.ColumnMethod
    public Long getEventLogId() {
        // With a parent attached its key wins: after setEventLog on a bean whose key is 7, this
        // returns 7 while mEventLogId is null.
        if (mEventLogBeanByEventLogId == null) {
            return mEventLogId;
        } else {
            return mEventLogBeanByEventLogId.getPrimaryKeyId();
        }
    }

    @AbstractBean.ColumnMethod
    public Long getEventSubscriberId() {
        if (mEventSubscriberBeanByEventSubscriberId == null) {
            return mEventSubscriberId;
        } else {
            return mEventSubscriberBeanByEventSubscriberId.getPrimaryKeyId();
        }
    }

    @AbstractBean.ColumnMethod
    public void setEventLogId(Long eventLogId) {
        // Reports the change to the base class under the column name before the field is
        // overwritten, so the old value is still available.
        handleNullAndMemberChange("EVENT_LOG_ID", mEventLogId, eventLogId, false);
        mEventLogId = eventLogId;
        // Detaches any parent bean so the getter returns the id just set.
        mEventLogBeanByEventLogId = null;
    }

    @AbstractBean.ColumnMethod
    public void setEventSubscriberId(Long eventSubscriberId) {
        handleNullAndMemberChange("EVENT_SUBSCRIBER_ID", mEventSubscriberId, eventSubscriberId, false);
        mEventSubscriberId = eventSubscriberId;
        mEventSubscriberBeanByEventSubscriberId = null;
    }

    /**
     * One LONG per selected column, in the order of COLUMNS and SELECT: key, event log id, event
     * subscriber id, REVISION.
     */
    public static final DBType[] RETURN_TYPES = new DBType[]{DBType.LONG, DBType.LONG, DBType.LONG, DBType.LONG};

    public static final List<String> COLUMNS = Arrays.asList("NOTIFICATION_ID", "EVENT_LOG_ID", "EVENT_SUBSCRIBER_ID", "REVISION");

    /**
     * SELECT and FROM are kept apart so readLock can hand them to getRowLockSQL; SELECT_SQL is
     * their concatenation.
     */
    public static final String SELECT = "select NOTIFICATION.NOTIFICATION_ID, NOTIFICATION.EVENT_LOG_ID, NOTIFICATION.EVENT_SUBSCRIBER_ID, NOTIFICATION.REVISION ";
    public static final String FROM = " from $px$NOTIFICATION NOTIFICATION ";
    public static final String SELECT_SQL = "select NOTIFICATION.NOTIFICATION_ID, NOTIFICATION.EVENT_LOG_ID, NOTIFICATION.EVENT_SUBSCRIBER_ID, NOTIFICATION.REVISION  from $px$NOTIFICATION NOTIFICATION ";

    private static final ReadStmtDefinition GET_NOTIFICATION_ROWS_BY_EVENT_LOG_ID =
            new ReadStmtDefinition(SELECT_SQL + " where EVENT_LOG_ID = ?", new DBType[]{DBType.LONG}, RETURN_TYPES, COLUMNS);

    public static List<NotificationBean> getNotificationBeanRowsByEventLog(EventLogBean eventLog, SortOption... sort)
            throws DBException {
        // The parent's primary key is the single bind variable; transformReadDef adapts the
        // statement for the current database and the given sort options.
        return getNotificationBeanRows(
                transformReadDef(GET_NOTIFICATION_ROWS_BY_EVENT_LOG_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort),
                eventLog.getPrimaryKeyId());
    }

    public EventLogBean getEventLog() throws DBException {
        // With only an id known, this loads the parent from the database on every call and does
        // not attach it; it returns null when neither id nor bean is set.
        if (mEventLogBeanByEventLogId == null && getEventLogId() != null) {
            return EventLogBean.getEventLogBeanByPrimaryKey(getEventLogId());
        } else {
            return mEventLogBeanByEventLogId;
        }
    }

    public void setEventLog(EventLogBean eventLogBean) {
        // The change is tracked under EVENT_LOG_ID because the attached bean stands in for that
        // column.
        handleNullAndMemberChange("EVENT_LOG_ID", mEventLogBeanByEventLogId, eventLogBean, false);
        mEventLogBeanByEventLogId = eventLogBean;
        // Clearing the raw id makes getEventLogId read from the bean from now on.
        mEventLogId = null;
    }

    private static final ReadStmtDefinition GET_NOTIFICATION_ROWS_BY_EVENT_SUBSCRIBER_ID = new ReadStmtDefinition(
            SELECT_SQL + " where EVENT_SUBSCRIBER_ID = ?", new DBType[]{DBType.LONG}, RETURN_TYPES, COLUMNS);

    public static List<NotificationBean> getNotificationBeanRowsByEventSubscriber(EventSubscriberBean eventSubscriber, SortOption... sort)
            throws DBException {
        return getNotificationBeanRows(
                transformReadDef(GET_NOTIFICATION_ROWS_BY_EVENT_SUBSCRIBER_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort),
                eventSubscriber.getPrimaryKeyId());
    }

    public EventSubscriberBean getEventSubscriber() throws DBException {
        if (mEventSubscriberBeanByEventSubscriberId == null && getEventSubscriberId() != null) {
            return EventSubscriberBean.getEventSubscriberBeanByPrimaryKey(getEventSubscriberId());
        } else {
            return mEventSubscriberBeanByEventSubscriberId;
        }
    }

    public void setEventSubscriber(EventSubscriberBean eventSubscriberBean) {
        // Same pattern as setEventLog: tracked under the column, and the raw id is cleared.
        handleNullAndMemberChange("EVENT_SUBSCRIBER_ID", mEventSubscriberBeanByEventSubscriberId, eventSubscriberBean, false);
        mEventSubscriberBeanByEventSubscriberId = eventSubscriberBean;
        mEventSubscriberId = null;
    }

    /**
     * Binds the key first, matching getBindVariables, which places a newly drawn key at index 0.
     */
    private static final StatementDefinition.OptimisticStmtDefinition INSERT_DEF = new StatementDefinition.OptimisticStmtDefinition(
            RAW_TABLE_NAME, "insert into " + TOKENIZED_TABLE_NAME + "(NOTIFICATION_ID, EVENT_LOG_ID, EVENT_SUBSCRIBER_ID) values (?, ?, ?)",
            new DBType[]{DBType.LONG, DBType.LONG, DBType.LONG});
    /**
     * Binds the foreign keys before the key, the order getBindVariables yields when the key is
     * already set.
     */
    private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DEF = new StatementDefinition.OptimisticStmtDefinition(
            RAW_TABLE_NAME,
            "update " + TOKENIZED_TABLE_NAME + " set EVENT_LOG_ID = ?, EVENT_SUBSCRIBER_ID = ? where NOTIFICATION_ID = ?",
            new DBType[]{DBType.LONG, DBType.LONG, DBType.LONG});
    private static final StatementDefinition.OptimisticStmtDefinition DELETE_DEF =
            new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,
                    "delete from " + TOKENIZED_TABLE_NAME + " where NOTIFICATION_ID = ?", new DBType[]{DBType.LONG});

    /**
     * Order matters: parents are saved first so their keys exist, validate rejects nulls before
     * any DML, and getBindVariables may then draw a new key from the sequence.
     */
    private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException {
        handleParents();
        validate();
        return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
    }

    @Override
    protected Revision persistInsert() throws DBException {
        // An insert has no earlier revision to check against, so null is passed.
        return persist(INSERT_DEF, null);
    }

    @Override
    protected Revision persistUpdate() throws DBException {
        // Passes the current revision so the update is checked against the row version this bean
        // was read with.
        return persist(UPDATE_DEF, getRevision());
    }

    @Override
    protected void persistDelete(boolean cascadeDelete) throws DBException {
        // Binds only the key and checks the current revision; neither parents nor validation are
        // involved.
        ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
    }

    /**
     * Built on first use because the lock SQL comes from the database in the ThreadContext; it is
     * static, so all instances share it.
     */
    private static ReadStmtDefinition sReadLockDef;

    // locks the row, but does not copy data onto the bean
    public void readLock() throws DBException {
        if (sReadLockDef == null) {
            sReadLockDef = new ReadStmtDefinition(
                    ThreadContext.get()
                            .getDatabase()
                            .getRowLockSQL(SELECT, FROM, "where NOTIFICATION_ID = ? and REVISION = ?"),
                    DBType.LONG, DBType.LONG);
        }
        // Matches both key and revision, so an empty result means the row is gone or its revision
        // has moved on; the rows read are not copied onto this bean.
        List<NotificationBean> jobRows = getNotificationBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
        if (jobRows.isEmpty()) {
            // The message carries the SQL with the key and revision filled in.
            throw new NoRowsAffectedException(
                    "Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision()
                            .getRevision()));
        }
    }

    /**
     * Plain select of the whole table with no where clause, so there are no bind types.
     */
    private static final ReadStmtDefinition GET_NOTIFICATION = new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

    public static List<NotificationBean> getAllNotificationBeanRows(SortOption... sort) throws DBException {
        return getNotificationBeanRows(
                transformReadDef(GET_NOTIFICATION, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
    }

    public static List<NotificationBean> getNotificationBeanRows(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars)
            throws DBException {
        List<NotificationBean> retVal = new ArrayList<>();
        // Every returned row becomes a new, unchanged bean in query order; an empty result gives
        // an empty list.
        List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
        for (Row row : rows) {
            retVal.add(transformReadRow(row));
        }
        return retVal;
    }

    public static NotificationBean getSingleNotificationBean(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars)
            throws DBException {
        Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
        return transformReadRow(row);
    }

    /**
     * Values go in through the normal setters, and the tracking those setters produced is then
     * wiped so a freshly read bean counts as unchanged.
     */
    public static final NotificationBean transformReadRow(Row row) {
        NotificationBean notificationBean = new NotificationBean();
        notificationBean.setPrimaryKeyId(row.getLong("NOTIFICATION_ID"));
        notificationBean.setEventLogId(row.getLong("EVENT_LOG_ID"));
        notificationBean.setEventSubscriberId(row.getLong("EVENT_SUBSCRIBER_ID"));
        notificationBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
        notificationBean.mAuditItems.clear();
        notificationBean.mOldVals.clear();
        notificationBean.mExplicitNullFields.clear();
        notificationBean.mIsBeanChanged = false;
        return notificationBean;
    }

    private static final ReadStmtDefinition GET_NOTIFICATION_BY_EVENT_LOG_ID_AND_EVENT_SUBSCRIBER_ID =
            new ReadStmtDefinition(SELECT_SQL + " where EVENT_LOG_ID = ? and EVENT_SUBSCRIBER_ID = ? ",
                    new DBType[]{DBType.LONG, DBType.LONG}, RETURN_TYPES, COLUMNS);

    public static NotificationBean getNotificationBeanByEventLogIdAndEventSubscriberId(Long eventLogId, Long eventSubscriberId)
            throws DBException {
        // Looks up the single row for one event log and subscriber pair.
        return transformReadRow(ThreadContext.get()
                .getSingleRow(GET_NOTIFICATION_BY_EVENT_LOG_ID_AND_EVENT_SUBSCRIBER_ID, eventLogId, eventSubscriberId));
    }

    private static final ReadStmtDefinition GET_NOTIFICATION_BY_PK =
            new ReadStmtDefinition(SELECT_SQL + " where NOTIFICATION_ID = ?", new DBType[]{DBType.LONG}, RETURN_TYPES, COLUMNS);

    public static NotificationBean getNotificationBeanByPrimaryKey(Long primaryKeyId) throws DBException {
        return transformReadRow(ThreadContext.get().getSingleRow(GET_NOTIFICATION_BY_PK, primaryKeyId));
    }

    public static NotificationBean getNotificationBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException {
        NotificationBean notificationBean = getNotificationBeanByPrimaryKey(primaryKeyId);
        // Loads by key, then checks the loaded revision against the caller's through
        // verifyRevision.
        notificationBean.verifyRevision(revision);
        return notificationBean;
    }

    private static final ReadStmtDefinition GET_NOTIFICATION_BY_EVENT_SUBSCRIBER_ID =
            new ReadStmtDefinition(SELECT_SQL + " where EVENT_SUBSCRIBER_ID = ? ", new DBType[]{DBType.LONG}, RETURN_TYPES, COLUMNS);

    /**
     * Takes a raw id rather than a parent bean; otherwise it runs the same query as
     * getNotificationBeanRowsByEventSubscriber.
     */
    public static List<NotificationBean> getNotificationBeanRowsByEventSubscriberId(Long eventSubscriberId, SortOption... sort)
            throws DBException {
        return getNotificationBeanRows(
                transformReadDef(GET_NOTIFICATION_BY_EVENT_SUBSCRIBER_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort),
                eventSubscriberId);
    }

    protected void handleParents() throws DBException {
        // Only changed parents are saved; afterwards the raw id is copied from the parent's key
        // while the parent stays attached, so the getter keeps reading from it.
        if (mEventSubscriberBeanByEventSubscriberId != null && mEventSubscriberBeanByEventSubscriberId.isBeanChanged()) {
            mEventSubscriberBeanByEventSubscriberId.persist();
            mEventSubscriberId = mEventSubscriberBeanByEventSubscriberId.getPrimaryKeyId();
        }
        if (mEventLogBeanByEventLogId != null && mEventLogBeanByEventLogId.isBeanChanged()) {
            mEventLogBeanByEventLogId.persist();
            mEventLogId = mEventLogBeanByEventLogId.getPrimaryKeyId();
        }
    }

    @Override
    public void validate() throws CollectionException {
        // Failures are collected rather than thrown one by one, so a caller sees every broken
        // field at once.
        List<Exception> exceptions = new ArrayList<>();
        if (getEventLogId() == null) {
            exceptions.add(new DBException("EventLogId does not allow nulls."));
        }
        // Digits are counted via toString: 12345678901 has 11 characters and fails, and a minus
        // sign also counts, so -999999999 has exactly 10.
        if ((getEventLogId() != null) && getEventLogId().toString().length() > 10) {
            exceptions.add(new DBException(
                    "Length of " + getEventLogId().toString().length() + " on EventLogId is greater than the allowed scale of 10."));
        }
        if (getEventSubscriberId() == null) {
            exceptions.add(new DBException("EventSubscriberId does not allow nulls."));
        }
        if ((getEventSubscriberId() != null) && getEventSubscriberId().toString().length() > 10) {
            exceptions.add(new DBException("Length of " + getEventSubscriberId().toString()
                    .length() + " on EventSubscriberId is greater than the allowed scale of 10."));
        }
        if (!exceptions.isEmpty()) {
            throw new CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
        }
    }

    private Object[] getBindVariables() throws DBException {
        // Modifiable because the key is added below, at the front or at the end.
        List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[]{getEventLogId(), getEventSubscriberId()});
        // A new bean takes the next sequence value as its key, giving [key, eventLogId,
        // eventSubscriberId] for INSERT_DEF; a saved bean gives [eventLogId, eventSubscriberId,
        // key] for UPDATE_DEF.
        if (getPrimaryKeyId() == null) {
            setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
            bindVariables.add(0, getPrimaryKeyId());
        } else {
            bindVariables.add(getPrimaryKeyId());
        }
        return bindVariables.toArray();
    }

    @Override
    protected boolean memberEquals(NotificationBean notificationBean) {
        // Compares key and both foreign keys through the getters, so an attached parent's key
        // counts; the revision is not compared.
        return LangUtil.objsEquals(getPrimaryKeyId(), notificationBean.getPrimaryKeyId()) && LangUtil
                .objsEquals(getEventLogId(), notificationBean.getEventLogId()) && LangUtil
                .objsEquals(getEventSubscriberId(), notificationBean.getEventSubscriberId());
    }

    @Override
    public Map<String, Object> toMap(boolean includeChildren) throws DBException {
        Map<String, Object> retVal = new LinkedHashMap<>();
        // Fixed type marker first; the LinkedHashMap keeps the entries in the order they are put.
        retVal.put("com.renvilia.bean.type", "com.renvilia.ops.NotificationBean");
        retVal.put("NotificationBean.PrimaryKeyId", getPrimaryKeyId());
        retVal.put("NotificationBean.Revision", getRevision());
        retVal.put("NotificationBean.EventLogId", getEventLogId());
        retVal.put("NotificationBean.EventSubscriberId", getEventSubscriberId());
        return retVal;
    }
}
