/*
 * Maps rows of the KEY_INSTANCE table to mutable bean objects and writes them back. Each read path
 * runs a ReadStmtDefinition through the current ThreadContext and turns every returned Row into a
 * bean with transformReadRow, which then clears change tracking so a freshly loaded bean starts
 * out unchanged. Writes go through persistInsert, persistUpdate and persistDelete: the first two
 * persist a changed parent licence, validate, and run an optimistic DML statement tied to the
 * bean's revision. The licence link is held either as a raw id or as an attached LicenceBean;
 * setting one clears the other, and getLicenceId prefers the attached bean's key. Every statement
 * is resolved through ThreadContext.get(), so a thread context must be in place before any of
 * these calls.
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
 * Bean for one KEY_INSTANCE row: nine column fields plus the key and revision held by the base
 * class, with an optional in-memory link to the parent licence.
 */
@AbstractBean.TableName("KEY_INSTANCE")
public class KeyInstanceBean extends AbstractBean<KeyInstanceBean> {

  /**
   * The raw name is what statement definitions, revisions and the key sequence are keyed on, while
   * the SQL text itself uses the $px$-prefixed form.
   */
  public static final String RAW_TABLE_NAME = "KEY_INSTANCE";
  public static final String TOKENIZED_TABLE_NAME = "$px$KEY_INSTANCE";

  private DateTime mExpiryTime;
  private Long mKeyOrdinal;
  private DateTime mLeaseExpiryTime;
  private Long mLicenceId;
  private String mRenewalAppVersion;
  private String mRenewalDesignator;
  private String mRenewalIp;
  private DateTime mRenewalTime;
  private String mRenewalToken;

  /**
   * When non-null, this attached parent is the source of the licence key and mLicenceId is kept
   * null; setLicenceId and setLicence each clear the other field.
   */
  private LicenceBean mLicenceBeanByLicenceId;

  /**
   * Column order here is positional: it must match RETURN_TYPES and COLUMNS entry for entry, with
   * KEY_INSTANCE_ID first and REVISION eleventh.
   */
  public static final String SELECT = "select KEY_INSTANCE.KEY_INSTANCE_ID, KEY_INSTANCE.EXPIRY_TIME, KEY_INSTANCE.KEY_ORDINAL, KEY_INSTANCE.LEASE_EXPIRY_TIME, KEY_INSTANCE.LICENCE_ID, KEY_INSTANCE.RENEWAL_APP_VERSION, KEY_INSTANCE.RENEWAL_DESIGNATOR, KEY_INSTANCE.RENEWAL_IP, KEY_INSTANCE.RENEWAL_TIME, KEY_INSTANCE.RENEWAL_TOKEN, KEY_INSTANCE.REVISION ";
  /**
   * Kept separate from SELECT because readLock hands both pieces to the database to build
   * dialect-specific row-lock SQL.
   */
  public static final String FROM = " from $px$KEY_INSTANCE KEY_INSTANCE ";
  public static final String SELECT_SQL = SELECT + FROM;

  @ColumnMethod
  public DateTime getExpiryTime() {
    return mExpiryTime;
  }

  @ColumnMethod
  public Long getKeyOrdinal() {
    return mKeyOrdinal;
  }

  @ColumnMethod
  public DateTime getLeaseExpiryTime() {
    return mLeaseExpiryTime;
  }

  /**
   * Returns the attached licence bean's key when one is attached, otherwise the stored raw id;
   * after setLicence the value written and validated comes from that bean.
   */
  @ColumnMethod
  public Long getLicenceId() {
    if (mLicenceBeanByLicenceId == null) {
      return mLicenceId;
    }
    return mLicenceBeanByLicenceId.getPrimaryKeyId();
  }

  @ColumnMethod
  public String getRenewalAppVersion() {
    return mRenewalAppVersion;
  }

  @ColumnMethod
  public String getRenewalDesignator() {
    return mRenewalDesignator;
  }

  @ColumnMethod
  public String getRenewalIp() {
    return mRenewalIp;
  }

  @ColumnMethod
  public DateTime getRenewalTime() {
    return mRenewalTime;
  }

  @ColumnMethod
  public String getRenewalToken() {
    return mRenewalToken;
  }

  @ColumnMethod
  public void setExpiryTime(DateTime expiryTime) {
    // The old value is passed before the field is overwritten, so the change handler sees both the
    // previous and the new value; every setter below follows this order.
    handleNullAndMemberChange(Columns.EXPIRY_TIME.name(), mExpiryTime, expiryTime, false);
    mExpiryTime = expiryTime;
  }

  @ColumnMethod
  public void setKeyOrdinal(Long keyOrdinal) {
    handleNullAndMemberChange(Columns.KEY_ORDINAL.name(), mKeyOrdinal, keyOrdinal, false);
    mKeyOrdinal = keyOrdinal;
  }

  @ColumnMethod
  public void setLeaseExpiryTime(DateTime leaseExpiryTime) {
    handleNullAndMemberChange(Columns.LEASE_EXPIRY_TIME.name(), mLeaseExpiryTime, leaseExpiryTime, false);
    mLeaseExpiryTime = leaseExpiryTime;
  }

  @ColumnMethod
  public void setLicenceId(Long licenceId) {
    handleNullAndMemberChange(Columns.LICENCE_ID.name(), mLicenceId, licenceId, false);
    mLicenceId = licenceId;
    // Dropping the attached bean ensures getLicenceId returns the id just set rather than the old
    // bean's key.
    mLicenceBeanByLicenceId = null;
  }

  @ColumnMethod
  public void setRenewalAppVersion(String renewalAppVersion) {
    handleNullAndMemberChange(Columns.RENEWAL_APP_VERSION.name(), mRenewalAppVersion, renewalAppVersion, false);
    mRenewalAppVersion = renewalAppVersion;
  }

  @ColumnMethod
  public void setRenewalDesignator(String renewalDesignator) {
    handleNullAndMemberChange(Columns.RENEWAL_DESIGNATOR.name(), mRenewalDesignator, renewalDesignator, false);
    mRenewalDesignator = renewalDesignator;
  }

  @ColumnMethod
  public void setRenewalIp(String renewalIp) {
    handleNullAndMemberChange(Columns.RENEWAL_IP.name(), mRenewalIp, renewalIp, false);
    mRenewalIp = renewalIp;
  }

  @ColumnMethod
  public void setRenewalTime(DateTime renewalTime) {
    handleNullAndMemberChange(Columns.RENEWAL_TIME.name(), mRenewalTime, renewalTime, false);
    mRenewalTime = renewalTime;
  }

  @ColumnMethod
  public void setRenewalToken(String renewalToken) {
    handleNullAndMemberChange(Columns.RENEWAL_TOKEN.name(), mRenewalToken, renewalToken, false);
    mRenewalToken = renewalToken;
  }

  /**
   * Sizes mirror the limits hardcoded in validate: digit counts for numeric columns, character
   * lengths for strings, and null for date-time columns, which have no length check.
   */
  public static enum Columns {

    EXPIRY_TIME(null),
    KEY_INSTANCE_ID(10),
    KEY_ORDINAL(10),
    LEASE_EXPIRY_TIME(null),
    LICENCE_ID(10),
    RENEWAL_APP_VERSION(10),
    RENEWAL_DESIGNATOR(255),
    RENEWAL_IP(255),
    RENEWAL_TIME(null),
    RENEWAL_TOKEN(255);

    private Integer mSize;

    public Integer getSize() {
      return mSize;
    }

    Columns(Integer size) {
      mSize = size;
    }

    /**
     * The CI variants pass true for case-insensitive ordering; all four build sorts whose key is
     * this constant's exact column name.
     */
    public KeyInstanceBean.SortOption asc() {
      return new SortOption(this, Direction.ASC, false);
    }

    public KeyInstanceBean.SortOption desc() {
      return new SortOption(this, Direction.DESC, false);
    }

    public KeyInstanceBean.SortOption ascCI() {
      return new SortOption(this, Direction.ASC, true);
    }

    public KeyInstanceBean.SortOption descCI() {
      return new SortOption(this, Direction.DESC, true);
    }
  }

  public static class SortOption extends AbstractSort {

    /**
     * Private, so sort options can only come from the Columns factory methods and always name a
     * real column.
     */
    private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
      super(col.name(), dir, caseInsensitive);
    }
  }

  /**
   * Types for the eleven selected columns in SELECT order, ending with the LONG REVISION column.
   */
  public static final DBType[] RETURN_TYPES = new DBType[] {
      DBType.LONG,
      DBType.DATETIME,
      DBType.LONG,
      DBType.DATETIME,
      DBType.LONG,
      DBType.STRING,
      DBType.STRING,
      DBType.STRING,
      DBType.DATETIME,
      DBType.STRING,
      DBType.LONG
    };

  /**
   * Column names in the same order as SELECT and RETURN_TYPES; transformReadRow reads values by
   * these names, not by position.
   */
  public static final List<String> COLUMNS = Arrays.asList("KEY_INSTANCE_ID", "EXPIRY_TIME", "KEY_ORDINAL", "LEASE_EXPIRY_TIME", "LICENCE_ID", "RENEWAL_APP_VERSION", "RENEWAL_DESIGNATOR", "RENEWAL_IP", "RENEWAL_TIME", "RENEWAL_TOKEN", "REVISION");

  /**
   * Same query as GET_KEY_INSTANCE_BY_LICENCE_ID apart from trailing whitespace; this one backs
   * the bean-based lookup below.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_KEY_INSTANCE_ROWS_BY_LICENCE_ID = new StatementDefinition.ReadStmtDefinition("select KEY_INSTANCE.KEY_INSTANCE_ID, KEY_INSTANCE.EXPIRY_TIME, KEY_INSTANCE.KEY_ORDINAL, KEY_INSTANCE.LEASE_EXPIRY_TIME, KEY_INSTANCE.LICENCE_ID, KEY_INSTANCE.RENEWAL_APP_VERSION, KEY_INSTANCE.RENEWAL_DESIGNATOR, KEY_INSTANCE.RENEWAL_IP, KEY_INSTANCE.RENEWAL_TIME, KEY_INSTANCE.RENEWAL_TOKEN, KEY_INSTANCE.REVISION  from $px$KEY_INSTANCE KEY_INSTANCE  where LICENCE_ID = ?", new DBType[]{DBType.LONG}, RETURN_TYPES, COLUMNS);

  public static List<KeyInstanceBean> getKeyInstanceBeanRowsByLicence(LicenceBean licence, KeyInstanceBean.SortOption ... sort) throws DBException {
    // Binds the licence bean's key, so a null licence fails at licence.getPrimaryKeyId(); an empty
    // sort list leaves the statement's ordering as transformReadDef produces it.
    return getKeyInstanceBeanRows(transformReadDef(GET_KEY_INSTANCE_ROWS_BY_LICENCE_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), licence.getPrimaryKeyId());
  }

  /**
   * With only a raw id, this loads a fresh LicenceBean on every call and does not cache it in the
   * field; with an attached bean it returns that instance; with neither it returns null.
   */
  public LicenceBean getLicence() throws DBException {
    if (mLicenceBeanByLicenceId == null && getLicenceId() != null) {
      return LicenceBean.getLicenceBeanByPrimaryKey(getLicenceId());
    }
    return mLicenceBeanByLicenceId;
  }

  public void setLicence(LicenceBean licenceBean) {
    // The change is recorded under the LICENCE_ID column name, since the bean link is what
    // supplies that column's value.
    handleNullAndMemberChange(Columns.LICENCE_ID.name(), mLicenceBeanByLicenceId, licenceBean, false);
    mLicenceBeanByLicenceId = licenceBean;
    // Clearing the raw id makes getLicenceId read from the bean; passing null here leaves both
    // null, so validate later rejects the missing LicenceId.
    mLicenceId = null;
  }

  /**
   * Insert binds ten values with KEY_INSTANCE_ID first, while the update binds the same nine
   * columns and then the key last for its where clause; getBindVariables builds exactly one of
   * these two layouts.
   */
  private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "insert into $px$KEY_INSTANCE(KEY_INSTANCE_ID, EXPIRY_TIME, KEY_ORDINAL, LEASE_EXPIRY_TIME, LICENCE_ID, RENEWAL_APP_VERSION, RENEWAL_DESIGNATOR, RENEWAL_IP, RENEWAL_TIME, RENEWAL_TOKEN) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new DBType[]{DBType.LONG, DBType.DATETIME, DBType.LONG, DBType.DATETIME, DBType.LONG, DBType.STRING, DBType.STRING, DBType.STRING, DBType.DATETIME, DBType.STRING});
  private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "update $px$KEY_INSTANCE set EXPIRY_TIME = ?, KEY_ORDINAL = ?, LEASE_EXPIRY_TIME = ?, LICENCE_ID = ?, RENEWAL_APP_VERSION = ?, RENEWAL_DESIGNATOR = ?, RENEWAL_IP = ?, RENEWAL_TIME = ?, RENEWAL_TOKEN = ? where KEY_INSTANCE_ID = ?", new DBType[]{DBType.DATETIME, DBType.LONG, DBType.DATETIME, DBType.LONG, DBType.STRING, DBType.STRING, DBType.STRING, DBType.DATETIME, DBType.STRING, DBType.LONG});
  private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "delete from $px$KEY_INSTANCE where KEY_INSTANCE_ID = ?", new DBType[]{DBType.LONG});

  /**
   * handleParents runs first so a newly persisted licence's key is copied in before validate
   * checks LicenceId and before the bind variables read it.
   */
  private StatementDefinition.Revision persist(OptimisticStmtDefinition def, StatementDefinition.Revision rev) throws DBException {
    handleParents();
    validate();
    return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
  }

  @Override
  protected StatementDefinition.Revision persistInsert() throws DBException {
    // No revision is passed because the row does not exist yet.
    return persist(INSERT_DEF, null);
  }

  @Override
  protected StatementDefinition.Revision persistUpdate() throws DBException {
    // Passes the revision loaded with the bean so the optimistic statement is checked against the
    // version this bean was read at.
    return persist(UPDATE_DEF, getRevision());
  }

  @Override
  protected void persistDelete(boolean cascadeDelete) throws DBException {
    // Deletes by primary key alone, checked against the bean's current revision.
    ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
  }

  /**
   * Built lazily on first use because the lock SQL depends on the database dialect obtained from
   * the thread context; it is then reused for every later call.
   */
  private static StatementDefinition.ReadStmtDefinition sReadLockDef;

  /**
   * Re-selects this row by key and revision using the dialect's row-lock form; the returned beans
   * are discarded and only the row count matters.
   */
  public void readLock() throws DBException {
    if (sReadLockDef == null) {
      sReadLockDef = new StatementDefinition.ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where KEY_INSTANCE_ID = ? and REVISION = ?"), DBType.LONG, DBType.LONG);
    }
    List<KeyInstanceBean> jobRows = getKeyInstanceBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
    // An empty result means no row has this key with this revision, for example because it was
    // updated or deleted after this bean was loaded.
    if (jobRows.isEmpty()) {
      // The message embeds the lock SQL with the key and revision substituted in, so the failing
      // lookup can be seen directly.
      throw new NoRowsAffectedException("Could not lock row by pk and revision "+ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
    }
  }

  /**
   * No bind types: this selects every row of the table, with ordering added only through
   * transformReadDef.
   */
  private static final ReadStmtDefinition GET_KEY_INSTANCE = new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

  public static List<KeyInstanceBean> getAllKeyInstanceBeanRows(KeyInstanceBean.SortOption ... sort) throws DBException {
    return getKeyInstanceBeanRows(transformReadDef(GET_KEY_INSTANCE, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
  }

  /**
   * Runs the query disconnected and converts every row in returned order; zero rows yield an empty
   * list, never null.
   */
  public static List<KeyInstanceBean> getKeyInstanceBeanRows(ReadStmtDefinition stmt, Object ... bindVars) throws DBException {
    List<KeyInstanceBean> retVal = new ArrayList<KeyInstanceBean>();
    List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
    for (Row row : rows) {
      retVal.add(transformReadRow(row));
    }
    return retVal;
  }

  public static KeyInstanceBean getSingleKeyInstanceBean(ReadStmtDefinition stmt, Object ... bindVars) throws DBException {
    // How zero or several matching rows are handled is decided by getSingleRow; this method only
    // converts the one row it returns.
    Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
    return transformReadRow(row);
  }

  public static final KeyInstanceBean transformReadRow(Row row) {
    KeyInstanceBean keyInstanceBean = new KeyInstanceBean();

    // The key is set before the column setters so the bean already carries its identity while they
    // record their changes.
    keyInstanceBean.setPrimaryKeyId(row.getLong(Columns.KEY_INSTANCE_ID.name()));

    keyInstanceBean.setExpiryTime(row.getDateTime(Columns.EXPIRY_TIME.name()));
    keyInstanceBean.setKeyOrdinal(row.getLong(Columns.KEY_ORDINAL.name()));
    keyInstanceBean.setLeaseExpiryTime(row.getDateTime(Columns.LEASE_EXPIRY_TIME.name()));
    // Only the raw licence id is set; no LicenceBean is loaded, so getLicence fetches the parent
    // on demand.
    keyInstanceBean.setLicenceId(row.getLong(Columns.LICENCE_ID.name()));
    keyInstanceBean.setRenewalAppVersion(row.getString(Columns.RENEWAL_APP_VERSION.name()));
    keyInstanceBean.setRenewalDesignator(row.getString(Columns.RENEWAL_DESIGNATOR.name()));
    keyInstanceBean.setRenewalIp(row.getString(Columns.RENEWAL_IP.name()));
    keyInstanceBean.setRenewalTime(row.getDateTime(Columns.RENEWAL_TIME.name()));
    keyInstanceBean.setRenewalToken(row.getString(Columns.RENEWAL_TOKEN.name()));

    // The revision is built from the REVISION column and tied to the raw table name, which is what
    // the optimistic update and delete later check.
    keyInstanceBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));

    // The setters above were recorded as edits; clearing audit items, old values, explicit nulls
    // and the changed flag makes the loaded bean start out unchanged instead of carrying the load
    // as pending changes.
    keyInstanceBean.mAuditItems.clear();
    keyInstanceBean.mOldVals.clear();
    keyInstanceBean.mExplicitNullFields.clear();
    keyInstanceBean.mIsBeanChanged = false;
    return keyInstanceBean;
  }

  /**
   * The licence id and key ordinal pair is looked up as a single row through getSingleRow.
   */
  private static final ReadStmtDefinition GET_KEY_INSTANCE_BY_LICENCE_ID_AND_KEY_ORDINAL = new ReadStmtDefinition("select KEY_INSTANCE.KEY_INSTANCE_ID, KEY_INSTANCE.EXPIRY_TIME, KEY_INSTANCE.KEY_ORDINAL, KEY_INSTANCE.LEASE_EXPIRY_TIME, KEY_INSTANCE.LICENCE_ID, KEY_INSTANCE.RENEWAL_APP_VERSION, KEY_INSTANCE.RENEWAL_DESIGNATOR, KEY_INSTANCE.RENEWAL_IP, KEY_INSTANCE.RENEWAL_TIME, KEY_INSTANCE.RENEWAL_TOKEN, KEY_INSTANCE.REVISION  from $px$KEY_INSTANCE KEY_INSTANCE  where LICENCE_ID = ? and KEY_ORDINAL = ? ", new DBType[]{DBType.LONG, DBType.LONG}, RETURN_TYPES, COLUMNS);
  public static KeyInstanceBean getKeyInstanceBeanByLicenceIdAndKeyOrdinal(Long licenceId, Long keyOrdinal) throws DBException {
    return transformReadRow(ThreadContext.get().getSingleRow(GET_KEY_INSTANCE_BY_LICENCE_ID_AND_KEY_ORDINAL, licenceId, keyOrdinal));
  }

  private static final ReadStmtDefinition GET_KEY_INSTANCE_BY_PK = new ReadStmtDefinition("select KEY_INSTANCE.KEY_INSTANCE_ID, KEY_INSTANCE.EXPIRY_TIME, KEY_INSTANCE.KEY_ORDINAL, KEY_INSTANCE.LEASE_EXPIRY_TIME, KEY_INSTANCE.LICENCE_ID, KEY_INSTANCE.RENEWAL_APP_VERSION, KEY_INSTANCE.RENEWAL_DESIGNATOR, KEY_INSTANCE.RENEWAL_IP, KEY_INSTANCE.RENEWAL_TIME, KEY_INSTANCE.RENEWAL_TOKEN, KEY_INSTANCE.REVISION  from $px$KEY_INSTANCE KEY_INSTANCE  where KEY_INSTANCE_ID = ?", new DBType[]{DBType.LONG}, RETURN_TYPES, COLUMNS);
  public static KeyInstanceBean getKeyInstanceBeanByPrimaryKey(Long primaryKeyId) throws DBException {
    // Passing a null key binds null, and the where clause then matches no row, leaving the outcome
    // to getSingleRow.
    return transformReadRow(ThreadContext.get().getSingleRow(GET_KEY_INSTANCE_BY_PK, primaryKeyId));
  }

  /**
   * Loads the current row first and then compares its revision with the caller's, so a stale
   * revision is caught by verifyRevision rather than by a later write.
   */
  public static KeyInstanceBean getKeyInstanceBeanByPrimaryKeyAndRevision(Long primaryKeyId, StatementDefinition.Revision revision) throws DBException {
    KeyInstanceBean keyInstanceBean = getKeyInstanceBeanByPrimaryKey(primaryKeyId);
    keyInstanceBean.verifyRevision(revision);
    return keyInstanceBean;
  }

  private static final ReadStmtDefinition GET_KEY_INSTANCE_BY_LICENCE_ID = new ReadStmtDefinition("select KEY_INSTANCE.KEY_INSTANCE_ID, KEY_INSTANCE.EXPIRY_TIME, KEY_INSTANCE.KEY_ORDINAL, KEY_INSTANCE.LEASE_EXPIRY_TIME, KEY_INSTANCE.LICENCE_ID, KEY_INSTANCE.RENEWAL_APP_VERSION, KEY_INSTANCE.RENEWAL_DESIGNATOR, KEY_INSTANCE.RENEWAL_IP, KEY_INSTANCE.RENEWAL_TIME, KEY_INSTANCE.RENEWAL_TOKEN, KEY_INSTANCE.REVISION  from $px$KEY_INSTANCE KEY_INSTANCE  where LICENCE_ID = ? ", new DBType[]{DBType.LONG}, RETURN_TYPES, COLUMNS);
  /**
   * Same rows as getKeyInstanceBeanRowsByLicence, but taking the raw id so a caller needs no
   * loaded licence bean.
   */
  public static List<KeyInstanceBean> getKeyInstanceBeanRowsByLicenceId(Long licenceId, KeyInstanceBean.SortOption ... sort) throws DBException {
    return getKeyInstanceBeanRows(transformReadDef(GET_KEY_INSTANCE_BY_LICENCE_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), licenceId);
  }

  /**
   * Persists the attached licence only when it reports changes, then copies its key into
   * mLicenceId; the bean stays attached, so getLicenceId keeps reading from it.
   */
  protected void handleParents() throws DBException {
    if (mLicenceBeanByLicenceId != null && mLicenceBeanByLicenceId.isBeanChanged()) {
      mLicenceBeanByLicenceId.persist();
      mLicenceId = mLicenceBeanByLicenceId.getPrimaryKeyId();
    }
  }

  @Override
  public void validate() throws CollectionException {
    // Failures are collected rather than thrown one by one, so a single CollectionException
    // reports every broken rule at once.
    List<Exception> exceptions = new ArrayList<Exception>();

    // check key ordinal
    if (getKeyOrdinal() == null) {
      exceptions.add(new DBException("KeyOrdinal does not allow nulls."));
    }
    // The limit is on the decimal string, so a minus sign counts: 1234567890 and -123456789 pass
    // with 10 characters, while 12345678901 and -1234567890 fail with 11.
    if (getKeyOrdinal() != null && getKeyOrdinal().toString().length() > 10) {
      exceptions.add(new DBException("Length of " + getKeyOrdinal().toString().length() + " on KeyOrdinal is greater than the allowed scale of 10."));
    }

    // check licence id
    if (getLicenceId() == null) {
      exceptions.add(new DBException("LicenceId does not allow nulls."));
    }
    if (getLicenceId() != null && getLicenceId().toString().length() > 10) {
      exceptions.add(new DBException("Length of " + getLicenceId().toString().length() + " on LicenceId is greater than the allowed scale of 10."));
    }

    // check renewal app version
    if (getRenewalAppVersion() != null && getRenewalAppVersion().length() > 10) {
      exceptions.add(new DBException("Length of " + getRenewalAppVersion().length() + " on RenewalAppVersion is greater than the allowed length of 10."));
    }

    // check renewal designator
    if (getRenewalDesignator() != null && getRenewalDesignator().length() > 255) {
      exceptions.add(new DBException("Length of " + getRenewalDesignator().length() + " on RenewalDesignator is greater than the allowed length of 255."));
    }

    // check renewal ip
    if (getRenewalIp() != null && getRenewalIp().length() > 255) {
      exceptions.add(new DBException("Length of " + getRenewalIp().length() + " on RenewalIp is greater than the allowed length of 255."));
    }

    // check renewal token
    if (getRenewalToken() != null && getRenewalToken().length() > 255) {
      exceptions.add(new DBException("Length of " + getRenewalToken().length() + " on RenewalToken is greater than the allowed length of 255."));
    }

    // Date-time columns are never checked here, so they may be null or any value.
    if (!exceptions.isEmpty()) {
      throw new CollectionException(exceptions, "Validation of the bean KEY_INSTANCE failed.");
    }
  }

  /**
   * Builds the values for INSERT_DEF or UPDATE_DEF depending on whether the bean has a key yet;
   * the list must be modifiable because the key is added at the front or the back.
   */
  private Object[] getBindVariables() throws DBException {
    List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] {
          getExpiryTime(),
        getKeyOrdinal(),
        getLeaseExpiryTime(),
        getLicenceId(),
        getRenewalAppVersion(),
        getRenewalDesignator(),
        getRenewalIp(),
        getRenewalTime(),
        getRenewalToken()
        });
    // A new bean has no key yet: the next sequence value for KEY_INSTANCE is stored on the bean
    // and placed first, giving [id, expiry, ordinal, ..., token] for the insert.
    if (getPrimaryKeyId() == null) {
      setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
      bindVariables.add(0, getPrimaryKeyId());
    } else {
      // An existing bean's key goes last, giving [expiry, ordinal, ..., token, id] to match the
      // update's where clause.
      bindVariables.add(getPrimaryKeyId());
    }
    return bindVariables.toArray();
  }

  @Override
  protected boolean memberEquals(KeyInstanceBean keyInstanceBean) {
    // Compares the key and the nine columns null-tolerantly; the revision is not compared, and the
    // licence is compared through getLicenceId, so an attached bean and a raw id with the same key
    // compare equal.
    return (
          LangUtil.objsEquals(getPrimaryKeyId(), keyInstanceBean.getPrimaryKeyId()) &&
          LangUtil.objsEquals(getExpiryTime(), keyInstanceBean.getExpiryTime()) &&
            LangUtil.objsEquals(getKeyOrdinal(), keyInstanceBean.getKeyOrdinal()) &&
            LangUtil.objsEquals(getLeaseExpiryTime(), keyInstanceBean.getLeaseExpiryTime()) &&
            LangUtil.objsEquals(getLicenceId(), keyInstanceBean.getLicenceId()) &&
            LangUtil.objsEquals(getRenewalAppVersion(), keyInstanceBean.getRenewalAppVersion()) &&
            LangUtil.objsEquals(getRenewalDesignator(), keyInstanceBean.getRenewalDesignator()) &&
            LangUtil.objsEquals(getRenewalIp(), keyInstanceBean.getRenewalIp()) &&
            LangUtil.objsEquals(getRenewalTime(), keyInstanceBean.getRenewalTime()) &&
            LangUtil.objsEquals(getRenewalToken(), keyInstanceBean.getRenewalToken())
          );
  }

  @Override
  public Map<String, Object> toMap(boolean includeChildren) throws DBException {
    // A LinkedHashMap keeps entries in insertion order: the type marker first, then key, revision
    // and the columns in SELECT order.
    Map<String, Object> retVal = new LinkedHashMap<String, Object>();
    retVal.put("com.renvilia.bean.type", "com.renvilia.ops.KeyInstanceBean");
    retVal.put("KeyInstanceBean.PrimaryKeyId", getPrimaryKeyId());
    // The Revision object itself is stored, not its numeric value.
    retVal.put("KeyInstanceBean.Revision", getRevision());
        retVal.put("KeyInstanceBean.ExpiryTime", getExpiryTime());
        retVal.put("KeyInstanceBean.KeyOrdinal", getKeyOrdinal());
        retVal.put("KeyInstanceBean.LeaseExpiryTime", getLeaseExpiryTime());
        retVal.put("KeyInstanceBean.LicenceId", getLicenceId());
        retVal.put("KeyInstanceBean.RenewalAppVersion", getRenewalAppVersion());
        retVal.put("KeyInstanceBean.RenewalDesignator", getRenewalDesignator());
        retVal.put("KeyInstanceBean.RenewalIp", getRenewalIp());
        retVal.put("KeyInstanceBean.RenewalTime", getRenewalTime());
        retVal.put("KeyInstanceBean.RenewalToken", getRenewalToken());
    return retVal;
  }
}
