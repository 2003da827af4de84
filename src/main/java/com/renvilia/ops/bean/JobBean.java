/*
 * Maps one row of the JOB table to an in-memory bean and writes it back through revision-checked
 * insert, update and delete statements run on the thread's context. Column setters record each
 * change before assigning, and transformReadRow builds beans from query rows and then wipes that
 * change record. Ten child collections, each joined by a foreign key column in another table, are
 * read on demand. The first mutation of a collection snapshots its stored children, later edits go
 * to a pending list, and handleChildren writes the pending children once the parent row has been
 * written. Static finders, sort options built from the Columns enum and a row-lock read give the
 * ways in.
 */
package com.renvilia.ops.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.collection.BeanIdentityList;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Direction;
import com.renvilia.jdk.db.StatementDefinition;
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
 * The table name given here agrees with RAW_TABLE_NAME, which the statement definitions and
 * revision objects below use.
 */
@AbstractBean.TableName("JOB")
public class JobBean extends AbstractBean<JobBean> {

  /**
   * The plain name is what the optimistic statement definitions, revisions, the key sequence and
   * the sort transform are keyed on; SQL text uses the tokenized form instead.
   */
  public static final String RAW_TABLE_NAME = "JOB";
  /**
   * Prefixing the raw name gives the same marked table name that the FROM clauses spell out
   * literally, so insert, update and delete name the table the same way the reads do.
   */
  public static final String TOKENIZED_TABLE_NAME = "$px$" + RAW_TABLE_NAME;

  /**
   * One constant per column, named exactly as in the database, so name() can go straight into
   * change tracking and sort clauses. JOB_ID is included for sorting although no setter here uses
   * it.
   */
  public enum Columns {
    AUTO_INTERRUPT(null),
    CHAIN_ALL(null),
    FAILURE_RETRIES(10),
    FAILURE_RETRY_EXPONENT(10),
    FAILURE_RETRY_INTERVAL(10),
    FOLDER(255),
    HOST_PREFERENCE(null),
    JOB_CLASS(255),
    JOB_ID(10),
    MAX_EXECUTION_DURATION(15),
    MIN_EXECUTION_DURATION(15),
    NICKNAME(255),
    PICKUP_BUFFER_MINUTES(10),
    RECOVERY_TYPE(null);

    /**
     * Declared width of the column, or null for flag and enum columns. The figures mirror the
     * checks in validate: 255 for FOLDER, JOB_CLASS and NICKNAME, 15 for the two duration texts
     * and 10 digits for the numeric columns.
     */
    private Integer mSize;
    public Integer getSize() {
      return mSize;
    }

    Columns(Integer size) {
      mSize = size;
    }

    // constant reference values useful only for building sort operations
    public SortOption asc() { return new SortOption(this, Direction.ASC, false); }
    /**
     * Each call builds a new SortOption; getAllJobBeanRows and getJobBeanRowsByFolder accept any
     * number of them and hand them to transformReadDef in the order given.
     */
    public SortOption desc() { return new SortOption(this, Direction.DESC, false); }
    /**
     * The CI variants differ from asc and desc only in the case-insensitive flag passed to
     * AbstractSort; the direction is the same.
     */
    public SortOption ascCI() { return new SortOption(this, Direction.ASC, true); }
    public SortOption descCI() { return new SortOption(this, Direction.DESC, true); }
  }

  /**
   * A sort key tied to this table's columns. Because the constructor is private, instances come
   * only from the Columns methods, so a sort cannot name a column that Columns lacks.
   */
  public static class SortOption extends AbstractSort {
    private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
      // Only the column's name reaches AbstractSort, so renaming an enum constant changes the SQL
      // column the sort refers to.
      super(col.name(), dir, caseInsensitive);
    }
  }

  /**
   * Getters return the field as held, with no database access; a value changed by a setter is
   * visible here before anything is persisted.
   */
  @AbstractBean.ColumnMethod
  public Boolean getAutoInterrupt() {
    return mAutoInterrupt;
  }
  @AbstractBean.ColumnMethod
  public Boolean getChainAll() {
    return mChainAll;
  }
  @AbstractBean.ColumnMethod
  public Long getFailureRetries() {
    return mFailureRetries;
  }
  @AbstractBean.ColumnMethod
  public Long getFailureRetryExponent() {
    return mFailureRetryExponent;
  }
  @AbstractBean.ColumnMethod
  public Long getFailureRetryInterval() {
    return mFailureRetryInterval;
  }
  @AbstractBean.ColumnMethod
  public String getFolder() {
    return mFolder;
  }
  @AbstractBean.ColumnMethod
  public Boolean getHostPreference() {
    return mHostPreference;
  }
  @AbstractBean.ColumnMethod
  public String getJobClass() {
    return mJobClass;
  }
  /**
   * The duration limits are held as text of at most 15 characters, not as numbers; nothing in this
   * class parses them.
   */
  @AbstractBean.ColumnMethod
  public String getMaxExecutionDuration() {
    return mMaxExecutionDuration;
  }
  @AbstractBean.ColumnMethod
  public String getMinExecutionDuration() {
    return mMinExecutionDuration;
  }
  @AbstractBean.ColumnMethod
  public String getNickname() {
    return mNickname;
  }
  @AbstractBean.ColumnMethod
  public Long getPickupBufferMinutes() {
    return mPickupBufferMinutes;
  }
  /**
   * The field defaults to NONE, so null appears here only when null was set, for instance by
   * transformReadRow reading a null column; validate then rejects the bean.
   */
  @AbstractBean.ColumnMethod
  public RecoveryType getRecoveryType() {
    return mRecoveryType;
  }

  /**
   * Every setter follows the same two steps: handleNullAndMemberChange is given the column name,
   * the value still held in the field and the incoming value, and only afterwards is the field
   * overwritten. Swapping the steps would pass the new value as the old one as well, so the change
   * would no longer show as a difference.
   */
  @AbstractBean.ColumnMethod
  public void setAutoInterrupt(Boolean autoInterrupt) {
    handleNullAndMemberChange(Columns.AUTO_INTERRUPT.name(), mAutoInterrupt, autoInterrupt, false);
    mAutoInterrupt = autoInterrupt; // assignment must be last.
  }
  @AbstractBean.ColumnMethod
  public void setChainAll(Boolean chainAll) {
    handleNullAndMemberChange(Columns.CHAIN_ALL.name(), mChainAll, chainAll, false);
    mChainAll = chainAll; // assignment must be last.
  }
  @AbstractBean.ColumnMethod
  public void setFailureRetries(Long failureRetries) {
    handleNullAndMemberChange(Columns.FAILURE_RETRIES.name(), mFailureRetries, failureRetries, false);
    mFailureRetries = failureRetries; // assignment must be last.
  }
  @AbstractBean.ColumnMethod
  public void setFailureRetryExponent(Long failureRetryExponent) {
    handleNullAndMemberChange(Columns.FAILURE_RETRY_EXPONENT.name(), mFailureRetryExponent, failureRetryExponent, false);
    mFailureRetryExponent = failureRetryExponent; // assignment must be last.
  }
  @AbstractBean.ColumnMethod
  public void setFailureRetryInterval(Long failureRetryInterval) {
    handleNullAndMemberChange(Columns.FAILURE_RETRY_INTERVAL.name(), mFailureRetryInterval, failureRetryInterval, false);
    mFailureRetryInterval = failureRetryInterval; // assignment must be last.
  }
  @AbstractBean.ColumnMethod
  public void setFolder(String folder) {
    handleNullAndMemberChange(Columns.FOLDER.name(), mFolder, folder, false);
    mFolder = folder; // assignment must be last.
  }
  @AbstractBean.ColumnMethod
  public void setHostPreference(Boolean hostPreference) {
    handleNullAndMemberChange(Columns.HOST_PREFERENCE.name(), mHostPreference, hostPreference, false);
    mHostPreference = hostPreference; // assignment must be last.
  }
  @AbstractBean.ColumnMethod
  public void setJobClass(String jobClass) {
    handleNullAndMemberChange(Columns.JOB_CLASS.name(), mJobClass, jobClass, false);
    mJobClass = jobClass; // assignment must be last.
  }
  @AbstractBean.ColumnMethod
  public void setMaxExecutionDuration(String maxExecutionDuration) {
    handleNullAndMemberChange(Columns.MAX_EXECUTION_DURATION.name(), mMaxExecutionDuration, maxExecutionDuration, false);
    mMaxExecutionDuration = maxExecutionDuration; // assignment must be last.
  }
  @AbstractBean.ColumnMethod
  public void setMinExecutionDuration(String minExecutionDuration) {
    handleNullAndMemberChange(Columns.MIN_EXECUTION_DURATION.name(), mMinExecutionDuration, minExecutionDuration, false);
    mMinExecutionDuration = minExecutionDuration; // assignment must be last.
  }
  @AbstractBean.ColumnMethod
  public void setNickname(String nickname) {
    handleNullAndMemberChange(Columns.NICKNAME.name(), mNickname, nickname, false);
    mNickname = nickname; // assignment must be last.
  }
  @AbstractBean.ColumnMethod
  public void setPickupBufferMinutes(Long pickupBufferMinutes) {
    handleNullAndMemberChange(Columns.PICKUP_BUFFER_MINUTES.name(), mPickupBufferMinutes, pickupBufferMinutes, false);
    mPickupBufferMinutes = pickupBufferMinutes; // assignment must be last.
  }
  /**
   * transformReadRow calls this with null when the stored RECOVERY_TYPE is null, so a loaded bean
   * can hold null here despite the NONE default.
   */
  @AbstractBean.ColumnMethod
  public void setRecoveryType(RecoveryType recoveryType) {
    handleNullAndMemberChange(Columns.RECOVERY_TYPE.name(), mRecoveryType, recoveryType, false);
    mRecoveryType = recoveryType; // assignment must be last.
  }

  // default values avoid nulls for the non-nullable columns
  private Boolean mAutoInterrupt = false;
  private Boolean mChainAll = false;
  private Long mFailureRetries = 0L;
  private Long mFailureRetryExponent = 0L;
  private Long mFailureRetryInterval = 0L;
  /**
   * FOLDER and the two duration columns start without a value, and validate lets them stay null.
   */
  private String mFolder;
  private Boolean mHostPreference = false;
  /**
   * JobClass and nickname also start null, but validate rejects null for both, so a new bean needs
   * both set before it can be persisted.
   */
  private String mJobClass;
  private String mMaxExecutionDuration;
  private String mMinExecutionDuration;
  private String mNickname;
  /**
   * A new job starts with a pickup buffer of 2 minutes, while the three retry settings start at 0.
   */
  private Long mPickupBufferMinutes = 2L;
  /**
   * Defaulting to NONE lets a fresh bean pass the non-null check on RecoveryType without an
   * explicit setter call.
   */
  private RecoveryType mRecoveryType = RecoveryType.NONE;

  /**
   * Read back from the RECOVERY_TYPE text column by exact constant name, so renaming a constant
   * stops stored rows with the old name from loading.
   */
  public enum RecoveryType {
    ALL,
    LAST,
    CONFLICTED,
    NONE;

    public String getDisplayName() {
      // Formatting of the constant is left entirely to StringUtil.
      return StringUtil.getDisplayName(this);
    }

    /**
     * Enum.valueOf matches case-sensitively and throws IllegalArgumentException for unknown text
     * and NullPointerException for null; transformReadRow guards only the null case before calling
     * this.
     */
    public static RecoveryType valueOfRecoveryType(String val) {
      return RecoveryType.valueOf(val);
    }
  }

  // select order must match RETURN_TYPES and COLUMNS
  public static final String SELECT = "select " +
      "JOB.JOB_ID, " +
      "JOB.AUTO_INTERRUPT, " +
      "JOB.CHAIN_ALL, " +
      "JOB.FAILURE_RETRIES, " +
      "JOB.FAILURE_RETRY_EXPONENT, " +
      "JOB.FAILURE_RETRY_INTERVAL, " +
      "JOB.FOLDER, " +
      "JOB.HOST_PREFERENCE, " +
      "JOB.JOB_CLASS, " +
      "JOB.MAX_EXECUTION_DURATION, " +
      "JOB.MIN_EXECUTION_DURATION, " +
      "JOB.NICKNAME, " +
      "JOB.PICKUP_BUFFER_MINUTES, " +
      "JOB.RECOVERY_TYPE, " +
      "JOB.REVISION ";

  /**
   * The JOB alias lets the JOB.-qualified columns in SELECT resolve; every finder and the row-lock
   * query add their where clause after this fragment.
   */
  public static final String FROM = " from $px$JOB JOB ";

  /**
   * Base text of every finder in this class; GET_JOB uses it with no where clause at all.
   */
  public static final String SELECT_SQL = SELECT + FROM;

  /**
   * Fifteen types, one per selected column in SELECT order: JOB_ID as LONG first, then the
   * thirteen data columns with RECOVERY_TYPE as STRING at index 13, and REVISION as LONG last. A
   * new column has to go in at the same position here, in COLUMNS and in SELECT.
   */
  public static final Connection.DBType[] RETURN_TYPES = {Connection.DBType.LONG, Connection.DBType.BOOLEAN,
      Connection.DBType.BOOLEAN, Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG,
      Connection.DBType.STRING, Connection.DBType.BOOLEAN, Connection.DBType.STRING, Connection.DBType.STRING,
      Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.LONG, Connection.DBType.STRING,
      Connection.DBType.LONG};
  /**
   * Names aligned index by index with RETURN_TYPES; transformReadRow fetches row values by these
   * same names, without the JOB. qualifier.
   */
  public static final List<String> COLUMNS = Arrays.asList(new String[] {"JOB_ID", "AUTO_INTERRUPT", "CHAIN_ALL",
      "FAILURE_RETRIES", "FAILURE_RETRY_EXPONENT", "FAILURE_RETRY_INTERVAL", "FOLDER", "HOST_PREFERENCE",
      "JOB_CLASS", "MAX_EXECUTION_DURATION", "MIN_EXECUTION_DURATION", "NICKNAME", "PICKUP_BUFFER_MINUTES",
      "RECOVERY_TYPE", "REVISION"});

  /**
   * Returns the pending children, wrapped read-only, once any mutator has built that list;
   * otherwise it queries JOB_CONFIGURATION by this job's key on every call, with no caching. The
   * wrapper is a view, so adds or removes made later through this bean show up in a list returned
   * earlier.
   */
  public List<JobConfigurationBean> getJobConfigurationBeanChildrenByJobId() throws Database.DBException {
    if (mNewJobConfigurationBeanChildrenByJobId != null) {
      return Collections.unmodifiableList(mNewJobConfigurationBeanChildrenByJobId);
    }
    return JobConfigurationBean.getJobConfigurationBeanRows(GET_JOB_CONFIGURATION_CHILDREN_BY_JOB_ID, getPrimaryKeyId());
  }

  // if the primary key is null, then there are no children in the database yet
  private void manageOldJobConfigurationBeanChildrenByJobId() throws Database.DBException {
    // The snapshot of stored children is taken once, at the first mutation after a load or
    // persist, and kept until handleChildren clears it. Whenever the else branch loads, the
    // pending list is still null, because every path that creates the pending list calls this
    // first and handleChildren clears both together; so the getter reads the database. Reversing
    // the order of the two manage calls would make the snapshot a view of the pending list.
    if (getPrimaryKeyId() == null && mOldJobConfigurationBeanChildrenByJobId == null) {
      mOldJobConfigurationBeanChildrenByJobId = new ArrayList<JobConfigurationBean>();
    } else if (mOldJobConfigurationBeanChildrenByJobId == null) {
      mOldJobConfigurationBeanChildrenByJobId = getJobConfigurationBeanChildrenByJobId();
    }
  }

  /**
   * Builds the pending list on first need: empty for a job with no key yet, otherwise a new list
   * filled from the stored children. It is a separate list object from the snapshot, so edits to
   * it leave the snapshot holding the stored state for handleChildren.
   */
  private void manageNewJobConfigurationBeanChildrenByJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mNewJobConfigurationBeanChildrenByJobId == null) {
      mNewJobConfigurationBeanChildrenByJobId = new BeanIdentityList<JobConfigurationBean>();
    } else if (mNewJobConfigurationBeanChildrenByJobId == null) {
      mNewJobConfigurationBeanChildrenByJobId = new BeanIdentityList<JobConfigurationBean>(getJobConfigurationBeanChildrenByJobId());
    }
  }

  /**
   * Replaces the pending set wholesale, and null becomes an empty list. No pending list is built
   * first, since the previous one is discarded; only the stored snapshot has to exist.
   */
  public void setJobConfigurationBeanChildrenByJobId(List<JobConfigurationBean> beans) throws Database.DBException {
    manageOldJobConfigurationBeanChildrenByJobId();
    mNewJobConfigurationBeanChildrenByJobId = beans == null ? new BeanIdentityList<JobConfigurationBean>() : new BeanIdentityList<JobConfigurationBean>(beans);
    // Child edits mark the bean changed even though none of its own columns moved.
    mIsBeanChanged = true;
  }

  /**
   * Has the same effect as setting an empty list: every stored child is dropped from the pending
   * set while the snapshot keeps them.
   */
  public void clearJobConfigurationBeanChildrenByJobId() throws Database.DBException {
    manageOldJobConfigurationBeanChildrenByJobId();
    mNewJobConfigurationBeanChildrenByJobId = new BeanIdentityList<JobConfigurationBean>();
    mIsBeanChanged = true;
  }

  /**
   * Both lists must exist before adding: the snapshot records what is stored and the pending list
   * receives the child. The child's JOB_ID is not set here; handleChildren assigns it when the
   * parent is persisted.
   */
  public void addJobConfigurationBeanChildByJobId(JobConfigurationBean obj) throws Database.DBException {
    manageOldJobConfigurationBeanChildrenByJobId();
    manageNewJobConfigurationBeanChildrenByJobId();
    mNewJobConfigurationBeanChildrenByJobId.add(obj);
    mIsBeanChanged = true;
  }

  /**
   * Removal acts only on the pending list; no delete statement is run here. If the list's remove
   * reports false a DBException is thrown and the bean is not marked changed, although the manage
   * calls may already have built both lists.
   */
  public void removeJobConfigurationBeanChildByJobId(JobConfigurationBean obj) throws Database.DBException {
    manageOldJobConfigurationBeanChildrenByJobId();
    manageNewJobConfigurationBeanChildrenByJobId();
    if (!mNewJobConfigurationBeanChildrenByJobId.remove(obj)) {
      throw new Database.DBException("JobConfigurationBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
    }
    mIsBeanChanged = true;
  }

  /**
   * One LONG bind, the parent job key. The select list follows the order of
   * JobConfigurationBean.RETURN_TYPES and COLUMNS, since those arrays are reused to read the
   * result.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_JOB_CONFIGURATION_CHILDREN_BY_JOB_ID = new StatementDefinition.ReadStmtDefinition(
      "select " +
          "JOB_CONFIGURATION.JOB_CONFIGURATION_ID, " +
          "JOB_CONFIGURATION.JOB_ID, " +
          "JOB_CONFIGURATION.PARAMETER_NAME, " +
          "JOB_CONFIGURATION.PARAMETER_TYPE, " +
          "JOB_CONFIGURATION.VALUE, " +
          "JOB_CONFIGURATION.REVISION " +
          " from $px$JOB_CONFIGURATION JOB_CONFIGURATION " +
          " where JOB_ID = ?"
      ,
      new Connection.DBType[] {
          Connection.DBType.LONG /* JobId - One to Many Foreign Key ID */
      },
      JobConfigurationBean.RETURN_TYPES,
      JobConfigurationBean.COLUMNS);

  // children as loaded from the database and as pending to be persisted
  private BeanIdentityList<JobConfigurationBean> mNewJobConfigurationBeanChildrenByJobId;
  /**
   * Null until the first mutation and then unchanged until handleChildren resets it; declared as a
   * plain List because for a stored job it holds whatever the getter returned.
   */
  private List<JobConfigurationBean> mOldJobConfigurationBeanChildrenByJobId;

  /**
   * Same pattern as the configuration children, but these JOB_CONFLICT_CONFIG rows point at this
   * job through PRIORITY_JOB_ID; the yielding-side list further down is a separate view of the
   * same table.
   */
  public void setJobConflictConfigBeanChildrenByPriorityJobId(List<JobConflictConfigBean> beans) throws Database.DBException {
    manageOldJobConflictConfigBeanChildrenByPriorityJobId();
    mNewJobConflictConfigBeanChildrenByPriorityJobId = beans == null ? new BeanIdentityList<JobConflictConfigBean>() : new BeanIdentityList<JobConflictConfigBean>(beans);
    mIsBeanChanged = true;
  }

  public void clearJobConflictConfigBeanChildrenByPriorityJobId() throws Database.DBException {
    manageOldJobConflictConfigBeanChildrenByPriorityJobId();
    mNewJobConflictConfigBeanChildrenByPriorityJobId = new BeanIdentityList<JobConflictConfigBean>();
    mIsBeanChanged = true;
  }

  public void addJobConflictConfigBeanChildByPriorityJobId(JobConflictConfigBean obj) throws Database.DBException {
    manageOldJobConflictConfigBeanChildrenByPriorityJobId();
    manageNewJobConflictConfigBeanChildrenByPriorityJobId();
    mNewJobConflictConfigBeanChildrenByPriorityJobId.add(obj);
    mIsBeanChanged = true;
  }

  public void removeJobConflictConfigBeanChildByPriorityJobId(JobConflictConfigBean obj) throws Database.DBException {
    manageOldJobConflictConfigBeanChildrenByPriorityJobId();
    manageNewJobConflictConfigBeanChildrenByPriorityJobId();
    if (!mNewJobConflictConfigBeanChildrenByPriorityJobId.remove(obj)) {
      throw new Database.DBException("JobConflictConfigBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
    }
    mIsBeanChanged = true;
  }

  /**
   * Rows come from the PRIORITY_JOB_ID match; a conflict row that also names this job as yielding
   * job would appear in both conflict lists.
   */
  public List<JobConflictConfigBean> getJobConflictConfigBeanChildrenByPriorityJobId() throws Database.DBException {
    if (mNewJobConflictConfigBeanChildrenByPriorityJobId != null) {
      return Collections.unmodifiableList(mNewJobConflictConfigBeanChildrenByPriorityJobId);
    }
    return JobConflictConfigBean.getJobConflictConfigBeanRows(GET_JOB_CONFLICT_CONFIG_CHILDREN_BY_PRIORITY_JOB_ID, getPrimaryKeyId());
  }

  private void manageOldJobConflictConfigBeanChildrenByPriorityJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mOldJobConflictConfigBeanChildrenByPriorityJobId == null) {
      mOldJobConflictConfigBeanChildrenByPriorityJobId = new ArrayList<JobConflictConfigBean>();
    } else if (mOldJobConflictConfigBeanChildrenByPriorityJobId == null) {
      mOldJobConflictConfigBeanChildrenByPriorityJobId = getJobConflictConfigBeanChildrenByPriorityJobId();
    }
  }

  private void manageNewJobConflictConfigBeanChildrenByPriorityJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mNewJobConflictConfigBeanChildrenByPriorityJobId == null) {
      mNewJobConflictConfigBeanChildrenByPriorityJobId = new BeanIdentityList<JobConflictConfigBean>();
    } else if (mNewJobConflictConfigBeanChildrenByPriorityJobId == null) {
      mNewJobConflictConfigBeanChildrenByPriorityJobId = new BeanIdentityList<JobConflictConfigBean>(getJobConflictConfigBeanChildrenByPriorityJobId());
    }
  }

  /**
   * Same select list as the yielding-side statement; only the column in the where clause differs.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_JOB_CONFLICT_CONFIG_CHILDREN_BY_PRIORITY_JOB_ID = new StatementDefinition.ReadStmtDefinition(
      "select " +
          "JOB_CONFLICT_CONFIG.JOB_CONFLICT_CONFIG_ID, " +
          "JOB_CONFLICT_CONFIG.GROUP_NUMBER, " +
          "JOB_CONFLICT_CONFIG.ORDINAL, " +
          "JOB_CONFLICT_CONFIG.PRIORITY_JOB_ID, " +
          "JOB_CONFLICT_CONFIG.YIELDING_JOB_ID, " +
          "JOB_CONFLICT_CONFIG.REVISION " +
          " from $px$JOB_CONFLICT_CONFIG JOB_CONFLICT_CONFIG " +
          " where PRIORITY_JOB_ID = ?"
      ,
      new Connection.DBType[] {
          Connection.DBType.LONG /* PriorityJobId - One to Many Foreign Key ID */
      },
      JobConflictConfigBean.RETURN_TYPES,
      JobConflictConfigBean.COLUMNS);

  /**
   * Priority-side lists are tracked apart from the yielding side, so edits to one leave the
   * other's snapshot and pending list untouched.
   */
  private BeanIdentityList<JobConflictConfigBean> mNewJobConflictConfigBeanChildrenByPriorityJobId;
  private List<JobConflictConfigBean> mOldJobConflictConfigBeanChildrenByPriorityJobId;

  /**
   * Sets the JOB_CONFLICT_CONFIG children that name this job in YIELDING_JOB_ID; handleChildren
   * writes that column, not PRIORITY_JOB_ID, on each pending child of this list.
   */
  public void setJobConflictConfigBeanChildrenByYieldingJobId(List<JobConflictConfigBean> beans) throws Database.DBException {
    manageOldJobConflictConfigBeanChildrenByYieldingJobId();
    mNewJobConflictConfigBeanChildrenByYieldingJobId = beans == null ? new BeanIdentityList<JobConflictConfigBean>() : new BeanIdentityList<JobConflictConfigBean>(beans);
    mIsBeanChanged = true;
  }

  public void clearJobConflictConfigBeanChildrenByYieldingJobId() throws Database.DBException {
    manageOldJobConflictConfigBeanChildrenByYieldingJobId();
    mNewJobConflictConfigBeanChildrenByYieldingJobId = new BeanIdentityList<JobConflictConfigBean>();
    mIsBeanChanged = true;
  }

  public void addJobConflictConfigBeanChildByYieldingJobId(JobConflictConfigBean obj) throws Database.DBException {
    manageOldJobConflictConfigBeanChildrenByYieldingJobId();
    manageNewJobConflictConfigBeanChildrenByYieldingJobId();
    mNewJobConflictConfigBeanChildrenByYieldingJobId.add(obj);
    mIsBeanChanged = true;
  }

  public void removeJobConflictConfigBeanChildByYieldingJobId(JobConflictConfigBean obj) throws Database.DBException {
    manageOldJobConflictConfigBeanChildrenByYieldingJobId();
    manageNewJobConflictConfigBeanChildrenByYieldingJobId();
    if (!mNewJobConflictConfigBeanChildrenByYieldingJobId.remove(obj)) {
      throw new Database.DBException("JobConflictConfigBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
    }
    mIsBeanChanged = true;
  }

  /**
   * Without pending edits this queries by YIELDING_JOB_ID on each call, independently of the
   * priority-side getter.
   */
  public List<JobConflictConfigBean> getJobConflictConfigBeanChildrenByYieldingJobId() throws Database.DBException {
    if (mNewJobConflictConfigBeanChildrenByYieldingJobId != null) {
      return Collections.unmodifiableList(mNewJobConflictConfigBeanChildrenByYieldingJobId);
    }
    return JobConflictConfigBean.getJobConflictConfigBeanRows(GET_JOB_CONFLICT_CONFIG_CHILDREN_BY_YIELDING_JOB_ID, getPrimaryKeyId());
  }

  private void manageOldJobConflictConfigBeanChildrenByYieldingJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mOldJobConflictConfigBeanChildrenByYieldingJobId == null) {
      mOldJobConflictConfigBeanChildrenByYieldingJobId = new ArrayList<JobConflictConfigBean>();
    } else if (mOldJobConflictConfigBeanChildrenByYieldingJobId == null) {
      mOldJobConflictConfigBeanChildrenByYieldingJobId = getJobConflictConfigBeanChildrenByYieldingJobId();
    }
  }

  private void manageNewJobConflictConfigBeanChildrenByYieldingJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mNewJobConflictConfigBeanChildrenByYieldingJobId == null) {
      mNewJobConflictConfigBeanChildrenByYieldingJobId = new BeanIdentityList<JobConflictConfigBean>();
    } else if (mNewJobConflictConfigBeanChildrenByYieldingJobId == null) {
      mNewJobConflictConfigBeanChildrenByYieldingJobId = new BeanIdentityList<JobConflictConfigBean>(getJobConflictConfigBeanChildrenByYieldingJobId());
    }
  }

  /**
   * Read with JobConflictConfigBean's own types and names, so the column order here must stay in
   * step with that bean.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_JOB_CONFLICT_CONFIG_CHILDREN_BY_YIELDING_JOB_ID = new StatementDefinition.ReadStmtDefinition(
      "select " +
          "JOB_CONFLICT_CONFIG.JOB_CONFLICT_CONFIG_ID, " +
          "JOB_CONFLICT_CONFIG.GROUP_NUMBER, " +
          "JOB_CONFLICT_CONFIG.ORDINAL, " +
          "JOB_CONFLICT_CONFIG.PRIORITY_JOB_ID, " +
          "JOB_CONFLICT_CONFIG.YIELDING_JOB_ID, " +
          "JOB_CONFLICT_CONFIG.REVISION " +
          " from $px$JOB_CONFLICT_CONFIG JOB_CONFLICT_CONFIG " +
          " where YIELDING_JOB_ID = ?"
      ,
      new Connection.DBType[] {
          Connection.DBType.LONG /* YieldingJobId - One to Many Foreign Key ID */
      },
      JobConflictConfigBean.RETURN_TYPES,
      JobConflictConfigBean.COLUMNS);

  private BeanIdentityList<JobConflictConfigBean> mNewJobConflictConfigBeanChildrenByYieldingJobId;
  private List<JobConflictConfigBean> mOldJobConflictConfigBeanChildrenByYieldingJobId;

  /**
   * JOB_SUBSCRIPTION_JOB rows link this job to a JOB_SUBSCRIPTION_ID; this collection holds those
   * link beans, matched by JOB_ID.
   */
  public void setJobSubscriptionJobBeanChildrenByJobId(List<JobSubscriptionJobBean> beans) throws Database.DBException {
    manageOldJobSubscriptionJobBeanChildrenByJobId();
    mNewJobSubscriptionJobBeanChildrenByJobId = beans == null ? new BeanIdentityList<JobSubscriptionJobBean>() : new BeanIdentityList<JobSubscriptionJobBean>(beans);
    mIsBeanChanged = true;
  }

  public void clearJobSubscriptionJobBeanChildrenByJobId() throws Database.DBException {
    manageOldJobSubscriptionJobBeanChildrenByJobId();
    mNewJobSubscriptionJobBeanChildrenByJobId = new BeanIdentityList<JobSubscriptionJobBean>();
    mIsBeanChanged = true;
  }

  public void addJobSubscriptionJobBeanChildByJobId(JobSubscriptionJobBean obj) throws Database.DBException {
    manageOldJobSubscriptionJobBeanChildrenByJobId();
    manageNewJobSubscriptionJobBeanChildrenByJobId();
    mNewJobSubscriptionJobBeanChildrenByJobId.add(obj);
    mIsBeanChanged = true;
  }

  public void removeJobSubscriptionJobBeanChildByJobId(JobSubscriptionJobBean obj) throws Database.DBException {
    manageOldJobSubscriptionJobBeanChildrenByJobId();
    manageNewJobSubscriptionJobBeanChildrenByJobId();
    if (!mNewJobSubscriptionJobBeanChildrenByJobId.remove(obj)) {
      throw new Database.DBException("JobSubscriptionJobBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
    }
    mIsBeanChanged = true;
  }

  /**
   * Returns link beans only; the subscriptions they name are not loaded here.
   */
  public List<JobSubscriptionJobBean> getJobSubscriptionJobBeanChildrenByJobId() throws Database.DBException {
    if (mNewJobSubscriptionJobBeanChildrenByJobId != null) {
      return Collections.unmodifiableList(mNewJobSubscriptionJobBeanChildrenByJobId);
    }
    return JobSubscriptionJobBean.getJobSubscriptionJobBeanRows(GET_JOB_SUBSCRIPTION_JOB_CHILDREN_BY_JOB_ID, getPrimaryKeyId());
  }

  private void manageOldJobSubscriptionJobBeanChildrenByJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mOldJobSubscriptionJobBeanChildrenByJobId == null) {
      mOldJobSubscriptionJobBeanChildrenByJobId = new ArrayList<JobSubscriptionJobBean>();
    } else if (mOldJobSubscriptionJobBeanChildrenByJobId == null) {
      mOldJobSubscriptionJobBeanChildrenByJobId = getJobSubscriptionJobBeanChildrenByJobId();
    }
  }

  private void manageNewJobSubscriptionJobBeanChildrenByJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mNewJobSubscriptionJobBeanChildrenByJobId == null) {
      mNewJobSubscriptionJobBeanChildrenByJobId = new BeanIdentityList<JobSubscriptionJobBean>();
    } else if (mNewJobSubscriptionJobBeanChildrenByJobId == null) {
      mNewJobSubscriptionJobBeanChildrenByJobId = new BeanIdentityList<JobSubscriptionJobBean>(getJobSubscriptionJobBeanChildrenByJobId());
    }
  }

  /**
   * Four columns, the link key, both foreign keys and REVISION, in JobSubscriptionJobBean's column
   * order.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_JOB_SUBSCRIPTION_JOB_CHILDREN_BY_JOB_ID = new StatementDefinition.ReadStmtDefinition(
      "select " +
          "JOB_SUBSCRIPTION_JOB.JOB_SUBSCRIPTION_JOB_ID, " +
          "JOB_SUBSCRIPTION_JOB.JOB_ID, " +
          "JOB_SUBSCRIPTION_JOB.JOB_SUBSCRIPTION_ID, " +
          "JOB_SUBSCRIPTION_JOB.REVISION " +
          " from $px$JOB_SUBSCRIPTION_JOB JOB_SUBSCRIPTION_JOB " +
          " where JOB_ID = ?"
      ,
      new Connection.DBType[] {
          Connection.DBType.LONG /* JobId - One to Many Foreign Key ID */
      },
      JobSubscriptionJobBean.RETURN_TYPES,
      JobSubscriptionJobBean.COLUMNS);

  private BeanIdentityList<JobSubscriptionJobBean> mNewJobSubscriptionJobBeanChildrenByJobId;
  private List<JobSubscriptionJobBean> mOldJobSubscriptionJobBeanChildrenByJobId;

  /**
   * JOB_HISTORY_CONFIG children keyed by JOB_ID; edits stay pending until the parent is persisted,
   * like the other collections.
   */
  public void setJobHistoryConfigBeanChildrenByJobId(List<JobHistoryConfigBean> beans) throws Database.DBException {
    manageOldJobHistoryConfigBeanChildrenByJobId();
    mNewJobHistoryConfigBeanChildrenByJobId = beans == null ? new BeanIdentityList<JobHistoryConfigBean>() : new BeanIdentityList<JobHistoryConfigBean>(beans);
    mIsBeanChanged = true;
  }

  public void clearJobHistoryConfigBeanChildrenByJobId() throws Database.DBException {
    manageOldJobHistoryConfigBeanChildrenByJobId();
    mNewJobHistoryConfigBeanChildrenByJobId = new BeanIdentityList<JobHistoryConfigBean>();
    mIsBeanChanged = true;
  }

  public void addJobHistoryConfigBeanChildByJobId(JobHistoryConfigBean obj) throws Database.DBException {
    manageOldJobHistoryConfigBeanChildrenByJobId();
    manageNewJobHistoryConfigBeanChildrenByJobId();
    mNewJobHistoryConfigBeanChildrenByJobId.add(obj);
    mIsBeanChanged = true;
  }

  public void removeJobHistoryConfigBeanChildByJobId(JobHistoryConfigBean obj) throws Database.DBException {
    manageOldJobHistoryConfigBeanChildrenByJobId();
    manageNewJobHistoryConfigBeanChildrenByJobId();
    if (!mNewJobHistoryConfigBeanChildrenByJobId.remove(obj)) {
      throw new Database.DBException("JobHistoryConfigBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
    }
    mIsBeanChanged = true;
  }

  public List<JobHistoryConfigBean> getJobHistoryConfigBeanChildrenByJobId() throws Database.DBException {
    if (mNewJobHistoryConfigBeanChildrenByJobId != null) {
      return Collections.unmodifiableList(mNewJobHistoryConfigBeanChildrenByJobId);
    }
    return JobHistoryConfigBean.getJobHistoryConfigBeanRows(GET_JOB_HISTORY_CONFIG_CHILDREN_BY_JOB_ID, getPrimaryKeyId());
  }

  private void manageOldJobHistoryConfigBeanChildrenByJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mOldJobHistoryConfigBeanChildrenByJobId == null) {
      mOldJobHistoryConfigBeanChildrenByJobId = new ArrayList<JobHistoryConfigBean>();
    } else if (mOldJobHistoryConfigBeanChildrenByJobId == null) {
      mOldJobHistoryConfigBeanChildrenByJobId = getJobHistoryConfigBeanChildrenByJobId();
    }
  }

  private void manageNewJobHistoryConfigBeanChildrenByJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mNewJobHistoryConfigBeanChildrenByJobId == null) {
      mNewJobHistoryConfigBeanChildrenByJobId = new BeanIdentityList<JobHistoryConfigBean>();
    } else if (mNewJobHistoryConfigBeanChildrenByJobId == null) {
      mNewJobHistoryConfigBeanChildrenByJobId = new BeanIdentityList<JobHistoryConfigBean>(getJobHistoryConfigBeanChildrenByJobId());
    }
  }

  /**
   * Selects RUNTIME_ORDINAL and SCHEDULED_TIME besides the parameter columns, in
   * JobHistoryConfigBean's column order.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_JOB_HISTORY_CONFIG_CHILDREN_BY_JOB_ID = new StatementDefinition.ReadStmtDefinition(
      "select " +
          "JOB_HISTORY_CONFIG.JOB_HISTORY_CONFIG_ID, " +
          "JOB_HISTORY_CONFIG.JOB_ID, " +
          "JOB_HISTORY_CONFIG.PARAMETER_NAME, " +
          "JOB_HISTORY_CONFIG.PARAMETER_TYPE, " +
          "JOB_HISTORY_CONFIG.RUNTIME_ORDINAL, " +
          "JOB_HISTORY_CONFIG.SCHEDULED_TIME, " +
          "JOB_HISTORY_CONFIG.VALUE, " +
          "JOB_HISTORY_CONFIG.REVISION " +
          " from $px$JOB_HISTORY_CONFIG JOB_HISTORY_CONFIG " +
          " where JOB_ID = ?"
      ,
      new Connection.DBType[] {
          Connection.DBType.LONG /* JobId - One to Many Foreign Key ID */
      },
      JobHistoryConfigBean.RETURN_TYPES,
      JobHistoryConfigBean.COLUMNS);

  private BeanIdentityList<JobHistoryConfigBean> mNewJobHistoryConfigBeanChildrenByJobId;
  private List<JobHistoryConfigBean> mOldJobHistoryConfigBeanChildrenByJobId;

  /**
   * Replaces the pending JOB_HISTORY children; with a stored job the snapshot taken first holds
   * every history row for it.
   */
  public void setJobHistoryBeanChildrenByJobId(List<JobHistoryBean> beans) throws Database.DBException {
    manageOldJobHistoryBeanChildrenByJobId();
    mNewJobHistoryBeanChildrenByJobId = beans == null ? new BeanIdentityList<JobHistoryBean>() : new BeanIdentityList<JobHistoryBean>(beans);
    mIsBeanChanged = true;
  }

  public void clearJobHistoryBeanChildrenByJobId() throws Database.DBException {
    manageOldJobHistoryBeanChildrenByJobId();
    mNewJobHistoryBeanChildrenByJobId = new BeanIdentityList<JobHistoryBean>();
    mIsBeanChanged = true;
  }

  public void addJobHistoryBeanChildByJobId(JobHistoryBean obj) throws Database.DBException {
    manageOldJobHistoryBeanChildrenByJobId();
    manageNewJobHistoryBeanChildrenByJobId();
    mNewJobHistoryBeanChildrenByJobId.add(obj);
    mIsBeanChanged = true;
  }

  public void removeJobHistoryBeanChildByJobId(JobHistoryBean obj) throws Database.DBException {
    manageOldJobHistoryBeanChildrenByJobId();
    manageNewJobHistoryBeanChildrenByJobId();
    if (!mNewJobHistoryBeanChildrenByJobId.remove(obj)) {
      throw new Database.DBException("JobHistoryBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
    }
    mIsBeanChanged = true;
  }

  /**
   * Without pending edits this issues a fresh JOB_HISTORY query on every call and returns every
   * history row for the job, with no limit.
   */
  public List<JobHistoryBean> getJobHistoryBeanChildrenByJobId() throws Database.DBException {
    if (mNewJobHistoryBeanChildrenByJobId != null) {
      return Collections.unmodifiableList(mNewJobHistoryBeanChildrenByJobId);
    }
    return JobHistoryBean.getJobHistoryBeanRows(GET_JOB_HISTORY_CHILDREN_BY_JOB_ID, getPrimaryKeyId());
  }

  private void manageOldJobHistoryBeanChildrenByJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mOldJobHistoryBeanChildrenByJobId == null) {
      mOldJobHistoryBeanChildrenByJobId = new ArrayList<JobHistoryBean>();
    } else if (mOldJobHistoryBeanChildrenByJobId == null) {
      mOldJobHistoryBeanChildrenByJobId = getJobHistoryBeanChildrenByJobId();
    }
  }

  private void manageNewJobHistoryBeanChildrenByJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mNewJobHistoryBeanChildrenByJobId == null) {
      mNewJobHistoryBeanChildrenByJobId = new BeanIdentityList<JobHistoryBean>();
    } else if (mNewJobHistoryBeanChildrenByJobId == null) {
      mNewJobHistoryBeanChildrenByJobId = new BeanIdentityList<JobHistoryBean>(getJobHistoryBeanChildrenByJobId());
    }
  }

  /**
   * Eighteen columns, matching JobHistoryBean.RETURN_TYPES index by index; there is no order by
   * clause, so row order is left to the database.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_JOB_HISTORY_CHILDREN_BY_JOB_ID = new StatementDefinition.ReadStmtDefinition(
      "select " +
          "JOB_HISTORY.JOB_HISTORY_ID, " +
          "JOB_HISTORY.AD_HOC, " +
          "JOB_HISTORY.AUTO_RETRY_COUNT, " +
          "JOB_HISTORY.CHAINED_FROM_ID, " +
          "JOB_HISTORY.CHAIN_PROCESSED, " +
          "JOB_HISTORY.END_TIME, " +
          "JOB_HISTORY.FAILURES_PROCESSED, " +
          "JOB_HISTORY.HEARTBEAT_TIME, " +
          "JOB_HISTORY.JOB_ID, " +
          "JOB_HISTORY.PICKUP_TIME, " +
          "JOB_HISTORY.RESUBMISSION, " +
          "JOB_HISTORY.RESUBMITTED_TO_ID, " +
          "JOB_HISTORY.RUNNING_HOST, " +
          "JOB_HISTORY.RUNTIME_ORDINAL, " +
          "JOB_HISTORY.SCHEDULED_TIME, " +
          "JOB_HISTORY.STATUS, " +
          "JOB_HISTORY.SUBMISSION_MODE, " +
          "JOB_HISTORY.REVISION " +
          " from $px$JOB_HISTORY JOB_HISTORY " +
          " where JOB_ID = ?"
      ,
      new Connection.DBType[] {
          Connection.DBType.LONG /* JobId - One to Many Foreign Key ID */
      },
      JobHistoryBean.RETURN_TYPES,
      JobHistoryBean.COLUMNS);

  private BeanIdentityList<JobHistoryBean> mNewJobHistoryBeanChildrenByJobId;
  private List<JobHistoryBean> mOldJobHistoryBeanChildrenByJobId;

  /**
   * JOB_RUNNING_HOST children keyed by JOB_ID, following the same snapshot and pending-list
   * pattern as the collections above.
   */
  public void setJobRunningHostBeanChildrenByJobId(List<JobRunningHostBean> beans) throws Database.DBException {
    manageOldJobRunningHostBeanChildrenByJobId();
    mNewJobRunningHostBeanChildrenByJobId = beans == null ? new BeanIdentityList<JobRunningHostBean>() : new BeanIdentityList<JobRunningHostBean>(beans);
    mIsBeanChanged = true;
  }

  public void clearJobRunningHostBeanChildrenByJobId() throws Database.DBException {
    manageOldJobRunningHostBeanChildrenByJobId();
    mNewJobRunningHostBeanChildrenByJobId = new BeanIdentityList<JobRunningHostBean>();
    mIsBeanChanged = true;
  }

  public void addJobRunningHostBeanChildByJobId(JobRunningHostBean obj) throws Database.DBException {
    manageOldJobRunningHostBeanChildrenByJobId();
    manageNewJobRunningHostBeanChildrenByJobId();
    mNewJobRunningHostBeanChildrenByJobId.add(obj);
    mIsBeanChanged = true;
  }

  public void removeJobRunningHostBeanChildByJobId(JobRunningHostBean obj) throws Database.DBException {
    manageOldJobRunningHostBeanChildrenByJobId();
    manageNewJobRunningHostBeanChildrenByJobId();
    if (!mNewJobRunningHostBeanChildrenByJobId.remove(obj)) {
      throw new Database.DBException("JobRunningHostBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
    }
    mIsBeanChanged = true;
  }

  public List<JobRunningHostBean> getJobRunningHostBeanChildrenByJobId() throws Database.DBException {
    if (mNewJobRunningHostBeanChildrenByJobId != null) {
      return Collections.unmodifiableList(mNewJobRunningHostBeanChildrenByJobId);
    }
    // Each call without pending edits runs a new query, so two calls can return different rows if
    // the table changes in between.
    return JobRunningHostBean.getJobRunningHostBeanRows(GET_JOB_RUNNING_HOST_CHILDREN_BY_JOB_ID, getPrimaryKeyId());
  }

  private void manageOldJobRunningHostBeanChildrenByJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mOldJobRunningHostBeanChildrenByJobId == null) {
      mOldJobRunningHostBeanChildrenByJobId = new ArrayList<JobRunningHostBean>();
    } else if (mOldJobRunningHostBeanChildrenByJobId == null) {
      mOldJobRunningHostBeanChildrenByJobId = getJobRunningHostBeanChildrenByJobId();
    }
  }

  private void manageNewJobRunningHostBeanChildrenByJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mNewJobRunningHostBeanChildrenByJobId == null) {
      mNewJobRunningHostBeanChildrenByJobId = new BeanIdentityList<JobRunningHostBean>();
    } else if (mNewJobRunningHostBeanChildrenByJobId == null) {
      mNewJobRunningHostBeanChildrenByJobId = new BeanIdentityList<JobRunningHostBean>(getJobRunningHostBeanChildrenByJobId());
    }
  }

  /**
   * Selects the running host value with both keys and REVISION, in JobRunningHostBean's column
   * order.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_JOB_RUNNING_HOST_CHILDREN_BY_JOB_ID = new StatementDefinition.ReadStmtDefinition(
      "select " +
          "JOB_RUNNING_HOST.JOB_RUNNING_HOST_ID, " +
          "JOB_RUNNING_HOST.JOB_ID, " +
          "JOB_RUNNING_HOST.RUNNING_HOST, " +
          "JOB_RUNNING_HOST.REVISION " +
          " from $px$JOB_RUNNING_HOST JOB_RUNNING_HOST " +
          " where JOB_ID = ?"
      ,
      new Connection.DBType[] {
          Connection.DBType.LONG /* JobId - One to Many Foreign Key ID */
      },
      JobRunningHostBean.RETURN_TYPES,
      JobRunningHostBean.COLUMNS);

  private BeanIdentityList<JobRunningHostBean> mNewJobRunningHostBeanChildrenByJobId;
  private List<JobRunningHostBean> mOldJobRunningHostBeanChildrenByJobId;

  /**
   * JOB_STATE children keyed by JOB_ID; setting the list replaces every pending state at once.
   */
  public void setJobStateBeanChildrenByJobId(List<JobStateBean> beans) throws Database.DBException {
    manageOldJobStateBeanChildrenByJobId();
    mNewJobStateBeanChildrenByJobId = beans == null ? new BeanIdentityList<JobStateBean>() : new BeanIdentityList<JobStateBean>(beans);
    mIsBeanChanged = true;
  }

  public void clearJobStateBeanChildrenByJobId() throws Database.DBException {
    manageOldJobStateBeanChildrenByJobId();
    mNewJobStateBeanChildrenByJobId = new BeanIdentityList<JobStateBean>();
    mIsBeanChanged = true;
  }

  public void addJobStateBeanChildByJobId(JobStateBean obj) throws Database.DBException {
    manageOldJobStateBeanChildrenByJobId();
    manageNewJobStateBeanChildrenByJobId();
    mNewJobStateBeanChildrenByJobId.add(obj);
    mIsBeanChanged = true;
  }

  public void removeJobStateBeanChildByJobId(JobStateBean obj) throws Database.DBException {
    manageOldJobStateBeanChildrenByJobId();
    manageNewJobStateBeanChildrenByJobId();
    if (!mNewJobStateBeanChildrenByJobId.remove(obj)) {
      throw new Database.DBException("JobStateBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
    }
    mIsBeanChanged = true;
  }

  /**
   * Returns the stored states in database order when no edits are pending, since the query has no
   * ordering.
   */
  public List<JobStateBean> getJobStateBeanChildrenByJobId() throws Database.DBException {
    if (mNewJobStateBeanChildrenByJobId != null) {
      return Collections.unmodifiableList(mNewJobStateBeanChildrenByJobId);
    }
    return JobStateBean.getJobStateBeanRows(GET_JOB_STATE_CHILDREN_BY_JOB_ID, getPrimaryKeyId());
  }

  private void manageOldJobStateBeanChildrenByJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mOldJobStateBeanChildrenByJobId == null) {
      mOldJobStateBeanChildrenByJobId = new ArrayList<JobStateBean>();
    } else if (mOldJobStateBeanChildrenByJobId == null) {
      mOldJobStateBeanChildrenByJobId = getJobStateBeanChildrenByJobId();
    }
  }

  private void manageNewJobStateBeanChildrenByJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mNewJobStateBeanChildrenByJobId == null) {
      mNewJobStateBeanChildrenByJobId = new BeanIdentityList<JobStateBean>();
    } else if (mNewJobStateBeanChildrenByJobId == null) {
      mNewJobStateBeanChildrenByJobId = new BeanIdentityList<JobStateBean>(getJobStateBeanChildrenByJobId());
    }
  }

  /**
   * Reads the state's calendar reference, date range, status and schedule columns in
   * JobStateBean's column order.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_JOB_STATE_CHILDREN_BY_JOB_ID = new StatementDefinition.ReadStmtDefinition(
      "select " +
          "JOB_STATE.JOB_STATE_ID, " +
          "JOB_STATE.CUSTOM_CALENDAR_ID, " +
          "JOB_STATE.EFFECTIVE_DATE, " +
          "JOB_STATE.END_DATE, " +
          "JOB_STATE.JOB_ID, " +
          "JOB_STATE.JOB_STATUS, " +
          "JOB_STATE.SCHEDULE, " +
          "JOB_STATE.REVISION " +
          " from $px$JOB_STATE JOB_STATE " +
          " where JOB_ID = ?"
      ,
      new Connection.DBType[] {
          Connection.DBType.LONG /* JobId - One to Many Foreign Key ID */
      },
      JobStateBean.RETURN_TYPES,
      JobStateBean.COLUMNS);

  private BeanIdentityList<JobStateBean> mNewJobStateBeanChildrenByJobId;
  private List<JobStateBean> mOldJobStateBeanChildrenByJobId;

  /**
   * JOB_CHAIN rows in which this job is the source; the chained-to side further down is tracked as
   * a separate collection over the same table.
   */
  public void setJobChainBeanChildrenBySourceJobId(List<JobChainBean> beans) throws Database.DBException {
    manageOldJobChainBeanChildrenBySourceJobId();
    mNewJobChainBeanChildrenBySourceJobId = beans == null ? new BeanIdentityList<JobChainBean>() : new BeanIdentityList<JobChainBean>(beans);
    mIsBeanChanged = true;
  }

  public void clearJobChainBeanChildrenBySourceJobId() throws Database.DBException {
    manageOldJobChainBeanChildrenBySourceJobId();
    mNewJobChainBeanChildrenBySourceJobId = new BeanIdentityList<JobChainBean>();
    mIsBeanChanged = true;
  }

  public void addJobChainBeanChildBySourceJobId(JobChainBean obj) throws Database.DBException {
    manageOldJobChainBeanChildrenBySourceJobId();
    manageNewJobChainBeanChildrenBySourceJobId();
    mNewJobChainBeanChildrenBySourceJobId.add(obj);
    mIsBeanChanged = true;
  }

  public void removeJobChainBeanChildBySourceJobId(JobChainBean obj) throws Database.DBException {
    manageOldJobChainBeanChildrenBySourceJobId();
    manageNewJobChainBeanChildrenBySourceJobId();
    if (!mNewJobChainBeanChildrenBySourceJobId.remove(obj)) {
      throw new Database.DBException("JobChainBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
    }
    mIsBeanChanged = true;
  }

  /**
   * Matches on SOURCE_JOB_ID only; chains that lead into this job come from the chained-to getter
   * instead.
   */
  public List<JobChainBean> getJobChainBeanChildrenBySourceJobId() throws Database.DBException {
    if (mNewJobChainBeanChildrenBySourceJobId != null) {
      return Collections.unmodifiableList(mNewJobChainBeanChildrenBySourceJobId);
    }
    return JobChainBean.getJobChainBeanRows(GET_JOB_CHAIN_CHILDREN_BY_SOURCE_JOB_ID, getPrimaryKeyId());
  }

  private void manageOldJobChainBeanChildrenBySourceJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mOldJobChainBeanChildrenBySourceJobId == null) {
      mOldJobChainBeanChildrenBySourceJobId = new ArrayList<JobChainBean>();
    } else if (mOldJobChainBeanChildrenBySourceJobId == null) {
      mOldJobChainBeanChildrenBySourceJobId = getJobChainBeanChildrenBySourceJobId();
    }
  }

  private void manageNewJobChainBeanChildrenBySourceJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mNewJobChainBeanChildrenBySourceJobId == null) {
      mNewJobChainBeanChildrenBySourceJobId = new BeanIdentityList<JobChainBean>();
    } else if (mNewJobChainBeanChildrenBySourceJobId == null) {
      mNewJobChainBeanChildrenBySourceJobId = new BeanIdentityList<JobChainBean>(getJobChainBeanChildrenBySourceJobId());
    }
  }

  /**
   * Same select list as the chained-to statement below; only the where column differs.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_JOB_CHAIN_CHILDREN_BY_SOURCE_JOB_ID = new StatementDefinition.ReadStmtDefinition(
      "select " +
          "JOB_CHAIN.JOB_CHAIN_ID, " +
          "JOB_CHAIN.CHAINED_TO_JOB_ID, " +
          "JOB_CHAIN.CHAINING_ENABLED, " +
          "JOB_CHAIN.CHAINING_SCHEDULE, " +
          "JOB_CHAIN.DESCRIPTION, " +
          "JOB_CHAIN.SOURCE_JOB_ID, " +
          "JOB_CHAIN.REVISION " +
          " from $px$JOB_CHAIN JOB_CHAIN " +
          " where SOURCE_JOB_ID = ?"
      ,
      new Connection.DBType[] {
          Connection.DBType.LONG /* SourceJobId - One to Many Foreign Key ID */
      },
      JobChainBean.RETURN_TYPES,
      JobChainBean.COLUMNS);

  /**
   * The source-side pair is reset last in handleChildren and visited last in persistDelete's
   * cascade.
   */
  private BeanIdentityList<JobChainBean> mNewJobChainBeanChildrenBySourceJobId;
  private List<JobChainBean> mOldJobChainBeanChildrenBySourceJobId;

  /**
   * JOB_CHAIN rows in which this job is the target; handleChildren writes CHAINED_TO_JOB_ID on
   * each pending child of this list.
   */
  public void setJobChainBeanChildrenByChainedToJobId(List<JobChainBean> beans) throws Database.DBException {
    manageOldJobChainBeanChildrenByChainedToJobId();
    mNewJobChainBeanChildrenByChainedToJobId = beans == null ? new BeanIdentityList<JobChainBean>() : new BeanIdentityList<JobChainBean>(beans);
    mIsBeanChanged = true;
  }

  public void clearJobChainBeanChildrenByChainedToJobId() throws Database.DBException {
    manageOldJobChainBeanChildrenByChainedToJobId();
    mNewJobChainBeanChildrenByChainedToJobId = new BeanIdentityList<JobChainBean>();
    mIsBeanChanged = true;
  }

  public void addJobChainBeanChildByChainedToJobId(JobChainBean obj) throws Database.DBException {
    manageOldJobChainBeanChildrenByChainedToJobId();
    manageNewJobChainBeanChildrenByChainedToJobId();
    mNewJobChainBeanChildrenByChainedToJobId.add(obj);
    mIsBeanChanged = true;
  }

  public void removeJobChainBeanChildByChainedToJobId(JobChainBean obj) throws Database.DBException {
    manageOldJobChainBeanChildrenByChainedToJobId();
    manageNewJobChainBeanChildrenByChainedToJobId();
    if (!mNewJobChainBeanChildrenByChainedToJobId.remove(obj)) {
      throw new Database.DBException("JobChainBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
    }
    mIsBeanChanged = true;
  }

  /**
   * Matches on CHAINED_TO_JOB_ID, so a chain from this job to itself would appear in both chain
   * lists.
   */
  public List<JobChainBean> getJobChainBeanChildrenByChainedToJobId() throws Database.DBException {
    if (mNewJobChainBeanChildrenByChainedToJobId != null) {
      return Collections.unmodifiableList(mNewJobChainBeanChildrenByChainedToJobId);
    }
    return JobChainBean.getJobChainBeanRows(GET_JOB_CHAIN_CHILDREN_BY_CHAINED_TO_JOB_ID, getPrimaryKeyId());
  }

  private void manageOldJobChainBeanChildrenByChainedToJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mOldJobChainBeanChildrenByChainedToJobId == null) {
      mOldJobChainBeanChildrenByChainedToJobId = new ArrayList<JobChainBean>();
    } else if (mOldJobChainBeanChildrenByChainedToJobId == null) {
      mOldJobChainBeanChildrenByChainedToJobId = getJobChainBeanChildrenByChainedToJobId();
    }
  }

  private void manageNewJobChainBeanChildrenByChainedToJobId() throws Database.DBException {
    if (getPrimaryKeyId() == null && mNewJobChainBeanChildrenByChainedToJobId == null) {
      mNewJobChainBeanChildrenByChainedToJobId = new BeanIdentityList<JobChainBean>();
    } else if (mNewJobChainBeanChildrenByChainedToJobId == null) {
      mNewJobChainBeanChildrenByChainedToJobId = new BeanIdentityList<JobChainBean>(getJobChainBeanChildrenByChainedToJobId());
    }
  }

  /**
   * Shares JobChainBean's types and names with the source-side statement, so both must match that
   * bean's column order.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_JOB_CHAIN_CHILDREN_BY_CHAINED_TO_JOB_ID = new StatementDefinition.ReadStmtDefinition(
      "select " +
          "JOB_CHAIN.JOB_CHAIN_ID, " +
          "JOB_CHAIN.CHAINED_TO_JOB_ID, " +
          "JOB_CHAIN.CHAINING_ENABLED, " +
          "JOB_CHAIN.CHAINING_SCHEDULE, " +
          "JOB_CHAIN.DESCRIPTION, " +
          "JOB_CHAIN.SOURCE_JOB_ID, " +
          "JOB_CHAIN.REVISION " +
          " from $px$JOB_CHAIN JOB_CHAIN " +
          " where CHAINED_TO_JOB_ID = ?"
      ,
      new Connection.DBType[] {
          Connection.DBType.LONG /* ChainedToJobId - One to Many Foreign Key ID */
      },
      JobChainBean.RETURN_TYPES,
      JobChainBean.COLUMNS);

  private BeanIdentityList<JobChainBean> mNewJobChainBeanChildrenByChainedToJobId;
  private List<JobChainBean> mOldJobChainBeanChildrenByChainedToJobId;

  /**
   * Fourteen binds: JOB_ID first, then the thirteen data columns in the order getBindVariables
   * lists them. REVISION is not among the inserted columns.
   */
  private static final StatementDefinition.OptimisticStmtDefinition INSERT_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,
      "insert into " + TOKENIZED_TABLE_NAME + "(JOB_ID, AUTO_INTERRUPT, CHAIN_ALL, FAILURE_RETRIES, FAILURE_RETRY_EXPONENT, FAILURE_RETRY_INTERVAL, FOLDER, HOST_PREFERENCE, JOB_CLASS, MAX_EXECUTION_DURATION, MIN_EXECUTION_DURATION, NICKNAME, PICKUP_BUFFER_MINUTES, RECOVERY_TYPE) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
      new Connection.DBType[] {
      Connection.DBType.LONG /* JobId - Primary key */,
      Connection.DBType.BOOLEAN /* AutoInterrupt */,
      Connection.DBType.BOOLEAN /* ChainAll */,
      Connection.DBType.LONG /* FailureRetries */,
      Connection.DBType.LONG /* FailureRetryExponent */,
      Connection.DBType.LONG /* FailureRetryInterval */,
      Connection.DBType.STRING /* Folder */,
      Connection.DBType.BOOLEAN /* HostPreference */,
      Connection.DBType.STRING /* JobClass */,
      Connection.DBType.STRING /* MaxExecutionDuration */,
      Connection.DBType.STRING /* MinExecutionDuration */,
      Connection.DBType.STRING /* Nickname */,
      Connection.DBType.LONG /* PickupBufferMinutes */,
      Connection.DBType.STRING /* RecoveryType */});

  /**
   * The same thirteen data columns in the same order, with JOB_ID moved to the last bind for the
   * where clause; this is why getBindVariables appends the key on update rather than putting it
   * first.
   */
  private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,
      "update " + TOKENIZED_TABLE_NAME + " set AUTO_INTERRUPT = ?, CHAIN_ALL = ?, FAILURE_RETRIES = ?, FAILURE_RETRY_EXPONENT = ?, FAILURE_RETRY_INTERVAL = ?, FOLDER = ?, HOST_PREFERENCE = ?, JOB_CLASS = ?, MAX_EXECUTION_DURATION = ?, MIN_EXECUTION_DURATION = ?, NICKNAME = ?, PICKUP_BUFFER_MINUTES = ?, RECOVERY_TYPE = ? where JOB_ID = ?",
      new Connection.DBType[] {
      Connection.DBType.BOOLEAN /* AutoInterrupt */,
      Connection.DBType.BOOLEAN /* ChainAll */,
      Connection.DBType.LONG /* FailureRetries */,
      Connection.DBType.LONG /* FailureRetryExponent */,
      Connection.DBType.LONG /* FailureRetryInterval */,
      Connection.DBType.STRING /* Folder */,
      Connection.DBType.BOOLEAN /* HostPreference */,
      Connection.DBType.STRING /* JobClass */,
      Connection.DBType.STRING /* MaxExecutionDuration */,
      Connection.DBType.STRING /* MinExecutionDuration */,
      Connection.DBType.STRING /* Nickname */,
      Connection.DBType.LONG /* PickupBufferMinutes */,
      Connection.DBType.STRING /* RecoveryType */,
      Connection.DBType.LONG /* JobId - Primary key - Where clause */});
  /**
   * A single LONG bind, the key; the revision travels separately to executeOptimisticDML.
   */
  private static final StatementDefinition.OptimisticStmtDefinition DELETE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,
      "delete from " + TOKENIZED_TABLE_NAME + " where JOB_ID = ?",
      new Connection.DBType[] {Connection.DBType.LONG /* JobId - Primary key - Where clause */});

  /**
   * Validation runs first, so a bean with missing or oversized values throws a CollectionException
   * before any SQL is sent. getBindVariables is evaluated as an argument of the DML call and on
   * insert it also assigns the new key, so handleChildren, which runs afterwards, gives each child
   * the key just written.
   */
  private StatementDefinition.Revision persist(StatementDefinition.OptimisticStmtDefinition def, StatementDefinition.Revision rev) throws Database.DBException {
    validate();
    StatementDefinition.Revision retVal = ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
    handleChildren();
    return retVal;
  }

  @Override
  protected StatementDefinition.Revision persistInsert() throws Database.DBException {
    // No revision is passed, as the row does not exist yet.
    return persist(INSERT_DEF, null);
  }

  @Override
  protected StatementDefinition.Revision persistUpdate() throws Database.DBException {
    // The update carries the revision read with the bean, for executeOptimisticDML's optimistic
    // check.
    return persist(UPDATE_DEF, getRevision());
  }

  @Override
  protected void persistDelete(boolean cascadeDelete) throws Database.DBException {
        // With cascadeDelete false only the parent row is deleted at the end. With it true every
        // child collection is deleted first, each child called with the same flag so the cascade
        // continues downward. Each getter returns the pending list when one exists and the stored
        // rows otherwise.
        if (cascadeDelete) {
          List<JobConfigurationBean> jobConfigurationBeanByJobIdChildren = getJobConfigurationBeanChildrenByJobId();
          for (JobConfigurationBean child : jobConfigurationBeanByJobIdChildren) {
            child.delete(cascadeDelete);
          }
        }
        if (cascadeDelete) {
          List<JobConflictConfigBean> jobConflictConfigBeanByPriorityJobIdChildren = getJobConflictConfigBeanChildrenByPriorityJobId();
          for (JobConflictConfigBean child : jobConflictConfigBeanByPriorityJobIdChildren) {
            child.delete(cascadeDelete);
          }
        }
        if (cascadeDelete) {
          List<JobSubscriptionJobBean> jobSubscriptionJobBeanByJobIdChildren = getJobSubscriptionJobBeanChildrenByJobId();
          for (JobSubscriptionJobBean child : jobSubscriptionJobBeanByJobIdChildren) {
            child.delete(cascadeDelete);
          }
        }
        if (cascadeDelete) {
          List<JobHistoryConfigBean> jobHistoryConfigBeanByJobIdChildren = getJobHistoryConfigBeanChildrenByJobId();
          for (JobHistoryConfigBean child : jobHistoryConfigBeanByJobIdChildren) {
            child.delete(cascadeDelete);
          }
        }
        // The cascade visits the collections in a different order from handleChildren; the
        // yielding-side conflicts come after the history configuration here.
        if (cascadeDelete) {
          List<JobConflictConfigBean> jobConflictConfigBeanByYieldingJobIdChildren = getJobConflictConfigBeanChildrenByYieldingJobId();
          for (JobConflictConfigBean child : jobConflictConfigBeanByYieldingJobIdChildren) {
            child.delete(cascadeDelete);
          }
        }
        if (cascadeDelete) {
          List<JobHistoryBean> jobHistoryBeanByJobIdChildren = getJobHistoryBeanChildrenByJobId();
          for (JobHistoryBean child : jobHistoryBeanByJobIdChildren) {
            child.delete(cascadeDelete);
          }
        }
        if (cascadeDelete) {
          List<JobRunningHostBean> jobRunningHostBeanByJobIdChildren = getJobRunningHostBeanChildrenByJobId();
          for (JobRunningHostBean child : jobRunningHostBeanByJobIdChildren) {
            child.delete(cascadeDelete);
          }
        }
        // Chains leading into this job are deleted before the job's states, and chains starting
        // from it come last.
        if (cascadeDelete) {
          List<JobChainBean> jobChainBeanByChainedToJobIdChildren = getJobChainBeanChildrenByChainedToJobId();
          for (JobChainBean child : jobChainBeanByChainedToJobIdChildren) {
            child.delete(cascadeDelete);
          }
        }
        if (cascadeDelete) {
          List<JobStateBean> jobStateBeanByJobIdChildren = getJobStateBeanChildrenByJobId();
          for (JobStateBean child : jobStateBeanByJobIdChildren) {
            child.delete(cascadeDelete);
          }
        }
        if (cascadeDelete) {
          List<JobChainBean> jobChainBeanBySourceJobIdChildren = getJobChainBeanChildrenBySourceJobId();
          for (JobChainBean child : jobChainBeanBySourceJobIdChildren) {
            child.delete(cascadeDelete);
          }
        }
    // The parent row goes last, after all its children, with its current revision and key.
    ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
  }

  /**
   * Shared by all JobBean instances and built on first use, since the lock syntax comes from the
   * active database.
   */
  private static StatementDefinition.ReadStmtDefinition sReadLockDef;
  public void readLock() throws Database.DBException {
    if (sReadLockDef == null) {
      // getRowLockSQL is given the plain select, the from clause and a where clause on both key
      // and revision, with two LONG binds to match.
      sReadLockDef = new StatementDefinition.ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where JOB_ID = ? and REVISION = ?"),
          Connection.DBType.LONG, Connection.DBType.LONG);
    }
    // Because the revision is part of the where clause, a row updated since this bean was read
    // matches nothing, just as a deleted row does.
    List<JobBean> jobRows = JobBean.getJobBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
    // An empty result becomes NoRowsAffectedException, whose message carries the SQL with its
    // binds filled in by substituteSql.
    if (jobRows.isEmpty()) {
      throw new Database.NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
    }
  }

  /**
   * Declares no bind types, since the statement has no where clause.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_JOB = new StatementDefinition.ReadStmtDefinition(
      SELECT_SQL
      ,
      null,
      RETURN_TYPES,
      COLUMNS);

  // returns all Job rows
  public static List<JobBean> getAllJobBeanRows(SortOption... sort) throws Database.DBException {
    // transformReadDef applies the requested sorts to the base select for the current database;
    // with no SortOption the call still goes through it.
    return getJobBeanRows(transformReadDef(GET_JOB, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
  }

  /**
   * Rows are fetched in full by executeQueryDisconnected and then converted one by one, so no rows
   * gives an empty list rather than null. The bind values must follow the statement's declared
   * types in order.
   */
  public static List<JobBean> getJobBeanRows(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws Database.DBException {
    List<JobBean> retVal = new ArrayList<JobBean>();
    List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
    for (Connection.Row row : rows) {
      retVal.add(JobBean.transformReadRow(row));
    }
    return retVal;
  }

  /**
   * Behaviour on zero or several rows is whatever getSingleRow does; the row found is converted
   * the same way as in getJobBeanRows.
   */
  public static JobBean getSingleJobBean(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws Database.DBException {
    Connection.Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
    return JobBean.transformReadRow(row);
  }

  // how to turn a Row into a Job;
  public static final JobBean transformReadRow(Connection.Row row) {
    // Fields are filled through the normal setters, so each records a change against the bean's
    // defaults; the clears below undo that.
    JobBean jobBean = new JobBean();
    jobBean.setPrimaryKeyId(row.getLong("JOB_ID"));
    jobBean.setAutoInterrupt(row.getBoolean("AUTO_INTERRUPT"));
    jobBean.setChainAll(row.getBoolean("CHAIN_ALL"));
    jobBean.setFailureRetries(row.getLong("FAILURE_RETRIES"));
    jobBean.setFailureRetryExponent(row.getLong("FAILURE_RETRY_EXPONENT"));
    jobBean.setFailureRetryInterval(row.getLong("FAILURE_RETRY_INTERVAL"));
    jobBean.setFolder(row.getString("FOLDER"));
    jobBean.setHostPreference(row.getBoolean("HOST_PREFERENCE"));
    jobBean.setJobClass(row.getString("JOB_CLASS"));
    jobBean.setMaxExecutionDuration(row.getString("MAX_EXECUTION_DURATION"));
    jobBean.setMinExecutionDuration(row.getString("MIN_EXECUTION_DURATION"));
    jobBean.setNickname(row.getString("NICKNAME"));
    jobBean.setPickupBufferMinutes(row.getLong("PICKUP_BUFFER_MINUTES"));
    // A null column stays null rather than becoming NONE; any other text must be an exact
    // RecoveryType constant name.
    jobBean.setRecoveryType(row.getString("RECOVERY_TYPE") == null ? null : RecoveryType.valueOfRecoveryType(row.getString("RECOVERY_TYPE")));
    // The revision is tagged with the raw table name, the same name the optimistic statement
    // definitions carry.
    jobBean.setRevision(new StatementDefinition.Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
    // a freshly read bean carries no pending changes
    jobBean.mAuditItems.clear();
    jobBean.mOldVals.clear();
    jobBean.mExplicitNullFields.clear();
    // Without these resets a bean straight from the database would still carry the changes the
    // setters just recorded.
    jobBean.mIsBeanChanged = false;
    return jobBean;
  }

  /**
   * Read with getSingleRow, so this finder expects a single row per nickname.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_JOB_BY_NICKNAME = new StatementDefinition.ReadStmtDefinition(
      SELECT_SQL +
          " where NICKNAME = ? "
      ,
      new Connection.DBType[] {
          Connection.DBType.STRING /* Nickname */
      },
      RETURN_TYPES,
      COLUMNS);

  // get a single Job by nickname;
  public static JobBean getJobBeanByNickname(String nickname) throws Database.DBException {
    return JobBean.transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_BY_NICKNAME, nickname));
  }

  /**
   * Lookup by key with one LONG bind; it also backs getJobBeanByPrimaryKeyAndRevision.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_JOB_BY_PK = new StatementDefinition.ReadStmtDefinition(
      SELECT_SQL +
          " where JOB_ID = ?"
      ,
      new Connection.DBType[] {
          Connection.DBType.LONG /* JobId - Primary key */
      },
      RETURN_TYPES,
      COLUMNS);

  /**
   * A null key binds NULL, and = never matches NULL in SQL, so no row can be found that way.
   */
  public static JobBean getJobBeanByPrimaryKey(Long primaryKeyId) throws Database.DBException {
    return JobBean.transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_BY_PK, primaryKeyId));
  }

  /**
   * Loads the current row by key and then hands the caller's revision to verifyRevision on the
   * loaded bean, so the check is made against the row as it stands now.
   */
  public static JobBean getJobBeanByPrimaryKeyAndRevision(Long primaryKeyId, StatementDefinition.Revision revision) throws Database.DBException {
    JobBean jobBean = getJobBeanByPrimaryKey(primaryKeyId);
    jobBean.verifyRevision(revision);
    return jobBean;
  }

  /**
   * A folder can match many jobs, so this statement is read with getJobBeanRows rather than
   * getSingleRow; binding null finds no rows, since = never matches NULL.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_JOB_BY_FOLDER = new StatementDefinition.ReadStmtDefinition(
      SELECT_SQL +
          " where FOLDER = ? "
      ,
      new Connection.DBType[] {
          Connection.DBType.STRING /* Folder */
      },
      RETURN_TYPES,
      COLUMNS);

  // get multiple Jobs by folder
  public static List<JobBean> getJobBeanRowsByFolder(String folder, SortOption... sort) throws Database.DBException {
    return JobBean.getJobBeanRows(transformReadDef(GET_JOB_BY_FOLDER, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), folder);
  }

  // persists pending child changes, then resets the lists so children are reloaded lazily
  protected void handleChildren() throws Database.DBException {
        // deleteOldChildrenReturnChildrenToPersist receives the stored snapshot and the pending
        // list, both still null if this collection was not edited since the last load, and each
        // child it returns is written below.
        List<JobConfigurationBean> persistableJobConfigurationBeanChildrenByJobId = deleteOldChildrenReturnChildrenToPersist(mOldJobConfigurationBeanChildrenByJobId, mNewJobConfigurationBeanChildrenByJobId);
        for (JobConfigurationBean bean : persistableJobConfigurationBeanChildrenByJobId) {
          // The foreign key is set from the parent's key just before each child is persisted,
          // which is how children added to an unsaved job pick up the key assigned in
          // getBindVariables.
          bean.setJobId(getPrimaryKeyId());
          bean.persist();
        }
    // Resetting both lists right after each collection is handled sends later reads back to the
    // database, and the next mutation takes a fresh snapshot.
    mOldJobConfigurationBeanChildrenByJobId = null;
    mNewJobConfigurationBeanChildrenByJobId = null;
        List<JobConflictConfigBean> persistableJobConflictConfigBeanChildrenByPriorityJobId = deleteOldChildrenReturnChildrenToPersist(mOldJobConflictConfigBeanChildrenByPriorityJobId, mNewJobConflictConfigBeanChildrenByPriorityJobId);
        for (JobConflictConfigBean bean : persistableJobConflictConfigBeanChildrenByPriorityJobId) {
          // Priority-side conflicts get the key in PRIORITY_JOB_ID; the yielding side further down
          // sets YIELDING_JOB_ID on its own children.
          bean.setPriorityJobId(getPrimaryKeyId());
          bean.persist();
        }
    mOldJobConflictConfigBeanChildrenByPriorityJobId = null;
    mNewJobConflictConfigBeanChildrenByPriorityJobId = null;
        List<JobSubscriptionJobBean> persistableJobSubscriptionJobBeanChildrenByJobId = deleteOldChildrenReturnChildrenToPersist(mOldJobSubscriptionJobBeanChildrenByJobId, mNewJobSubscriptionJobBeanChildrenByJobId);
        for (JobSubscriptionJobBean bean : persistableJobSubscriptionJobBeanChildrenByJobId) {
          bean.setJobId(getPrimaryKeyId());
          bean.persist();
        }
    mOldJobSubscriptionJobBeanChildrenByJobId = null;
    mNewJobSubscriptionJobBeanChildrenByJobId = null;
        List<JobHistoryConfigBean> persistableJobHistoryConfigBeanChildrenByJobId = deleteOldChildrenReturnChildrenToPersist(mOldJobHistoryConfigBeanChildrenByJobId, mNewJobHistoryConfigBeanChildrenByJobId);
        for (JobHistoryConfigBean bean : persistableJobHistoryConfigBeanChildrenByJobId) {
          bean.setJobId(getPrimaryKeyId());
          bean.persist();
        }
    mOldJobHistoryConfigBeanChildrenByJobId = null;
    mNewJobHistoryConfigBeanChildrenByJobId = null;
        List<JobConflictConfigBean> persistableJobConflictConfigBeanChildrenByYieldingJobId = deleteOldChildrenReturnChildrenToPersist(mOldJobConflictConfigBeanChildrenByYieldingJobId, mNewJobConflictConfigBeanChildrenByYieldingJobId);
        for (JobConflictConfigBean bean : persistableJobConflictConfigBeanChildrenByYieldingJobId) {
          bean.setYieldingJobId(getPrimaryKeyId());
          bean.persist();
        }
    mOldJobConflictConfigBeanChildrenByYieldingJobId = null;
    mNewJobConflictConfigBeanChildrenByYieldingJobId = null;
        List<JobHistoryBean> persistableJobHistoryBeanChildrenByJobId = deleteOldChildrenReturnChildrenToPersist(mOldJobHistoryBeanChildrenByJobId, mNewJobHistoryBeanChildrenByJobId);
        for (JobHistoryBean bean : persistableJobHistoryBeanChildrenByJobId) {
          bean.setJobId(getPrimaryKeyId());
          bean.persist();
        }
    mOldJobHistoryBeanChildrenByJobId = null;
    mNewJobHistoryBeanChildrenByJobId = null;
        List<JobRunningHostBean> persistableJobRunningHostBeanChildrenByJobId = deleteOldChildrenReturnChildrenToPersist(mOldJobRunningHostBeanChildrenByJobId, mNewJobRunningHostBeanChildrenByJobId);
        for (JobRunningHostBean bean : persistableJobRunningHostBeanChildrenByJobId) {
          bean.setJobId(getPrimaryKeyId());
          bean.persist();
        }
    mOldJobRunningHostBeanChildrenByJobId = null;
    mNewJobRunningHostBeanChildrenByJobId = null;
        List<JobChainBean> persistableJobChainBeanChildrenByChainedToJobId = deleteOldChildrenReturnChildrenToPersist(mOldJobChainBeanChildrenByChainedToJobId, mNewJobChainBeanChildrenByChainedToJobId);
        for (JobChainBean bean : persistableJobChainBeanChildrenByChainedToJobId) {
          // Children reached by CHAINED_TO_JOB_ID get this job written into that column, while the
          // source-side list at the end writes SOURCE_JOB_ID.
          bean.setChainedToJobId(getPrimaryKeyId());
          bean.persist();
        }
    mOldJobChainBeanChildrenByChainedToJobId = null;
    mNewJobChainBeanChildrenByChainedToJobId = null;
        List<JobStateBean> persistableJobStateBeanChildrenByJobId = deleteOldChildrenReturnChildrenToPersist(mOldJobStateBeanChildrenByJobId, mNewJobStateBeanChildrenByJobId);
        for (JobStateBean bean : persistableJobStateBeanChildrenByJobId) {
          bean.setJobId(getPrimaryKeyId());
          bean.persist();
        }
    mOldJobStateBeanChildrenByJobId = null;
    mNewJobStateBeanChildrenByJobId = null;
        List<JobChainBean> persistableJobChainBeanChildrenBySourceJobId = deleteOldChildrenReturnChildrenToPersist(mOldJobChainBeanChildrenBySourceJobId, mNewJobChainBeanChildrenBySourceJobId);
        for (JobChainBean bean : persistableJobChainBeanChildrenBySourceJobId) {
          bean.setSourceJobId(getPrimaryKeyId());
          bean.persist();
        }
    mOldJobChainBeanChildrenBySourceJobId = null;
    mNewJobChainBeanChildrenBySourceJobId = null;
  }

  @Override
  public void validate() throws Database.CollectionException {
    // Every check runs and the failures are gathered, so one CollectionException reports all
    // problems at once instead of stopping at the first.
    List<Exception> exceptions = new ArrayList<Exception>();
    if (getAutoInterrupt() == null) {
      exceptions.add(new Database.DBException("AutoInterrupt does not allow nulls."));
    }
    if (getChainAll() == null) {
      exceptions.add(new Database.DBException("ChainAll does not allow nulls."));
    }
    if (getFailureRetries() == null) {
      exceptions.add(new Database.DBException("FailureRetries does not allow nulls."));
    }
    // Numeric scale is checked by the length of toString, minus sign included: 9999999999 has 10
    // characters and passes, 10000000000 has 11 and fails, and -1234567890 also has 11 and fails.
    if (getFailureRetries() != null && getFailureRetries().toString().length() > 10) {
      exceptions.add(new Database.DBException("Length of " + getFailureRetries().toString().length() + " on FailureRetries is greater than the allowed scale of 10."));
    }
    if (getFailureRetryExponent() == null) {
      exceptions.add(new Database.DBException("FailureRetryExponent does not allow nulls."));
    }
    if (getFailureRetryExponent() != null && getFailureRetryExponent().toString().length() > 10) {
      exceptions.add(new Database.DBException("Length of " + getFailureRetryExponent().toString().length() + " on FailureRetryExponent is greater than the allowed scale of 10."));
    }
    if (getFailureRetryInterval() == null) {
      exceptions.add(new Database.DBException("FailureRetryInterval does not allow nulls."));
    }
    if (getFailureRetryInterval() != null && getFailureRetryInterval().toString().length() > 10) {
      exceptions.add(new Database.DBException("Length of " + getFailureRetryInterval().toString().length() + " on FailureRetryInterval is greater than the allowed scale of 10."));
    }
    // FOLDER may be null; only its length is checked, at most 255 characters.
    if (getFolder() != null && getFolder().length() > 255) {
      exceptions.add(new Database.DBException("Length of " + getFolder().length() + " on Folder is greater than the allowed length of 255."));
    }
    if (getHostPreference() == null) {
      exceptions.add(new Database.DBException("HostPreference does not allow nulls."));
    }
    if (getJobClass() == null) {
      exceptions.add(new Database.DBException("JobClass does not allow nulls."));
    }
    if (getJobClass() != null && getJobClass().length() > 255) {
      exceptions.add(new Database.DBException("Length of " + getJobClass().length() + " on JobClass is greater than the allowed length of 255."));
    }
    // Both durations are optional and limited to 15 characters each.
    if (getMaxExecutionDuration() != null && getMaxExecutionDuration().length() > 15) {
      exceptions.add(new Database.DBException("Length of " + getMaxExecutionDuration().length() + " on MaxExecutionDuration is greater than the allowed length of 15."));
    }
    if (getMinExecutionDuration() != null && getMinExecutionDuration().length() > 15) {
      exceptions.add(new Database.DBException("Length of " + getMinExecutionDuration().length() + " on MinExecutionDuration is greater than the allowed length of 15."));
    }
    if (getNickname() == null) {
      exceptions.add(new Database.DBException("Nickname does not allow nulls."));
    }
    if (getNickname() != null && getNickname().length() > 255) {
      exceptions.add(new Database.DBException("Length of " + getNickname().length() + " on Nickname is greater than the allowed length of 255."));
    }
    if (getPickupBufferMinutes() == null) {
      exceptions.add(new Database.DBException("PickupBufferMinutes does not allow nulls."));
    }
    if (getPickupBufferMinutes() != null && getPickupBufferMinutes().toString().length() > 10) {
      exceptions.add(new Database.DBException("Length of " + getPickupBufferMinutes().toString().length() + " on PickupBufferMinutes is greater than the allowed scale of 10."));
    }
    // Checked only for null; there is no length check, as the value is an enum constant.
    if (getRecoveryType() == null) {
      exceptions.add(new Database.DBException("RecoveryType does not allow nulls."));
    }
    // Thrown only if at least one check failed, naming the raw table in the message.
    if (!exceptions.isEmpty()) {
      throw new Database.CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
    }
  }

  // return all bind variables for this object, in order;
  private Object[] getBindVariables() throws Database.DBException {
    // The thirteen data values in the order both INSERT_DEF and UPDATE_DEF bind them; a modifiable
    // list is needed because the key is inserted or appended below.
    List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] {
        getAutoInterrupt(),
        getChainAll(),
        getFailureRetries(),
        getFailureRetryExponent(),
        getFailureRetryInterval(),
        getFolder(),
        getHostPreference(),
        getJobClass(),
        getMaxExecutionDuration(),
        getMinExecutionDuration(),
        getNickname(),
        getPickupBufferMinutes(),
        getRecoveryType()});
    // A null key means the row has never been written. Example: a fresh bean gets the next
    // sequence value, say 42, and the array becomes [42, autoInterrupt, …, recoveryType], fourteen
    // values for INSERT_DEF; a loaded bean with key 7 yields [autoInterrupt, …, recoveryType, 7]
    // for UPDATE_DEF.
    if (getPrimaryKeyId() == null) {
      // insert: assign a new primary key and bind it first
      setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
      // The key is read back through the getter after setPrimaryKeyId, so the bean and the first
      // bind hold the same value.
      bindVariables.add(0, getPrimaryKeyId());
    } else {
      // if this is an update, add the primary key to the end
      bindVariables.add(getPrimaryKeyId());
    }
    return bindVariables.toArray();
  }

  // memberEquals based on all members;
  @Override
  protected boolean memberEquals(JobBean jobBean) {
    // Compares the key and every column value with null-aware equality; the revision and the child
    // collections take no part.
    return LangUtil.objsEquals(getPrimaryKeyId(), jobBean.getPrimaryKeyId())
    && LangUtil.objsEquals(getAutoInterrupt(), jobBean.getAutoInterrupt())
    && LangUtil.objsEquals(getChainAll(), jobBean.getChainAll())
    && LangUtil.objsEquals(getFailureRetries(), jobBean.getFailureRetries())
    && LangUtil.objsEquals(getFailureRetryExponent(), jobBean.getFailureRetryExponent())
    && LangUtil.objsEquals(getFailureRetryInterval(), jobBean.getFailureRetryInterval())
    && LangUtil.objsEquals(getFolder(), jobBean.getFolder())
    && LangUtil.objsEquals(getHostPreference(), jobBean.getHostPreference())
    && LangUtil.objsEquals(getJobClass(), jobBean.getJobClass())
    && LangUtil.objsEquals(getMaxExecutionDuration(), jobBean.getMaxExecutionDuration())
    && LangUtil.objsEquals(getMinExecutionDuration(), jobBean.getMinExecutionDuration())
    && LangUtil.objsEquals(getNickname(), jobBean.getNickname())
    && LangUtil.objsEquals(getPickupBufferMinutes(), jobBean.getPickupBufferMinutes())
    && LangUtil.objsEquals(getRecoveryType(), jobBean.getRecoveryType());
  }

  // toMap that optionally includes children
  @Override
  public Map<String, Object> toMap(boolean includeChildren) throws Database.DBException {
    // A LinkedHashMap keeps insertion order: type marker, key, revision, the columns in
    // declaration order, then any children.
    Map<String, Object> retVal = new LinkedHashMap<String, Object>();
    retVal.put("com.renvilia.bean.type", "com.renvilia.ops.JobBean");
    retVal.put("JobBean.PrimaryKeyId", getPrimaryKeyId());
    retVal.put("JobBean.Revision", getRevision());
    retVal.put("JobBean.AutoInterrupt", getAutoInterrupt());
    retVal.put("JobBean.ChainAll", getChainAll());
    retVal.put("JobBean.FailureRetries", getFailureRetries());
    retVal.put("JobBean.FailureRetryExponent", getFailureRetryExponent());
    retVal.put("JobBean.FailureRetryInterval", getFailureRetryInterval());
    retVal.put("JobBean.Folder", getFolder());
    retVal.put("JobBean.HostPreference", getHostPreference());
    retVal.put("JobBean.JobClass", getJobClass());
    retVal.put("JobBean.MaxExecutionDuration", getMaxExecutionDuration());
    retVal.put("JobBean.MinExecutionDuration", getMinExecutionDuration());
    retVal.put("JobBean.Nickname", getNickname());
    retVal.put("JobBean.PickupBufferMinutes", getPickupBufferMinutes());
    retVal.put("JobBean.RecoveryType", getRecoveryType());
    // Including children has a side effect: each pair of manage calls loads the stored snapshot
    // and a pending copy, so afterwards the getters return those lists instead of querying again,
    // until the next persist resets them.
    if (includeChildren) {
	
	manageOldJobConfigurationBeanChildrenByJobId();
	manageNewJobConfigurationBeanChildrenByJobId();
	// childMapHelper is given the map key, the target map, the child list and the name of the
	// child field that points back at this job.
	childMapHelper("JobBean.JobConfigurationBean", retVal, getJobConfigurationBeanChildrenByJobId(), "JobId");
	
	manageOldJobConflictConfigBeanChildrenByPriorityJobId();
	manageNewJobConflictConfigBeanChildrenByPriorityJobId();
	childMapHelper("JobBean.JobConflictConfigBean", retVal, getJobConflictConfigBeanChildrenByPriorityJobId(), "PriorityJobId");
	
	manageOldJobSubscriptionJobBeanChildrenByJobId();
	manageNewJobSubscriptionJobBeanChildrenByJobId();
	childMapHelper("JobBean.JobSubscriptionJobBean", retVal, getJobSubscriptionJobBeanChildrenByJobId(), "JobId");
	
	manageOldJobHistoryConfigBeanChildrenByJobId();
	manageNewJobHistoryConfigBeanChildrenByJobId();
	childMapHelper("JobBean.JobHistoryConfigBean", retVal, getJobHistoryConfigBeanChildrenByJobId(), "JobId");
	
	manageOldJobConflictConfigBeanChildrenByYieldingJobId();
	manageNewJobConflictConfigBeanChildrenByYieldingJobId();
	// This call passes the same map key as the priority-side conflict call, with YieldingJobId as
	// the field name.
	childMapHelper("JobBean.JobConflictConfigBean", retVal, getJobConflictConfigBeanChildrenByYieldingJobId(), "YieldingJobId");
	
	manageOldJobHistoryBeanChildrenByJobId();
	manageNewJobHistoryBeanChildrenByJobId();
	childMapHelper("JobBean.JobHistoryBean", retVal, getJobHistoryBeanChildrenByJobId(), "JobId");
	
	manageOldJobRunningHostBeanChildrenByJobId();
	manageNewJobRunningHostBeanChildrenByJobId();
	childMapHelper("JobBean.JobRunningHostBean", retVal, getJobRunningHostBeanChildrenByJobId(), "JobId");
	
	manageOldJobChainBeanChildrenByChainedToJobId();
	manageNewJobChainBeanChildrenByChainedToJobId();
	childMapHelper("JobBean.JobChainBean", retVal, getJobChainBeanChildrenByChainedToJobId(), "ChainedToJobId");
	
	manageOldJobStateBeanChildrenByJobId();
	manageNewJobStateBeanChildrenByJobId();
	childMapHelper("JobBean.JobStateBean", retVal, getJobStateBeanChildrenByJobId(), "JobId");
	
	manageOldJobChainBeanChildrenBySourceJobId();
	manageNewJobChainBeanChildrenBySourceJobId();
	// Like the conflict lists, both chain collections pass the map key JobBean.JobChainBean and
	// differ only in the field name given.
	childMapHelper("JobBean.JobChainBean", retVal, getJobChainBeanChildrenBySourceJobId(), "SourceJobId");
	
    }
    // The returned map is a new object built on each call; changing it does not affect the bean.
    return retVal;
  }

}
