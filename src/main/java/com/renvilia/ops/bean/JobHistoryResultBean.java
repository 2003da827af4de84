/*
 * Maps rows of the JOB_HISTORY_RESULT table to beans that hold a job history id, a name, a value
 * and a value type, and reads, inserts, updates, deletes and row-locks them through the statement
 * methods of ThreadContext. Read methods run a ReadStmtDefinition, optionally reshaped by
 * transformReadDef with SortOption values built from Columns, and turn each returned row into a
 * bean through transformReadRow. Writes go through persist, which saves a changed parent
 * JobHistoryBean first, then validates, then binds the column values in the order the insert or
 * update SQL expects. The job history id is held either as a raw id or as a parent bean, and
 * setting one clears the other.
 */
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
 * Data object representing the row's data in the JOB_HISTORY_RESULT table
 */
@AbstractBean.TableName("JOB_HISTORY_RESULT")
public class JobHistoryResultBean extends AbstractBean<JobHistoryResultBean>
{
  /**
   * The raw name is what gets passed to sequence lookup, Revision objects, statement definitions
   * and transformReadDef, while the SQL text itself always uses the $px$-prefixed form.
   */
  public static final String RAW_TABLE_NAME = "JOB_HISTORY_RESULT";
  public static final String TOKENIZED_TABLE_NAME = "$px$JOB_HISTORY_RESULT";

  // columns
  private Long mJobHistoryId;
  private String mName;
  private String mValue;
  private String mValueType;

  // parent beans
  private JobHistoryBean mJobHistoryBeanByJobHistoryId;

  /**
   * SELECT_SQL is exactly SELECT followed by FROM; the six selected columns must stay in the same
   * order as RETURN_TYPES and COLUMNS below.
   */
  public static final String SELECT = "select JOB_HISTORY_RESULT.JOB_HISTORY_RESULT_ID, JOB_HISTORY_RESULT.JOB_HISTORY_ID, JOB_HISTORY_RESULT.NAME, JOB_HISTORY_RESULT.VALUE, JOB_HISTORY_RESULT.VALUE_TYPE, JOB_HISTORY_RESULT.REVISION ";
  public static final String FROM = " from $px$JOB_HISTORY_RESULT JOB_HISTORY_RESULT ";
  public static final String SELECT_SQL = "select JOB_HISTORY_RESULT.JOB_HISTORY_RESULT_ID, JOB_HISTORY_RESULT.JOB_HISTORY_ID, JOB_HISTORY_RESULT.NAME, JOB_HISTORY_RESULT.VALUE, JOB_HISTORY_RESULT.VALUE_TYPE, JOB_HISTORY_RESULT.REVISION  from $px$JOB_HISTORY_RESULT JOB_HISTORY_RESULT ";

  /**
   * Use this enum to dereference columns from this table when forming queries
   */
  public enum Columns
  {
    /**
     * Sizes feed validate: text columns are checked by character count, and JOB_HISTORY_ID by the
     * length of the number's decimal string, so 12345678901 (11 characters) fails its limit of 10.
     */
    JOB_HISTORY_ID(10),
    JOB_HISTORY_RESULT_ID(10),
    NAME(255),
    VALUE(16777215),
    VALUE_TYPE(255);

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
     * Each factory hands its constant and a direction to SortOption; the CI variants set the
     * case-insensitive flag for that column.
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
   * The private constructor means sort options can only come from the Columns factory methods, so
   * the sort column is always one of this table's column names.
   */
  public static class SortOption extends AbstractSort
  {
    private SortOption(Columns col, Direction dir, boolean caseInsensitive)
    {
      super(col.name(), dir, caseInsensitive);
    }
  }

  /**
   * returns the JobHistoryId, taken from the parent JobHistoryBean when one is set.
   */
  @ColumnMethod
  public Long getJobHistoryId()
  {
                          // A set parent bean wins over the raw id, so after setJobHistory this
                          // returns the parent's current primary key, which may still be null
                          // before the parent is saved.
                          if(mJobHistoryBeanByJobHistoryId==null){
        return mJobHistoryId;
      }else{
        return mJobHistoryBeanByJobHistoryId.getPrimaryKeyId();
      }
      }

  /**
   * returns the Name
   */
  @ColumnMethod
  public String getName()
  {
                  return mName;
        }

  /**
   * returns the Value
   */
  @ColumnMethod
  public String getValue()
  {
                  return mValue;
        }

  /**
   * returns the ValueType
   */
  @ColumnMethod
  public String getValueType()
  {
                  return mValueType;
        }

  /**
   * sets the JobHistoryId value value.
   *
   * @param jobHistoryId The new JobHistoryId value.  Can be null.
   */
  @ColumnMethod
  public void setJobHistoryId(Long jobHistoryId)
  {
    // The previous raw value is what gets passed for change tracking, even when the effective id
    // came from a parent bean.
    handleNullAndMemberChange("JOB_HISTORY_ID", mJobHistoryId, jobHistoryId, false);
        mJobHistoryId = jobHistoryId;
                // Dropping the parent keeps the two ways of holding the foreign key from
                // disagreeing; from here on getJobHistoryId returns the raw id.
                mJobHistoryBeanByJobHistoryId = null;
                  }

  /**
   * sets the Name value value.
   *
   * @param name The new Name value.  Can be null.
   */
  @ColumnMethod
  public void setName(String name)
  {
    handleNullAndMemberChange("NAME", mName, name, false);
        mName = name;
      }

  /**
   * sets the Value value value.
   *
   * @param value The new Value value.  Can be null.
   */
  @ColumnMethod
  public void setValue(String value)
  {
    handleNullAndMemberChange("VALUE", mValue, value, false);
        mValue = value;
      }

  /**
   * sets the ValueType value value.
   *
   * @param valueType The new ValueType value.  Can be null.
   */
  @ColumnMethod
  public void setValueType(String valueType)
  {
    handleNullAndMemberChange("VALUE_TYPE", mValueType, valueType, false);
        mValueType = valueType;
      }



  /**
   * One database type per selected column, index for index with COLUMNS and the SELECT list; VALUE
   * is read as a CLOB.
   */
  public static final Connection.DBType[] RETURN_TYPES = new Connection.DBType[]
  {
    Connection.DBType.LONG,
    Connection.DBType.LONG,
    Connection.DBType.STRING,
    Connection.DBType.CLOB,
    Connection.DBType.STRING,
    Connection.DBType.LONG
  };

  public static final List<String> COLUMNS = Arrays.asList(new String[]
  {
    "JOB_HISTORY_RESULT_ID",
    "JOB_HISTORY_ID",
    "NAME",
    "VALUE",
    "VALUE_TYPE",
    "REVISION"
  });

  /**
   * yields all JobHistoryResultBean persisted instances derived from a JobHistoryBean, using the specified sort
   * @return the resultant JobHistoryResultBean collection 
   */

  private static final StatementDefinition.ReadStmtDefinition GET_JOB_HISTORY_RESULT_ROWS_BY_JOB_HISTORY_ID = new StatementDefinition.ReadStmtDefinition(
          "select JOB_HISTORY_RESULT.JOB_HISTORY_RESULT_ID, JOB_HISTORY_RESULT.JOB_HISTORY_ID, JOB_HISTORY_RESULT.NAME, JOB_HISTORY_RESULT.VALUE, JOB_HISTORY_RESULT.VALUE_TYPE, JOB_HISTORY_RESULT.REVISION  from $px$JOB_HISTORY_RESULT JOB_HISTORY_RESULT  where JOB_HISTORY_ID = ?",
          new Connection.DBType[]{Connection.DBType.LONG},
          JobHistoryResultBean.RETURN_TYPES,
          JobHistoryResultBean.COLUMNS);

  public static List<JobHistoryResultBean> getJobHistoryResultBeanRowsByJobHistory(JobHistoryBean jobHistory, SortOption... sort)
          throws Database.DBException
  {
    return getJobHistoryResultBeanRows(transformReadDef(GET_JOB_HISTORY_RESULT_ROWS_BY_JOB_HISTORY_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobHistory.getPrimaryKeyId());
  }

  /**
   * Gets the "parent" JobHistoryBean
   * @return the parent JobHistoryBean
   */
  public JobHistoryBean getJobHistory() throws Database.DBException
  {
    // With only a raw id, the parent is loaded by primary key on every call and not kept in the
    // field, so repeated calls query again and return separate instances.
    if (mJobHistoryBeanByJobHistoryId == null && getJobHistoryId() != null)
    {
      return JobHistoryBean.getJobHistoryBeanByPrimaryKey(getJobHistoryId());
    }
    return mJobHistoryBeanByJobHistoryId;
  }

  /**
   * sets the parent JobHistoryBean
   * @param jobHistoryBean - a JobHistoryBean instance
   */
 public void setJobHistory(JobHistoryBean jobHistoryBean)
 {
    // Reports the change under the JOB_HISTORY_ID column name, comparing the old and new parent
    // beans instead of ids.
    handleNullAndMemberChange("JOB_HISTORY_ID", mJobHistoryBeanByJobHistoryId, jobHistoryBean, false);
    mJobHistoryBeanByJobHistoryId = jobHistoryBean;
    // Clearing the raw id makes getJobHistoryId follow the parent's key, including a key the
    // parent only receives when it is persisted.
    mJobHistoryId = null;
  }
  /**
   * Insert binds the primary key first; update binds it last in its where clause. getBindVariables
   * builds its array to fit each shape.
   */
  private static final StatementDefinition.OptimisticStmtDefinition INSERT_DEF = new StatementDefinition.OptimisticStmtDefinition(
          RAW_TABLE_NAME,
          "insert into $px$JOB_HISTORY_RESULT(JOB_HISTORY_RESULT_ID, JOB_HISTORY_ID, NAME, VALUE, VALUE_TYPE) values (?, ?, ?, ?, ?)",
          new Connection.DBType[]{Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.CLOB, Connection.DBType.STRING});

  private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DEF = new StatementDefinition.OptimisticStmtDefinition(
          RAW_TABLE_NAME,
          "update $px$JOB_HISTORY_RESULT set JOB_HISTORY_ID = ?, NAME = ?, VALUE = ?, VALUE_TYPE = ? where JOB_HISTORY_RESULT_ID = ?",
          new Connection.DBType[]{Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.CLOB, Connection.DBType.STRING, Connection.DBType.LONG});

  private static final StatementDefinition.OptimisticStmtDefinition DELETE_DEF = new StatementDefinition.OptimisticStmtDefinition(
           RAW_TABLE_NAME,
           "delete from $px$JOB_HISTORY_RESULT where JOB_HISTORY_RESULT_ID = ?",
           new Connection.DBType[]{Connection.DBType.LONG});

  /**
   * Built lazily in readLock because its SQL depends on the row-lock syntax of the current
   * database, then kept for all later calls.
   */
  private static StatementDefinition.ReadStmtDefinition sReadLockDef;

  /**
   * Writes the bean to the database after persisting changed parents and validating.
   * @return a newly created revision
   */
  private StatementDefinition.Revision persist(StatementDefinition.OptimisticStmtDefinition def, StatementDefinition.Revision rev)
          throws Database.DBException
  {
           // The parent is saved first so its primary key exists before validate checks for a
           // non-null job history id and before the key is bound.
           handleParents();

    validate();

    // Insert passes a null revision and update passes the bean's current one, so the optimistic
    // check can reject an update against a row changed since it was read.
    return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
  }

  @Override
  protected StatementDefinition.Revision persistInsert() throws Database.DBException
  {
    return persist(INSERT_DEF, null);
  }

  @Override
  protected StatementDefinition.Revision persistUpdate() throws Database.DBException
  {
    return persist(UPDATE_DEF, getRevision());
  }

  @Override
  protected void persistDelete(boolean cascadeDelete) throws Database.DBException
  {
    // Delete binds only the primary key, with the current revision given for the optimistic check.
    ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
  }


  /**
   * Locks this row in the database by primary key and revision.
   * @throws com.renvilia.jdk.db.Database.DBException thrown if the row with this primary key and revision cannot be locked
   */
  public void readLock() throws Database.DBException
  {
    if (sReadLockDef == null)
    {
      // Wraps this table's select in the database's row-lock form, filtered by both primary key
      // and revision number.
      sReadLockDef = new StatementDefinition.ReadStmtDefinition(ThreadContext.get().getDatabase()
          .getRowLockSQL("select JOB_HISTORY_RESULT.JOB_HISTORY_RESULT_ID, JOB_HISTORY_RESULT.JOB_HISTORY_ID, JOB_HISTORY_RESULT.NAME, JOB_HISTORY_RESULT.VALUE, JOB_HISTORY_RESULT.VALUE_TYPE, JOB_HISTORY_RESULT.REVISION ",
        " from $px$" + RAW_TABLE_NAME + " JOB_HISTORY_RESULT ",
        "where JOB_HISTORY_RESULT_ID = ? and REVISION = ?"), Connection.DBType.LONG, Connection.DBType.LONG);
    }

    List<JobHistoryResultBean> jobRows = getJobHistoryResultBeanRows(sReadLockDef,
        getPrimaryKeyId(), getRevision().getRevision());
    // No row means the row is gone or its revision moved on since this bean was read; the message
    // includes the SQL with its values filled in.
    if (jobRows.isEmpty())
    {
      throw new Database.NoRowsAffectedException(
          "Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(),
              getRevision().getRevision()));
    }
  }

  /**
   * Unfiltered query over the whole table, with no bind types; sorting is added only through
   * transformReadDef.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_JOB_HISTORY_RESULT = new StatementDefinition.ReadStmtDefinition("select JOB_HISTORY_RESULT.JOB_HISTORY_RESULT_ID, JOB_HISTORY_RESULT.JOB_HISTORY_ID, JOB_HISTORY_RESULT.NAME, JOB_HISTORY_RESULT.VALUE, JOB_HISTORY_RESULT.VALUE_TYPE, JOB_HISTORY_RESULT.REVISION  from $px$JOB_HISTORY_RESULT JOB_HISTORY_RESULT ", null, JobHistoryResultBean.RETURN_TYPES, JobHistoryResultBean.COLUMNS);
  /**
  * yields all JobHistoryResultBean persisted instances, using the specified sort
   * @return the resultant JobHistoryResultBean collection 
   */

  public static List<JobHistoryResultBean> getAllJobHistoryResultBeanRows(SortOption... sort)
          throws Database.DBException
  {
    return getJobHistoryResultBeanRows(transformReadDef(GET_JOB_HISTORY_RESULT, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
  }


  public static List<JobHistoryResultBean> getJobHistoryResultBeanRows(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars)
          throws Database.DBException
  {
    List<JobHistoryResultBean> retVal = new ArrayList<JobHistoryResultBean>();
    // Rows come back detached from the connection, so the mapping loop below runs no further
    // queries.
    List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
    for (Connection.Row row : rows)
    {
      retVal.add(transformReadRow(row));
    }
    return retVal;
  }

  /**
   * Gets and transforms a row from a read def
   *
   * @param stmt     a read statement definition
   * @param bindVars the bind variablesto use on the read statement definition
   * @return the single record, transformed
   * @throws com.renvilia.jdk.db.Database.DBException if thrown by called methods
   */
  public static JobHistoryResultBean getSingleJobHistoryResultBean(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars)
          throws Database.DBException
  {
    // Delegates the single-row rule to getSingleRow; whatever it returns is mapped directly with
    // transformReadRow.
    Connection.Row row = ThreadContext.get().getSingleRow(stmt, bindVars);

    return transformReadRow(row);
  }
  public static final JobHistoryResultBean transformReadRow(Connection.Row row)
  {
    JobHistoryResultBean jobHistoryResultBean = new JobHistoryResultBean();
    // The revision number is read from the row even though no setter exposes it as a column.
    jobHistoryResultBean.setPrimaryKeyId(row.getLong("JOB_HISTORY_RESULT_ID"));
    jobHistoryResultBean.setJobHistoryId(row.getLong("JOB_HISTORY_ID"));
    jobHistoryResultBean.setName(row.getString("NAME"));
    // VALUE is read as a string here even though RETURN_TYPES declares it a CLOB.
    jobHistoryResultBean.setValue(row.getString("VALUE"));
    jobHistoryResultBean.setValueType(row.getString("VALUE_TYPE"));
    jobHistoryResultBean.setRevision(new StatementDefinition.Revision(RAW_TABLE_NAME, row.getLong("REVISION")));

    // The setters above go through change tracking; clearing these collections and the changed
    // flag afterwards makes a freshly loaded bean start with no pending changes, so saving it
    // unmodified is not treated as an edit.
    jobHistoryResultBean.mAuditItems.clear();
    jobHistoryResultBean.mOldVals.clear();
    jobHistoryResultBean.mExplicitNullFields.clear();

    jobHistoryResultBean.mIsBeanChanged = false;

    return jobHistoryResultBean;
  }

  private static final StatementDefinition.ReadStmtDefinition GET_JOB_HISTORY_RESULT_BY_PK = new StatementDefinition.ReadStmtDefinition(
          SELECT_SQL + " where JOB_HISTORY_RESULT_ID = ?",
          new Connection.DBType[]{Connection.DBType.LONG},
          JobHistoryResultBean.RETURN_TYPES,
          JobHistoryResultBean.COLUMNS);

  public static JobHistoryResultBean getJobHistoryResultBeanByPrimaryKey(Long primaryKeyId)
          throws Database.DBException
  {
    // Loads by key through getSingleRow and maps the row; behaviour when no row matches is left to
    // getSingleRow.
    return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_HISTORY_RESULT_BY_PK, primaryKeyId));
  }

  public static JobHistoryResultBean getJobHistoryResultBeanByPrimaryKeyAndRevision(Long primaryKeyId, StatementDefinition.Revision revision)
          throws Database.DBException
  {
    JobHistoryResultBean jobHistoryResultBean = getJobHistoryResultBeanByPrimaryKey(primaryKeyId);

    // The bean is loaded first and its revision checked afterwards, so a stale revision surfaces
    // from verifyRevision after the read has run.
    jobHistoryResultBean.verifyRevision(revision);

    return jobHistoryResultBean;
  }
/**
 * Same filter as GET_JOB_HISTORY_RESULT_ROWS_BY_JOB_HISTORY_ID, but built from SELECT_SQL; this
 * one is used by the id-based lookup and the other by the bean-based one.
 */
private static final StatementDefinition.ReadStmtDefinition GET_JOB_HISTORY_RESULT_BY_JOB_HISTORY_ID = new StatementDefinition.ReadStmtDefinition(SELECT_SQL + " where JOB_HISTORY_ID = ? " , new Connection.DBType[] {Connection.DBType.LONG}, JobHistoryResultBean.RETURN_TYPES, JobHistoryResultBean.COLUMNS);
/**
 * yields all JobHistoryResultBean rows in the database for a given JobHistoryId
 * @param jobHistoryId - the JobHistoryId value
 * @return The collection of JobHistoryResultBean rows matching the specified JobHistoryId value
 */

              public static List<JobHistoryResultBean> getJobHistoryResultBeanRowsByJobHistoryId(Long jobHistoryId, SortOption... sort) throws Database.DBException {
                // Takes the raw id directly, so unlike the bean-based lookup it needs no loaded
                // parent.
                return getJobHistoryResultBeanRows(transformReadDef(GET_JOB_HISTORY_RESULT_BY_JOB_HISTORY_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobHistoryId);
                  }
  
  protected void handleParents() throws Database.DBException
  {
         // An unchanged parent is not saved again; only a parent with pending changes is persisted
         // here.
         if (mJobHistoryBeanByJobHistoryId != null && mJobHistoryBeanByJobHistoryId.isBeanChanged())
    {
      // Also copies the key into the raw id, while the parent stays set and getJobHistoryId keeps
      // reading from it.
      mJobHistoryBeanByJobHistoryId.persist();
      // bean was persisted and the pk was set so we set the fk here
      mJobHistoryId = mJobHistoryBeanByJobHistoryId.getPrimaryKeyId();
    }
        }

  /**
   * Note: validations do not take into account the parent bean's current members.
   *
   * @throws com.renvilia.jdk.db.Database.CollectionException
   *          thrown if this object is not ready to save to the database because of one or both of the following:
   *         <ol start="1">
   *           <li>A NOT NULL field doesn't have a value
   *           <li>A field exceeds its length
   *         </ol>
   */
  @Override
  public void validate() throws Database.CollectionException
  {
    // Every rule is checked before anything is thrown, so one CollectionException lists all
    // problems; a bean with a null name and a 300-character value type yields two entries.
    List<Exception> exceptions = new ArrayList<Exception>();

    // Through getJobHistoryId this sees the parent's key when a parent is set, so an unsaved
    // parent with no key fails here unless handleParents has already saved it.
    if(getJobHistoryId() == null){
      exceptions.add(new Database.DBException("JobHistoryId does not allow nulls."));
    }
    if(getJobHistoryId() != null && getJobHistoryId().toString().length() > Columns.JOB_HISTORY_ID.getSize()){
      exceptions.add(new Database.DBException("Length of " + getJobHistoryId().toString().length() + " on JobHistoryId is greater than the allowed scale of " + Columns.JOB_HISTORY_ID.getSize() + "."));
    }
    if(getName() == null){
      exceptions.add(new Database.DBException("Name does not allow nulls."));
    }
    if(getName() != null && getName().length() > Columns.NAME.getSize()){
      exceptions.add(new Database.DBException("Length of " + getName().length() + " on Name is greater than the allowed length of " + Columns.NAME.getSize() + "."));
    }
    // VALUE has only a length check, so it is the one column that may be null.
    if(getValue() != null && getValue().length() > Columns.VALUE.getSize()){
      exceptions.add(new Database.DBException("Length of " + getValue().length() + " on Value is greater than the allowed length of " + Columns.VALUE.getSize() + "."));
    }
    if(getValueType() == null){
      exceptions.add(new Database.DBException("ValueType does not allow nulls."));
    }
    if(getValueType() != null && getValueType().length() > Columns.VALUE_TYPE.getSize()){
      exceptions.add(new Database.DBException("Length of " + getValueType().length() + " on ValueType is greater than the allowed length of " + Columns.VALUE_TYPE.getSize() + "."));
    }

    if(!exceptions.isEmpty())
    {
      throw new Database.CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
    }
  }

  private Object[] getBindVariables() throws Database.DBException
  {
    // Holds the four non-key columns in the order both the insert and the update SQL list them.
    List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[]{getJobHistoryId(),
        getName(),
        getValue(),
        getValueType()});

    // A bean with no key is treated as new: it takes the next sequence value, keeps it, and puts
    // it first to match INSERT_DEF; otherwise the key goes last to match UPDATE_DEF's where
    // clause.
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

  @Override
  protected boolean memberEquals(JobHistoryResultBean jobHistoryResultBean)
  {
                      // Compares the primary key and the four column values through
                      // LangUtil.objsEquals; the revision is not compared, and the job history id
                      // is compared as returned by getJobHistoryId.
                      return 
        LangUtil.objsEquals(this.getPrimaryKeyId(), jobHistoryResultBean.getPrimaryKeyId())
                      && 
        LangUtil.objsEquals(this.getJobHistoryId(), jobHistoryResultBean.getJobHistoryId())
                      && 
        LangUtil.objsEquals(this.getName(), jobHistoryResultBean.getName())
                      && 
        LangUtil.objsEquals(this.getValue(), jobHistoryResultBean.getValue())
                      && 
        LangUtil.objsEquals(this.getValueType(), jobHistoryResultBean.getValueType())
                    ;
  }

  @Override
  public Map<String, Object> toMap(boolean includeChildren) throws Database.DBException
  {
    // LinkedHashMap keeps the entries in insertion order: type marker, key, revision, then the
    // columns.
    Map<String, Object> retVal = new LinkedHashMap<String, Object>();
    // The type marker is a fixed string and does not change with the bean's runtime class.
    retVal.put("com.renvilia.bean.type", "com.renvilia.ops.JobHistoryResultBean");
    retVal.put("JobHistoryResultBean.PrimaryKeyId", getPrimaryKeyId());
    retVal.put("JobHistoryResultBean.Revision", getRevision());
    
          // The job history id comes from getJobHistoryId, so a set parent's key is what appears
          // here.
          retVal.put("JobHistoryResultBean.JobHistoryId", getJobHistoryId());
          retVal.put("JobHistoryResultBean.Name", getName());
          retVal.put("JobHistoryResultBean.Value", getValue());
          retVal.put("JobHistoryResultBean.ValueType", getValueType());
          return retVal;
}



}
