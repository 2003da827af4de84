package com.renvilia.ops.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.collection.BeanIdentityList;
import com.renvilia.jdk.db.Connection;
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Table JavaBean.
 */
@AbstractBean.TableName("NOTIF_TEMPLATE")
public class NotifTemplateBean extends AbstractBean<NotifTemplateBean> {

  public static final String RAW_TABLE_NAME = "NOTIF_TEMPLATE";
  /**
   * The name of the table
   */
  public static final String TOKENIZED_TABLE_NAME = "$px$NOTIF_TEMPLATE";

  /**
   * The column names of the table
   */
  public static enum Columns {
    ACTIVE(null), 
    ADDRESS_TYPE(null), 
    BODY(16777215), 
    CATEGORY(255), 
    DEFAULT_TEMPLATE(null), 
    NAME(255), 
    NOTIF_TEMPLATE_ID(10), 
    SUBJECT(16777215);
    
    /**
     * Null for columns with no character limit, such as booleans, the enum and the key.
     */
    private Integer mSize;
    
    public Integer getSize() {
      return mSize;
    }
    
    Columns(Integer size) {
      mSize = size;
    }

    /**
     * @return a new case sensitive sort using the {@link Direction#ASC} direction.
     */
    public SortOption asc() {
      return new SortOption(this, Direction.ASC, false);
    }

    /**
     * @return a new case sensitive sort using the {@link Direction#DESC} direction.
     */
    public SortOption desc() {
      return new SortOption(this, Direction.DESC, false);
    }

    /**
     * @return a new case insensitive sort using the {@link Direction#ASC} direction.
     */
    public SortOption ascCI() {
      return new SortOption(this, Direction.ASC, true);
    }

    /**
     * @return a new case insensitive sort using the {@link Direction#DESC} direction.
     */
    public SortOption descCI() {
      return new SortOption(this, Direction.DESC, true);
    }
  }

  /**
   * Used to declaratively sort the results of {@link NotifTemplateBean#getNotifTemplateBeanRows(com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition, Object...)}.
   */
  public static class SortOption extends AbstractSort {

    /**
     * This is reachable only through the Columns methods. The enum constant name is used as the
     * sort column.
     */
    private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
      super(col.name(), dir, caseInsensitive);
    }
  }
  
  /**
   * Enum type
   */
  public static enum AddressType {
    EMAIL;

    /**
     * Returns the display name of the enum.
     */
    public String getDisplayName() {
      return StringUtil.getDisplayName(this);
    }

    public static AddressType valueOfAddressType(String val) {
      return AddressType.valueOf(val);
    }
  }

  // private members
  private Boolean mActive = true; // not null
  private NotifTemplateBean.AddressType mAddressType; // not null
  private String mBody; // not null 16777215 chars max
  private String mCategory; // not null 255 chars max
  /**
   * New beans start as the default template until set otherwise.
   */
  private Boolean mDefaultTemplate = true; // not null
  private String mName; // not null 255 chars max
  private String mSubject; // not null 16777215 chars max

  // the SQL select for the table
  public static final String SELECT = ("select NOTIF_TEMPLATE.NOTIF_TEMPLATE_ID, NOTIF_TEMPLATE.ACTIVE, NOTIF_TEMPLATE.ADDRESS_TYPE, NOTIF_TEMPLATE.BODY, NOTIF_TEMPLATE.CATEGORY, NOTIF_TEMPLATE.DEFAULT_TEMPLATE, NOTIF_TEMPLATE.NAME, NOTIF_TEMPLATE.SUBJECT, NOTIF_TEMPLATE.REVISION ");
  public static final String FROM = " from $px$NOTIF_TEMPLATE NOTIF_TEMPLATE ";
  public static final String SELECT_SQL = SELECT + FROM;

  @ColumnMethod
  public Boolean getActive() {
    return mActive;
  }

  @ColumnMethod
  public NotifTemplateBean.AddressType getAddressType() {
    return mAddressType;
  }

  @ColumnMethod
  public String getBody() {
    return mBody;
  }

  @ColumnMethod
  public String getCategory() {
    return mCategory;
  }

  @ColumnMethod
  public Boolean getDefaultTemplate() {
    return mDefaultTemplate;
  }

  @ColumnMethod
  public String getName() {
    return mName;
  }

  @ColumnMethod
  public String getSubject() {
    return mSubject;
  }

  @ColumnMethod
  public void setActive(Boolean active) {
    handleNullAndMemberChange("ACTIVE", mActive, active, false);
    mActive = active;
  }

  @ColumnMethod
  public void setAddressType(NotifTemplateBean.AddressType addressType) {
    handleNullAndMemberChange("ADDRESS_TYPE", mAddressType, addressType, false);
    mAddressType = addressType;
  }

  @ColumnMethod
  public void setBody(String body) {
    handleNullAndMemberChange("BODY", mBody, body, false);
    mBody = body;
  }

  @ColumnMethod
  public void setCategory(String category) {
    handleNullAndMemberChange("CATEGORY", mCategory, category, false);
    mCategory = category;
  }

  @ColumnMethod
  public void setDefaultTemplate(Boolean defaultTemplate) {
    handleNullAndMemberChange("DEFAULT_TEMPLATE", mDefaultTemplate, defaultTemplate, false);
    mDefaultTemplate = defaultTemplate;
  }

  @ColumnMethod
  public void setName(String name) {
    handleNullAndMemberChange("NAME", mName, name, false);
    mName = name;
  }

  @ColumnMethod
  public void setSubject(String subject) {
    handleNullAndMemberChange("SUBJECT", mSubject, subject, false);
    mSubject = subject;
  }

  /**
   * These are positional and must line up one-to-one with the columns in SELECT and with COLUMNS.
   * BODY and SUBJECT are read as CLOBs, and REVISION comes last.
   */
  public static final Connection.DBType[] RETURN_TYPES = new Connection.DBType[] {Connection.DBType.LONG,
      Connection.DBType.BOOLEAN,
      Connection.DBType.STRING,
      Connection.DBType.CLOB,
      Connection.DBType.STRING,
      Connection.DBType.BOOLEAN,
      Connection.DBType.STRING,
      Connection.DBType.CLOB,
      Connection.DBType.LONG};

  /**
   * Same order as SELECT and RETURN_TYPES.
   */
  public static final List<String> COLUMNS = Arrays.asList("NOTIF_TEMPLATE_ID", "ACTIVE", "ADDRESS_TYPE", "BODY", "CATEGORY", "DEFAULT_TEMPLATE", "NAME", "SUBJECT", "REVISION");

  // child NotifTemplateEntityBean bean members
  private BeanIdentityList<NotifTemplateEntityBean> mNewNotifTemplateEntityBeanChildrenByNotifTemplateId;
  private List<NotifTemplateEntityBean> mOldNotifTemplateEntityBeanChildrenByNotifTemplateId;

  private static final ReadStmtDefinition GET_NOTIF_TEMPLATE_ENTITY_CHILDREN_BY_NOTIF_TEMPLATE_ID = new ReadStmtDefinition("select NOTIF_TEMPLATE_ENTITY.NOTIF_TEMPLATE_ENTITY_ID, NOTIF_TEMPLATE_ENTITY.ENTITY_ID, NOTIF_TEMPLATE_ENTITY.NOTIF_TEMPLATE_ID, NOTIF_TEMPLATE_ENTITY.REVISION  from $px$NOTIF_TEMPLATE_ENTITY NOTIF_TEMPLATE_ENTITY  where NOTIF_TEMPLATE_ID = ?", 
      new Connection.DBType[]{Connection.DBType.LONG}, 
      NotifTemplateEntityBean.RETURN_TYPES, 
      NotifTemplateEntityBean.COLUMNS);

  /**
   * If children have been edited, this returns a read-only view of the pending list. Otherwise it
   * queries by this bean's key on every call.
   */
  public List<NotifTemplateEntityBean> getNotifTemplateEntityBeanChildrenByNotifTemplateId() throws DBException {
    if (mNewNotifTemplateEntityBeanChildrenByNotifTemplateId != null) {
      return Collections.unmodifiableList(mNewNotifTemplateEntityBeanChildrenByNotifTemplateId);
    }
    return NotifTemplateEntityBean.getNotifTemplateEntityBeanRows(GET_NOTIF_TEMPLATE_ENTITY_CHILDREN_BY_NOTIF_TEMPLATE_ID, getPrimaryKeyId());
  }

  /**
   * This snapshots the children as they stood before the first edit, and only once. It must run
   * before the pending list is created, because the getter returns the pending list once it is
   * non-null. If the order were swapped, the snapshot would equal the edits. A bean with no key
   * has no stored children, so it gets an empty list without a query.
   */
  private void manageOldNotifTemplateEntityBeanChildrenByNotifTemplateId() throws DBException {
    if (getPrimaryKeyId() == null && mOldNotifTemplateEntityBeanChildrenByNotifTemplateId == null) {
      mOldNotifTemplateEntityBeanChildrenByNotifTemplateId = new ArrayList<NotifTemplateEntityBean>();
    }
    else if (mOldNotifTemplateEntityBeanChildrenByNotifTemplateId == null) {
      mOldNotifTemplateEntityBeanChildrenByNotifTemplateId = getNotifTemplateEntityBeanChildrenByNotifTemplateId();
    }
  }

  /**
   * This starts the pending list from the stored children only if no edit has begun. Later edits
   * keep working on the same list.
   */
  private void manageNewNotifTemplateEntityBeanChildrenByNotifTemplateId() throws DBException {
    if (getPrimaryKeyId() == null && mNewNotifTemplateEntityBeanChildrenByNotifTemplateId == null) {
      mNewNotifTemplateEntityBeanChildrenByNotifTemplateId = new BeanIdentityList<NotifTemplateEntityBean>();
    }
    else if (mNewNotifTemplateEntityBeanChildrenByNotifTemplateId == null) {
      mNewNotifTemplateEntityBeanChildrenByNotifTemplateId = new BeanIdentityList<NotifTemplateEntityBean>(
          getNotifTemplateEntityBeanChildrenByNotifTemplateId());
    }
  }

  /**
   * A null list is stored as an empty one, the same as clear. The caller's list is copied, so
   * later changes to it are not seen here.
   */
  public void setNotifTemplateEntityBeanChildrenByNotifTemplateId(List<NotifTemplateEntityBean> list) throws DBException {
    manageOldNotifTemplateEntityBeanChildrenByNotifTemplateId();
    mNewNotifTemplateEntityBeanChildrenByNotifTemplateId = list == null ? new BeanIdentityList<NotifTemplateEntityBean>()
        : new BeanIdentityList<NotifTemplateEntityBean>(list);
    // This marks the bean dirty, so persisting it also runs handleChildren.
    mIsBeanChanged = true;
  }

  public void clearNotifTemplateEntityBeanChildrenByNotifTemplateId() throws DBException {
    manageOldNotifTemplateEntityBeanChildrenByNotifTemplateId();
    mNewNotifTemplateEntityBeanChildrenByNotifTemplateId = new BeanIdentityList<NotifTemplateEntityBean>();
    mIsBeanChanged = true;
  }

  public void addNotifTemplateEntityBeanChildByNotifTemplateId(NotifTemplateEntityBean obj) throws DBException {
    manageOldNotifTemplateEntityBeanChildrenByNotifTemplateId();
    manageNewNotifTemplateEntityBeanChildrenByNotifTemplateId();
    mNewNotifTemplateEntityBeanChildrenByNotifTemplateId.add(obj);
    mIsBeanChanged = true;
  }

  public void removeNotifTemplateEntityBeanChildByNotifTemplateId(NotifTemplateEntityBean obj) throws DBException {
    manageOldNotifTemplateEntityBeanChildrenByNotifTemplateId();
    manageNewNotifTemplateEntityBeanChildrenByNotifTemplateId();
    // This throws if obj is not in the pending list. The message carries this template's key, not
    // the child's.
    if (!mNewNotifTemplateEntityBeanChildrenByNotifTemplateId.remove(obj)) {
      throw new DBException("NotifTemplateEntityBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
    }
    mIsBeanChanged = true;
  }

  /*
   * DML statements
   */

  private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(
      "NOTIF_TEMPLATE", 
      "insert into $px$NOTIF_TEMPLATE(NOTIF_TEMPLATE_ID, ACTIVE, ADDRESS_TYPE, BODY, CATEGORY, DEFAULT_TEMPLATE, NAME, SUBJECT) values (?, ?, ?, ?, ?, ?, ?, ?)",
      new Connection.DBType[] {
          Connection.DBType.LONG, 
          Connection.DBType.BOOLEAN, 
          Connection.DBType.STRING, 
          Connection.DBType.CLOB, 
          Connection.DBType.STRING, 
          Connection.DBType.BOOLEAN, 
          Connection.DBType.STRING, 
          Connection.DBType.CLOB});

  /**
   * The key is bound last here, which matches the else branch in getBindVariables.
   */
  private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(
      "NOTIF_TEMPLATE", 
      "update $px$NOTIF_TEMPLATE set ACTIVE = ?, ADDRESS_TYPE = ?, BODY = ?, CATEGORY = ?, DEFAULT_TEMPLATE = ?, NAME = ?, SUBJECT = ? where NOTIF_TEMPLATE_ID = ?",
      new Connection.DBType[] {
          Connection.DBType.BOOLEAN, 
          Connection.DBType.STRING, 
          Connection.DBType.CLOB, 
          Connection.DBType.STRING, 
          Connection.DBType.BOOLEAN, 
          Connection.DBType.STRING, 
          Connection.DBType.CLOB, 
          Connection.DBType.LONG 
      });

  private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(
      "NOTIF_TEMPLATE",
      "delete from $px$NOTIF_TEMPLATE where NOTIF_TEMPLATE_ID = ?",
      new Connection.DBType[] {Connection.DBType.LONG});

  private static ReadStmtDefinition sReadLockDef;

  /**
   * The order matters. Validation runs before any SQL so an invalid bean writes nothing. The DML
   * runs before the children because a new row only gets its key inside getBindVariables.
   */
  private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException {
    // Perform validation up front
    validate();

    // Execute the DML
    Revision retVal = ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());

    // Handle all children
    handleChildren();

    return retVal;
  }

  /**
   * {@inheritDoc}
   * Also handles any inserts of child beans if any have been added.
   */
  @Override
  protected Revision persistInsert() throws DBException {
    // No revision is passed, because a new row has none to check.
    return persist(INSERT_DEF, null);
  }

  /**
   * {@inheritDoc}
   * Also handles any updates, inserts, and deletes of child beans, if any have been added.
   */
  @Override
  protected Revision persistUpdate() throws DBException {
    // The current revision is passed so the update applies only if the row is unchanged since it
    // was read.
    return persist(UPDATE_DEF, getRevision());
  }

  /**
   * {@inheritDoc}
   * Also handles any deletes of child beans, if cascadeDelete was specified and if any rows exist.
   */
  @Override
  protected void persistDelete(boolean cascadeDelete) throws DBException {
    // Delete all children if cascadeDelete was specified
    if (cascadeDelete) {
      // Children are deleted before this row, each with the same cascade flag. Without cascade,
      // only this row's delete is issued.
      List<NotifTemplateEntityBean> notifTemplateEntityBeanByNotifTemplateIdChildren = getNotifTemplateEntityBeanChildrenByNotifTemplateId();
      for (NotifTemplateEntityBean child : notifTemplateEntityBeanByNotifTemplateIdChildren) {
        child.delete(cascadeDelete);
      }
    }

    // Delete this row
    ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());

  }

  /**
   * Does a read lock on this row by primary key and version number and
   * will throw a {@link com.renvilia.jdk.db.Database.NoRowsAffectedException} if the row does not exist.
   * @throws com.renvilia.jdk.db.Database.NoRowsAffectedException
   */
  public void readLock() throws DBException {
    // The lock statement is built once and shared by all instances. It uses the row-lock SQL of
    // whichever database the first caller's thread context holds.
    if (sReadLockDef == null) {
      sReadLockDef = new ReadStmtDefinition(
          ThreadContext.get().getDatabase().getRowLockSQL(
              "select NOTIF_TEMPLATE.NOTIF_TEMPLATE_ID, NOTIF_TEMPLATE.ACTIVE, NOTIF_TEMPLATE.ADDRESS_TYPE, NOTIF_TEMPLATE.BODY, NOTIF_TEMPLATE.CATEGORY, NOTIF_TEMPLATE.DEFAULT_TEMPLATE, NOTIF_TEMPLATE.NAME, NOTIF_TEMPLATE.SUBJECT, NOTIF_TEMPLATE.REVISION ",
              " from $px$NOTIF_TEMPLATE NOTIF_TEMPLATE ",
              "where NOTIF_TEMPLATE_ID = ? and REVISION = ?"),
          Connection.DBType.LONG,
          Connection.DBType.LONG);
    }

    // This matches on both key and revision. An empty result means the row is gone or another
    // writer changed its revision. This needs a non-null revision, so the bean must have been read
    // or persisted first.
    List<NotifTemplateBean> jobRows = getNotifTemplateBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
    if (jobRows.isEmpty()) {
      throw new NoRowsAffectedException("Could not lock row by pk and revision " +
          ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
    }
  }
  
  private static final ReadStmtDefinition GET_NOTIF_TEMPLATE = new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

  /**
   * Returns all the rows in the table.
   * 
   * @param sort the never-null sort to apply
   * @return a list of all the rows in the table
   * @throws com.renvilia.jdk.db.Database.DBException
   */
  public static List<NotifTemplateBean> getAllNotifTemplateBeanRows(SortOption... sort) throws DBException {
    return getNotifTemplateBeanRows(transformReadDef(
        GET_NOTIF_TEMPLATE, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
  }

  /**
   * Executes a database query and returns a transformed list of NotifTemplateBean objects.
   * 
   * @param stmt the query to execute
   * @param bindVars the bind variables to pass with the statement
   * @return the list of transformed objects
   * @throws com.renvilia.jdk.db.Database.DBException
   */
  public static List<NotifTemplateBean> getNotifTemplateBeanRows(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
    List<NotifTemplateBean> retVal = new ArrayList<NotifTemplateBean>();
    // Rows are fully read before conversion, and an empty result gives an empty list, not null.
    List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
    for (Row row : rows) {
      retVal.add(transformReadRow(row));
    }
    return retVal;
  }
    
  /**
   * Very similar to {@link NotifTemplateBean#getNotifTemplateBeanRows(ReadStmtDefinition, Object...)} except
   * it returns a single row.
   * 
   * @param stmt the query to execute
   * @param bindVars the bind variables to pass with the statement
   * @return the transformed object
   * @throws com.renvilia.jdk.db.Database.DBException
   */
  public static NotifTemplateBean getSingleNotifTemplateBean(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
    Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
    return transformReadRow(row);
  }

  /**
   * Converts a {@link Row} into an {@link NotifTemplateBean}.
   * @param row the row to transform
   * @return a bean that contains all the values of the row
   */
  public static final NotifTemplateBean transformReadRow(Row row) {
    // The setters below record old values and the change flag as they go. The clears after them
    // must stay last, so a freshly loaded bean reports no changes and no audit items.
    NotifTemplateBean notifTemplateBean = new NotifTemplateBean();
    notifTemplateBean.setPrimaryKeyId(row.getLong("NOTIF_TEMPLATE_ID"));
    notifTemplateBean.setActive(row.getBoolean("ACTIVE"));
    // Null is checked first because valueOf rejects null. A stored value that matches no
    // AddressType constant throws instead of loading.
    notifTemplateBean.setAddressType((row.getString("ADDRESS_TYPE") == null) ? null : AddressType.valueOfAddressType(row.getString("ADDRESS_TYPE")));
    notifTemplateBean.setBody(row.getString("BODY"));
    notifTemplateBean.setCategory(row.getString("CATEGORY"));
    notifTemplateBean.setDefaultTemplate(row.getBoolean("DEFAULT_TEMPLATE"));
    notifTemplateBean.setName(row.getString("NAME"));
    notifTemplateBean.setSubject(row.getString("SUBJECT"));
    // REVISION is the last column of SELECT. It becomes the optimistic-lock token used by update,
    // delete and readLock.
    notifTemplateBean.setRevision(new Revision("NOTIF_TEMPLATE", row.getLong("REVISION")));
    notifTemplateBean.mAuditItems.clear();
    notifTemplateBean.mOldVals.clear();
    notifTemplateBean.mExplicitNullFields.clear();
    notifTemplateBean.mIsBeanChanged = false;
    return notifTemplateBean;
  }

  /**
   * Columns.NAME concatenates as its constant name, "NAME".
   */
  private static final ReadStmtDefinition GET_NOTIF_TEMPLATE_BY_NAME = new ReadStmtDefinition(SELECT_SQL + " where " + Columns.NAME + " = ? ", 
      new Connection.DBType[] {Connection.DBType.STRING},
      RETURN_TYPES, 
      COLUMNS);

  /**
   * Returns the NotifTemplate fetched by name
   * 
   * @throws com.renvilia.jdk.db.Database.DBException
   */
  public static NotifTemplateBean getNotifTemplateBeanByName(String name) throws DBException {
    return transformReadRow(ThreadContext.get().getSingleRow(GET_NOTIF_TEMPLATE_BY_NAME, name));
  }

  private static final ReadStmtDefinition GET_NOTIF_TEMPLATE_BY_PK = new ReadStmtDefinition(SELECT_SQL + " where NOTIF_TEMPLATE_ID = ?", 
      new Connection.DBType[]{Connection.DBType.LONG}, 
      RETURN_TYPES, 
      COLUMNS);

  /**
   * Returns the NotifTemplate fetched by primary key or throws an exception if it doesn't exist.
   * 
   * @throws com.renvilia.jdk.db.Database.DBException
   */
  public static NotifTemplateBean getNotifTemplateBeanByPrimaryKey(Long primaryKeyId) throws DBException {
    return transformReadRow(ThreadContext.get().getSingleRow(GET_NOTIF_TEMPLATE_BY_PK, primaryKeyId));
  }

  /**
   * Returns the NotifTemplate fetched by primary key and revision or throws an exception if it doesn't exist.
   * 
   * @throws com.renvilia.jdk.db.Database.DBException
   */
  public static NotifTemplateBean getNotifTemplateBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException {
    // The lookup throws if the key does not exist, before the revision is compared.
    NotifTemplateBean notifTemplateBean = getNotifTemplateBeanByPrimaryKey(primaryKeyId);
    notifTemplateBean.verifyRevision(revision);
    return notifTemplateBean;
  }

  /**
   * Persist/Delete any children that were modified.
   * 
   * @throws com.renvilia.jdk.db.Database.DBException
   */
  protected void handleChildren() throws DBException {
    // Children returned here are given this template's key before being persisted. Both lists are
    // reset afterwards, so the next read goes back to the database and the next edit takes a fresh
    // snapshot.
    List<NotifTemplateEntityBean> persistableNotifTemplateEntityBeanChildrenByNotifTemplateId = deleteOldChildrenReturnChildrenToPersist(
        mOldNotifTemplateEntityBeanChildrenByNotifTemplateId,
        mNewNotifTemplateEntityBeanChildrenByNotifTemplateId);
    for (NotifTemplateEntityBean bean : persistableNotifTemplateEntityBeanChildrenByNotifTemplateId) {
      bean.setNotifTemplateId(getPrimaryKeyId());
      bean.persist();
    }
    mOldNotifTemplateEntityBeanChildrenByNotifTemplateId = null;
    mNewNotifTemplateEntityBeanChildrenByNotifTemplateId = null;
  }

  /**
   * {@inheritDoc}
   * Performs just system-check validation by ensuring all of the following:
   * - no not-null column is null
   * - no column value is larger than its defined number of characters
   */
  @Override
  public void validate() throws CollectionException {
    // All failures are collected and thrown together in one CollectionException, so the caller
    // sees every problem at once. Lengths count Java chars, and the limits match the sizes in
    // Columns.
    List<Exception> exceptions = new ArrayList<Exception>();
    if (getActive() == null) {
      exceptions.add(new DBException("Active does not allow nulls."));
    }
    if (getAddressType() == null) {
      exceptions.add(new DBException("AddressType does not allow nulls."));
    }
    if (getBody() == null) {
      exceptions.add(new DBException("Body does not allow nulls."));
    }
    // The null check comes first so a missing Body reports only the null error, not a
    // NullPointerException.
    if (getBody() != null && getBody().length() > 16777215) {
      exceptions.add(new DBException("Length of " + getBody().length() + " on Body is greater than the allowed length of 16777215."));
    }
    if (getCategory() == null) {
      exceptions.add(new DBException("Category does not allow nulls."));
    }
    if (getCategory() != null && getCategory().length() > 255) {
      exceptions.add(new DBException("Length of " + getCategory().length() + " on Category is greater than the allowed length of 255."));
    }
    if (getDefaultTemplate() == null) {
      exceptions.add(new DBException("DefaultTemplate does not allow nulls."));
    }
    if (getName() == null) {
      exceptions.add(new DBException("Name does not allow nulls."));
    }
    if (getName() != null && getName().length() > 255) {
      exceptions.add(new DBException("Length of " + getName().length() + " on Name is greater than the allowed length of 255."));
    }
    if (getSubject() == null) {
      exceptions.add(new DBException("Subject does not allow nulls."));
    }
    if (getSubject() != null && getSubject().length() > 16777215) {
      exceptions.add(new DBException("Length of " + getSubject().length() + " on Subject is greater than the allowed length of 16777215."));
    }

    if (!exceptions.isEmpty()) {
      throw new CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
    }

  }

  /**
   * Returns an array of bind variables ready for use in a DML statement.
   * 
   * If the primary key of this bean is null, it will be set from the
   * next sequence value in this method.
   * 
   * @return the non-null array of bind variables
   * @throws com.renvilia.jdk.db.Database.DBException
   */
  private Object[] getBindVariables() throws DBException {
    // Bind order differs by statement. For an insert, the primary key goes first: (id, active,
    // addressType, body, category, defaultTemplate, name, subject). For an update, it goes last,
    // after subject, to fill "where NOTIF_TEMPLATE_ID = ?". Keep this list in the same column
    // order as INSERT_DEF and UPDATE_DEF.
    List<Object> bindVariables = ArrayUtil.asModifiableList(getActive(), 
        getAddressType(), 
        getBody(), 
        getCategory(), 
        getDefaultTemplate(), 
        getName(), 
        getSubject());

    // A null key marks a new row. The sequence value is stored on the bean before binding, so
    // handleChildren, which runs after the DML, can stamp children with it.
    if (getPrimaryKeyId() == null) {
      // RAW_TABLE_NAME names the sequence, so every new NOTIF_TEMPLATE key comes from the same
      // series.
      setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
      bindVariables.add(0, getPrimaryKeyId());
    }
    else {
      bindVariables.add(getPrimaryKeyId());
    }

    return bindVariables.toArray();
  }

  @Override
  protected boolean memberEquals(NotifTemplateBean notifTemplateBean) {
    // Revision and children are not compared, so two beans with equal column values are equal at
    // any revision.
    return LangUtil.objsEquals(getPrimaryKeyId(), notifTemplateBean.getPrimaryKeyId()) &&
        LangUtil.objsEquals(getActive(), notifTemplateBean.getActive()) &&
        LangUtil.objsEquals(getAddressType(), notifTemplateBean.getAddressType()) &&
        LangUtil.objsEquals(getBody(), notifTemplateBean.getBody()) &&
        LangUtil.objsEquals(getCategory(), notifTemplateBean.getCategory()) &&
        LangUtil.objsEquals(getDefaultTemplate(), notifTemplateBean.getDefaultTemplate()) &&
        LangUtil.objsEquals(getName(), notifTemplateBean.getName()) &&
        LangUtil.objsEquals(getSubject(), notifTemplateBean.getSubject());
  }

  @Override
  public Map<String, Object> toMap(boolean includeChildren) throws DBException {
    Map<String, Object> retVal = new LinkedHashMap<String, Object>();
    // This type tag is a fixed string, separate from the Java class name of this bean.
    retVal.put("com.renvilia.bean.type", "com.renvilia.ops.NotifTemplateBean");
    retVal.put("NotifTemplateBean.PrimaryKeyId", getPrimaryKeyId());
    retVal.put("NotifTemplateBean.Revision", getRevision());
    retVal.put("NotifTemplateBean.Active", getActive());
    retVal.put("NotifTemplateBean.AddressType", getAddressType());
    retVal.put("NotifTemplateBean.Body", getBody());
    retVal.put("NotifTemplateBean.Category", getCategory());
    retVal.put("NotifTemplateBean.DefaultTemplate", getDefaultTemplate());
    retVal.put("NotifTemplateBean.Name", getName());
    retVal.put("NotifTemplateBean.Subject", getSubject());
    if (includeChildren) {
      // This loads the children into the pending list as a side effect, which may query the
      // database. Children that were already edited appear in the map as edited, not as stored.
      manageOldNotifTemplateEntityBeanChildrenByNotifTemplateId();
      manageNewNotifTemplateEntityBeanChildrenByNotifTemplateId();
      childMapHelper("NotifTemplateBean.NotifTemplateEntityBean", retVal, getNotifTemplateEntityBeanChildrenByNotifTemplateId(),
          "NotifTemplateId");
    }
    return retVal;
  }
}
