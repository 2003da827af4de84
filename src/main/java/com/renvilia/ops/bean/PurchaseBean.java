/*
 * Maps rows of the PURCHASE table to beans and writes them back with optimistic revision checks.
 * Static readers run a ReadStmtDefinition through the thread context's database and turn each Row
 * into a bean with transformReadRow. Setters record changes through handleNullAndMemberChange.
 * Inserts and updates go through persist, which saves a changed parent licence first, then
 * validates, then binds the column values in the order the SQL expects. The licence link is held
 * either as a raw id or as a LicenceBean, and setting one clears the other.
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
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.LangUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.renvilia.jdk.db.Connection.DBType.CLOB;
import static com.renvilia.jdk.db.Connection.DBType.DATETIME;
import static com.renvilia.jdk.db.Connection.DBType.LONG;
import static com.renvilia.jdk.lang.ThreadContext.get;

@AbstractBean.TableName(PurchaseBean.RAW_TABLE_NAME)
public class PurchaseBean extends AbstractBean<PurchaseBean> {

  /**
   * The constructor is private, so sort options come only from the Columns methods, which pass the
   * column name, a direction and the case flag.
   */
  public static class SortOption extends AbstractSort {
    private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
      super(col.name(), dir, caseInsensitive);
    }
  }

  /**
   * The sizes match the limits validate enforces: 10 characters for the id's text form and 65535
   * for the details. PURCHASE_DATE has no size.
   */
  public enum Columns {
    LICENCE_ID(10)
    , PURCHASE_DATE(null)
    , PURCHASE_DETAILS(65535)
    , PURCHASE_ID(10)
    ;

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

  public static final String RAW_TABLE_NAME = "PURCHASE";
  /**
   * Every SQL string in this class names the table in this prefixed form, while the raw name is
   * what goes to transformReadDef, the sequence lookup and revisions.
   */
  public static final String TOKENIZED_TABLE_NAME = "$px$PURCHASE";

  private Long mLicenceId;
  private DateTime mPurchaseDate;
  private String mPurchaseDetails;

  /**
   * When set, this bean takes precedence over mLicenceId in getLicenceId. setLicence and
   * setLicenceId each null out the other field.
   */
  private LicenceBean mLicenceBeanByLicenceId;
  

  /**
   * The column order here must match RETURN_TYPES and COLUMNS. The trailing and leading spaces let
   * SELECT and FROM be concatenated directly.
   */
  public static final String SELECT = "select PURCHASE.PURCHASE_ID, PURCHASE.LICENCE_ID, PURCHASE.PURCHASE_DATE, PURCHASE.PURCHASE_DETAILS, PURCHASE.REVISION " ;
  public static final String FROM = " from $px$PURCHASE PURCHASE " ;

  public static final String SELECT_SQL = SELECT + FROM;

  @ColumnMethod
  public Long getLicenceId() {
    // After setLicence(bean) with primary key 7, this returns 7 even though mLicenceId is null. If
    // that bean is not yet saved, its key, and so this result, may be null.
    return mLicenceBeanByLicenceId != null ? mLicenceBeanByLicenceId.getPrimaryKeyId() : mLicenceId;
  }

  @ColumnMethod
  public DateTime getPurchaseDate() {
    return mPurchaseDate;
  }

  @ColumnMethod
  public String getPurchaseDetails() {
    return mPurchaseDetails;
  }


  @SuppressWarnings("WeakerAccess")
  @ColumnMethod
  public void setLicenceId(Long licenceId) {
    // The change is recorded before assignment because the old value is still needed.
    handleNullAndMemberChange(Columns.LICENCE_ID.name(), mLicenceId, licenceId, false);
    mLicenceId = licenceId;
    mLicenceBeanByLicenceId = null;
  }

  @ColumnMethod
  public void setPurchaseDate(DateTime purchaseDate) {
    handleNullAndMemberChange(Columns.PURCHASE_DATE.name(), mPurchaseDate, purchaseDate, false);
    mPurchaseDate = purchaseDate;
  }

  @ColumnMethod
  public void setPurchaseDetails(String purchaseDetails) {
    handleNullAndMemberChange(Columns.PURCHASE_DETAILS.name(), mPurchaseDetails, purchaseDetails, false);
    mPurchaseDetails = purchaseDetails;
  }


  /**
   * These five entries run in parallel with COLUMNS and the SELECT list: PURCHASE_ID, LICENCE_ID,
   * PURCHASE_DATE, PURCHASE_DETAILS, REVISION. Change all three together.
   */
  public static final DBType[] RETURN_TYPES =
      new DBType[] { LONG,
          LONG,
          DATETIME,
          CLOB,
          LONG};

  public static final List<String> COLUMNS =
      Arrays.asList("PURCHASE_ID",
          "LICENCE_ID",
          "PURCHASE_DATE",
          "PURCHASE_DETAILS",
          "REVISION");

  private static final ReadStmtDefinition GET_PURCHASE_ROWS_BY_LICENCE_ID =
      new ReadStmtDefinition("select PURCHASE.PURCHASE_ID, PURCHASE.LICENCE_ID, PURCHASE.PURCHASE_DATE, PURCHASE.PURCHASE_DETAILS, PURCHASE.REVISION  from $px$PURCHASE PURCHASE  where LICENCE_ID = ?",
          new DBType[]{LONG}, RETURN_TYPES, COLUMNS);

  

  public static List<PurchaseBean> getPurchaseBeanRowsByLicence(LicenceBean licence, SortOption... sort)
      throws DBException {
    // Dereferences licence, so a null argument throws NullPointerException. Only the licence's
    // primary key is bound.
    return getPurchaseBeanRows(transformReadDef(GET_PURCHASE_ROWS_BY_LICENCE_ID, get().getDatabase(), RAW_TABLE_NAME, sort),
        licence.getPrimaryKeyId());
  }

  public LicenceBean getLicence() throws DBException {
    // When only the id is known, the licence is fetched by key on every call and not cached. It
    // returns null when neither the id nor the bean is set.
    if (mLicenceBeanByLicenceId == null && getLicenceId() != null) {
      return LicenceBean.getLicenceBeanByPrimaryKey(getLicenceId());
    }
    return mLicenceBeanByLicenceId;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setLicence(LicenceBean licenceBean) {
    // The change is logged under the LICENCE_ID column, with the bean objects as the old and new
    // values.
    handleNullAndMemberChange(Columns.LICENCE_ID.name(), mLicenceBeanByLicenceId, licenceBean, false);
    mLicenceBeanByLicenceId = licenceBean;
    mLicenceId = null;
  }

  /**
   * Prepared insert statement
   */
  private static final OptimisticStmtDefinition INSERT_DEF =
      new OptimisticStmtDefinition(RAW_TABLE_NAME,
          "insert into $px$PURCHASE(PURCHASE_ID, LICENCE_ID, PURCHASE_DATE, PURCHASE_DETAILS) values (?, ?, ?, ?)",
          new DBType[] { LONG, LONG, DATETIME, CLOB});
  /**
   * Prepared update statement
   */
  private static final OptimisticStmtDefinition UPDATE_DEF =
      new OptimisticStmtDefinition(RAW_TABLE_NAME,
          "update $px$PURCHASE set LICENCE_ID = ?, PURCHASE_DATE = ?, PURCHASE_DETAILS = ? where PURCHASE_ID = ?",
          new DBType[] { LONG, DATETIME, CLOB, LONG});
  /**
   * Prepared delete statement
   */
  private static final OptimisticStmtDefinition DELETE_DEF =
      new OptimisticStmtDefinition(RAW_TABLE_NAME, "delete from $px$PURCHASE where PURCHASE_ID = ?",new DBType[] { LONG});

  /**
   * handleParents runs first so a newly saved licence's key is in place before validate checks
   * that the licence id is not null and before getBindVariables reads it.
   */
  private StatementDefinition.Revision persist(OptimisticStmtDefinition def, StatementDefinition.Revision rev)
      throws DBException {
    handleParents();

    validate();

    // rev is null for inserts. The returned Revision is what the caller keeps for the next
    // optimistic check.
    return get().executeOptimisticDML(def, rev, getBindVariables());
  }

  @Override
  protected StatementDefinition.Revision persistInsert() throws DBException {
    return persist(INSERT_DEF, null);
  }

  @Override
  protected StatementDefinition.Revision persistUpdate() throws DBException {
    // Passing the current revision makes the update depend on the stored row still carrying that
    // revision.
    return persist(UPDATE_DEF, getRevision());
  }

  @Override
  protected void persistDelete(boolean cascadeDelete) throws DBException {
    get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
  }
  
  /**
   * Built lazily on the first readLock call, using that call's database for the row-lock SQL, then
   * shared by all instances.
   */
  private static ReadStmtDefinition sReadLockDef = null;

  public void readLock() throws DBException {
    if (sReadLockDef == null) {
      // Binds two LONG values: the primary key and the revision number.
      sReadLockDef = new ReadStmtDefinition(
          get().getDatabase().getRowLockSQL(
              SELECT, FROM, "where PURCHASE_ID = ? and REVISION = ?")
          , LONG, LONG);
    }

    List<PurchaseBean> jobRows = getPurchaseBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
    // No row returned means the row is gone or its revision has moved on since this bean was
    // loaded.
    if (jobRows.isEmpty()) {
      throw new NoRowsAffectedException("Could not lock row by pk and revision " +
          get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
    }
  }

  private static final ReadStmtDefinition GET_PURCHASE =
      new ReadStmtDefinition(SELECT_SQL,
          null, RETURN_TYPES, COLUMNS);

  public static List<PurchaseBean> getAllPurchaseBeanRows(SortOption... sort) throws DBException {
    // GET_PURCHASE has no where clause and null bind types, so this reads every row with no bind
    // variables.
    return getPurchaseBeanRows(transformReadDef(GET_PURCHASE, get().getDatabase(), RAW_TABLE_NAME, sort));
  }

  public static List<PurchaseBean> getPurchaseBeanRows(ReadStmtDefinition stmt, Object... bindVars)
      throws DBException {
    List<PurchaseBean> retVal = new ArrayList<PurchaseBean>();
    List<Row> rows = get().executeQueryDisconnected(stmt, bindVars);
    // Beans are added in the order the query returns the rows.
    for (Row row : rows) {
      retVal.add(transformReadRow(row));
    }
    return retVal;
  }

  public static PurchaseBean getSinglePurchaseBean(ReadStmtDefinition stmt, Object... bindVars)
      throws DBException {
    Row row = get().getSingleRow(stmt, bindVars);
    return transformReadRow(row);
  }

  /**
   * The setters used below record changes, so afterwards the audit items, old values,
   * explicit-null set and changed flag are cleared. That way a freshly loaded bean reads as
   * unchanged.
   */
  public static final PurchaseBean transformReadRow(Row row) {
    PurchaseBean purchaseBean = new PurchaseBean();
    purchaseBean.setPrimaryKeyId(row.getLong("PURCHASE_ID"));
    purchaseBean.setLicenceId(row.getLong("LICENCE_ID"));
    purchaseBean.setPurchaseDate(row.getDateTime("PURCHASE_DATE"));
    purchaseBean.setPurchaseDetails(row.getString("PURCHASE_DETAILS"));
    // The revision is tagged with the table name.
    purchaseBean.setRevision(new StatementDefinition.Revision("PURCHASE", row.getLong("REVISION")));

    purchaseBean.mAuditItems.clear();
    purchaseBean.mOldVals.clear();
    purchaseBean.mExplicitNullFields.clear();
    purchaseBean.mIsBeanChanged = false;
    return purchaseBean;
  }

  

  private static final ReadStmtDefinition GET_PURCHASE_BY_PK =
      new ReadStmtDefinition("select PURCHASE.PURCHASE_ID, PURCHASE.LICENCE_ID, PURCHASE.PURCHASE_DATE, PURCHASE.PURCHASE_DETAILS, PURCHASE.REVISION  from $px$PURCHASE PURCHASE  where PURCHASE_ID = ?",
          new DBType[] { LONG },RETURN_TYPES, COLUMNS);

  public static PurchaseBean getPurchaseBeanByPrimaryKey(Long primaryKeyId) throws DBException {
    return transformReadRow(get().getSingleRow(GET_PURCHASE_BY_PK, primaryKeyId));
  }

  public static PurchaseBean getPurchaseBeanByPrimaryKeyAndRevision(
      Long primaryKeyId, StatementDefinition.Revision revision) throws DBException {

    // Loads by key first, then checks the loaded bean against the supplied revision with
    // verifyRevision before returning it.
    PurchaseBean purchaseBean = getPurchaseBeanByPrimaryKey(primaryKeyId);

    purchaseBean.verifyRevision(revision);

    return purchaseBean;
  }

  

  private static final ReadStmtDefinition GET_PURCHASE_BY_LICENCE_ID =
      new ReadStmtDefinition("select PURCHASE.PURCHASE_ID, PURCHASE.LICENCE_ID, PURCHASE.PURCHASE_DATE, PURCHASE.PURCHASE_DETAILS, PURCHASE.REVISION  from $px$PURCHASE PURCHASE  where LICENCE_ID = ? ",
          new DBType[] { LONG },RETURN_TYPES, COLUMNS);
  
  /**
   * Takes a raw id, so callers need no LicenceBean. Its query matches
   * GET_PURCHASE_ROWS_BY_LICENCE_ID apart from a trailing space.
   */
  public static List<PurchaseBean> getPurchaseBeanRowsByLicenceId(Long licenceId, SortOption... sort)
      throws DBException {
    return getPurchaseBeanRows(
        transformReadDef(GET_PURCHASE_BY_LICENCE_ID, get().getDatabase(), RAW_TABLE_NAME, sort),
        licenceId);
  }
  

  protected void handleParents() throws DBException {
    // Only a linked licence bean that reports changes is saved. Its key is then copied into
    // mLicenceId, but the bean reference stays, so getLicenceId keeps reading the bean's key.
    if (mLicenceBeanByLicenceId != null && mLicenceBeanByLicenceId.isBeanChanged()) {
      mLicenceBeanByLicenceId.persist();
      mLicenceId = mLicenceBeanByLicenceId.getPrimaryKeyId();
    }
  }

  @Override
  public void validate() throws CollectionException {
    List<Exception> exceptions = new ArrayList<Exception>();

    if (getLicenceId() == null) {
      exceptions.add(new DBException("LicenceId does not allow nulls."));
    }
    // The length is measured on the decimal text. 12345678901 has 11 characters and fails, and a
    // minus sign counts toward the limit.
    if (getLicenceId() != null &&
        getLicenceId().toString().length() > 10) {
      exceptions.add(new DBException("Length of " + getLicenceId().toString().length() +
          " on LicenceId is greater than the allowed scale of 10."));
    }
    if (getPurchaseDate() == null) {
      exceptions.add(new DBException("PurchaseDate does not allow nulls."));
    }
    if (getPurchaseDetails() == null) {
      exceptions.add(new DBException("PurchaseDetails does not allow nulls."));
    }
    if (getPurchaseDetails() != null &&
        getPurchaseDetails().length() > 65535) {
      exceptions.add(new DBException("Length of " + getPurchaseDetails().length() +
          " on PurchaseDetails is greater than the allowed length of 65535."));
    }
    

    if (!exceptions.isEmpty()) {
      throw new CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
    }
  }

  /**
   * The bind order must match the SQL. For an insert the key is null, so a key is drawn from the
   * table sequence, stored on the bean and put first: [id, licence, date, details], as INSERT_DEF
   * expects. For an update the key goes last, [licence, date, details, id], to fill the where
   * clause of UPDATE_DEF.
   */
  private Object[] getBindVariables() throws DBException {
    List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] { getLicenceId(),
        getPurchaseDate(),
        getPurchaseDetails() });
    if (getPrimaryKeyId() == null) {
      setPrimaryKeyId(get().getDatabase().getNextSequence(RAW_TABLE_NAME));
      bindVariables.add(0, getPrimaryKeyId());
    } else {
      bindVariables.add(getPrimaryKeyId());
    }
    return bindVariables.toArray();
  }

  /**
   * Compares the primary key and the three column values. The revision is not compared.
   */
  @SuppressWarnings("RedundantIfStatement")
  @Override
  protected boolean memberEquals(PurchaseBean purchaseBean) {
    if (!LangUtil.objsEquals(getPrimaryKeyId(), purchaseBean.getPrimaryKeyId())) { return false; }
    if (!LangUtil.objsEquals(getLicenceId(), purchaseBean.getLicenceId())) { return false; }
    if (!LangUtil.objsEquals(getPurchaseDate(), purchaseBean.getPurchaseDate())) { return false; }
    if (!LangUtil.objsEquals(getPurchaseDetails(), purchaseBean.getPurchaseDetails())) {
      return false;
    }

    return true;
  }

  @Override
  public Map<String, Object> toMap(boolean includeChildren) throws DBException {

    // LinkedHashMap keeps the entries in insertion order, type marker first.
    Map<String, Object> retVal = new LinkedHashMap<String, Object>();
    retVal.put("com.renvilia.bean.type", "com.renvilia.ops.PurchaseBean");
    retVal.put("PurchaseBean.PrimaryKeyId", getPrimaryKeyId());
    retVal.put("PurchaseBean.Revision", getRevision());
    retVal.put("PurchaseBean.LicenceId", getLicenceId());
    retVal.put("PurchaseBean.PurchaseDate", getPurchaseDate());
    retVal.put("PurchaseBean.PurchaseDetails", getPurchaseDetails());

    return retVal;
  }

}
