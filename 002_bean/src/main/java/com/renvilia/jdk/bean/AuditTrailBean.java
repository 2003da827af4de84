/*
 * Maps rows of the AUDIT_TRAIL table to beans whose setters report each old and new value to the
 * inherited change tracking before storing it. Reads go through the thread's ThreadContext, and
 * every fetched Row passes through transformReadRow, which fills the bean and then resets that
 * tracking. Writes go through persist: validate runs first, then getBindVariables builds values in
 * the placeholder order of the matching statement definition, then executeOptimisticDML runs it.
 * The select list, RETURN_TYPES and COLUMNS are kept in the same nine-column order, with REVISION
 * last.
 */
package com.renvilia.jdk.bean;

import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database.CollectionException;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Database.NoRowsAffectedException;
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance stands for one AUDIT_TRAIL row; the primary key and revision are held by
 * AbstractBean, not by the fields declared here.
 */
@AbstractBean.TableName("AUDIT_TRAIL")
public class AuditTrailBean extends AbstractBean<AuditTrailBean> {

  public AuditTrailBean() {
    super();
  }

  public static final String TABLE = "AUDIT_TRAIL";

  /* Instance Members */

  /**
   * Action
   */
  private Action mAction;

  /**
   * AuditDate
   */
  private DateTime mAuditDate;

  /**
   * ColumnName
   */
  private String mColumnName;

  /**
   * EntityName
   */
  private String mEntityName;

  /**
   * RowId
   */
  private Long mRowId;

  /**
   * TableName
   */
  private String mTableName;

  /**
   * Value
   */
  private String mValue;

  /**
   * All Columns
   */
  public static enum Columns {
    /**
     * Sizes are character limits for text columns and digit limits for numeric ones; ACTION and
     * AUDIT_DATE carry none. validate enforces the same 50 and 255 limits by hand and the 10-digit
     * limit on ROW_ID, but nothing checks AUDIT_TRAIL_ID's size.
     */
    ACTION(null),
    AUDIT_DATE(null),
    AUDIT_TRAIL_ID(10),
    COLUMN_NAME(50),
    ENTITY_NAME(50),
    ROW_ID(10),
    TABLE_NAME(50),
    VALUE(255);

    private Integer mSize;

    public Integer getSize() {
      return mSize;
    }

    Columns(Integer size) {
      mSize = size;
    }
  }

  /**
   * Kind of audited change
   */
  public static enum Action {
    /**
     * Stored in the ACTION column as the constant's name, and parsed back with valueOf in
     * transformReadRow, so renaming a constant breaks reading existing rows.
     */
    D,
    U,
    C,
    I;

    public String getDisplayName() {
      return StringUtil.getDisplayName(this);
    }
  }

  /* Non-Constant Column Getters */

  /**
   * get the Action property
   */
  @ColumnMethod
  public Action getAction() {
    return mAction;
  }

  /**
   * get the AuditDate property
   */
  @ColumnMethod
  public DateTime getAuditDate() {
    return mAuditDate;
  }

  /**
   * get the ColumnName property
   */
  @ColumnMethod
  public String getColumnName() {
    return mColumnName;
  }

  /**
   * get the EntityName property
   */
  @ColumnMethod
  public String getEntityName() {
    return mEntityName;
  }

  /**
   * get the RowId property
   */
  @ColumnMethod
  public Long getRowId() {
    return mRowId;
  }

  /**
   * get the TableName property
   */
  @ColumnMethod
  public String getTableName() {
    return mTableName;
  }

  /**
   * get the Value property
   */
  @ColumnMethod
  public String getValue() {
    return mValue;
  }

  /* Non-Constant Column Setters */

  @ColumnMethod
  public void setAction(Action action) {
    // The change hook is called before the field is assigned so it still sees the previous value;
    // the same order holds in every setter below.
    handleNullAndMemberChange(Columns.ACTION.name(), mAction, action, false);
    this.mAction = action;
  }

  @ColumnMethod
  public void setAuditDate(DateTime auditDate) {
    handleNullAndMemberChange(Columns.AUDIT_DATE.name(), mAuditDate, auditDate, false);
    this.mAuditDate = auditDate;
  }

  @ColumnMethod
  public void setColumnName(String columnName) {
    handleNullAndMemberChange(Columns.COLUMN_NAME.name(), mColumnName, columnName, false);
    this.mColumnName = columnName;
  }

  @ColumnMethod
  public void setEntityName(String entityName) {
    handleNullAndMemberChange(Columns.ENTITY_NAME.name(), mEntityName, entityName, false);
    this.mEntityName = entityName;
  }

  @ColumnMethod
  public void setRowId(Long rowId) {
    handleNullAndMemberChange(Columns.ROW_ID.name(), mRowId, rowId, false);
    this.mRowId = rowId;
  }

  @ColumnMethod
  public void setTableName(String tableName) {
    handleNullAndMemberChange(Columns.TABLE_NAME.name(), mTableName, tableName, false);
    this.mTableName = tableName;
  }

  @ColumnMethod
  public void setValue(String value) {
    handleNullAndMemberChange(Columns.VALUE.name(), mValue, value, false);
    this.mValue = value;
  }

  /**
   * The select list order must match RETURN_TYPES and COLUMNS position by position, so a column
   * added here needs a matching entry in both lists.
   */
  public static final String SELECT = "select AUDIT_TRAIL.AUDIT_TRAIL_ID, AUDIT_TRAIL.ACTION, AUDIT_TRAIL.AUDIT_DATE, AUDIT_TRAIL.COLUMN_NAME, AUDIT_TRAIL.ENTITY_NAME, AUDIT_TRAIL.ROW_ID, AUDIT_TRAIL.TABLE_NAME, AUDIT_TRAIL.VALUE, AUDIT_TRAIL.REVISION ";
  public static final String FROM = " from AUDIT_TRAIL ";
  public static final String SELECT_SQL = SELECT + FROM;

  public static final DBType[] RETURN_TYPES = new DBType[] { DBType.LONG, DBType.STRING, DBType.DATETIME,
      DBType.STRING, DBType.STRING, DBType.LONG, DBType.STRING, DBType.STRING, DBType.LONG };

  public static final List<String> COLUMNS = Arrays.asList("AUDIT_TRAIL_ID", "ACTION", "AUDIT_DATE",
      "COLUMN_NAME", "ENTITY_NAME", "ROW_ID", "TABLE_NAME", "VALUE", "REVISION");

  /**
   * The key is the first placeholder here, which is why getBindVariables puts a newly assigned key
   * at index 0.
   */
  private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(TABLE,
      "insert into AUDIT_TRAIL(AUDIT_TRAIL_ID, ACTION, AUDIT_DATE, COLUMN_NAME, ENTITY_NAME, ROW_ID, TABLE_NAME, VALUE) "
          + "values (?, ?, ?, ?, ?, ?, ?, ?)",
      new DBType[] { DBType.LONG, DBType.STRING, DBType.DATETIME, DBType.STRING, DBType.STRING, DBType.LONG,
          DBType.STRING, DBType.STRING });

  /**
   * The key is the last placeholder, bound into the where clause, so getBindVariables appends an
   * existing key after the seven column values.
   */
  private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(TABLE,
      "update AUDIT_TRAIL set ACTION = ?, AUDIT_DATE = ?, COLUMN_NAME = ?, ENTITY_NAME = ?, ROW_ID = ?, TABLE_NAME = ?, VALUE = ? "
          + "where AUDIT_TRAIL_ID = ?",
      new DBType[] { DBType.STRING, DBType.DATETIME, DBType.STRING, DBType.STRING, DBType.LONG, DBType.STRING,
          DBType.STRING, DBType.LONG });

  private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(TABLE,
      "delete from AUDIT_TRAIL where AUDIT_TRAIL_ID = ?", new DBType[] { DBType.LONG });

  /**
   * validate runs before getBindVariables, so a bean that fails validation throws
   * CollectionException before a sequence value is drawn or any statement runs.
   */
  private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException {
    validate();
    return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
  }

  protected Revision persistInsert() throws DBException {
    // A new row has no stored revision yet, so null is passed in place of one.
    return persist(INSERT_DEF, null);
  }

  protected Revision persistUpdate() throws DBException {
    return persist(UPDATE_DEF, getRevision());
  }

  protected void persistDelete(boolean cascadeDelete) throws DBException {
    // Only the key is bound; the bean's current revision goes along so the optimistic call can
    // compare it with the stored row.
    ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), new Object[] { getPrimaryKeyId() });
  }

  /**
   * Built lazily on first use and shared by all instances, since the lock SQL comes from the
   * database object that getRowLockSQL is called on.
   */
  private static ReadStmtDefinition sReadLockDef;

  public void readLock() throws DBException {
    if (sReadLockDef == null) {
      sReadLockDef = new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM,
          "where AUDIT_TRAIL_ID = ? and revision = ?"), new DBType[] { DBType.LONG, DBType.LONG });
    }
    // The query matches on both key and revision, so an empty result means the row is gone or its
    // revision has moved on since this bean was read.
    List<AuditTrailBean> jobRows = getAuditTrailBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
    if (jobRows.isEmpty()) {
      // The message includes the statement with its values substituted, for example the key and
      // revision 42 and 3, to show exactly which lock failed.
      throw new NoRowsAffectedException(
          "Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef,
              new Object[] { getPrimaryKeyId(), getRevision().getRevision() }));
    }
  }

  /* const queries */

  private static final ReadStmtDefinition GET_AUDIT_TRAIL = new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES,
      COLUMNS);

  public static List<AuditTrailBean> getAllAuditTrailBeanRows() throws DBException {
    return getAuditTrailBeanRows(GET_AUDIT_TRAIL);
  }

  /**
   * Each Row is turned into a bean by transformReadRow, so every returned bean starts unchanged;
   * no rows gives an empty list, not null.
   */
  public static List<AuditTrailBean> getAuditTrailBeanRows(ReadStmtDefinition stmt, Object... bindVars)
      throws DBException {
    List<AuditTrailBean> retVal = new ArrayList<>();
    List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
    for (Row row : rows) {
      retVal.add(transformReadRow(row));
    }
    return retVal;
  }

  public static AuditTrailBean getSingleAuditTrailBean(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
    // Whatever getSingleRow does when zero or several rows match is what callers of this method
    // see.
    Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
    return transformReadRow(row);
  }

  /**
   * Transforms a result row into an AuditTrailBean and clears its change tracking.
   */
  public static final AuditTrailBean transformReadRow(Row row) {
    AuditTrailBean auditTrailBean = new AuditTrailBean();
    auditTrailBean.setPrimaryKeyId(row.getLong(AuditTrailBean.Columns.AUDIT_TRAIL_ID.name()));
    // Spaces in the stored text become underscores before valueOf, and a value matching no
    // constant makes valueOf throw IllegalArgumentException.
    auditTrailBean.setAction(
        row.getString(AuditTrailBean.Columns.ACTION.name()) == null
            ? null
            : Action.valueOf(row.getString(AuditTrailBean.Columns.ACTION.name()).replaceAll(" ", "_")));
    auditTrailBean.setAuditDate(row.getDateTime(AuditTrailBean.Columns.AUDIT_DATE.name()));
    auditTrailBean.setColumnName(row.getString(AuditTrailBean.Columns.COLUMN_NAME.name()));
    auditTrailBean.setEntityName(row.getString(AuditTrailBean.Columns.ENTITY_NAME.name()));
    auditTrailBean.setRowId(row.getLong(AuditTrailBean.Columns.ROW_ID.name()));
    auditTrailBean.setTableName(row.getString(AuditTrailBean.Columns.TABLE_NAME.name()));
    auditTrailBean.setValue(row.getString(AuditTrailBean.Columns.VALUE.name()));
    // Every row this is given must include a REVISION column, as SELECT_SQL provides.
    auditTrailBean.setRevision(new Revision(TABLE, row.getLong("REVISION")));
    // The setters above recorded each loaded value as a change, so the tracking is cleared here;
    // otherwise a freshly read bean would look modified.
    auditTrailBean.mAuditItems.clear();
    auditTrailBean.mOldVals.clear();
    auditTrailBean.mExplicitNullFields.clear();
    auditTrailBean.mIsBeanChanged = false;

    return auditTrailBean;
  }

  private static final ReadStmtDefinition GET_AUDIT_TRAIL_BY_PK = new ReadStmtDefinition(
      AuditTrailBean.SELECT_SQL + " where AUDIT_TRAIL_ID = ?", new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

  public static AuditTrailBean getAuditTrailBeanByPrimaryKey(Long primaryKeyId) throws DBException {
    return AuditTrailBean
        .transformReadRow(ThreadContext.get().getSingleRow(GET_AUDIT_TRAIL_BY_PK, new Object[] { primaryKeyId }));
  }

  /**
   * The row is loaded by key first, then verifyRevision compares its stored revision with the one
   * the caller holds.
   */
  public static AuditTrailBean getAuditTrailBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision)
      throws DBException {
    AuditTrailBean auditTrailBean = getAuditTrailBeanByPrimaryKey(primaryKeyId);
    auditTrailBean.verifyRevision(revision);
    return auditTrailBean;
  }

  private static final ReadStmtDefinition GET_AUDIT_TRAIL_BY_TABLE_NAME_AND_COLUMN_NAME = new ReadStmtDefinition(
      AuditTrailBean.SELECT_SQL + " where TABLE_NAME = ? and COLUMN_NAME = ? ", new DBType[] { DBType.STRING, DBType.STRING }, RETURN_TYPES, COLUMNS);

  /**
   * @return The list of auditTrailBeans with the given TableName and ColumnName
   * @throws DBException
   */
  public static List<AuditTrailBean> getAuditTrailBeanRowsByTableNameAndColumnName(String tableName, String columnName)
      throws DBException {
    return getAuditTrailBeanRows(GET_AUDIT_TRAIL_BY_TABLE_NAME_AND_COLUMN_NAME, tableName, columnName);
  }

  private static final ReadStmtDefinition GET_AUDIT_TRAIL_BY_TABLE_NAME_AND_ROW_ID = new ReadStmtDefinition(
      AuditTrailBean.SELECT_SQL + " where TABLE_NAME = ? and ROW_ID = ? ", new DBType[] { DBType.STRING, DBType.LONG }, RETURN_TYPES, COLUMNS);

  /**
   * @return The list of auditTrailBeans with the given TableName and RowId
   * @throws DBException
   */
  public static List<AuditTrailBean> getAuditTrailBeanRowsByTableNameAndRowId(String tableName, Long rowId)
      throws DBException {
    return getAuditTrailBeanRows(GET_AUDIT_TRAIL_BY_TABLE_NAME_AND_ROW_ID, tableName, rowId);
  }

  /**
   * Every check runs and each failure is collected, so one CollectionException lists all problems
   * at once instead of stopping at the first. Value may be null; every other field is required.
   */
  public void validate() throws CollectionException {
    List<Exception> exceptions = new ArrayList<>();

    if (getAction() == null) {
      exceptions.add(new DBException("Action does not allow nulls."));
    }
    if (getAuditDate() == null) {
      exceptions.add(new DBException("AuditDate does not allow nulls."));
    }
    if (getColumnName() == null) {
      exceptions.add(new DBException("ColumnName does not allow nulls."));
    }
    if (getColumnName() != null && getColumnName().length() > 50) {
      exceptions.add(new DBException("Length of " + getColumnName().length()
          + " on ColumnName is greater than the allowed length of 50."));
    }
    if (getEntityName() == null) {
      exceptions.add(new DBException("EntityName does not allow nulls."));
    }
    if (getEntityName() != null && getEntityName().length() > 50) {
      exceptions.add(new DBException("Length of " + getEntityName().length()
          + " on EntityName is greater than the allowed length of 50."));
    }
    if (getRowId() == null) {
      exceptions.add(new DBException("RowId does not allow nulls."));
    }
    // The limit counts characters of the decimal text, sign included: 12345678901 has 11 digits
    // and fails, and -1234567890 is also 11 characters and fails, while -123456789 passes at 10.
    if (getRowId() != null && getRowId().toString().length() > 10) {
      exceptions.add(new DBException(
          "Length of " + getRowId().toString().length() + " on RowId is greater than the allowed scale of 10."));
    }
    if (getTableName() == null) {
      exceptions.add(new DBException("TableName does not allow nulls."));
    }
    if (getTableName() != null && getTableName().length() > 50) {
      exceptions.add(new DBException("Length of " + getTableName().length()
          + " on TableName is greater than the allowed length of 50."));
    }
    if (getValue() != null && getValue().length() > 255) {
      exceptions.add(new DBException(
          "Length of " + getValue().length() + " on Value is greater than the allowed length of 255."));
    }

    if (!exceptions.isEmpty()) {
      throw new CollectionException(exceptions, "Validation of the bean AUDIT_TRAIL failed.");
    }
  }

  /**
   * The seven values follow the column order shared by INSERT_DEF and UPDATE_DEF; only the key's
   * position differs between the two.
   */
  private Object[] getBindVariables() throws DBException {
    List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] {
        getAction(), getAuditDate(), getColumnName(), getEntityName(), getRowId(), getTableName(), getValue() });

    // inserts bind the new key first, updates bind the key last for the where clause
    if (getPrimaryKeyId() == null) {
      // Drawing the key here stores it on the bean, so insert order is used only while the key is
      // still null when persistInsert runs.
      setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(TABLE));
      bindVariables.add(0, getPrimaryKeyId());
    } else {
      bindVariables.add(getPrimaryKeyId());
    }

    return bindVariables.toArray();
  }

  @Override
  protected boolean memberEquals(AuditTrailBean auditTrailBean) {
    // The primary key and all seven column fields must match; the revision is not compared, so two
    // reads of the same row at different revisions can still compare equal.
    return LangUtil.objsEquals(getPrimaryKeyId(), auditTrailBean.getPrimaryKeyId())
        && LangUtil.objsEquals(getAction(), auditTrailBean.getAction())
        && LangUtil.objsEquals(getAuditDate(), auditTrailBean.getAuditDate())
        && LangUtil.objsEquals(getColumnName(), auditTrailBean.getColumnName())
        && LangUtil.objsEquals(getEntityName(), auditTrailBean.getEntityName())
        && LangUtil.objsEquals(getRowId(), auditTrailBean.getRowId())
        && LangUtil.objsEquals(getTableName(), auditTrailBean.getTableName())
        && LangUtil.objsEquals(getValue(), auditTrailBean.getValue());
  }

  /**
   * Keys keep the insertion order of the LinkedHashMap, so the type marker comes first, then key,
   * revision and the column values.
   */
  public Map<String, Object> toMap(boolean includeChildren) throws DBException {
    Map<String, Object> retVal = new LinkedHashMap<>();
    retVal.put("com.renvilia.bean.type", "com.renvilia.jdk.AuditTrailBean");
    retVal.put("AuditTrailBean.PrimaryKeyId", getPrimaryKeyId());
    retVal.put("AuditTrailBean.Revision", getRevision());
    retVal.put("AuditTrailBean.Action", getAction());
    retVal.put("AuditTrailBean.AuditDate", getAuditDate());
    retVal.put("AuditTrailBean.ColumnName", getColumnName());
    retVal.put("AuditTrailBean.EntityName", getEntityName());
    retVal.put("AuditTrailBean.RowId", getRowId());
    retVal.put("AuditTrailBean.TableName", getTableName());
    retVal.put("AuditTrailBean.Value", getValue());

    return retVal;
  }

}
