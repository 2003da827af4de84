/*
 * Maps rows of the JOB_HISTORY_INTERRUPT table to bean objects and writes them back through
 * revision-checked insert, update and delete statements. Static finders run a read statement
 * through the current thread context and turn each returned row into a bean with transformReadRow,
 * which then resets change tracking so a freshly read bean counts as unchanged. A bean points at
 * its parent job history either by a raw id or by a held parent bean, and the setters keep only
 * one of the two. Saving runs handleParents, then validate, then getBindVariables, which orders
 * values to match the insert or update SQL.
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
 * This class represents a row in the database table JOB_HISTORY_INTERRUPT
 * 
 */
@AbstractBean.TableName(JobHistoryInterruptBean.RAW_TABLE_NAME)
public class JobHistoryInterruptBean extends AbstractBean<JobHistoryInterruptBean> {
  public static final String RAW_TABLE_NAME = "JOB_HISTORY_INTERRUPT";
  /**
   * Statements name the table by this prefixed form and alias it with the raw name, so column
   * references such as JOB_HISTORY_INTERRUPT.REQUESTER in SELECT resolve through the alias.
   */
  public static final String TOKENIZED_TABLE_NAME = "$px$" +
      RAW_TABLE_NAME;

  /**
   * The enumerated constants in this enum match the database columns on the JOB_HISTORY_INTERRUPT table.
   * Outside classes can use this enum to reference column names as static final constants in order to have compile
   * time checking for things like typos, etc as well as enable iteration of all columns.
   */
  public enum Columns {
    /**
     * Sizes match the limits enforced in validate: 10 digits for JOB_HISTORY_ID and 50 characters
     * for REQUESTER; the date columns carry null. Constants are in alphabetical order, not in the
     * COLUMNS order, and there is no REVISION constant.
     */
    INTERRUPT_TIME(null)
    , JOB_HISTORY_ID(10)
    , JOB_HISTORY_INTERRUPT_ID(10)
    , REQUESTER(50)
    , REQUEST_TIME(null)
    ;

    private Integer mSize;

    public Integer getSize() {
      return mSize;
    }

    Columns(Integer size) {
      mSize = size;
    }

    /**
     * Each method passes the constant itself, so a sort can only name a real column; the CI
     * variants pass true for case-insensitive ordering.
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

  // Provides a type safe way to pass sort options into the getJobHistoryInterruptBeanRowsBy methods
  public static class SortOption extends AbstractSort {
    /**
     * Private, so SortOption instances can only come from the Columns methods above.
     */
    private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
      super(col.name(), dir, caseInsensitive);
    }
  }

  private DateTime mInterruptTime;
  private Long mJobHistoryId;
  private String mRequester;
  private DateTime mRequestTime;

  @AbstractBean.ColumnMethod
  public DateTime getInterruptTime() {
    return mInterruptTime;
  }
  @AbstractBean.ColumnMethod
  public Long getJobHistoryId() {
    // A held parent bean wins over the raw id, so the id seen here follows that bean even before
    // handleParents copies its key into mJobHistoryId.
    if (mJobHistoryBeanByJobHistoryId == null) {
      return mJobHistoryId;
    } else {
      return mJobHistoryBeanByJobHistoryId.getPrimaryKeyId();
    }
  }
  @AbstractBean.ColumnMethod
  public String getRequester() {
    return mRequester;
  }
  @AbstractBean.ColumnMethod
  public DateTime getRequestTime() {
    return mRequestTime;
  }
  @AbstractBean.ColumnMethod
  public void setInterruptTime(DateTime interruptTime) {
    // Called before the assignment so the tracker receives both the old and the new value.
    handleNullAndMemberChange("INTERRUPT_TIME", mInterruptTime, interruptTime, false);
    mInterruptTime = interruptTime;
  }
  @AbstractBean.ColumnMethod
  public void setJobHistoryId(Long jobHistoryId) {
    handleNullAndMemberChange("JOB_HISTORY_ID", mJobHistoryId, jobHistoryId, false);
    mJobHistoryId = jobHistoryId;
    // Dropping the held parent makes getJobHistoryId and getJobHistory fall back to the raw id
    // just set.
    mJobHistoryBeanByJobHistoryId = null;
  }
  @AbstractBean.ColumnMethod
  public void setRequester(String requester) {
    handleNullAndMemberChange("REQUESTER", mRequester, requester, false);
    mRequester = requester;
  }
  @AbstractBean.ColumnMethod
  public void setRequestTime(DateTime requestTime) {
    handleNullAndMemberChange("REQUEST_TIME", mRequestTime, requestTime, false);
    mRequestTime = requestTime;
  }


  /**
   * Kept in step by position with COLUMNS and SELECT: primary key first, REVISION last.
   */
  public static final DBType[] RETURN_TYPES = new DBType[] {
      DBType.LONG  /* JOB_HISTORY_INTERRUPT_ID */
       , DBType.DATETIME  /* INTERRUPT_TIME */
       , DBType.LONG  /* JOB_HISTORY_ID */
       , DBType.STRING  /* REQUESTER */
       , DBType.DATETIME  /* REQUEST_TIME */
       , DBType.LONG  /* REVISION */
      };

  public static final List<String> COLUMNS = Arrays.asList(
    "JOB_HISTORY_INTERRUPT_ID"
    , "INTERRUPT_TIME"
    , "JOB_HISTORY_ID"
    , "REQUESTER"
    , "REQUEST_TIME"
    , "REVISION"
    );

  public final static String SELECT = "select " + RAW_TABLE_NAME+".JOB_HISTORY_INTERRUPT_ID, "+
  RAW_TABLE_NAME+".INTERRUPT_TIME, "+
  RAW_TABLE_NAME+".JOB_HISTORY_ID, "+
  RAW_TABLE_NAME+".REQUESTER, "+
  RAW_TABLE_NAME+".REQUEST_TIME, "+
  RAW_TABLE_NAME+".REVISION ";

  public final static String FROM = " from " + TOKENIZED_TABLE_NAME + " " + RAW_TABLE_NAME + " ";

  public final static String SELECT_SQL = SELECT + FROM;

// Read Statements

  private static final ReadStmtDefinition
      GET_JOB_HISTORY_INTERRUPT_ROWS_BY_JOB_HISTORY_ID =
        new ReadStmtDefinition(SELECT_SQL + " where JOB_HISTORY_ID = ?", new DBType[] {DBType.LONG},
            RETURN_TYPES, COLUMNS);

  /**
   * Sort options are folded into the statement by transformReadDef; jobHistory is dereferenced for
   * its key, so a null argument throws.
   */
  public static List<JobHistoryInterruptBean> getJobHistoryInterruptBeanRowsByJobHistory(
      JobHistoryBean jobHistory, SortOption ...sort) throws DBException {
    ReadStmtDefinition def = transformReadDef(GET_JOB_HISTORY_INTERRUPT_ROWS_BY_JOB_HISTORY_ID, ThreadContext.get().getDatabase(),
        RAW_TABLE_NAME, sort);
    return getJobHistoryInterruptBeanRows(def, jobHistory.getPrimaryKeyId());
  }

// Associated Parent Beans

  private JobHistoryBean mJobHistoryBeanByJobHistoryId;

  /**
   * With only a raw id set, the parent is loaded from the database on every call and not cached in
   * the field; with neither set, null is returned.
   */
  public JobHistoryBean getJobHistory() throws DBException {
    if (mJobHistoryBeanByJobHistoryId == null && getJobHistoryId() != null) {
      return JobHistoryBean.getJobHistoryBeanByPrimaryKey(getJobHistoryId());
    }
    return mJobHistoryBeanByJobHistoryId;
  }

  public void setJobHistory(JobHistoryBean jobHistoryBean) {
    // Tracked under the JOB_HISTORY_ID column name, because the parent bean stands in for that
    // column; the raw id is cleared so the two never disagree.
    handleNullAndMemberChange("JOB_HISTORY_ID", mJobHistoryBeanByJobHistoryId, jobHistoryBean, false);
    mJobHistoryBeanByJobHistoryId = jobHistoryBean;
    mJobHistoryId = null;
  }

// Write Statements

  private static final OptimisticStmtDefinition
      INSERT_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
        "insert into " + TOKENIZED_TABLE_NAME +"(JOB_HISTORY_INTERRUPT_ID, INTERRUPT_TIME, JOB_HISTORY_ID, REQUESTER, REQUEST_TIME) values (?, ?, ?, ?, ?)",
        new DBType[] {DBType.LONG, DBType.DATETIME, DBType.LONG, DBType.STRING, DBType.DATETIME});

  /**
   * The key is the last bind here but the first in INSERT_DEF; getBindVariables appends or
   * prepends it to match.
   */
  private static final OptimisticStmtDefinition
      UPDATE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
        "update " + TOKENIZED_TABLE_NAME +" set INTERRUPT_TIME = ?, JOB_HISTORY_ID = ?, REQUESTER = ?, REQUEST_TIME = ? where JOB_HISTORY_INTERRUPT_ID = ?",
        new DBType[] {DBType.DATETIME, DBType.LONG, DBType.STRING, DBType.DATETIME, DBType.LONG});

  private static final OptimisticStmtDefinition
      DELETE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
        "delete from " + TOKENIZED_TABLE_NAME +" where JOB_HISTORY_INTERRUPT_ID = ?",
        new DBType[] {DBType.LONG});

  // Persist methods

  private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException {
    // Parents are saved before validation so a key produced by a new parent satisfies the not-null
    // check on JobHistoryId.
    handleParents();
    validate();
    return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
  }

  @Override
  protected Revision persistInsert() throws DBException {
    // A new row has no revision yet, so null is passed.
    return persist(INSERT_DEF, null);
  }

  @Override
  protected Revision persistUpdate() throws DBException {
    return persist(UPDATE_DEF, getRevision());
  }

  @Override
  protected void persistDelete(boolean cascadeDelete) throws DBException {
    // Only the key is bound, together with the current revision; neither parents nor validation
    // are involved in a delete.
    ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
  }

// ReadLock method

  private static ReadStmtDefinition sReadLockDef;

  public void readLock() throws DBException {
    // Built on first use from the current database's row-lock SQL and then reused for every later
    // call.
    if (sReadLockDef == null) {
      sReadLockDef = new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM,
          "where JOB_HISTORY_INTERRUPT_ID = ? and REVISION = ?"),
          DBType.LONG, DBType.LONG);
    }

    // Matching both key and revision means an empty result covers a deleted row as well as a row
    // changed since this bean was read; the error message shows the SQL with the values filled in.
    List<JobHistoryInterruptBean> jobRows = getJobHistoryInterruptBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
    if (jobRows.isEmpty()) {
      throw new NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef,
          getPrimaryKeyId(), getRevision().getRevision()));
    }
  }


// Find All

  private static final ReadStmtDefinition
      GET_JOB_HISTORY_INTERRUPT = new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

  /**
   * The statement has no where clause, so every row in the table is returned, sorted if options
   * are given.
   */
  public static List<JobHistoryInterruptBean> getAllJobHistoryInterruptBeanRows(SortOption ...sort) throws DBException {
    ReadStmtDefinition def = transformReadDef(GET_JOB_HISTORY_INTERRUPT, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort);
    return getJobHistoryInterruptBeanRows(def);
  }

  public static List<JobHistoryInterruptBean> getJobHistoryInterruptBeanRows(ReadStmtDefinition stmt,
      Object ...bindVars) throws DBException {
    List<JobHistoryInterruptBean> retVal = new ArrayList<JobHistoryInterruptBean>();
    // Each row becomes a new bean; no rows yields an empty list, never null.
    List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
    for (Row row : rows) {
      retVal.add(transformReadRow(row));
    }
    return retVal;
  }

  public static JobHistoryInterruptBean getSingleJobHistoryInterruptBean(ReadStmtDefinition stmt, Object ...bindVars) throws DBException {
    Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
    return transformReadRow(row);
  }

  public static final JobHistoryInterruptBean transformReadRow(Row row) {
    JobHistoryInterruptBean jobHistoryInterruptBean = new JobHistoryInterruptBean();
    // Going through the setters triggers change tracking, which is undone below.
    jobHistoryInterruptBean.setPrimaryKeyId(row.getLong("JOB_HISTORY_INTERRUPT_ID"));
    jobHistoryInterruptBean.setInterruptTime(row.getDateTime("INTERRUPT_TIME"));
    jobHistoryInterruptBean.setJobHistoryId(row.getLong("JOB_HISTORY_ID"));
    jobHistoryInterruptBean.setRequester(row.getString("REQUESTER"));
    jobHistoryInterruptBean.setRequestTime(row.getDateTime("REQUEST_TIME"));

    jobHistoryInterruptBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));

    // Without this reset a just-read bean would look modified, and a parent handled by
    // handleParents would be persisted needlessly.
    jobHistoryInterruptBean.mAuditItems.clear();
    jobHistoryInterruptBean.mOldVals.clear();
    jobHistoryInterruptBean.mExplicitNullFields.clear();
    jobHistoryInterruptBean.mIsBeanChanged = false;

    return jobHistoryInterruptBean;
  }

// Unique Finders
  private static final ReadStmtDefinition
      GET_JOB_HISTORY_INTERRUPT_BY_JOB_HISTORY_ID =
      new ReadStmtDefinition(SELECT_SQL + " where JOB_HISTORY_ID = ? ", new DBType[] {DBType.LONG},
          RETURN_TYPES, COLUMNS);

  /**
   * Same filter as the list finder for a job history, but expects exactly one row, treating
   * JOB_HISTORY_ID as unique per interrupt.
   */
  public static JobHistoryInterruptBean getJobHistoryInterruptBeanByJobHistoryId(Long jobHistoryId) throws DBException {
    return transformReadRow(
        ThreadContext.get().getSingleRow(GET_JOB_HISTORY_INTERRUPT_BY_JOB_HISTORY_ID, jobHistoryId));
  }

// PK Finders
  private static final ReadStmtDefinition GET_JOB_HISTORY_INTERRUPT_BY_PK =
      new ReadStmtDefinition(SELECT_SQL + " where JOB_HISTORY_INTERRUPT_ID = ?", new DBType[] {DBType.LONG},
          RETURN_TYPES, COLUMNS);

  public static JobHistoryInterruptBean getJobHistoryInterruptBeanByPrimaryKey(Long primaryKeyId) throws DBException {
    return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_HISTORY_INTERRUPT_BY_PK, primaryKeyId));
  }

  public static JobHistoryInterruptBean getJobHistoryInterruptBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException {
    JobHistoryInterruptBean jobHistoryInterruptBean = getJobHistoryInterruptBeanByPrimaryKey(primaryKeyId);
    // The row is loaded by key first; verifyRevision then checks it against the caller's revision.
    jobHistoryInterruptBean.verifyRevision(revision);
    return jobHistoryInterruptBean;
  }

  protected void handleParents() throws DBException {
    // An unchanged parent is not saved; after saving, its key is copied into the raw id while the
    // bean reference stays held.
    if (mJobHistoryBeanByJobHistoryId != null && mJobHistoryBeanByJobHistoryId.isBeanChanged()) {
      mJobHistoryBeanByJobHistoryId.persist();
      mJobHistoryId = mJobHistoryBeanByJobHistoryId.getPrimaryKeyId();
    }
  }

  // Validate with null and size checking
  @Override
  public void validate() throws CollectionException {
    // Problems are collected instead of stopping at the first, so a null requester and a null
    // request time produce two entries in one CollectionException.
    List<Exception> exceptions = new ArrayList<Exception>();
    if (getJobHistoryId() == null) {
      exceptions.add(new DBException("JobHistoryId does not allow nulls."));
    }
    // Length is the digit count of toString: 12345678901 has 11 characters and fails, while
    // -123456789 is 10 characters with the sign and passes.
    if (getJobHistoryId() != null && getJobHistoryId().toString().length() > 10) {
      exceptions.add(new DBException("Length of "+ getJobHistoryId().toString().length() + " on JobHistoryId is greater than the allowed scale of 10."));
    }
    if (getRequester() == null) {
      exceptions.add(new DBException("Requester does not allow nulls."));
    }
    if (getRequester() != null && getRequester().length() > 50) {
      exceptions.add(new DBException("Length of "+ getRequester().length() + " on Requester is greater than the allowed length of 50."));
    }
    if (getRequestTime() == null) {
      exceptions.add(new DBException("RequestTime does not allow nulls."));
    }

    if (!exceptions.isEmpty()) throw new CollectionException(exceptions,
        "Validation of the bean " + RAW_TABLE_NAME + " failed.");
  }

  // Assumes columns are in the same order as the insert and that there is always one and only one PK
  private Object[] getBindVariables() throws DBException {
    // Column order matches the insert after its key and the update before its key.
    List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] {
      getInterruptTime()
      , getJobHistoryId()
      , getRequester()
      , getRequestTime()});
    // A bean with no key gets one from the sequence before the statement runs, and it goes first,
    // giving [id, interruptTime, jobHistoryId, requester, requestTime] for INSERT_DEF; an existing
    // key goes last to fill the update's where clause.
    if (getPrimaryKeyId() == null) {
      setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
      bindVariables.add(0, getPrimaryKeyId());
    } else {
      bindVariables.add(getPrimaryKeyId());
    }
    return bindVariables.toArray();
  }

  @Override
  protected boolean memberEquals(JobHistoryInterruptBean jobHistoryInterruptBean) {
    // Revision is not compared, so two reads of the same row at different revisions can still be
    // equal if their column values match.
    return LangUtil.objsEquals(getPrimaryKeyId(), jobHistoryInterruptBean.getPrimaryKeyId())
           && LangUtil.objsEquals(getInterruptTime(), jobHistoryInterruptBean.getInterruptTime())
           && LangUtil.objsEquals(getJobHistoryId(), jobHistoryInterruptBean.getJobHistoryId())
           && LangUtil.objsEquals(getRequester(), jobHistoryInterruptBean.getRequester())
           && LangUtil.objsEquals(getRequestTime(), jobHistoryInterruptBean.getRequestTime())
           ;
  }

  @Override
  public Map<String, Object> toMap(boolean includeChildren) throws DBException {
    // A LinkedHashMap keeps keys in the order they are put, so the type entry comes first, then
    // key, revision and the four columns.
    Map<String, Object> retVal = new LinkedHashMap<String, Object>();
    retVal.put("com.renvilia.bean.type", "com.renvilia.ops.JobHistoryInterruptBean");
    retVal.put("JobHistoryInterruptBean.PrimaryKeyId", getPrimaryKeyId());
    retVal.put("JobHistoryInterruptBean.Revision", getRevision());
    retVal.put("JobHistoryInterruptBean.InterruptTime", getInterruptTime());
    retVal.put("JobHistoryInterruptBean.JobHistoryId", getJobHistoryId());
    retVal.put("JobHistoryInterruptBean.Requester", getRequester());
    retVal.put("JobHistoryInterruptBean.RequestTime", getRequestTime());
    return retVal;
  }

}
