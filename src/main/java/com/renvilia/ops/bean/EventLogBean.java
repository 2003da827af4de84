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
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A class to represent the database table EVENT_LOG for the purposes of object relational mapping.
 */
@AbstractBean.TableName("EVENT_LOG")
public class EventLogBean extends AbstractBean<EventLogBean> {

  public static final String RAW_TABLE_NAME = "EVENT_LOG";
  public static final String TOKENIZED_TABLE_NAME = "$px$" + RAW_TABLE_NAME;

  public static final String SELECT = "select EVENT_LOG.EVENT_LOG_ID, EVENT_LOG.CATEGORY, EVENT_LOG.EVENT_LEVEL, EVENT_LOG.EVENT_TIME, EVENT_LOG.HOST, EVENT_LOG.MESSAGE, EVENT_LOG.SUMMARY, EVENT_LOG.REVISION ";
  public static final String FROM = " from $px$EVENT_LOG EVENT_LOG ";
  /**
   * Must stay equal to SELECT followed by FROM. Those two are also used on their own for the lock
   * query.
   */
  public static final String SELECT_SQL = "select EVENT_LOG.EVENT_LOG_ID, EVENT_LOG.CATEGORY, EVENT_LOG.EVENT_LEVEL, EVENT_LOG.EVENT_TIME, EVENT_LOG.HOST, EVENT_LOG.MESSAGE, EVENT_LOG.SUMMARY, EVENT_LOG.REVISION  from $px$EVENT_LOG EVENT_LOG ";

  /** The possible columns in the definition of the database table. */
  public enum Columns {
    /** value for db column CATEGORY with a size of 50. */
    CATEGORY(50),
    /** value for db column EVENT_LEVEL with a size of 10. */
    EVENT_LEVEL(10),
    /** value for db column EVENT_LOG_ID with a size of 10. */
    EVENT_LOG_ID(10),
    /** value for db column EVENT_TIME with a size of null. */
    EVENT_TIME(null),
    /** value for db column HOST with a size of 100. */
    HOST(100),
    /** value for db column MESSAGE with a size of 16777215. */
    MESSAGE(16777215),
    /** value for db column SUMMARY with a size of 255. */
    SUMMARY(255);

    private Integer mSize;

    /**
     * The size associated with a column value. 
     */
    public Integer getSize() {
      return mSize;
    }

    /**
     * A null size means the column has no length rule. EVENT_TIME is the one column like this.
     */
    Columns(Integer size) {
      mSize = size;
    }

    /**
     * Return a sort option on this column with the direction as ASC and caseInsensitive as false.
     */
    public SortOption asc() {
      return new SortOption(this, Direction.ASC, false);
    }

    /**
     * Return a sort option on this column with the direction as DESC and caseInsensitive as false.
     */
    public SortOption desc() {
      return new SortOption(this, Direction.DESC, false);
    }

    /**
     * Return a sort option on this column with the direction as ASC and caseInsensitive as true.
     */
    public SortOption ascCI() {
      return new SortOption(this, Direction.ASC, true);
    }

    /**
     * Return a sort option on this column with the direction as DESC and caseInsensitive as true.
     */
    public SortOption descCI() {
      return new SortOption(this, Direction.DESC, true);
    }
  }

  /**
   * Used to represent a simple sort option, such as one would use in an ORDER BY clause.
   */
  public static class SortOption extends AbstractSort {
    private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
      super(col.name(), dir, caseInsensitive);
    }
  }

  private String mCategory;

  /** Accessor for Category. Max length of 50. */
  @AbstractBean.ColumnMethod
  public String getCategory() {
    return mCategory;
  }

  private String mEventLevel;

  /** Accessor for EventLevel. Max length of 10. */
  @AbstractBean.ColumnMethod
  public String getEventLevel() {
    return mEventLevel;
  }

  private DateTime mEventTime;

  /** Accessor for EventTime. */
  @AbstractBean.ColumnMethod
  public DateTime getEventTime() {
    return mEventTime;
  }

  private String mHost;

  /** Accessor for Host. Max length of 100. */
  @AbstractBean.ColumnMethod
  public String getHost() {
    return mHost;
  }

  private String mMessage;

  /** Accessor for Message. Max length of 16777215. */
  @AbstractBean.ColumnMethod
  public String getMessage() {
    return mMessage;
  }

  private String mSummary;

  /** Accessor for Summary. Max length of 255. */
  @AbstractBean.ColumnMethod
  public String getSummary() {
    return mSummary;
  }

  /** The data to be written to the Category column. Max length of 50. */
  @AbstractBean.ColumnMethod
  public void setCategory(String category) {
    // The old value is passed before the field is overwritten, so the change can be compared
    // against it.
    handleNullAndMemberChange("CATEGORY", mCategory, category, false);
    mCategory = category;
  }

  /** The data to be written to the EventLevel column. Max length of 10. */
  @AbstractBean.ColumnMethod
  public void setEventLevel(String eventLevel) {
    handleNullAndMemberChange("EVENT_LEVEL", mEventLevel, eventLevel, false);
    mEventLevel = eventLevel;
  }

  /** The data to be written to the EventTime column. */
  @AbstractBean.ColumnMethod
  public void setEventTime(DateTime eventTime) {
    handleNullAndMemberChange("EVENT_TIME", mEventTime, eventTime, false);
    mEventTime = eventTime;
  }

  /** The data to be written to the Host column. Max length of 100. */
  @AbstractBean.ColumnMethod
  public void setHost(String host) {
    handleNullAndMemberChange("HOST", mHost, host, false);
    mHost = host;
  }

  /** The data to be written to the Message column. Max length of 16777215. */
  @AbstractBean.ColumnMethod
  public void setMessage(String message) {
    handleNullAndMemberChange("MESSAGE", mMessage, message, false);
    mMessage = message;
  }

  /** The data to be written to the Summary column. Max length of 255. */
  @AbstractBean.ColumnMethod
  public void setSummary(String summary) {
    handleNullAndMemberChange("SUMMARY", mSummary, summary, false);
    mSummary = summary;
  }

  /**
   * This and COLUMNS are positional and must line up with the eight columns of SELECT, in the same
   * order. MESSAGE is read as a CLOB.
   */
  public static final DBType[] RETURN_TYPES = new DBType[] { DBType.LONG, DBType.STRING, DBType.STRING, DBType.DATETIME, DBType.STRING, DBType.CLOB, DBType.STRING, DBType.LONG};
  public static final List<String> COLUMNS = Arrays.asList("EVENT_LOG_ID", "CATEGORY", "EVENT_LEVEL", "EVENT_TIME", "HOST", "MESSAGE", "SUMMARY", "REVISION");

  private BeanIdentityList<NotificationBean> mNewNotificationBeanChildrenByEventLogId;
  private List<NotificationBean> mOldNotificationBeanChildrenByEventLogId;

  private static final ReadStmtDefinition GET_NOTIFICATION_CHILDREN_BY_EVENT_LOG_ID = new ReadStmtDefinition("select NOTIFICATION.NOTIFICATION_ID, NOTIFICATION.EVENT_LOG_ID, NOTIFICATION.EVENT_SUBSCRIBER_ID, NOTIFICATION.REVISION  from $px$NOTIFICATION NOTIFICATION  where EVENT_LOG_ID = ?", new DBType[] {DBType.LONG}, NotificationBean.RETURN_TYPES, NotificationBean.COLUMNS);
    
  /**
   * 
   * Get a list of NotificationBean children by using the database set for the current thread. 
   * @return the list of NotificationBean children.
   */
  public List<NotificationBean> getNotificationBeanChildrenByEventLogId() throws DBException {
    // A pending list takes precedence over the database. It is returned read-only, so changes go
    // through the add, remove, set and clear methods, which mark the bean changed.
    if (mNewNotificationBeanChildrenByEventLogId != null) {
      return Collections.unmodifiableList(mNewNotificationBeanChildrenByEventLogId);
    }
    else {
      return NotificationBean.getNotificationBeanRows(GET_NOTIFICATION_CHILDREN_BY_EVENT_LOG_ID, getPrimaryKeyId());
    }
  }

  /**
   * Takes the snapshot of the children as they were before the first change, and only once while
   * it is null. A bean without a key can have no stored children, so it gets an empty list instead
   * of a query.
   */
  private void manageOldNotificationBeanChildrenByEventLogId() throws DBException {
    if ((getPrimaryKeyId() == null) && (mOldNotificationBeanChildrenByEventLogId == null)) {
      mOldNotificationBeanChildrenByEventLogId = new ArrayList<NotificationBean>();
    }
    else if (mOldNotificationBeanChildrenByEventLogId == null) {
      // This must run before mNew is assigned. Otherwise the getter would return a view of the
      // pending list, and the snapshot would follow later edits.
      mOldNotificationBeanChildrenByEventLogId = getNotificationBeanChildrenByEventLogId();
    }
  }
    
  /**
   * Seeds the pending list with the current children, or empty when there is no key. Add and
   * remove then work on the full set rather than on only the new items.
   */
  private void manageNewNotificationBeanChildrenByEventLogId() throws DBException {
    if ((getPrimaryKeyId() == null) && (mNewNotificationBeanChildrenByEventLogId == null)) {
      mNewNotificationBeanChildrenByEventLogId = new BeanIdentityList<NotificationBean>();
    }
    else if (mNewNotificationBeanChildrenByEventLogId == null) {
      mNewNotificationBeanChildrenByEventLogId = new BeanIdentityList<NotificationBean>(getNotificationBeanChildrenByEventLogId());
    }
  }
  
  /**
   * 
   * Set a list of NotificationBean children for EventLogBean, replacing whatever was there before.
   * Will not do any persistence right away.
   */
  public void setNotificationBeanChildrenByEventLogId(List<NotificationBean> list) throws DBException {
    // The snapshot is taken before the replacement, so the children present before the change are
    // still known. A null list is treated as empty.
    manageOldNotificationBeanChildrenByEventLogId();
    mNewNotificationBeanChildrenByEventLogId = (list == null) ? new BeanIdentityList<NotificationBean>() : new BeanIdentityList<NotificationBean>(list);
    // Child edits set the change flag even when no column value changed.
    mIsBeanChanged = true;
  }

  /**
   * 
   * This method is used to clear the list of NotificationBean children for EventLogBean. Will not do any persistence right away.
   */
  public void clearNotificationBeanChildrenByEventLogId() throws DBException {
    manageOldNotificationBeanChildrenByEventLogId();
    mNewNotificationBeanChildrenByEventLogId = new BeanIdentityList<NotificationBean>();
    mIsBeanChanged = true;
  }

  /**
   * 
   * This method is used to add children to the list of NotificationBean children for EventLogBean. Will not do any persistence right away.
   */
  public void addNotificationBeanChildByEventLogId(NotificationBean obj) throws DBException {
    manageOldNotificationBeanChildrenByEventLogId();
    manageNewNotificationBeanChildrenByEventLogId();
    mNewNotificationBeanChildrenByEventLogId.add(obj);
    mIsBeanChanged = true;
  }

  /**
   * 
   * This method is used to remove children from the list of NotificationBean children for EventLogBean. Will not do any persistence right away.
   */
  public void removeNotificationBeanChildByEventLogId(NotificationBean obj) throws DBException {
    // The pending list is loaded first, so a child that is only stored and not yet pending can
    // still be removed. Removing an object that is not in the list throws and leaves the change
    // flag untouched.
    manageOldNotificationBeanChildrenByEventLogId();
    manageNewNotificationBeanChildrenByEventLogId();
    if (!mNewNotificationBeanChildrenByEventLogId.remove(obj)) {
      throw new DBException("NotificationBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
    }
    mIsBeanChanged = true;
  }

  /**
   * The types follow the bind order of getBindVariables for insert, with the key first.
   */
  private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "insert into " + TOKENIZED_TABLE_NAME + "(EVENT_LOG_ID, CATEGORY, EVENT_LEVEL, EVENT_TIME, HOST, MESSAGE, SUMMARY) values (?, ?, ?, ?, ?, ?, ?)", new DBType[] {DBType.LONG, DBType.STRING, DBType.STRING, DBType.DATETIME, DBType.STRING, DBType.CLOB, DBType.STRING});

  /**
   * The final LONG is the key bound to the WHERE clause, which getBindVariables appends last on
   * update.
   */
  private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "update " + TOKENIZED_TABLE_NAME + " set CATEGORY = ?, EVENT_LEVEL = ?, EVENT_TIME = ?, HOST = ?, MESSAGE = ?, SUMMARY = ? where EVENT_LOG_ID = ?", new DBType[] {DBType.STRING, DBType.STRING, DBType.DATETIME, DBType.STRING, DBType.CLOB, DBType.STRING, DBType.LONG});

  private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "delete from " + TOKENIZED_TABLE_NAME + " where EVENT_LOG_ID = ?", new DBType[] {DBType.LONG});

  private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException {
    // Validation runs before any SQL, so an invalid bean never reaches the table. All of its
    // failures are thrown together.
    validate();
    Revision retVal = ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
    // Children are handled after the parent row is written. On insert this is the first point
    // where getPrimaryKeyId() holds the new key that each child is given.
    handleChildren();
    return retVal;
  }

  @Override
  protected Revision persistInsert() throws DBException {
    // A new row has no earlier revision to check, so none is passed.
    return persist(INSERT_DEF, null);
  }

  @Override
  protected Revision persistUpdate() throws DBException {
    // The update only succeeds against the revision this bean was read with.
    return persist(UPDATE_DEF, getRevision());
  }

  @Override
  protected void persistDelete(boolean cascadeDelete) throws DBException {
    // With cascade, the children are deleted before the parent row. This means no NOTIFICATION row
    // is left with the removed EVENT_LOG_ID. Without cascade, the children are not touched here.
    if (cascadeDelete) {
      List<NotificationBean> notificationBeanByEventLogIdChildren = getNotificationBeanChildrenByEventLogId();
      for (NotificationBean child : notificationBeanByEventLogIdChildren) {
        child.delete(cascadeDelete);
      }
    }
    // The delete is checked against the current revision, the same way updates are.
    ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
  }

  /** @see #readLock */
  private static ReadStmtDefinition sReadLockDef;

  public void readLock() throws DBException {
    if (sReadLockDef == null) {
      // SELECT and FROM are kept as separate constants so that getRowLockSQL can receive them
      // apart. Binds are the key and then the revision number.
      sReadLockDef = new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where EVENT_LOG_ID = ? and REVISION = ?"), DBType.LONG, DBType.LONG);
    }
    List<EventLogBean> jobRows = EventLogBean.getEventLogBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
    // No row means the row was deleted, or its revision moved on since this bean was read.
    if (jobRows.isEmpty()) {
      throw new NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
    }
  }

  private static final ReadStmtDefinition GET_EVENT_LOG = new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

  /**
   * 
   * Get a list of all event log rows.
   *
   * @param sort - The sort options.
   */
  public static List<EventLogBean> getAllEventLogBeanRows(SortOption... sort) throws DBException {
    return getEventLogBeanRows(transformReadDef(GET_EVENT_LOG, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
  }

  /**
   * Get a list of event log rows. This simply executes the statement and does not append any sort.
   * 
   * @param stmt - The stored statement to use to retrieve the rows from the database.
   * @param bindVars - bind variables to substitute into the SQL statement.
   */
  public static List<EventLogBean> getEventLogBeanRows(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
    List<EventLogBean> retVal = new ArrayList<EventLogBean>();
    List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
    for (Row row : rows) {
      retVal.add(transformReadRow(row));
    }
    return retVal;
  }

  /**
   * Get a single event log row.
   * 
   * @param stmt - The stored statement to use to retrieve the row from the database.
   * @param bindVars - bind variables to substitute into the SQL statement.
   */
  public static EventLogBean getSingleEventLogBean(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
    Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
    return transformReadRow(row);
  }

  /**
   * The setters record changes while the row is copied in. The clears below drop those records, so
   * a freshly read bean is not seen as changed.
   */
  public static final EventLogBean transformReadRow(Row row) {
    EventLogBean eventLogBean = new EventLogBean();
    eventLogBean.setPrimaryKeyId(row.getLong("EVENT_LOG_ID"));
    eventLogBean.setCategory(row.getString("CATEGORY"));
    eventLogBean.setEventLevel(row.getString("EVENT_LEVEL"));
    eventLogBean.setEventTime(row.getDateTime("EVENT_TIME"));
    eventLogBean.setHost(row.getString("HOST"));
    eventLogBean.setMessage(row.getString("MESSAGE"));
    eventLogBean.setSummary(row.getString("SUMMARY"));
    eventLogBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
    // These must stay after all setters. If a setter were moved below them, its change would be
    // recorded again.
    eventLogBean.mAuditItems.clear();  
    eventLogBean.mOldVals.clear();
    eventLogBean.mExplicitNullFields.clear();
    eventLogBean.mIsBeanChanged = false;
    return eventLogBean;
  }

  private static final ReadStmtDefinition GET_EVENT_LOG_BY_PK = new ReadStmtDefinition(SELECT_SQL + " where EVENT_LOG_ID = ?", new DBType[] {DBType.LONG}, RETURN_TYPES, COLUMNS);

  /**
   *
   * Get a EventLogBean by its primary key.
   * @return the EventLogBean object.
   */
  public static EventLogBean getEventLogBeanByPrimaryKey(Long primaryKeyId) throws DBException {
    return transformReadRow(ThreadContext.get().getSingleRow(GET_EVENT_LOG_BY_PK, primaryKeyId));
  }

  /**
   * Get a EventLogBean by its primary key and also checks the revision to make sure it is still
   * the most up to date.
   * @param primaryKeyId the primary key.
   * @param revision the revision caught previously.
   * @return the EventLogBean object.
   */
  public static EventLogBean getEventLogBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException {
    // A row that is missing or has a different revision fails here and is not returned.
    EventLogBean eventLogBean = getEventLogBeanByPrimaryKey(primaryKeyId);
    eventLogBean.verifyRevision(revision);
    return eventLogBean;
  }

  private static final ReadStmtDefinition GET_EVENT_LOG_BY_CATEGORY = new ReadStmtDefinition(SELECT_SQL + " where CATEGORY = ? ", new DBType[] {DBType.STRING}, RETURN_TYPES, COLUMNS);

  /**
   * 
   * Get a list of event log rows by querying for Category.
   * @param category - The Category to query on.
   *
   * @param sort - The sort options.
   */
  public static List<EventLogBean> getEventLogBeanRowsByCategory(String category, SortOption... sort) throws DBException {
    // Sort options are added by transformReadDef. The single bind fills the CATEGORY placeholder.
    return getEventLogBeanRows(transformReadDef(GET_EVENT_LOG_BY_CATEGORY, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), category);
  }

  private static final ReadStmtDefinition GET_EVENT_LOG_BY_HOST = new ReadStmtDefinition(SELECT_SQL + " where HOST = ? ", new DBType[] {DBType.STRING}, RETURN_TYPES, COLUMNS);

  /**
   * 
   * Get a list of event log rows by querying for Host.
   * @param host - The Host to query on.
   *
   * @param sort - The sort options.
   */
  public static List<EventLogBean> getEventLogBeanRowsByHost(String host, SortOption... sort) throws DBException {
    return getEventLogBeanRows(transformReadDef(GET_EVENT_LOG_BY_HOST, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), host);
  }

  private static final ReadStmtDefinition GET_EVENT_LOG_BY_EVENT_TIME_AND_EVENT_LEVEL_AND_CATEGORY_AND_HOST = new ReadStmtDefinition(SELECT_SQL + " where EVENT_TIME = ? and EVENT_LEVEL = ? and CATEGORY = ? and HOST = ? ", new DBType[] {DBType.DATETIME, DBType.STRING, DBType.STRING, DBType.STRING}, RETURN_TYPES, COLUMNS);

  /**
   * 
   * Get a list of event log rows by querying for EventTime, EventLevel, Category, Host.
   * @param eventTime - The EventTime to query on.
   * @param eventLevel - The EventLevel to query on.
   * @param category - The Category to query on.
   * @param host - The Host to query on.
   *
   * @param sort - The sort options.
   */
  public static List<EventLogBean> getEventLogBeanRowsByEventTimeAndEventLevelAndCategoryAndHost(DateTime eventTime, String eventLevel, String category, String host, SortOption... sort) throws DBException {
    // Bind values must keep the order of the placeholders: time, level, category, host.
    return getEventLogBeanRows(transformReadDef(GET_EVENT_LOG_BY_EVENT_TIME_AND_EVENT_LEVEL_AND_CATEGORY_AND_HOST, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), eventTime, eventLevel, category, host);
  }

  protected void handleChildren() throws DBException {
    List<NotificationBean> persistableNotificationBeanChildrenByEventLogId = deleteOldChildrenReturnChildrenToPersist(mOldNotificationBeanChildrenByEventLogId, mNewNotificationBeanChildrenByEventLogId);
    for (NotificationBean bean : persistableNotificationBeanChildrenByEventLogId) {
      bean.setEventLogId(getPrimaryKeyId());
      bean.persist();
    }
    // Both lists are dropped after persisting. The next read of the children then goes back to the
    // database instead of using stale pending state.
    mOldNotificationBeanChildrenByEventLogId = null;
    mNewNotificationBeanChildrenByEventLogId = null;
  }

  /** Will validate the bean and ensure that all not-null values are filled in and of a valid length. */
  @Override
  public void validate() throws CollectionException {
    List<Exception> exceptions = new ArrayList<Exception>();
    // Every rule is checked, and failures are collected instead of stopping at the first one.
    if (getCategory() == null) {
      exceptions.add(new DBException("Category does not allow nulls."));
    }
    if (getCategory() != null && getCategory().length() > 50) {
      exceptions.add(new DBException("Length of " + getCategory().length() + " on Category is greater than the allowed length of 50."));
    }
    if (getEventLevel() == null) {
      exceptions.add(new DBException("EventLevel does not allow nulls."));
    }
    if (getEventLevel() != null && getEventLevel().length() > 10) {
      exceptions.add(new DBException("Length of " + getEventLevel().length() + " on EventLevel is greater than the allowed length of 10."));
    }
    if (getEventTime() == null) {
      exceptions.add(new DBException("EventTime does not allow nulls."));
    }
    if (getHost() == null) {
      exceptions.add(new DBException("Host does not allow nulls."));
    }
    if (getHost() != null && getHost().length() > 100) {
      exceptions.add(new DBException("Length of " + getHost().length() + " on Host is greater than the allowed length of 100."));
    }
    // MESSAGE is the only text column without a null check. Like EVENT_TIME, it is checked for
    // length only when it is present.
    if (getMessage() != null && getMessage().length() > 16777215) {
      exceptions.add(new DBException("Length of " + getMessage().length() + " on Message is greater than the allowed length of 16777215."));
    }
    if (getSummary() == null) {
      exceptions.add(new DBException("Summary does not allow nulls."));
    }
    if (getSummary() != null && getSummary().length() > 255) {
      exceptions.add(new DBException("Length of " + getSummary().length() + " on Summary is greater than the allowed length of 255."));
    }
    if (!exceptions.isEmpty()) {
      throw new CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
    }
  }

  private Object[] getBindVariables() throws DBException {
    // Bind order has to follow the statement in use. On insert the key goes first to match the
    // INSERT column list, e.g. [id, category, level, time, host, message, summary]. On update it
    // goes last to match the WHERE clause, e.g. [category, level, time, host, message, summary,
    // id].
    List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] {getCategory(), getEventLevel(), getEventTime(), getHost(), getMessage(), getSummary()});
    // A bean with no key takes the next value from the RAW_TABLE_NAME sequence here and keeps it.
    // This is how an inserted bean has its key before handleChildren runs.
    if (getPrimaryKeyId() == null) {
      setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
      bindVariables.add(0, getPrimaryKeyId());
    }
    else {
      bindVariables.add(getPrimaryKeyId());
    }
    return bindVariables.toArray();
  }

  @Override
  protected boolean memberEquals(EventLogBean eventLogBean) {
    // Revision and children are not compared. Two beans with the same key and column values are
    // equal even if their revisions differ.
    return LangUtil.objsEquals(getPrimaryKeyId(), eventLogBean.getPrimaryKeyId()) &&
      LangUtil.objsEquals(getCategory(), eventLogBean.getCategory()) &&
      LangUtil.objsEquals(getEventLevel(), eventLogBean.getEventLevel()) &&
      LangUtil.objsEquals(getEventTime(), eventLogBean.getEventTime()) &&
      LangUtil.objsEquals(getHost(), eventLogBean.getHost()) &&
      LangUtil.objsEquals(getMessage(), eventLogBean.getMessage()) &&
      LangUtil.objsEquals(getSummary(), eventLogBean.getSummary());
  }

  @Override
  public Map<String, Object> toMap(boolean includeChildren) throws DBException {
    //ensure that the keys for the map are ordered properly.
    Map<String, Object> retVal = new LinkedHashMap<String, Object>();
    // This type string is written as it stands and does not follow the package of this class.
    retVal.put("com.renvilia.bean.type", "com.renvilia.ops.EventLogBean");
    retVal.put("EventLogBean.PrimaryKeyId", getPrimaryKeyId());
    retVal.put("EventLogBean.Revision", getRevision());
    retVal.put("EventLogBean.Category", getCategory());
    retVal.put("EventLogBean.EventLevel", getEventLevel());
    retVal.put("EventLogBean.EventTime", getEventTime());
    retVal.put("EventLogBean.Host", getHost());
    retVal.put("EventLogBean.Message", getMessage());
    retVal.put("EventLogBean.Summary", getSummary());
    // Loading the snapshot and the pending list here leaves both populated after the call. The map
    // then shows the pending children, if any exist.
    if (includeChildren) {
      manageOldNotificationBeanChildrenByEventLogId();
      manageNewNotificationBeanChildrenByEventLogId();
      childMapHelper("EventLogBean.NotificationBean", retVal, getNotificationBeanChildrenByEventLogId(), "EventLogId");
    }
    return retVal;
  }
}
