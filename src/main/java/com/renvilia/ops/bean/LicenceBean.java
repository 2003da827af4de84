/*
 * Maps rows of the LICENCE table to a bean and back, and tracks three kinds of child rows linked
 * to it by LICENCE_ID: trial licences, key instances and purchases. Each setter reports the old
 * and new value to the base class before storing it. Static readers turn query rows into beans
 * through transformReadRow, which then clears that change tracking. For each child kind, the first
 * set, clear, add or remove keeps a snapshot of the old children and a working list of the new
 * ones. persist then writes the licence row with an optimistic revision check, and handleChildren
 * reconciles each pair and resets both lists to null.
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
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@AbstractBean.TableName(LicenceBean.RAW_TABLE_NAME)
public class LicenceBean extends AbstractBean<LicenceBean>
{

  /**
   * Constants are spelled exactly as the column names, and their name() is used both as a sort key
   * and as the row lookup key. The size is a length bound where one is given and null otherwise,
   * but validate() checks its own literal limits (255, 65535), so editing a size here does not
   * change validation.
   */
  public static enum Columns
  {
    EXPIRY_DATE(null),
    ISSUE_DATE(null),
    LICENCE_ID(10),
    LICENCE_KEY(255),
    LICENCE_TYPE(null),
    PROXY_LEASE_EXPIRY_TIME(null),
    PROXY_RENEWAL_IP(255),
    PROXY_RENEWAL_TIME(null),
    PROXY_RENEWAL_TOKEN(255),
    PURCHASE_DETAIL_MESSAGE(65535);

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
     * Each sort helper passes this constant's name as the column; the CI variants set the
     * case-insensitive flag to true, so only the comparison changes and not the direction.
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
   * The constructor is private, so a SortOption can only come from a Columns constant and can
   * never name a column the table lacks.
   */
  public static class SortOption extends AbstractSort
  {

    private SortOption(Columns col, Direction dir, boolean caseInsensitive)
    {
      super(col.name(), dir, caseInsensitive);
    }
  }

  /**
   * The raw name is used for the table annotation, revisions, sequence lookups and statement
   * definitions, while SQL text always uses TOKENIZED_TABLE_NAME.
   */
  public static final String RAW_TABLE_NAME = "LICENCE";

  public static final String TOKENIZED_TABLE_NAME = "$px$LICENCE";

  private DateTime mExpiryDate;
  private DateTime mIssueDate;
  private String mLicenceKey;
  private LicenceBean.LicenceType mLicenceType;
  private DateTime mProxyLeaseExpiryTime;
  private String mProxyRenewalIp;
  private DateTime mProxyRenewalTime;
  private String mProxyRenewalToken;
  private String mPurchaseDetailMessage;

  /**
   * These eleven columns run in the same order as RETURN_TYPES and COLUMNS, with LICENCE_ID first
   * and REVISION last; the three must change together.
   */
  public static final String SELECT = "select LICENCE.LICENCE_ID, LICENCE.EXPIRY_DATE, LICENCE.ISSUE_DATE, LICENCE.LICENCE_KEY, LICENCE.LICENCE_TYPE, LICENCE.PROXY_LEASE_EXPIRY_TIME, LICENCE.PROXY_RENEWAL_IP, LICENCE.PROXY_RENEWAL_TIME, LICENCE.PROXY_RENEWAL_TOKEN, LICENCE.PURCHASE_DETAIL_MESSAGE, LICENCE.REVISION ";

  public static final String FROM = " from " + TOKENIZED_TABLE_NAME + " LICENCE ";

  public static final String SELECT_SQL = SELECT + FROM;

  /**
   * The type is stored as the constant's name, and reading parses it back with valueOf, so
   * renaming a constant breaks existing rows: an unknown name makes valueOfLicenceType throw
   * IllegalArgumentException.
   */
  public static enum LicenceType
  {

    TRIAL, FLOAT;

    public String getDisplayName()
    {
      return StringUtil.getDisplayName(this);
    }

    public static LicenceBean.LicenceType valueOfLicenceType(String val)
    {
      return valueOf(val);
    }
  }

  @ColumnMethod
  public DateTime getExpiryDate()
  {
    return mExpiryDate;
  }

  @ColumnMethod
  public DateTime getIssueDate()
  {
    return mIssueDate;
  }

  @ColumnMethod
  public String getLicenceKey()
  {
    return mLicenceKey;
  }

  @ColumnMethod
  public LicenceBean.LicenceType getLicenceType()
  {
    return mLicenceType;
  }

  @ColumnMethod
  public DateTime getProxyLeaseExpiryTime()
  {
    return mProxyLeaseExpiryTime;
  }

  @ColumnMethod
  public String getProxyRenewalIp()
  {
    return mProxyRenewalIp;
  }

  @ColumnMethod
  public DateTime getProxyRenewalTime()
  {
    return mProxyRenewalTime;
  }

  @ColumnMethod
  public String getProxyRenewalToken()
  {
    return mProxyRenewalToken;
  }

  @ColumnMethod
  public String getPurchaseDetailMessage()
  {
    return mPurchaseDetailMessage;
  }

  /**
   * As in every setter here, the change is reported before the assignment, because the current
   * field is passed as the old value; swapping the two lines would report the new value as the old
   * one.
   */
  @ColumnMethod
  public void setExpiryDate(DateTime expiryDate)
  {
    handleNullAndMemberChange(Columns.EXPIRY_DATE.name(), mExpiryDate, expiryDate, false);
    mExpiryDate = expiryDate;
  }

  @ColumnMethod
  public void setIssueDate(DateTime issueDate)
  {
    handleNullAndMemberChange(Columns.ISSUE_DATE.name(), mIssueDate, issueDate, false);
    mIssueDate = issueDate;
  }

  @ColumnMethod
  public void setLicenceKey(String licenceKey)
  {
    handleNullAndMemberChange(Columns.LICENCE_KEY.name(), mLicenceKey, licenceKey, false);
    mLicenceKey = licenceKey;
  }

  @ColumnMethod
  public void setLicenceType(LicenceBean.LicenceType licenceType)
  {
    handleNullAndMemberChange(Columns.LICENCE_TYPE.name(), mLicenceType, licenceType, false);
    mLicenceType = licenceType;
  }

  @ColumnMethod
  public void setProxyLeaseExpiryTime(DateTime proxyLeaseExpiryTime)
  {
    handleNullAndMemberChange(Columns.PROXY_LEASE_EXPIRY_TIME.name(), mProxyLeaseExpiryTime, proxyLeaseExpiryTime, false);
    mProxyLeaseExpiryTime = proxyLeaseExpiryTime;
  }

  @ColumnMethod
  public void setProxyRenewalIp(String proxyRenewalIp)
  {
    handleNullAndMemberChange(Columns.PROXY_RENEWAL_IP.name(), mProxyRenewalIp, proxyRenewalIp, false);
    mProxyRenewalIp = proxyRenewalIp;
  }

  @ColumnMethod
  public void setProxyRenewalTime(DateTime proxyRenewalTime)
  {
    handleNullAndMemberChange(Columns.PROXY_RENEWAL_TIME.name(), mProxyRenewalTime, proxyRenewalTime, false);
    mProxyRenewalTime = proxyRenewalTime;
  }

  @ColumnMethod
  public void setProxyRenewalToken(String proxyRenewalToken)
  {
    handleNullAndMemberChange(Columns.PROXY_RENEWAL_TOKEN.name(), mProxyRenewalToken, proxyRenewalToken, false);
    mProxyRenewalToken = proxyRenewalToken;
  }

  @ColumnMethod
  public void setPurchaseDetailMessage(String purchaseDetailMessage)
  {
    handleNullAndMemberChange(Columns.PURCHASE_DETAIL_MESSAGE.name(), mPurchaseDetailMessage, purchaseDetailMessage, false);
    mPurchaseDetailMessage = purchaseDetailMessage;
  }
  /**
   * Parallel to COLUMNS and the SELECT list, index by index: index 0 is LICENCE_ID as LONG, index
   * 4 is LICENCE_TYPE as STRING because the enum is kept by name, index 9 is the message as CLOB
   * and index 10 is REVISION as LONG.
   */
  public static final Connection.DBType[] RETURN_TYPES = new Connection.DBType[]
  {
    Connection.DBType.LONG,
    Connection.DBType.DATETIME,
    Connection.DBType.DATETIME,
    Connection.DBType.STRING,
    Connection.DBType.STRING,
    Connection.DBType.DATETIME,
    Connection.DBType.STRING,
    Connection.DBType.DATETIME,
    Connection.DBType.STRING,
    Connection.DBType.CLOB,
    Connection.DBType.LONG
  };

  public static final List<String> COLUMNS = Arrays.asList(new String[]
  {
    "LICENCE_ID",
    "EXPIRY_DATE",
    "ISSUE_DATE",
    "LICENCE_KEY",
    "LICENCE_TYPE",
    "PROXY_LEASE_EXPIRY_TIME",
    "PROXY_RENEWAL_IP",
    "PROXY_RENEWAL_TIME",
    "PROXY_RENEWAL_TOKEN",
    "PURCHASE_DETAIL_MESSAGE",
    "REVISION"
  });

  /**
   * A null new list means the key-instance children have not been touched since the last load or
   * persist. The old list is a snapshot of the children as they were before the first edit, which
   * handleChildren compares against the new list.
   */
  private BeanIdentityList<KeyInstanceBean> mNewKeyInstanceBeanChildrenByLicenceId;
  private List<KeyInstanceBean> mOldKeyInstanceBeanChildrenByLicenceId;

  /**
   * Loads every KEY_INSTANCE row whose LICENCE_ID equals the single LONG bind, which is this
   * licence's primary key.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_KEY_INSTANCE_CHILDREN_BY_LICENCE_ID = new StatementDefinition.ReadStmtDefinition("select KEY_INSTANCE.KEY_INSTANCE_ID, KEY_INSTANCE.EXPIRY_TIME, KEY_INSTANCE.KEY_ORDINAL, KEY_INSTANCE.LEASE_EXPIRY_TIME, KEY_INSTANCE.LICENCE_ID, KEY_INSTANCE.RENEWAL_APP_VERSION, KEY_INSTANCE.RENEWAL_DESIGNATOR, KEY_INSTANCE.RENEWAL_IP, KEY_INSTANCE.RENEWAL_TIME, KEY_INSTANCE.RENEWAL_TOKEN, KEY_INSTANCE.REVISION " + " from $px$KEY_INSTANCE KEY_INSTANCE " + " where LICENCE_ID = ?", new Connection.DBType[]
  {
    Connection.DBType.LONG
  }, KeyInstanceBean.RETURN_TYPES, KeyInstanceBean.COLUMNS);

  /**
   * While edits are pending, this returns a read-only view of the working list; otherwise it
   * queries the database on every call. For an unsaved licence the query binds a null id.
   */
  public List<KeyInstanceBean> getKeyInstanceBeanChildrenByLicenceId() throws Database.DBException
  {
    if(mNewKeyInstanceBeanChildrenByLicenceId != null)
    {
      return Collections.unmodifiableList(mNewKeyInstanceBeanChildrenByLicenceId);
    }
    else
    {

      return KeyInstanceBean.getKeyInstanceBeanRows(GET_KEY_INSTANCE_CHILDREN_BY_LICENCE_ID, getPrimaryKeyId());

    }

  }
  /**
   * The snapshot is taken only once, and later calls leave it alone, so it keeps the state from
   * before the first edit. An unsaved licence has no rows, so it starts empty without a query.
   * Every caller runs this before touching the new list, so the getter here still sees a null new
   * list and reads the database.
   */
  private void manageOldKeyInstanceBeanChildrenByLicenceId() throws Database.DBException
  {
    if(getPrimaryKeyId()== null && mOldKeyInstanceBeanChildrenByLicenceId == null)
    {
      mOldKeyInstanceBeanChildrenByLicenceId = new ArrayList<KeyInstanceBean>();
    }
    else if(mOldKeyInstanceBeanChildrenByLicenceId == null)
    {
      mOldKeyInstanceBeanChildrenByLicenceId = getKeyInstanceBeanChildrenByLicenceId();
    }
  }

  /**
   * Seeds the working list from the current children so add and remove act on the full set. For an
   * unsaved licence it starts empty; an existing working list is kept as it is.
   */
  private void manageNewKeyInstanceBeanChildrenByLicenceId() throws Database.DBException
  {
    if(getPrimaryKeyId()== null && mNewKeyInstanceBeanChildrenByLicenceId == null)
    {
      mNewKeyInstanceBeanChildrenByLicenceId = new BeanIdentityList<KeyInstanceBean>();
    }
    else if(mNewKeyInstanceBeanChildrenByLicenceId == null)
    {
      mNewKeyInstanceBeanChildrenByLicenceId = new BeanIdentityList<KeyInstanceBean>(getKeyInstanceBeanChildrenByLicenceId());
    }
  }

  /**
   * The snapshot must be taken before the working list is replaced, or the replaced children would
   * never be compared for deletion. A null argument is treated as an empty list, meaning all
   * current children should go.
   */
  public void setKeyInstanceBeanChildrenByLicenceId(List<KeyInstanceBean> list) throws Database.DBException
  {
    manageOldKeyInstanceBeanChildrenByLicenceId();
    mNewKeyInstanceBeanChildrenByLicenceId = list == null ? new BeanIdentityList<KeyInstanceBean>() : new BeanIdentityList<KeyInstanceBean>(list);
    mIsBeanChanged = true;
  }

  /**
   * Taking the snapshot first lets handleChildren see every existing key instance as removed once
   * the working list is empty.
   */
  public void clearKeyInstanceBeanChildrenByLicenceId() throws Database.DBException
  {
    manageOldKeyInstanceBeanChildrenByLicenceId();
    mNewKeyInstanceBeanChildrenByLicenceId = new BeanIdentityList<KeyInstanceBean>();
    mIsBeanChanged = true;
  }
  /**
   * The snapshot is taken before the working list is built. Both come from the same query here, so
   * the new child is the only difference between them.
   */
  public void addKeyInstanceBeanChildByLicenceId(KeyInstanceBean obj) throws Database.DBException
  {
    manageOldKeyInstanceBeanChildrenByLicenceId();
    manageNewKeyInstanceBeanChildrenByLicenceId();
    mNewKeyInstanceBeanChildrenByLicenceId.add(obj);
    mIsBeanChanged = true;
  }

  /**
   * The removal is made on the working list, and a DBException is thrown when the object is not in
   * it; the changed flag is set only on success. The message shows this licence's primary key.
   */
  public void removeKeyInstanceBeanChildByLicenceId(KeyInstanceBean obj) throws Database.DBException
  {
    manageOldKeyInstanceBeanChildrenByLicenceId();
    manageNewKeyInstanceBeanChildrenByLicenceId();
    if(!mNewKeyInstanceBeanChildrenByLicenceId.remove(obj))
    {
      throw new Database.DBException("KeyInstanceBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
    }
    mIsBeanChanged = true;
  }

  /**
   * The same old/new pair pattern as the key instances, for PURCHASE rows linked by LICENCE_ID.
   */
  private BeanIdentityList<PurchaseBean> mNewPurchaseBeanChildrenByLicenceId;
  private List<PurchaseBean> mOldPurchaseBeanChildrenByLicenceId;

  private static final StatementDefinition.ReadStmtDefinition GET_PURCHASE_CHILDREN_BY_LICENCE_ID = new StatementDefinition.ReadStmtDefinition("select PURCHASE.PURCHASE_ID, PURCHASE.LICENCE_ID, PURCHASE.PURCHASE_DATE, PURCHASE.PURCHASE_DETAILS, PURCHASE.REVISION " + " from $px$PURCHASE PURCHASE " + " where LICENCE_ID = ?", new Connection.DBType[]
  {
    Connection.DBType.LONG
  }, PurchaseBean.RETURN_TYPES, PurchaseBean.COLUMNS);

  /**
   * Returns a read-only view of the pending purchase list when there is one, otherwise queries by
   * this licence's primary key.
   */
  public List<PurchaseBean> getPurchaseBeanChildrenByLicenceId() throws Database.DBException
  {
    if(mNewPurchaseBeanChildrenByLicenceId != null)
    {
      return Collections.unmodifiableList(mNewPurchaseBeanChildrenByLicenceId);
    }
    else
    {

      return PurchaseBean.getPurchaseBeanRows(GET_PURCHASE_CHILDREN_BY_LICENCE_ID, getPrimaryKeyId());

    }

  }
  /**
   * Snapshots the purchases once, before the first edit; for an unsaved licence the snapshot
   * starts empty.
   */
  private void manageOldPurchaseBeanChildrenByLicenceId() throws Database.DBException
  {
    if(getPrimaryKeyId()== null && mOldPurchaseBeanChildrenByLicenceId == null)
    {
      mOldPurchaseBeanChildrenByLicenceId = new ArrayList<PurchaseBean>();
    }
    else if(mOldPurchaseBeanChildrenByLicenceId == null)
    {
      mOldPurchaseBeanChildrenByLicenceId = getPurchaseBeanChildrenByLicenceId();
    }
  }

  private void manageNewPurchaseBeanChildrenByLicenceId() throws Database.DBException
  {
    if(getPrimaryKeyId()== null && mNewPurchaseBeanChildrenByLicenceId == null)
    {
      mNewPurchaseBeanChildrenByLicenceId = new BeanIdentityList<PurchaseBean>();
    }
    else if(mNewPurchaseBeanChildrenByLicenceId == null)
    {
      mNewPurchaseBeanChildrenByLicenceId = new BeanIdentityList<PurchaseBean>(getPurchaseBeanChildrenByLicenceId());
    }
  }

  /**
   * Snapshot first, then replace; a null list clears every purchase.
   */
  public void setPurchaseBeanChildrenByLicenceId(List<PurchaseBean> list) throws Database.DBException
  {
    manageOldPurchaseBeanChildrenByLicenceId();
    mNewPurchaseBeanChildrenByLicenceId = list == null ? new BeanIdentityList<PurchaseBean>() : new BeanIdentityList<PurchaseBean>(list);
    mIsBeanChanged = true;
  }

  public void clearPurchaseBeanChildrenByLicenceId() throws Database.DBException
  {
    manageOldPurchaseBeanChildrenByLicenceId();
    mNewPurchaseBeanChildrenByLicenceId = new BeanIdentityList<PurchaseBean>();
    mIsBeanChanged = true;
  }
  public void addPurchaseBeanChildByLicenceId(PurchaseBean obj) throws Database.DBException
  {
    manageOldPurchaseBeanChildrenByLicenceId();
    manageNewPurchaseBeanChildrenByLicenceId();
    mNewPurchaseBeanChildrenByLicenceId.add(obj);
    mIsBeanChanged = true;
  }

  /**
   * Throws when the purchase is not in the working list, and leaves the changed flag untouched in
   * that case.
   */
  public void removePurchaseBeanChildByLicenceId(PurchaseBean obj) throws Database.DBException
  {
    manageOldPurchaseBeanChildrenByLicenceId();
    manageNewPurchaseBeanChildrenByLicenceId();
    if(!mNewPurchaseBeanChildrenByLicenceId.remove(obj))
    {
      throw new Database.DBException("PurchaseBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
    }
    mIsBeanChanged = true;
  }

  /**
   * The same old/new pair pattern, for TRIAL_LICENCE rows linked by LICENCE_ID.
   */
  private BeanIdentityList<TrialLicenceBean> mNewTrialLicenceBeanChildrenByLicenceId;
  private List<TrialLicenceBean> mOldTrialLicenceBeanChildrenByLicenceId;

  private static final StatementDefinition.ReadStmtDefinition GET_TRIAL_LICENCE_CHILDREN_BY_LICENCE_ID = new StatementDefinition.ReadStmtDefinition("select TRIAL_LICENCE.TRIAL_LICENCE_ID, TRIAL_LICENCE.IP_ADDRESS, TRIAL_LICENCE.LICENCE_ID, TRIAL_LICENCE.REVISION " + " from $px$TRIAL_LICENCE TRIAL_LICENCE " + " where LICENCE_ID = ?", new Connection.DBType[]
  {
    Connection.DBType.LONG
  }, TrialLicenceBean.RETURN_TYPES, TrialLicenceBean.COLUMNS);

  public List<TrialLicenceBean> getTrialLicenceBeanChildrenByLicenceId() throws Database.DBException
  {
    if(mNewTrialLicenceBeanChildrenByLicenceId != null)
    {
      return Collections.unmodifiableList(mNewTrialLicenceBeanChildrenByLicenceId);
    }
    else
    {

      return TrialLicenceBean.getTrialLicenceBeanRows(GET_TRIAL_LICENCE_CHILDREN_BY_LICENCE_ID, getPrimaryKeyId());

    }

  }
  /**
   * Takes the trial-licence snapshot at most once until handleChildren resets it to null.
   */
  private void manageOldTrialLicenceBeanChildrenByLicenceId() throws Database.DBException
  {
    if(getPrimaryKeyId()== null && mOldTrialLicenceBeanChildrenByLicenceId == null)
    {
      mOldTrialLicenceBeanChildrenByLicenceId = new ArrayList<TrialLicenceBean>();
    }
    else if(mOldTrialLicenceBeanChildrenByLicenceId == null)
    {
      mOldTrialLicenceBeanChildrenByLicenceId = getTrialLicenceBeanChildrenByLicenceId();
    }
  }

  private void manageNewTrialLicenceBeanChildrenByLicenceId() throws Database.DBException
  {
    if(getPrimaryKeyId()== null && mNewTrialLicenceBeanChildrenByLicenceId == null)
    {
      mNewTrialLicenceBeanChildrenByLicenceId = new BeanIdentityList<TrialLicenceBean>();
    }
    else if(mNewTrialLicenceBeanChildrenByLicenceId == null)
    {
      mNewTrialLicenceBeanChildrenByLicenceId = new BeanIdentityList<TrialLicenceBean>(getTrialLicenceBeanChildrenByLicenceId());
    }
  }

  /**
   * Snapshot first, then replace; a null list clears every trial licence.
   */
  public void setTrialLicenceBeanChildrenByLicenceId(List<TrialLicenceBean> list) throws Database.DBException
  {
    manageOldTrialLicenceBeanChildrenByLicenceId();
    mNewTrialLicenceBeanChildrenByLicenceId = list == null ? new BeanIdentityList<TrialLicenceBean>() : new BeanIdentityList<TrialLicenceBean>(list);
    mIsBeanChanged = true;
  }

  public void clearTrialLicenceBeanChildrenByLicenceId() throws Database.DBException
  {
    manageOldTrialLicenceBeanChildrenByLicenceId();
    mNewTrialLicenceBeanChildrenByLicenceId = new BeanIdentityList<TrialLicenceBean>();
    mIsBeanChanged = true;
  }
  public void addTrialLicenceBeanChildByLicenceId(TrialLicenceBean obj) throws Database.DBException
  {
    manageOldTrialLicenceBeanChildrenByLicenceId();
    manageNewTrialLicenceBeanChildrenByLicenceId();
    mNewTrialLicenceBeanChildrenByLicenceId.add(obj);
    mIsBeanChanged = true;
  }

  /**
   * Throws when the trial licence is not in the working list.
   */
  public void removeTrialLicenceBeanChildByLicenceId(TrialLicenceBean obj) throws Database.DBException
  {
    manageOldTrialLicenceBeanChildrenByLicenceId();
    manageNewTrialLicenceBeanChildrenByLicenceId();
    if(!mNewTrialLicenceBeanChildrenByLicenceId.remove(obj))
    {
      throw new Database.DBException("TrialLicenceBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
    }
    mIsBeanChanged = true;
  }

  /**
   * validate runs first, so a bean that fails validation raises CollectionException before any SQL
   * runs. getBindVariables may take a new primary key from the sequence during the DML call, which
   * is why handleChildren must come after it: the children are stamped with that id. The revision
   * returned by the DML is passed back to the caller.
   */
  private StatementDefinition.Revision persist(StatementDefinition.OptimisticStmtDefinition def, StatementDefinition.Revision rev) throws Database.DBException
  {
    validate();
    StatementDefinition.Revision retVal = ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
    handleChildren();
    return retVal;
  }

  /**
   * There are ten binds with LICENCE_ID first, which matches getBindVariables putting a newly
   * assigned id at index 0. REVISION is absent from the column list.
   */
  private static final StatementDefinition.OptimisticStmtDefinition INSERT_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME, "insert into " + TOKENIZED_TABLE_NAME + "(LICENCE_ID, EXPIRY_DATE, ISSUE_DATE, LICENCE_KEY, LICENCE_TYPE, PROXY_LEASE_EXPIRY_TIME, PROXY_RENEWAL_IP, PROXY_RENEWAL_TIME, PROXY_RENEWAL_TOKEN, PURCHASE_DETAIL_MESSAGE) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Connection.DBType[]
  {
    Connection.DBType.LONG,
    Connection.DBType.DATETIME,
    Connection.DBType.DATETIME,
    Connection.DBType.STRING,
    Connection.DBType.STRING,
    Connection.DBType.DATETIME,
    Connection.DBType.STRING,
    Connection.DBType.DATETIME,
    Connection.DBType.STRING,
    Connection.DBType.CLOB
  });
  /**
   * LICENCE_ID is the last bind, which matches getBindVariables appending an existing id at the
   * end of the nine column values.
   */
  private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME, "update " + TOKENIZED_TABLE_NAME + " set EXPIRY_DATE = ?, ISSUE_DATE = ?, LICENCE_KEY = ?, LICENCE_TYPE = ?, PROXY_LEASE_EXPIRY_TIME = ?, PROXY_RENEWAL_IP = ?, PROXY_RENEWAL_TIME = ?, PROXY_RENEWAL_TOKEN = ?, PURCHASE_DETAIL_MESSAGE = ? where LICENCE_ID = ?", new Connection.DBType[]
  {
    Connection.DBType.DATETIME,
    Connection.DBType.DATETIME,
    Connection.DBType.STRING,
    Connection.DBType.STRING,
    Connection.DBType.DATETIME,
    Connection.DBType.STRING,
    Connection.DBType.DATETIME,
    Connection.DBType.STRING,
    Connection.DBType.CLOB,
    Connection.DBType.LONG
  });
  private static final StatementDefinition.OptimisticStmtDefinition DELETE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME, "delete from " + TOKENIZED_TABLE_NAME + " where LICENCE_ID = ?", new Connection.DBType[]
  {
    Connection.DBType.LONG
  });

  /**
   * There is no stored row yet, so no revision is passed to check against.
   */
  @Override
  protected StatementDefinition.Revision persistInsert() throws Database.DBException
  {
    return persist(INSERT_DEF, null);

  }

  /**
   * The bean's current revision is passed so the optimistic update can be checked against the
   * stored row.
   */
  @Override
  protected StatementDefinition.Revision persistUpdate() throws Database.DBException
  {
    return persist(UPDATE_DEF, getRevision());

  }

  /**
   * With cascade set, trial licences, then key instances, then purchases are deleted before the
   * licence row itself. The children come from the getters, so if edits are pending, the working
   * list is deleted rather than the stored rows. Without cascade, only the licence row is deleted.
   */
  @Override
  protected void persistDelete(boolean cascadeDelete) throws Database.DBException
  {
    if(cascadeDelete)
    {
      List<TrialLicenceBean> trialLicenceBeanByLicenceIdChildren = getTrialLicenceBeanChildrenByLicenceId();
      for(TrialLicenceBean child : trialLicenceBeanByLicenceIdChildren)
      {
        child.delete(cascadeDelete);
      }
    }

    if(cascadeDelete)
    {
      List<KeyInstanceBean> keyInstanceBeanByLicenceIdChildren = getKeyInstanceBeanChildrenByLicenceId();
      for(KeyInstanceBean child : keyInstanceBeanByLicenceIdChildren)
      {
        child.delete(cascadeDelete);
      }
    }

    if(cascadeDelete)
    {
      List<PurchaseBean> purchaseBeanByLicenceIdChildren = getPurchaseBeanChildrenByLicenceId();
      for(PurchaseBean child : purchaseBeanByLicenceIdChildren)
      {
        child.delete(cascadeDelete);
      }
    }


    // The delete carries the current revision, so it is checked optimistically like an update.
    ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
  }
  /**
   * Built on first use, because the row-lock SQL depends on the database of the calling thread's
   * context.
   */
  private static StatementDefinition.ReadStmtDefinition sReadLockDef;

  /**
   * Re-reads this row by both primary key and revision using the database's row-lock form of the
   * select. An empty result means the row was changed or removed since it was read, and the
   * exception quotes the SQL with its binds filled in. The bean must already carry a revision.
   */
  public void readLock() throws Database.DBException
  {
    if(sReadLockDef == null)
    {
      sReadLockDef = new StatementDefinition.ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL("select LICENCE.LICENCE_ID, LICENCE.EXPIRY_DATE, LICENCE.ISSUE_DATE, LICENCE.LICENCE_KEY, LICENCE.LICENCE_TYPE, LICENCE.PROXY_LEASE_EXPIRY_TIME, LICENCE.PROXY_RENEWAL_IP, LICENCE.PROXY_RENEWAL_TIME, LICENCE.PROXY_RENEWAL_TOKEN, LICENCE.PURCHASE_DETAIL_MESSAGE, LICENCE.REVISION ", " from " + TOKENIZED_TABLE_NAME + " LICENCE ", "where LICENCE_ID = ? and REVISION = ?"), new Connection.DBType[]{Connection.DBType.LONG, Connection.DBType.LONG});
    }
    List<LicenceBean> jobRows = getLicenceBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
    if(jobRows.isEmpty())
    {
      throw new Database.NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
    }

  }

  /**
   * Has no where clause and no bind types; getAllLicenceBeanRows adds ordering through
   * transformReadDef.
   */
  private static final StatementDefinition.ReadStmtDefinition GET_LICENCE = new StatementDefinition.ReadStmtDefinition("select LICENCE.LICENCE_ID, LICENCE.EXPIRY_DATE, LICENCE.ISSUE_DATE, LICENCE.LICENCE_KEY, LICENCE.LICENCE_TYPE, LICENCE.PROXY_LEASE_EXPIRY_TIME, LICENCE.PROXY_RENEWAL_IP, LICENCE.PROXY_RENEWAL_TIME, LICENCE.PROXY_RENEWAL_TOKEN, LICENCE.PURCHASE_DETAIL_MESSAGE, LICENCE.REVISION " + " from " + TOKENIZED_TABLE_NAME + " LICENCE ", null, LicenceBean.RETURN_TYPES, LicenceBean.COLUMNS);

  /**
   * With no sort options, the rows come back in whatever order the database returns them.
   */
  public static List<LicenceBean> getAllLicenceBeanRows(LicenceBean.SortOption... sort) throws Database.DBException
  {
    return getLicenceBeanRows(AbstractBean.transformReadDef(GET_LICENCE, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
  }

  /**
   * Runs the query disconnected and maps each row in order; no rows gives an empty list, never
   * null.
   */
  public static List<LicenceBean> getLicenceBeanRows(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws Database.DBException
  {
    List<LicenceBean> retVal = new ArrayList<LicenceBean>();
    List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
    for(Connection.Row row : rows)
    {
      retVal.add(transformReadRow(row));
    }
    return retVal;
  }

  /**
   * Reads exactly one row through getSingleRow and maps it.
   */
  public static LicenceBean getSingleLicenceBean(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws Database.DBException
  {
    Connection.Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
    return transformReadRow(row);
  }

  /**
   * Fills the bean through its setters, which record each value as a change. The four resets at
   * the end therefore must come after the setters, so a freshly loaded bean looks unchanged and is
   * not written back.
   */
  public static final LicenceBean transformReadRow(Connection.Row row)
  {
    LicenceBean licenceBean = new LicenceBean();
    licenceBean.setPrimaryKeyId(row.getLong(Columns.LICENCE_ID.name()));
    licenceBean.setExpiryDate(row.getDateTime(Columns.EXPIRY_DATE.name()));
    licenceBean.setIssueDate(row.getDateTime(Columns.ISSUE_DATE.name()));
    licenceBean.setLicenceKey(row.getString(Columns.LICENCE_KEY.name()));
    // The null check comes first because valueOf(null) throws NullPointerException; a missing type
    // stays null and is rejected later by validate.
    licenceBean.setLicenceType(row.getString(Columns.LICENCE_TYPE.name()) == null ? null : LicenceType.valueOfLicenceType(row.getString(Columns.LICENCE_TYPE.name())));
    licenceBean.setProxyLeaseExpiryTime(row.getDateTime(Columns.PROXY_LEASE_EXPIRY_TIME.name()));
    licenceBean.setProxyRenewalIp(row.getString(Columns.PROXY_RENEWAL_IP.name()));
    licenceBean.setProxyRenewalTime(row.getDateTime(Columns.PROXY_RENEWAL_TIME.name()));
    licenceBean.setProxyRenewalToken(row.getString(Columns.PROXY_RENEWAL_TOKEN.name()));
    licenceBean.setPurchaseDetailMessage(row.getString(Columns.PURCHASE_DETAIL_MESSAGE.name()));
    // The revision is tied to the raw table name and read from REVISION, the last selected column.
    licenceBean.setRevision(new StatementDefinition.Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
    licenceBean.mAuditItems.clear();
    licenceBean.mOldVals.clear();
    licenceBean.mExplicitNullFields.clear();
    licenceBean.mIsBeanChanged = false;
    return licenceBean;
  }

  private static final StatementDefinition.ReadStmtDefinition GET_LICENCE_BY_LICENCE_KEY = new StatementDefinition.ReadStmtDefinition("select LICENCE.LICENCE_ID, LICENCE.EXPIRY_DATE, LICENCE.ISSUE_DATE, LICENCE.LICENCE_KEY, LICENCE.LICENCE_TYPE, LICENCE.PROXY_LEASE_EXPIRY_TIME, LICENCE.PROXY_RENEWAL_IP, LICENCE.PROXY_RENEWAL_TIME, LICENCE.PROXY_RENEWAL_TOKEN, LICENCE.PURCHASE_DETAIL_MESSAGE, LICENCE.REVISION " + " from " + TOKENIZED_TABLE_NAME + " LICENCE " + " where LICENCE_KEY = ? ", new Connection.DBType[]
  {
    Connection.DBType.STRING
  }, LicenceBean.RETURN_TYPES, LicenceBean.COLUMNS);

  /**
   * The row is looked up by LICENCE_KEY, bound as a string, and read through getSingleRow.
   */
  public static LicenceBean getLicenceBeanByLicenceKey(String licenceKey) throws Database.DBException
  {
    return transformReadRow(ThreadContext.get().getSingleRow(GET_LICENCE_BY_LICENCE_KEY, licenceKey));
  }
  private static final StatementDefinition.ReadStmtDefinition GET_LICENCE_BY_PK = new StatementDefinition.ReadStmtDefinition("select LICENCE.LICENCE_ID, LICENCE.EXPIRY_DATE, LICENCE.ISSUE_DATE, LICENCE.LICENCE_KEY, LICENCE.LICENCE_TYPE, LICENCE.PROXY_LEASE_EXPIRY_TIME, LICENCE.PROXY_RENEWAL_IP, LICENCE.PROXY_RENEWAL_TIME, LICENCE.PROXY_RENEWAL_TOKEN, LICENCE.PURCHASE_DETAIL_MESSAGE, LICENCE.REVISION " + " from " + TOKENIZED_TABLE_NAME + " LICENCE " + " where LICENCE_ID = ?", new Connection.DBType[]
  {
    Connection.DBType.LONG
  }, LicenceBean.RETURN_TYPES, LicenceBean.COLUMNS);

  public static LicenceBean getLicenceBeanByPrimaryKey(Long primaryKeyId) throws Database.DBException
  {
    return transformReadRow(ThreadContext.get().getSingleRow(GET_LICENCE_BY_PK, primaryKeyId));
  }

  /**
   * Loads by key, then has verifyRevision check the given revision against the loaded one.
   */
  public static LicenceBean getLicenceBeanByPrimaryKeyAndRevision(Long primaryKeyId, StatementDefinition.Revision revision) throws Database.DBException
  {
    LicenceBean licenceBean = getLicenceBeanByPrimaryKey(primaryKeyId);
    licenceBean.verifyRevision(revision);
    return licenceBean;
  }

  /**
   * For each child kind, in the order trial licences, key instances, purchases, the old snapshot
   * and working list go to deleteOldChildrenReturnChildrenToPersist. Each returned child is given
   * this licence's primary key and persisted. Both lists are then set to null, so later getters
   * read the database again. A kind that was never touched passes two nulls.
   */
  protected void handleChildren() throws Database.DBException
  {

    List<TrialLicenceBean> persistableTrialLicenceBeanChildrenByLicenceId = deleteOldChildrenReturnChildrenToPersist(mOldTrialLicenceBeanChildrenByLicenceId, mNewTrialLicenceBeanChildrenByLicenceId);
    for(TrialLicenceBean bean : persistableTrialLicenceBeanChildrenByLicenceId)
    {
      bean.setLicenceId(getPrimaryKeyId());
      bean.persist();
    }
    mOldTrialLicenceBeanChildrenByLicenceId = null;
    mNewTrialLicenceBeanChildrenByLicenceId = null;

    List<KeyInstanceBean> persistableKeyInstanceBeanChildrenByLicenceId = deleteOldChildrenReturnChildrenToPersist(mOldKeyInstanceBeanChildrenByLicenceId, mNewKeyInstanceBeanChildrenByLicenceId);
    for(KeyInstanceBean bean : persistableKeyInstanceBeanChildrenByLicenceId)
    {
      bean.setLicenceId(getPrimaryKeyId());
      bean.persist();
    }
    mOldKeyInstanceBeanChildrenByLicenceId = null;
    mNewKeyInstanceBeanChildrenByLicenceId = null;

    List<PurchaseBean> persistablePurchaseBeanChildrenByLicenceId = deleteOldChildrenReturnChildrenToPersist(mOldPurchaseBeanChildrenByLicenceId, mNewPurchaseBeanChildrenByLicenceId);
    for(PurchaseBean bean : persistablePurchaseBeanChildrenByLicenceId)
    {
      bean.setLicenceId(getPrimaryKeyId());
      bean.persist();
    }
    mOldPurchaseBeanChildrenByLicenceId = null;
    mNewPurchaseBeanChildrenByLicenceId = null;

  }

  /**
   * Collects every failure instead of stopping at the first and throws them as one
   * CollectionException. For example, a null ExpiryDate plus a 300-character key yields two
   * entries. A null key yields one entry, not two, because its length check needs a non-null
   * value. The lease and renewal fields may be null.
   */
  @Override
  public void validate() throws Database.CollectionException
  {
    List<Exception> exceptions = new ArrayList<Exception>();

    if(getExpiryDate() == null)
    {
      exceptions.add(new Database.DBException("ExpiryDate does not allow nulls."));
    }

    if(getIssueDate() == null)
    {
      exceptions.add(new Database.DBException("IssueDate does not allow nulls."));
    }

    if(getLicenceKey() == null)
    {
      exceptions.add(new Database.DBException("LicenceKey does not allow nulls."));
    }

    if(getLicenceKey() != null && getLicenceKey().length() > 255)
    {
      exceptions.add(new Database.DBException("Length of " + getLicenceKey().length() + " on LicenceKey is greater than the allowed length of 255."));
    }

    if(getLicenceType() == null)
    {
      exceptions.add(new Database.DBException("LicenceType does not allow nulls."));
    }

    if(getProxyRenewalIp() != null && getProxyRenewalIp().length() > 255)
    {
      exceptions.add(new Database.DBException("Length of " + getProxyRenewalIp().length() + " on ProxyRenewalIp is greater than the allowed length of 255."));
    }

    if(getProxyRenewalToken() != null && getProxyRenewalToken().length() > 255)
    {
      exceptions.add(new Database.DBException("Length of " + getProxyRenewalToken().length() + " on ProxyRenewalToken is greater than the allowed length of 255."));
    }

    // PURCHASE_DETAIL_MESSAGE is bound as a CLOB, which is why its limit is 65535 rather than 255.
    if(getPurchaseDetailMessage() != null && getPurchaseDetailMessage().length() > 65535)
    {
      exceptions.add(new Database.DBException("Length of " + getPurchaseDetailMessage().length() + " on PurchaseDetailMessage is greater than the allowed length of 65535."));
    }

    if(!exceptions.isEmpty())
    {
      throw new Database.CollectionException(exceptions, "Validation of the bean LICENCE failed.");
    }

  }

  /**
   * Puts the nine column values in the UPDATE order. A bean without a primary key takes the next
   * value from the LICENCE sequence, stores it on itself and puts it at index 0 to match
   * INSERT_DEF, giving ten values. An existing key is appended last to match UPDATE_DEF.
   */
  private Object[] getBindVariables() throws Database.DBException
  {
    List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[]
    {
      getExpiryDate(),
      getIssueDate(),
      getLicenceKey(),
      getLicenceType(),
      getProxyLeaseExpiryTime(),
      getProxyRenewalIp(),
      getProxyRenewalTime(),
      getProxyRenewalToken(),
      getPurchaseDetailMessage()
    });

    if(getPrimaryKeyId()== null)
    {
      setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(LicenceBean.RAW_TABLE_NAME));
      bindVariables.add(0, getPrimaryKeyId());
    }
    else
    {
      bindVariables.add(getPrimaryKeyId());
    }

    return bindVariables.toArray();
  }

  /**
   * Compares the primary key and all nine column values. The revision and the child lists are not
   * part of the comparison.
   */
  @Override
  protected boolean memberEquals(LicenceBean licenceBean)
  {
    return LangUtil.objsEquals(getPrimaryKeyId(), licenceBean.getPrimaryKeyId()) && LangUtil.objsEquals(getExpiryDate(), licenceBean.getExpiryDate()) && LangUtil.objsEquals(getIssueDate(), licenceBean.getIssueDate()) && LangUtil.objsEquals(getLicenceKey(), licenceBean.getLicenceKey()) && LangUtil.objsEquals(getLicenceType(), licenceBean.getLicenceType()) && LangUtil.objsEquals(getProxyLeaseExpiryTime(), licenceBean.getProxyLeaseExpiryTime()) && LangUtil.objsEquals(getProxyRenewalIp(), licenceBean.getProxyRenewalIp()) && LangUtil.objsEquals(getProxyRenewalTime(), licenceBean.getProxyRenewalTime()) && LangUtil.objsEquals(getProxyRenewalToken(), licenceBean.getProxyRenewalToken()) && LangUtil.objsEquals(getPurchaseDetailMessage(), licenceBean.getPurchaseDetailMessage());
  }

  /**
   * Uses a LinkedHashMap so the keys come out in the order they are put in: a type marker first,
   * then the prefixed id, revision and column values.
   */
  @Override
  public Map<String, Object> toMap(boolean includeChildren) throws Database.DBException
  {
    Map<String, Object> retVal = new LinkedHashMap<String, Object>();
    retVal.put("com.renvilia.bean.type", "com.renvilia.ops.LicenceBean");
    retVal.put("LicenceBean.PrimaryKeyId", getPrimaryKeyId());
    retVal.put("LicenceBean.Revision", getRevision());
    retVal.put("LicenceBean.ExpiryDate", getExpiryDate());
    retVal.put("LicenceBean.IssueDate", getIssueDate());
    retVal.put("LicenceBean.LicenceKey", getLicenceKey());
    retVal.put("LicenceBean.LicenceType", getLicenceType());
    retVal.put("LicenceBean.ProxyLeaseExpiryTime", getProxyLeaseExpiryTime());
    retVal.put("LicenceBean.ProxyRenewalIp", getProxyRenewalIp());
    retVal.put("LicenceBean.ProxyRenewalTime", getProxyRenewalTime());
    retVal.put("LicenceBean.ProxyRenewalToken", getProxyRenewalToken());
    retVal.put("LicenceBean.PurchaseDetailMessage", getPurchaseDetailMessage());
    // The manage calls fill the snapshot and working list for each child kind. After toMap(true),
    // the child getters therefore return those in-memory lists instead of querying, until persist
    // resets them.
    if(includeChildren)
    {
      manageOldTrialLicenceBeanChildrenByLicenceId();
      manageNewTrialLicenceBeanChildrenByLicenceId();
      childMapHelper("LicenceBean.TrialLicenceBean", retVal, getTrialLicenceBeanChildrenByLicenceId(), "LicenceId");
      manageOldKeyInstanceBeanChildrenByLicenceId();
      manageNewKeyInstanceBeanChildrenByLicenceId();
      childMapHelper("LicenceBean.KeyInstanceBean", retVal, getKeyInstanceBeanChildrenByLicenceId(), "LicenceId");
      manageOldPurchaseBeanChildrenByLicenceId();
      manageNewPurchaseBeanChildrenByLicenceId();
      childMapHelper("LicenceBean.PurchaseBean", retVal, getPurchaseBeanChildrenByLicenceId(), "LicenceId");
    }
    return retVal;
  }
}
