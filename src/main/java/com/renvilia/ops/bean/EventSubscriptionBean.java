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
  * Bean representing a row in the EVENT_SUBSCRIPTION table.
  */
@AbstractBean.TableName("EVENT_SUBSCRIPTION")
public class EventSubscriptionBean extends AbstractBean<EventSubscriptionBean>
{
   public static final String RAW_TABLE_NAME = "EVENT_SUBSCRIPTION";
   /**
    * SQL text uses this tokenized name, while revisions, sequences and sort transforms use
    * RAW_TABLE_NAME.
    */
   public static final String TOKENIZED_TABLE_NAME = "$px$EVENT_SUBSCRIPTION";

   /**
    * Represents the columns in EVENT_SUBSCRIPTION
    */
   public static enum Columns
   {
      /**
       * Sizes mirror the length and scale limits enforced in validate. ACTIVE has none.
       */
      ACTIVE(null),
      CATEGORY(255),
      ENTITY_ID(10),
      EVENT_SUBSCRIBER_ID(10),
      EVENT_SUBSCRIPTION_ID(10),
      MIN_LEVEL(255);

      private Integer mSize;

      public Integer getSize()
      {
         return mSize;
      }

      private Columns(Integer size)
      {
         mSize = size;
      }

      /**
       * Method for defining an ascending, case sensitive sort option on a given Columns enum value
       *
       * @return SortOption on a given Columns enum value where the direction is ascending and case insensitivity is off
       */
      public SortOption asc()
      {
         return new SortOption(this, Direction.ASC, false);
      }

      /**
       * Method for defining an descending, case sensitive sort option on a given Columns enum value
       *
       * @return SortOption on a given Columns enum value where the direction is descending and case insensitivity is off
       */
      public SortOption desc()
      {
         return new SortOption(this, Direction.DESC, false);
      }

      /**
       * Method for defining an ascending, case insensitive sort option on a given Columns enum value.
       *
       * @return SortOption on a given Columns enum value where the direction is ascending and case insensitivity is on
       */
      public SortOption ascCI()
      {
         return new SortOption(this, Direction.ASC, true);
      }

      /**
       * Method for defining an descending, case insensitive sort option on a given Columns enum value.
       *
       * @return SortOption on a given Columns enum value where the direction is descending and case insensitivity is on
       */
      public SortOption descCI()
      {
         return new SortOption(this, Direction.DESC, true);
      }
   }

   /**
    * Options for sorting the result of various queries across the EVENT_SUBSCRIPTION table.
    */
   public static class SortOption extends AbstractSort
   {
      /**
       * Private so that sort options can only be created through Columns, which keeps the sort key
       * to a real column name.
       */
      private SortOption(Columns col, Direction dir, boolean caseInsensitive)
      {
         super(col.name(), dir, caseInsensitive);
      }
   }

   /**
    * New beans start active unless set otherwise. validate rejects an explicit null.
    */
   private Boolean mActive = true;
   private String mCategory;
   private Long mEntityId;
   private Long mEventSubscriberId;
   private String mMinLevel;

   private EventSubscriberBean mEventSubscriberBeanByEventSubscriberId;

   /**
    * Column order here fixes the positions that RETURN_TYPES and COLUMNS describe.
    */
   public static final String SELECT = "select EVENT_SUBSCRIPTION.EVENT_SUBSCRIPTION_ID, EVENT_SUBSCRIPTION.ACTIVE, " + "EVENT_SUBSCRIPTION.CATEGORY, EVENT_SUBSCRIPTION.ENTITY_ID, " + "EVENT_SUBSCRIPTION.EVENT_SUBSCRIBER_ID, " + "EVENT_SUBSCRIPTION.MIN_LEVEL, EVENT_SUBSCRIPTION.REVISION ";

   public static final String FROM = " from $px$EVENT_SUBSCRIPTION EVENT_SUBSCRIPTION ";

   public static final String SELECT_SQL = SELECT + FROM;

   @ColumnMethod
   public Boolean getActive()
   {
      return mActive;
   }

   @ColumnMethod
   public String getCategory()
   {
      return mCategory;
   }

   @ColumnMethod
   public Long getEntityId()
   {
      return mEntityId;
   }

   @ColumnMethod
   public Long getEventSubscriberId()
   {
      // A held parent bean takes precedence over the stored id, so an unsaved parent's key is
      // picked up once it has one. The two setters clear each other's field, so only one source is
      // set at a time.
      if (mEventSubscriberBeanByEventSubscriberId == null)
      {
         return mEventSubscriberId;
      }
      return mEventSubscriberBeanByEventSubscriberId.getPrimaryKeyId();
   }

   @ColumnMethod
   public String getMinLevel()
   {
      return mMinLevel;
   }

   @ColumnMethod
   public void setActive(Boolean active)
   {
      handleNullAndMemberChange("ACTIVE", mActive, active, false);
      mActive = active;
   }

   @ColumnMethod
   public void setCategory(String category)
   {
      handleNullAndMemberChange("CATEGORY", mCategory, category, false);
      mCategory = category;
   }

   @ColumnMethod
   public void setEntityId(Long entityId)
   {
      handleNullAndMemberChange("ENTITY_ID", mEntityId, entityId, false);
      mEntityId = entityId;
   }

   @ColumnMethod
   public void setEventSubscriberId(Long eventSubscriberId)
   {
      handleNullAndMemberChange("EVENT_SUBSCRIBER_ID", mEventSubscriberId, eventSubscriberId, false);
      mEventSubscriberId = eventSubscriberId;
      // Dropping the held parent keeps an explicit id from being overridden by a stale bean in the
      // getter.
      mEventSubscriberBeanByEventSubscriberId = null;
   }

   @ColumnMethod
   public void setMinLevel(String minLevel)
   {
      handleNullAndMemberChange("MIN_LEVEL", mMinLevel, minLevel, false);
      mMinLevel = minLevel;
   }

   /**
    * Types are positional and must follow the column order of SELECT and COLUMNS, with REVISION
    * last.
    */
   public static final Connection.DBType[] RETURN_TYPES = new Connection.DBType[] { Connection.DBType.LONG, Connection.DBType.BOOLEAN, Connection.DBType.STRING, Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.LONG };

   public static final List<String> COLUMNS = Arrays.asList("EVENT_SUBSCRIPTION_ID", "ACTIVE", "CATEGORY", "ENTITY_ID", "EVENT_SUBSCRIBER_ID", "MIN_LEVEL", "REVISION");

   private static final StatementDefinition.ReadStmtDefinition GET_EVENT_SUBSCRIPTION_ROWS_BY_EVENT_SUBSCRIBER_ID = new StatementDefinition.ReadStmtDefinition(SELECT_SQL + " where EVENT_SUBSCRIBER_ID = ?", new Connection.DBType[] { Connection.DBType.LONG }, RETURN_TYPES, COLUMNS);

   /**
    * Finds a list of EventSubscriptionBeans by finding all records that have the same EVENT_SUBSCRIBER_ID
    *
    * @param eventSubscriber
    * @return list of EventSubscriptionBeans that have the same EVENT_SUBSCRIBER_ID
    * @throws Database.DBException
    */
   public static List<EventSubscriptionBean> getEventSubscriptionBeanRowsByEventSubscriber(EventSubscriberBean eventSubscriber, SortOption... sort) throws Database.DBException
   {
      // eventSubscriber must not be null. Only its key is used, so an unsaved subscriber with no
      // key binds null.
      return getEventSubscriptionBeanRows(transformReadDef(GET_EVENT_SUBSCRIPTION_ROWS_BY_EVENT_SUBSCRIBER_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), eventSubscriber.getPrimaryKeyId());
   }

   /**
    * Fetches the parent EventSubscriberBean. The key values in this object are used as a foreign key to find this info.
    *
    * @return this object's parent EventSubscriberBean
    * @throws com.renvilia.jdk.db.Database.DBException
    */
   public EventSubscriberBean getEventSubscriber() throws Database.DBException
   {
      // Load the parent by its id unless it is held locally.
      if ((mEventSubscriberBeanByEventSubscriberId == null) && (getEventSubscriberId() != null))
      {
         // The fetched parent is not stored, so each call without a held bean queries the database
         // again. With neither a bean nor an id this returns null.
         return EventSubscriberBean.getEventSubscriberBeanByPrimaryKey(getEventSubscriberId());
      }
      return mEventSubscriberBeanByEventSubscriberId;
   }

   /**
    * Sets up the relationship between this EventSubscriptionBean and an EventSubscriberBean. This is done by setting the EVENT_SUBSCRIBER_ID value of this row.
    *
    * @param eventSubscriberBean
    */
   public void setEventSubscriber(EventSubscriberBean eventSubscriberBean)
   {
      // The change is recorded under the EVENT_SUBSCRIBER_ID column, because the parent only
      // contributes that column's value.
      handleNullAndMemberChange("EVENT_SUBSCRIBER_ID", mEventSubscriberBeanByEventSubscriberId, eventSubscriberBean, false);
      mEventSubscriberBeanByEventSubscriberId = eventSubscriberBean;
      // Clearing the id makes the parent bean the only source of EVENT_SUBSCRIBER_ID. Its key is
      // copied back in handleParents after it is saved.
      mEventSubscriberId = null;
   }

   private static final StatementDefinition.OptimisticStmtDefinition INSERT_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME, "insert into " + TOKENIZED_TABLE_NAME + "(EVENT_SUBSCRIPTION_ID, ACTIVE, CATEGORY, ENTITY_ID, EVENT_SUBSCRIBER_ID, MIN_LEVEL) values (?, ?, ?, ?, ?, ?)", new Connection.DBType[] { Connection.DBType.LONG, Connection.DBType.BOOLEAN, Connection.DBType.STRING, Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.STRING });

   private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME, "update " + TOKENIZED_TABLE_NAME + " set ACTIVE = ?, CATEGORY = ?, ENTITY_ID = ?, EVENT_SUBSCRIBER_ID = ?, MIN_LEVEL = ? where EVENT_SUBSCRIPTION_ID = ?", new Connection.DBType[] { Connection.DBType.BOOLEAN, Connection.DBType.STRING, Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.LONG });

   private static final StatementDefinition.OptimisticStmtDefinition DELETE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME, "delete from " + TOKENIZED_TABLE_NAME + " where EVENT_SUBSCRIPTION_ID = ?", new Connection.DBType[] { Connection.DBType.LONG });

   private StatementDefinition.Revision persist(StatementDefinition.OptimisticStmtDefinition def, StatementDefinition.Revision rev) throws Database.DBException
   {
      // Parents are saved first so that a newly inserted parent's key is copied into
      // mEventSubscriberId before validate checks it for null and before the bind values are read.
      handleParents();
      validate();
      // On update the revision guards against concurrent changes. Insert passes no revision.
      return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
   }

   /** {@inheritDoc} */
   @Override
   protected StatementDefinition.Revision persistInsert() throws Database.DBException
   {
      return persist(INSERT_DEF, null);
   }

   /** {@inheritDoc} */
   @Override
   protected StatementDefinition.Revision persistUpdate() throws Database.DBException
   {
      return persist(UPDATE_DEF, getRevision());
   }

   /** {@inheritDoc} */
   @Override
   protected void persistDelete(boolean cascadeDelete) throws Database.DBException
   {
      // The delete only matches while the held revision is current.
      ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
   }

   private static StatementDefinition.ReadStmtDefinition sReadLockDef;

   /**
    * Locks a database row associated with this bean, using a read statement. An exception is thrown if the row could
    * not be locked.
    *
    * @throws Database.DBException
    */
   public void readLock() throws Database.DBException
   {
      if (sReadLockDef == null)
      {
         // The lock SQL depends on the database, so it is built on first use and then reused for
         // later calls.
         sReadLockDef = new StatementDefinition.ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where EVENT_SUBSCRIPTION_ID = ? and REVISION = ?"), Connection.DBType.LONG, Connection.DBType.LONG);
      }

      List<EventSubscriptionBean> jobRows = getEventSubscriptionBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());

      // No row means the key and revision no longer match, either because the row was changed or
      // removed since it was read.
      if (jobRows.isEmpty())
      {
         throw new Database.NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
      }
   }

   /**
    * This definition has no where clause and no bind types. It reads every row in the table.
    */
   private static final StatementDefinition.ReadStmtDefinition GET_EVENT_SUBSCRIPTION = new StatementDefinition.ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

   /**
    * Finds every EventSubscriptionBean row.
    *
    * @return List of every EventSubscriptionBean row
    * @throws com.renvilia.jdk.db.Database.DBException
    */
   public static List<EventSubscriptionBean> getAllEventSubscriptionBeanRows(SortOption... sort) throws Database.DBException
   {
      return getEventSubscriptionBeanRows(transformReadDef(GET_EVENT_SUBSCRIPTION, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
   }

   public static List<EventSubscriptionBean> getEventSubscriptionBeanRows(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws Database.DBException
   {
      List<EventSubscriptionBean> eventSubscriptionBeans = new ArrayList<EventSubscriptionBean>();

      // Rows are read fully before mapping, and no matches gives an empty list.
      List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);

      for (Connection.Row row : rows)
      {
         eventSubscriptionBeans.add(transformReadRow(row));
      }
      return eventSubscriptionBeans;
   }

   public static EventSubscriptionBean getSingleEventSubscriptionBean(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws Database.DBException
   {
      Connection.Row row = ThreadContext.get().getSingleRow(stmt, bindVars);

      return transformReadRow(row);
   }

   public static final EventSubscriptionBean transformReadRow(Connection.Row row)
   {
      EventSubscriptionBean eventSubscriptionBean = new EventSubscriptionBean();
      eventSubscriptionBean.setPrimaryKeyId(row.getLong("EVENT_SUBSCRIPTION_ID"));
      eventSubscriptionBean.setActive(row.getBoolean("ACTIVE"));
      eventSubscriptionBean.setCategory(row.getString("CATEGORY"));
      eventSubscriptionBean.setEntityId(row.getLong("ENTITY_ID"));
      eventSubscriptionBean.setEventSubscriberId(row.getLong("EVENT_SUBSCRIBER_ID"));
      eventSubscriptionBean.setMinLevel(row.getString("MIN_LEVEL"));
      // The revision read here is what the optimistic update, delete and readLock later compare
      // against.
      eventSubscriptionBean.setRevision(new StatementDefinition.Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
      // The setters above recorded every loaded value as a change. Clearing the tracking
      // afterwards leaves a freshly read bean marked unchanged, so it is not written back unless
      // modified.
      eventSubscriptionBean.mAuditItems.clear();
      eventSubscriptionBean.mOldVals.clear();
      eventSubscriptionBean.mExplicitNullFields.clear();
      eventSubscriptionBean.mIsBeanChanged = false;
      return eventSubscriptionBean;
   }

   private static final StatementDefinition.ReadStmtDefinition GET_EVENT_SUBSCRIPTION_BY_EVENT_SUBSCRIBER_ID_AND_CATEGORY_AND_ENTITY_ID = new StatementDefinition.ReadStmtDefinition(SELECT_SQL + " where EVENT_SUBSCRIBER_ID = ? and CATEGORY = ? and ENTITY_ID = ? ", new Connection.DBType[] { Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.LONG }, RETURN_TYPES, COLUMNS);

   /**
    * Finds at most one EventSubscriptionBean row by its EVENT_SUBSCRIBER_ID and CATEGORY and ENTITY_ID
    *
    * @param eventSubscriberId
    * @param category
    * @param entityId
    * @return EventSubscriptionBean at most one found EventSubscriptionBean row
    * @throws com.renvilia.jdk.db.Database.DBException
    */
   public static EventSubscriptionBean getEventSubscriptionBeanByEventSubscriberIdAndCategoryAndEntityId(Long eventSubscriberId, String category, Long entityId) throws Database.DBException
   {
      // Any of the three values may be null, but a null bind will not match in "=" comparisons.
      return transformReadRow(ThreadContext.get().getSingleRow(GET_EVENT_SUBSCRIPTION_BY_EVENT_SUBSCRIBER_ID_AND_CATEGORY_AND_ENTITY_ID, eventSubscriberId, category, entityId));
   }

   private static final StatementDefinition.ReadStmtDefinition GET_EVENT_SUBSCRIPTION_BY_PK = new StatementDefinition.ReadStmtDefinition(SELECT_SQL + " where EVENT_SUBSCRIPTION_ID = ?", new Connection.DBType[] { Connection.DBType.LONG }, RETURN_TYPES, COLUMNS);

   /**
    * Finds at most one EventSubscriptionBean row by its primary key column
    *
    * @param primaryKeyId
    * @return EventSubscriptionBean at most one found EventSubscriptionBean row
    * @throws com.renvilia.jdk.db.Database.DBException
    */
   public static EventSubscriptionBean getEventSubscriptionBeanByPrimaryKey(Long primaryKeyId) throws Database.DBException
   {
      return transformReadRow(ThreadContext.get().getSingleRow(GET_EVENT_SUBSCRIPTION_BY_PK, primaryKeyId));
   }

   /**
    * Finds at most one EventSubscriptionBean row by its primary key column and revision
    *
    * @param primaryKeyId
    * @param revision
    * @return EventSubscriptionBean at most one found EventSubscriptionBean row
    * @throws com.renvilia.jdk.db.Database.DBException
    */
   public static EventSubscriptionBean getEventSubscriptionBeanByPrimaryKeyAndRevision(Long primaryKeyId, StatementDefinition.Revision revision) throws Database.DBException
   {
      EventSubscriptionBean eventSubscriptionBean = getEventSubscriptionBeanByPrimaryKey(primaryKeyId);

      // The row is loaded by key first, and the revision is then checked against the one passed
      // in.
      eventSubscriptionBean.verifyRevision(revision);
      return eventSubscriptionBean;
   }

   private static final StatementDefinition.ReadStmtDefinition GET_EVENT_SUBSCRIPTION_BY_CATEGORY = new StatementDefinition.ReadStmtDefinition(SELECT_SQL + " where CATEGORY = ? ", new Connection.DBType[] { Connection.DBType.STRING }, RETURN_TYPES, COLUMNS);

   /**
    * Finds a list of EventSubscriptionBean rows by their CATEGORY
    *
    * @param category
    * @return List of EventSubscriptionBean found according to their CATEGORY
    * @throws com.renvilia.jdk.db.Database.DBException
    */
   public static List<EventSubscriptionBean> getEventSubscriptionBeanRowsByCategory(String category, SortOption... sort) throws Database.DBException
   {
      return getEventSubscriptionBeanRows(transformReadDef(GET_EVENT_SUBSCRIPTION_BY_CATEGORY, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), category);
   }

   /**
    * Checks to see if any of the parents of this bean have unsaved changes. If any do, cascade the save up the bean
    * graph.
    *
    * @throws Database.DBException
    */
   protected void handleParents() throws Database.DBException
   {
      if ((mEventSubscriberBeanByEventSubscriberId != null) && mEventSubscriberBeanByEventSubscriberId.isBeanChanged())
      {
         // Only a parent with unsaved changes is persisted. An unchanged parent keeps its current
         // key.
         mEventSubscriberBeanByEventSubscriberId.persist();
         mEventSubscriberId = mEventSubscriberBeanByEventSubscriberId.getPrimaryKeyId();
      }
   }

   /**
    * Ensures all data conforms to database table metadata. This includes checking for data that is too long for a field
    * and making sure that required fields have values present.
    *
    * @throws Database.CollectionException
    */
   @Override
   public void validate() throws Database.CollectionException
   {
      // All failures are collected so a single CollectionException reports every bad field at
      // once.
      List<Exception> exceptions = new ArrayList<Exception>();

      if (getActive() == null)
      {
         exceptions.add(new Database.DBException("Active does not allow nulls."));
      }

      if (getCategory() == null)
      {
         exceptions.add(new Database.DBException("Category does not allow nulls."));
      }

      if ((getCategory() != null) && (getCategory().length() > 255))
      {
         exceptions.add(new Database.DBException("Length of " + getCategory().length() + " on " + "Category" + " is greater than the allowed length of " + 255 + "."));
      }

      // The scale is checked as decimal digits of the string form. For example, 12345678901 has 11
      // characters and is rejected. A minus sign also counts, so -123456789 is 10 characters and
      // passes.
      if ((getEntityId() != null) && (getEntityId().toString().length() > 10))
      {
         exceptions.add(new Database.DBException("Length of " + getEntityId().toString().length() + " on " + "EntityId" + " is greater than the allowed scale of " + 10 + "."));
      }

      if (getEventSubscriberId() == null)
      {
         exceptions.add(new Database.DBException("EventSubscriberId does not allow nulls."));
      }

      if ((getEventSubscriberId() != null) && (getEventSubscriberId().toString().length() > 10))
      {
         exceptions.add(new Database.DBException("Length of " + getEventSubscriberId().toString().length() + " on " + "EventSubscriberId" + " is greater than the allowed scale of " + 10 + "."));
      }

      if (getMinLevel() == null)
      {
         exceptions.add(new Database.DBException("MinLevel does not allow nulls."));
      }

      if ((getMinLevel() != null) && (getMinLevel().length() > 255))
      {
         exceptions.add(new Database.DBException("Length of " + getMinLevel().length() + " on " + "MinLevel" + " is greater than the allowed length of " + 255 + "."));
      }

      if (!exceptions.isEmpty())
      {
         throw new Database.CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
      }
   }

   /**
    * Bind order must match the SQL. Insert puts the key first (EVENT_SUBSCRIPTION_ID, then the
    * five columns), while update puts it last for the where clause. A bean with no key yet is
    * treated as new and gets the next sequence value here. That happens only after validate has
    * passed in persist.
    */
   private Object[] getBindVariables() throws Database.DBException
   {
      List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] { getActive(), getCategory(), getEntityId(), getEventSubscriberId(), getMinLevel() });
      if (getPrimaryKeyId() == null)
      {
         setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
         bindVariables.add(0, getPrimaryKeyId());
      }
      else
      {
         bindVariables.add(getPrimaryKeyId());
      }
      return bindVariables.toArray();
   }

   /**
    * Tests for equality (based on PK and member equality) against another EventSubscriptionBean.
    *
    * @param eventSubscriptionBean
    * @return Boolean value indicating equality of this row and another row.
    */
   @Override
   protected boolean memberEquals(EventSubscriptionBean eventSubscriptionBean)
   {
      // Revision is left out, so two reads of the same row at different revisions compare equal if
      // their column values match.
      return LangUtil.objsEquals(getPrimaryKeyId(), eventSubscriptionBean.getPrimaryKeyId()) && LangUtil.objsEquals(getActive(), eventSubscriptionBean.getActive()) && LangUtil.objsEquals(getCategory(), eventSubscriptionBean.getCategory()) && LangUtil.objsEquals(getEntityId(), eventSubscriptionBean.getEntityId()) && LangUtil.objsEquals(getEventSubscriberId(), eventSubscriptionBean.getEventSubscriberId()) && LangUtil.objsEquals(getMinLevel(), eventSubscriptionBean.getMinLevel());
   }

   /**
    * Returns a map representation of this bean
    *
    * @param includeChildren pull in children and their info when building this map
    * @return returns a map representation of this bean
    * @throws com.renvilia.jdk.db.Database.DBException
    */
   @Override
   public Map<String, Object> toMap(boolean includeChildren) throws Database.DBException
   {
      // A LinkedHashMap keeps the keys in the order they are put.
      Map<String, Object> retVal = new LinkedHashMap<String, Object>();

      retVal.put("com.renvilia.bean.type", "com.renvilia.ops.EventSubscriptionBean");
      retVal.put("EventSubscriptionBean.PrimaryKeyId", getPrimaryKeyId());
      retVal.put("EventSubscriptionBean.Revision", getRevision());
      retVal.put("EventSubscriptionBean.Active", getActive());
      retVal.put("EventSubscriptionBean.Category", getCategory());
      retVal.put("EventSubscriptionBean.EntityId", getEntityId());
      retVal.put("EventSubscriptionBean.EventSubscriberId", getEventSubscriberId());
      retVal.put("EventSubscriptionBean.MinLevel", getMinLevel());

      return retVal;
   }
}
