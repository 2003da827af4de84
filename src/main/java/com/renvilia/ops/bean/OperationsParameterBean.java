/*
 * Maps rows of the OPERATIONS_PARAMETER table to beans and back, each bean being one named,
 * categorized parameter with a text value. Reads go through fixed select definitions whose result
 * rows are turned into beans by transformReadRow. Writes go through the inherited persist hooks,
 * which validate the bean, build bind variables and run an optimistic insert, update or delete
 * checked against the bean's revision. The Columns enum supplies column names, sizes and sort
 * options to callers. readLock re-reads the row under a database row lock to confirm it still has
 * the same revision.
 */
package com.renvilia.ops.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractBean.ColumnMethod;
import com.renvilia.jdk.bean.AbstractBean.TableName;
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
 * This class is used to store persistent Operations Parameters
 */
@TableName("OPERATIONS_PARAMETER")
public class OperationsParameterBean extends AbstractBean<OperationsParameterBean>
{
   /**
    * The raw name is used for sequences, revisions and messages, while every SQL text below uses
    * the tokenized form.
    */
   public static final String RAW_TABLE_NAME = "OPERATIONS_PARAMETER";
   public static final String TOKENIZED_TABLE_NAME = "$px$" + RAW_TABLE_NAME;
   
   /**
    * Column sizes match the length limits enforced in validate; a null size marks the boolean and
    * datetime columns, which have no length check.
    */
   public enum Columns
   {
      CATEGORY(100), 
      DESCRIPTION(500), 
      EDITABLE(null), 
      NAME(255), 
      OPERATIONS_PARAMETER_ID(10), 
      TYPE(100), 
      UPDATE_TIME(null), 
      VALUE(16777215);
      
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
       * The four sort builders differ only in direction and case sensitivity, and each passes this
       * column's enum name as the sort column.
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
    * The constructor is private, so the only way to get a SortOption is through the builders on
    * Columns, which keeps every sort restricted to a real column.
    */
   public static class SortOption extends AbstractSort
   {
      private SortOption(Columns column, Direction direction, boolean caseInsensitive)
      {
         super(column.name(), direction, caseInsensitive);
      }
   }
   
   @ColumnMethod
   public String getCategory()
   {
      return mCategory;
   }
   
   @ColumnMethod
   public String getDescription()
   {
      return mDescription;
   }
   
   @ColumnMethod
   public Boolean getEditable()
   {
      return mEditable;
   }
   
   @ColumnMethod
   public String getName()
   {
      return mName;
   }
   
   @ColumnMethod
   public String getType()
   {
      return mType;
   }
   
   @ColumnMethod
   public DateTime getUpdateTime()
   {
      return mUpdateTime;
   }
   
   @ColumnMethod
   public String getValue()
   {
      return mValue;
   }
   
   @ColumnMethod
   public void setCategory(String category)
   {
      // The old value is passed before the field is overwritten, so the inherited change handling
      // sees both old and new values; the same order holds in every setter below.
      handleNullAndMemberChange(Columns.CATEGORY.name(), mCategory, category, false);
      mCategory = category;
   }
   
   @ColumnMethod
   public void setDescription(String description)
   {
      handleNullAndMemberChange(Columns.DESCRIPTION.name(), mDescription, description, false);
      mDescription = description;
   }
   
   @ColumnMethod
   public void setEditable(Boolean editable)
   {
      handleNullAndMemberChange(Columns.EDITABLE.name(), mEditable, editable, false);
      mEditable = editable;
   }
   
   @ColumnMethod
   public void setName(String name)
   {
      handleNullAndMemberChange(Columns.NAME.name(), mName, name, false);
      mName = name;
   }
   
   @ColumnMethod
   public void setType(String type)
   {
      handleNullAndMemberChange(Columns.TYPE.name(), mType, type, false);
      mType = type;
   }
   
   @ColumnMethod
   public void setUpdateTime(DateTime updateTime)
   {
      handleNullAndMemberChange(Columns.UPDATE_TIME.name(), mUpdateTime, updateTime, false);
      mUpdateTime = updateTime;
   }
   
   @ColumnMethod
   public void setValue(String value)
   {
      handleNullAndMemberChange(Columns.VALUE.name(), mValue, value, false);
      mValue = value;
   }
   
   private String mCategory;
   private String mDescription;
   private Boolean mEditable;
   private String mName;
   private String mType;
   private DateTime mUpdateTime;
   private String mValue;
   
   /**
    * The column order here must stay in step with RETURN_TYPES and COLUMNS, which are matched to
    * it by position across all nine entries, revision last.
    */
   public static final String SELECT = 
   "select " +
   "OPERATIONS_PARAMETER.OPERATIONS_PARAMETER_ID, " +
   "OPERATIONS_PARAMETER.CATEGORY, " +
   "OPERATIONS_PARAMETER.DESCRIPTION, " +
   "OPERATIONS_PARAMETER.EDITABLE, " +
   "OPERATIONS_PARAMETER.NAME, " +
   "OPERATIONS_PARAMETER.TYPE, " +
   "OPERATIONS_PARAMETER.UPDATE_TIME, " +
   "OPERATIONS_PARAMETER.VALUE, " +
   "OPERATIONS_PARAMETER.REVISION ";
   
   public static final String FROM = " from " + TOKENIZED_TABLE_NAME + " OPERATIONS_PARAMETER ";
   public static final String SELECT_SQL = SELECT + FROM;
   
   /**
    * VALUE is read as a CLOB to match its large size, although transformReadRow still fetches it
    * as a string.
    */
   public static final DBType[] RETURN_TYPES = new DBType[] {DBType.LONG, DBType.STRING, DBType.STRING, DBType.BOOLEAN, DBType.STRING, DBType.STRING, DBType.DATETIME, DBType.CLOB, DBType.LONG};
   public static final List<String> COLUMNS = Arrays.asList("OPERATIONS_PARAMETER_ID", "CATEGORY", "DESCRIPTION", "EDITABLE", "NAME", "TYPE", "UPDATE_TIME", "VALUE", "REVISION");
   
   /**
    * The insert binds the primary key first, followed by the seven data columns in the order
    * getBindVariables builds them.
    */
   private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
      "insert into " + TOKENIZED_TABLE_NAME + "(OPERATIONS_PARAMETER_ID, CATEGORY, DESCRIPTION, EDITABLE, NAME, TYPE, UPDATE_TIME, VALUE) values (?, ?, ?, ?, ?, ?, ?, ?)", 
      new DBType[]{DBType.LONG, DBType.STRING, DBType.STRING, DBType.BOOLEAN, DBType.STRING, DBType.STRING, DBType.DATETIME, DBType.CLOB});
   /**
    * The update binds the seven data columns first and the primary key last, which is why
    * getBindVariables appends the key for an existing row.
    */
   private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
      "update " + TOKENIZED_TABLE_NAME + " set CATEGORY = ?, DESCRIPTION = ?, EDITABLE = ?, NAME = ?, TYPE = ?, UPDATE_TIME = ?, VALUE = ? where OPERATIONS_PARAMETER_ID = ?", 
      new DBType[]{DBType.STRING, DBType.STRING, DBType.BOOLEAN, DBType.STRING, DBType.STRING, DBType.DATETIME, DBType.CLOB, DBType.LONG});
   private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
      "delete from " + TOKENIZED_TABLE_NAME + " where OPERATIONS_PARAMETER_ID = ?", 
      new DBType[]{DBType.LONG});
   
   /**
    * Validation runs before getBindVariables, so a bean that fails validation does not draw a new
    * sequence value or get a primary key assigned.
    */
   private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException
   {
      validate();
      return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
   }
   
   @Override
   protected Revision persistInsert() throws DBException
   {
      // A null revision is passed because a new row has no revision to check against yet.
      return persist(INSERT_DEF, null);
   }
   
   @Override
   protected Revision persistUpdate() throws DBException
   {
      return persist(UPDATE_DEF, getRevision());
   }
   
   @Override
   protected void persistDelete(boolean cascadeDelete) throws DBException
   {
      // Delete skips validation and binds only the primary key; the revision is still passed so
      // the optimistic check applies. The cascade flag is not used here.
      ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
   }
   
   /**
    * Built lazily on first use, because the row-lock SQL comes from the current database and is
    * not known when the class loads.
    */
   private static ReadStmtDefinition sReadLockDef;
   
   public void readLock() throws DBException
   {
      if (sReadLockDef == null)
      {
         // Both bind variables are longs: the primary key and the numeric revision.
         sReadLockDef = new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where OPERATIONS_PARAMETER_ID = ? and REVISION = ?"), DBType.LONG, DBType.LONG);
      }
      
      List<OperationsParameterBean> jobRows = getOperationsParameterBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
      
      // No row back means the row was deleted or its revision changed since this bean was read, so
      // the lock fails with the SQL shown with its binds filled in.
      if (jobRows.isEmpty())
      {
         throw new NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
      }
   }
   
   /**
    * Passes null for the bind types because the statement has no where clause.
    */
   private static final ReadStmtDefinition GET_OPERATIONS_PARAMETER = new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);
   
   public static List<OperationsParameterBean> getAllOperationsParameterBeanRows(SortOption... sort) throws DBException
   {
      // The sort options are applied through transformReadDef with the current database, so one
      // base statement serves every sort order.
      return getOperationsParameterBeanRows(transformReadDef(GET_OPERATIONS_PARAMETER, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
   }
   
   /**
    * Reads every result row into memory before building beans; an empty result gives an empty
    * list.
    */
   public static List<OperationsParameterBean> getOperationsParameterBeanRows(ReadStmtDefinition stmt, Object... bindVars) throws DBException
   {
      List<OperationsParameterBean> retVal = new ArrayList<OperationsParameterBean>();
      
      List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
      for (Row row : rows)
      {
         retVal.add(transformReadRow(row));
      }
      
      return retVal;
   }
   
   public static OperationsParameterBean getSingleOperationsParameterBean(ReadStmtDefinition stmt, Object... bindVars) throws DBException
   {
      Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
      return transformReadRow(row);
   }
   
   /**
    * Builds a bean through its public setters, then resets the inherited change-tracking
    * collections and the changed flag. Without that reset, a bean freshly read from the database
    * would look as though every column had been edited.
    */
   public static final OperationsParameterBean transformReadRow(Row row)
   {
      OperationsParameterBean operationsParameterBean = new OperationsParameterBean();
      operationsParameterBean.setPrimaryKeyId(row.getLong("OPERATIONS_PARAMETER_ID"));
      operationsParameterBean.setCategory(row.getString("CATEGORY"));
      operationsParameterBean.setDescription(row.getString("DESCRIPTION"));
      operationsParameterBean.setEditable(row.getBoolean("EDITABLE"));
      operationsParameterBean.setName(row.getString("NAME"));
      operationsParameterBean.setType(row.getString("TYPE"));
      operationsParameterBean.setUpdateTime(row.getDateTime("UPDATE_TIME"));
      operationsParameterBean.setValue(row.getString("VALUE"));
      // The revision is tagged with the raw table name, matching the statement definitions that
      // use the same name.
      operationsParameterBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
      operationsParameterBean.mAuditItems.clear();
      operationsParameterBean.mOldVals.clear();
      operationsParameterBean.mExplicitNullFields.clear();
      operationsParameterBean.mIsBeanChanged = false;
      return operationsParameterBean;
   }
   
   private static final ReadStmtDefinition GET_OPERATIONS_PARAMETER_BY_PK = new ReadStmtDefinition(SELECT_SQL + " where OPERATIONS_PARAMETER_ID = ?", new DBType[]{DBType.LONG}, RETURN_TYPES, COLUMNS);
   
   public static OperationsParameterBean getOperationsParameterBeanByPrimaryKey(Long primaryKeyId) throws DBException
   {
      return transformReadRow(ThreadContext.get().getSingleRow(GET_OPERATIONS_PARAMETER_BY_PK, primaryKeyId));
   }
   
   /**
    * The bean is loaded by key first and then checked against the caller's revision by
    * verifyRevision, which throws if they differ.
    */
   public static OperationsParameterBean getOperationsParameterBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException
   {
      OperationsParameterBean operationsParameterBean = OperationsParameterBean.getOperationsParameterBeanByPrimaryKey(primaryKeyId);
      operationsParameterBean.verifyRevision(revision);
      return operationsParameterBean;
   }
   
   /**
    * Name is not a key in these statements, so the lookup returns a list; an unknown name gives an
    * empty list.
    */
   private static final ReadStmtDefinition GET_OPERATIONS_PARAMETER_BY_NAME = new ReadStmtDefinition(SELECT_SQL + " where NAME = ? ", new DBType[]{DBType.STRING}, RETURN_TYPES, COLUMNS);
   
   public static List<OperationsParameterBean> getOperationsParameterBeanRowsByName(String name, SortOption... sort) throws DBException
   {
      return getOperationsParameterBeanRows(transformReadDef(GET_OPERATIONS_PARAMETER_BY_NAME, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), name);
   }
   
   private static final ReadStmtDefinition GET_OPERATIONS_PARAMETER_BY_CATEGORY = new ReadStmtDefinition(SELECT_SQL + " where CATEGORY = ? ", new DBType[]{DBType.STRING}, RETURN_TYPES, COLUMNS);
   
   public static List<OperationsParameterBean> getOperationsParameterBeanRowsByCategory(String category, SortOption... sort) throws DBException
   {
      return getOperationsParameterBeanRows(transformReadDef(GET_OPERATIONS_PARAMETER_BY_CATEGORY, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), category);
   }
   
   /**
    * Collects every failure before throwing, so one call reports all problems at once. For
    * example, a 101-character category together with a null value yields two exceptions in one
    * CollectionException. A null category adds only the null error, because the length check is
    * skipped when the value is null.
    */
   @Override
   public void validate() throws CollectionException
   {
      List<Exception> exceptions = new ArrayList<Exception>();
      
      if (getCategory() == null)
      {
         exceptions.add(new DBException("Category does not allow nulls."));
      }
      
      if (getCategory() != null && getCategory().length() > 100)
      {
         exceptions.add(new DBException("Length of " + getCategory().length() + " on Category is greater than the allowed length of 100."));
      }
      
      // Description and Type may be null; only their lengths are checked.
      if (getDescription() != null && getDescription().length() > 500)
      {
         exceptions.add(new DBException("Length of " + getDescription().length() + " on Description is greater than the allowed length of 500."));
      }
      
      if (getEditable() == null)
      {
         exceptions.add(new DBException("Editable does not allow nulls."));
      }
      
      if (getName() == null)
      {
         exceptions.add(new DBException("Name does not allow nulls."));
      }
      
      if (getName() != null && getName().length() > 255)
      {
         exceptions.add(new DBException("Length of " + getName().length() + " on Name is greater than the allowed length of 255."));
      }
      
      if (getType() != null && getType().length() > 100)
      {
         exceptions.add(new DBException("Length of " + getType().length() + " on Type is greater than the allowed length of 100."));
      }
      
      if (getUpdateTime() == null)
      {
         exceptions.add(new DBException("UpdateTime does not allow nulls."));
      }
      
      if (getValue() == null)
      {
         exceptions.add(new DBException("Value does not allow nulls."));
      }
      
      if (getValue() != null && getValue().length() > 16777215)
      {
         exceptions.add(new DBException("Length of " + getValue().length() + " on Value is greater than the allowed length of 16777215."));
      }
      
      if (!exceptions.isEmpty())
      {
         throw new CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
      }
   }
   
   /**
    * For a bean without a primary key, a new id is drawn from the sequence for the table and
    * placed first, matching the insert order. Otherwise the existing id goes last, matching the
    * update's where clause. Calling this on a new bean therefore changes the bean by setting its
    * key.
    */
   private Object[] getBindVariables() throws DBException
   {
      // A modifiable list is needed because the key is then inserted at index 0 or appended.
      List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[]{getCategory(), getDescription(), getEditable(), getName(), getType(), getUpdateTime(), getValue()});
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
    * Compares the primary key and the seven data columns with null-tolerant equality; the revision
    * is not part of the comparison.
    */
   @Override
   protected boolean memberEquals(OperationsParameterBean operationsParameterBean)
   {
      return LangUtil.objsEquals(getPrimaryKeyId(), operationsParameterBean.getPrimaryKeyId()) &&
             LangUtil.objsEquals(getCategory(), operationsParameterBean.getCategory()) &&
             LangUtil.objsEquals(getDescription(), operationsParameterBean.getDescription()) &&
             LangUtil.objsEquals(getEditable(), operationsParameterBean.getEditable()) &&
             LangUtil.objsEquals(getName(), operationsParameterBean.getName()) &&
             LangUtil.objsEquals(getType(), operationsParameterBean.getType()) &&
             LangUtil.objsEquals(getUpdateTime(), operationsParameterBean.getUpdateTime()) &&
             LangUtil.objsEquals(getValue(), operationsParameterBean.getValue());
   }
   
   /**
    * The children flag has no effect because this bean has no child beans to include. A
    * LinkedHashMap keeps the entries in the order they are inserted: type marker first, then key
    * and revision, then the data columns.
    */
   @Override
   public Map<String, Object> toMap(boolean includeChildren) throws DBException
   {
      Map<String, Object> retVal = new LinkedHashMap<String, Object>();
      retVal.put("com.renvilia.bean.type", "com.renvilia.ops.OperationsParameterBean");
      
      retVal.put("OperationsParameterBean.PrimaryKeyId", getPrimaryKeyId());
      retVal.put("OperationsParameterBean.Revision", getRevision());
      
      retVal.put("OperationsParameterBean.Category", getCategory());
      retVal.put("OperationsParameterBean.Description", getDescription());
      retVal.put("OperationsParameterBean.Editable", getEditable());
      retVal.put("OperationsParameterBean.Name", getName());
      retVal.put("OperationsParameterBean.Type", getType());
      retVal.put("OperationsParameterBean.UpdateTime", getUpdateTime());
      retVal.put("OperationsParameterBean.Value", getValue());
      
      return retVal;
   }
}
