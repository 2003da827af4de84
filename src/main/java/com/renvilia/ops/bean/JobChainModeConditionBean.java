/*
 * Maps rows of the JOB_CHAIN_MODE_CONDITION table to beans that each hold a context key, an
 * operator, a value and a link to a job chain mode. Static finders run read statements through the
 * current ThreadContext and turn every returned Row into a bean with transformReadRow, which
 * clears change tracking so freshly loaded beans start unchanged. Writes pass through persist:
 * handleParents saves a changed parent first, validate checks the column rules, and
 * getBindVariables orders the binds and assigns a sequence key to a new row before the optimistic
 * DML runs against the bean's revision. The parent link is held either as a raw id or as a
 * JobChainModeBean, and each setter clears the other form.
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
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@AbstractBean.TableName("JOB_CHAIN_MODE_CONDITION")
public class JobChainModeConditionBean extends AbstractBean<JobChainModeConditionBean> {

  public final static String RAW_TABLE_NAME = "JOB_CHAIN_MODE_CONDITION";
  /**
   * The "$px$" token prefixes the table name in FROM and in every DML statement, while
   * RAW_TABLE_NAME without it is passed for sequences, revisions and transformReadDef.
   */
  public final static String TOKENIZED_TABLE_NAME = "$px$" + RAW_TABLE_NAME;

  /**
   * The column order here matches RETURN_TYPES and COLUMNS below, with REVISION last, so any
   * column added must be added to all three in the same position.
   */
  public final static String SELECT = "select JOB_CHAIN_MODE_CONDITION.JOB_CHAIN_MODE_CONDITION_ID, JOB_CHAIN_MODE_CONDITION.CONTEXT_KEY, JOB_CHAIN_MODE_CONDITION.JOB_CHAIN_MODE_ID, JOB_CHAIN_MODE_CONDITION.OPERATOR, JOB_CHAIN_MODE_CONDITION.VALUE, JOB_CHAIN_MODE_CONDITION.REVISION ";
  public final static String FROM = " from $px$JOB_CHAIN_MODE_CONDITION JOB_CHAIN_MODE_CONDITION ";
  public final static String SELECT_SQL = SELECT + FROM;

  /**
   * Sizes mirror the limits enforced in validate: 255 characters for CONTEXT_KEY, 10 digits for
   * the ids and 65535 characters for VALUE, while OPERATOR has no size; REVISION has no constant,
   * so it cannot be used as a sort option.
   */
  public enum Columns {
    CONTEXT_KEY(255),
    JOB_CHAIN_MODE_CONDITION_ID(10),
    JOB_CHAIN_MODE_ID(10),
    OPERATOR(null),
    VALUE(65535);

    private Integer mSize;
    public Integer getSize(){ return mSize; }

    private Columns(Integer size) {
      mSize = size;
    }

    /**
     * Each sort option passes only the column name, the direction and a case-insensitivity flag to
     * AbstractSort.
     */
    public SortOption asc(){ return new SortOption(this, Direction.ASC, false); }
    public SortOption desc() { return new SortOption(this, Direction.DESC, false); }
    public SortOption ascCI(){ return new SortOption(this, Direction.ASC, true); }
    public SortOption descCI() { return new SortOption(this, Direction.DESC, true); }
  }

  public static class SortOption extends AbstractSort {
    private SortOption(Columns col, Direction dir, boolean caseInsensitive){
      super(col.name(), dir, caseInsensitive);
    }
  }

  /**
   * Constants are stored as their names in the OPERATOR column and read back with Enum.valueOf, so
   * renaming one makes stored rows with the old name throw IllegalArgumentException on load.
   */
  public enum Operator {
    GREATER_THAN_OR_EQUAL,
    NOT_EXISTS,
    EQUALS,
    STARTS_WITH,
    EXISTS,
    IN,
    NOT_EQUALS,
    NOT_IN,
    LESS_THAN,
    CONTAINS,
    REGEXP,
    GREATER_THAN,
    ENDS_WITH,
    LESS_THAN_OR_EQUAL;

    public String getDisplayName() {
      return StringUtil.getDisplayName(this);
    }

    public static Operator valueOfOperator(String val) {
      return Operator.valueOf(val);
    }
  }

  private String mContextKey;
  private Long mJobChainModeId;
  private Operator mOperator;
  private String mValue;


  @AbstractBean.ColumnMethod
  public String getContextKey() {
    return mContextKey;
  }

  /**
   * When a parent bean is attached, its key wins over the stored id, so an unsaved parent yields a
   * null id until handleParents persists it.
   */
  @AbstractBean.ColumnMethod
  public Long getJobChainModeId() {
    if(mJobChainModeBeanByJobChainModeId == null) {
      return mJobChainModeId;
    }
    else {
      return mJobChainModeBeanByJobChainModeId.getPrimaryKeyId();
    }
  }

  @AbstractBean.ColumnMethod
  public Operator getOperator() {
    return mOperator;
  }

  @AbstractBean.ColumnMethod
  public String getValue() {
    return mValue;
  }





  @AbstractBean.ColumnMethod
  public void setContextKey(String contextKey) {
    // The change is recorded before the field is overwritten so the base class receives both the
    // old and the new value.
    handleNullAndMemberChange(Columns.CONTEXT_KEY.name(), mContextKey, contextKey, false);
    mContextKey = contextKey;
  }

  /**
  * You may use this method OR the setJobChainMode method, but not both.
  */
  @AbstractBean.ColumnMethod 
  public void setJobChainModeId(Long jobChainModeId) {
    handleNullAndMemberChange(Columns.JOB_CHAIN_MODE_ID.name(), mJobChainModeId, jobChainModeId, false);
    mJobChainModeId = jobChainModeId;
    // Dropping the bean makes getJobChainModeId return this id instead of the bean's key.
    this.mJobChainModeBeanByJobChainModeId = null;
  }

  @AbstractBean.ColumnMethod
  public void setOperator(Operator operator) {
    handleNullAndMemberChange(Columns.OPERATOR.name(), mOperator, operator, false);
    mOperator = operator;
  }

  @AbstractBean.ColumnMethod
  public void setValue(String value) {
    handleNullAndMemberChange(Columns.VALUE.name(), mValue, value, false);
    mValue = value;
  }



  /**
   * VALUE is read and written as a CLOB while the other text columns use STRING.
   */
  public static final DBType[] RETURN_TYPES = new DBType[]{DBType.LONG, DBType.STRING, DBType.LONG, DBType.STRING, DBType.CLOB, DBType.LONG};
  public static final List<String> COLUMNS = Arrays.asList("JOB_CHAIN_MODE_CONDITION_ID", "CONTEXT_KEY", "JOB_CHAIN_MODE_ID", "OPERATOR", "VALUE", "REVISION");
  private static final ReadStmtDefinition GET_JOB_CHAIN_MODE_CONDITION_ROWS_BY_JOB_CHAIN_MODE_ID = new ReadStmtDefinition(
    SELECT_SQL + " where JOB_CHAIN_MODE_ID = ?", new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);
  
  /**
   * Reads the parent's key directly, so a null parent throws a NullPointerException; sort options
   * are applied through transformReadDef.
   */
  public static List<JobChainModeConditionBean> getJobChainModeConditionBeanRowsByJobChainMode(
      JobChainModeBean jobChainMode, SortOption...sort) throws DBException {
    return getJobChainModeConditionBeanRows(transformReadDef(GET_JOB_CHAIN_MODE_CONDITION_ROWS_BY_JOB_CHAIN_MODE_ID,
      ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobChainMode.getPrimaryKeyId());
  }

  private JobChainModeBean mJobChainModeBeanByJobChainModeId;

  /**
   * With only an id set, the parent is loaded from the database on every call and not kept; with
   * neither id nor bean set, null is returned.
   */
  public JobChainModeBean getJobChainMode() throws DBException {
    if(mJobChainModeBeanByJobChainModeId == null && getJobChainModeId() != null) {
    return JobChainModeBean.getJobChainModeBeanByPrimaryKey(getJobChainModeId());
    }
    return mJobChainModeBeanByJobChainModeId;
  }

  /**
   * You may use this method OR the setJobChainModeId method, but not both.
   */
  public void setJobChainMode(JobChainModeBean jobChainModeBean) {
    // Records the change under the JOB_CHAIN_MODE_ID column name and then clears the raw id so the
    // getter delegates to the bean.
    handleNullAndMemberChange("JOB_CHAIN_MODE_ID", mJobChainModeBeanByJobChainModeId, jobChainModeBean, false);
    mJobChainModeBeanByJobChainModeId = jobChainModeBean;
    mJobChainModeId = null;
  }


  private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(
    RAW_TABLE_NAME,
    "insert into " + TOKENIZED_TABLE_NAME + "(JOB_CHAIN_MODE_CONDITION_ID, CONTEXT_KEY, JOB_CHAIN_MODE_ID, OPERATOR, VALUE) " +
        "values (?, ?, ?, ?, ?)", new DBType[] { DBType.LONG, DBType.STRING, DBType.LONG, DBType.STRING, DBType.CLOB });
  
  private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(
    RAW_TABLE_NAME,
    "update " + TOKENIZED_TABLE_NAME + " set CONTEXT_KEY = ?, JOB_CHAIN_MODE_ID = ?, OPERATOR = ?, VALUE = ? where JOB_CHAIN_MODE_CONDITION_ID = ?", new DBType[] { DBType.STRING, DBType.LONG, DBType.STRING, DBType.CLOB, DBType.LONG });
  
  private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
      "delete from " + TOKENIZED_TABLE_NAME + " where JOB_CHAIN_MODE_CONDITION_ID = ?", new DBType[] { DBType.LONG });
  /**
   * Built lazily on the first readLock because the locking syntax comes from the current database;
   * being static, every instance then shares the first one built.
   */
  private static ReadStmtDefinition sReadLockDef;

  
  /**
   * handleParents runs first so a newly saved parent's key is present when validate checks
   * JobChainModeId for null, and validate runs before any SQL so an invalid bean writes nothing.
   */
  private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException {
    handleParents();
    validate();
    return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
  }

  @Override
  protected Revision persistInsert() throws DBException {
    // A new row has no revision to check, so null is passed.
    return persist(INSERT_DEF, null);
  }

  @Override
  protected Revision persistUpdate() throws DBException {
    return persist(UPDATE_DEF, getRevision());
  }

  @Override
  protected void persistDelete(boolean cascadeDelete) throws DBException {
    // Only the primary key is bound, while the current revision is handed over for the optimistic
    // check.
    ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
  }

  /**
   * Selects the row by key and current revision with a row lock; an empty result means the row was
   * changed or deleted since it was read, and the thrown message carries the SQL with its values
   * filled in.
   */
  public void readLock() throws DBException {
    if(sReadLockDef == null) {
      sReadLockDef = new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where JOB_CHAIN_MODE_CONDITION_ID = ? and REVISION = ?"), DBType.LONG, DBType.LONG);
    }
    List<JobChainModeConditionBean> jobRows = getJobChainModeConditionBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
    if(jobRows.isEmpty()) {
      throw new NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
    }
  }







  private static final ReadStmtDefinition GET_JOB_CHAIN_MODE_CONDITION = 
    new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);
  
  public static List<JobChainModeConditionBean> getAllJobChainModeConditionBeanRows(SortOption...sort) throws DBException {
    return getJobChainModeConditionBeanRows(transformReadDef(GET_JOB_CHAIN_MODE_CONDITION, 
      ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
  }


  /**
   * Rows come back disconnected and each becomes a new bean; a query with no matches returns an
   * empty list rather than null.
   */
  public static List<JobChainModeConditionBean> getJobChainModeConditionBeanRows(ReadStmtDefinition stmt, Object...bindVars) throws DBException {
    List<JobChainModeConditionBean> retVal = new ArrayList<JobChainModeConditionBean>();
    List<Row> rows = 
      ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
    for (Row row : rows) {
      retVal.add(transformReadRow(row));
    }
    return retVal;
  }
  
  
  public static JobChainModeConditionBean getSingleJobChainModeConditionBean(ReadStmtDefinition stmt, Object...bindVars) throws DBException {
   Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
   return transformReadRow(row);
  }
  
  /**
   * Population goes through the ordinary setters, which record changes, so the tracking state is
   * reset afterwards to make the loaded bean look unchanged.
   */
  public static final JobChainModeConditionBean transformReadRow(Row row) {
    JobChainModeConditionBean jobChainModeConditionBean = new JobChainModeConditionBean();
    jobChainModeConditionBean.setPrimaryKeyId(row.getLong("JOB_CHAIN_MODE_CONDITION_ID"));
    jobChainModeConditionBean.setContextKey(row.getString("CONTEXT_KEY"));
    jobChainModeConditionBean.setJobChainModeId(row.getLong("JOB_CHAIN_MODE_ID"));
    // A null OPERATOR column stays null instead of being passed to valueOf, which would throw.
    jobChainModeConditionBean.setOperator(row.getString("OPERATOR") == null ? null : Operator.valueOfOperator(row.getString("OPERATOR")));
    jobChainModeConditionBean.setValue(row.getString("VALUE"));
    jobChainModeConditionBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
    // clear out our bean changes that may have been set due to being populated by db
    jobChainModeConditionBean.mAuditItems.clear();
    jobChainModeConditionBean.mOldVals.clear();
    jobChainModeConditionBean.mExplicitNullFields.clear();
    jobChainModeConditionBean.mIsBeanChanged = false;
    return jobChainModeConditionBean;
  }


  private static final ReadStmtDefinition GET_JOB_CHAIN_MODE_CONDITION_BY_PK = new ReadStmtDefinition(
    SELECT_SQL + " where JOB_CHAIN_MODE_CONDITION_ID = ?", new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);


  public static JobChainModeConditionBean getJobChainModeConditionBeanByPrimaryKey(Long primaryKeyId) throws DBException {
    return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_CHAIN_MODE_CONDITION_BY_PK, primaryKeyId));
  }

  /**
   * Loads the current row and then checks it against the supplied revision, letting a caller
   * detect that the row moved on since it was read.
   */
  public static JobChainModeConditionBean getJobChainModeConditionBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException {
    JobChainModeConditionBean jobChainModeConditionBean = getJobChainModeConditionBeanByPrimaryKey(primaryKeyId);
    jobChainModeConditionBean.verifyRevision(revision);
    return jobChainModeConditionBean;
  }
  
  private static final ReadStmtDefinition GET_JOB_CHAIN_MODE_CONDITION_BY_JOB_CHAIN_MODE_ID = new ReadStmtDefinition(
    SELECT_SQL + " where JOB_CHAIN_MODE_ID = ? ", new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

  public static List<JobChainModeConditionBean> getJobChainModeConditionBeanRowsByJobChainModeId(Long jobChainModeId, SortOption...sort) throws DBException {
    return getJobChainModeConditionBeanRows(transformReadDef(GET_JOB_CHAIN_MODE_CONDITION_BY_JOB_CHAIN_MODE_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobChainModeId);
  }



  /**
   * Only a parent marked as changed is saved, and its key is copied after persisting so a parent
   * that was new supplies its freshly assigned id.
   */
  protected void handleParents() throws DBException {
    if(mJobChainModeBeanByJobChainModeId != null && mJobChainModeBeanByJobChainModeId.isBeanChanged()) {
      mJobChainModeBeanByJobChainModeId.persist();
      mJobChainModeId = mJobChainModeBeanByJobChainModeId.getPrimaryKeyId();
    }
  }

  /**
   * All failures are collected before throwing, so one CollectionException reports every broken
   * rule at once; VALUE alone may be null.
   */
  @Override
  public void validate() throws CollectionException {
    List<Exception> exceptions = new ArrayList<Exception>();
    if(getContextKey() == null) {
      exceptions.add(new DBException("ContextKey does not allow nulls."));
    }
    if(getContextKey() != null && getContextKey().length() > 255) {
      exceptions.add(new DBException("Length of " + getContextKey().length() + " on " + "ContextKey" + " is greater " + "than the allowed length of " + 255 + "."));
    }
    if(getJobChainModeId() == null) {
      exceptions.add(new DBException("JobChainModeId does not allow nulls."));
    }
    // The check counts characters of the decimal text, so 12345678901 fails with 11 digits, and a
    // minus sign counts too: -123456789 has 10 characters and passes.
    if(getJobChainModeId() != null && getJobChainModeId().toString().length() > 10) {
      exceptions.add(new DBException("Length of " + getJobChainModeId().toString().length() + " on " + "JobChainModeId" + " is greater " + "than the allowed scale of " + 10 + "."));
    }
    if(getOperator() == null) {
      exceptions.add(new DBException("Operator does not allow nulls."));
    }
    if(getValue() != null && getValue().length() > 65535) {
      exceptions.add(new DBException("Length of " + getValue().length() + " on " + "Value" + " is greater " + "than the allowed length of " + 65535 + "."));
    }
    if(!exceptions.isEmpty()) {
      throw new CollectionException(exceptions, "Validation of the bean " + "JOB_CHAIN_MODE_CONDITION" + " failed.");
    }
  }

  /**
   * The decision rests on whether the key is null, not on insert versus update: a new bean gets a
   * sequence key prepended to match the INSERT column order, e.g. [newId, key, modeId, op, value],
   * while an existing key 7 is appended for the UPDATE where clause, giving [key, modeId, op,
   * value, 7].
   */
  private Object[] getBindVariables() throws DBException {
    List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] {getContextKey(), getJobChainModeId(), getOperator(), getValue() });
    if(getPrimaryKeyId() == null) {
      // Setting the key here means a repeated persist of the same bean takes the append branch.
      setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
      bindVariables.add(0, getPrimaryKeyId());
    } else {
      bindVariables.add(getPrimaryKeyId());
    }
    return bindVariables.toArray();
  }

  /**
   * Equality covers the key and the four data columns but not the revision, so two loads of the
   * same row at different revisions compare equal only if their data matches.
   */
  @Override
  protected boolean memberEquals(JobChainModeConditionBean jobChainModeConditionBean) {
    return
      LangUtil.objsEquals(getPrimaryKeyId(), jobChainModeConditionBean.getPrimaryKeyId()) && 
      LangUtil.objsEquals(getContextKey(), jobChainModeConditionBean.getContextKey()) && 
      LangUtil.objsEquals(getJobChainModeId(), jobChainModeConditionBean.getJobChainModeId()) && 
      LangUtil.objsEquals(getOperator(), jobChainModeConditionBean.getOperator()) && 
      LangUtil.objsEquals(getValue(), jobChainModeConditionBean.getValue());
    }
  @Override
  public Map<String, Object> toMap(boolean includeChildren) throws DBException {
    // LinkedHashMap keeps the entries in the order they are put, with the type marker first.
    Map<String, Object> retVal = new LinkedHashMap<String, Object>();
    retVal.put("com.renvilia.bean.type", "com.renvilia.ops.JobChainModeConditionBean");
    retVal.put("JobChainModeConditionBean.PrimaryKeyId", this.getPrimaryKeyId());
    retVal.put("JobChainModeConditionBean.Revision", this.getRevision());
    retVal.put("JobChainModeConditionBean.ContextKey", this.getContextKey());
    retVal.put("JobChainModeConditionBean.JobChainModeId", this.getJobChainModeId());
    retVal.put("JobChainModeConditionBean.Operator", this.getOperator());
    retVal.put("JobChainModeConditionBean.Value", this.getValue());
    return retVal;
  }
}
