package com.renvilia.suite.bean;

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
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A bean that represents records in the USER_ROLE table
 * <pre>
 * Table: "USER_ROLE"
 *
 * Columns:
 *	"USER_ROLE_ID": the generated primary key of the table
 *	"ROLE_ID": points to a row in ROLE; not nullable, scale 10
 *	"SUITE_USER_ID": points to a row in SUITE_USER; not nullable, scale 10
 * </pre>*/
@TableName("USER_ROLE")
public class UserRoleBean
	extends AbstractBean<UserRoleBean>
{
	/** the table name that this bean is instantiated from as it exists in the database */
	public final static String RAW_TABLE_NAME = "USER_ROLE";
	/**
	 * the table name that this bean is instantiated from as it appears in queries, carrying the prefix token.
	 */
	public final static String TOKENIZED_TABLE_NAME = "$px$USER_ROLE";
	/** the roleId column's field value */
	private Long mRoleId;
	/** the suiteUserId column's field value */
	private Long mSuiteUserId;
	/** A member that holds the RoleBean that is the parent for roleId */
	private RoleBean mRoleBeanByRoleId;
	/** A member that holds the SuiteUserBean that is the parent for suiteUserId */
	private SuiteUserBean mSuiteUserBeanBySuiteUserId;
	/** the select clause portion of this bean's select query. */
	public static final String SELECT = "select USER_ROLE.USER_ROLE_ID, USER_ROLE.ROLE_ID, USER_ROLE.SUITE_USER_ID, USER_ROLE.REVISION ";
	/** the from clause portion of this bean's select query.*/
	public static final String FROM = " from $px$USER_ROLE USER_ROLE ";
	/** the internal full select query for this bean's select query. */
	public static final String SELECT_SQL = SELECT + FROM;
	
	/**
	* the column enum containing all the columns in the data structure that this bean represents
	*/
	public enum Columns
	{
	  /** the roleId column's field */
		ROLE_ID(10),
		/** the suiteUserId column's field */
		SUITE_USER_ID(10),
		/** This is the generated primary key of the table */
		USER_ROLE_ID(10);	
		/** value used for variable column sorting. Users should not rely on this field */
		private Integer mSize;
		/** @return value used for variable column sorting. Users should not rely on this method */
	  public Integer getSize()
	  {
	    return mSize;
	  }
		/**
		 * Constructor does nothing except set the member by the same name
		 * @param size size
		 */
		Columns(Integer size)
		{
		  mSize = size;
		}
		/** @return an ascending sort option */
		public SortOption asc()
		{
		  return new SortOption(this, Direction.ASC, false);
		}
		/** @return an descending sort option */
		public SortOption desc()
		{
		  return new SortOption(this, Direction.DESC, false);
		}
		  /** @return a case insensitive ascending sort option */
		public SortOption ascCI()
		{
		  return new SortOption(this, Direction.ASC, true);
		}
		/** @return a case insensitive descending sort option */
		public SortOption descCI()
		{
		  return new SortOption(this, Direction.DESC, true);
		}
	}
	/**
	 * A sort option subclass. Create once and reuse
	 */
	public static class SortOption
	  extends AbstractSort
	{
	  /**
	   * Private constructor. Call <code>asc()</code> or <code>desc()</code> from the <code>Columns</code> instance you want to sort by
	   * @param col the column to sort by
	   * @param dir the direction to sort
	   */
	  private SortOption(Columns col, Direction dir, boolean caseInsensitive)
	  {
	    // The enum constant's name is the sort key, so constant names must stay equal to the
	    // column names.
	    super(col.name(), dir, caseInsensitive);
	  }
	}
	/**
	 * Getter method for the field identified by roleId
	 * @return roleId (can be null)
	 */
	@ColumnMethod
	public Long getRoleId()
	{
	  // An attached parent bean takes precedence over the stored id. setRole() nulls mRoleId, so
	  // the id comes from the parent's primary key and stays null until that parent has one.
	  if(mRoleBeanByRoleId == null)
	  {
	    return this.mRoleId;
	  }
	  else
	  {
	    return mRoleBeanByRoleId.getPrimaryKeyId();
	  }
	}
	/**
	 * Getter method for the field identified by suiteUserId
	 * @return suiteUserId (can be null)
	 */
	@ColumnMethod
	public Long getSuiteUserId()
	{
	  if(mSuiteUserBeanBySuiteUserId == null)
	  {
	    return this.mSuiteUserId;
	  }
	  else
	  {
	    return mSuiteUserBeanBySuiteUserId.getPrimaryKeyId();
	  }
	}
	/**
	 * Setter method for the field identified by roleId
	 * @param roleId a Long
	 */
	@ColumnMethod
	public void setRoleId(Long roleId)
	{
	  handleNullAndMemberChange(Columns.ROLE_ID.name(), this.mRoleId, roleId, false);
	  this.mRoleId = roleId;
	  // Dropping the parent bean makes the raw id the effective value. Otherwise getRoleId() would
	  // keep returning the old parent's key.
	  mRoleBeanByRoleId = null;
	}
	/**
	 * Setter method for the field identified by suiteUserId
	 * @param suiteUserId a Long
	 */
	@ColumnMethod
	public void setSuiteUserId(Long suiteUserId)
	{
	  handleNullAndMemberChange(Columns.SUITE_USER_ID.name(), this.mSuiteUserId, suiteUserId, false);
	  this.mSuiteUserId = suiteUserId;
	  mSuiteUserBeanBySuiteUserId = null;
	}
	/** the ordered return types used in query execution */
	public static final DBType[] RETURN_TYPES = new DBType[]{DBType.LONG, DBType.LONG, DBType.LONG, DBType.LONG};
	/** the columns list used in query execution */
	public static final List<String> COLUMNS = Arrays.asList(new String[]{"USER_ROLE_ID", "ROLE_ID", "SUITE_USER_ID", "REVISION"});
	
	/** the bean query used to read a user's roles, filtered by SUITE_USER_ID */
	private static final ReadStmtDefinition GET_USER_ROLE_ROWS_BY_SUITE_USER_ID = new ReadStmtDefinition(SELECT_SQL + " where SUITE_USER_ID = ?", new DBType[]{DBType.LONG}, RETURN_TYPES, COLUMNS);
	/**
	 * the UserRoleBeans whose SUITE_USER_ID matches the primary key of the given bean
	 * @param suiteUser the bean to do the lookup on
	 * @return any results found.
	 * @throws DBException if an exception occurs
	 */
	public static List<UserRoleBean> getUserRoleBeanRowsBySuiteUser(SuiteUserBean suiteUser, SortOption... sort) throws DBException
	{
		// A suiteUser with a null primary key binds null. "SUITE_USER_ID = null" is never true in
		// SQL, so the list comes back empty.
		return getUserRoleBeanRows(transformReadDef(GET_USER_ROLE_ROWS_BY_SUITE_USER_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), suiteUser.getPrimaryKeyId());
	}
	
	/**
	 * Getter method for the field identified by suiteUserId
	 * @return suiteUserBean the parent SuiteUserBean
	 * @throws DBException if there is an error reading a parent bean
	 */
	public SuiteUserBean getSuiteUser() throws DBException
	{
		// When only the id is set, the parent is read from the database on every call and is not
		// kept. The result is null when neither the id nor the parent bean is set.
		if(this.mSuiteUserBeanBySuiteUserId == null && getSuiteUserId() != null)
		{
			return SuiteUserBean.getSuiteUserBeanByPrimaryKey(getSuiteUserId());
		}
		else
		{
			return this.mSuiteUserBeanBySuiteUserId;
		}
	}
	/**
	 * Setter method for the field identified by suiteUserId
	 * @param suiteUserBean the new parent SuiteUserBean
	 */
	public void setSuiteUser(SuiteUserBean suiteUserBean)
	{
		// Change tracking compares the old and new parent beans, not their ids.
		handleNullAndMemberChange(Columns.SUITE_USER_ID.name(), mSuiteUserBeanBySuiteUserId, suiteUserBean, false);
		this.mSuiteUserBeanBySuiteUserId = suiteUserBean;
		// The raw id is nulled so getSuiteUserId() follows the new parent's key, including one
		// assigned later by handleParents().
		this.mSuiteUserId = null;
	}
	/** the bean query used to read a role's users, filtered by ROLE_ID */
	private static final ReadStmtDefinition GET_USER_ROLE_ROWS_BY_ROLE_ID = new ReadStmtDefinition(SELECT_SQL + " where ROLE_ID = ?", new DBType[]{DBType.LONG}, RETURN_TYPES, COLUMNS);
	/**
	 * the UserRoleBeans whose ROLE_ID matches the primary key of the given bean
	 * @param role the bean to do the lookup on
	 * @return any results found.
	 * @throws DBException if an exception occurs
	 */
	public static List<UserRoleBean> getUserRoleBeanRowsByRole(RoleBean role, SortOption... sort) throws DBException
	{
		// As above, a role with no primary key matches no rows.
		return getUserRoleBeanRows(transformReadDef(GET_USER_ROLE_ROWS_BY_ROLE_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), role.getPrimaryKeyId());
	}
	
	/**
	 * Getter method for the field identified by roleId
	 * @return roleBean the parent RoleBean
	 * @throws DBException if there is an error reading a parent bean
	 */
	public RoleBean getRole() throws DBException
	{
		// Reads the parent on each call when only the id is set, and returns null when both are
		// unset.
		if(this.mRoleBeanByRoleId == null && getRoleId() != null)
		{
			return RoleBean.getRoleBeanByPrimaryKey(getRoleId());
		}
		else
		{
			return this.mRoleBeanByRoleId;
		}
	}
	/**
	 * Setter method for the field identified by roleId
	 * @param roleBean the new parent RoleBean
	 */
	public void setRole(RoleBean roleBean)
	{
		handleNullAndMemberChange(Columns.ROLE_ID.name(), mRoleBeanByRoleId, roleBean, false);
		this.mRoleBeanByRoleId = roleBean;
		this.mRoleId = null;
	}
	
	/** An auto generated sql definition used to insert this bean into the database */
	private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "insert into " + TOKENIZED_TABLE_NAME + "(USER_ROLE_ID, ROLE_ID, SUITE_USER_ID) values (?, ?, ?)", new DBType[]{DBType.LONG,DBType.LONG,DBType.LONG});
	/** An auto generated sql definition used to update this bean in the database */
	private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "update " + TOKENIZED_TABLE_NAME + " set ROLE_ID = ?, SUITE_USER_ID = ? where USER_ROLE_ID = ?", new DBType[]{DBType.LONG,DBType.LONG,DBType.LONG});
	/** An auto generated sql definition used to delete this bean from the database */
	private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME, "delete from " + TOKENIZED_TABLE_NAME + " where USER_ROLE_ID = ?", new DBType[]{DBType.LONG});
	/** a lazily built sql definition, based on the SELECT and FROM constants, used to perform a pessimistic lock on this bean's corresponding row in the database */
	private static ReadStmtDefinition sReadLockDef;
	
	/**
	 * Shared method that will optimistically persist the bean's changes to the database
	 * @param def the statement definition upon which to act.
	 * @param rev the revision that will be used in the update statement.
	 * @return the new revision after persisting has succeeded
	 * @throws DBException if an exception occurs
	 */
	private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException
	{
		// Parents must be persisted before validate(). A new parent has no primary key until it is
		// saved, so getRoleId()/getSuiteUserId() would return null and the not-null checks would
		// fail.
		handleParents();
		validate();
		return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());			
	}
	/**
	 * Perform an optimistic SQL insert with this bean's database-ready information
	 * @return the new revision
	 * @throws DBException if an exception occurs
	 */
	@Override
	protected Revision persistInsert() throws DBException
	{
		// A row being inserted has no revision yet, so none is passed.
		return persist(INSERT_DEF,null);
	}
	/**
	 * Perform an optimistic SQL update using this bean's database-ready information
	 * @return the new revision
	 * @throws DBException if an exception occurs
	 */
	@Override
	protected Revision persistUpdate() throws DBException
	{
		// The current revision makes the update optimistic, so a row changed by someone else since
		// this bean was read is not overwritten.
		return persist(UPDATE_DEF, getRevision());
	}
	/**
	 * Perform an optimistic SQL delete using this bean's primary key and revision
	 * @param cascadeDelete cascade flag; not used by this bean
	 * @throws DBException if an exception occurs
	 */
	@Override
	protected void persistDelete(boolean cascadeDelete) throws DBException
	{
		// Only the key is bound. The revision is passed separately, and cascadeDelete has no
		// effect here.
		ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
	}
	/**
	 * Helper method that will lock (via <code>SELECT_FOR_UPDATE</code> or equivalent per vendor) this bean's row in the database
	 * @throws DBException if an exception occurs
	 */
	public void readLock() throws DBException
	{
		
		// The lock SQL is built once, from the database of the first caller's thread context. It
		// is then reused for every later call.
		if(sReadLockDef == null)
		{
			sReadLockDef = new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM,"where USER_ROLE_ID = ? and REVISION = ?"), DBType.LONG, DBType.LONG);
		}
		// Binds follow "USER_ROLE_ID = ? and REVISION = ?". An empty result means the row is gone
		// or its revision has moved on since this bean was read.
		List<UserRoleBean> jobRows = getUserRoleBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
		if(jobRows.isEmpty())
		{
			throw new NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
		}
	}
	
	/** the bean query used by all external methods. This is an unrestricted query and will return all results */
	private static final ReadStmtDefinition GET_USER_ROLE = new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);
	/**
	 * Load and return all UserRoleBeans in this table
	 * @return a list of all UserRoleBeans
	 * @throws DBException if an exception occurs
	 */
	public static List<UserRoleBean> getAllUserRoleBeanRows(SortOption... sort) throws DBException
	{
		// With no sort options, the rows come back in whatever order the database returns them.
		return getUserRoleBeanRows(transformReadDef(GET_USER_ROLE, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
	}
	/**
	 * Shared logic for returning UserRoleBeans for various read or read/lock statements
	 * @param stmt the statement to execute
	 * @param bindVars the bind vars for this call
	 * @return a List of UserRoleBeans
	 * @throws DBException if an exception occurs
	 */
	public static List<UserRoleBean> getUserRoleBeanRows(ReadStmtDefinition stmt, Object... bindVars) throws DBException
	{
		List<UserRoleBean> retVal = new ArrayList<UserRoleBean>();
		List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
		// No rows gives an empty list, never null.
		for(Row row : rows)
		{
			retVal.add(transformReadRow(row));
		}
		return retVal;
	}
	/**
	 * Shared logic for returning a single UserRoleBean for various read or read/lock statements
	 * @param stmt the statement to execute
	 * @param bindVars the bind vars for this call
	 * @return a single UserRoleBean
	 * @throws DBException if an exception occurs
	 */
	public static UserRoleBean getSingleUserRoleBean(ReadStmtDefinition stmt, Object... bindVars) throws DBException
	{
		Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
		return UserRoleBean.transformReadRow(row);
	}
	
	
	/**
	 * Transform the given <code>row</code> into a UserRoleBean
	 * @param row the row retrieved from the database
	 * @return a new UserRoleBean
	 */
	public static final UserRoleBean transformReadRow(Row row)
	{
		UserRoleBean userRoleBean = new UserRoleBean();
		userRoleBean.setPrimaryKeyId(row.getLong("USER_ROLE_ID"));
		userRoleBean.setRoleId(row.getLong("ROLE_ID"));
		userRoleBean.setSuiteUserId(row.getLong("SUITE_USER_ID"));
		userRoleBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
		// The setters above go through handleNullAndMemberChange. Clearing the tracking state
		// afterwards means a freshly read bean reports no changes and holds no audit items.
		userRoleBean.mAuditItems.clear();
		userRoleBean.mOldVals.clear();
		userRoleBean.mExplicitNullFields.clear();
		userRoleBean.mIsBeanChanged = false;
		return userRoleBean;
	}
		/** 
		 * the bean query used to retrieve this bean's data from the database by the table's primary key.
		 */
		private static final ReadStmtDefinition GET_USER_ROLE_BY_PK = new ReadStmtDefinition(SELECT_SQL + " where USER_ROLE_ID = ?", new DBType[]{DBType.LONG}, RETURN_TYPES, COLUMNS);
		/**
		 * Shared method that will read UserRoleBean via its primary key
		 * @param primaryKeyId the primary key of this bean
		 * @return a UserRoleBean built according to the passed in Primary Key
		 * @throws DBException if an exception occurs
		 */
		public static UserRoleBean getUserRoleBeanByPrimaryKey(Long primaryKeyId) throws DBException
		{
			return transformReadRow(ThreadContext.get().getSingleRow(GET_USER_ROLE_BY_PK, primaryKeyId));
		}
		/**
		 * Shared method that will read UserRoleBean via its primary key and an expected revision
		 * @param primaryKeyId the primary key of this bean
		 * @param revision the revision of this bean
		 * @return a UserRoleBean built according to the passed in Primary Key
		 * @throws DBException if an exception occurs
		 */
		public static UserRoleBean getUserRoleBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException
		{
			// The row is loaded first, then checked against the expected revision.
			UserRoleBean userRoleBean = getUserRoleBeanByPrimaryKey(primaryKeyId);
			userRoleBean.verifyRevision(revision);
			return userRoleBean;
		}
	/** the bean query used to retrieve this UserRoleBean's data from the database by a unique key that consists of the bean columns: suiteUserId, roleId. */
	private static final ReadStmtDefinition GET_USER_ROLE_BY_SUITE_USER_ID_AND_ROLE_ID = new ReadStmtDefinition(SELECT_SQL + " where SUITE_USER_ID = ? and ROLE_ID = ? ", new DBType[]{DBType.LONG, DBType.LONG}, RETURN_TYPES, COLUMNS);
	/**
	 * Shared method that will read UserRoleBean via its a unique key that consists of the bean columns: suiteUserId, roleId.
	 * @param suiteUserId the suiteUserId index column
	 * @param roleId the roleId index column
	 * @return a UserRoleBean built according to the passed in suiteUserId and roleId
	 * @throws DBException if an exception occurs
	 */
	public static UserRoleBean getUserRoleBeanBySuiteUserIdAndRoleId(Long suiteUserId, Long roleId) throws DBException
	{
		return transformReadRow(ThreadContext.get().getSingleRow(GET_USER_ROLE_BY_SUITE_USER_ID_AND_ROLE_ID, suiteUserId, roleId));
	}
	/**
	 * The bean query used by a basic SELECT statement against the roleId index
	 */
	private static final ReadStmtDefinition GET_USER_ROLE_BY_ROLE_ID = new ReadStmtDefinition(SELECT_SQL + " where ROLE_ID = ? ", new DBType[]{DBType.LONG}, RETURN_TYPES, COLUMNS);
	/**
	 * Shared method that will read UserRoleBeans via a simple SELECT statement against the roleId index
	 * @param roleId the roleId index column
	 * @return a List of UserRoleBeans built according to the passed in index
	 * @throws DBException if an exception occurs
	 */
	public static List<UserRoleBean> getUserRoleBeanRowsByRoleId(Long roleId, SortOption... sort) throws DBException
	{
		return getUserRoleBeanRows(transformReadDef(GET_USER_ROLE_BY_ROLE_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), roleId);
	}
	/**
	 * Shared method that will persist any parent beans as well as set bean ids appropriately
	 * @throws DBException if an exception occurs
	 */
	protected void handleParents() throws DBException
	{
		// Only a changed parent is saved. The id is then copied from the parent, so the stored id
		// matches the key the parent was just given.
		if(mSuiteUserBeanBySuiteUserId != null && mSuiteUserBeanBySuiteUserId.isBeanChanged())
		{
			mSuiteUserBeanBySuiteUserId.persist();
			mSuiteUserId = mSuiteUserBeanBySuiteUserId.getPrimaryKeyId();
		}
		if(mRoleBeanByRoleId != null && mRoleBeanByRoleId.isBeanChanged())
		{
			mRoleBeanByRoleId.persist();
			mRoleId = mRoleBeanByRoleId.getPrimaryKeyId();
		}
	}
	/**
	 * Shared method that will validate the null and scale constraints of the columns.
	 * All failures are collected and thrown together.
	 * @throws CollectionException if any validation fails
	 */
	@Override
	public void validate() throws CollectionException
	{
		List<Exception> exceptions = new ArrayList<Exception>();
		// A null id adds only the not-null failure, because the scale check below skips nulls. All
		// failures are gathered and thrown together.
		if(getRoleId() == null)
		{
			exceptions.add(new DBException("RoleId does not allow nulls."));
		}
		// Scale is checked as the length of the decimal string. For example, 9999999999 has 10
		// characters and passes, while 10000000000 has 11 and is rejected. A minus sign counts
		// toward the length.
		if(getRoleId() != null && getRoleId().toString().length() > 10)
		{
			exceptions.add(new DBException("Length of " + getRoleId().toString().length() + " on RoleId is greater than the allowed scale of 10."));
		}
		if(getSuiteUserId() == null)
		{
			exceptions.add(new DBException("SuiteUserId does not allow nulls."));
		}
		if(getSuiteUserId() != null && getSuiteUserId().toString().length() > 10)
		{
			exceptions.add(new DBException("Length of " + getSuiteUserId().toString().length() + " on SuiteUserId is greater than the allowed scale of 10."));
		}
		if(!exceptions.isEmpty())
		{
			throw new CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
		}
	}
	
	/**
	 * The shared method that will return the bind variable values corresponding to various statement definitions
	 * @return the bean's bind variables, including the primary key (assigned from the sequence if not yet set)
	 * @throws DBException if an exception occurs
	 */
	private Object[] getBindVariables() throws DBException
	{
		// Bind order must match the statement. INSERT takes (USER_ROLE_ID, ROLE_ID,
		// SUITE_USER_ID), so a new key is put first. UPDATE takes (ROLE_ID, SUITE_USER_ID,
		// USER_ROLE_ID), so an existing key goes last. A sequence value is drawn only while the
		// key is null, so a later persist appends it instead.
		List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[]{getRoleId(),getSuiteUserId()});
		if(getPrimaryKeyId() == null)
		{
			// The key is drawn from the sequence named after the table and is stored on the bean
			// before binding.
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
	 * Retrieve whether this UserRoleBean and <code>userRoleBean</code> are equivalent.
	 * @param userRoleBean the UserRoleBean to compare against
	 * @return true if the primary keys, role ids and suite user ids are equivalent
	 */
	@Override
	protected boolean memberEquals(UserRoleBean userRoleBean)
	{
		// Comparison uses the effective ids from the getters. A bean with an attached parent
		// therefore equals one holding the same raw id. The revision is not compared.
		return LangUtil.objsEquals(getPrimaryKeyId(),userRoleBean.getPrimaryKeyId()) && LangUtil.objsEquals(getRoleId(),userRoleBean.getRoleId()) && LangUtil.objsEquals(getSuiteUserId(),userRoleBean.getSuiteUserId());
	}
	
	/**
	 * Retrieves a map representation of this bean
	 * @param includeChildren true if child beans should be included, false otherwise
	 * @throws DBException if an exception occurs
	 * @return a map representation of this bean
	 */
	@Override
	public Map<String, Object> toMap(boolean includeChildren) throws DBException
	{
		Map<String, Object> retVal = new LinkedHashMap<String, Object>();
		// includeChildren is not used, and only this bean's own fields are put in the map. A
		// LinkedHashMap keeps the entries in insertion order.
		retVal.put("com.renvilia.bean.type", "com.renvilia.suite.UserRoleBean");
		retVal.put("UserRoleBean.PrimaryKeyId", this.getPrimaryKeyId());
		retVal.put("UserRoleBean.Revision", this.getRevision());
		retVal.put("UserRoleBean.RoleId", this.getRoleId());
		retVal.put("UserRoleBean.SuiteUserId", this.getSuiteUserId());
		return retVal;
	}
}
