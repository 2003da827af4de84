/*
 * Maps rows of the JOB_CONFLICT_CONFIG table to beans, where each row pairs a priority job with a
 * yielding job under a group number and an ordinal. The static finders build read statements,
 * optionally sorted through Columns and SortOption, and run them on the thread context's database.
 * Each result row is turned into a bean by transformReadRow, which resets change tracking. Each
 * job link is kept either as a raw id or as a JobBean reference, and setting one form clears the
 * other. Inserts and updates pass through persist, which saves changed parent jobs, validates, and
 * then runs optimistic DML with bind variables ordered to match the chosen statement.
 */
package com.renvilia.ops.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Direction;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The table annotation carries the raw name, while the static SQL below is written against the
 * tokenized name.
 */
@AbstractBean.TableName("JOB_CONFLICT_CONFIG")
public class JobConflictConfigBean extends AbstractBean<JobConflictConfigBean> {
    /**
     * The raw name is what sequences, revisions and transformReadDef receive; only the tokenized
     * form is placed inside SQL text.
     */
    public static final String RAW_TABLE_NAME = "JOB_CONFLICT_CONFIG";
    public static final String TOKENIZED_TABLE_NAME = "$px$JOB_CONFLICT_CONFIG";

    /*
     * Columns
     */
    private Long mGroupNumber;
    /**
     * Ordinal is held as a Long like every other column, and validate requires it to be non-null.
     */
    private Long mOrdinal;
    /**
     * Used only while mJobBeanByPriorityJobId is null; once a JobBean is linked, getPriorityJobId
     * ignores this field.
     */
    private Long mPriorityJobId;
    /**
     * Plays the same role for the yielding side as mPriorityJobId does for the priority side, and
     * is overridden by mJobBeanByYieldingJobId when that is set.
     */
    private Long mYieldingJobId;

    /**
     * A linked priority job; when non-null, its primary key is the value written to
     * PRIORITY_JOB_ID.
     */
    private JobBean mJobBeanByPriorityJobId;

    /**
     * A linked yielding job; when non-null, its primary key takes precedence over mYieldingJobId.
     */
    private JobBean mJobBeanByYieldingJobId;

    /**
     * SELECT_SQL equals SELECT followed by FROM, which is why a double space appears before the
     * from clause.
     */
    public static final String SELECT = "select JOB_CONFLICT_CONFIG.JOB_CONFLICT_CONFIG_ID, JOB_CONFLICT_CONFIG.GROUP_NUMBER, JOB_CONFLICT_CONFIG.ORDINAL, JOB_CONFLICT_CONFIG.PRIORITY_JOB_ID, JOB_CONFLICT_CONFIG.YIELDING_JOB_ID, JOB_CONFLICT_CONFIG.REVISION ";
    public static final String FROM = " from $px$JOB_CONFLICT_CONFIG JOB_CONFLICT_CONFIG ";
    public static final String SELECT_SQL = "select JOB_CONFLICT_CONFIG.JOB_CONFLICT_CONFIG_ID, JOB_CONFLICT_CONFIG.GROUP_NUMBER, JOB_CONFLICT_CONFIG.ORDINAL, JOB_CONFLICT_CONFIG.PRIORITY_JOB_ID, JOB_CONFLICT_CONFIG.YIELDING_JOB_ID, JOB_CONFLICT_CONFIG.REVISION  from $px$JOB_CONFLICT_CONFIG JOB_CONFLICT_CONFIG ";

    /**
     * The enum constants name the sortable columns, including the primary key but not REVISION.
     * Each size is 10, the same digit limit that validate enforces with its own literal.
     */
    public static enum Columns {
        GROUP_NUMBER(10),
        JOB_CONFLICT_CONFIG_ID(10),
        ORDINAL(10),
        PRIORITY_JOB_ID(10),
        YIELDING_JOB_ID(10);

        private Integer mSize;

        public Integer getSize() {
            return mSize;
        }

        private Columns(final Integer size){
            mSize = size;
        }

        /**
         * asc and desc give case-sensitive sorts, while the CI variants below pass true so the
         * sort ignores case.
         */
        public SortOption asc(){
            return new SortOption(this, Direction.ASC, false);
        }

        public SortOption desc(){
            return new SortOption(this, Direction.DESC, false);
        }

        public SortOption ascCI(){
            return new SortOption(this, Direction.ASC, true);
        }

        public SortOption descCI(){
            return new SortOption(this, Direction.DESC, true);
        }
    }

    /*
     * Sort options for utility methods
     */
    public static class SortOption extends AbstractSort{

        /**
         * The constructor is private, so SortOption values can only come from the four Columns
         * methods, which pass the enum name as the column string.
         */
        private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
            super(col.name(), dir, caseInsensitive);
        }
    }

    @AbstractBean.ColumnMethod
    public Long getGroupNumber(){
        return mGroupNumber;
    }

    @AbstractBean.ColumnMethod
    public Long getOrdinal(){
        return mOrdinal;
    }

    @AbstractBean.ColumnMethod
    public Long getPriorityJobId(){
        // Example: after setPriorityJob(job) with a job whose key is 42, mPriorityJobId is null,
        // yet this getter returns 42 by reading it from the linked bean.
        if(mJobBeanByPriorityJobId == null) return mPriorityJobId;
        return mJobBeanByPriorityJobId.getPrimaryKeyId();
    }

    @AbstractBean.ColumnMethod
    public Long getYieldingJobId(){
        if(mJobBeanByYieldingJobId == null) return mYieldingJobId;
        return mJobBeanByYieldingJobId.getPrimaryKeyId();
    }

    @AbstractBean.ColumnMethod
    public void setGroupNumber(Long groupNumber){
        // The old and new values are handed over before the field is assigned, so the base class
        // sees the previous value when it records the change.
        handleNullAndMemberChange("GROUP_NUMBER", mGroupNumber, groupNumber, false);
        mGroupNumber = groupNumber;
    }

    @AbstractBean.ColumnMethod
    public void setOrdinal(Long ordinal){
        handleNullAndMemberChange("ORDINAL", mOrdinal, ordinal, false);
        mOrdinal = ordinal;
    }

    @AbstractBean.ColumnMethod
    public void setPriorityJobId(Long priorityJobId){
        handleNullAndMemberChange("PRIORITY_JOB_ID", mPriorityJobId, priorityJobId, false);
        mPriorityJobId = priorityJobId;
        // Dropping the bean link is what makes the getter return the new id instead of the key of
        // a previously linked job.
        mJobBeanByPriorityJobId = null;
    }

    @AbstractBean.ColumnMethod
    public void setYieldingJobId(Long yieldingJobId){
        handleNullAndMemberChange("YIELDING_JOB_ID", mYieldingJobId, yieldingJobId, false);
        mYieldingJobId = yieldingJobId;
        mJobBeanByYieldingJobId = null;
    }

    /*
     * Pre-compiled SQL
     */
    public static final Connection.DBType[] RETURN_TYPES = new Connection.DBType[] {Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG};
    public static final List<String> COLUMNS = Arrays.asList(new String[] {"JOB_CONFLICT_CONFIG_ID","GROUP_NUMBER","ORDINAL","PRIORITY_JOB_ID","YIELDING_JOB_ID","REVISION"});
    /**
     * Selects all rows whose priority side points at a given job id.
     */
    private static final StatementDefinition.ReadStmtDefinition GET_JOB_CONFLICT_CONFIG_ROWS_BY_PRIORITY_JOB_ID = new StatementDefinition.ReadStmtDefinition(
            "select JOB_CONFLICT_CONFIG.JOB_CONFLICT_CONFIG_ID, JOB_CONFLICT_CONFIG.GROUP_NUMBER, JOB_CONFLICT_CONFIG.ORDINAL, JOB_CONFLICT_CONFIG.PRIORITY_JOB_ID, JOB_CONFLICT_CONFIG.YIELDING_JOB_ID, JOB_CONFLICT_CONFIG.REVISION  from "+TOKENIZED_TABLE_NAME+" JOB_CONFLICT_CONFIG  where PRIORITY_JOB_ID = ?",
            new Connection.DBType[] {Connection.DBType.LONG}, RETURN_TYPES, COLUMNS);

    /**
     * The job's primary key is taken as the bind value, so a null JobBean fails with a
     * NullPointerException before any query runs. The sort options are merged in by
     * transformReadDef.
     */
    public static List<JobConflictConfigBean> getJobConflictConfigBeanRowsByPriorityJobJob(JobBean priorityJobJob, SortOption... sort) throws Database.DBException {
        return getJobConflictConfigBeanRows(transformReadDef(GET_JOB_CONFLICT_CONFIG_ROWS_BY_PRIORITY_JOB_ID,
            ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), priorityJobJob.getPrimaryKeyId());
    }

    /**
     * When only the id is known, each call loads a new JobBean by primary key and does not store
     * it in the field, so repeated calls query again and return separate objects.
     */
    public JobBean getPriorityJob() throws Database.DBException{
        if(mJobBeanByPriorityJobId == null && getPriorityJobId() != null)
            return JobBean.getJobBeanByPrimaryKey(getPriorityJobId());
        return mJobBeanByPriorityJobId;
    }

    public void setPriorityJob(JobBean jobBean){
        // The change is recorded against the PRIORITY_JOB_ID column, comparing the old and new
        // bean objects. Clearing the id lets the getter read the key through the bean, so passing
        // null leaves both fields empty and validate will reject the row.
        handleNullAndMemberChange("PRIORITY_JOB_ID", mJobBeanByPriorityJobId, jobBean, false);
        mJobBeanByPriorityJobId = jobBean;
        mPriorityJobId = null;
    }

    /*
     * Pre-compiled SQL
     */
    private static final StatementDefinition.ReadStmtDefinition GET_JOB_CONFLICT_CONFIG_ROWS_BY_YIELDING_JOB_ID = new StatementDefinition.ReadStmtDefinition(
            "select JOB_CONFLICT_CONFIG.JOB_CONFLICT_CONFIG_ID, JOB_CONFLICT_CONFIG.GROUP_NUMBER, JOB_CONFLICT_CONFIG.ORDINAL, JOB_CONFLICT_CONFIG.PRIORITY_JOB_ID, JOB_CONFLICT_CONFIG.YIELDING_JOB_ID, JOB_CONFLICT_CONFIG.REVISION  from "+TOKENIZED_TABLE_NAME+" JOB_CONFLICT_CONFIG  where YIELDING_JOB_ID = ?",
            new Connection.DBType[] {Connection.DBType.LONG}, RETURN_TYPES, COLUMNS);

    /**
     * This is the yielding-side counterpart of the priority finder, binding the given job's
     * primary key into the where clause.
     */
    public static List<JobConflictConfigBean> getJobConflictConfigBeanRowsByYieldingJobJob(JobBean yieldingJobJob, SortOption... sort) throws Database.DBException {
        return getJobConflictConfigBeanRows(transformReadDef(GET_JOB_CONFLICT_CONFIG_ROWS_BY_YIELDING_JOB_ID,
            ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), yieldingJobJob.getPrimaryKeyId());
    }

    /**
     * If only the id is set, a fresh JobBean is fetched on every call without being cached.
     */
    public JobBean getYieldingJob() throws Database.DBException{
        if(mJobBeanByYieldingJobId == null && getYieldingJobId() != null)
            return JobBean.getJobBeanByPrimaryKey(getYieldingJobId());
        return mJobBeanByYieldingJobId;
    }

    public void setYieldingJob(JobBean jobBean){
        // This works like setPriorityJob, with mYieldingJobId cleared so the linked bean supplies
        // the key.
        handleNullAndMemberChange("YIELDING_JOB_ID", mJobBeanByYieldingJobId, jobBean, false);
        mJobBeanByYieldingJobId = jobBean;
        mYieldingJobId = null;
    }

    /*
     * INSERT, UPDATE, DELETE support
     */
    private static final StatementDefinition.OptimisticStmtDefinition INSERT_DEF =
        new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME, "insert into "+TOKENIZED_TABLE_NAME+"(JOB_CONFLICT_CONFIG_ID, GROUP_NUMBER, ORDINAL, PRIORITY_JOB_ID, YIELDING_JOB_ID) values (?, ?, ?, ?, ?)",
            new Connection.DBType[] {Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG});
    /**
     * The insert binds the key first and the four columns after it, while the update binds the
     * four columns first and the key last; getBindVariables produces exactly these two orders.
     */
    private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DEF =
        new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME, "update "+TOKENIZED_TABLE_NAME+" set GROUP_NUMBER = ?, ORDINAL = ?, PRIORITY_JOB_ID = ?, YIELDING_JOB_ID = ? where JOB_CONFLICT_CONFIG_ID = ?",
            new Connection.DBType[] {Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG});
    /**
     * The delete binds only the primary key; the revision goes to executeOptimisticDML separately.
     */
    private static final StatementDefinition.OptimisticStmtDefinition DELETE_DEF =
        new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME, "delete from "+TOKENIZED_TABLE_NAME+" where JOB_CONFLICT_CONFIG_ID = ?",
            new Connection.DBType[] {Connection.DBType.LONG});

    /**
     * Parents are saved first so their keys are already copied into the id fields when validate
     * checks for nulls. getBindVariables runs last, and it may assign a new primary key.
     */
    private StatementDefinition.Revision persist(StatementDefinition.OptimisticStmtDefinition def, StatementDefinition.Revision rev) throws Database.DBException{
        handleParents();
        validate();
        return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
    }

    @Override
    protected StatementDefinition.Revision persistInsert() throws Database.DBException{
        // A null revision is passed because a row that is being inserted has no stored revision
        // yet.
        return persist(INSERT_DEF, null);
    }

    @Override
    protected StatementDefinition.Revision persistUpdate() throws Database.DBException{
        // The revision read with the row is passed along so the optimistic update can match it
        // against the database.
        return persist(UPDATE_DEF, getRevision());
    }

    @Override
    protected void persistDelete(final boolean cascadeDelete) throws Database.DBException{
        // The delete is keyed by primary key and carries the current revision into
        // executeOptimisticDML.
        ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
    }

    /**
     * This field is static and built lazily, so it is created once from the first caller's
     * database row-lock SQL and reused by every later readLock call.
     */
    private static StatementDefinition.ReadStmtDefinition sReadLockDef;

    /**
     * Locks the row by primary key and revision
     */
    public void readLock() throws Database.DBException{
       // getRowLockSQL receives the select list, the from clause and the where clause as three
       // separate pieces so the database can place its locking syntax among them.
       if(sReadLockDef == null) sReadLockDef = new StatementDefinition.ReadStmtDefinition(
            ThreadContext.get().getDatabase().getRowLockSQL("select JOB_CONFLICT_CONFIG.JOB_CONFLICT_CONFIG_ID, JOB_CONFLICT_CONFIG.GROUP_NUMBER, JOB_CONFLICT_CONFIG.ORDINAL, JOB_CONFLICT_CONFIG.PRIORITY_JOB_ID, JOB_CONFLICT_CONFIG.YIELDING_JOB_ID, JOB_CONFLICT_CONFIG.REVISION ", " from "+TOKENIZED_TABLE_NAME+" JOB_CONFLICT_CONFIG ", "where JOB_CONFLICT_CONFIG_ID = ? and REVISION = ?"), Connection.DBType.LONG, Connection.DBType.LONG);

        // The query binds the key and the numeric revision together, so a missing row or a row
        // whose revision has moved on returns nothing.
        List<JobConflictConfigBean> jobConflictConfigBeans = getJobConflictConfigBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
        if(jobConflictConfigBeans.isEmpty()){
            // The exception message includes the SQL with its bind values filled in.
            throw new Database.NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
        }
    }

    /**
     * This statement has no where clause, so it passes null as its bind types.
     */
    private static final StatementDefinition.ReadStmtDefinition GET_JOB_CONFLICT_CONFIG = new StatementDefinition.ReadStmtDefinition(
            "select JOB_CONFLICT_CONFIG.JOB_CONFLICT_CONFIG_ID, JOB_CONFLICT_CONFIG.GROUP_NUMBER, JOB_CONFLICT_CONFIG.ORDINAL, JOB_CONFLICT_CONFIG.PRIORITY_JOB_ID, JOB_CONFLICT_CONFIG.YIELDING_JOB_ID, JOB_CONFLICT_CONFIG.REVISION  from "+TOKENIZED_TABLE_NAME+" JOB_CONFLICT_CONFIG ", null,
            RETURN_TYPES, COLUMNS);

    /**
     * No bind values are passed, so the result is every row in the table, ordered only by the
     * given sort options.
     */
    public static List<JobConflictConfigBean> getAllJobConflictConfigBeanRows(SortOption... sort) throws Database.DBException {
        return getJobConflictConfigBeanRows(transformReadDef(GET_JOB_CONFLICT_CONFIG,
            ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
    }

    /**
     * Runs the statement in disconnected mode and converts each row in turn; an empty result gives
     * an empty list, not null.
     */
    public static List<JobConflictConfigBean> getJobConflictConfigBeanRows(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws Database.DBException {
        List<JobConflictConfigBean> retVal = new ArrayList<JobConflictConfigBean>();

        List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
        for(Connection.Row row : rows){
            retVal.add(transformReadRow(row));
        }
        return retVal;
    }

    /**
     * Converts whatever single row getSingleRow returns for the statement and bind values.
     */
    public static JobConflictConfigBean getSingleJobConflictConfigBean(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws Database.DBException{
        Connection.Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
        return transformReadRow(row);
    }

    /**
     * Values are loaded through the public setters, which record each column as changed. The four
     * resets below undo that bookkeeping so a freshly read bean is not treated as modified.
     */
    public static final JobConflictConfigBean transformReadRow(Connection.Row row){
        JobConflictConfigBean jobConflictConfigBean = new JobConflictConfigBean();
        jobConflictConfigBean.setPrimaryKeyId(row.getLong(JobConflictConfigBean.Columns.JOB_CONFLICT_CONFIG_ID.name()));
        jobConflictConfigBean.setGroupNumber(row.getLong(JobConflictConfigBean.Columns.GROUP_NUMBER.name()));
        jobConflictConfigBean.setOrdinal(row.getLong(JobConflictConfigBean.Columns.ORDINAL.name()));
        jobConflictConfigBean.setPriorityJobId(row.getLong(JobConflictConfigBean.Columns.PRIORITY_JOB_ID.name()));
        jobConflictConfigBean.setYieldingJobId(row.getLong(JobConflictConfigBean.Columns.YIELDING_JOB_ID.name()));
        // The revision is tagged with the raw table name, matching the name the optimistic
        // statement definitions carry.
        jobConflictConfigBean.setRevision(new StatementDefinition.Revision(JobConflictConfigBean.RAW_TABLE_NAME, row.getLong("REVISION")));
        jobConflictConfigBean.mAuditItems.clear();
        jobConflictConfigBean.mOldVals.clear();
        jobConflictConfigBean.mExplicitNullFields.clear();
        jobConflictConfigBean.mIsBeanChanged = false;
        return jobConflictConfigBean;
    }

    private static final StatementDefinition.ReadStmtDefinition GET_JOB_CONFLICT_CONFIG_BY_PK = new StatementDefinition.ReadStmtDefinition(
            "select JOB_CONFLICT_CONFIG.JOB_CONFLICT_CONFIG_ID, JOB_CONFLICT_CONFIG.GROUP_NUMBER, JOB_CONFLICT_CONFIG.ORDINAL, JOB_CONFLICT_CONFIG.PRIORITY_JOB_ID, JOB_CONFLICT_CONFIG.YIELDING_JOB_ID, JOB_CONFLICT_CONFIG.REVISION  from "+TOKENIZED_TABLE_NAME+" JOB_CONFLICT_CONFIG  where JOB_CONFLICT_CONFIG_ID = ?",
            new Connection.DBType[] {Connection.DBType.LONG}, RETURN_TYPES, COLUMNS);


    public static JobConflictConfigBean getJobConflictConfigBeanByPrimaryKey(Long primaryKeyId) throws Database.DBException{
        // Looks up the row by primary key and builds a bean from it with transformReadRow.
        return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_CONFLICT_CONFIG_BY_PK, primaryKeyId));
    }

    /**
     * This method will fail if the requested revision does not match the revision in the database
     */
    public static JobConflictConfigBean getJobConflictConfigBeanByPrimaryKeyAndRevision(Long primaryKeyId, StatementDefinition.Revision revision) throws Database.DBException{
        // The row is loaded first and its stored revision is then checked against the caller's
        // revision.
        JobConflictConfigBean jobConflictConfigBean = getJobConflictConfigBeanByPrimaryKey(primaryKeyId);
        jobConflictConfigBean.verifyRevision(revision);
        return jobConflictConfigBean;
    }

    /**
     * Runs the same query as the priority statement above, apart from a trailing space.
     */
    private static final StatementDefinition.ReadStmtDefinition GET_JOB_CONFLICT_CONFIG_BY_PRIORITY_JOB_ID = new StatementDefinition.ReadStmtDefinition(
            "select JOB_CONFLICT_CONFIG.JOB_CONFLICT_CONFIG_ID, JOB_CONFLICT_CONFIG.GROUP_NUMBER, JOB_CONFLICT_CONFIG.ORDINAL, JOB_CONFLICT_CONFIG.PRIORITY_JOB_ID, JOB_CONFLICT_CONFIG.YIELDING_JOB_ID, JOB_CONFLICT_CONFIG.REVISION  from "+TOKENIZED_TABLE_NAME+" JOB_CONFLICT_CONFIG  where PRIORITY_JOB_ID = ? ",
            new Connection.DBType[] {Connection.DBType.LONG}, RETURN_TYPES, COLUMNS);

    /**
     * Takes a raw id instead of a JobBean, so it can be called without loading the job first; the
     * id is bound as is.
     */
    public static List<JobConflictConfigBean> getJobConflictConfigBeanRowsByPriorityJobId(Long priorityJobId, SortOption... sort) throws Database.DBException{
        return getJobConflictConfigBeanRows(transformReadDef(GET_JOB_CONFLICT_CONFIG_BY_PRIORITY_JOB_ID,
            ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort),
            priorityJobId
        );
    }
    private static final StatementDefinition.ReadStmtDefinition GET_JOB_CONFLICT_CONFIG_BY_YIELDING_JOB_ID = new StatementDefinition.ReadStmtDefinition(
            "select JOB_CONFLICT_CONFIG.JOB_CONFLICT_CONFIG_ID, JOB_CONFLICT_CONFIG.GROUP_NUMBER, JOB_CONFLICT_CONFIG.ORDINAL, JOB_CONFLICT_CONFIG.PRIORITY_JOB_ID, JOB_CONFLICT_CONFIG.YIELDING_JOB_ID, JOB_CONFLICT_CONFIG.REVISION  from "+TOKENIZED_TABLE_NAME+" JOB_CONFLICT_CONFIG  where YIELDING_JOB_ID = ? ",
            new Connection.DBType[] {Connection.DBType.LONG}, RETURN_TYPES, COLUMNS);

    /**
     * Takes the yielding job id directly as the bind value, with optional sorting.
     */
    public static List<JobConflictConfigBean> getJobConflictConfigBeanRowsByYieldingJobId(Long yieldingJobId, SortOption... sort) throws Database.DBException{
        return getJobConflictConfigBeanRows(transformReadDef(GET_JOB_CONFLICT_CONFIG_BY_YIELDING_JOB_ID,
            ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort),
            yieldingJobId
        );
    }


    /*
     * Overrides
     */

    protected void handleParents() throws Database.DBException {
        //persist a changed parent and take its primary key
        if(mJobBeanByPriorityJobId != null && mJobBeanByPriorityJobId.isBeanChanged()){
            mJobBeanByPriorityJobId.persist();
            // The key is copied back so that mPriorityJobId agrees with the bean it was taken
            // from; a linked parent that is unchanged is not saved and its id is not copied.
            mPriorityJobId = mJobBeanByPriorityJobId.getPrimaryKeyId();
        }
        //persist a changed parent and take its primary key
        if(mJobBeanByYieldingJobId != null && mJobBeanByYieldingJobId.isBeanChanged()){
            mJobBeanByYieldingJobId.persist();
            mYieldingJobId = mJobBeanByYieldingJobId.getPrimaryKeyId();
        }
    }

    @Override
    public void validate() throws Database.CollectionException{
        // Every failure is gathered before anything is thrown, so one CollectionException reports
        // all broken columns together.
        List<Exception> exceptions = new ArrayList<Exception>();
        if(getGroupNumber() == null){
            exceptions.add(new Database.DBException("GroupNumber does not allow nulls."));
        }
        // Length counts the characters of the decimal string, minus sign included. For example,
        // 9999999999 passes with 10 characters, 12345678901 fails with 11, and -1234567890 also
        // fails with 11.
        if (getGroupNumber() != null && getGroupNumber().toString().length() > 10) {
            exceptions.add(new Database.DBException("Length of " + getGroupNumber().toString().length() + " on GroupNumber is greater than the allowed scale of 10."));
        }

        if(getOrdinal() == null){
            exceptions.add(new Database.DBException("Ordinal does not allow nulls."));
        }
        if (getOrdinal() != null && getOrdinal().toString().length() > 10) {
            exceptions.add(new Database.DBException("Length of " + getOrdinal().toString().length() + " on Ordinal is greater than the allowed scale of 10."));
        }

        // The check goes through the getter, so a linked job bean with a key satisfies it even
        // when mPriorityJobId is null.
        if(getPriorityJobId() == null){
            exceptions.add(new Database.DBException("PriorityJobId does not allow nulls."));
        }
        if (getPriorityJobId() != null && getPriorityJobId().toString().length() > 10) {
            exceptions.add(new Database.DBException("Length of " + getPriorityJobId().toString().length() + " on PriorityJobId is greater than the allowed scale of 10."));
        }

        if(getYieldingJobId() == null){
            exceptions.add(new Database.DBException("YieldingJobId does not allow nulls."));
        }
        if (getYieldingJobId() != null && getYieldingJobId().toString().length() > 10) {
            exceptions.add(new Database.DBException("Length of " + getYieldingJobId().toString().length() + " on YieldingJobId is greater than the allowed scale of 10."));
        }

        if(!exceptions.isEmpty()){
            throw new Database.CollectionException(exceptions, "Validation of the bean JOB_CONFLICT_CONFIG failed.");
        }
    }

    /**
     * Example: for a new bean with group 3, ordinal 1, priority 7 and yielding 8, where the
     * sequence yields 100, the result is [100, 3, 1, 7, 8] for the insert. For an existing bean
     * with key 100, the result is [3, 1, 7, 8, 100] for the update.
     */
    private Object[] getBindVariables() throws Database.DBException{
        List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] {getGroupNumber(), getOrdinal(), getPriorityJobId(), getYieldingJobId()});
        if(getPrimaryKeyId() == null){
            // The key is taken from the table's sequence and stored on the bean before the
            // statement runs.
            setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
            bindVariables.add(0, getPrimaryKeyId());
        }
        else{
            bindVariables.add(getPrimaryKeyId());
        }
        return bindVariables.toArray();
    }

    @Override
    protected boolean memberEquals(JobConflictConfigBean jobConflictConfigBean) {
        // The primary key and the four columns are compared through their getters, so linked beans
        // are compared by their keys; the revision is not part of the comparison.
        return LangUtil.objsEquals(getPrimaryKeyId(), jobConflictConfigBean.getPrimaryKeyId())
            && LangUtil.objsEquals(getGroupNumber(), jobConflictConfigBean.getGroupNumber())
            && LangUtil.objsEquals(getOrdinal(), jobConflictConfigBean.getOrdinal())
            && LangUtil.objsEquals(getPriorityJobId(), jobConflictConfigBean.getPriorityJobId())
            && LangUtil.objsEquals(getYieldingJobId(), jobConflictConfigBean.getYieldingJobId());
    }

    @Override
    public Map<String, Object> toMap(boolean includeChildren) throws Database.DBException {
        // LinkedHashMap keeps the entries in the order they are put below.
        Map<String, Object> retVal = new LinkedHashMap<String, Object>();
        retVal.put("com.renvilia.bean.type", "com.renvilia.ops.JobConflictConfigBean");
        retVal.put("JobConflictConfigBean.PrimaryKeyId", getPrimaryKeyId());
        // The Revision object itself is stored, not its numeric value.
        retVal.put("JobConflictConfigBean.Revision", getRevision());
        retVal.put("JobConflictConfigBean.GroupNumber", getGroupNumber());
        retVal.put("JobConflictConfigBean.Ordinal", getOrdinal());
        retVal.put("JobConflictConfigBean.PriorityJobId", getPriorityJobId());
        retVal.put("JobConflictConfigBean.YieldingJobId", getYieldingJobId());
        return retVal;
    }

}
