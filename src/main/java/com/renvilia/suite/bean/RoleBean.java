/*
 * Maps rows of the ROLE table to RoleBean objects and saves them through the thread's database
 * context, along with two child collections (role-action maps and user roles) linked by ROLE_ID.
 * Reads build beans through transformReadRow, which clears change tracking so a freshly loaded
 * bean is not dirty. Child edits go through manage helpers that take a snapshot of the stored
 * children (the old list) before a working copy (the new list) changes. On insert or update,
 * persist validates, runs the statement, then handleChildren saves the children and resets both
 * lists. A cascading delete removes children before the role row.
 */
package com.renvilia.suite.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.collection.BeanIdentityList;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Database.CollectionException;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Direction;
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@AbstractBean.TableName("ROLE")
public class RoleBean extends AbstractBean<RoleBean>{
	
	// Information used for constructing sql statements
	public static final String RAW_TABLE_NAME = "ROLE";
	/**
	 * The tokenized name is the one embedded in SQL text, while the raw name is used for
	 * revisions, sequence lookup and validation messages.
	 */
	public static final String TOKENIZED_TABLE_NAME = "$px$" + RAW_TABLE_NAME;  	
	
	// Business field(s):
	private String mRoleName;

	// Column enumaration:
	public enum Columns{
		ROLE_ID(10),
		/**
		 * The size of 50 is the maximum role name length enforced in validate, so a 51-character
		 * name is rejected.
		 */
		ROLE_NAME(50);
		
		private Integer mSize;
		public Integer getSize() { return mSize; }
		Columns(Integer size) {
			mSize = size;
		}
		
		//Helper methods
		// Note that sorting helpers can only be called on columns from that bean
		public SortOption asc() { return new SortOption(this, Direction.ASC, false);	}
		public SortOption desc() { return new SortOption(this, Direction.DESC, false);	}
		/**
		 * The CI variants pass true as the case-insensitive flag; all four pass the enum constant,
		 * whose name becomes the sort column.
		 */
		public SortOption ascCI() { return new SortOption(this, Direction.ASC, true);	}
		public SortOption descCI() { return new SortOption(this, Direction.DESC, true);	}

	}

	public static class SortOption extends AbstractSort{
		/**
		 * The constructor is private, so a SortOption can only come from the Columns helpers and
		 * always names a ROLE column.
		 */
		private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
			super(col.name(), dir, caseInsensitive);
		}
	}		
	
	@ColumnMethod
	public String getRoleName(){
		return mRoleName;
	}	
	
	@ColumnMethod
	public void setRoleName(String roleName){
		// The change is recorded before the field is overwritten, so the previous value is still
		// available to handleNullAndMemberChange.
		handleNullAndMemberChange(Columns.ROLE_NAME.name(), mRoleName, roleName, false);
		mRoleName = roleName;
	}
	         
	/**
	 * Positions must match COLUMNS and the SELECT list: ROLE_ID is a long, ROLE_NAME a string,
	 * REVISION a long.
	 */
	public static final Connection.DBType[] RETURN_TYPES = {
		Connection.DBType.LONG,
		Connection.DBType.STRING,
		Connection.DBType.LONG};

	public static final List<String> COLUMNS = Arrays.asList(new String[]{
		"ROLE_ID",
		"ROLE_NAME",
		"REVISION"});       

	/**
	 * The column order here must stay aligned with RETURN_TYPES and COLUMNS, because rows are
	 * typed by position.
	 */
	public static final String SELECT = "select ROLE.ROLE_ID, ROLE.ROLE_NAME, ROLE.REVISION ";	
	public static final String FROM = " from " + TOKENIZED_TABLE_NAME + " ROLE ";				
	public static final String SELECT_SQL = SELECT +  FROM;  
	
	/**
	 * Pending working list of children. It stays null until the first edit; while null, the getter
	 * queries the database instead.
	 */
	private BeanIdentityList<RoleActionMapBean> mNewRoleActionMapBeanChildrenByRoleId;
	/**
	 * Snapshot of the children as stored before any edit, which handleChildren compares against
	 * the pending list.
	 */
	private List<RoleActionMapBean> mOldRoleActionMapBeanChildrenByRoleId;

	private static final ReadStmtDefinition GET_ROLE_ACTION_MAP_CHILDREN_BY_ROLE_ID =	new ReadStmtDefinition(
			"select ROLE_ACTION_MAP.ROLE_ACTION_MAP_ID, ROLE_ACTION_MAP.ACTION_NAME, ROLE_ACTION_MAP.ROLE_ID, ROLE_ACTION_MAP.SERVLET_CLASS, ROLE_ACTION_MAP.REVISION  from $px$ROLE_ACTION_MAP ROLE_ACTION_MAP  where ROLE_ID = ?", 
			new DBType[]{DBType.LONG}, 
			RoleActionMapBean.RETURN_TYPES, 
			RoleActionMapBean.COLUMNS);	
			
	/**
	 * Once edits have started, this returns a read-only view of the pending list, so callers must
	 * use the add, remove, set or clear methods to change it. Otherwise it queries by this role's
	 * key.
	 */
	public List<RoleActionMapBean> getRoleActionMapBeanChildrenByRoleId() throws DBException{
		if(mNewRoleActionMapBeanChildrenByRoleId != null){
			return Collections.unmodifiableList(mNewRoleActionMapBeanChildrenByRoleId);
		}
		else{
			return RoleActionMapBean.getRoleActionMapBeanRows(
					GET_ROLE_ACTION_MAP_CHILDREN_BY_ROLE_ID,  
					this.getPrimaryKeyId());
		}
	}
	
	/**
	 * The snapshot is taken only once: an empty list for an unsaved role with no key, or else the
	 * stored rows. Callers run this before touching the pending list; otherwise the getter would
	 * return pending rows rather than stored ones.
	 */
	private void manageOldRoleActionMapBeanChildrenByRoleId() throws DBException{
		if(this.getPrimaryKeyId() == null && mOldRoleActionMapBeanChildrenByRoleId == null){
			mOldRoleActionMapBeanChildrenByRoleId = new ArrayList<RoleActionMapBean>();
		}
		else if(mOldRoleActionMapBeanChildrenByRoleId == null){
			mOldRoleActionMapBeanChildrenByRoleId = getRoleActionMapBeanChildrenByRoleId();
		}
	}

	/**
	 * The pending list is seeded from the stored children, so add and remove apply on top of
	 * existing rows rather than an empty list.
	 */
	private void manageNewRoleActionMapBeanChildrenByRoleId() throws DBException{
		if(this.getPrimaryKeyId() == null && mNewRoleActionMapBeanChildrenByRoleId == null){
			mNewRoleActionMapBeanChildrenByRoleId = new BeanIdentityList<RoleActionMapBean>();
		}
		else if(mNewRoleActionMapBeanChildrenByRoleId == null){
			mNewRoleActionMapBeanChildrenByRoleId = new BeanIdentityList<RoleActionMapBean>(getRoleActionMapBeanChildrenByRoleId());
		}
	}
	
	public void setRoleActionMapBeanChildrenByRoleId(List<RoleActionMapBean> list) throws DBException{
		manageOldRoleActionMapBeanChildrenByRoleId();
		// A null argument is treated as an empty list, which on save removes every stored child.
		mNewRoleActionMapBeanChildrenByRoleId = list == null ? new BeanIdentityList<RoleActionMapBean>() : new BeanIdentityList<RoleActionMapBean>(list);
		// Setting the flag marks the bean as changed even when no column changed.
		mIsBeanChanged = true;
	}
	
	public void clearRoleActionMapBeanChildrenByRoleId() throws DBException{
		manageOldRoleActionMapBeanChildrenByRoleId();
		mNewRoleActionMapBeanChildrenByRoleId = new BeanIdentityList<RoleActionMapBean>();
		mIsBeanChanged = true;
	}
	
	public void addRoleActionMapBeanChildByRoleId(RoleActionMapBean obj) throws DBException{
		manageOldRoleActionMapBeanChildrenByRoleId();
		manageNewRoleActionMapBeanChildrenByRoleId();
		mNewRoleActionMapBeanChildrenByRoleId.add(obj);
		mIsBeanChanged = true;
	}	
	
	public void removeRoleActionMapBeanChildByRoleId(RoleActionMapBean obj) throws DBException{
		manageOldRoleActionMapBeanChildrenByRoleId();
		manageNewRoleActionMapBeanChildrenByRoleId();
		// Fails when the object is not in the pending list. The message reports the role's key,
		// not the child's.
		if(!mNewRoleActionMapBeanChildrenByRoleId.remove(obj)){
			throw new DBException("RoleActionMapBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
		}
		mIsBeanChanged = true;
	}						
	/**
	 * Pending and stored-snapshot lists for user-role children, handled exactly like the
	 * role-action map lists above.
	 */
	private BeanIdentityList<UserRoleBean> mNewUserRoleBeanChildrenByRoleId;
	private List<UserRoleBean> mOldUserRoleBeanChildrenByRoleId;
	private static final ReadStmtDefinition GET_USER_ROLE_CHILDREN_BY_ROLE_ID =	new ReadStmtDefinition(
			"select USER_ROLE.USER_ROLE_ID, USER_ROLE.ROLE_ID, USER_ROLE.SUITE_USER_ID, USER_ROLE.REVISION  from $px$USER_ROLE USER_ROLE  where ROLE_ID = ?", 
			new DBType[]{DBType.LONG}, 
			UserRoleBean.RETURN_TYPES, 
			UserRoleBean.COLUMNS);	
			
	/**
	 * Returns a read-only view of the pending list once edited; otherwise it queries USER_ROLE by
	 * this role's key.
	 */
	public List<UserRoleBean> getUserRoleBeanChildrenByRoleId() throws DBException{
		if(mNewUserRoleBeanChildrenByRoleId != null){
			return Collections.unmodifiableList(mNewUserRoleBeanChildrenByRoleId);
		}
		else{
			return UserRoleBean.getUserRoleBeanRows(
					GET_USER_ROLE_CHILDREN_BY_ROLE_ID,  
					this.getPrimaryKeyId());
		}
	}
	
	/**
	 * Takes a one-time snapshot: an empty list when the role has no key yet, otherwise the stored
	 * rows.
	 */
	private void manageOldUserRoleBeanChildrenByRoleId() throws DBException{
		if(this.getPrimaryKeyId() == null && mOldUserRoleBeanChildrenByRoleId == null){
			mOldUserRoleBeanChildrenByRoleId = new ArrayList<UserRoleBean>();
		}
		else if(mOldUserRoleBeanChildrenByRoleId == null){
			mOldUserRoleBeanChildrenByRoleId = getUserRoleBeanChildrenByRoleId();
		}
	}

	/**
	 * Seeds the pending list from the stored rows, or from nothing for an unsaved role.
	 */
	private void manageNewUserRoleBeanChildrenByRoleId() throws DBException{
		if(this.getPrimaryKeyId() == null && mNewUserRoleBeanChildrenByRoleId == null){
			mNewUserRoleBeanChildrenByRoleId = new BeanIdentityList<UserRoleBean>();
		}
		else if(mNewUserRoleBeanChildrenByRoleId == null){
			mNewUserRoleBeanChildrenByRoleId = new BeanIdentityList<UserRoleBean>(getUserRoleBeanChildrenByRoleId());
		}
	}
	
	public void setUserRoleBeanChildrenByRoleId(List<UserRoleBean> list) throws DBException{
		manageOldUserRoleBeanChildrenByRoleId();
		mNewUserRoleBeanChildrenByRoleId = list == null ? new BeanIdentityList<UserRoleBean>() : new BeanIdentityList<UserRoleBean>(list);
		mIsBeanChanged = true;
	}
	
	public void clearUserRoleBeanChildrenByRoleId() throws DBException{
		manageOldUserRoleBeanChildrenByRoleId();
		mNewUserRoleBeanChildrenByRoleId = new BeanIdentityList<UserRoleBean>();
		mIsBeanChanged = true;
	}
	
	public void addUserRoleBeanChildByRoleId(UserRoleBean obj) throws DBException{
		manageOldUserRoleBeanChildrenByRoleId();
		manageNewUserRoleBeanChildrenByRoleId();
		mNewUserRoleBeanChildrenByRoleId.add(obj);
		mIsBeanChanged = true;
	}	
	
	public void removeUserRoleBeanChildByRoleId(UserRoleBean obj) throws DBException{
		manageOldUserRoleBeanChildrenByRoleId();
		manageNewUserRoleBeanChildrenByRoleId();
		// Throws when the object is absent from the pending list, leaving the bean unchanged.
		if(!mNewUserRoleBeanChildrenByRoleId.remove(obj)){
			throw new DBException("UserRoleBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
		}
		mIsBeanChanged = true;
	}						
			
	/**
	 * Binds the key first, then the name. getBindVariables produces this order for a bean that has
	 * no key yet.
	 */
	private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(
		RAW_TABLE_NAME,
		"insert into " + TOKENIZED_TABLE_NAME + "("
			+ Columns.ROLE_ID + ", "
			+ Columns.ROLE_NAME + ")"
			+ " values (?, ?)", 
		new Connection.DBType[]{
			Connection.DBType.LONG,
			Connection.DBType.STRING});											 

	/**
	 * Binds the name first, then the key. This matches getBindVariables appending the existing key
	 * last.
	 */
	private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(
		RAW_TABLE_NAME,
		"update " +  TOKENIZED_TABLE_NAME + " set "
			+ Columns.ROLE_NAME + " = ?"
			+ " where "
			+ Columns.ROLE_ID + " = ?", 
		new Connection.DBType[]{
			Connection.DBType.STRING, 
			Connection.DBType.LONG});
	 	
	private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(
		RAW_TABLE_NAME,
		"delete from " +  TOKENIZED_TABLE_NAME + " where "
			+ Columns.ROLE_ID + " = ?", 
		new Connection.DBType[]{DBType.LONG});
	 	 	
	/**
	 * Built lazily on first use, because the row-lock SQL comes from the thread's current
	 * database.
	 */
	private static ReadStmtDefinition sReadLockDef;
	
	/**
	 * Validation runs before any SQL, so an invalid bean never reaches the table. Children are
	 * handled after the statement, so a new role already has its sequence-assigned key when its
	 * children are saved.
	 */
	private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException{
		validate();
		Revision retVal =
			 ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
		handleChildren();
		return retVal;
	}
	
	 @Override
	 protected Revision persistInsert() throws DBException{
		 // An insert passes no revision, while an update passes the current one for the optimistic
		 // check.
		 return persist(INSERT_DEF, null);      
	 }

	 @Override
	 protected Revision persistUpdate() throws DBException{
		 return persist(UPDATE_DEF, getRevision());      
	 }
	 
	 @Override
	 protected void persistDelete(boolean cascadeDelete) throws DBException{	             
		// Children are deleted before the role row. If pending edits exist, the getter returns the
		// pending list, so those beans are the ones deleted.
		if(cascadeDelete){
			List<RoleActionMapBean> roleActionMapBeanByRoleIdChildren = getRoleActionMapBeanChildrenByRoleId();
			for(RoleActionMapBean child: roleActionMapBeanByRoleIdChildren){
				child.delete(cascadeDelete);
			}
		}										
		if(cascadeDelete){
			List<UserRoleBean> userRoleBeanByRoleIdChildren = getUserRoleBeanChildrenByRoleId();
			for(UserRoleBean child: userRoleBeanByRoleIdChildren){
				child.delete(cascadeDelete);
			}
		}										
		// The role row is deleted only if its revision still matches.
		ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
	 }
	 
	/**
	 * Selects this row with the database's lock SQL, matching both key and revision. An empty
	 * result means the row was changed or removed since it was read, and the exception carries the
	 * SQL with its values substituted.
	 */
	public void readLock() throws DBException{
		if(sReadLockDef == null){
			sReadLockDef = new ReadStmtDefinition(
				ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM,  "where ROLE_ID = ? and REVISION = ?"), 
				DBType.LONG, DBType.LONG);
		}
		List<RoleBean> jobRows = getRoleBeanRows(
			sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
		if(jobRows.isEmpty()){
			throw new Database.NoRowsAffectedException("Could not lock row by pk and revision " + 
				ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
		}
	}			
	
	
	// Start read methods---------------------------------------------------------------------
	
	private static final ReadStmtDefinition GET_ROLE = new ReadStmtDefinition(SELECT_SQL, 
		null, RETURN_TYPES, COLUMNS);	

	public static List<RoleBean> getAllRoleBeanRows(SortOption... sort) throws DBException{
		// transformReadDef applies the sort options to the base select. With no options, the rows
		// come back in the database's own order.
		return RoleBean.getRoleBeanRows(RoleBean.transformReadDef(GET_ROLE, 
			ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
	}

	public static List<RoleBean> getRoleBeanRows(ReadStmtDefinition stmt, Object... bindVars) throws DBException{
		List<RoleBean> retVal = new ArrayList<RoleBean>();
		// Each disconnected row becomes one bean, so an empty result yields an empty list, not
		// null.
		List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
		for(Connection.Row row: rows){
			retVal.add(transformReadRow(row));
		}
		return retVal;
	}

	public static RoleBean getSingleRoleBean(ReadStmtDefinition stmt, Object... bindVars) throws DBException{
		Connection.Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
		return transformReadRow(row);	
	}

	public static final RoleBean transformReadRow(Connection.Row row){
		RoleBean roleBean = new RoleBean();
		// The setters register changes while the bean is being built. The tracking state is
		// cleared below so a loaded bean starts out unchanged.
		roleBean.setPrimaryKeyId(row.getLong(Columns.ROLE_ID.name()));    
		roleBean.setRoleName(row.getString(Columns.ROLE_NAME.name()));    
			
		roleBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));

		roleBean.mAuditItems.clear();		
		roleBean.mOldVals.clear();	
		roleBean.mExplicitNullFields.clear();
		roleBean.mIsBeanChanged = false;
		return roleBean;				
	}
	
	private static final ReadStmtDefinition GET_ROLE_BY_PK = new ReadStmtDefinition(
		SELECT_SQL + " where ROLE_ID = ?", new DBType[]{DBType.LONG}, 
		RETURN_TYPES, COLUMNS);
	
	public static RoleBean getRoleBeanByPrimaryKey(Long primaryKeyId) throws DBException{
		return transformReadRow(ThreadContext.get().getSingleRow(GET_ROLE_BY_PK, primaryKeyId));
	}
	
	/**
	 * Loads the bean by key, then checks it against the caller's revision, so a stale revision is
	 * caught at read time.
	 */
	public static RoleBean getRoleBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException{
		RoleBean roleBean = getRoleBeanByPrimaryKey(primaryKeyId);
		roleBean.verifyRevision(revision);
		return roleBean;
	}
	
	/**
	 * Looks a role up by its exact name, returning a single row.
	 */
	private static final ReadStmtDefinition GET_ROLE_BY_ROLE_NAME = new ReadStmtDefinition(
		SELECT_SQL + " where ROLE_NAME = ? ", new DBType[]{DBType.STRING}, 
		RoleBean.RETURN_TYPES, COLUMNS);

	public static RoleBean getRoleBeanByRoleName(String roleName) throws DBException{
		return transformReadRow(ThreadContext.get().getSingleRow(GET_ROLE_BY_ROLE_NAME, roleName));
	}
	
	// End read methods---------------------------------------------------------------------
	 
	protected void handleChildren() throws DBException{												

		// Deletes stored children that are missing from the pending list and returns the ones to
		// save. Each is stamped with this role's key before saving.
		List<RoleActionMapBean> persistableRoleActionMapBeanChildrenByRoleId = deleteOldChildrenReturnChildrenToPersist(
				mOldRoleActionMapBeanChildrenByRoleId, mNewRoleActionMapBeanChildrenByRoleId);
		for(RoleActionMapBean bean: persistableRoleActionMapBeanChildrenByRoleId){
			bean.setRoleId(getPrimaryKeyId());     
			bean.persist();
		}
		// Resetting both lists to null makes later reads query the database again and lets the
		// next edit take a fresh snapshot.
		mOldRoleActionMapBeanChildrenByRoleId = null;
		mNewRoleActionMapBeanChildrenByRoleId = null;		

		List<UserRoleBean> persistableUserRoleBeanChildrenByRoleId = deleteOldChildrenReturnChildrenToPersist(
				mOldUserRoleBeanChildrenByRoleId, mNewUserRoleBeanChildrenByRoleId);
		for(UserRoleBean bean: persistableUserRoleBeanChildrenByRoleId){
			bean.setRoleId(getPrimaryKeyId());     
			bean.persist();
		}
		mOldUserRoleBeanChildrenByRoleId = null;
		mNewUserRoleBeanChildrenByRoleId = null;		

	}        
	 
	@Override
	public void validate() throws CollectionException{
		// Errors are collected into one CollectionException. For example, a 60-character name
		// gives "Length of 60 on RoleName is greater than the allowed length of 50."
		List<Exception> exceptions = new ArrayList<Exception>();
		if(getRoleName() == null){
			exceptions.add(new DBException("RoleName does not allow nulls."));		
		}
		if(getRoleName() != null && getRoleName().length() > Columns.ROLE_NAME.getSize()){
			exceptions.add(new DBException("Length of " + getRoleName().length() + " on RoleName is greater than the allowed length of " + Columns.ROLE_NAME.getSize() + "."));			
		}
		
		if(!exceptions.isEmpty()){			
			throw new CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
		}
	}
	
	/**
	 * For a new bean this draws the next sequence value and sets it as the key, which gives [id,
	 * name] for the insert. An existing bean gives [name, id] for the update. Calling it therefore
	 * assigns a key as a side effect.
	 */
	private Object[] getBindVariables() throws DBException{
		// add business fields
		List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[]{
			getRoleName()});
		
		// add primary key
		if(getPrimaryKeyId() == null){
			setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RoleBean.RAW_TABLE_NAME));
			bindVariables.add(0, getPrimaryKeyId());
		}
		else{
			bindVariables.add(getPrimaryKeyId());
		}
		return bindVariables.toArray();
	}
	
	@Override
	protected boolean memberEquals(RoleBean roleBean){
		return
			LangUtil.objsEquals(getPrimaryKeyId(), roleBean.getPrimaryKeyId()) &&
			LangUtil.objsEquals(getRoleName(), roleBean.getRoleName());
	}  
	
	@Override
	public Map<String, Object> toMap(boolean includeChildren) throws DBException{
		// A LinkedHashMap keeps the entries in insertion order.
		Map<String, Object> retVal = new LinkedHashMap<String, Object>();

		// Put the bean type in as a reference
		retVal.put("com.renvilia.bean.type", "com.renvilia.suite.RoleBean");
		
		// Put the basic information:
		retVal.put("RoleBean.PrimaryKeyId", getPrimaryKeyId());
		retVal.put("RoleBean.Revision", getRevision());
		
		// Handle fields
		retVal.put("RoleBean.RoleName", getRoleName());
		
		// Handle Children
		if(includeChildren){
			   
			// The manage calls create the pending lists first, so the getters return them. This
			// may query the database, and it leaves the bean holding the loaded lists.
			manageOldRoleActionMapBeanChildrenByRoleId();
			manageNewRoleActionMapBeanChildrenByRoleId();
			childMapHelper(
				"RoleBean.RoleActionMapBean", 
				retVal, 
				getRoleActionMapBeanChildrenByRoleId(), 
				"RoleId");

			manageOldUserRoleBeanChildrenByRoleId();
			manageNewUserRoleBeanChildrenByRoleId();
			childMapHelper(
				"RoleBean.UserRoleBean", 
				retVal, 
				getUserRoleBeanChildrenByRoleId(), 
				"RoleId");

		}
		return retVal;
	}											
}
