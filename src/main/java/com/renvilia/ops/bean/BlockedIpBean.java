package com.renvilia.ops.bean;

import static com.renvilia.jdk.collection.ArrayUtil.asModifiableList;
import static com.renvilia.jdk.lang.LangUtil.objsEquals;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractBean.ColumnMethod;
import com.renvilia.jdk.bean.AbstractBean.TableName;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database.CollectionException;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Database.NoRowsAffectedException;
import com.renvilia.jdk.db.Direction;
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.lang.ThreadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 
 * Used to manage server wide IP blocking.
 */
@TableName("BLOCKED_IP")
public class BlockedIpBean extends AbstractBean<BlockedIpBean> {
  /** The raw table name */
  public static final String RAW_TABLE_NAME = "BLOCKED_IP";
  /** The tokenized table name */
  public static final String TOKENIZED_TABLE_NAME = "$px$" + RAW_TABLE_NAME;

  /** COLUMNS */
  public static enum Columns {
    /** The primary key id column */
    BLOCKED_IP_ID(10), 
    /** The IP address that should be blocked */
    IP_ADDRESS(255);

    /**
     * Declared column width; validate enforces the same 255 limit for IP_ADDRESS.
     */
    private Integer mSize;

    /**
     * Get the size.
     *
     * @return the size
     */
    public Integer getSize() {
      return mSize;
    }

    /**
     * Main constructor.
     *
     * @param size the size
     */
    Columns(Integer size) {
      mSize = size;
    }

    /**
     * Creates ASC SortOption on this field.
     * @return SortOption
     */
    public SortOption asc() {
      return new SortOption(this, Direction.ASC, false);
    }    
    
    /**
     * Creates DESC SortOption on this field.
     * @return SortOption
     */
    public SortOption desc() {
      return new SortOption(this, Direction.DESC, false);
    }

    /**
     * Creates case insensitive ASC SortOption on this field.
     * @return SortOption
     */
    public SortOption ascCI() {
      return new SortOption(this, Direction.ASC, true);
    }    
    
    /**
     * Creates case insensitive DESC SortOption on this field.
     * @return SortOption
     */
    public SortOption descCI() {
      return new SortOption(this, Direction.DESC, true);
    }      
    
  }

  /** Sort option for Columns */
  @SuppressWarnings("serial")
  public static class SortOption extends AbstractSort {
    /**
     * Private, so sort options come only from the Columns helpers; the enum constant name is the
     * column sorted on.
     */
    private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
      super(col.name(), dir, caseInsensitive);
    }
  }

  /**
   * The IP address that should be blocked
   */
  private String mIpAddress;

  
  /**
   * Gets IpAddress.
   * @return IpAddress
   */
  @ColumnMethod
  public String getIpAddress() { return mIpAddress; }

  
  /**
   * Sets IpAddress.
   * @param ipAddress IpAddress
   */
  @ColumnMethod
  public void setIpAddress(String ipAddress) { handleNullAndMemberChange("IP_ADDRESS", mIpAddress, ipAddress, false);
    // The change is recorded before assignment so the old value is still available to compare
    // against.
    mIpAddress = ipAddress; 
  }  


  /** Query select clause. */
  public static final String SELECT = "select BLOCKED_IP.BLOCKED_IP_ID, BLOCKED_IP.IP_ADDRESS, BLOCKED_IP.REVISION ";
  /** Query from clause. */
  public static final String FROM = " from $px$BLOCKED_IP BLOCKED_IP ";
  /** Full query with select and from clauses. */
  public static final String SELECT_SQL = SELECT + FROM;

  /** Return types for statement definitions. */
  public static final DBType[] RETURN_TYPES = {DBType.LONG, DBType.STRING, DBType.LONG};
  /** Return columns for statement definitions. */
  public static final List<String> COLUMNS = Arrays.asList("BLOCKED_IP_ID", "IP_ADDRESS", "REVISION");
  /**
   * Bind order differs per statement: insert takes the id first, update takes it last;
   * getBindVariables builds both orders.
   */
  private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "insert into " + TOKENIZED_TABLE_NAME + "(BLOCKED_IP_ID, " + "IP_ADDRESS)" + " values (?, ?)", new DBType[] {DBType.LONG, DBType.STRING});
  private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "update " + TOKENIZED_TABLE_NAME + " set IP_ADDRESS = ?" + " where BLOCKED_IP_ID = ?", new DBType[] {DBType.STRING, DBType.LONG});
  private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "delete from " + TOKENIZED_TABLE_NAME + " where BLOCKED_IP_ID = ?", new DBType[] {DBType.LONG});

  /**
   * Validation runs before any SQL, so a null or over-long IP address never reaches the database.
   */
  private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException {
    validate();
    return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
  }

  /** {@inheritDoc} */
  @Override protected Revision persistInsert() throws DBException {
    // A new row has no revision yet, so none is passed for the optimistic check.
    return persist(INSERT_DEF, null);
  }

  /** {@inheritDoc} */
  @Override protected Revision persistUpdate() throws DBException {
    // The revision loaded with the bean is passed so the optimistic update checks it.
    return persist(UPDATE_DEF, getRevision());
  }

  /** {@inheritDoc} */
  @Override protected void persistDelete(boolean cascadeDelete) throws DBException {
    // Only the primary key is bound; cascadeDelete does not change the statement.
    ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
  }

  private static ReadStmtDefinition sReadLockDef;

  /**
   * Locks this row by primary key and revision.
   * @throws DBException Thrown if db access error or the row cannot be locked
   */
  public void readLock() throws DBException {
    // Built on first use because the row-lock SQL comes from the current thread's database.
    if (sReadLockDef == null) {
      sReadLockDef = new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where BLOCKED_IP_ID = ? and REVISION = ?"), DBType.LONG, DBType.LONG);
    }
    // Matching on both key and revision means an empty result covers a deleted row or one changed
    // since it was read.
    List<BlockedIpBean> jobRows = getBlockedIpBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
    if (jobRows.isEmpty()) {
      throw new NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
    }
  }

  private static final ReadStmtDefinition GET_BLOCKED_IP = new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

  /**
   * Retrieve all rows of blocked_ip.
   * @param sort The sort order
   * @return The rows
   * @throws DBException Thrown if connection or db error occurs
   */
  public static List<BlockedIpBean> getAllBlockedIpBeanRows(SortOption...sort) throws DBException {
    // transformReadDef adds the given sort options to the base query; with none, rows come back in
    // database order.
    return BlockedIpBean.getBlockedIpBeanRows(transformReadDef(GET_BLOCKED_IP, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
  }

  /**
   * Generic method to get rows of BlockedIpBean.
   * @param stmt The query to execute
   * @param bindVars The bind vars
   * @return The rows
   * @throws DBException Thrown when there is a database access error.
   */
  public static List<BlockedIpBean> getBlockedIpBeanRows(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
    List<BlockedIpBean> retVal = new ArrayList<BlockedIpBean>();
    List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
    for (Row row : rows) {
      retVal.add(transformReadRow(row));
    }
    return retVal;
  }

  /**
   * Generic method to get a single row.
   * @param stmt The query to execute
   * @param bindVars The bind vars
   * @return The row
   * @throws DBException Thrown when there is a database communication error.
   */
  public static BlockedIpBean getSingleBlockedIpBean(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
    Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
    return transformReadRow(row);
  }

  /**
   * Setters record changes, so the tracking state is cleared after populating; otherwise a freshly
   * read bean would look modified.
   */
  public static final BlockedIpBean transformReadRow(Row row) {
    BlockedIpBean blockedIpBean = new BlockedIpBean();
    blockedIpBean.setPrimaryKeyId(row.getLong("BLOCKED_IP_ID"));
    blockedIpBean.setIpAddress(row.getString("IP_ADDRESS"));
    blockedIpBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
    blockedIpBean.mAuditItems.clear();
    blockedIpBean.mOldVals.clear();
    blockedIpBean.mExplicitNullFields.clear();
    blockedIpBean.mIsBeanChanged = false;
    return blockedIpBean;
  }

  // fetch methods
  private static final ReadStmtDefinition GET_BLOCKED_IP_BY_IP_ADDRESS = new ReadStmtDefinition(SELECT_SQL + " where IP_ADDRESS = ? ", new DBType[] {DBType.STRING}, RETURN_TYPES, COLUMNS);
  
  /** 
   * Get row by key IP_ADDRESS
   * @param ipAddress IP_ADDRESS for query
   * @return BlockedIpBean row
   * @throws DBException Thrown if db access error or cannot be returned by key
   */
  public static BlockedIpBean getBlockedIpBeanByIpAddress(String ipAddress) throws DBException {
    // getSingleRow reads exactly one row; per the contract, a missing key raises DBException.
    return transformReadRow(ThreadContext.get().getSingleRow(GET_BLOCKED_IP_BY_IP_ADDRESS, ipAddress));
  }

  private static final ReadStmtDefinition GET_BLOCKED_IP_BY_PK = new ReadStmtDefinition(SELECT_SQL + " where BLOCKED_IP_ID = ?", new DBType[] {DBType.LONG}, RETURN_TYPES, COLUMNS);
  
  /** 
   * Get row by key BLOCKED_IP_ID
   * @param primaryKeyId BLOCKED_IP_ID for query
   * @return BlockedIpBean row
   * @throws DBException Thrown if db access error or cannot be returned by key
   */
  public static BlockedIpBean getBlockedIpBeanByPrimaryKey(Long primaryKeyId) throws DBException {
    return transformReadRow(ThreadContext.get().getSingleRow(GET_BLOCKED_IP_BY_PK, primaryKeyId));
  }

  /** 
   * Get row by key primary and revision
   * @param primaryKeyId BLOCKED_IP_ID for query
   * @param revision the revision
   * @return BlockedIpBean row
   * @throws DBException Thrown if db access error or cannot be returned by key
   */
  public static BlockedIpBean getBlockedIpBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException {
    BlockedIpBean blockedIpBean = getBlockedIpBeanByPrimaryKey(primaryKeyId);
    // Loads by key first, then fails if the stored revision differs from the one given.
    blockedIpBean.verifyRevision(revision);
    return blockedIpBean;
  }

  

  /** {@inheritDoc} */
  @Override
  public void validate() throws CollectionException {
    List<Exception> exceptions = new ArrayList<Exception>();
      
    // All validation failures are collected and thrown together as one CollectionException.
    if (getIpAddress() == null) exceptions.add(new DBException("IpAddress does not allow nulls."));
    if (getIpAddress() != null && getIpAddress().length() > 255) exceptions.add(new DBException("Length of " + getIpAddress().length() + " on IpAddress is greater than the allowed length of 255."));
    
    if (!exceptions.isEmpty()) throw new CollectionException(exceptions, "Validation of the bean BLOCKED_IP failed.");
  }  

  private Object[] getBindVariables() throws DBException {
    List<Object> bindVariables = asModifiableList((Object)getIpAddress());
    if (getPrimaryKeyId() == null) {
      // The id is drawn from the table's sequence only when none is set, and it is kept on the
      // bean, so the insert and later calls see it.
      setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
      bindVariables.add(0, getPrimaryKeyId());
    } else {
      bindVariables.add(getPrimaryKeyId());
    }
    return bindVariables.toArray();
  }

  /** {@inheritDoc} */
  @Override
  protected boolean memberEquals(BlockedIpBean blockedIpBean) {
    // Revision is not compared, so two reads of the same row at different revisions are equal if
    // the key and address match.
    return objsEquals(getPrimaryKeyId(), blockedIpBean.getPrimaryKeyId())
        && objsEquals(getIpAddress(), blockedIpBean.getIpAddress());
  }

  /** {@inheritDoc} */
  @Override
  public Map<String, Object> toMap(boolean includeChildren) throws DBException {
    Map<String, Object> retVal = new LinkedHashMap<String, Object>();
    // Fixed type marker placed first; LinkedHashMap keeps entries in insertion order.
    retVal.put("com.renvilia.bean.type", "com.renvilia.ops.BlockedIpBean");
    retVal.put("BlockedIpBean.PrimaryKeyId", getPrimaryKeyId());
    retVal.put("BlockedIpBean.Revision", getRevision());
      
    retVal.put("BlockedIpBean.IpAddress", getIpAddress());
    
    return retVal;
  }
}
