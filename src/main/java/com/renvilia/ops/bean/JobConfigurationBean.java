/*
 * Maps rows of the JOB_CONFIGURATION table to beans holding a job id, parameter name, parameter
 * type and value, and writes them back with revision-checked insert, update and delete statements.
 * Static finders run read statements, optionally re-sorted, through the thread's context and turn
 * each row into a bean with transformReadRow, which resets change tracking so a freshly read bean
 * counts as unchanged. Saving goes through persist, which first saves a changed parent job, then
 * validates, then binds values, drawing a new key from the table's sequence on insert. The job
 * link is held as a raw id or as a job bean, and each job setter clears the other form.
 */
package com.renvilia.ops.bean;

import static com.renvilia.jdk.lang.LangUtil.objsEquals;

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
import com.renvilia.jdk.lang.ThreadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@TableName("JOB_CONFIGURATION")
public class JobConfigurationBean extends AbstractBean<JobConfigurationBean> {

	public static final String RAW_TABLE_NAME = "JOB_CONFIGURATION";

	/**
	 * FROM and the insert, update and delete statements use this prefixed name, while revisions,
	 * the key sequence and transformReadDef get the raw name.
	 */
	public static final String TOKENIZED_TABLE_NAME = "$px$" + RAW_TABLE_NAME;

	private Long mJobId;

	private String mParameterName;

	private String mParameterType;

	private String mValue;

	/**
	 * When set, this bean's key takes precedence over mJobId in getJobId.
	 */
	private JobBean mJobBeanByJobId;

	/**
	 * Column order here matches RETURN_TYPES and COLUMNS, so a new column must be added to all
	 * three in the same position.
	 */
	public static final String SELECT =
			"select JOB_CONFIGURATION.JOB_CONFIGURATION_ID, JOB_CONFIGURATION.JOB_ID, "
					+ "JOB_CONFIGURATION.PARAMETER_NAME, JOB_CONFIGURATION.PARAMETER_TYPE, "
					+ "JOB_CONFIGURATION.VALUE, JOB_CONFIGURATION.REVISION ";

	public static final String FROM = " from " + TOKENIZED_TABLE_NAME + " JOB_CONFIGURATION ";

	public static final String SELECT_SQL = SELECT + FROM;

	public enum Columns {
		/**
		 * Sizes mirror the limits checked in validate: 10 digits for JOB_ID and 50, 255 and 65535
		 * characters for the text columns.
		 */
		JOB_CONFIGURATION_ID(10), JOB_ID(10), PARAMETER_NAME(50), PARAMETER_TYPE(255), VALUE(65535);

		private Integer mSize;

		public Integer getSize() {
			return mSize;
		}

		private Columns(Integer size) {
			mSize = size;
		}

		/**
		 * Each option passes the constant's name, which equals the SQL column name, to
		 * AbstractSort.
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
		private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
			super(col.name(), dir, caseInsensitive);
		}
	}

	@ColumnMethod
	public Long getJobId() {
		// A bean given setJob(job) with job key 42 returns 42 here although mJobId is null; it
		// returns null if that job has no key yet.
		if (mJobBeanByJobId == null) {
			return mJobId;
		}
		return mJobBeanByJobId.getPrimaryKeyId();
	}

	@ColumnMethod
	public String getParameterName() {
		return mParameterName;
	}

	@ColumnMethod
	public String getParameterType() {
		return mParameterType;
	}

	@ColumnMethod
	public String getValue() {
		return mValue;
	}

	@ColumnMethod
	public void setJobId(Long jobId) {
		// Called before the assignment so the base class receives the old value alongside the new
		// one.
		handleNullAndMemberChange("JOB_ID", mJobId, jobId, false);
		mJobId = jobId;
		// Dropping the bean keeps getJobId from still reporting the previous job's key.
		mJobBeanByJobId = null;
	}

	@ColumnMethod
	public void setParameterName(String parameterName) {
		handleNullAndMemberChange("PARAMETER_NAME", mParameterName, parameterName, false);
		mParameterName = parameterName;
	}

	@ColumnMethod
	public void setParameterType(String parameterType) {
		handleNullAndMemberChange("PARAMETER_TYPE", mParameterType, parameterType, false);
		mParameterType = parameterType;
	}

	@ColumnMethod
	public void setValue(String value) {
		handleNullAndMemberChange("VALUE", mValue, value, false);
		mValue = value;
	}

	public static final DBType[] RETURN_TYPES =
			new DBType[] { DBType.LONG, DBType.LONG, DBType.STRING, DBType.STRING, DBType.CLOB, DBType.LONG };

	public static final List<String> COLUMNS = Arrays.asList("JOB_CONFIGURATION_ID", "JOB_ID", "PARAMETER_NAME",
			"PARAMETER_TYPE", "VALUE", "REVISION");

	private static final ReadStmtDefinition GET_JOB_CONFIGURATION_ROWS_BY_JOB_ID = new ReadStmtDefinition(
			SELECT_SQL + " where JOB_ID = ?", new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

	/**
	 * Reads the job's primary key directly, so a null job throws NullPointerException; the query
	 * matches GET_JOB_CONFIGURATION_BY_JOB_ID apart from a trailing space.
	 */
	public static List<JobConfigurationBean> getJobConfigurationBeanRowsByJob(JobBean job, SortOption... sort)
			throws DBException {
		return getJobConfigurationBeanRows(
				transformReadDef(GET_JOB_CONFIGURATION_ROWS_BY_JOB_ID, ThreadContext.get().getDatabase(),
						RAW_TABLE_NAME, sort),
				job.getPrimaryKeyId());
	}

	public JobBean getJob() throws DBException {
		// The loaded job is not stored, so each call with only an id set queries again and returns
		// a new object.
		if (mJobBeanByJobId == null && getJobId() != null) {
			return JobBean.getJobBeanByPrimaryKey(getJobId());
		}
		return mJobBeanByJobId;
	}

	public void setJob(JobBean jobBean) {
		// Tracks the change under the JOB_ID column name, with the old and new job beans as
		// values.
		handleNullAndMemberChange("JOB_ID", mJobBeanByJobId, jobBean, false);
		this.mJobBeanByJobId = jobBean;
		this.mJobId = null;
	}

	/**
	 * Key comes first in the insert and last in the update, matching where getBindVariables places
	 * it in each case.
	 */
	private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
			"insert into " + TOKENIZED_TABLE_NAME + "(JOB_CONFIGURATION_ID, JOB_ID, PARAMETER_NAME, PARAMETER_TYPE, VALUE) values (?, ?, ?, ?, ?)",
			new DBType[] { DBType.LONG, DBType.LONG, DBType.STRING, DBType.STRING, DBType.CLOB });

	private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
			"update " + TOKENIZED_TABLE_NAME + " set JOB_ID = ?, PARAMETER_NAME = ?, PARAMETER_TYPE = ?, VALUE = ? where JOB_CONFIGURATION_ID = ?",
			new DBType[] { DBType.LONG, DBType.STRING, DBType.STRING, DBType.CLOB, DBType.LONG });

	private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,
			"delete from " + TOKENIZED_TABLE_NAME + " where JOB_CONFIGURATION_ID = ?", new DBType[] { DBType.LONG });

	private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException {
		// Parents are saved first so mJobId holds a newly created job's key before validate checks
		// it for null and before binds are read.
		handleParents();
		validate();
		return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
	}

	@Override
	protected Revision persistInsert() throws DBException {
		return persist(INSERT_DEF, null);
	}

	@Override
	protected Revision persistUpdate() throws DBException {
		return persist(UPDATE_DEF, getRevision());
	}

	@Override
	protected void persistDelete(boolean cascadeDelete) throws DBException {
		// Only the key is bound; cascadeDelete is not used for this table.
		ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
	}

	/**
	 * Built on the first readLock call from that thread's database and then reused by every
	 * instance.
	 */
	private static ReadStmtDefinition sReadLockDef;

	public void readLock() throws DBException {
		if (sReadLockDef == null) {
			sReadLockDef = new ReadStmtDefinition(
					ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where JOB_CONFIGURATION_ID = ? and REVISION = ?"),
					DBType.LONG, DBType.LONG);
		}
		// Matches on key and current revision, so an empty result means the row was deleted or
		// changed since this bean read it.
		List<JobConfigurationBean> jobRows = getJobConfigurationBeanRows(sReadLockDef, getPrimaryKeyId(),
				getRevision().getRevision());
		if (jobRows.isEmpty()) {
			throw new NoRowsAffectedException("Could not lock row by pk and revision "
					+ ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
		}
	}

	private static final ReadStmtDefinition GET_JOB_CONFIGURATION = new ReadStmtDefinition(SELECT_SQL, null,
			RETURN_TYPES, COLUMNS);

	public static List<JobConfigurationBean> getAllJobConfigurationBeanRows(SortOption... sort) throws DBException {
		return getJobConfigurationBeanRows(
				transformReadDef(GET_JOB_CONFIGURATION, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
	}

	public static List<JobConfigurationBean> getJobConfigurationBeanRows(ReadStmtDefinition stmt, Object... bindVars)
			throws DBException {
		List<JobConfigurationBean> retVal = new ArrayList<JobConfigurationBean>();
		// An empty result yields an empty list; each row becomes its own bean.
		List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
		for (Row row : rows) {
			retVal.add(transformReadRow(row));
		}
		return retVal;
	}

	public static JobConfigurationBean getSingleJobConfigurationBean(ReadStmtDefinition stmt, Object... bindVars)
			throws DBException {
		Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
		return transformReadRow(row);
	}

	public static final JobConfigurationBean transformReadRow(Row row) {
		JobConfigurationBean jobConfigurationBean = new JobConfigurationBean();
		jobConfigurationBean.setPrimaryKeyId(row.getLong("JOB_CONFIGURATION_ID"));
		jobConfigurationBean.setJobId(row.getLong("JOB_ID"));
		jobConfigurationBean.setParameterName(row.getString("PARAMETER_NAME"));
		jobConfigurationBean.setParameterType(row.getString("PARAMETER_TYPE"));
		jobConfigurationBean.setValue(row.getString("VALUE"));
		jobConfigurationBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
		// The setters above recorded changes; clearing them afterwards makes the bean look
		// unmodified, so it is not saved again unless edited.
		jobConfigurationBean.mAuditItems.clear();
		jobConfigurationBean.mOldVals.clear();
		jobConfigurationBean.mExplicitNullFields.clear();
		jobConfigurationBean.mIsBeanChanged = false;
		return jobConfigurationBean;
	}

	private static final ReadStmtDefinition GET_JOB_CONFIGURATION_BY_PK = new ReadStmtDefinition(
			SELECT_SQL + " where JOB_CONFIGURATION_ID = ?", new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

	public static JobConfigurationBean getJobConfigurationBeanByPrimaryKey(Long primaryKeyId) throws DBException {
		return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_CONFIGURATION_BY_PK, primaryKeyId));
	}

	public static JobConfigurationBean getJobConfigurationBeanByPrimaryKeyAndRevision(Long primaryKeyId,
			Revision revision) throws DBException {
		JobConfigurationBean jobConfigurationBean = getJobConfigurationBeanByPrimaryKey(primaryKeyId);
		// Checks the loaded bean's revision against the caller's, so a stale revision fails after
		// the read.
		jobConfigurationBean.verifyRevision(revision);
		return jobConfigurationBean;
	}

	private static final ReadStmtDefinition GET_JOB_CONFIGURATION_BY_JOB_ID = new ReadStmtDefinition(
			SELECT_SQL + " where JOB_ID = ? ", new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

	public static List<JobConfigurationBean> getJobConfigurationBeanRowsByJobId(Long jobId, SortOption... sort)
			throws DBException {
		return getJobConfigurationBeanRows(
				transformReadDef(GET_JOB_CONFIGURATION_BY_JOB_ID, ThreadContext.get().getDatabase(),
						RAW_TABLE_NAME, sort),
				jobId);
	}

	protected void handleParents() throws DBException {
		// An unchanged parent is skipped, and the key is copied only after the parent's persist
		// may have assigned one.
		if (mJobBeanByJobId != null && mJobBeanByJobId.isBeanChanged()) {
			mJobBeanByJobId.persist();
			mJobId = mJobBeanByJobId.getPrimaryKeyId();
		}
	}

	@Override
	public void validate() throws CollectionException {
		// All failures are gathered and thrown together rather than stopping at the first.
		List<Exception> exceptions = new ArrayList<>();
		if (getJobId() == null) {
			exceptions.add(new DBException("JobId does not allow nulls."));
		}
		// Counts characters of the decimal text, so 9999999999 passes and 10000000000 fails; a
		// minus sign counts too.
		if (getJobId() != null && getJobId().toString().length() > 10) {
			exceptions.add(new DBException("Length of " + getJobId().toString().length()
					+ " on JobId is greater than the allowed scale of 10."));
		}
		if (getParameterName() == null) {
			exceptions.add(new DBException("ParameterName does not allow nulls."));
		}
		if (getParameterName() != null && getParameterName().length() > 50) {
			exceptions.add(new DBException("Length of " + getParameterName().length()
					+ " on ParameterName is greater than the allowed length of 50."));
		}
		if (getParameterType() == null) {
			exceptions.add(new DBException("ParameterType does not allow nulls."));
		}
		if (getParameterType() != null && getParameterType().length() > 255) {
			exceptions.add(new DBException("Length of " + getParameterType().length()
					+ " on ParameterType is greater than the allowed length of 255."));
		}
		if (getValue() == null) {
			exceptions.add(new DBException("Value does not allow nulls."));
		}
		if (getValue() != null && getValue().length() > 65535) {
			exceptions.add(new DBException("Length of " + getValue().length()
					+ " on Value is greater than the allowed length of 65535."));
		}
		if (!exceptions.isEmpty()) {
			throw new CollectionException(exceptions, "Validation of the bean JOB_CONFIGURATION failed.");
		}
	}

	private Object[] getBindVariables() throws DBException {
		List<Object> bindVariables = ArrayUtil.asModifiableList(
				new Object[] { getJobId(), getParameterName(), getParameterType(), getValue() });
		// A new bean with sequence value 7 binds [7, jobId, name, type, value] for the insert; a
		// bean already keyed 7 binds [jobId, name, type, value, 7] for the update.
		if (getPrimaryKeyId() == null) {
			setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
			// at this point the value has been set
			bindVariables.add(0, getPrimaryKeyId());
		} else {
			bindVariables.add(getPrimaryKeyId());
		}
		return bindVariables.toArray();
	}

	@Override
	protected boolean memberEquals(JobConfigurationBean jobConfigurationBean) {
		// Revision is left out, so two beans with the same key and column values are equal even at
		// different revisions.
		return objsEquals(getPrimaryKeyId(), jobConfigurationBean.getPrimaryKeyId())
				&& objsEquals(getJobId(), jobConfigurationBean.getJobId())
				&& objsEquals(getParameterName(), jobConfigurationBean.getParameterName())
				&& objsEquals(getParameterType(), jobConfigurationBean.getParameterType())
				&& objsEquals(getValue(), jobConfigurationBean.getValue());
	}

	@Override
	public Map<String, Object> toMap(boolean includeChildren) throws DBException {
		Map<String, Object> retVal = new LinkedHashMap<String, Object>();
		// LinkedHashMap keeps the type marker first and fields in this order; includeChildren is
		// not used and the job bean is not included.
		retVal.put("com.renvilia.bean.type", "com.renvilia.ops.JobConfigurationBean");

		retVal.put("JobConfigurationBean.PrimaryKeyId", getPrimaryKeyId());
		retVal.put("JobConfigurationBean.Revision", getRevision());
		retVal.put("JobConfigurationBean.JobId", getJobId());
		retVal.put("JobConfigurationBean.ParameterName", getParameterName());
		retVal.put("JobConfigurationBean.ParameterType", getParameterType());
		retVal.put("JobConfigurationBean.Value", getValue());
		return retVal;
	}

}
