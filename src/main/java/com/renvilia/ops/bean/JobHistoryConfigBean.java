/*
 * Maps rows of the JOB_HISTORY_CONFIG table to beans that hold a job id, parameter name and type,
 * runtime ordinal, scheduled time and value, and writes them back. Reads use prepared read
 * definitions that share one column list, and each fetched Row becomes a bean through
 * transformReadRow, which then clears change tracking. Writes go through persist, which first
 * persists a changed parent JobBean, then validates, then binds values in the order the insert or
 * update statement expects. Updates, deletes and readLock all carry the bean's Revision, so they
 * need a bean whose Revision has been set, as transformReadRow does.
 */
package com.renvilia.ops.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractBean.ColumnMethod;
import com.renvilia.jdk.bean.AbstractBean.TableName;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Database.CollectionException;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Database.NoRowsAffectedException;
import com.renvilia.jdk.db.Direction;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data model for the JOB_HISTORY_CONFIG table
 */
@TableName(JobHistoryConfigBean.RAW_TABLE_NAME)
@SuppressWarnings("UnusedDeclaration")
public class JobHistoryConfigBean extends AbstractBean<com.renvilia.ops.bean.JobHistoryConfigBean>
{
  /**
   * RAW_TABLE_NAME keys the revisions, the sequence and the sort transforms. TOKENIZED_TABLE_NAME
   * keeps the $px$ prefix that every SQL string in this class also places before the table name.
   */
  public static final String RAW_TABLE_NAME = "JOB_HISTORY_CONFIG";
  public static final String TOKENIZED_TABLE_NAME = "$px$" + RAW_TABLE_NAME;

  /**
   * Column values as last set or loaded. getJobId reads mJobId only while no parent JobBean is
   * attached, because setJob and setJobId each clear the other's field.
   */
  private Long mJobId;
  private String mParameterName;
  private String mParameterType;
  private Long mRuntimeOrdinal;
  private DateTime mScheduledTime;
  private String mValue;

  // Parent beans.
  private com.renvilia.ops.bean.JobBean mJobBeanByJobId;

  /**
   * SELECT plus FROM gives exactly SELECT_SQL. The eight columns are in the same order as COLUMNS
   * and RETURN_TYPES, with REVISION last.
   */
  public static final String SELECT = "select JOB_HISTORY_CONFIG.JOB_HISTORY_CONFIG_ID, JOB_HISTORY_CONFIG.JOB_ID, JOB_HISTORY_CONFIG.PARAMETER_NAME, JOB_HISTORY_CONFIG.PARAMETER_TYPE, JOB_HISTORY_CONFIG.RUNTIME_ORDINAL, JOB_HISTORY_CONFIG.SCHEDULED_TIME, JOB_HISTORY_CONFIG.VALUE, JOB_HISTORY_CONFIG.REVISION ";
  public static final String FROM = " from $px$JOB_HISTORY_CONFIG JOB_HISTORY_CONFIG ";
  public static final String SELECT_SQL = "select JOB_HISTORY_CONFIG.JOB_HISTORY_CONFIG_ID, JOB_HISTORY_CONFIG.JOB_ID, JOB_HISTORY_CONFIG.PARAMETER_NAME, JOB_HISTORY_CONFIG.PARAMETER_TYPE, JOB_HISTORY_CONFIG.RUNTIME_ORDINAL, JOB_HISTORY_CONFIG.SCHEDULED_TIME, JOB_HISTORY_CONFIG.VALUE, JOB_HISTORY_CONFIG.REVISION  from $px$JOB_HISTORY_CONFIG JOB_HISTORY_CONFIG ";

  /**
   * Columns
   */
  public enum Columns
  {
    /**
     * Each size is the limit validate enforces: a digit count for the numeric columns and a
     * character count for the text ones, e.g. PARAMETER_NAME allows 50 characters. SCHEDULED_TIME
     * has no size, so getSize returns null for it. REVISION is selected but has no constant here.
     */
    JOB_HISTORY_CONFIG_ID(10),
    JOB_ID(10),
    PARAMETER_NAME(50),
    PARAMETER_TYPE(255),
    RUNTIME_ORDINAL(10),
    SCHEDULED_TIME(null),
    VALUE(65535);

    private Integer mSize;

    public Integer getSize()
    {
      return mSize;
    }

    Columns(Integer size)
    {
      mSize = size;
    }

    /**
     * asc and desc sort as stored, while the CI variants pass true for case-insensitive sorting.
     * All four build a new SortOption on each call.
     */
    public SortOption asc()
    {
      return new SortOption(this, Direction.ASC, false);
    }

    public SortOption desc()
    {
      return new SortOption(this, Direction.DESC, false);
    }

    public SortOption ascCI()
    {
      return new SortOption(this, Direction.ASC, true);
    }

    public SortOption descCI()
    {
      return new SortOption(this, Direction.DESC, true);
    }
  }


  /**
   * The constructor is private, so only the Columns methods can create a SortOption, and its
   * column name always comes from a Columns constant.
   */
  public static class SortOption extends AbstractSort
  {
    private SortOption(Columns col, Direction dir, boolean caseInsensitive)
    {
      super(col.name(), dir, caseInsensitive);
    }
  }

  // region Getters

  @ColumnMethod
  public Long getJobId()
  {
    // An attached parent takes precedence over the raw id. After setJob(parent), this returns the
    // parent's current key, which stays null until handleParents persists a new parent.
    if (mJobBeanByJobId == null)
    {
      return mJobId;
    }

    return mJobBeanByJobId.getPrimaryKeyId();
  }

  @ColumnMethod
  public String getParameterName()
  {
    return this.mParameterName;
  }

  @ColumnMethod
  public String getParameterType()
  {
    return this.mParameterType;
  }

  @ColumnMethod
  public Long getRuntimeOrdinal()
  {
    return this.mRuntimeOrdinal;
  }

  @ColumnMethod
  public DateTime getScheduledTime()
  {
    return this.mScheduledTime;
  }

  @ColumnMethod
  public String getValue()
  {
    return this.mValue;
  }

  // endregion

  // region Setters

  @ColumnMethod
  public void setJobId(Long jobId)
  {
    // Each setter hands the column name with the old and new values to handleNullAndMemberChange
    // before assigning, because after the assignment the old value would be gone.
    handleNullAndMemberChange(Columns.JOB_ID.name(), mJobId, jobId, false);

    this.mJobId = jobId;
    // Setting a raw id drops any attached parent; otherwise getJobId would keep returning the
    // parent's key and ignore this value.
    mJobBeanByJobId = null;
  }

  @ColumnMethod
  public void setParameterName(String parameterName)
  {
    handleNullAndMemberChange(Columns.PARAMETER_NAME.name(), mParameterName, parameterName, false);

    this.mParameterName = parameterName;
  }

  @ColumnMethod
  public void setParameterType(String parameterType)
  {
    handleNullAndMemberChange(Columns.PARAMETER_TYPE.name(), mParameterType, parameterType, false);

    this.mParameterType = parameterType;
  }

  @ColumnMethod
  public void setRuntimeOrdinal(Long runtimeOrdinal)
  {
    handleNullAndMemberChange(Columns.RUNTIME_ORDINAL.name(), mRuntimeOrdinal, runtimeOrdinal, false);

    this.mRuntimeOrdinal = runtimeOrdinal;
  }

  @ColumnMethod
  public void setScheduledTime(DateTime scheduledTime)
  {
    handleNullAndMemberChange(Columns.SCHEDULED_TIME.name(), mScheduledTime, scheduledTime, false);

    this.mScheduledTime = scheduledTime;
  }

  @ColumnMethod
  public void setValue(String value)
  {
    handleNullAndMemberChange(Columns.VALUE.name(), mValue, value, false);

    this.mValue = value;
  }


  // endregion

  public static final Connection.DBType[] RETURN_TYPES = new Connection.DBType[] {DBType.LONG, DBType.LONG, DBType.STRING, DBType.STRING, DBType.LONG, DBType.DATETIME, DBType.CLOB, DBType.LONG};

  /**
   * Index-aligned with RETURN_TYPES: for example, index 6 is VALUE read as CLOB and index 7 is
   * REVISION read as LONG. Both lists are passed to the static read definitions below.
   */
  public static final List<String> COLUMNS = Arrays.asList(new String[] {"JOB_HISTORY_CONFIG_ID", "JOB_ID", "PARAMETER_NAME", "PARAMETER_TYPE", "RUNTIME_ORDINAL", "SCHEDULED_TIME", "VALUE", "REVISION"});

  // region Read Operations

  private static final ReadStmtDefinition GET_JOB_HISTORY_CONFIG_ROWS_BY_JOB_ID = new ReadStmtDefinition("select " +
    "JOB_HISTORY_CONFIG.JOB_HISTORY_CONFIG_ID" + ", " +
    "JOB_HISTORY_CONFIG.JOB_ID" + ", " +
    "JOB_HISTORY_CONFIG.PARAMETER_NAME" + ", " +
    "JOB_HISTORY_CONFIG.PARAMETER_TYPE" + ", " +
    "JOB_HISTORY_CONFIG.RUNTIME_ORDINAL" + ", " +
    "JOB_HISTORY_CONFIG.SCHEDULED_TIME" + ", " +
    "JOB_HISTORY_CONFIG.VALUE" + ", " +
    "JOB_HISTORY_CONFIG.REVISION " + " from $px$JOB_HISTORY_CONFIG JOB_HISTORY_CONFIG " + " where JOB_ID = ?", new DBType[] {DBType.LONG},
    RETURN_TYPES,
    COLUMNS);

  /**
   * Binds the job's primary key to the JOB_ID filter, so job must be non-null. Any sort options go
   * with the base definition through transformReadDef before the query runs.
   */
  public static List<com.renvilia.ops.bean.JobHistoryConfigBean> getJobHistoryConfigBeanRowsByJob(JobBean job, SortOption... sort) throws DBException
  {
    return getJobHistoryConfigBeanRows(transformReadDef(GET_JOB_HISTORY_CONFIG_ROWS_BY_JOB_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), job.getPrimaryKeyId());
  }

  /**
   * Builds a bean from the {@link Row}
   */
  public static final JobHistoryConfigBean transformReadRow(Row row)
  {
    // Columns are filled through the same public setters that callers use, and the primary key is
    // set directly.
    JobHistoryConfigBean jobHistoryConfigBean = new JobHistoryConfigBean();

    jobHistoryConfigBean.setPrimaryKeyId(row.getLong("JOB_HISTORY_CONFIG_ID"));

    jobHistoryConfigBean.setJobId(row.getLong("JOB_ID"));
    jobHistoryConfigBean.setParameterName(row.getString("PARAMETER_NAME"));
    jobHistoryConfigBean.setParameterType(row.getString("PARAMETER_TYPE"));
    jobHistoryConfigBean.setRuntimeOrdinal(row.getLong("RUNTIME_ORDINAL"));
    jobHistoryConfigBean.setScheduledTime(row.getDateTime("SCHEDULED_TIME"));
    jobHistoryConfigBean.setValue(row.getString("VALUE"));

    // The Revision pairs the table name with the row's REVISION value. persistUpdate,
    // persistDelete and readLock use it later.
    jobHistoryConfigBean.setRevision(new com.renvilia.jdk.db.StatementDefinition.Revision(RAW_TABLE_NAME, row.getLong("REVISION")));

    // Clearing after every setter call resets whatever tracking the setters left, so a bean fresh
    // from the database starts unchanged. A setter call placed after this block would undo that.
    jobHistoryConfigBean.mAuditItems.clear();
    jobHistoryConfigBean.mOldVals.clear();
    jobHistoryConfigBean.mExplicitNullFields.clear();
    jobHistoryConfigBean.mIsBeanChanged = false;

    return jobHistoryConfigBean;
  }

  private static final ReadStmtDefinition GET_JOB_HISTORY_CONFIG = new ReadStmtDefinition("select " +
    "JOB_HISTORY_CONFIG.JOB_HISTORY_CONFIG_ID" + ", " +
    "JOB_HISTORY_CONFIG.JOB_ID" + ", " +
    "JOB_HISTORY_CONFIG.PARAMETER_NAME" + ", " +
    "JOB_HISTORY_CONFIG.PARAMETER_TYPE" + ", " +
    "JOB_HISTORY_CONFIG.RUNTIME_ORDINAL" + ", " +
    "JOB_HISTORY_CONFIG.SCHEDULED_TIME" + ", " +
    "JOB_HISTORY_CONFIG.VALUE" + ", " +
    "JOB_HISTORY_CONFIG.REVISION " + " from $px$JOB_HISTORY_CONFIG JOB_HISTORY_CONFIG ", null,
    RETURN_TYPES,
    COLUMNS);

  public static List<com.renvilia.ops.bean.JobHistoryConfigBean> getAllJobHistoryConfigBeanRows(SortOption... sort) throws DBException
  {
    // There is no where clause and no bind variable, so every row of the table is returned,
    // ordered by the sort options if any are given.
    return getJobHistoryConfigBeanRows(transformReadDef(GET_JOB_HISTORY_CONFIG, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
  }

  public static List<com.renvilia.ops.bean.JobHistoryConfigBean> getJobHistoryConfigBeanRows(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws DBException
  {
    List<com.renvilia.ops.bean.JobHistoryConfigBean> retVal = new ArrayList<>();

    // Rows are fetched disconnected and converted one by one, so the list keeps the query's row
    // order. An empty result gives an empty list.
    List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
    for (Row row : rows)
    {
      retVal.add(transformReadRow(row));
    }

    return retVal;
  }

  public static com.renvilia.ops.bean.JobHistoryConfigBean getSingleJobHistoryConfigBean(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws DBException
  {
    // The case of zero or several rows is left to getSingleRow. The row found is converted exactly
    // as rows in a list result are.
    Row row = ThreadContext.get().getSingleRow(stmt, bindVars);

    return transformReadRow(row);
  }

  private static final ReadStmtDefinition GET_JOB_HISTORY_CONFIG_BY_PK = new ReadStmtDefinition("select " +
    "JOB_HISTORY_CONFIG.JOB_HISTORY_CONFIG_ID" + ", " +
    "JOB_HISTORY_CONFIG.JOB_ID" + ", " +
    "JOB_HISTORY_CONFIG.PARAMETER_NAME" + ", " +
    "JOB_HISTORY_CONFIG.PARAMETER_TYPE" + ", " +
    "JOB_HISTORY_CONFIG.RUNTIME_ORDINAL" + ", " +
    "JOB_HISTORY_CONFIG.SCHEDULED_TIME" + ", " +
    "JOB_HISTORY_CONFIG.VALUE" + ", " +
    "JOB_HISTORY_CONFIG.REVISION " +
    " from $px$JOB_HISTORY_CONFIG JOB_HISTORY_CONFIG " + " where JOB_HISTORY_CONFIG_ID = ?", new DBType[] {DBType.LONG},
    RETURN_TYPES,
    COLUMNS);

  /**
   * Loads a {@link com.renvilia.ops.bean.JobHistoryConfigBean}
   *
   * @param primaryKeyId The primary key
   */
  public static com.renvilia.ops.bean.JobHistoryConfigBean getJobHistoryConfigBeanByPrimaryKey(Long primaryKeyId) throws DBException
  {
    // Binds primaryKeyId to the JOB_HISTORY_CONFIG_ID filter of GET_JOB_HISTORY_CONFIG_BY_PK.
    return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_HISTORY_CONFIG_BY_PK, primaryKeyId));
  }

  /**
   * Loads a {@link com.renvilia.ops.bean.JobHistoryConfigBean} and checks the passed in <i>Revision</i> is still current
   *
   * @param primaryKeyId The primary key
   * @param revision     The revision to verify is current with retrieved row
   */
  public static com.renvilia.ops.bean.JobHistoryConfigBean getJobHistoryConfigBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException
  {
    // The row is loaded first and checked afterwards, so the revision is compared with the row as
    // it is now. The bean is returned only if verifyRevision returns normally.
    com.renvilia.ops.bean.JobHistoryConfigBean jobHistoryConfigBean = getJobHistoryConfigBeanByPrimaryKey(primaryKeyId);
    jobHistoryConfigBean.verifyRevision(revision);
    return jobHistoryConfigBean;
  }

  private static final ReadStmtDefinition GET_JOB_HISTORY_CONFIG_BY_JOB_ID_AND_SCHEDULED_TIME_AND_RUNTIME_ORDINAL = new ReadStmtDefinition("select " +
    "JOB_HISTORY_CONFIG.JOB_HISTORY_CONFIG_ID" + ", " +
    "JOB_HISTORY_CONFIG.JOB_ID" + ", " +
    "JOB_HISTORY_CONFIG.PARAMETER_NAME" + ", " +
    "JOB_HISTORY_CONFIG.PARAMETER_TYPE" + ", " +
    "JOB_HISTORY_CONFIG.RUNTIME_ORDINAL" + ", " +
    "JOB_HISTORY_CONFIG.SCHEDULED_TIME" + ", " +
    "JOB_HISTORY_CONFIG.VALUE" + ", " +
    "JOB_HISTORY_CONFIG.REVISION " +
    " from $px$JOB_HISTORY_CONFIG JOB_HISTORY_CONFIG " + " where JOB_ID = ? and SCHEDULED_TIME = ? and RUNTIME_ORDINAL = ? ", new DBType[] {DBType.LONG, DBType.DATETIME, DBType.LONG},
    RETURN_TYPES,
    COLUMNS);

  /**
   * Binds in the definition's order: jobId as LONG, scheduledTime as DATETIME, runtimeOrdinal as
   * LONG. For example, (7, t, 2) selects rows where JOB_ID is 7, SCHEDULED_TIME is t and
   * RUNTIME_ORDINAL is 2. A list is returned, so several rows can match.
   */
  public static List<JobHistoryConfigBean> getJobHistoryConfigBeanRowsByJobIdAndScheduledTimeAndRuntimeOrdinal(Long jobId, DateTime scheduledTime, Long runtimeOrdinal,SortOption ... sort) throws DBException
  {
    return getJobHistoryConfigBeanRows(transformReadDef(GET_JOB_HISTORY_CONFIG_BY_JOB_ID_AND_SCHEDULED_TIME_AND_RUNTIME_ORDINAL, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort),jobId, scheduledTime, runtimeOrdinal);
  }

  /**
   * Gets a {@link JobBean} which is the parent bean of this bean
   *
   * @return The JobBean
   */
  public com.renvilia.ops.bean.JobBean getJob() throws DBException
  {
    // With only a raw id, the parent is read from the database on every call and not stored. An
    // attached bean is returned as is, and with neither the result is null.
    if (mJobBeanByJobId == null && getJobId() != null)
    {
      return com.renvilia.ops.bean.JobBean.getJobBeanByPrimaryKey(getJobId());
    }
    else
    {
      return mJobBeanByJobId;
    }
  }

  /**
   * Sets a {@link JobBean} to the {@link #mJobBeanByJobId} member field
   *
   * @param jobBean The JobBean
   */
  public void setJob(JobBean jobBean)
  {
    // Recorded under the JOB_ID column name, because the parent bean stands in for that column.
    handleNullAndMemberChange(Columns.JOB_ID.name(), mJobBeanByJobId, jobBean, false);

    this.mJobBeanByJobId = jobBean;
    // Clearing the raw id keeps the two representations exclusive, so getJobId now reads from
    // jobBean.
    this.mJobId = null;
  }

  // endregion

  // region Write Operations

  /**
   * Called before persisting to allow this bean's parents to call persist.
   */
  protected void handleParents() throws DBException
  {

      // Only a parent that reports changes is persisted, so an unchanged parent costs no write.
      // Its key is then copied into mJobId, so the foreign key is filled even for a new parent.
      if (mJobBeanByJobId != null && mJobBeanByJobId.isBeanChanged())
      {
        //cascade the Job bean to possibly perform a persist.  This ensures the fk has a value.
        mJobBeanByJobId.persist();

        //set fk value because it most likely was null and now has a value
        mJobId = mJobBeanByJobId.getPrimaryKeyId();
      }

  }

  /**
   * Validate the bean
   */
  @Override
  public void validate() throws CollectionException
  {
    // Every check runs and its error is collected, so one call reports all problems. For example,
    // a null ParameterName together with a 300-character ParameterType gives one
    // CollectionException holding two DBExceptions.
    List<Exception> exceptions = new ArrayList<>();

    if (getJobId() == null)
    {
      exceptions.add(new DBException("JobId does not allow nulls."));
    }
    // Scale is measured as the number of characters in toString(). 9999999999 has 10 and passes,
    // while 10000000000 has 11 and fails.
    if (getJobId() != null && getJobId().toString().length() > 10)
    {
      exceptions.add(new DBException("Length of " + getJobId().toString().length() + " on JobId is greater than the allowed scale of 10."));
    }
    if (getParameterName() == null)
    {
      exceptions.add(new DBException("ParameterName does not allow nulls."));
    }
    if (getParameterName() != null && getParameterName().length() > 50)
    {
      exceptions.add(new DBException("Length of " + getParameterName().length() + " on ParameterName is greater than the allowed length of 50."));
    }
    if (getParameterType() == null)
    {
      exceptions.add(new DBException("ParameterType does not allow nulls."));
    }
    if (getParameterType() != null && getParameterType().length() > 255)
    {
      exceptions.add(new DBException("Length of " + getParameterType().length() + " on ParameterType is greater than the allowed length of 255."));
    }
    if (getRuntimeOrdinal() == null)
    {
      exceptions.add(new DBException("RuntimeOrdinal does not allow nulls."));
    }
    if (getRuntimeOrdinal() != null && getRuntimeOrdinal().toString().length() > 10)
    {
      exceptions.add(new DBException("Length of " + getRuntimeOrdinal().toString().length() + " on RuntimeOrdinal is greater than the allowed scale of 10."));
    }
    if (getScheduledTime() == null)
    {
      exceptions.add(new DBException("ScheduledTime does not allow nulls."));
    }
    // ScheduledTime gets only a null check, because its column has no size.
    if (getValue() == null)
    {
      exceptions.add(new DBException("Value does not allow nulls."));
    }
    if (getValue() != null && getValue().length() > 65535)
    {
      exceptions.add(new DBException("Length of " + getValue().length() + " on Value is greater than the allowed length of 65535."));
    }

    if (!exceptions.isEmpty())
    {
      throw new CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
    }
  }

  private Object[] getBindVariables() throws DBException
  {
    // The six column values go in first, in table order. Where the key goes depends on whether the
    // bean already has one.
    List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] {getJobId(), getParameterName(), getParameterType(), getRuntimeOrdinal(), getScheduledTime(), getValue()});

    // A null key is filled from the table's sequence, stored on the bean and put first to match
    // INSERT_DEF, e.g. [pk, jobId, name, type, ordinal, time, value]. An existing key goes last,
    // to match the where clause of UPDATE_DEF.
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
   * The seven types of INSERT_DEF match the bind array with the key first, and those of UPDATE_DEF
   * match it with the key last. VALUE is bound as CLOB in both.
   */
  private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
    "insert into " + TOKENIZED_TABLE_NAME + "(JOB_HISTORY_CONFIG_ID, JOB_ID, PARAMETER_NAME, PARAMETER_TYPE, RUNTIME_ORDINAL, SCHEDULED_TIME, VALUE)" +
      " values" +
      " (?," + " ?," + " ?," + " ?," + " ?," + " ?," + " ?)",
    new Connection.DBType[] {DBType.LONG, DBType.LONG, DBType.STRING, DBType.STRING, DBType.LONG, DBType.DATETIME, DBType.CLOB});

  private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
    "update " + TOKENIZED_TABLE_NAME + " set" +
      " JOB_ID = ?," + " PARAMETER_NAME = ?," + " PARAMETER_TYPE = ?," + " RUNTIME_ORDINAL = ?," + " SCHEDULED_TIME = ?," + " VALUE = ?" + " where" + " JOB_HISTORY_CONFIG_ID = ?",
    new Connection.DBType[] {DBType.LONG, DBType.STRING, DBType.STRING, DBType.LONG, DBType.DATETIME, DBType.CLOB, DBType.LONG});

  /**
   * Binds only the key; the revision goes separately to executeOptimisticDML.
   */
  private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
    "delete from " + TOKENIZED_TABLE_NAME + " where" + " JOB_HISTORY_CONFIG_ID = ?",
    new DBType[] {DBType.LONG});

  /**
   * The order matters. handleParents runs first, so a newly persisted parent has supplied JOB_ID
   * before validate checks it for null. validate runs before getBindVariables, so a bean that
   * fails validation never draws a sequence value.
   */
  private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException
  {
    handleParents();
    validate();
    return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
  }

  /**
   * Handles insert
   */
  @Override
  protected Revision persistInsert() throws DBException
  {
    // No revision is passed for an insert.
    return persist(INSERT_DEF, null);
  }

  /**
   * Handles updates
   */
  @Override
  protected Revision persistUpdate() throws DBException
  {
    // Passes the revision held by the bean, so the update is checked against it.
    return persist(UPDATE_DEF, getRevision());
  }

  /**
   * Handles deletes
   */
  @Override
  protected void persistDelete(boolean cascadeDelete) throws DBException
  {
    // Unlike insert and update, delete skips handleParents and validate and binds only the key.
    ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
  }

  /**
   * Built lazily on the first readLock call, because the lock SQL comes from the current database
   * through getRowLockSQL. After that it is shared by every bean of this class.
   */
  private static ReadStmtDefinition sReadLockDef;

  /**
   * Obtains a row lock on this bean at its current revision
   *
   * @throws NoRowsAffectedException if this lock was unable to be obtained (i.e. the bean doesn't actually exist at this point)
   */
  public void readLock() throws DBException
  {
    if (sReadLockDef == null)
    {
      sReadLockDef = new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL("select " +
          "JOB_HISTORY_CONFIG.JOB_HISTORY_CONFIG_ID" + ", " +
          "JOB_HISTORY_CONFIG.JOB_ID" + ", " +
          "JOB_HISTORY_CONFIG.PARAMETER_NAME" + ", " +
          "JOB_HISTORY_CONFIG.PARAMETER_TYPE" + ", " +
          "JOB_HISTORY_CONFIG.RUNTIME_ORDINAL" + ", " +
          "JOB_HISTORY_CONFIG.SCHEDULED_TIME" + ", " +
          "JOB_HISTORY_CONFIG.VALUE" + ", " +
          "JOB_HISTORY_CONFIG.REVISION "
          , " from $px$JOB_HISTORY_CONFIG JOB_HISTORY_CONFIG "
          , "where JOB_HISTORY_CONFIG_ID = ? and REVISION = ?")
        , new DBType[] {DBType.LONG, DBType.LONG});
    }

    // Binds the key and the revision number. An empty result means no row has this key at this
    // revision, and the message shows the SQL with both values substituted.
    List<JobHistoryConfigBean> jobRows = getJobHistoryConfigBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
    if (jobRows.isEmpty())
    {
      throw new NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean memberEquals(com.renvilia.ops.bean.JobHistoryConfigBean jobHistoryConfigBean)
  {
    // Compares the key and all six columns through the getters but not the revision. So a bean
    // holding a parent and one holding the same raw job id compare equal.
    return LangUtil.objsEquals(getPrimaryKeyId(), jobHistoryConfigBean.getPrimaryKeyId())
      && LangUtil.objsEquals(getJobId(), jobHistoryConfigBean.getJobId())
      && LangUtil.objsEquals(getParameterName(), jobHistoryConfigBean.getParameterName())
      && LangUtil.objsEquals(getParameterType(), jobHistoryConfigBean.getParameterType())
      && LangUtil.objsEquals(getRuntimeOrdinal(), jobHistoryConfigBean.getRuntimeOrdinal())
      && LangUtil.objsEquals(getScheduledTime(), jobHistoryConfigBean.getScheduledTime())
      && LangUtil.objsEquals(getValue(), jobHistoryConfigBean.getValue());
  }

  /**
   * @return Map with key as property name of the bean
   */
  @Override
  public Map<String, Object> toMap(boolean includeChildren) throws DBException
  {
    // LinkedHashMap keeps insertion order, so the type marker comes first, then the key, the
    // revision and the six columns as listed.
    LinkedHashMap<String, Object> retVal = new LinkedHashMap<>();

    retVal.put("com.renvilia.bean.type", "com.renvilia.ops.JobHistoryConfigBean");

    retVal.put("JobHistoryConfigBean.PrimaryKeyId", getPrimaryKeyId());        //Long          java.lang.Long
    retVal.put("JobHistoryConfigBean.Revision", getRevision());              //Revision      com.renvilia.jdk.db.StatementDefinition.Revision
    retVal.put("JobHistoryConfigBean.JobId", getJobId());                   //Long          java.lang.Long
    retVal.put("JobHistoryConfigBean.ParameterName", getParameterName());         //String        java.lang.String
    retVal.put("JobHistoryConfigBean.ParameterType", getParameterType());         //String        java.lang.String
    retVal.put("JobHistoryConfigBean.RuntimeOrdinal", getRuntimeOrdinal());        //Long          java.lang.Long
    retVal.put("JobHistoryConfigBean.ScheduledTime", getScheduledTime());         //DateTime      com.renvilia.jdk.lang.DateTime
    retVal.put("JobHistoryConfigBean.Value", getValue());                   //String        java.lang.String

    return retVal;
  }

  // endregion

}
