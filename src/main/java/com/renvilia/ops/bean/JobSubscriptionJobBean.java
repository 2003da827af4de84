/*
 * Maps rows of the JOB_SUBSCRIPTION_JOB link table, each pairing a job id with a job subscription
 * id, to beans and back. Static finders build a ReadStmtDefinition, optionally reordered by
 * SortOption values, run it through the current thread's ThreadContext and convert each result row
 * with transformReadRow. Each foreign key is held either as a raw id or as an attached parent
 * bean; the setters keep only one of the two, and the getters prefer the bean's key. Writes run
 * persist, which saves changed parents, validates, then executes optimistic DML whose bind order
 * must match each statement's placeholders. The lazily built row-lock statement is static state
 * shared by every instance.
 */
package com.renvilia.ops.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractBean.ColumnMethod;
import com.renvilia.jdk.bean.AbstractBean.TableName;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Database.NoRowsAffectedException;
import com.renvilia.jdk.db.Direction;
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

@TableName("JOB_SUBSCRIPTION_JOB")
public class JobSubscriptionJobBean extends AbstractBean<JobSubscriptionJobBean> {
  public final static String RAW_TABLE_NAME = "JOB_SUBSCRIPTION_JOB";
  /**
   * The tokenized name is used inside SQL text, while RAW_TABLE_NAME is passed wherever the plain
   * name is needed: revisions, sequences, statement definitions and sort transforms.
   */
  public final static String TOKENIZED_TABLE_NAME = "$px$" + RAW_TABLE_NAME;

  private Long mJobId;
  private Long mJobSubscriptionId;

  private JobBean mJobBeanByJobId;
  private JobSubscriptionBean mJobSubscriptionBeanByJobSubscriptionId;

  /**
   * Column order here must stay aligned with COLUMNS and RETURN_TYPES below, which list the same
   * four columns in the same order.
   */
  public final static String SELECT = "select JOB_SUBSCRIPTION_JOB.JOB_SUBSCRIPTION_JOB_ID, JOB_SUBSCRIPTION_JOB.JOB_ID, JOB_SUBSCRIPTION_JOB.JOB_SUBSCRIPTION_ID, JOB_SUBSCRIPTION_JOB.REVISION ";
  public final static String FROM = " from " + TOKENIZED_TABLE_NAME + " JOB_SUBSCRIPTION_JOB ";
  public final static String SELECT_SQL = SELECT + FROM;

  /**
   * Sortable columns; REVISION is not included, so it cannot be a sort key. The size of 10 matches
   * the ten-character limit that validate enforces.
   */
  public static enum Columns {
    JOB_ID(10),
    JOB_SUBSCRIPTION_ID(10),
    JOB_SUBSCRIPTION_JOB_ID(10);

    private Integer mSize;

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

  /**
   * The constructor is private, so instances come only from the Columns methods, and the enum
   * constant's name becomes the sort column name.
   */
  public static class SortOption extends AbstractSort {
    private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
      super(col.name(), dir, caseInsensitive);
    }
  }

  /**
   * With a parent bean attached, this returns that bean's key, which stays null until the parent
   * is persisted; handleParents later copies it into mJobId.
   */
  @ColumnMethod
  public Long getJobId() {
    if (mJobBeanByJobId == null) {
      return mJobId;
    } else {
      return mJobBeanByJobId.getPrimaryKeyId();
    }
  }

  @ColumnMethod
  public Long getJobSubscriptionId() {
    if (mJobSubscriptionBeanByJobSubscriptionId == null) {
      return mJobSubscriptionId;
    } else {
      return mJobSubscriptionBeanByJobSubscriptionId.getPrimaryKeyId();
    }
  }

  /**
   * handleNullAndMemberChange receives the old value before the field is overwritten. Clearing the
   * bean reference makes the raw id the value that getJobId returns.
   */
  @ColumnMethod
  public void setJobId(Long jobId) {
    handleNullAndMemberChange("JOB_ID", mJobId, jobId, false);
    mJobId = jobId;
    mJobBeanByJobId = null;
  }

  @ColumnMethod
  public void setJobSubscriptionId(Long jobSubscriptionId) {
    handleNullAndMemberChange("JOB_SUBSCRIPTION_ID", mJobSubscriptionId, jobSubscriptionId, false);
    mJobSubscriptionId = jobSubscriptionId;
    mJobSubscriptionBeanByJobSubscriptionId = null;
  }


  /**
   * Four LONG entries, one for each name in COLUMNS, in the SELECT order.
   */
  public final static Connection.DBType RETURN_TYPES[] = new Connection.DBType[] { Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG };

  public final static List<String> COLUMNS = Arrays.asList("JOB_SUBSCRIPTION_JOB_ID", "JOB_ID", "JOB_SUBSCRIPTION_ID", "REVISION");


  private final static ReadStmtDefinition GET_JOB_SUBSCRIPTION_JOB_ROWS_BY_JOB_ID = new ReadStmtDefinition(SELECT_SQL + " where JOB_ID = ?", new Connection.DBType[] { Connection.DBType.LONG }, RETURN_TYPES, COLUMNS);

  /**
   * job must be non-null, since its key is read directly; an unsaved job binds a null key.
   */
  public static List<JobSubscriptionJobBean> getJobSubscriptionJobBeanRowsByJob(JobBean job, SortOption... sort) throws Database.DBException {
    return getJobSubscriptionJobBeanRows(transformReadDef(GET_JOB_SUBSCRIPTION_JOB_ROWS_BY_JOB_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), job.getPrimaryKeyId());
  }

  /**
   * With only a raw id set, the parent is fetched from the database on every call and is not
   * stored in mJobBeanByJobId; with neither set, null is returned.
   */
  public JobBean getJob() throws Database.DBException {
    if (mJobBeanByJobId == null && getJobId() != null) {
      return JobBean.getJobBeanByPrimaryKey(getJobId());
    } else {
      return mJobBeanByJobId;
    }
  }

  /**
   * Clearing mJobId makes getJobId follow the attached bean, so a parent saved later supplies the
   * key.
   */
  public void setJob(JobBean jobBean) {
    handleNullAndMemberChange("JOB_ID", mJobBeanByJobId, jobBean, false);
    mJobBeanByJobId = jobBean;
    mJobId = null;
  }

  private final static ReadStmtDefinition GET_JOB_SUBSCRIPTION_JOB_ROWS_BY_JOB_SUBSCRIPTION_ID = new ReadStmtDefinition(SELECT_SQL + " where JOB_SUBSCRIPTION_ID = ?", new Connection.DBType[] { Connection.DBType.LONG }, RETURN_TYPES, COLUMNS);

  /**
   * jobSubscription must be non-null, since its key is read directly here.
   */
  public static List<JobSubscriptionJobBean> getJobSubscriptionJobBeanRowsByJobSubscription(JobSubscriptionBean jobSubscription, SortOption... sort) throws Database.DBException {
    return getJobSubscriptionJobBeanRows(transformReadDef(GET_JOB_SUBSCRIPTION_JOB_ROWS_BY_JOB_SUBSCRIPTION_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobSubscription.getPrimaryKeyId());
  }

  /**
   * Same lookup rule as getJob: fetched on every call when only the id is known.
   */
  public JobSubscriptionBean getJobSubscription() throws Database.DBException {
    if (mJobSubscriptionBeanByJobSubscriptionId == null && getJobSubscriptionId() != null) {
      return JobSubscriptionBean.getJobSubscriptionBeanByPrimaryKey(getJobSubscriptionId());
    } else {
      return mJobSubscriptionBeanByJobSubscriptionId;
    }
  }

  /**
   * Clears the raw id so getJobSubscriptionId reads the attached bean's key.
   */
  public void setJobSubscription(JobSubscriptionBean jobSubscriptionBean) {
    handleNullAndMemberChange("JOB_SUBSCRIPTION_ID", mJobSubscriptionBeanByJobSubscriptionId, jobSubscriptionBean, false);
    mJobSubscriptionBeanByJobSubscriptionId = jobSubscriptionBean;
    mJobSubscriptionId = null;
  }

  private final static OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "insert into " + TOKENIZED_TABLE_NAME + "(JOB_SUBSCRIPTION_JOB_ID, JOB_ID, JOB_SUBSCRIPTION_ID) values (?, ?, ?)" , new Connection.DBType[] { Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG });
  private final static OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "update " + TOKENIZED_TABLE_NAME + " set JOB_ID = ?, JOB_SUBSCRIPTION_ID = ? where JOB_SUBSCRIPTION_JOB_ID = ?" , new Connection.DBType[] { Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG });
  private final static OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "delete from " + TOKENIZED_TABLE_NAME + " where JOB_SUBSCRIPTION_JOB_ID = ?" , new Connection.DBType[] { Connection.DBType.LONG });
  /**
   * Built on the first readLock call from the row-lock SQL of that thread's database, then reused
   * by all later calls.
   */
  private static ReadStmtDefinition sReadLockDef;

  /**
   * Parents are saved before validate so that ids produced by saving them are present for the null
   * checks. getBindVariables runs last because it may allocate the primary key.
   */
  private Revision persist(OptimisticStmtDefinition def, Revision rev) throws Database.DBException {
    handleParents();
    validate();
    return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
  }

  @Override
  protected Revision persistInsert() throws Database.DBException {
    // An insert has no prior revision to check, so null is passed.
    return persist(INSERT_DEF, null);
  }

  @Override
  protected Revision persistUpdate() throws Database.DBException {
    return persist(UPDATE_DEF, getRevision());
  }

  @Override
  protected void persistDelete(boolean cascadeDelete) throws Database.DBException {
    // Only the primary key is bound, matching DELETE_DEF; no parent handling or validation runs
    // here.
    ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
  }

  /**
   * Requires a saved bean with a revision, because getRevision().getRevision() is dereferenced. It
   * fails when no row matches both the key and the revision, which covers a deleted row or one
   * whose revision has changed.
   */
  public void readLock() throws Database.DBException {
    if (sReadLockDef == null) {
      sReadLockDef = new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where JOB_SUBSCRIPTION_JOB_ID = ? and REVISION = ?"), Connection.DBType.LONG, Connection.DBType.LONG);
    }

    // The returned rows are discarded; only whether the result is empty matters.
    List<JobSubscriptionJobBean> jobRows = getJobSubscriptionJobBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
    if (jobRows.isEmpty()) {
      throw new NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
    }
  }

  private final static ReadStmtDefinition GET_JOB_SUBSCRIPTION_JOB = new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

  public static List<JobSubscriptionJobBean> getAllJobSubscriptionJobBeanRows(SortOption... sort) throws Database.DBException {
    return getJobSubscriptionJobBeanRows(transformReadDef(GET_JOB_SUBSCRIPTION_JOB, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
  }

  /**
   * Returns an empty list when the query matches no rows; the row order is whatever the statement
   * produces.
   */
  public static List<JobSubscriptionJobBean> getJobSubscriptionJobBeanRows(ReadStmtDefinition stmt, Object ...bindVars) throws Database.DBException {
    List<JobSubscriptionJobBean> retVal = new ArrayList<JobSubscriptionJobBean>();
    List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
    for (Connection.Row row : rows) {
      retVal.add(transformReadRow(row));
    }
    return retVal;
  }

  public static JobSubscriptionJobBean getSingleJobSubscriptionJobBean(ReadStmtDefinition stmt, Object ...bindVars) throws Database.DBException {
    Connection.Row row =  ThreadContext.get().getSingleRow(stmt, bindVars);
    return transformReadRow(row);
  }

  /**
   * The setters below go through the change tracking, so the audit, old-value and explicit-null
   * state and the changed flag are reset afterwards. This leaves a freshly loaded bean counting as
   * unchanged. Moving these resets above the setters would leave it marked dirty.
   */
  public final static JobSubscriptionJobBean transformReadRow(Connection.Row row) {
    JobSubscriptionJobBean jobSubscriptionJobBean = new JobSubscriptionJobBean();
    jobSubscriptionJobBean.setPrimaryKeyId(row.getLong("JOB_SUBSCRIPTION_JOB_ID"));
    jobSubscriptionJobBean.setJobId(row.getLong("JOB_ID"));
    jobSubscriptionJobBean.setJobSubscriptionId(row.getLong("JOB_SUBSCRIPTION_ID"));

    jobSubscriptionJobBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
    jobSubscriptionJobBean.mAuditItems.clear();
    jobSubscriptionJobBean.mOldVals.clear();
    jobSubscriptionJobBean.mExplicitNullFields.clear();
    jobSubscriptionJobBean.mIsBeanChanged = false;
    return jobSubscriptionJobBean;
  }

  private final static ReadStmtDefinition GET_JOB_SUBSCRIPTION_JOB_BY_PK = new ReadStmtDefinition(SELECT_SQL + " where JOB_SUBSCRIPTION_JOB_ID = ?", new Connection.DBType[] { Connection.DBType.LONG }, RETURN_TYPES, COLUMNS);

  public static JobSubscriptionJobBean getJobSubscriptionJobBeanByPrimaryKey(Long primaryKeyId) throws Database.DBException {
    return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_SUBSCRIPTION_JOB_BY_PK, primaryKeyId));
  }

  /**
   * Loads by key first, then checks the loaded revision against the one given.
   */
  public static JobSubscriptionJobBean getJobSubscriptionJobBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws Database.DBException {
    JobSubscriptionJobBean jobSubscriptionJobBean = getJobSubscriptionJobBeanByPrimaryKey(primaryKeyId);
    jobSubscriptionJobBean.verifyRevision(revision);
    return jobSubscriptionJobBean;
  }

  private final static ReadStmtDefinition GET_JOB_SUBSCRIPTION_JOB_BY_JOB_ID = new ReadStmtDefinition(SELECT_SQL + " where JOB_ID = ? ", new Connection.DBType[] { Connection.DBType.LONG }, RETURN_TYPES, COLUMNS);

  public static List<JobSubscriptionJobBean> getJobSubscriptionJobBeanRowsByJobId(Long jobId, SortOption... sort) throws Database.DBException {
    return getJobSubscriptionJobBeanRows(transformReadDef(GET_JOB_SUBSCRIPTION_JOB_BY_JOB_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobId);
  }

  private final static ReadStmtDefinition GET_JOB_SUBSCRIPTION_JOB_BY_JOB_SUBSCRIPTION_ID = new ReadStmtDefinition(SELECT_SQL + " where JOB_SUBSCRIPTION_ID = ? ", new Connection.DBType[] { Connection.DBType.LONG }, RETURN_TYPES, COLUMNS);

  public static List<JobSubscriptionJobBean> getJobSubscriptionJobBeanRowsByJobSubscriptionId(Long jobSubscriptionId, SortOption... sort) throws Database.DBException {
    return getJobSubscriptionJobBeanRows(transformReadDef(GET_JOB_SUBSCRIPTION_JOB_BY_JOB_SUBSCRIPTION_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobSubscriptionId);
  }



  /**
   * Only parents marked as changed are persisted. The returned key is copied into the raw id field
   * while the bean reference is kept, so the getters keep reading the bean.
   */
  protected void handleParents() throws Database.DBException {
    if (mJobBeanByJobId != null && mJobBeanByJobId.isBeanChanged()) {
      mJobBeanByJobId.persist();
      mJobId = mJobBeanByJobId.getPrimaryKeyId();
    }
    if (mJobSubscriptionBeanByJobSubscriptionId != null && mJobSubscriptionBeanByJobSubscriptionId.isBeanChanged()) {
      mJobSubscriptionBeanByJobSubscriptionId.persist();
      mJobSubscriptionId = mJobSubscriptionBeanByJobSubscriptionId.getPrimaryKeyId();
    }
  }

  /**
   * All failures are collected before one CollectionException is thrown. The length check counts
   * characters of the decimal text: 12345678901 (11 characters) fails, 1234567890 passes, and a
   * minus sign counts, so -1234567890 fails.
   */
  @Override
  public void validate() throws Database.CollectionException {
    List<Exception> exceptions = new ArrayList<Exception>();

    if (getJobId() == null) {
      exceptions.add(new Database.DBException("JobId does not allow nulls."));
    }
    if (getJobId() != null && getJobId().toString().length() > 10) {
      exceptions.add(new Database.DBException("Length of " + getJobId().toString().length() + " on JobId is greater than the allowed scale of 10."));
    }

    if (getJobSubscriptionId() == null) {
      exceptions.add(new Database.DBException("JobSubscriptionId does not allow nulls."));
    }
    if (getJobSubscriptionId() != null && getJobSubscriptionId().toString().length() > 10) {
      exceptions.add(new Database.DBException("Length of " + getJobSubscriptionId().toString().length() + " on JobSubscriptionId is greater than the allowed scale of 10."));
    }


    if (!exceptions.isEmpty()) {
      throw new Database.CollectionException(exceptions, "Validation of the bean JOB_SUBSCRIPTION_JOB failed.");
    }
  }

  /**
   * Key position follows the SQL placeholders. A bean without a key gets one from the table
   * sequence and it goes first, matching INSERT_DEF; an existing key goes last, matching
   * UPDATE_DEF's where clause. Example: jobId 7, subscription 9 and new sequence value 42 give
   * [42, 7, 9]; with key 5 already set, [7, 9, 5].
   */
  private Object [] getBindVariables() throws Database.DBException {
    List<Object> bindVariables = ArrayUtil.asModifiableList(getJobId(), getJobSubscriptionId());
    if (getPrimaryKeyId() == null) {
      // The allocated key stays on the bean even if the following statement fails.
      setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
      bindVariables.add(0, getPrimaryKeyId());
    } else {
      bindVariables.add(getPrimaryKeyId());
    }
    return bindVariables.toArray();
  }

  /**
   * Compares through the getters, so a link held by a parent bean equals one held by raw ids when
   * the keys match. The revision is not compared.
   */
  @Override
  protected boolean memberEquals(JobSubscriptionJobBean jobSubscriptionJobBean) {
    return
        LangUtil.objsEquals(getPrimaryKeyId(), jobSubscriptionJobBean.getPrimaryKeyId()) &&
        LangUtil.objsEquals(getJobId(), jobSubscriptionJobBean.getJobId()) &&
        LangUtil.objsEquals(getJobSubscriptionId(), jobSubscriptionJobBean.getJobSubscriptionId());
  }

  /**
   * LinkedHashMap keeps the insertion order: type marker, key and revision, then the two foreign
   * ids.
   */
  @Override
  public Map<String, Object> toMap(boolean includeChildren) throws Database.DBException {
    Map<String, Object> retVal = new LinkedHashMap<String, Object>();
    retVal.put("com.renvilia.bean.type", "com.renvilia.ops.JobSubscriptionJobBean");
    retVal.put("JobSubscriptionJobBean.PrimaryKeyId", getPrimaryKeyId());
    retVal.put("JobSubscriptionJobBean.Revision", getRevision());

    retVal.put("JobSubscriptionJobBean.JobId", getJobId());
    retVal.put("JobSubscriptionJobBean.JobSubscriptionId", getJobSubscriptionId());
    return retVal;
  }



}
