/*
 * Maps rows of the JOB_HISTORY_ERROR table to beans and writes bean changes back. Reads run one of
 * the static statement definitions through the ThreadContext, and transformReadRow turns each
 * returned row into a bean with its change tracking cleared. Writes go through persist: it first
 * saves a changed parent JobHistoryBean, then validates, then binds the fields and runs optimistic
 * DML checked against the bean's revision. The link to the job history is held either as a raw id
 * or as a parent bean, and each setter clears the other form.
 */
package com.renvilia.ops.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.db.Connection;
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
 * The row bean for the JOB_HISTORY_ERROR table.
 */
@AbstractBean.TableName(JobHistoryErrorBean.RAW_TABLE_NAME)
public class JobHistoryErrorBean extends AbstractBean<JobHistoryErrorBean> {

  /**
   * RAW_TABLE_NAME is used for the sequence, revisions and messages, while TOKENIZED_TABLE_NAME,
   * with its $px$ prefix, is the form written into the SQL text.
   */
  public static final String RAW_TABLE_NAME = "JOB_HISTORY_ERROR";
  public static final String TOKENIZED_TABLE_NAME = "$px$JOB_HISTORY_ERROR";

  /**
   * Each constant carries the size limit that validate() checks for the same column, for example
   * 300 characters for EXCEPTION_CLASS and 10 digits for JOB_HISTORY_ID.
   */
  public enum Columns {

    ERROR(16777215),
    EXCEPTION_CLASS(300),
    EXCEPTION_MESSAGE(255),
    JOB_HISTORY_ERROR_ID(10),
    JOB_HISTORY_ID(10);

    private Integer mSize;

    public Integer getSize() {
      return mSize;
    }

    Columns(Integer size) {
      mSize = size;
    }

    /**
     * Builds a sort on this column's name; the ascCI and descCI variants differ only in passing
     * true for case-insensitive ordering.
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
     * The constructor is private, so a sort can only be made through a Columns constant and always
     * names a real column.
     */
    private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
      super(col.name(), dir, caseInsensitive);
    }

  }

  private String mError;
  private String mExceptionClass;
  private String mExceptionMessage;
  /**
   * The job history link is stored either as this raw id or as the parent bean below; the setters
   * keep at most one of the two non-null.
   */
  private Long mJobHistoryId;
  private JobHistoryBean mJobHistoryBeanByJobHistoryId;

  @ColumnMethod
  public String getError() {
    return mError;
  }

  @ColumnMethod
  public String getExceptionClass() {
    return mExceptionClass;
  }

  @ColumnMethod
  public String getExceptionMessage() {
    return mExceptionMessage;
  }

  /**
   * Prefers the parent bean's key when a parent is attached, so an unsaved parent gives null here
   * until handleParents saves it.
   */
  @ColumnMethod
  public Long getJobHistoryId() {
    if (mJobHistoryBeanByJobHistoryId == null) {
      return mJobHistoryId;
    } else {
      return mJobHistoryBeanByJobHistoryId.getPrimaryKeyId();
    }
  }

  @ColumnMethod
  public void setError(String error) {
    handleNullAndMemberChange("ERROR", mError, error, false);
    mError = error;
  }

  @ColumnMethod
  public void setExceptionClass(String exceptionClass) {
    handleNullAndMemberChange("EXCEPTION_CLASS", mExceptionClass, exceptionClass, false);
    mExceptionClass = exceptionClass;
  }

  @ColumnMethod
  public void setExceptionMessage(String exceptionMessage) {
    handleNullAndMemberChange("EXCEPTION_MESSAGE", mExceptionMessage, exceptionMessage, false);
    mExceptionMessage = exceptionMessage;
  }

  /**
   * Setting the raw id drops any attached parent bean, so later reads return this id instead of
   * the bean's key.
   */
  @ColumnMethod
  public void setJobHistoryId(Long jobHistoryId) {
    handleNullAndMemberChange("JOB_HISTORY_ID", mJobHistoryId, jobHistoryId, false);
    mJobHistoryId = jobHistoryId;
    mJobHistoryBeanByJobHistoryId = null;
  }

  /**
   * Types are in the same order as the SELECT list and COLUMNS: id, ERROR as a CLOB, the two
   * strings, the job history id, then REVISION.
   */
  public static final Connection.DBType[] RETURN_TYPES = new Connection.DBType[] {
    Connection.DBType.LONG,
    Connection.DBType.CLOB,
    Connection.DBType.STRING,
    Connection.DBType.STRING,
    Connection.DBType.LONG,
    Connection.DBType.LONG
  };

  public static final String SELECT = "select JOB_HISTORY_ERROR.JOB_HISTORY_ERROR_ID, JOB_HISTORY_ERROR.ERROR, JOB_HISTORY_ERROR.EXCEPTION_CLASS, JOB_HISTORY_ERROR.EXCEPTION_MESSAGE, JOB_HISTORY_ERROR.JOB_HISTORY_ID, JOB_HISTORY_ERROR.REVISION ";
  public static final String FROM = " from $px$JOB_HISTORY_ERROR JOB_HISTORY_ERROR ";
  public static final String SELECT_SQL = SELECT + FROM;

  public static final List<String> COLUMNS = Arrays.asList("JOB_HISTORY_ERROR_ID", "ERROR", "EXCEPTION_CLASS", "EXCEPTION_MESSAGE", "JOB_HISTORY_ID", "REVISION");

  private static final ReadStmtDefinition GET_JOB_HISTORY_ERROR_ROWS_BY_JOB_HISTORY_ID =
  new ReadStmtDefinition(SELECT_SQL + " where JOB_HISTORY_ID = ?", new Connection.DBType[] {Connection.DBType.LONG}, RETURN_TYPES,  COLUMNS);

  /**
   * Binds jobHistory's primary key, so jobHistory must be non-null, and a parent that has not been
   * saved yet binds a null key.
   */
  public static List<JobHistoryErrorBean> getJobHistoryErrorBeanRowsByJobHistory(JobHistoryBean jobHistory, SortOption... sort)
  throws DBException {
    StatementDefinition.ReadStmtDefinition readDef =
      transformReadDef(GET_JOB_HISTORY_ERROR_ROWS_BY_JOB_HISTORY_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort);
    return getJobHistoryErrorBeanRows(readDef, jobHistory.getPrimaryKeyId());
  }
  /**
   * When only the raw id is set, this loads the parent from the database on every call and does
   * not keep the result.
   */
  public JobHistoryBean getJobHistory()
      throws DBException {
    if ( (mJobHistoryBeanByJobHistoryId == null) && (getJobHistoryId() != null) ) {
      return JobHistoryBean.getJobHistoryBeanByPrimaryKey(getJobHistoryId());
    } else {
      return mJobHistoryBeanByJobHistoryId;
    }
  }
  /**
   * Clearing mJobHistoryId makes getJobHistoryId fall through to the new bean's key.
   */
  public void setJobHistory(JobHistoryBean jobHistoryBean) {
    handleNullAndMemberChange("JOB_HISTORY_ID", mJobHistoryBeanByJobHistoryId, jobHistoryBean, false);
    mJobHistoryBeanByJobHistoryId = jobHistoryBean;
    mJobHistoryId = null;
  }

  /**
   * The key is bound first here, which matches getBindVariables inserting a new key at index 0.
   */
  private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(
    RAW_TABLE_NAME,
    "insert into " + TOKENIZED_TABLE_NAME + "(JOB_HISTORY_ERROR_ID, ERROR, EXCEPTION_CLASS, EXCEPTION_MESSAGE, JOB_HISTORY_ID) values (?, ?, ?, ?, ?)",
    new Connection.DBType[] {
      Connection.DBType.LONG,
      Connection.DBType.CLOB,
      Connection.DBType.STRING,
      Connection.DBType.STRING,
      Connection.DBType.LONG
    }
  );
  /**
   * The key is bound last here, matching the where clause and getBindVariables appending an
   * existing key.
   */
  private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(
    RAW_TABLE_NAME,
    "update " + TOKENIZED_TABLE_NAME + " set ERROR = ?, EXCEPTION_CLASS = ?, EXCEPTION_MESSAGE = ?, JOB_HISTORY_ID = ? where JOB_HISTORY_ERROR_ID = ?",
    new Connection.DBType[] {
      Connection.DBType.CLOB,
      Connection.DBType.STRING,
      Connection.DBType.STRING,
      Connection.DBType.LONG,
      Connection.DBType.LONG
    }
  );
  private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(
    RAW_TABLE_NAME,
    "delete from " + TOKENIZED_TABLE_NAME + " where JOB_HISTORY_ERROR_ID = ?",
    new Connection.DBType[] {Connection.DBType.LONG}
  );

  /**
   * handleParents must run before validate so a newly saved parent's key is already in
   * mJobHistoryId when the non-null check runs; getBindVariables may also assign this bean's key.
   */
  private StatementDefinition.Revision persist(StatementDefinition.OptimisticStmtDefinition def, StatementDefinition.Revision rev)
    throws DBException {
    handleParents();
    validate();
    return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
  }

  @Override
  protected StatementDefinition.Revision persistInsert() throws DBException {
    // An insert has no stored revision yet, so null is passed.
    return persist(INSERT_DEF, null);
  }

  @Override
  protected StatementDefinition.Revision persistUpdate() throws DBException {
    return persist(UPDATE_DEF, getRevision());
  }

  @Override
  protected void persistDelete(boolean cascadeDelete) throws DBException {
    // Delete binds only the key, checked against the current revision, and skips parent handling
    // and validation.
    ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
  }

  /**
   * Built once on the first readLock call from the database's row-lock SQL, then shared by every
   * instance.
   */
  private static ReadStmtDefinition sReadLockDef;
  public void readLock()
  throws DBException {
    if (sReadLockDef == null) {
      sReadLockDef = new ReadStmtDefinition(
                                                              ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM,
                                                              "where " + Columns.JOB_HISTORY_ERROR_ID + " = ? and REVISION = ?"),
                                                              Connection.DBType.LONG, Connection.DBType.LONG);
    }
    // Selects the row by key and current revision; an empty result means the row was removed or
    // its revision has moved on since this bean was read.
    List<JobHistoryErrorBean> jobRows = getJobHistoryErrorBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
    if (jobRows.isEmpty()) {
      throw new NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
    }
  }



  private static final ReadStmtDefinition GET_JOB_HISTORY_ERROR =
  new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES,  COLUMNS);

  /**
   * Without sort options the statement is the plain select with no where clause, returning every
   * row in the table.
   */
  public static List<JobHistoryErrorBean> getAllJobHistoryErrorBeanRows(SortOption... sort) throws DBException {
    StatementDefinition.ReadStmtDefinition readDef = transformReadDef(GET_JOB_HISTORY_ERROR, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort);
    return getJobHistoryErrorBeanRows(readDef);
  }

  /**
   * Each row is converted through transformReadRow, so the returned beans start with no pending
   * changes, and a query with no matches yields an empty list.
   */
  public static List<JobHistoryErrorBean> getJobHistoryErrorBeanRows(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
    List<JobHistoryErrorBean> retVal = new ArrayList<>();
    List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
    for (Row row : rows) {
      retVal.add(transformReadRow(row));
    }
    return retVal;
  }

  /**
   * The row comes from getSingleRow, so what happens on zero or several matches is decided there.
   */
  public static JobHistoryErrorBean getSingleJobHistoryErrorBean(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
    Row row = ThreadContext.get().getSingleRow(stmt, bindVars);

    return transformReadRow(row);
  }

  /**
   * The setters below record changes and old values as they run, so the tracking collections and
   * mIsBeanChanged are reset afterwards to make a freshly read bean look unmodified.
   */
  public static final JobHistoryErrorBean transformReadRow(Row row) {
    JobHistoryErrorBean jobHistoryErrorBean = new JobHistoryErrorBean();

    jobHistoryErrorBean.setPrimaryKeyId(row.getLong("JOB_HISTORY_ERROR_ID"));
    jobHistoryErrorBean.setError(row.getString("ERROR"));
    jobHistoryErrorBean.setExceptionClass(row.getString("EXCEPTION_CLASS"));
    jobHistoryErrorBean.setExceptionMessage(row.getString("EXCEPTION_MESSAGE"));
    jobHistoryErrorBean.setJobHistoryId(row.getLong("JOB_HISTORY_ID"));
    // The revision read with the row is what later updates, deletes and readLock compare against.
    jobHistoryErrorBean.setRevision(new Revision(JobHistoryErrorBean.RAW_TABLE_NAME, row.getLong("REVISION")));
    jobHistoryErrorBean.mAuditItems.clear();
    jobHistoryErrorBean.mOldVals.clear();
    jobHistoryErrorBean.mExplicitNullFields.clear();
    jobHistoryErrorBean.mIsBeanChanged = false;

    return jobHistoryErrorBean;
  }

  /**
   * The same filter as the list query, but run through getSingleRow, which expects exactly one
   * matching row.
   */
  private static final ReadStmtDefinition GET_JOB_HISTORY_ERROR_BY_JOB_HISTORY_ID =
  new ReadStmtDefinition(SELECT_SQL + " where JOB_HISTORY_ID = ? ", new Connection.DBType[] {Connection.DBType.LONG}, RETURN_TYPES,  COLUMNS);

  public static JobHistoryErrorBean getJobHistoryErrorBeanByJobHistoryId(Long jobHistoryId) throws DBException {
    return transformReadRow(
      ThreadContext.get().getSingleRow(GET_JOB_HISTORY_ERROR_BY_JOB_HISTORY_ID, jobHistoryId));
  }

  private static final ReadStmtDefinition GET_JOB_HISTORY_ERROR_BY_PK =
  new ReadStmtDefinition(SELECT_SQL + " where JOB_HISTORY_ERROR_ID = ?", new Connection.DBType[] {Connection.DBType.LONG}, RETURN_TYPES,  COLUMNS);

  public static JobHistoryErrorBean getJobHistoryErrorBeanByPrimaryKey(Long primaryKeyId) throws DBException {
    return transformReadRow(
      ThreadContext.get().getSingleRow(GET_JOB_HISTORY_ERROR_BY_PK, primaryKeyId));
  }

  /**
   * Loads by key and then rejects the bean through verifyRevision if its revision differs from the
   * given one.
   */
  public static JobHistoryErrorBean getJobHistoryErrorBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision)
  throws DBException {
    JobHistoryErrorBean jobHistoryErrorBean = getJobHistoryErrorBeanByPrimaryKey(primaryKeyId);
    jobHistoryErrorBean.verifyRevision(revision);
    return jobHistoryErrorBean;
  }


  /**
   * Saves the parent only when it has pending changes, then copies its key into the raw id so the
   * bound value is current; the parent bean stays attached.
   */
  protected void handleParents()
    throws DBException {
  if ( (mJobHistoryBeanByJobHistoryId != null) && (mJobHistoryBeanByJobHistoryId.isBeanChanged()) ) {
      mJobHistoryBeanByJobHistoryId.persist();
      mJobHistoryId = mJobHistoryBeanByJobHistoryId.getPrimaryKeyId();
  }
  }


  /**
   * Collects every failure before throwing, so a null ERROR together with a 301-character
   * EXCEPTION_CLASS gives one CollectionException that holds two exceptions.
   */
  @Override
  public void validate() throws CollectionException {
    List<Exception> exceptions = new ArrayList<>();
    if (getError() == null) {
      exceptions.add(new DBException("Error does not allow nulls."));
    }
    // The length check is guarded by a non-null test, so a null value reports only the null error
    // and never a length error as well.
    if ( (getError() != null) && (getError().length() > 16777215) ) {
      exceptions.add(
        new DBException("Length of " + getError().length() + " on Error "
                              + "is greater than the allowed length of 16777215.")
      );
    }
    if (getExceptionClass() == null) {
      exceptions.add(new DBException("ExceptionClass does not allow nulls."));
    }
    if ( (getExceptionClass() != null) && (getExceptionClass().length() > 300) ) {
      exceptions.add(
        new DBException("Length of " + getExceptionClass().length() + " on ExceptionClass "
                              + "is greater than the allowed length of 300.")
      );
    }
    if (getExceptionMessage() == null) {
      exceptions.add(new DBException("ExceptionMessage does not allow nulls."));
    }
    if ( (getExceptionMessage() != null) && (getExceptionMessage().length() > 255) ) {
      exceptions.add(
        new DBException("Length of " + getExceptionMessage().length() + " on ExceptionMessage "
                              + "is greater than the allowed length of 255.")
      );
    }
    if (getJobHistoryId() == null) {
      exceptions.add(new DBException("JobHistoryId does not allow nulls."));
    }
    // Counts the characters of the decimal text, so 12345678901 has 11 and fails, and a minus sign
    // counts as one character.
    if ( (getJobHistoryId() != null) && (getJobHistoryId().toString().length() > 10) ) {
      exceptions.add(
        new DBException("Length of " + getJobHistoryId().toString().length() + " on JobHistoryId "
                              + "is greater than the allowed scale of 10.")
      );
    }
    if (!exceptions.isEmpty()) {
      throw new CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
    }
  }

  /**
   * The four column values come first in a modifiable list so the key can be added at either end
   * afterwards.
   */
  private Object[] getBindVariables()
    throws DBException {
    List<Object> bindVariables =
      ArrayUtil.asModifiableList(new Object[] {
        getError(),
        getExceptionClass(),
        getExceptionMessage(),
        getJobHistoryId()
      });

    // a new row gets its key from the sequence and binds it first (insert); an existing row binds it last (update)
    if (getPrimaryKeyId() == null) {
      // Taking the next sequence value also stores it on the bean, so this call has a side effect
      // on the bean and is not only a read.
      setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
      bindVariables.add(0, getPrimaryKeyId());
    } else {
      bindVariables.add(getPrimaryKeyId());
    }

    // Example: a new bean whose sequence value is 42 binds [42, error, class, message,
    // jobHistoryId], and an existing one binds [error, class, message, jobHistoryId, 42].
    return bindVariables.toArray();
  }

  /**
   * Compares the key and the four column values with a null-tolerant equality; the revision is not
   * part of the comparison.
   */
  @Override
  protected boolean memberEquals(JobHistoryErrorBean jobHistoryErrorBean) {
    return LangUtil.objsEquals(getPrimaryKeyId(), jobHistoryErrorBean.getPrimaryKeyId())
   && LangUtil.objsEquals(getError(), jobHistoryErrorBean.getError())
   && LangUtil.objsEquals(getExceptionClass(), jobHistoryErrorBean.getExceptionClass())
   && LangUtil.objsEquals(getExceptionMessage(), jobHistoryErrorBean.getExceptionMessage())
   && LangUtil.objsEquals(getJobHistoryId(), jobHistoryErrorBean.getJobHistoryId())
;
  }

  /**
   * The LinkedHashMap keeps keys in insertion order, with the type marker first, and only this
   * bean's own columns are included.
   */
  @Override
  public Map<String, Object> toMap(boolean includeChildren)
    throws DBException {
    Map<String, Object> retVal = new LinkedHashMap<>();
    retVal.put("com.renvilia.bean.type", "com.renvilia.ops.JobHistoryErrorBean");
    retVal.put("JobHistoryErrorBean.PrimaryKeyId", getPrimaryKeyId());
    retVal.put("JobHistoryErrorBean.Revision", getRevision());
    retVal.put("JobHistoryErrorBean.Error", getError());
    retVal.put("JobHistoryErrorBean.ExceptionClass", getExceptionClass());
    retVal.put("JobHistoryErrorBean.ExceptionMessage", getExceptionMessage());
    retVal.put("JobHistoryErrorBean.JobHistoryId", getJobHistoryId());
    return retVal;
  }

}
