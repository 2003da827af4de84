/*
 * Maps rows of the JOB_RUNNING_HOST table to beans that each hold a primary key, a revision, a job
 * id and a host string. Static read definitions built on SELECT_SQL run through
 * getJobRunningHostBeanRows or getSingleRow, and transformReadRow turns each Row into a bean whose
 * change tracking is reset. Writes pass through persist, which saves a changed parent JobBean,
 * validates, and then builds bind variables, drawing a new key from a sequence when the bean has
 * none. The job link is kept either as a raw id or as a JobBean reference, and each setter clears
 * the other. All database access goes through ThreadContext.get(), so the calling thread's context
 * must supply a database.
 */
package com.renvilia.ops.bean;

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

@TableName("JOB_RUNNING_HOST")
public class JobRunningHostBean extends AbstractBean<JobRunningHostBean> {

    public static final String RAW_TABLE_NAME = "JOB_RUNNING_HOST";
    /**
     * Carries the same "$px$" token that prefixes the table name in every SQL string below.
     */
    public static final String TOKENIZED_TABLE_NAME = "$px$" + RAW_TABLE_NAME;

    private Long mJobId;
    public enum Columns {
        /**
         * Sizes are limits that validate checks: JOB_ID against the length of the id's decimal
         * string and RUNNING_HOST against the string length. validate does not check
         * JOB_RUNNING_HOST_ID's size.
         */
        JOB_ID(10),
        JOB_RUNNING_HOST_ID(10),
        RUNNING_HOST(255),
        ;

        private Integer mSize;
        public Integer getSize(){
            return mSize;
        }

        Columns(Integer size){
            mSize = size;
        }

        /**
         * SortOption's constructor is private, so these four methods are the only way to build
         * one. The CI variants pass true for case-insensitive ordering.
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
    private String mRunningHost;
    /**
     * When this is non-null it overrides mJobId in getJobId, even if mJobId also holds a value.
     */
    private JobBean mJobBeanByJobId;

    public static class SortOption extends AbstractSort {
        private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
           super(col.name(), dir, caseInsensitive);
        }
    }

    @ColumnMethod
    public Long getJobId(){
        // Reads through the referenced bean when one is set. For example, after setJob(j) where j
        // has key 42, this returns 42 even though mJobId is null.
        if (mJobBeanByJobId == null) {
            return mJobId;
        } else {
            return mJobBeanByJobId.getPrimaryKeyId();
        }
    }

    @ColumnMethod
    public String getRunningHost(){
        return mRunningHost;
    }

    @ColumnMethod
    public void setJobId(Long jobId){
        // The old value has to be passed before the field is overwritten. Clearing the bean
        // reference makes the raw id the one getJobId returns.
        handleNullAndMemberChange(Columns.JOB_ID.name(), mJobId, jobId, false);
        mJobId = jobId;
        mJobBeanByJobId = null;
    }

    @ColumnMethod
    public void setRunningHost(String runningHost) {
        handleNullAndMemberChange(Columns.RUNNING_HOST.name(), mRunningHost, runningHost, false);
        mRunningHost = runningHost;
    }

    /**
     * Type order follows COLUMNS and the SELECT list: id, job id, host, revision.
     */
    public static final DBType[] RETURN_TYPES = {
        DBType.LONG, 
        DBType.LONG, 
        DBType.STRING, 
        DBType.LONG, 
    };

    public static final List<String> COLUMNS = Arrays.asList("JOB_RUNNING_HOST_ID", "JOB_ID", "RUNNING_HOST", "REVISION");

    public static final String SELECT = "select JOB_RUNNING_HOST.JOB_RUNNING_HOST_ID, JOB_RUNNING_HOST.JOB_ID, JOB_RUNNING_HOST.RUNNING_HOST, JOB_RUNNING_HOST.REVISION ";
    public static final String FROM = " from $px$JOB_RUNNING_HOST JOB_RUNNING_HOST ";
    public static final String SELECT_SQL = SELECT + FROM;

    private static final ReadStmtDefinition GET_JOB_RUNNING_HOST_ROWS_BY_JOB_ID =
            new ReadStmtDefinition(SELECT_SQL + " where JOB_ID = ?", new DBType[] {DBType.LONG}, RETURN_TYPES, COLUMNS);

    /**
     * returns all JobRunningHostBean objects found in the datastore consistent with the given query 
     * @return all JobRunningHostBean objects found in the datastore consistent with the given query
     * @throws com.renvilia.jdk.db.Database.DBException
     */
    public static List<JobRunningHostBean> getJobRunningHostBeanRowsByJob(JobBean job, SortOption... sort) throws DBException {
        // Passing a null job throws NullPointerException at job.getPrimaryKeyId() before any query
        // runs.
        return getJobRunningHostBeanRows(transformReadDef(GET_JOB_RUNNING_HOST_ROWS_BY_JOB_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), job.getPrimaryKeyId());
    }

    public JobBean getJob() throws DBException {
        // When only a raw id is held, each call loads the JobBean again and does not keep it. It
        // returns null when neither the id nor the bean is set.
        if (mJobBeanByJobId == null && getJobId() != null) {
            return JobBean.getJobBeanByPrimaryKey(getJobId());
        }
        return mJobBeanByJobId;
    }

    public void setJob(JobBean jobBean) {
        handleNullAndMemberChange(Columns.JOB_ID.name(), mJobBeanByJobId, jobBean, false);
        mJobBeanByJobId = jobBean;
        // Clearing the raw id makes getJobId follow the bean's key, which can change once the bean
        // is persisted.
        mJobId=null;
    }

    private static final OptimisticStmtDefinition INSERT_DEF =
           new OptimisticStmtDefinition(RAW_TABLE_NAME,
                "insert into $px$JOB_RUNNING_HOST(JOB_RUNNING_HOST_ID, JOB_ID, RUNNING_HOST) values (?, ?, ?)",
                new DBType[] { DBType.LONG, DBType.LONG, DBType.STRING});

    private static final OptimisticStmtDefinition UPDATE_DEF =
           new OptimisticStmtDefinition(RAW_TABLE_NAME,
                "update $px$JOB_RUNNING_HOST set JOB_ID = ?, RUNNING_HOST = ? where JOB_RUNNING_HOST_ID = ?",
                new DBType[] { DBType.LONG, DBType.STRING, DBType.LONG});

    private static final OptimisticStmtDefinition DELETE_DEF =
           new OptimisticStmtDefinition(RAW_TABLE_NAME,
                "delete from $px$JOB_RUNNING_HOST where JOB_RUNNING_HOST_ID = ?",
                new DBType[] { DBType.LONG});

    private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException {
        // Order matters. handleParents gives an unsaved parent its key, so validate sees a
        // non-null JobId. validate runs before getBindVariables, so a failed validation draws no
        // sequence value.
        handleParents();
        validate();
        return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
    }

    @Override
    protected Revision persistInsert() throws DBException {
        // Passes a null revision because a new row has none yet. The returned Revision comes from
        // the executed statement.
        return persist(INSERT_DEF, null);
    }

    @Override
    protected Revision persistUpdate() throws DBException {
        // Binds the bean's current revision so the update is checked against the row's stored
        // revision.
        return persist(UPDATE_DEF, getRevision());
    }

    @Override
    protected void persistDelete(boolean cascadeDelete) throws DBException {
        // Only the primary key is bound, and it is checked against the bean's current revision.
        ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
    }

    private static ReadStmtDefinition sReadLockDef;
    public void readLock() throws DBException {
        // Built on first use from the row-lock SQL of whichever database the current context
        // returns, then reused by every later call.
        if (sReadLockDef == null) {
            sReadLockDef = new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where JOB_RUNNING_HOST_ID = ? and REVISION = ?"), DBType.LONG, DBType.LONG);
        }
        List<JobRunningHostBean> jobRows = getJobRunningHostBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
        // An empty result means no row matches both the key and the revision, because the row was
        // deleted or its revision changed since this bean was read. The message includes the SQL
        // with its values substituted.
        if (jobRows.isEmpty()) {
            throw new NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
        }
    }

    private static final ReadStmtDefinition GET_JOB_RUNNING_HOST =
            new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

    /**
     * returns all JobRunningHostBean objects found in the datastore consistent with the given query 
     * @return all JobRunningHostBean objects found in the datastore consistent with the given query
     * @throws com.renvilia.jdk.db.Database.DBException
     */
    public static List<JobRunningHostBean> getAllJobRunningHostBeanRows(SortOption... sort) throws DBException {
        // The statement has no where clause, so every row in the table is returned, optionally
        // sorted.
        return getJobRunningHostBeanRows(transformReadDef(GET_JOB_RUNNING_HOST, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
    }

    public static List<JobRunningHostBean> getJobRunningHostBeanRows(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
        List<JobRunningHostBean> retVal = new ArrayList<JobRunningHostBean>();
        // Each Row becomes its own new bean. A query that matches nothing returns an empty list.
        List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
        for (Row row : rows) {
            retVal.add(transformReadRow(row));
        }
        return retVal;
    }

    public static JobRunningHostBean getSingleJobRunningHostBean(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
        Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
        return transformReadRow(row);
    }

    public static final JobRunningHostBean transformReadRow(Row row){
        JobRunningHostBean jobRunningHostBean = new JobRunningHostBean();
        // The setters below record changes through handleNullAndMemberChange. The clears that
        // follow undo this so a freshly read bean reports no changes.
        jobRunningHostBean.setPrimaryKeyId(row.getLong(Columns.JOB_RUNNING_HOST_ID.name()));
        jobRunningHostBean.setJobId(row.getLong(Columns.JOB_ID.name()));
        jobRunningHostBean.setRunningHost(row.getString(Columns.RUNNING_HOST.name()));
        // REVISION is read by its literal name because it is not one of the Columns constants.
        jobRunningHostBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
        jobRunningHostBean.mAuditItems.clear();
        jobRunningHostBean.mOldVals.clear();
        jobRunningHostBean.mExplicitNullFields.clear();
        jobRunningHostBean.mIsBeanChanged = false;

        return jobRunningHostBean;
    }

    private static final ReadStmtDefinition GET_JOB_RUNNING_HOST_BY_JOB_ID_AND_RUNNING_HOST =
            new ReadStmtDefinition(SELECT_SQL + " where JOB_ID = ? and RUNNING_HOST = ? ", new DBType[] {DBType.LONG, DBType.STRING}, RETURN_TYPES, COLUMNS);

    public static JobRunningHostBean getJobRunningHostBeanByJobIdAndRunningHost(Long jobId, String runningHost) throws DBException {
        // jobId and runningHost are bound in that order to the two placeholders.
        return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_RUNNING_HOST_BY_JOB_ID_AND_RUNNING_HOST, jobId, runningHost));
    }

    private static final ReadStmtDefinition GET_JOB_RUNNING_HOST_BY_PK =
            new ReadStmtDefinition(SELECT_SQL + " where JOB_RUNNING_HOST_ID = ?", new DBType[] {DBType.LONG}, RETURN_TYPES, COLUMNS);

    public static JobRunningHostBean getJobRunningHostBeanByPrimaryKey(Long primaryKeyId) throws DBException {
        return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_RUNNING_HOST_BY_PK, primaryKeyId));
    }

    public static JobRunningHostBean getJobRunningHostBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException {
        JobRunningHostBean jobRunningHostBean = getJobRunningHostBeanByPrimaryKey(primaryKeyId);
        // The row is loaded first and then checked against the caller's revision, so a mismatch is
        // found only after the read.
        jobRunningHostBean.verifyRevision(revision);
        return jobRunningHostBean;
    }

    private static final ReadStmtDefinition GET_JOB_RUNNING_HOST_BY_JOB_ID =
            new ReadStmtDefinition(SELECT_SQL + " where JOB_ID = ? ", new DBType[] {DBType.LONG}, RETURN_TYPES, COLUMNS);

    /** returns the JobRunningHostBean rows by JobId
     *  @param jobId value of the "JobId" column to match
     * @return the JobRunningHostBean objects that match the "JobId" column
     * @throws DBException
     */
    public static List<JobRunningHostBean> getJobRunningHostBeanRowsByJobId(Long jobId, SortOption... sort) throws DBException {
        return getJobRunningHostBeanRows(transformReadDef(GET_JOB_RUNNING_HOST_BY_JOB_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobId);
    }

    protected void handleParents() throws DBException {
        // The parent is saved only when it has unsaved changes. Its key is copied into mJobId, but
        // the reference is kept, so getJobId still reads through the bean.
        if (mJobBeanByJobId != null && mJobBeanByJobId.isBeanChanged()) {
            mJobBeanByJobId.persist();
            mJobId = mJobBeanByJobId.getPrimaryKeyId();
        }
    }

    @Override
    public void validate() throws CollectionException {
        // Every failure is gathered first and then thrown as one CollectionException. A null job
        // id together with a 300-character host gives two entries.
        List<Exception> exceptions = new ArrayList<Exception>();
        if (getJobId() == null) {
            exceptions.add(new DBException("JobId does not allow nulls."));
        } 

        // Example: job id 12345678901 has eleven characters, which is more than 10, so it is
        // rejected.
        if (getJobId() != null &&  getJobId().toString().length() > Columns.JOB_ID.getSize()) {
           exceptions.add(new DBException("Length of " + getJobId().toString().length() + " on JobId is greater than the allowed scale of " + Columns.JOB_ID.getSize() + "."));
        }
        if (getRunningHost() == null) {
            exceptions.add(new DBException("RunningHost does not allow nulls."));
        } 

        if (getRunningHost() != null &&  getRunningHost().length() > Columns.RUNNING_HOST.getSize()) {
           exceptions.add(new DBException("Length of " + getRunningHost().length() + " on RunningHost is greater than the allowed length of " + Columns.RUNNING_HOST.getSize() + "."));
        }
        if (!exceptions.isEmpty()) {
            throw new CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
        }
    }

    private Object[] getBindVariables() throws DBException {    
        // Insert binds (id, job id, host), while update binds (job id, host, id). When the bean
        // has no key, a sequence value is stored on it and put first; otherwise the existing key
        // goes last. Example: a new bean with job 7, host "a" and sequence value 100 gives [100,
        // 7, "a"], while an existing bean with key 5 gives [7, "a", 5].
        List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] { getJobId(),getRunningHost() });
        if (getPrimaryKeyId() == null) {
            setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
            bindVariables.add(0, getPrimaryKeyId());
        } else {
            bindVariables.add(getPrimaryKeyId());
        }
        return bindVariables.toArray();
    }

    @Override
    protected boolean memberEquals(JobRunningHostBean jobRunningHostBean) {
        // Revision is not compared, so two beans read at different revisions with the same key,
        // job and host are equal.
        return LangUtil.objsEquals(getPrimaryKeyId(), jobRunningHostBean.getPrimaryKeyId()) && LangUtil.objsEquals(getJobId(), jobRunningHostBean.getJobId()) && LangUtil.objsEquals(getRunningHost(), jobRunningHostBean.getRunningHost());
    }

    @Override
    public Map<String, Object> toMap(boolean includeChildren) throws DBException {
        // LinkedHashMap keeps the keys in the order they are put, with the type marker first.
        Map<String, Object> retVal = new LinkedHashMap<String, Object>();
        retVal.put("com.renvilia.bean.type", "com.renvilia.ops.JobRunningHostBean");
        retVal.put("JobRunningHostBean.PrimaryKeyId", getPrimaryKeyId());
        retVal.put("JobRunningHostBean.Revision", getRevision());
        retVal.put("JobRunningHostBean.JobId", getJobId());
        retVal.put("JobRunningHostBean.RunningHost", getRunningHost());
      
        return retVal;
    }

}
