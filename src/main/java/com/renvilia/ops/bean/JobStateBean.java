/*
 * Maps rows of the JOB_STATE table to beans that can be loaded, changed, validated and written
 * back under optimistic revision checks. Static finders build read statements from the shared
 * SELECT and FROM text, run them through the current thread's context and turn each row into a
 * bean with transformReadRow, which leaves the bean marked unchanged. Each foreign key (job and
 * custom calendar) is held either as a raw id or as an attached parent bean, and setting one form
 * clears the other. Writes go through persist, which saves changed parents, then validates, then
 * binds the column values in the order the insert or update SQL expects.
 */
package com.renvilia.ops.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@AbstractBean.TableName("JOB_STATE")
public class JobStateBean extends AbstractBean<JobStateBean>
{
    public static final String RAW_TABLE_NAME = "JOB_STATE";
    /**
     * SQL text is built on this prefixed name, while revisions, sequences and transformReadDef are
     * keyed by RAW_TABLE_NAME.
     */
    public static final String TOKENIZED_TABLE_NAME = "$px$" + RAW_TABLE_NAME;

    private Long mCustomCalendarId;
    private DateTime mEffectiveDate;
    private DateTime mEndDate;
    private Long mJobId;
    private JobStatus mJobStatus;
    private String mSchedule;

    private CustomCalendarBean mCustomCalendarBeanByCustomCalendarId;
    private JobBean mJobBeanByJobId;

    /**
     * Sizes mirror the limits checked in validate: 10 digits for the id columns, 16777215
     * characters for SCHEDULE, and null where no size applies.
     */
    public enum Columns
    {
        CUSTOM_CALENDAR_ID(10),
        EFFECTIVE_DATE(null),
        END_DATE(null),
        JOB_ID(10),
        JOB_STATE_ID(10),
        JOB_STATUS(null),
        SCHEDULE(16777215);

        private Integer mSize;

        public Integer getSize()
        {
            return mSize;
        }

        Columns(Integer size)
        {
            mSize = size;
        }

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
     * The constructor is private, so sort options come only from the Columns methods; each carries
     * the enum constant's name as the column, a direction and a case-insensitivity flag.
     */
    public static class SortOption extends AbstractSort
    {

        private SortOption(final Columns col, final Direction dir, final boolean caseInsensitive)
        {
            super(col.name(), dir, caseInsensitive);
        }
    }

    /**
     * Three constants print with spaces instead of underscores through toString, so their stored
     * or displayed text differs from name(); valueOfJobStatus is the matching reverse lookup.
     */
    public enum JobStatus
    {
        DISABLED, UNSCHEDULED_ACTIVE {
            @Override
            public String toString() {
                return "UNSCHEDULED ACTIVE";
            }
        },
        ENABLED, CHAIN_ACTIVE {
            @Override
            public String toString() {
                return "CHAIN ACTIVE";
            }
        },
        AD_HOC_ACTIVE {
            @Override
            public String toString() {
                return "AD HOC ACTIVE";
            }
        };

        public String getDisplayName()
        {
            return StringUtil.getDisplayName(this);
        }

        /**
         * Maps the spaced forms back to constant names before Enum.valueOf, e.g. "CHAIN ACTIVE"
         * becomes "CHAIN_ACTIVE" and yields CHAIN_ACTIVE, while "ENABLED" passes through
         * unchanged. Any other text makes valueOf throw IllegalArgumentException, and null makes
         * it throw NullPointerException, which is why transformReadRow checks for null first.
         */
        public static JobStatus valueOfJobStatus(String val)
        {
            if ("UNSCHEDULED ACTIVE".equals(val))
            {
                val = "UNSCHEDULED_ACTIVE";
            }
            if ("CHAIN ACTIVE".equals(val))
            {
                val = "CHAIN_ACTIVE";
            }
            if ("AD HOC ACTIVE".equals(val))
            {
                val = "AD_HOC_ACTIVE";
            }
            return valueOf(val);
        }
    }

    /**
     * An attached calendar bean wins over the stored id, so the value follows that bean's primary
     * key even if the bean receives its key later.
     */
    @ColumnMethod
    public Long getCustomCalendarId()
    {
        if (mCustomCalendarBeanByCustomCalendarId == null)
        {
            return mCustomCalendarId;
        }
        return mCustomCalendarBeanByCustomCalendarId.getPrimaryKeyId();
    }

    @ColumnMethod
    public DateTime getEffectiveDate()
    {
        return mEffectiveDate;
    }

    @ColumnMethod
    public DateTime getEndDate()
    {
        return mEndDate;
    }

    /**
     * Same precedence as the calendar id: an attached job bean supplies the key, otherwise the raw
     * id field is returned.
     */
    @ColumnMethod
    public Long getJobId()
    {
        if (mJobBeanByJobId == null)
        {
            return mJobId;
        }
        return mJobBeanByJobId.getPrimaryKeyId();
    }

    @ColumnMethod
    public JobStatus getJobStatus()
    {
        return mJobStatus;
    }

    @ColumnMethod
    public String getSchedule()
    {
        return mSchedule;
    }

    @ColumnMethod
    public void setCustomCalendarId(final Long customCalendarId)
    {
        handleNullAndMemberChange("CUSTOM_CALENDAR_ID", mCustomCalendarId, customCalendarId, false);
        mCustomCalendarId = customCalendarId;
        // Clearing the bean keeps the two forms exclusive; without it the getter would keep
        // returning the old bean's key and ignore the id just set.
        mCustomCalendarBeanByCustomCalendarId = null; // custom calendar id takes precedence over its associated bean.
    }

    @ColumnMethod
    public void setEffectiveDate(final DateTime effectiveDate)
    {
        handleNullAndMemberChange("EFFECTIVE_DATE", mEffectiveDate, effectiveDate, false);
        mEffectiveDate = effectiveDate;
    }

    @ColumnMethod
    public void setEndDate(final DateTime endDate)
    {
        handleNullAndMemberChange("END_DATE", mEndDate, endDate, false);
        mEndDate = endDate;
    }

    @ColumnMethod
    public void setJobId(final Long jobId)
    {
        handleNullAndMemberChange("JOB_ID", mJobId, jobId, false);
        mJobId = jobId;
        mJobBeanByJobId = null; // job id takes precedence over its associated bean.
    }

    @ColumnMethod
    public void setJobStatus(final JobStatus jobStatus)
    {
        handleNullAndMemberChange("JOB_STATUS", mJobStatus, jobStatus, false);
        mJobStatus = jobStatus;
    }

    @ColumnMethod
    public void setSchedule(final String schedule)
    {
        handleNullAndMemberChange("SCHEDULE", mSchedule, schedule, false);
        mSchedule = schedule;
    }

    /**
     * Parallel to COLUMNS entry by entry, eight in all, with JOB_STATUS read as a string and
     * SCHEDULE as a CLOB; reordering one list without the other would misread columns.
     */
    public static final Connection.DBType[] RETURN_TYPES = new Connection.DBType[]{Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.DATETIME, Connection.DBType.DATETIME, Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.CLOB, Connection.DBType.LONG};
    public static final List<String> COLUMNS = Arrays.asList("JOB_STATE_ID", "CUSTOM_CALENDAR_ID", "EFFECTIVE_DATE", "END_DATE", "JOB_ID", "JOB_STATUS", "SCHEDULE", "REVISION");

    public static final String SELECT = "select JOB_STATE.JOB_STATE_ID, JOB_STATE.CUSTOM_CALENDAR_ID, JOB_STATE.EFFECTIVE_DATE, JOB_STATE.END_DATE, JOB_STATE.JOB_ID, JOB_STATE.JOB_STATUS, JOB_STATE.SCHEDULE, JOB_STATE.REVISION ";

    public static final String FROM = " from $px$JOB_STATE JOB_STATE ";

    public static final String SELECT_SQL = SELECT + FROM;

    private static final StatementDefinition.ReadStmtDefinition GET_JOB_STATE_ROWS_BY_JOB_ID = new StatementDefinition.ReadStmtDefinition(

        SELECT_SQL + " where JOB_ID = ?",
        new Connection.DBType[]{Connection.DBType.LONG},
        RETURN_TYPES, COLUMNS);

    /**
     * Takes the parent bean and queries by its primary key, so a null job throws
     * NullPointerException; getJobStateBeanRowsByJobId does the same lookup from a raw id.
     */
    public static List<JobStateBean> getJobStateBeanRowsByJob(final JobBean job,
                                                              final SortOption... sort) throws Database.DBException
    {
        return getJobStateBeanRows(transformReadDef(GET_JOB_STATE_ROWS_BY_JOB_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), job.getPrimaryKeyId());
    }

    /**
     * With only an id present, each call loads the job from the database again, because the loaded
     * bean is returned but not stored; with neither form set it returns null.
     */
    public JobBean getJob() throws Database.DBException
    {
        if (mJobBeanByJobId == null && getJobId() != null)
        {
            return JobBean.getJobBeanByPrimaryKey(getJobId());
        }
        return mJobBeanByJobId;
    }

    /**
     * Change tracking is recorded under the JOB_ID column name, and the raw id is cleared so
     * getJobId now reports the bean's key.
     */
    public void setJob(final JobBean jobBean)
    {
        handleNullAndMemberChange("JOB_ID", mJobBeanByJobId, jobBean, false);
        mJobBeanByJobId = jobBean;
        mJobId = null;
    }

    private static final StatementDefinition.ReadStmtDefinition GET_JOB_STATE_ROWS_BY_CUSTOM_CALENDAR_ID = new StatementDefinition.ReadStmtDefinition(

        SELECT_SQL + " where CUSTOM_CALENDAR_ID = ?",
        new Connection.DBType[]{Connection.DBType.LONG},
        RETURN_TYPES, COLUMNS);

    public static List<JobStateBean> getJobStateBeanRowsByCustomCalendar(final CustomCalendarBean customCalendar,
                                                                         final SortOption... sort) throws Database.DBException
    {
        return getJobStateBeanRows(transformReadDef(GET_JOB_STATE_ROWS_BY_CUSTOM_CALENDAR_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), customCalendar.getPrimaryKeyId());
    }

    public CustomCalendarBean getCustomCalendar() throws Database.DBException
    {
        if (mCustomCalendarBeanByCustomCalendarId == null && getCustomCalendarId() != null)
        {
            return CustomCalendarBean.getCustomCalendarBeanByPrimaryKey(getCustomCalendarId());
        }
        return mCustomCalendarBeanByCustomCalendarId;
    }

    public void setCustomCalendar(final CustomCalendarBean customCalendarBean)
    {
        handleNullAndMemberChange("CUSTOM_CALENDAR_ID", mCustomCalendarBeanByCustomCalendarId, customCalendarBean, false);
        mCustomCalendarBeanByCustomCalendarId = customCalendarBean;
        mCustomCalendarId = null;
    }

    private static final StatementDefinition.OptimisticStmtDefinition INSERT_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,

        "insert into " + TOKENIZED_TABLE_NAME + "(JOB_STATE_ID, CUSTOM_CALENDAR_ID, EFFECTIVE_DATE, END_DATE, JOB_ID, JOB_STATUS, SCHEDULE) values (?, ?, ?, ?, ?, ?, ?)",
        new Connection.DBType[]{Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.DATETIME, Connection.DBType.DATETIME, Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.CLOB});
    private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,

        "update " + TOKENIZED_TABLE_NAME + " set CUSTOM_CALENDAR_ID = ?, EFFECTIVE_DATE = ?, END_DATE = ?, JOB_ID = ?, JOB_STATUS = ?, SCHEDULE = ? where JOB_STATE_ID = ?",
        new Connection.DBType[]{Connection.DBType.LONG, Connection.DBType.DATETIME, Connection.DBType.DATETIME, Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.CLOB, Connection.DBType.LONG});
    private static final StatementDefinition.OptimisticStmtDefinition DELETE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,

        "delete from " + TOKENIZED_TABLE_NAME + " where JOB_STATE_ID = ?",
        new Connection.DBType[]{Connection.DBType.LONG});

    /**
     * Order matters: parents are saved first so their new keys reach the id fields, validation
     * then sees those keys, and only then are the bind values gathered and the DML run.
     */
    private StatementDefinition.Revision persist(final StatementDefinition.OptimisticStmtDefinition def, final StatementDefinition.Revision rev) throws Database.DBException
    {
        handleParents();
        validate();
        return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
    }

    @Override
    protected StatementDefinition.Revision persistInsert() throws Database.DBException
    {
        // A null revision is passed because a new row has none yet; the revision returned by the
        // DML call becomes the bean's starting revision.
        return persist(INSERT_DEF, null);
    }

    @Override
    protected StatementDefinition.Revision persistUpdate() throws Database.DBException
    {
        // The current revision is passed so the optimistic update applies only when the stored row
        // still carries that revision.
        return persist(UPDATE_DEF, getRevision());
    }

    @Override
    protected void persistDelete(final boolean cascadeDelete) throws Database.DBException
    {
        // Binds only the primary key, after the revision supplied as its own argument.
        ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
    }

    /**
     * Built lazily on the first readLock call from the row-lock SQL of that thread's database,
     * then reused by every later call and every thread.
     */
    private static StatementDefinition.ReadStmtDefinition sReadLockDef;

    /**
     * Runs the row-lock query for this bean's key and current revision; a missing row or a changed
     * revision both give an empty result and an exception carrying the SQL with its values filled
     * in.
     */
    public void readLock() throws Database.DBException
    {
        if (sReadLockDef == null)
        {
            sReadLockDef = new StatementDefinition.ReadStmtDefinition(
                ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where JOB_STATE_ID = ? and REVISION = ?"),
                Connection.DBType.LONG, Connection.DBType.LONG);
        }

        final List<JobStateBean> jobRows = getJobStateBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());

        if (jobRows.isEmpty())
        {
            throw new Database.NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef,
                getPrimaryKeyId(), getRevision().getRevision()));
        }
    }

    private static final StatementDefinition.ReadStmtDefinition GET_JOB_STATE = new StatementDefinition.ReadStmtDefinition(

        SELECT_SQL, null,
        RETURN_TYPES, COLUMNS);

    /**
     * GET_JOB_STATE has no bind types, so this reads the whole table, ordered only when sort
     * options are given.
     */
    public static List<JobStateBean> getAllJobStateBeanRows(final SortOption... sort) throws Database.DBException
    {
        return getJobStateBeanRows(transformReadDef(GET_JOB_STATE, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
    }

    /**
     * Reads all rows into memory through a disconnected query, then builds one bean per row; no
     * rows gives an empty list, not null.
     */
    public static List<JobStateBean> getJobStateBeanRows(final StatementDefinition.ReadStmtDefinition stmt,
                                                         final Object... bindVars) throws Database.DBException
    {
        final List<JobStateBean> retVal = new ArrayList<JobStateBean>();

        final List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
        for (final Connection.Row row : rows)
        {
            retVal.add(transformReadRow(row));
        }

        return retVal;
    }

    public static JobStateBean getSingleJobStateBean(final StatementDefinition.ReadStmtDefinition stmt, final Object... bindVars)
        throws Database.DBException
    {
        Connection.Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
        return transformReadRow(row);
    }

    /**
     * Setters are used to fill the bean, and they record changes, so the audit items, old values,
     * explicit null fields and changed flag are cleared at the end to make a freshly loaded bean
     * look unmodified.
     */
    public static final JobStateBean transformReadRow(final Connection.Row row)
    {
        JobStateBean jobStateBean = new JobStateBean();

        jobStateBean.setPrimaryKeyId(row.getLong("JOB_STATE_ID"));
        jobStateBean.setCustomCalendarId(row.getLong("CUSTOM_CALENDAR_ID"));
        jobStateBean.setEffectiveDate(row.getDateTime("EFFECTIVE_DATE"));
        jobStateBean.setEndDate(row.getDateTime("END_DATE"));
        jobStateBean.setJobId(row.getLong("JOB_ID"));
        // Guards null before the lookup, since valueOfJobStatus would throw on it.
        jobStateBean.setJobStatus(row.getString("JOB_STATUS") == null ? null :
            JobStatus.valueOfJobStatus(row.getString("JOB_STATUS")));
        jobStateBean.setSchedule(row.getString("SCHEDULE"));
        // Revision is tied to the raw table name, the same key the optimistic DML definitions use.
        jobStateBean.setRevision(new StatementDefinition.Revision(RAW_TABLE_NAME, row.getLong("REVISION")));

        jobStateBean.mAuditItems.clear();
        jobStateBean.mOldVals.clear();
        jobStateBean.mExplicitNullFields.clear();
        jobStateBean.mIsBeanChanged = false;

        return jobStateBean;
    }

    private static final StatementDefinition.ReadStmtDefinition GET_JOB_STATE_BY_PK = new StatementDefinition.ReadStmtDefinition(

        SELECT_SQL + " where JOB_STATE_ID = ?",
        new Connection.DBType[]{Connection.DBType.LONG},
        RETURN_TYPES, COLUMNS);

    public static JobStateBean getJobStateBeanByPrimaryKey(final Long primaryKeyId) throws Database.DBException
    {
        return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_STATE_BY_PK, primaryKeyId));
    }

    /**
     * Loads by key, then hands the expected revision to verifyRevision, so the caller sees the row
     * only as it stood at that revision.
     */
    public static JobStateBean getJobStateBeanByPrimaryKeyAndRevision(final Long primaryKeyId,
                                                                      final StatementDefinition.Revision revision) throws Database.DBException
    {
        final JobStateBean jobStateBean = getJobStateBeanByPrimaryKey(primaryKeyId);
        jobStateBean.verifyRevision(revision);
        return jobStateBean;
    }

    private static final StatementDefinition.ReadStmtDefinition GET_JOB_STATE_BY_CUSTOM_CALENDAR_ID = new StatementDefinition.ReadStmtDefinition(

        SELECT_SQL + " where CUSTOM_CALENDAR_ID = ? ",
        new Connection.DBType[]{Connection.DBType.LONG},
        RETURN_TYPES, COLUMNS);

    public static List<JobStateBean> getJobStateBeanRowsByCustomCalendarId(final Long customCalendarId,
                                                                           final SortOption... sort) throws Database.DBException
    {
        return getJobStateBeanRows(transformReadDef(GET_JOB_STATE_BY_CUSTOM_CALENDAR_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), customCalendarId);
    }

    private static final StatementDefinition.ReadStmtDefinition GET_JOB_STATE_BY_JOB_ID = new StatementDefinition.ReadStmtDefinition(

        SELECT_SQL + " where JOB_ID = ? ",
        new Connection.DBType[]{Connection.DBType.LONG},
        RETURN_TYPES, COLUMNS);

    public static List<JobStateBean> getJobStateBeanRowsByJobId(final Long jobId,
                                                                 final SortOption... sort) throws Database.DBException
    {
        return getJobStateBeanRows(transformReadDef(GET_JOB_STATE_BY_JOB_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobId);
    }

    /**
     * Only a parent bean marked changed is persisted, after which its key is copied into the id
     * field; the bean stays attached, so the getters still read the key from it.
     */
    protected void handleParents() throws Database.DBException
    {
        if (mJobBeanByJobId != null && mJobBeanByJobId.isBeanChanged())
        {
            mJobBeanByJobId.persist();
            mJobId = mJobBeanByJobId.getPrimaryKeyId();
        }

        if (mCustomCalendarBeanByCustomCalendarId != null && mCustomCalendarBeanByCustomCalendarId.isBeanChanged())
        {
            mCustomCalendarBeanByCustomCalendarId.persist();
            mCustomCalendarId = mCustomCalendarBeanByCustomCalendarId.getPrimaryKeyId();
        }

    }

    /**
     * Gathers every failing rule before throwing, so one CollectionException reports all problems
     * at once. Digit limits count the decimal text: 12345678901 has 11 characters and fails, while
     * -123456789 has 10 and passes. Custom calendar and schedule may be null; dates, job id and
     * status may not.
     */
    @Override
    public void validate() throws Database.CollectionException
    {
        final List<Exception> exceptions = new ArrayList<Exception>();

        if (getCustomCalendarId() != null && getCustomCalendarId().toString().length() > 10)
        {
            exceptions.add(new Database.DBException("Length of " + getCustomCalendarId().toString().length() + " on CustomCalendarId is greater than the allowed scale of 10."));
        }

        if (getEffectiveDate() == null)
        {
            exceptions.add(new Database.DBException("EffectiveDate does not allow nulls."));
        }

        if (getEndDate() == null)
        {
            exceptions.add(new Database.DBException("EndDate does not allow nulls."));
        }

        if (getJobId() == null)
        {
            exceptions.add(new Database.DBException("JobId does not allow nulls."));
        }
        if (getJobId() != null && getJobId().toString().length() > 10)
        {
            exceptions.add(new Database.DBException("Length of " + getJobId().toString().length() + " on JobId is greater than the allowed scale of 10."));
        }

        if (getJobStatus() == null)
        {
            exceptions.add(new Database.DBException("JobStatus does not allow nulls."));
        }

        if (getSchedule() != null && getSchedule().length() > 16777215)
        {
            exceptions.add(new Database.DBException("Length of " + getSchedule().length() + " on Schedule is greater than the allowed length of 16777215."));
        }

        if (!exceptions.isEmpty())
        {
            throw new Database.CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
        }

    }

    /**
     * Starts with the six column values in the order shared by the insert and update SQL. With no
     * key yet, a new sequence value is assigned to the bean and put first to match the insert
     * column list; an existing key goes last to fill the update's where clause. The assigned key
     * stays on the bean whatever the DML outcome.
     */
    private Object[] getBindVariables() throws Database.DBException
    {
        List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[]{getCustomCalendarId(), getEffectiveDate(), getEndDate(), getJobId(), getJobStatus(), getSchedule()});

        if (getPrimaryKeyId() == null)
        {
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
     * Compares the key and the six column values; revision is not part of the comparison.
     */
    @Override
    protected boolean memberEquals(final JobStateBean jobStateBean)
    {
        return LangUtil.objsEquals(getPrimaryKeyId(), jobStateBean.getPrimaryKeyId())
                && LangUtil.objsEquals(getCustomCalendarId(), jobStateBean.getCustomCalendarId())
                && LangUtil.objsEquals(getEffectiveDate(), jobStateBean.getEffectiveDate())
                && LangUtil.objsEquals(getEndDate(), jobStateBean.getEndDate())
                && LangUtil.objsEquals(getJobId(), jobStateBean.getJobId())
                && LangUtil.objsEquals(getJobStatus(), jobStateBean.getJobStatus())
                && LangUtil.objsEquals(getSchedule(), jobStateBean.getSchedule());
    }

    /**
     * The LinkedHashMap keeps insertion order, so the type marker comes first and the fields
     * follow in column order, each prefixed with the bean's class name.
     */
    @Override
    public Map<String, Object> toMap(boolean includeChildren) throws Database.DBException
    {
        final Map<String, Object> retVal = new LinkedHashMap<String, Object>();

        retVal.put("com.renvilia.bean.type", "com.renvilia.ops.JobStateBean");

        retVal.put("JobStateBean." + "PrimaryKeyId", getPrimaryKeyId());
        retVal.put("JobStateBean." + "Revision", getRevision());
        retVal.put("JobStateBean." + "CustomCalendarId", getCustomCalendarId());
        retVal.put("JobStateBean." + "EffectiveDate", getEffectiveDate());
        retVal.put("JobStateBean." + "EndDate", getEndDate());
        retVal.put("JobStateBean." + "JobId", getJobId());
        retVal.put("JobStateBean." + "JobStatus", getJobStatus());
        retVal.put("JobStateBean." + "Schedule", getSchedule());

        return retVal;
    }

}
