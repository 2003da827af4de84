/*
 * Maps rows of the JOB_CHAIN_MODE table to beans and writes them back. Static finders run read
 * statement definitions through the thread's ThreadContext and turn each returned row into a bean
 * with transformReadRow. Writes go through persist: it saves a changed parent job chain,
 * validates, binds columns in statement order, runs an optimistic insert or update checked against
 * the revision, and then saves child condition beans. The parent link is held either as a raw id
 * or as an attached bean. Child conditions are tracked as a stored snapshot plus a pending list
 * until persistence reconciles the two.
 */
package com.renvilia.ops.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.collection.BeanIdentityList;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Database.CollectionException;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Direction;
import com.renvilia.jdk.db.StatementDefinition;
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

@AbstractBean.TableName("JOB_CHAIN_MODE")
public class JobChainModeBean extends AbstractBean<JobChainModeBean> {
 
	public static final String RAW_TABLE_NAME = "JOB_CHAIN_MODE";
	/**
	 * Carries the same $px$ token that every SQL string in this class puts before its table names.
	 */
	public static final String TOKENIZED_TABLE_NAME = "$px$JOB_CHAIN_MODE";
	
	/**
	 * Only one of mJobChainId and mJobChainBeanByJobChainId is meant to be in use at a time: each
	 * parent setter nulls the other field, and getJobChainId reads from the bean when one is
	 * attached.
	 */
	private Long mJobChainId;
	private Status mStatus;
	private JobChainBean mJobChainBeanByJobChainId;
	public static final String SELECT = "select JOB_CHAIN_MODE.JOB_CHAIN_MODE_ID, JOB_CHAIN_MODE.JOB_CHAIN_ID, JOB_CHAIN_MODE.STATUS, JOB_CHAIN_MODE.REVISION ";
	public static final String FROM = " from $px$JOB_CHAIN_MODE JOB_CHAIN_MODE ";
	/**
	 * SELECT followed by FROM, written out as one string.
	 */
	public static final String SELECT_SQL = "select JOB_CHAIN_MODE.JOB_CHAIN_MODE_ID, JOB_CHAIN_MODE.JOB_CHAIN_ID, JOB_CHAIN_MODE.STATUS, JOB_CHAIN_MODE.REVISION  from $px$JOB_CHAIN_MODE JOB_CHAIN_MODE ";
	/**
	 * Sizes are the declared column lengths; STATUS has none, so its size is null.
	 */
	public static enum Columns { 
		JOB_CHAIN_ID(10), 
		JOB_CHAIN_MODE_ID(10), 
		STATUS(null);
		
		private Integer mSize;
		public Integer getSize() { return mSize; }
		Columns(Integer size) { mSize = size; }
		/**
		 * Instances a new sort option to be used when selecting columns.
		 */
		public SortOption asc() {
			return new SortOption(this, Direction.ASC, false);
		}
 
		/**
		 * Instances a new sort option to be used when selecting columns.
		 */
		public SortOption desc() {
			return new SortOption(this, Direction.DESC, false);
		}
 
		/**
		 * Instances a new case-insensitive sort option to be used when selecting columns.
		 */
		public SortOption ascCI() {
			return new SortOption(this, Direction.ASC, true);
		}
 
		/**
		 * Instances a new case-insensitive sort option to be used when selecting columns.
		 */
		public SortOption descCI() {
			return new SortOption(this, Direction.DESC, true);
		}
 
	}
	/**
	 * The constructor is private, so sort options come only from the Columns methods, which pass
	 * the column's enum name as the sort column.
	 */
	public static class SortOption extends AbstractSort {
		private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
			super(col.name(), dir, caseInsensitive);
		}
	}
	/**
	 * Stored in the STATUS column as text, read back through valueOfStatus.
	 */
	public static enum Status {
		CONDITIONAL,
		
		COMPLETED,
		
		FAILED,
		
		DIED,
		
		ABANDONED,
		
		OVERLAPPED,
		
		MISSED,
 
		KILLED,
 
		/**
		 * Only this constant's text differs from its name, so plain valueOf would reject the
		 * stored form and valueOfStatus maps it back.
		 */
		CHAIN_SKIPPED {
			@Override
			public String toString() {
				return "CHAIN SKIPPED";
			}
		};
 
		/**
		 * Returns a nicer string representation of this enum.
		 */
		public String getDisplayName() {
			return StringUtil.getDisplayName(this);
		}
 
		/**
		 * Allows whitespace characters in the string equivalent of the enum.
		 * 
		 * @param val
		 * @return the enum for the given string
		 */
		public static Status valueOfStatus(String val) {
			// Example: "CHAIN SKIPPED" becomes "CHAIN_SKIPPED" and resolves to CHAIN_SKIPPED. Any
			// other string goes to valueOf unchanged, which throws IllegalArgumentException for an
			// unknown name and NullPointerException for null.
			if ("CHAIN SKIPPED".equals(val)) {
				val = "CHAIN_SKIPPED";
			}
			return valueOf(val);
		}
	}
	/**
	 * Not null column. Maxlength 10.
	 */
	@AbstractBean.ColumnMethod
	public Long getJobChainId() {
		// With a parent bean attached, its key wins over the raw id. That key can still be null
		// until the parent is persisted; handleParents copies it into mJobChainId at save time.
		if (mJobChainBeanByJobChainId == null) {
			return mJobChainId;
		}
		return mJobChainBeanByJobChainId.getPrimaryKeyId();
	}
 
	/**
	 * Not null column.
	 */
	@AbstractBean.ColumnMethod
	public Status getStatus() {
		return mStatus;
	}
	/**
	 * Not null column. Maxlength 10.
	 */
	@AbstractBean.ColumnMethod
	public void setJobChainId(Long jobChainId) {
		handleNullAndMemberChange("JOB_CHAIN_ID", this.mJobChainId, jobChainId, false);
		this.mJobChainId = jobChainId;
		// Detaches any parent bean so the raw id just set is what getJobChainId returns.
		mJobChainBeanByJobChainId = null;
	}
	/**
	 * Not null column.
	 */
	@AbstractBean.ColumnMethod
	public void setStatus(Status status) {
		handleNullAndMemberChange("STATUS", this.mStatus, status, false);
		this.mStatus = status;
	}
	/**
	 * Order matches COLUMNS and the select list: mode id, chain id, status, revision.
	 */
	public final static Connection.DBType[] RETURN_TYPES = { 
		Connection.DBType.LONG, 
		Connection.DBType.LONG, 
		Connection.DBType.STRING,
		Connection.DBType.LONG 
	};

	public final static List<String> COLUMNS = Arrays.asList("JOB_CHAIN_MODE_ID", "JOB_CHAIN_ID", "STATUS", "REVISION");

	/**
	 * Backs getJobChainModeBeanRowsByJobChain and has the same query as
	 * GET_JOB_CHAIN_MODE_BY_JOB_CHAIN_ID.
	 */
	private static final StatementDefinition.ReadStmtDefinition GET_JOB_CHAIN_MODE_ROWS_BY_JOB_CHAIN_ID = new StatementDefinition.ReadStmtDefinition(
	"select JOB_CHAIN_MODE.JOB_CHAIN_MODE_ID, JOB_CHAIN_MODE.JOB_CHAIN_ID, JOB_CHAIN_MODE.STATUS, JOB_CHAIN_MODE.REVISION "
	+ " from $px$JOB_CHAIN_MODE JOB_CHAIN_MODE "
	+ " where JOB_CHAIN_ID = ?",
	new Connection.DBType[] { Connection.DBType.LONG },
	RETURN_TYPES, COLUMNS);

	/**
	 * jobChain must not be null; only its primary key is bound, so any sort options are applied by
	 * transformReadDef.
	 */
	public static List<JobChainModeBean> getJobChainModeBeanRowsByJobChain(JobChainBean jobChain, SortOption... sort) throws DBException {
		return getJobChainModeBeanRows(transformReadDef(GET_JOB_CHAIN_MODE_ROWS_BY_JOB_CHAIN_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobChain.getPrimaryKeyId());}

	public JobChainBean getJobChain() throws DBException {
		// When only an id is held, the parent is read from the database on every call and not kept
		// in the field, so repeated calls query again.
		if (mJobChainBeanByJobChainId == null && getJobChainId() != null) {
			return JobChainBean.getJobChainBeanByPrimaryKey(getJobChainId());
		}
		return mJobChainBeanByJobChainId;
	}

	public void setJobChain(JobChainBean jobChainBean) {
		// The change is recorded under the JOB_CHAIN_ID column because the attached bean and the
		// raw id stand for the same column.
		handleNullAndMemberChange("JOB_CHAIN_ID", this.mJobChainBeanByJobChainId, jobChainBean, false);
		this.mJobChainBeanByJobChainId = jobChainBean;
		// Clears the raw id so getJobChainId follows the attached bean.
		mJobChainId = null;
	}

	private static final StatementDefinition.ReadStmtDefinition GET_JOB_CHAIN_MODE_CONDITION_CHILDREN_BY_JOB_CHAIN_MODE_ID = new StatementDefinition.ReadStmtDefinition(
	"select JOB_CHAIN_MODE_CONDITION.JOB_CHAIN_MODE_CONDITION_ID, JOB_CHAIN_MODE_CONDITION.CONTEXT_KEY, JOB_CHAIN_MODE_CONDITION.JOB_CHAIN_MODE_ID, JOB_CHAIN_MODE_CONDITION.OPERATOR, JOB_CHAIN_MODE_CONDITION.VALUE, JOB_CHAIN_MODE_CONDITION.REVISION "
	+ " from $px$JOB_CHAIN_MODE_CONDITION JOB_CHAIN_MODE_CONDITION "
	+ " where JOB_CHAIN_MODE_ID = ?",
	new Connection.DBType[] { Connection.DBType.LONG },
	JobChainModeConditionBean.RETURN_TYPES, JobChainModeConditionBean.COLUMNS);

	/**
	 * Pending children; null means they have not been touched since the last load or save.
	 */
	private BeanIdentityList<JobChainModeConditionBean> mNewJobChainModeConditionBeanChildrenByJobChainModeId;
	/**
	 * Snapshot of the children as stored, taken before the first edit. At save time it is compared
	 * with the pending list.
	 */
	private List<JobChainModeConditionBean> mOldJobChainModeConditionBeanChildrenByJobChainModeId;

	public List<JobChainModeConditionBean> getJobChainModeConditionBeanChildrenByJobChainModeId() throws DBException {
		// Pending edits take precedence over the database. The unmodifiable view forces changes
		// through the add, remove, set and clear methods so the bean is marked changed.
		if (mNewJobChainModeConditionBeanChildrenByJobChainModeId != null) {
			return Collections.unmodifiableList(mNewJobChainModeConditionBeanChildrenByJobChainModeId);
		}
		return JobChainModeConditionBean.getJobChainModeConditionBeanRows(GET_JOB_CHAIN_MODE_CONDITION_CHILDREN_BY_JOB_CHAIN_MODE_ID, getPrimaryKeyId());
	}
	/**
	 * Must run before the pending list is first assigned. Once that list exists, the getter
	 * returns it, and the snapshot would then capture pending edits instead of stored rows.
	 */
	private void manageOldJobChainModeConditionBeanChildrenByJobChainModeId() throws DBException {
		// A bean without a primary key has never been inserted, so its stored child list is empty
		// and no query is needed.
		if (getPrimaryKeyId() == null && mOldJobChainModeConditionBeanChildrenByJobChainModeId == null) {
			mOldJobChainModeConditionBeanChildrenByJobChainModeId = new ArrayList<JobChainModeConditionBean>();
		} else if (mOldJobChainModeConditionBeanChildrenByJobChainModeId == null) {
			mOldJobChainModeConditionBeanChildrenByJobChainModeId = getJobChainModeConditionBeanChildrenByJobChainModeId();
		}
	}
	private void manageNewJobChainModeConditionBeanChildrenByJobChainModeId() throws DBException {
		if (getPrimaryKeyId() == null && mNewJobChainModeConditionBeanChildrenByJobChainModeId == null) {
			mNewJobChainModeConditionBeanChildrenByJobChainModeId = new BeanIdentityList<JobChainModeConditionBean>();
		} else if (mNewJobChainModeConditionBeanChildrenByJobChainModeId == null) {
			// Copies the stored children into a new list so that edits leave the query result
			// untouched.
			mNewJobChainModeConditionBeanChildrenByJobChainModeId = new BeanIdentityList<JobChainModeConditionBean>(getJobChainModeConditionBeanChildrenByJobChainModeId());
		}
	}
	public void setJobChainModeConditionBeanChildrenByJobChainModeId(List<JobChainModeConditionBean> list) throws DBException {
		manageOldJobChainModeConditionBeanChildrenByJobChainModeId();
		// A null argument is treated as an empty list, and any other list is copied, so later
		// changes to the caller's list have no effect here.
		mNewJobChainModeConditionBeanChildrenByJobChainModeId = list == null ? new BeanIdentityList<JobChainModeConditionBean>() : new BeanIdentityList<JobChainModeConditionBean>(list);
		// Marks the bean as changed even though none of its own columns changed, so a save reaches
		// handleChildren.
		mIsBeanChanged = true;
	}
	public void clearJobChainModeConditionBeanChildrenByJobChainModeId() throws DBException {
		manageOldJobChainModeConditionBeanChildrenByJobChainModeId();
		mNewJobChainModeConditionBeanChildrenByJobChainModeId = new BeanIdentityList<JobChainModeConditionBean>();
		mIsBeanChanged = true;
	}
	public void addJobChainModeConditionBeanChildByJobChainModeId(JobChainModeConditionBean obj) throws DBException {
		manageOldJobChainModeConditionBeanChildrenByJobChainModeId();
		manageNewJobChainModeConditionBeanChildrenByJobChainModeId();
		mNewJobChainModeConditionBeanChildrenByJobChainModeId.add(obj);
		mIsBeanChanged = true;
	}
	public void removeJobChainModeConditionBeanChildByJobChainModeId(JobChainModeConditionBean obj) throws DBException {
		manageOldJobChainModeConditionBeanChildrenByJobChainModeId();
		manageNewJobChainModeConditionBeanChildrenByJobChainModeId();
		// Removing a child that is not in the pending list is an error instead of a no-op.
		if (!mNewJobChainModeConditionBeanChildrenByJobChainModeId.remove(obj)) {
			throw new Database.DBException("JobChainModeConditionBean with an id of " + getPrimaryKeyId() +" could not be found as a child to remove.");			
		}
		mIsBeanChanged = true;
	}

	/**
	 * Binds id, chain id, status; getBindVariables puts a newly assigned id first to match.
	 */
	private static final StatementDefinition.OptimisticStmtDefinition INSERT_DEF = new StatementDefinition.OptimisticStmtDefinition(
	RAW_TABLE_NAME, "insert into $px$JOB_CHAIN_MODE(JOB_CHAIN_MODE_ID, JOB_CHAIN_ID, STATUS) values (?, ?, ?)",
	 new Connection.DBType[] { Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.STRING });

	/**
	 * Binds chain id, status, then the key, which is the order getBindVariables produces for a
	 * bean that already has a key.
	 */
	private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DEF = new StatementDefinition.OptimisticStmtDefinition(
	RAW_TABLE_NAME, "update $px$JOB_CHAIN_MODE set JOB_CHAIN_ID = ?, STATUS = ? where JOB_CHAIN_MODE_ID = ?",
	new Connection.DBType[] { Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.LONG });

	private static final StatementDefinition.OptimisticStmtDefinition DELETE_DEF = new StatementDefinition.OptimisticStmtDefinition(
	RAW_TABLE_NAME, "delete from $px$JOB_CHAIN_MODE where JOB_CHAIN_MODE_ID = ?",
	new Connection.DBType[] { Connection.DBType.LONG });

	/**
	 * Parents go first so mJobChainId holds a real key before validation and binding. Validation
	 * runs before any SQL. Children are saved after the DML because they take this bean's key,
	 * which getBindVariables assigns on insert.
	 */
	private StatementDefinition.Revision persist(StatementDefinition.OptimisticStmtDefinition def, StatementDefinition.Revision rev) throws DBException {
		handleParents();
		validate();
		Revision retVal = ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
		handleChildren();
		return retVal;
	}

	protected Revision persistInsert() throws DBException {
		// An insert has no prior revision to check against.
		return persist(INSERT_DEF, null);
	}

	protected Revision persistUpdate() throws DBException {
		return persist(UPDATE_DEF, getRevision());
	}

	protected void persistDelete(boolean cascadeDelete) throws DBException {
		// With cascade, child conditions are deleted before this row; without it, only this row's
		// delete is issued.
		if (cascadeDelete) {
			List<JobChainModeConditionBean> jobChainModeConditionBeanByJobChainModeIdChildren = getJobChainModeConditionBeanChildrenByJobChainModeId();
			for (JobChainModeConditionBean child : jobChainModeConditionBeanByJobChainModeIdChildren) {
				child.delete(cascadeDelete);
			}
		}
		// The delete is checked against the revision the bean was loaded or last saved with.
		ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
	}
	/**
	 * Built lazily on the first readLock call from that thread's database row-lock SQL, then
	 * shared by every instance.
	 */
	private static StatementDefinition.ReadStmtDefinition sReadLockDef;
	public void readLock() throws DBException {
		if (sReadLockDef == null) {
			sReadLockDef = new StatementDefinition.ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL("select JOB_CHAIN_MODE.JOB_CHAIN_MODE_ID, JOB_CHAIN_MODE.JOB_CHAIN_ID, JOB_CHAIN_MODE.STATUS, JOB_CHAIN_MODE.REVISION ", " from $px$JOB_CHAIN_MODE JOB_CHAIN_MODE ", "where JOB_CHAIN_MODE_ID = ? and REVISION = ?"), Connection.DBType.LONG, Connection.DBType.LONG);
		}
		// Binds key and revision. An empty result means the row was deleted or its revision moved
		// on since this bean read it.
		List<JobChainModeBean> jobRows = getJobChainModeBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
		if (jobRows.isEmpty()) {
			throw new Database.NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
		}
	}

	private static final StatementDefinition.ReadStmtDefinition GET_JOB_CHAIN_MODE = new StatementDefinition.ReadStmtDefinition(
	"select JOB_CHAIN_MODE.JOB_CHAIN_MODE_ID, JOB_CHAIN_MODE.JOB_CHAIN_ID, JOB_CHAIN_MODE.STATUS, JOB_CHAIN_MODE.REVISION " 
	+ " from $px$JOB_CHAIN_MODE JOB_CHAIN_MODE ",
	null, RETURN_TYPES, COLUMNS);

	public static List<JobChainModeBean> getAllJobChainModeBeanRows(SortOption... sort) throws DBException {
		return getJobChainModeBeanRows(transformReadDef(GET_JOB_CHAIN_MODE, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort)); 
	}
	public static List<JobChainModeBean> getJobChainModeBeanRows(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws DBException {
		List<JobChainModeBean> retVal = new ArrayList<JobChainModeBean>();
		// Each returned row becomes a bean through transformReadRow, in query order; no rows give
		// an empty list.
		List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
		for (Row row : rows) {
			retVal.add(transformReadRow(row));
		}
		return retVal;
	}
	public static JobChainModeBean getSingleJobChainModeBean(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws DBException {
		Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
		return transformReadRow(row);
	}

	public static final JobChainModeBean transformReadRow(Connection.Row row) {
		JobChainModeBean jobChainModeBean = new JobChainModeBean();
		// The setters below record changes as they fill the bean, so the tracking state is cleared
		// afterwards to leave a freshly read bean unchanged.
		jobChainModeBean.setPrimaryKeyId(row.getLong("JOB_CHAIN_MODE_ID"));
		jobChainModeBean.setJobChainId(row.getLong("JOB_CHAIN_ID"));
		// The null check keeps valueOfStatus from being called with null.
		jobChainModeBean.setStatus(row.getString("STATUS") == null ? null : Status.valueOfStatus(row.getString("STATUS")));
		jobChainModeBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
		jobChainModeBean.mAuditItems.clear();
		jobChainModeBean.mOldVals.clear();
		jobChainModeBean.mExplicitNullFields.clear();
		jobChainModeBean.mIsBeanChanged = false;
		return jobChainModeBean;
	}

	private static final StatementDefinition.ReadStmtDefinition GET_JOB_CHAIN_MODE_BY_PK = new StatementDefinition.ReadStmtDefinition(
	"select JOB_CHAIN_MODE.JOB_CHAIN_MODE_ID, JOB_CHAIN_MODE.JOB_CHAIN_ID, JOB_CHAIN_MODE.STATUS, JOB_CHAIN_MODE.REVISION " 
	+ " from $px$JOB_CHAIN_MODE JOB_CHAIN_MODE " 
	+ " where JOB_CHAIN_MODE_ID = ?",
	new Connection.DBType[] { Connection.DBType.LONG }, 
	RETURN_TYPES, COLUMNS);

	public static JobChainModeBean getJobChainModeBeanByPrimaryKey(Long primaryKeyId) throws DBException {
		return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_CHAIN_MODE_BY_PK, primaryKeyId));
	}

	public static JobChainModeBean getJobChainModeBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException {
		JobChainModeBean jobChainModeBean = getJobChainModeBeanByPrimaryKey(primaryKeyId);
		jobChainModeBean.verifyRevision(revision);
		return jobChainModeBean;
	}

	private static final StatementDefinition.ReadStmtDefinition GET_JOB_CHAIN_MODE_BY_JOB_CHAIN_ID = new StatementDefinition.ReadStmtDefinition(
	"select JOB_CHAIN_MODE.JOB_CHAIN_MODE_ID, JOB_CHAIN_MODE.JOB_CHAIN_ID, JOB_CHAIN_MODE.STATUS, JOB_CHAIN_MODE.REVISION " 
	+ " from $px$JOB_CHAIN_MODE JOB_CHAIN_MODE " 
	+ " where JOB_CHAIN_ID = ? ", 
	new Connection.DBType[] { Connection.DBType.LONG }, 
	RETURN_TYPES, COLUMNS);

	public static List<JobChainModeBean> getJobChainModeBeanRowsByJobChainId(Long jobChainId, SortOption... sort) throws DBException {
		return getJobChainModeBeanRows(transformReadDef(GET_JOB_CHAIN_MODE_BY_JOB_CHAIN_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobChainId); }
	protected void handleParents() throws DBException {
		// The parent is saved only when it reports changes. Its key, assigned during its own
		// insert, is then copied into the raw id used for binding.
		if (mJobChainBeanByJobChainId != null && mJobChainBeanByJobChainId.isBeanChanged()) {
			mJobChainBeanByJobChainId.persist();
			mJobChainId = mJobChainBeanByJobChainId.getPrimaryKeyId();
		}
	}

	protected void handleChildren() throws DBException {
		// The stored snapshot and pending list are handed to
		// deleteOldChildrenReturnChildrenToPersist, and each bean it returns is given this bean's
		// key and saved.
		List<JobChainModeConditionBean> persistableJobChainModeConditionBeanChildrenByJobChainModeId = deleteOldChildrenReturnChildrenToPersist(mOldJobChainModeConditionBeanChildrenByJobChainModeId, mNewJobChainModeConditionBeanChildrenByJobChainModeId);
		for (JobChainModeConditionBean bean : persistableJobChainModeConditionBeanChildrenByJobChainModeId) {
			bean.setJobChainModeId(getPrimaryKeyId());
			bean.persist();
		}
		// Resetting both fields makes later reads go to the database and the next edit take a
		// fresh snapshot.
		mOldJobChainModeConditionBeanChildrenByJobChainModeId = null;
		mNewJobChainModeConditionBeanChildrenByJobChainModeId = null;
	}

	public void validate() throws CollectionException {
		// All failures are collected and thrown together, so a bean missing both fields reports
		// two errors.
		List<Exception> exceptions = new ArrayList<Exception>();
		if (getJobChainId() == null) {
			exceptions.add(new Database.DBException("JobChainId does not allow nulls."));
		}
		// Counts characters of the decimal string. For example, 12345678901 has 11 and fails, and
		// a minus sign counts too, so -1234567890 also fails.
		if (getJobChainId() != null && getJobChainId().toString().length() > 10L) {
			exceptions.add(new Database.DBException("Length of " + getJobChainId().toString().length() + " on JobChainId is greater than the allowed scale of 10."));
		}
		if (getStatus() == null) {
			exceptions.add(new Database.DBException("Status does not allow nulls."));
		}
		if (!exceptions.isEmpty()) {
			throw new CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
		}
	}

	private Object[] getBindVariables() throws DBException {
		// Example: an update with key 42, chain 7 and status COMPLETED binds [7, COMPLETED, 42]. A
		// new bean draws the next sequence value, say 100, and binds [100, 7, COMPLETED].
		List<Object> bindVariables = ArrayUtil.asModifiableList(getJobChainId(), getStatus());
		if (getPrimaryKeyId() == null) {
			setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
			bindVariables.add(0, getPrimaryKeyId());
		} else {
			bindVariables.add(getPrimaryKeyId());
		}
		return bindVariables.toArray();
	}

	protected boolean memberEquals(JobChainModeBean jobChainModeBean) {
		// Compares key, chain id and status only; revision and children are ignored.
		return LangUtil.objsEquals(getPrimaryKeyId(), jobChainModeBean.getPrimaryKeyId()) && LangUtil.objsEquals(getJobChainId(), jobChainModeBean.getJobChainId()) && LangUtil.objsEquals(getStatus(), jobChainModeBean.getStatus());
	}

	public Map<String, Object> toMap(boolean includeChildren) throws DBException {
		Map<String, Object> retVal = new LinkedHashMap<String, Object>();
		retVal.put("com." + "renvilia" + ".bean.type", "com.renvilia.ops.JobChainModeBean");
		retVal.put("JobChainModeBean.PrimaryKeyId", getPrimaryKeyId());
		retVal.put("JobChainModeBean.Revision", getRevision());
		retVal.put("JobChainModeBean.JobChainId", getJobChainId());
		retVal.put("JobChainModeBean.Status", getStatus());
		if (includeChildren) {
			// Loading the snapshot and pending list first means the getter returns the pending
			// list, and the bean keeps that tracking state afterwards.
			manageOldJobChainModeConditionBeanChildrenByJobChainModeId();
			manageNewJobChainModeConditionBeanChildrenByJobChainModeId();
			childMapHelper("JobChainModeBean.JobChainModeConditionBean", retVal, getJobChainModeConditionBeanChildrenByJobChainModeId(), "JobChainModeId");
		}
		return retVal;
	}
 

}
