package com.renvilia.ops.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database.CollectionException;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Database.NoRowsAffectedException;
import com.renvilia.jdk.db.Direction;
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bean for the JOB_SUB_MODE_CONDITION table.
 */
@AbstractBean.TableName("JOB_SUB_MODE_CONDITION")
public class JobSubModeConditionBean extends AbstractBean<JobSubModeConditionBean>
   {
   /**
    * For internal framework use only. Specifies the underlying JobSubModeCondition table name.
    */
   public static final String RAW_TABLE_NAME = "JOB_SUB_MODE_CONDITION";

   /**
    * For internal framework use only. Specifies the JobSubModeCondition table name with the prefix replacement variable.
    */
   public static final String TOKENIZED_TABLE_NAME = "$px$" + RAW_TABLE_NAME;

   /**
    * Enum representing the columns in this table, with the details of the corresponding field in this bean
    */
   public static enum Columns
      {
      /**
       * ContextKey in JobSubModeConditionBean
       */
      CONTEXT_KEY(255),
      /**
       * JobSubscriptionModeId in JobSubModeConditionBean
       */
      JOB_SUBSCRIPTION_MODE_ID(10),
      /**
       * JobSubModeConditionId in JobSubModeConditionBean
       */
      JOB_SUB_MODE_CONDITION_ID(10),
      /**
       * Operator in JobSubModeConditionBean
       */
      OPERATOR(null),
      /**
       * Value in JobSubModeConditionBean
       */
      VALUE(65535);

      private Integer mLen;

      /**
       * A null length means the column has no size limit, as for OPERATOR.
       */
      private Columns(Integer len)
         {
         mLen = len;
         }

      /**
       * Gets the maximum size for this field, or null if it has none.
       *
       * @return the max size
       */
      public Integer getSize()
         {
         return mLen;
         }

      /**
       * Creates a sort definition that is ascending case sensitive
       *
       * @return the sort option
       */
      public SortOption asc()
         {
         return new SortOption(this, Direction.ASC, false);
         }

      /**
       * Creates a sort definition that is descending case sensitive
       *
       * @return the sort option
       */
      public SortOption desc()
         {
         return new SortOption(this, Direction.DESC, false);
         }

      /**
       * Creates a sort definition that is ascending case insensitive
       *
       * @return the sort option
       */
      public SortOption ascCI()
         {
         return new SortOption(this, Direction.ASC, true);
         }

      /**
       * Creates a sort definition that is descending case insensitive
       *
       * @return the sort option
       */
      public SortOption descCI()
         {
         return new SortOption(this, Direction.DESC, true);
         }
      }

   /**
    * Sort definition for the fields in this bean.
    */
   public static class SortOption extends AbstractSort
      {
      private SortOption(Columns col, Direction dir, boolean caseInsensitive)
         {
         // The sort uses the enum constant name, which is also the column name.
         super(col.name(), dir, caseInsensitive);
         }
      }

   /**
    * List of possible values for the field Operator
    */
   public static enum Operator
      {
      /**
       * GreaterThanOrEqual.
       */
      GREATER_THAN_OR_EQUAL,
      /**
       * NotExists.
       */
      NOT_EXISTS,
      /**
       * Equals.
       */
      EQUALS,
      /**
       * StartsWith.
       */
      STARTS_WITH,
      /**
       * Exists.
       */
      EXISTS,
      /**
       * In.
       */
      IN,
      /**
       * NotEquals.
       */
      NOT_EQUALS,
      /**
       * NotIn.
       */
      NOT_IN,
      /**
       * LessThan.
       */
      LESS_THAN,
      /**
       * Contains.
       */
      CONTAINS,
      /**
       * Regexp.
       */
      REGEXP,
      /**
       * GreaterThan.
       */
      GREATER_THAN,
      /**
       * EndsWith.
       */
      ENDS_WITH,
      /**
       * LessThanOrEqual.
       */
      LESS_THAN_OR_EQUAL,;

      /**
       * Returns the display name of the field.
       * @return the display name
       */
      public String getDisplayName()
         {
         return StringUtil.getDisplayName(this);
         }

      /**
       * Looks up an enum by its constant name - calls valueOf(String).
       *
       * @param val the name of the enum
       * @return the enum
       */
      public static Operator valueOfOperator(String val)
         {
         return valueOf(val);
         }
      }

   private String mContextKey;

   private Long mJobSubscriptionModeId;

   private Operator mOperator;

   private String mValue;

   /**
    * Gets the ContextKey.
    * <p>
    * TABLE: JOB_SUB_MODE_CONDITION, COLUMN: CONTEXT_KEY
    * </p>
    * <p>
    * Not Null, max length 255
    * </p>
    *
    * @return the ContextKey
    */
   @ColumnMethod
   public String getContextKey()
      {
      return mContextKey;
      }

   /**
    * Gets the JobSubscriptionModeId.
    * <p>
    * TABLE: JOB_SUB_MODE_CONDITION, COLUMN: JOB_SUBSCRIPTION_MODE_ID
    * </p>
    * <p>
    * Not Null, max scale 10
    * </p>
    *
    * @return the JobSubscriptionModeId
    */
   @ColumnMethod
   public Long getJobSubscriptionModeId()
      {
      // The id can come from two places. When a parent bean is attached, its primary key wins over
      // the raw id. Each setter clears the other source, so only one of them is ever in use.
      if (mJobSubscriptionModeBeanByJobSubscriptionModeId == null)
         {
         return mJobSubscriptionModeId;
         }
      else
         {
         return mJobSubscriptionModeBeanByJobSubscriptionModeId.getPrimaryKeyId();
         }
      }

   /**
    * Gets the Operator.
    * <p>
    * TABLE: JOB_SUB_MODE_CONDITION, COLUMN: OPERATOR
    * </p>
    * <p>
    * Not Null.
    * </p>
    *
    * @return the Operator
    */
   @ColumnMethod
   public Operator getOperator()
      {
      return mOperator;
      }

   /**
    * Gets the Value.
    * <p>
    * TABLE: JOB_SUB_MODE_CONDITION, COLUMN: VALUE
    * </p>
    * <p>
    * Nullable, CLOB(65535)
    * </p>
    *
    * @return the Value
    */
   @ColumnMethod
   public String getValue()
      {
      return mValue;
      }

   /**
    * Sets the ContextKey.
    * <p>
    * TABLE: JOB_SUB_MODE_CONDITION, COLUMN: CONTEXT_KEY
    * </p>
    * <p>
    * Not Null, max length 255
    * </p>
    *
    * @param contextKey the new ContextKey
    */
   @ColumnMethod
   public void setContextKey(String contextKey)
      {
      handleNullAndMemberChange("CONTEXT_KEY", mContextKey, contextKey, false);
      mContextKey = contextKey;
      }

   /**
    * Sets the JobSubscriptionModeId.
    * <p>
    * TABLE: JOB_SUB_MODE_CONDITION, COLUMN: JOB_SUBSCRIPTION_MODE_ID
    * </p>
    * <p>
    * Not Null, max scale 10
    * </p>
    *
    * @param jobSubscriptionModeId the JobSubscriptionModeId
    */
   @ColumnMethod
   public void setJobSubscriptionModeId(Long jobSubscriptionModeId)
      {
      handleNullAndMemberChange("JOB_SUBSCRIPTION_MODE_ID", mJobSubscriptionModeId, jobSubscriptionModeId, false);
      mJobSubscriptionModeId = jobSubscriptionModeId;
      // Drops any attached parent bean, so the getter returns this raw id and not the old parent's
      // key.
      mJobSubscriptionModeBeanByJobSubscriptionModeId = null;
      }

   /**
    * Sets the Operator.
    * <p>
    * TABLE: JOB_SUB_MODE_CONDITION, COLUMN: OPERATOR
    * </p>
    * <p>
    * Not Null.
    * </p>
    *
    * @param operator the new Operator
    */
   @ColumnMethod
   public void setOperator(Operator operator)
      {
      handleNullAndMemberChange("OPERATOR", mOperator, operator, false);
      mOperator = operator;
      }

   /**
    * Sets the Value.
    * <p>
    * TABLE: JOB_SUB_MODE_CONDITION, COLUMN: VALUE
    * </p>
    * <p>
    * Nullable, CLOB(65535)
    * </p>
    *
    * @param value the new Value
    */
   @ColumnMethod
   public void setValue(String value)
      {
      handleNullAndMemberChange("VALUE", mValue, value, false);
      mValue = value;
      }

   /**
    * For internal use only. The columns in the select clause.
    */
   public static final String SELECT = "select "
      + "JOB_SUB_MODE_CONDITION.JOB_SUB_MODE_CONDITION_ID, "
      + "JOB_SUB_MODE_CONDITION.CONTEXT_KEY, "
      + "JOB_SUB_MODE_CONDITION.JOB_SUBSCRIPTION_MODE_ID, "
      + "JOB_SUB_MODE_CONDITION.OPERATOR, "
      + "JOB_SUB_MODE_CONDITION.VALUE, "
      + "JOB_SUB_MODE_CONDITION.REVISION ";

   /**
    * For internal use only. The tables in the from clause of the select.
    */
   public static final String FROM = " from " + TOKENIZED_TABLE_NAME + " JOB_SUB_MODE_CONDITION ";

   /**
    * For internal use only. Select portion of where sql needed for selecting rows for this bean.
    */
   public static final String SELECT_SQL = SELECT + FROM;

   /**
    * For internal use only. List of types returned by database, in order from db.
    */
   public static final Connection.DBType[] RETURN_TYPES =
      {
         Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.LONG, Connection.DBType.STRING,
         Connection.DBType.CLOB, Connection.DBType.LONG
      };
   /**
    * For internal use only. List of column names, in order from db.
    */
   public static final List<String> COLUMNS = Arrays.asList("JOB_SUB_MODE_CONDITION_ID", "CONTEXT_KEY", "JOB_SUBSCRIPTION_MODE_ID", "OPERATOR", "VALUE", "REVISION");

   /**
    * RETURN_TYPES and COLUMNS must match SELECT column for column. transformReadRow reads each
    * column by its name.
    */
   private static final ReadStmtDefinition GET_JOB_SUB_MODE_CONDITION_ROWS_BY_JOB_SUBSCRIPTION_MODE_ID =
      new ReadStmtDefinition(SELECT_SQL + " where JOB_SUBSCRIPTION_MODE_ID = ?", new Connection.DBType[]
         {
            Connection.DBType.LONG
         }, RETURN_TYPES, COLUMNS);

   /**
    * Returns all JobSubModeConditionBean rows in the database by JobSubscriptionModeBean.
    *
    * @param jobSubscriptionMode the JobSubscriptionModeBean
    * @param sort optional sort definitions
    * @return the list of JobSubModeConditionBean
    * @throws DBException if there is a database error
    */
   public static List<JobSubModeConditionBean> getJobSubModeConditionBeanRowsByJobSubscriptionMode(JobSubscriptionModeBean jobSubscriptionMode, SortOption...sort) throws DBException
      {
      // The filter uses the parent's primary key. A parent bean that was never saved binds null,
      // and "= null" matches no rows in SQL. A null parent throws NullPointerException.
      return getJobSubModeConditionBeanRows(transformReadDef(GET_JOB_SUB_MODE_CONDITION_ROWS_BY_JOB_SUBSCRIPTION_MODE_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobSubscriptionMode.getPrimaryKeyId());
      }

   private JobSubscriptionModeBean mJobSubscriptionModeBeanByJobSubscriptionModeId;

   /**
    * Returns associated JobSubscriptionModeBean.
    *
    * @return the JobSubscriptionModeBean
    * @throws DBException if there is a database error
    */
   public JobSubscriptionModeBean getJobSubscriptionMode() throws DBException
      {
      // With no attached bean, the parent is read from the database on every call and is not kept.
      // Changes made to the returned bean are not persisted by handleParents().
      if (mJobSubscriptionModeBeanByJobSubscriptionModeId == null && getJobSubscriptionModeId() != null)
         {
         return JobSubscriptionModeBean.getJobSubscriptionModeBeanByPrimaryKey(getJobSubscriptionModeId());
         }
      else
         {
         return mJobSubscriptionModeBeanByJobSubscriptionModeId;
         }
      }

   /**
    * Sets a new associated JobSubscriptionModeBean.
    *
    * @param jobSubscriptionModeBean the JobSubscriptionMode
    */
   public void setJobSubscriptionMode(JobSubscriptionModeBean jobSubscriptionModeBean)
      {
      // The change is recorded under the column name, with the parent beans as the old and new
      // values.
      handleNullAndMemberChange("JOB_SUBSCRIPTION_MODE_ID", mJobSubscriptionModeBeanByJobSubscriptionModeId, jobSubscriptionModeBean, false);
      mJobSubscriptionModeBeanByJobSubscriptionModeId = jobSubscriptionModeBean;
      // Clears the raw id, so the id is read from the new parent bean, or is null if the parent
      // bean is null.
      mJobSubscriptionModeId = null;
      }

   private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "insert into " + TOKENIZED_TABLE_NAME + "(JOB_SUB_MODE_CONDITION_ID, CONTEXT_KEY, JOB_SUBSCRIPTION_MODE_ID, OPERATOR, VALUE) values (?, ?, ?, ?, ?)", new Connection.DBType[] {Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.CLOB});

   private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "update " + TOKENIZED_TABLE_NAME + " set CONTEXT_KEY = ?, JOB_SUBSCRIPTION_MODE_ID = ?, OPERATOR = ?, VALUE = ? where JOB_SUB_MODE_CONDITION_ID = ?", new Connection.DBType[] {Connection.DBType.STRING, Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.CLOB, Connection.DBType.LONG});

   private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "delete from " + TOKENIZED_TABLE_NAME + " where JOB_SUB_MODE_CONDITION_ID = ?", new Connection.DBType[] {Connection.DBType.LONG});

   private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException
      {
      // Parents are handled before validation on purpose. For a new parent bean,
      // getJobSubscriptionModeId() reads the parent's primary key, which stays null until the
      // parent is persisted. Validating first would report a null JobSubscriptionModeId.
      handleParents();
      validate();
      // Bind variables are built last, because getBindVariables() may draw a new primary key from
      // the sequence.
      return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
      }

   @Override
   protected Revision persistInsert() throws DBException
      {
      return persist(INSERT_DEF, null);
      }

   @Override
   protected Revision persistUpdate() throws DBException
      {
      // The current revision goes with the update for the optimistic check. An insert passes null
      // because the row has no revision yet.
      return persist(UPDATE_DEF, getRevision());
      }

   @Override
   protected void persistDelete(boolean cascadeDelete) throws DBException
      {
      // Only the primary key is bound, and the revision is checked through the optimistic
      // statement.
      ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
      }

   private static ReadStmtDefinition sReadLockDef;

   /**
    * Locks the underlying database row by primary key and revision.
    *
    * @throws DBException if the lock attempt fails
    */
   public void readLock() throws DBException
      {
      // Built lazily, because the row lock SQL comes from the database taken from ThreadContext.
      // It is static, so it is built once from the first database seen and then reused.
      if (sReadLockDef == null)
         {
         sReadLockDef = new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where JOB_SUB_MODE_CONDITION_ID = ? and REVISION = ?"), Connection.DBType.LONG, Connection.DBType.LONG);
         }
      List<JobSubModeConditionBean> jobRows = getJobSubModeConditionBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
      // An empty result means the row was deleted or its revision moved on after this bean was
      // read.
      if (jobRows.isEmpty())
         {
         // The message shows the SQL with the key and revision filled in.
         throw new NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
         }
      }

   private static final ReadStmtDefinition GET_JOB_SUB_MODE_CONDITION =
      new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

   /**
    * Returns all JobSubModeConditionBean rows in the database.
    *
    * @param sort optional sort definitions
    * @return the list of JobSubModeConditionBean
    * @throws DBException if there is a database error
    */
   public static List<JobSubModeConditionBean> getAllJobSubModeConditionBeanRows(SortOption...sort) throws DBException
      {
      // There is no WHERE clause, so every row of the table is loaded into memory.
      return getJobSubModeConditionBeanRows(transformReadDef(GET_JOB_SUB_MODE_CONDITION, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
      }

   /**
    * Returns JobSubModeConditionBean rows, using the passed in dynamic query.
    *
    * @param stmt the dynamic query
    * @param bindVars the bind variables
    *
    * @return the list of JobSubModeConditionBean
    * @throws DBException if there is a database error
    */
   public static List<JobSubModeConditionBean> getJobSubModeConditionBeanRows(ReadStmtDefinition stmt, Object...bindVars) throws DBException
      {
      // Never null. A query with no matches returns an empty list.
      List<JobSubModeConditionBean> retVal = new ArrayList<>();
      List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
      for (Connection.Row row : rows)
         {
         retVal.add(transformReadRow(row));
         }
      return retVal;
      }

   /**
    * Return a single JobSubModeConditionBean using the passed in dynamic query.
    *
    * @param stmt the dynamic query
    * @param bindVars the bind variables
    *
    * @return the JobSubModeConditionBean
    * @throws DBException if there is a database error
    */
   public static JobSubModeConditionBean getSingleJobSubModeConditionBean(ReadStmtDefinition stmt, Object...bindVars) throws DBException
      {
      Connection.Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
      // Unlike the list method, this one relies on getSingleRow to yield exactly one row.
      return transformReadRow(row);
      }

   /**
    * Converts a database row to the JobSubModeConditionBean.
    *
    * @param row the database row
    *
    * @return the JobSubModeConditionBean
    */
   public static final JobSubModeConditionBean transformReadRow(Connection.Row row)
      {
      JobSubModeConditionBean jobSubModeConditionBean = new JobSubModeConditionBean();
      jobSubModeConditionBean.setPrimaryKeyId(row.getLong("JOB_SUB_MODE_CONDITION_ID"));
      jobSubModeConditionBean.setContextKey(row.getString("CONTEXT_KEY"));
      jobSubModeConditionBean.setJobSubscriptionModeId(row.getLong("JOB_SUBSCRIPTION_MODE_ID"));
      // Enum.valueOf throws NullPointerException on null, hence the guard. A stored name that
      // matches no constant throws IllegalArgumentException.
      jobSubModeConditionBean.setOperator((row.getString("OPERATOR") == null ? null : Operator.valueOfOperator(row.getString("OPERATOR"))));
      jobSubModeConditionBean.setValue(row.getString("VALUE"));
      jobSubModeConditionBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
      // The setters above record audit items, old values and explicit nulls, and mark the bean as
      // changed. Clearing them makes a freshly loaded bean count as unchanged, so persisting it
      // without edits does nothing new.
      jobSubModeConditionBean.mAuditItems.clear();
      jobSubModeConditionBean.mOldVals.clear();
      jobSubModeConditionBean.mExplicitNullFields.clear();
      jobSubModeConditionBean.mIsBeanChanged = false;
      return jobSubModeConditionBean;
      }

   private static final ReadStmtDefinition GET_JOB_SUB_MODE_CONDITION_BY_PK =
      new ReadStmtDefinition(SELECT_SQL + " where JOB_SUB_MODE_CONDITION_ID = ?", new Connection.DBType[] {Connection.DBType.LONG}, RETURN_TYPES, COLUMNS);

   /**
    * Returns JobSubModeConditionBean by its primary key.
    *
    * @param primaryKeyId the JobSubModeConditionId
    * @return the JobSubModeConditionBean
    * @throws DBException if there is a database error
    */
   public static JobSubModeConditionBean getJobSubModeConditionBeanByPrimaryKey(Long primaryKeyId) throws DBException
      {
      return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_SUB_MODE_CONDITION_BY_PK, primaryKeyId));
      }

   /**
    * Returns JobSubModeConditionBean by primary key / revision.
    *
    * @param primaryKeyId the JobSubModeConditionId
    * @param revision the revision
    * @return the JobSubModeConditionBean
    * @throws DBException if there is a database error
    */
   public static JobSubModeConditionBean getJobSubModeConditionBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException
      {
      // The row is loaded first and then compared with the caller's revision, so a stale revision
      // is found after one read.
      JobSubModeConditionBean jobSubModeConditionBean = getJobSubModeConditionBeanByPrimaryKey(primaryKeyId);
      jobSubModeConditionBean.verifyRevision(revision);
      return jobSubModeConditionBean;
      }

   private static final ReadStmtDefinition GET_JOB_SUB_MODE_CONDITION_BY_JOB_SUBSCRIPTION_MODE_ID =
      new ReadStmtDefinition(SELECT_SQL + " where JOB_SUBSCRIPTION_MODE_ID = ? ", new Connection.DBType[] {Connection.DBType.LONG}, RETURN_TYPES, COLUMNS);

   /**
    * Returns JobSubModeConditionBean rows by their JobSubscriptionModeId.
    *
    * @param jobSubscriptionModeId the foreign key
    * @param sort optional sort definitions
    * @return the list of JobSubModeConditionBean
    * @throws DBException if there is a database error
    */
   public static List<JobSubModeConditionBean> getJobSubModeConditionBeanRowsByJobSubscriptionModeId(Long jobSubscriptionModeId, SortOption...sort) throws DBException
      {
      return getJobSubModeConditionBeanRows(transformReadDef(GET_JOB_SUB_MODE_CONDITION_BY_JOB_SUBSCRIPTION_MODE_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobSubscriptionModeId);
      }

   /**
    * Persists a changed parent JobSubscriptionModeBean and takes over its primary key.
    *
    * @throws DBException if there is a database error
    */
   protected void handleParents() throws DBException
      {
      // Only an attached parent with unsaved changes is persisted. An unchanged parent keeps its
      // current primary key.
      if (mJobSubscriptionModeBeanByJobSubscriptionModeId != null && mJobSubscriptionModeBeanByJobSubscriptionModeId.isBeanChanged())
         {
         mJobSubscriptionModeBeanByJobSubscriptionModeId.persist();
         // Copies the parent's key, which may have just been assigned, into the raw id field.
         mJobSubscriptionModeId = mJobSubscriptionModeBeanByJobSubscriptionModeId.getPrimaryKeyId();
         }
      }

   @Override
   public void validate() throws CollectionException
      {
      // Every rule is checked and all failures are thrown together, so one call reports every bad
      // field.
      List<Exception> exceptions = new ArrayList<Exception>();
      if (getContextKey() == null)
         {
         exceptions.add(new DBException("ContextKey does not allow nulls."));
         }
      if (getContextKey() != null && (getContextKey().length() > 255))
         {
         exceptions.add(new DBException("Length of " + getContextKey().length() + " on ContextKey is greater than the allowed length of 255."));
         }
      if (getJobSubscriptionModeId() == null)
         {
         exceptions.add(new DBException("JobSubscriptionModeId does not allow nulls."));
         }
      // The scale check counts the characters of toString(), so a minus sign counts too. For
      // example, 10000000000 (11 chars) fails, and so does -1234567890 (11 chars).
      if (getJobSubscriptionModeId() != null && (getJobSubscriptionModeId().toString().length() > 10))
         {
         exceptions.add(new DBException("Length of " + getJobSubscriptionModeId().toString().length() + " on JobSubscriptionModeId is greater than the allowed scale of 10."));
         }
      // Operator is an enum, so there is no length to check, which matches the null size in
      // Columns.
      if (getOperator() == null)
         {
         exceptions.add(new DBException("Operator does not allow nulls."));
         }
      // VALUE may be null, so only its length is checked, and only when it is set.
      if (getValue() != null && (getValue().length() > 65535))
         {
         exceptions.add(new DBException("Length of " + getValue().length() + " on Value is greater than the allowed length of 65535."));
         }

      if (!exceptions.isEmpty())
         {
         throw new CollectionException(exceptions, "Validation of the bean JOB_SUB_MODE_CONDITION failed.");
         }
      }

   private Object[] getBindVariables() throws DBException
      {
      // The bind order has to match the SQL of the statement being run. The four column values
      // always come first. With no primary key, a new one is drawn from the sequence and put in
      // front, which fits INSERT_DEF: [pk, contextKey, modeId, operator, value]. With a key
      // already set, it goes last, which fits the WHERE clause of UPDATE_DEF: [contextKey, modeId,
      // operator, value, pk].
      List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] {getContextKey(), getJobSubscriptionModeId(), getOperator(), getValue()});
      if (getPrimaryKeyId() == null)
         {
         // The key is set on the bean before the DML runs, so it stays set even if the insert then
         // fails.
         setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
         bindVariables.add(0, getPrimaryKeyId());
         }
      else
         {
         bindVariables.add(getPrimaryKeyId());
         }
      return bindVariables.toArray();
      }

   @Override
   protected boolean memberEquals(JobSubModeConditionBean jobSubModeConditionBean)
      {
      // Revision is not compared. Two beans with the same key and fields are equal even if their
      // revisions differ.
      return LangUtil.objsEquals(getPrimaryKeyId(), jobSubModeConditionBean.getPrimaryKeyId())
      && LangUtil.objsEquals(getContextKey(), jobSubModeConditionBean.getContextKey())
      && LangUtil.objsEquals(getJobSubscriptionModeId(), jobSubModeConditionBean.getJobSubscriptionModeId())
      && LangUtil.objsEquals(getOperator(), jobSubModeConditionBean.getOperator())
      && LangUtil.objsEquals(getValue(), jobSubModeConditionBean.getValue());
      }

   @Override
   public Map<String, Object> toMap(boolean includeChildren) throws DBException
      {
      // A LinkedHashMap keeps the keys in the order they are put. The Revision object is stored as
      // it is, not its number.
      Map<String, Object> retVal = new LinkedHashMap<String, Object>();
      retVal.put("com.renvilia.bean.type", "com.renvilia.ops.JobSubModeConditionBean");
      retVal.put("JobSubModeConditionBean.PrimaryKeyId", getPrimaryKeyId());
      retVal.put("JobSubModeConditionBean.Revision", getRevision());
      retVal.put("JobSubModeConditionBean.ContextKey", getContextKey());
      retVal.put("JobSubModeConditionBean.JobSubscriptionModeId", getJobSubscriptionModeId());
      retVal.put("JobSubModeConditionBean.Operator", getOperator());
      retVal.put("JobSubModeConditionBean.Value", getValue());
      return retVal;
      }

   }// end bean class
