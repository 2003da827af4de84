/*
 * Maps a role to a servlet class and action name, stored as rows of the ROLE_ACTION_MAP table. On
 * the read side, the static finders run statement definitions through the database of the current
 * ThreadContext, and transformReadRow turns each row into a bean whose change tracking is cleared.
 * On the write side, the AbstractBean persist hooks call persist, which first saves a changed
 * parent RoleBean, then validates, then runs optimistic DML with bind variables ordered to match
 * the insert or update statement. The role link is held either as a raw id or as a RoleBean, and
 * each setter clears the other.
 */
package com.renvilia.suite.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Database.DBException;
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

@AbstractBean.TableName(RoleActionMapBean.RAW_TABLE_NAME)
public class RoleActionMapBean extends AbstractBean<RoleActionMapBean> {

	public static final String RAW_TABLE_NAME = "ROLE_ACTION_MAP";
	public static final String TOKENIZED_TABLE_NAME = "$px$ROLE_ACTION_MAP";

	/**
	 * The column order here must match RETURN_TYPES and COLUMNS position by position, so a change
	 * to one needs the same change in all three.
	 */
	public static final String SELECT = "select ROLE_ACTION_MAP.ROLE_ACTION_MAP_ID, ROLE_ACTION_MAP.ACTION_NAME, ROLE_ACTION_MAP.ROLE_ID, ROLE_ACTION_MAP.SERVLET_CLASS, ROLE_ACTION_MAP.REVISION ";
	public static final String FROM = " from $px$ROLE_ACTION_MAP ROLE_ACTION_MAP ";
	public static final String SELECT_SQL = SELECT + FROM;

	public static enum Columns {
		/**
		 * The sizes 50, 10 and 100 match the limits that validate enforces for ACTION_NAME,
		 * ROLE_ID and SERVLET_CLASS. The size of ROLE_ACTION_MAP_ID is not checked there.
		 */
		ACTION_NAME(50), ROLE_ACTION_MAP_ID(10), ROLE_ID(10), SERVLET_CLASS(100);

		private Integer mSize;

		public Integer getSize() {
			return mSize;
		}

		private Columns(Integer size) {
			mSize = size;
		}

		/**
		 * The SortOption values built here go into the varargs of the finders, and the CI variants
		 * pass true for case-insensitive ordering.
		 */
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

	public static class SortOption extends AbstractSort {
		/**
		 * The constructor is private, so a sort can only name one of the Columns constants.
		 */
		private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
			super(col.name(), dir, caseInsensitive);
		}
	}

	private String mActionName;
	private Long mRoleId;
	private String mServletClass;
	/**
	 * When this is set, getRoleId reports its key instead of mRoleId.
	 */
	private RoleBean mRoleBeanByRoleId;

	@ColumnMethod
	public String getActionName() {
		return mActionName;
	}

	@ColumnMethod
	public Long getRoleId() {
		// Preferring the parent's key means a role assigned through setRole, and saved later,
		// reports its new id without any copy into mRoleId.
		if (this.mRoleBeanByRoleId == null) {
			return mRoleId;
		} else {
			return this.mRoleBeanByRoleId.getPrimaryKeyId();
		}
	}

	@ColumnMethod
	public String getServletClass() {
		return mServletClass;
	}

	@ColumnMethod
	public void setActionName(String actionName) {
		this.handleNullAndMemberChange("ACTION_NAME", mActionName, actionName, false);
		mActionName = actionName;
	}

	@ColumnMethod
	public void setRoleId(Long roleId) {
		this.handleNullAndMemberChange("ROLE_ID", mRoleId, roleId, false);
		mRoleId = roleId;
		// Dropping the cached parent stops it from shadowing the id that was just set.
		mRoleBeanByRoleId = null;
	}

	@ColumnMethod
	public void setServletClass(String servletClass) {
		this.handleNullAndMemberChange("SERVLET_CLASS", mServletClass, servletClass, false);
		mServletClass = servletClass;
	}

	/**
	 * The types are positional: id long, action string, role long, servlet string, revision long.
	 */
	public static final Connection.DBType[] RETURN_TYPES = new Connection.DBType[] { Connection.DBType.LONG,
			Connection.DBType.STRING, Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.LONG };

	public static final List<String> COLUMNS = Arrays.asList("ROLE_ACTION_MAP_ID", "ACTION_NAME", "ROLE_ID",
			"SERVLET_CLASS", "REVISION");

	private static final ReadStmtDefinition GET_ROLE_ACTION_MAP_ROWS_BY_ROLE_ID = new ReadStmtDefinition(SELECT_SQL
			+ " where ROLE_ID = ?", new DBType[] { Connection.DBType.LONG }, RETURN_TYPES, COLUMNS);

	public static List<RoleActionMapBean> getRoleActionMapBeanRowsByRole(RoleBean role, SortOption... sort)
			throws DBException {
		// The role must not be null, since its key is read directly. transformReadDef folds the
		// sort options into the statement.
		return getRoleActionMapBeanRows(AbstractBean.transformReadDef(GET_ROLE_ACTION_MAP_ROWS_BY_ROLE_ID,
				ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), role.getPrimaryKeyId());
	}

	public RoleBean getRole() throws DBException {
		// A bean that holds only an id queries RoleBean on every call and does not keep the
		// result.
		if (this.mRoleBeanByRoleId == null && getRoleId() != null) {
			return RoleBean.getRoleBeanByPrimaryKey(getRoleId());
		} else {
			return this.mRoleBeanByRoleId;
		}
	}

	public void setRole(RoleBean roleBean) {
		// The change is recorded under the ROLE_ID column, because the parent bean stands in for
		// that column.
		this.handleNullAndMemberChange("ROLE_ID", this.mRoleBeanByRoleId, roleBean, false);
		this.mRoleBeanByRoleId = roleBean;
		// With mRoleId cleared, getRoleId takes its value from the parent's key.
		this.mRoleId = null;
	}

	/**
	 * The bind order id, action, role, servlet is what getBindVariables produces when it assigns a
	 * new key.
	 */
	private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
			"insert into " + TOKENIZED_TABLE_NAME
					+ "(ROLE_ACTION_MAP_ID, ACTION_NAME, ROLE_ID, SERVLET_CLASS) values (?, ?, ?, ?)", new DBType[] {
					Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.LONG,
					Connection.DBType.STRING });

	/**
	 * Here the key binds last, after the three data columns.
	 */
	private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
			"update " + TOKENIZED_TABLE_NAME
					+ " set ACTION_NAME = ?, ROLE_ID = ?, SERVLET_CLASS = ? where ROLE_ACTION_MAP_ID = ?",
			new DBType[] { Connection.DBType.STRING, Connection.DBType.LONG, Connection.DBType.STRING,
					Connection.DBType.LONG });

	private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
			"delete from " + TOKENIZED_TABLE_NAME + " where ROLE_ACTION_MAP_ID = ?", new DBType[] { DBType.LONG });

	/**
	 * The parent is saved first so that a newly inserted role has a key before validate checks the
	 * role id. getBindVariables then runs last, because it may assign this bean's key.
	 */
	private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException {
		handleParents();
		this.validate();
		return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
	}

	@Override
	protected Revision persistInsert() throws DBException {
		// An insert passes a null revision because no stored row exists yet.
		return persist(INSERT_DEF, null);
	}

	@Override
	protected Revision persistUpdate() throws DBException {
		return persist(UPDATE_DEF, getRevision());
	}

	@Override
	protected void persistDelete(boolean cascadeDelete) throws DBException {
		// Only the key is bound. The current revision goes to the optimistic check.
		ThreadContext.get().executeOptimisticDML(DELETE_DEF, this.getRevision(), this.getPrimaryKeyId());
	}

	/**
	 * Built on the first readLock call from the row-lock SQL of that moment's database, then
	 * shared by every instance.
	 */
	private static ReadStmtDefinition sReadLockDef;

	public void readLock() throws DBException {
		if (sReadLockDef == null) {
			sReadLockDef = new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM,
					"where ROLE_ACTION_MAP_ID = ? and REVISION = ?"), DBType.LONG, DBType.LONG);
		}
		// Binds the key and the numeric revision. An empty result means no row has both, for
		// example because another writer changed the revision since this bean was read.
		List<RoleActionMapBean> jobRows = RoleActionMapBean.getRoleActionMapBeanRows(sReadLockDef,
				this.getPrimaryKeyId(), this.getRevision().getRevision());
		if (jobRows.isEmpty()) {
			throw new Database.NoRowsAffectedException("Could not lock row by pk and revision "
					+ ThreadContext.get().substituteSql(sReadLockDef, this.getPrimaryKeyId(),
							this.getRevision().getRevision()));
		}
	}

	/**
	 * There is no where clause, so the bind types are null.
	 */
	private static final ReadStmtDefinition GET_ROLE_ACTION_MAP = new ReadStmtDefinition(SELECT_SQL, null,
			RETURN_TYPES, COLUMNS);

	public static List<RoleActionMapBean> getAllRoleActionMapBeanRows(SortOption... sort) throws DBException {
		return getRoleActionMapBeanRows(transformReadDef(GET_ROLE_ACTION_MAP, ThreadContext.get().getDatabase(),
				RAW_TABLE_NAME, sort));
	}

	public static List<RoleActionMapBean> getRoleActionMapBeanRows(ReadStmtDefinition stmt, Object... bindVars)
			throws DBException {
		List<RoleActionMapBean> retVal = new ArrayList<>();
		// Each row becomes a bean, and an empty result yields an empty list.
		List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
		for (Row row : rows) {
			retVal.add(transformReadRow(row));
		}
		return retVal;
	}

	public static RoleActionMapBean getSingleRoleActionMapBean(ReadStmtDefinition stmt, Object... bindVars)
			throws DBException {
		Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
		return transformReadRow(row);
	}

	/**
	 * The setters called below record changes through handleNullAndMemberChange. Clearing those
	 * records afterwards makes a freshly loaded bean look unchanged, so it is not treated as
	 * modified.
	 */
	public static final RoleActionMapBean transformReadRow(Row row) {
		RoleActionMapBean roleActionMapBean = new RoleActionMapBean();
		roleActionMapBean.setPrimaryKeyId(row.getLong("ROLE_ACTION_MAP_ID"));
		roleActionMapBean.setActionName(row.getString("ACTION_NAME"));
		roleActionMapBean.setRoleId(row.getLong("ROLE_ID"));
		roleActionMapBean.setServletClass(row.getString("SERVLET_CLASS"));
		roleActionMapBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
		roleActionMapBean.mAuditItems.clear();
		roleActionMapBean.mOldVals.clear();
		roleActionMapBean.mExplicitNullFields.clear();
		roleActionMapBean.mIsBeanChanged = false;
		return roleActionMapBean;
	}

	private static final ReadStmtDefinition GET_ROLE_ACTION_MAP_BY_PK = new ReadStmtDefinition(SELECT_SQL
			+ " where ROLE_ACTION_MAP_ID = ?", new DBType[] { Connection.DBType.LONG }, RETURN_TYPES, COLUMNS);

	public static RoleActionMapBean getRoleActionMapBeanByPrimaryKey(Long primaryKeyId) throws DBException {
		return transformReadRow(ThreadContext.get().getSingleRow(GET_ROLE_ACTION_MAP_BY_PK, primaryKeyId));
	}

	public static RoleActionMapBean getRoleActionMapBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision)
			throws DBException {
		RoleActionMapBean roleActionMapBean = getRoleActionMapBeanByPrimaryKey(primaryKeyId);
		// The loaded row's revision is checked against the caller's revision before the bean is
		// returned.
		roleActionMapBean.verifyRevision(revision);
		return roleActionMapBean;
	}

	/**
	 * Looks up a mapping by role, servlet class and action name together.
	 */
	private static final ReadStmtDefinition GET_ROLE_ACTION_MAP_BY_ROLE_ID_AND_SERVLET_CLASS_AND_ACTION_NAME = new ReadStmtDefinition(
			SELECT_SQL + " where ROLE_ID = ? and SERVLET_CLASS = ? and ACTION_NAME = ? ", new DBType[] { DBType.LONG,
					DBType.STRING, DBType.STRING }, RETURN_TYPES, COLUMNS);

	public static RoleActionMapBean getRoleActionMapBeanByRoleIdAndServletClassAndActionName(Long roleId,
			String servletClass, String actionName) throws DBException {
		return transformReadRow(ThreadContext.get().getSingleRow(
				GET_ROLE_ACTION_MAP_BY_ROLE_ID_AND_SERVLET_CLASS_AND_ACTION_NAME, roleId, servletClass, actionName));
	}

	protected void handleParents() throws DBException {
		if (this.mRoleBeanByRoleId != null) {
			// An unchanged parent is not saved. mRoleId can then stay null, and getRoleId still
			// supplies the parent's key for binding.
			if (this.mRoleBeanByRoleId.isBeanChanged()) {
				this.mRoleBeanByRoleId.persist();
				this.mRoleId = this.mRoleBeanByRoleId.getPrimaryKeyId();
			}
		}
	}

	@Override
	public void validate() throws Database.CollectionException {
		List<Exception> exceptions = new ArrayList<Exception>();
		if (getActionName() == null) {
			exceptions.add(new Database.DBException("ActionName does not allow nulls."));
		}
		// The 50-character cap matches the ACTION_NAME size in Columns.
		if (getActionName() != null && getActionName().length() > 50) {
			exceptions.add(new Database.DBException(
					"Length of " + getActionName().length() + " on ActionName is greater than the allowed length of " +

					50 + "."));
		}
		if (getRoleId() == null) {
			exceptions.add(new Database.DBException("RoleId does not allow nulls."));
		}
		// The role id is checked by its decimal string length. For example, 12345678901 has 11
		// characters and fails, and a minus sign counts toward the 10.
		if (getRoleId() != null && getRoleId().toString().length() > 10) {
			exceptions.add(new Database.DBException(
					"Length of " + getRoleId().toString().length() + " on RoleId is greater than the allowed scale of " +

					10 + "."));
		}
		if (getServletClass() == null) {
			exceptions.add(new Database.DBException("ServletClass does not allow nulls."));
		}
		if (getServletClass() != null && getServletClass().length() > 100) {
			exceptions.add(new Database.DBException("Length of " + getServletClass().length()
					+ " on ServletClass is greater than the allowed length of " +

					100 + "."));
		}
		// Every failed check is gathered first, so one CollectionException reports all of them
		// together.
		if (!exceptions.isEmpty()) {
			throw new Database.CollectionException(exceptions, "Validation of the bean ROLE_ACTION_MAP failed.");
		}
	}

	private Object[] getBindVariables() throws DBException {
		// For a new bean the result is [key, action, role, servlet], which fits INSERT_DEF. For a
		// stored bean it is [action, role, servlet, key], which fits UPDATE_DEF.
		List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] { getActionName(),
				getRoleId(),
				getServletClass() });
		if (this.getPrimaryKeyId() == null) {
			// Taking the next value of the table's sequence sets this bean's key as a side effect,
			// and the key stays set even if the later DML fails.
			this.setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
			bindVariables.add(0, this.getPrimaryKeyId());
		} else {
			bindVariables.add(this.getPrimaryKeyId());
		}
		return bindVariables.toArray();
	}

	@Override
	protected boolean memberEquals(RoleActionMapBean obj) {
		// Revision is left out, so two copies of one row at different revisions compare equal.
		return LangUtil.objsEquals(getPrimaryKeyId(), obj.getPrimaryKeyId())
				&& LangUtil.objsEquals(getActionName(), obj.getActionName())
				&& LangUtil.objsEquals(getRoleId(), obj.getRoleId())
				&& LangUtil.objsEquals(getServletClass(), obj.getServletClass());
	}

	@Override
	public Map<String, Object> toMap(boolean includeChildren) throws DBException {
		Map<String, Object> retVal = new LinkedHashMap<>();
		// LinkedHashMap keeps insertion order, so the type tag comes first, followed by the key,
		// the Revision object and the columns.
		retVal.put("com.renvilia.bean.type", "com.renvilia.suite.RoleActionMapBean");
		retVal.put("RoleActionMapBean.PrimaryKeyId", getPrimaryKeyId());
		retVal.put("RoleActionMapBean.Revision", getRevision());
		retVal.put("RoleActionMapBean.ActionName", getActionName());
		retVal.put("RoleActionMapBean.RoleId", getRoleId());
		retVal.put("RoleActionMapBean.ServletClass", getServletClass());
		return retVal;
	}

}
