/*
 * Maps rows of the ATTACHMENT table to a bean holding an added date, a confirmed flag, binary
 * content, a content type, a name and an owner id. Reads run the SELECT_SQL-based statement
 * definitions through ThreadContext, and transformReadRow turns each returned row into a bean with
 * change tracking reset. Writes go through persistInsert, persistUpdate and persistDelete, which
 * execute optimistic DML against the bean's current revision. Insert and update first call
 * validate, then getBindVariables, whose value order must match the column lists in INSERT_DEF and
 * UPDATE_DEF. Setters report each change through handleNullAndMemberChange before assigning, and
 * readLock lazily builds one shared row-lock statement.
 */
package com.renvilia.suite.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Direction;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@AbstractBean.TableName(AttachmentBean.RAW_TABLE_NAME)
public class AttachmentBean extends AbstractBean<AttachmentBean>
{
   /**
    * The raw name is the key for sequence allocation, revision objects, sort transformation and
    * error messages. The tokenized form carries the same $px$ token that prefixes the table in
    * every SQL string below.
    */
   public static final String RAW_TABLE_NAME = "ATTACHMENT";
   public static final String TOKENIZED_TABLE_NAME = "$px$ATTACHMENT";
   // Member Variables  
   private DateTime mAddedDate;
   /**
    * Fields are boxed or reference types, so null can mean unset. validate rejects null for every
    * field here except content and owner id.
    */
   private Boolean mConfirmed;
   private byte[] mContent;
   private String mContentType;
   private String mName;
   private Long mOwnerId;
   // Start: Constants used in generated queries
   public static final String SELECT =
      "select " +
      "ATTACHMENT.ATTACHMENT_ID, " +
      "ATTACHMENT.ADDED_DATE, " +
      "ATTACHMENT.CONFIRMED, " +
      "ATTACHMENT.CONTENT, " +
      "ATTACHMENT.CONTENT_TYPE, " +
      "ATTACHMENT.NAME, " +
      "ATTACHMENT.OWNER_ID, " +
      "ATTACHMENT.REVISION "
   ;
   public static final String FROM = " from $px$ATTACHMENT ATTACHMENT ";
   public static final String SELECT_SQL = SELECT + FROM;
   // End: Constants used in generated queries
   
   public static enum Columns
   {
      /**
       * Sizes mirror the length limits in validate, such as 100 for CONTENT_TYPE and 500 for NAME.
       * Null marks columns without a length.
       */
      ADDED_DATE(null),
      ATTACHMENT_ID(10),
      CONFIRMED(null),
      CONTENT(2147483647),
      CONTENT_TYPE(100),
      NAME(500),
      OWNER_ID(10)
      ;
      
      private Integer mSize;
      public Integer getSize() { return mSize; }
      private Columns(Integer size) { mSize = size; }
      /**
       * Each method returns a sort on this column's enum name. The CI variants pass true for
       * case-insensitive ordering.
       */
      public SortOption asc() { return new SortOption(this, Direction.ASC, false); }
      public SortOption desc() { return new SortOption(this, Direction.DESC, false); }
      public SortOption ascCI() { return new SortOption(this, Direction.ASC, true); }
      public SortOption descCI() { return new SortOption(this, Direction.DESC, true); }
   }
   
   public static class SortOption extends AbstractSort
   {
      /**
       * The constructor is private, so sort options can only be created through the Columns
       * methods, which keeps the column names limited to real columns.
       */
      private SortOption(Columns col, Direction dir, boolean caseInsensitive) { super(col.name(), dir, caseInsensitive); }
   }
   
   // Start: Getters
   @AbstractBean.ColumnMethod
   public DateTime getAddedDate() { return mAddedDate; }
   
   @AbstractBean.ColumnMethod
   public Boolean getConfirmed() { return mConfirmed; }
   
   @AbstractBean.ColumnMethod
   public byte[] getContent() { return mContent; }
   
   @AbstractBean.ColumnMethod
   public String getContentType() { return mContentType; }
   
   @AbstractBean.ColumnMethod
   public String getName() { return mName; }
   
   @AbstractBean.ColumnMethod
   public Long getOwnerId() { return mOwnerId; }
   // End: Getters
   
   // Start: Setters
   @AbstractBean.ColumnMethod
   public void setAddedDate(DateTime val)
   {
      // The old value is read before the assignment below. Swapping the two lines would pass the
      // new value as the old one and no change would be recorded.
      handleNullAndMemberChange(Columns.ADDED_DATE.name(), mAddedDate, val, false);
      mAddedDate = val;
   }
   
   @AbstractBean.ColumnMethod
   public void setConfirmed(Boolean val)
   {
      handleNullAndMemberChange(Columns.CONFIRMED.name(), mConfirmed, val, false);
      mConfirmed = val;
   }
   
   @AbstractBean.ColumnMethod
   public void setContent(byte[] val)
   {
      handleNullAndMemberChange(Columns.CONTENT.name(), mContent, val, false);
      mContent = val;
   }
   
   @AbstractBean.ColumnMethod
   public void setContentType(String val)
   {
      handleNullAndMemberChange(Columns.CONTENT_TYPE.name(), mContentType, val, false);
      mContentType = val;
   }
   
   @AbstractBean.ColumnMethod
   public void setName(String val)
   {
      handleNullAndMemberChange(Columns.NAME.name(), mName, val, false);
      mName = val;
   }
   
   @AbstractBean.ColumnMethod
   public void setOwnerId(Long val)
   {
      handleNullAndMemberChange(Columns.OWNER_ID.name(), mOwnerId, val, false);
      mOwnerId = val;
   }
   // End: Setters
   
   public static final Connection.DBType[] RETURN_TYPES = { Connection.DBType.LONG, Connection.DBType.DATETIME, Connection.DBType.BOOLEAN, Connection.DBType.BINARY, Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.LONG, Connection.DBType.LONG };
   /**
    * Eight names in the same order as SELECT and RETURN_TYPES: ATTACHMENT_ID comes first, the six
    * fields follow, and REVISION comes last.
    */
   public static final List<String> COLUMNS = Arrays.asList("ATTACHMENT_ID", "ADDED_DATE", "CONFIRMED", "CONTENT", "CONTENT_TYPE", "NAME", "OWNER_ID", "REVISION");
   /**
    * The primary key binds first, matching getBindVariables when it allocates a new id and inserts
    * it at index 0.
    */
   private static final StatementDefinition.OptimisticStmtDefinition INSERT_DEF = new StatementDefinition.OptimisticStmtDefinition("ATTACHMENT", "insert into $px$ATTACHMENT(ATTACHMENT_ID, ADDED_DATE, CONFIRMED, CONTENT, CONTENT_TYPE, NAME, OWNER_ID) values (?, ?, ?, ?, ?, ?, ?)", new Connection.DBType[] { Connection.DBType.LONG, Connection.DBType.DATETIME, Connection.DBType.BOOLEAN, Connection.DBType.BINARY, Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.LONG });
   /**
    * The primary key binds last for the where clause, matching getBindVariables when it appends an
    * existing id.
    */
   private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DEF = new StatementDefinition.OptimisticStmtDefinition("ATTACHMENT", "update $px$ATTACHMENT set ADDED_DATE = ?, CONFIRMED = ?, CONTENT = ?, CONTENT_TYPE = ?, NAME = ?, OWNER_ID = ? where ATTACHMENT_ID = ?", new Connection.DBType[] { Connection.DBType.DATETIME, Connection.DBType.BOOLEAN, Connection.DBType.BINARY, Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.LONG, Connection.DBType.LONG });
   private static final StatementDefinition.OptimisticStmtDefinition DELETE_DEF = new StatementDefinition.OptimisticStmtDefinition("ATTACHMENT", "delete from $px$ATTACHMENT where ATTACHMENT_ID = ?", new Connection.DBType[] { Connection.DBType.LONG });
   /**
    * This field is not final because the lock SQL depends on the active database. readLock builds
    * it on first use and every instance shares it.
    */
   private static StatementDefinition.ReadStmtDefinition sReadLockDef;
   
   // Start: Persistence 
   private StatementDefinition.Revision persist(StatementDefinition.OptimisticStmtDefinition def, StatementDefinition.Revision rev) throws Database.DBException
   {
      // Validation runs before getBindVariables, so a bean with a null name throws a
      // CollectionException before any sequence value is taken.
      validate();
      return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
   }
   
   @Override
   protected StatementDefinition.Revision persistInsert() throws Database.DBException { return persist(INSERT_DEF, null); }
   
   @Override
   protected StatementDefinition.Revision persistUpdate() throws Database.DBException { return persist(UPDATE_DEF, getRevision()); }
   
   @Override
   protected void persistDelete(boolean cascadeDelete) throws Database.DBException { ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId()); }
   
   // Check data integrity by reading the latest data and see if we can acquire a lock on it
   public void readLock() throws Database.DBException
   {
      // The where clause filters on both id and revision and binds two LONG values, in the same
      // order as the call below.
      if (sReadLockDef == null) sReadLockDef = new StatementDefinition.ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where ATTACHMENT_ID = ? and REVISION = ?"), Connection.DBType.LONG, Connection.DBType.LONG);
      List<AttachmentBean> jobRows = getAttachmentBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
      // An empty result means no row matched this id together with this revision. The message
      // includes the SQL with its values substituted, for diagnosis.
      if (jobRows.isEmpty()) throw new Database.NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
   }
   // End: Persistence
   
   // Start: Retrieval from DB
   private static final StatementDefinition.ReadStmtDefinition GET_ATTACHMENT = new StatementDefinition.ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);
   /**
    * The base statement is reshaped with the given sort options for this table before it runs.
    */
   public static List<AttachmentBean> getAllAttachmentBeanRows(SortOption... sort) throws Database.DBException { return getAttachmentBeanRows(transformReadDef(GET_ATTACHMENT, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort)); }
   
   public static List<AttachmentBean> getAttachmentBeanRows(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws Database.DBException
   {
      List<AttachmentBean> retVal = new ArrayList<AttachmentBean>();
      // Every row is fetched into a list first, and each row is then converted independently.
      List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
      for (Connection.Row row : rows)
      {
         retVal.add(transformReadRow(row));
      }
      return retVal;
   }
   
   public static AttachmentBean getSingleAttachmentBean(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws Database.DBException
   {
      // The single row is handed straight to transformReadRow, so whatever getSingleRow returns
      // for zero or several rows decides the outcome.
      Connection.Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
      return transformReadRow(row);
   }
   
   /**
    * The bean is filled through its public setters, which record every column as a change, so
    * tracking is cleared at the end.
    */
   public final static AttachmentBean transformReadRow(Connection.Row row)
   {
      AttachmentBean attachmentBean = new AttachmentBean();
      attachmentBean.setPrimaryKeyId(row.getLong("ATTACHMENT_ID"));
      attachmentBean.setAddedDate(row.getDateTime("ADDED_DATE"));
      attachmentBean.setConfirmed(row.getBoolean("CONFIRMED"));
      attachmentBean.setContent(row.getBytes("CONTENT"));
      attachmentBean.setContentType(row.getString("CONTENT_TYPE"));
      attachmentBean.setName(row.getString("NAME"));
      attachmentBean.setOwnerId(row.getLong("OWNER_ID"));
      attachmentBean.setRevision(new StatementDefinition.Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
      // Clearing audit items, old values and explicit nulls, and resetting the changed flag, makes
      // a freshly loaded bean look untouched. Without this, loading would count as editing every
      // column.
      attachmentBean.mAuditItems.clear();
      attachmentBean.mOldVals.clear();
      attachmentBean.mExplicitNullFields.clear();
      attachmentBean.mIsBeanChanged = false;
      return attachmentBean;
   }
   
   private static final StatementDefinition.ReadStmtDefinition GET_ATTACHMENT_BY_PK = new StatementDefinition.ReadStmtDefinition(SELECT_SQL + " where ATTACHMENT_ID = ?", new Connection.DBType[] { Connection.DBType.LONG }, RETURN_TYPES, COLUMNS);
   /**
    * The bean is loaded by id alone and its revision is taken from the row.
    */
   public static AttachmentBean getAttachmentBeanByPrimaryKey(Long primaryKeyId) throws Database.DBException { return transformReadRow(ThreadContext.get().getSingleRow(GET_ATTACHMENT_BY_PK, primaryKeyId)); }
   public static AttachmentBean getAttachmentBeanByPrimaryKeyAndRevision(Long primaryKeyId, StatementDefinition.Revision revision) throws Database.DBException
   {
      AttachmentBean attachmentBean = getAttachmentBeanByPrimaryKey(primaryKeyId);
      // The revision loaded from the row is checked against the caller's expected revision after
      // the fetch.
      attachmentBean.verifyRevision(revision);
      return attachmentBean;
   }
   // End: Retrieval from DB
   
   @Override
   public void validate() throws Database.CollectionException
   {
      // All failures are gathered rather than stopping at the first. For example, a null AddedDate
      // together with a 501-character name produces two entries in one CollectionException.
      List<Exception> exceptions = new ArrayList<Exception>();
      if (getAddedDate() == null) exceptions.add(new Database.DBException("AddedDate does not allow nulls."));
      if (getConfirmed() == null) exceptions.add(new Database.DBException("Confirmed does not allow nulls."));
      if (getContent() != null && getContent().length > 2147483647) exceptions.add(new Database.DBException("Length of " + getContent().length + " on Content is greater than the allowed length of 2147483647."));
      if (getContentType() == null) exceptions.add(new Database.DBException("ContentType does not allow nulls."));
      // The length check applies only when the value is non-null, so a null content type yields
      // just the null error above.
      if (getContentType() != null && getContentType().length() > 100) exceptions.add(new Database.DBException("Length of " + getContentType().length() + " on ContentType is greater than the allowed length of 100."));
      if (getName() == null) exceptions.add(new Database.DBException("Name does not allow nulls."));
      if (getName() != null && getName().length() > 500) exceptions.add(new Database.DBException("Length of " + getName().length() + " on Name is greater than the allowed length of 500."));
      // Digits are counted through toString, so a minus sign counts too. For example, 12345678901
      // has 11 characters and is rejected, while -123456789 has exactly 10 and passes. A null
      // owner id is accepted.
      if (getOwnerId() != null && getOwnerId().toString().length() > 10) exceptions.add(new Database.DBException("Length of " + getOwnerId().toString().length() + " on OwnerId is greater than the allowed scale of 10."));
      
      if (!exceptions.isEmpty()) throw new Database.CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
   }
   
   private Object[] getBindVariables() throws Database.DBException
   {
      // The six field values are listed in the column order shared by the insert and update
      // statements.
      List<Object> bindVariables = ArrayUtil.asModifiableList(getAddedDate(), getConfirmed(), getContent(), getContentType(), getName(), getOwnerId());
   
      // A bean with no primary key gets the next sequence value, which is stored on the bean and
      // placed first. For a new bean the result is [id, date, confirmed, content, type, name,
      // owner], matching INSERT_DEF.
      if (getPrimaryKeyId() == null)
      {
         setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
         bindVariables.add(0, getPrimaryKeyId());
      }
      else
      {
         // An existing id goes last to fill the update's where-clause placeholder.
         bindVariables.add(getPrimaryKeyId());
      }
      
      return bindVariables.toArray();
   }
   
   @Override
   protected boolean memberEquals(AttachmentBean attachmentBean)
   {
      // The comparison covers the primary key and all six columns but not the revision, so two
      // loads of the same row at different revisions can compare equal.
      return
         LangUtil.objsEquals(getPrimaryKeyId(), attachmentBean.getPrimaryKeyId()) &&
         LangUtil.objsEquals(getAddedDate(), attachmentBean.getAddedDate()) &&
         LangUtil.objsEquals(getConfirmed(), attachmentBean.getConfirmed()) &&
         LangUtil.objsEquals(getContent(), attachmentBean.getContent()) &&
         LangUtil.objsEquals(getContentType(), attachmentBean.getContentType()) &&
         LangUtil.objsEquals(getName(), attachmentBean.getName()) &&
         LangUtil.objsEquals(getOwnerId(), attachmentBean.getOwnerId());
   }
   
   @Override
   public Map<String, Object> toMap(boolean includeChildren) throws Database.DBException
   {
      // A LinkedHashMap keeps the keys in the order they are put, with the type marker first and
      // then the id, revision and fields.
      Map<String, Object> retVal = new LinkedHashMap<String, Object>();
      retVal.put("com.renvilia.bean.type", "com.renvilia.suite.AttachmentBean");
      retVal.put("AttachmentBean.PrimaryKeyId", getPrimaryKeyId());
      retVal.put("AttachmentBean.Revision", getRevision());
      retVal.put("AttachmentBean.AddedDate", getAddedDate());
      retVal.put("AttachmentBean.Confirmed", getConfirmed());
      retVal.put("AttachmentBean.Content", getContent());
      retVal.put("AttachmentBean.ContentType", getContentType());
      retVal.put("AttachmentBean.Name", getName());
      retVal.put("AttachmentBean.OwnerId", getOwnerId());
      return retVal;
   }   
}
