/*
 * Maps rows of the JOB_HISTORY table to mutable beans and back: static finders run SELECT_SQL with
 * a WHERE clause and turn each result row into a bean through transformReadRow, and every setter
 * records the change before it overwrites the field. Three foreign keys (the chained-from row, the
 * resubmitted-to row and the job) can each be held either as a raw id or as a linked bean, and
 * their getters resolve whichever is set. Four child collections keep an old snapshot and a new
 * working list between edits and a save. Saving goes through persist, which stores changed linked
 * parents, validates, runs the optimistic insert or update, and then writes the children against
 * this row's key.
 */
package com.renvilia.ops.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.collection.BeanIdentityList;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Direction;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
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

/**
 * Getters marked ColumnMethod read plain fields, except the three foreign-key getters, which
 * prefer a linked bean's key over the stored raw id.
 */
@AbstractBean.TableName("JOB_HISTORY")
public class JobHistoryBean extends AbstractBean<JobHistoryBean> {
    /**
     * RAW_TABLE_NAME is the name handed to statement definitions, Revision objects and error
     * messages, while the $px$ form appears only inside SQL strings; the annotation above uses the
     * raw form as well.
     */
    public static final String RAW_TABLE_NAME = "JOB_HISTORY";
    public static final String TOKENIZED_TABLE_NAME = "$px$JOB_HISTORY";
    /**
     * One constant per table column apart from REVISION. The names serve as keys when reading a
     * Connection.Row and as change-tracking keys in the setters. The size is 10 for the numeric id
     * and count columns, 255 for RUNNING_HOST and null where no limit applies. validate uses
     * literal 10 and 255 rather than getSize, so changing a size here also means changing the
     * matching check there.
     */
    public enum Columns {
        AD_HOC(null)
        ,AUTO_RETRY_COUNT(10)
        ,CHAINED_FROM_ID(10)
        ,CHAIN_PROCESSED(null)
        ,END_TIME(null)
        ,FAILURES_PROCESSED(null)
        ,HEARTBEAT_TIME(null)
        ,JOB_HISTORY_ID(10)
        ,JOB_ID(10)
        ,PICKUP_TIME(null)
        ,RESUBMISSION(null)
        ,RESUBMITTED_TO_ID(10)
        ,RUNNING_HOST(255)
        ,RUNTIME_ORDINAL(10)
        ,SCHEDULED_TIME(null)
        ,STATUS(null)
        ,SUBMISSION_MODE(null)
        ;
        private Integer mSize;

        public Integer getSize() {
            return mSize;
        }

        Columns(Integer size) {
            mSize = size;
        }
        /**
         * Each factory wraps this constant's name with a direction; the CI variants also set the
         * case-insensitive flag. These four methods are the only way to get a SortOption, because
         * its constructor is private.
         */
        public SortOption asc() { return new SortOption(this, Direction.ASC, false); }
        public SortOption desc() { return new SortOption(this, Direction.DESC, false); }
        public SortOption ascCI() { return new SortOption(this, Direction.ASC, true); }
        public SortOption descCI() { return new SortOption(this, Direction.DESC, true); }
    }

    /**
     * Ties a sort to a Columns constant, so the finder methods that take SortOption varargs cannot
     * be handed an arbitrary column string.
     */
    public static class SortOption extends AbstractSort {
        private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
            super(col.name(), dir, caseInsensitive);
        }
    }

    /**
     * Run states stored as text in the STATUS column. Two constants override toString with a
     * spaced form, so turning them into text gives "CONFLICT MISSED" and "CHAIN SKIPPED" rather
     * than their constant names. Every other constant keeps its name as its text.
     */
    public enum Status {
        READY
        ,COMPLETED
        ,FAILED
        ,DIED
        ,ABANDONED
        ,RUNNING
        ,OVERLAPPED
        ,CONFLICTED
        ,MISSED
        ,CONFLICT_MISSED {
            @Override
            public String toString() {
                return "CONFLICT MISSED";
            }
        }
        ,CHAIN_SKIPPED {
            @Override
            public String toString() {
                return "CHAIN SKIPPED";
            }
        }
        ;
        public String getDisplayName() {
            return StringUtil.getDisplayName(this);
        }

        /**
         * Reverses the two toString overrides: "CONFLICT MISSED" becomes "CONFLICT_MISSED" and
         * "CHAIN SKIPPED" becomes "CHAIN_SKIPPED" before Enum.valueOf. Any other text must equal a
         * constant name exactly. Unknown text makes valueOf throw IllegalArgumentException, and
         * null makes it throw NullPointerException, which is why transformReadRow checks for null
         * first.
         */
        public static Status valueOfStatus(String val) {
            if ("CONFLICT MISSED".equals(val)) {
                val = "CONFLICT_MISSED";
            }
            if ("CHAIN SKIPPED".equals(val)) {
                val = "CHAIN_SKIPPED";
            }
            return valueOf(val);
        }
    }

    /**
     * Stored as text in SUBMISSION_MODE. No constant overrides toString, so valueOfSubmissionMode
     * is a plain valueOf and throws the same exceptions on unknown or null text.
     */
    public enum SubmissionMode {
        CONFLICTED_RECOVERY
        ,CHAIN_SUBMISSION
        ;
        public String getDisplayName() {
            return StringUtil.getDisplayName(this);
        }

        public static SubmissionMode valueOfSubmissionMode(String val) {
            return valueOf(val);
        }
    }

    /**
     * The four Boolean flags start as false rather than null. A bean built in code therefore
     * already passes the not-null checks for AdHoc, ChainProcessed, FailuresProcessed and
     * Resubmission in validate, unless a caller sets one of them to null.
     */
    private Boolean mAdHoc = false;
    private Long mAutoRetryCount;
    private Long mChainedFromId;
    private Boolean mChainProcessed = false;
    private DateTime mEndTime;
    private Boolean mFailuresProcessed = false;
    private DateTime mHeartbeatTime;
    private Long mJobId;
    private DateTime mPickupTime;
    private Boolean mResubmission = false;
    private Long mResubmittedToId;
    private String mRunningHost;
    private Long mRuntimeOrdinal;
    private DateTime mScheduledTime;
    private JobHistoryBean.Status mStatus;
    private JobHistoryBean.SubmissionMode mSubmissionMode;
    /**
     * Linked beans for the three foreign keys. For each pair, the id setter clears the bean and
     * the bean setter clears the id, so right after either setter runs at most one of the two
     * holds a value. handleParents later fills in the id from the bean's key after persisting it.
     */
    private JobHistoryBean mJobHistoryBeanByChainedFromId;
    private JobBean mJobBeanByJobId;
    private JobHistoryBean mJobHistoryBeanByResubmittedToId;
    /**
     * The column order here fixes the order of RETURN_TYPES and COLUMNS: the primary key comes
     * first, REVISION comes last, and the rest follow Columns order. Adding or moving a column
     * means changing all three in step.
     */
    public static final String SELECT = "select JOB_HISTORY.JOB_HISTORY_ID, JOB_HISTORY.AD_HOC, JOB_HISTORY.AUTO_RETRY_COUNT, JOB_HISTORY.CHAINED_FROM_ID, JOB_HISTORY.CHAIN_PROCESSED, JOB_HISTORY.END_TIME, JOB_HISTORY.FAILURES_PROCESSED, JOB_HISTORY.HEARTBEAT_TIME, JOB_HISTORY.JOB_ID, JOB_HISTORY.PICKUP_TIME, JOB_HISTORY.RESUBMISSION, JOB_HISTORY.RESUBMITTED_TO_ID, JOB_HISTORY.RUNNING_HOST, JOB_HISTORY.RUNTIME_ORDINAL, JOB_HISTORY.SCHEDULED_TIME, JOB_HISTORY.STATUS, JOB_HISTORY.SUBMISSION_MODE, JOB_HISTORY.REVISION ";
    /**
     * Aliases the tokenized table as JOB_HISTORY, so the qualified names in SELECT resolve.
     * readLock passes SELECT and FROM separately to build its lock statement.
     */
    public static final String FROM = " from $px$JOB_HISTORY JOB_HISTORY ";
    public static final String SELECT_SQL = SELECT + FROM;

    @AbstractBean.ColumnMethod
    public Boolean getAdHoc() {
        return mAdHoc;
    }

    @AbstractBean.ColumnMethod
    public Long getAutoRetryCount() {
        return mAutoRetryCount;
    }

    /**
     * Returns the linked bean's current primary key when a bean is linked, otherwise the raw id.
     * For a linked bean that has no key yet, this therefore gives whatever that bean reports, even
     * though mChainedFromId is null. handleParents persists the bean first, so validate and the
     * bind list see its key.
     */
    @AbstractBean.ColumnMethod
    public Long getChainedFromId() {
        if (mJobHistoryBeanByChainedFromId == null) {
            return mChainedFromId;
        }
        return mJobHistoryBeanByChainedFromId.getPrimaryKeyId();
    }

    @AbstractBean.ColumnMethod
    public Boolean getChainProcessed() {
        return mChainProcessed;
    }

    @AbstractBean.ColumnMethod
    public DateTime getEndTime() {
        return mEndTime;
    }

    @AbstractBean.ColumnMethod
    public Boolean getFailuresProcessed() {
        return mFailuresProcessed;
    }

    @AbstractBean.ColumnMethod
    public DateTime getHeartbeatTime() {
        return mHeartbeatTime;
    }

    @AbstractBean.ColumnMethod
    public Long getJobId() {
        // Same resolution as getChainedFromId. validate rejects a null result, so a bean whose
        // only job link is an unsaved JobBean passes validation only after handleParents has
        // stored that job.
        if (mJobBeanByJobId == null) {
            return mJobId;
        }
        return mJobBeanByJobId.getPrimaryKeyId();
    }

    @AbstractBean.ColumnMethod
    public DateTime getPickupTime() {
        return mPickupTime;
    }

    @AbstractBean.ColumnMethod
    public Boolean getResubmission() {
        return mResubmission;
    }

    @AbstractBean.ColumnMethod
    public Long getResubmittedToId() {
        // Prefers the linked bean's key over the raw id, as the other two foreign-key getters do.
        if (mJobHistoryBeanByResubmittedToId == null) {
            return mResubmittedToId;
        }
        return mJobHistoryBeanByResubmittedToId.getPrimaryKeyId();
    }

    @AbstractBean.ColumnMethod
    public String getRunningHost() {
        return mRunningHost;
    }

    @AbstractBean.ColumnMethod
    public Long getRuntimeOrdinal() {
        return mRuntimeOrdinal;
    }

    @AbstractBean.ColumnMethod
    public DateTime getScheduledTime() {
        return mScheduledTime;
    }

    @AbstractBean.ColumnMethod
    public JobHistoryBean.Status getStatus() {
        return mStatus;
    }

    @AbstractBean.ColumnMethod
    public JobHistoryBean.SubmissionMode getSubmissionMode() {
        return mSubmissionMode;
    }

    @AbstractBean.ColumnMethod
    public void setAdHoc(Boolean adHoc) {
        // Each column setter passes the column name, the current value and the incoming value to
        // handleNullAndMemberChange before it assigns. Assigning first would hand that call the
        // new value twice and hide the previous one.
        handleNullAndMemberChange(Columns.AD_HOC.name(), mAdHoc, adHoc, false);
        mAdHoc = adHoc;
    }

    @AbstractBean.ColumnMethod
    public void setAutoRetryCount(Long autoRetryCount) {
        handleNullAndMemberChange(Columns.AUTO_RETRY_COUNT.name(), mAutoRetryCount, autoRetryCount, false);
        mAutoRetryCount = autoRetryCount;
    }

    @AbstractBean.ColumnMethod
    public void setChainedFromId(Long chainedFromId) {
        handleNullAndMemberChange(Columns.CHAINED_FROM_ID.name(), mChainedFromId, chainedFromId, false);
        mChainedFromId = chainedFromId;
        // Dropping the linked bean makes getChainedFromId return this raw id from now on. Without
        // this line, a previously linked bean's key would still win.
        mJobHistoryBeanByChainedFromId = null;
    }

    @AbstractBean.ColumnMethod
    public void setChainProcessed(Boolean chainProcessed) {
        handleNullAndMemberChange(Columns.CHAIN_PROCESSED.name(), mChainProcessed, chainProcessed, false);
        mChainProcessed = chainProcessed;
    }

    @AbstractBean.ColumnMethod
    public void setEndTime(DateTime endTime) {
        handleNullAndMemberChange(Columns.END_TIME.name(), mEndTime, endTime, false);
        mEndTime = endTime;
    }

    @AbstractBean.ColumnMethod
    public void setFailuresProcessed(Boolean failuresProcessed) {
        handleNullAndMemberChange(Columns.FAILURES_PROCESSED.name(), mFailuresProcessed, failuresProcessed, false);
        mFailuresProcessed = failuresProcessed;
    }

    @AbstractBean.ColumnMethod
    public void setHeartbeatTime(DateTime heartbeatTime) {
        handleNullAndMemberChange(Columns.HEARTBEAT_TIME.name(), mHeartbeatTime, heartbeatTime, false);
        mHeartbeatTime = heartbeatTime;
    }

    @AbstractBean.ColumnMethod
    public void setJobId(Long jobId) {
        handleNullAndMemberChange(Columns.JOB_ID.name(), mJobId, jobId, false);
        mJobId = jobId;
        // Unlinks any JobBean so getJobId reports this raw id instead of the old bean's key.
        mJobBeanByJobId = null;
    }

    @AbstractBean.ColumnMethod
    public void setPickupTime(DateTime pickupTime) {
        handleNullAndMemberChange(Columns.PICKUP_TIME.name(), mPickupTime, pickupTime, false);
        mPickupTime = pickupTime;
    }

    @AbstractBean.ColumnMethod
    public void setResubmission(Boolean resubmission) {
        handleNullAndMemberChange(Columns.RESUBMISSION.name(), mResubmission, resubmission, false);
        mResubmission = resubmission;
    }

    @AbstractBean.ColumnMethod
    public void setResubmittedToId(Long resubmittedToId) {
        handleNullAndMemberChange(Columns.RESUBMITTED_TO_ID.name(), mResubmittedToId, resubmittedToId, false);
        mResubmittedToId = resubmittedToId;
        // Unlinks any resubmitted-to bean so that the raw id written here is the one
        // getResubmittedToId returns.
        mJobHistoryBeanByResubmittedToId = null;
    }

    @AbstractBean.ColumnMethod
    public void setRunningHost(String runningHost) {
        handleNullAndMemberChange(Columns.RUNNING_HOST.name(), mRunningHost, runningHost, false);
        mRunningHost = runningHost;
    }

    @AbstractBean.ColumnMethod
    public void setRuntimeOrdinal(Long runtimeOrdinal) {
        handleNullAndMemberChange(Columns.RUNTIME_ORDINAL.name(), mRuntimeOrdinal, runtimeOrdinal, false);
        mRuntimeOrdinal = runtimeOrdinal;
    }

    @AbstractBean.ColumnMethod
    public void setScheduledTime(DateTime scheduledTime) {
        handleNullAndMemberChange(Columns.SCHEDULED_TIME.name(), mScheduledTime, scheduledTime, false);
        mScheduledTime = scheduledTime;
    }

    @AbstractBean.ColumnMethod
    public void setStatus(JobHistoryBean.Status status) {
        handleNullAndMemberChange(Columns.STATUS.name(), mStatus, status, false);
        mStatus = status;
    }

    @AbstractBean.ColumnMethod
    public void setSubmissionMode(JobHistoryBean.SubmissionMode submissionMode) {
        handleNullAndMemberChange(Columns.SUBMISSION_MODE.name(), mSubmissionMode, submissionMode, false);
        mSubmissionMode = submissionMode;
    }

    /**
     * One read type per SELECT column, position for position: JOB_HISTORY_ID first as LONG, STATUS
     * and SUBMISSION_MODE as STRING, and REVISION last as LONG. There are eighteen entries, the
     * same count as COLUMNS and the SELECT list.
     */
    public static final Connection.DBType[] RETURN_TYPES = new Connection.DBType[] {
        Connection.DBType.LONG
        ,Connection.DBType.BOOLEAN
        ,Connection.DBType.LONG
        ,Connection.DBType.LONG
        ,Connection.DBType.BOOLEAN
        ,Connection.DBType.DATETIME
        ,Connection.DBType.BOOLEAN
        ,Connection.DBType.DATETIME
        ,Connection.DBType.LONG
        ,Connection.DBType.DATETIME
        ,Connection.DBType.BOOLEAN
        ,Connection.DBType.LONG
        ,Connection.DBType.STRING
        ,Connection.DBType.LONG
        ,Connection.DBType.DATETIME
        ,Connection.DBType.STRING
        ,Connection.DBType.STRING
        ,Connection.DBType.LONG
    };
    /**
     * Column keys in SELECT order, handed to every ReadStmtDefinition in this class alongside
     * RETURN_TYPES.
     */
    public static final List<String> COLUMNS = Arrays.asList("JOB_HISTORY_ID", "AD_HOC", "AUTO_RETRY_COUNT", "CHAINED_FROM_ID", "CHAIN_PROCESSED", "END_TIME", "FAILURES_PROCESSED", "HEARTBEAT_TIME", "JOB_ID", "PICKUP_TIME", "RESUBMISSION", "RESUBMITTED_TO_ID", "RUNNING_HOST", "RUNTIME_ORDINAL", "SCHEDULED_TIME", "STATUS", "SUBMISSION_MODE", "REVISION");

    /**
     * With only a raw id set, this loads the target row by primary key on each call and returns
     * the fresh bean without storing it. Edits made to that returned bean are therefore not picked
     * up by handleParents. With a linked bean set, it returns that bean; with neither set, it
     * returns null.
     */
    public JobHistoryBean getResubmittedTo() throws Database.DBException {
        if (mJobHistoryBeanByResubmittedToId == null && getResubmittedToId() != null) {
            return getJobHistoryBeanByPrimaryKey(getResubmittedToId());
        }
        return mJobHistoryBeanByResubmittedToId;
    }

    /**
     * Links a bean in place of an id and clears the raw id, so getResubmittedToId reports the
     * bean's key. The change is tracked under the RESUBMITTED_TO_ID column name, with the old and
     * new beans as the values.
     */
    public void setResubmittedTo(JobHistoryBean jobHistoryBean) {
        handleNullAndMemberChange(Columns.RESUBMITTED_TO_ID.name(), mJobHistoryBeanByResubmittedToId, jobHistoryBean, false);
        mJobHistoryBeanByResubmittedToId = jobHistoryBean;
        mResubmittedToId = null;
    }

    /**
     * Works like getResubmittedTo: a query on every call when only the raw id is known, the linked
     * bean when there is one, and null otherwise.
     */
    public JobHistoryBean getChainedFrom() throws Database.DBException {
        if (mJobHistoryBeanByChainedFromId == null && getChainedFromId() != null) {
            return getJobHistoryBeanByPrimaryKey(getChainedFromId());
        }
        return mJobHistoryBeanByChainedFromId;
    }

    /**
     * Tracks the change under CHAINED_FROM_ID with bean values, then clears the raw id so the
     * linked bean's key is the one reported.
     */
    public void setChainedFrom(JobHistoryBean jobHistoryBean) {
        handleNullAndMemberChange(Columns.CHAINED_FROM_ID.name(), mJobHistoryBeanByChainedFromId, jobHistoryBean, false);
        mJobHistoryBeanByChainedFromId = jobHistoryBean;
        mChainedFromId = null;
    }

    private static final ReadStmtDefinition GET_JOB_HISTORY_ROWS_BY_JOB_ID = new ReadStmtDefinition(SELECT_SQL + " where JOB_ID = ?", new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

    public static List<JobHistoryBean> getJobHistoryBeanRowsByJob(JobBean job, SortOption... sort) throws Database.DBException {
        // Binds job.getPrimaryKeyId(), so a null job throws NullPointerException before any query
        // runs. The sort options go to transformReadDef together with the current thread's
        // database.
        return getJobHistoryBeanRows(transformReadDef(GET_JOB_HISTORY_ROWS_BY_JOB_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), job.getPrimaryKeyId());
    }

    /**
     * Returns the linked JobBean if one is set, otherwise loads one through
     * JobBean.getJobBeanByPrimaryKey on each call without caching it. Returns null when neither a
     * bean nor an id is set.
     */
    public JobBean getJob() throws Database.DBException {
        if (mJobBeanByJobId == null && getJobId() != null) {
            return JobBean.getJobBeanByPrimaryKey(getJobId());
        }
        return mJobBeanByJobId;
    }

    /**
     * The job link follows the same bean-replaces-id rule as the two history links, tracked under
     * JOB_ID.
     */
    public void setJob(JobBean jobBean) {
        handleNullAndMemberChange(Columns.JOB_ID.name(), mJobBeanByJobId, jobBean, false);
        mJobBeanByJobId = jobBean;
        mJobId = null;
    }

    /**
     * Child rows are selected by this row's JOB_HISTORY_ID and read with JobHistoryChainBean's own
     * RETURN_TYPES and COLUMNS. The column list in this SQL must therefore stay in that child's
     * order.
     */
    private static final ReadStmtDefinition GET_JOB_HISTORY_CHAIN_CHILDREN_BY_JOB_HISTORY_ID = new ReadStmtDefinition("select JOB_HISTORY_CHAIN.JOB_HISTORY_CHAIN_ID, JOB_HISTORY_CHAIN.CHAIN_DETAIL, JOB_HISTORY_CHAIN.CHAIN_TRIGGER, JOB_HISTORY_CHAIN.JOB_CHAIN_ID, JOB_HISTORY_CHAIN.JOB_HISTORY_ID, JOB_HISTORY_CHAIN.REVISION  from $px$JOB_HISTORY_CHAIN JOB_HISTORY_CHAIN  where JOB_HISTORY_ID = ?", new DBType[] { DBType.LONG }, JobHistoryChainBean.RETURN_TYPES, JobHistoryChainBean.COLUMNS);

    /**
     * Change tracking for chain children: the old list is the snapshot taken before the first
     * edit, and the new list is the working copy. Both stay null until an edit (or toMap with
     * children) and are reset to null by handleChildren after a save. Whenever the new list is
     * non-null the old one is too, because every path runs the old-list manager first.
     */
    private BeanIdentityList<JobHistoryChainBean> mNewJobHistoryChainBeanChildrenByJobHistoryId;
    private List<JobHistoryChainBean> mOldJobHistoryChainBeanChildrenByJobHistoryId;

    /**
     * Once editing has begun, returns a read-only view of the working list, so the result includes
     * unsaved edits. Otherwise it queries the database by this row's key. The view is backed by
     * the working list, so later add or remove calls show through it.
     */
    public List<JobHistoryChainBean> getJobHistoryChainBeanChildrenByJobHistoryId() throws Database.DBException {
        if (mNewJobHistoryChainBeanChildrenByJobHistoryId != null) {
            return Collections.unmodifiableList(mNewJobHistoryChainBeanChildrenByJobHistoryId);
        }
        return JobHistoryChainBean.getJobHistoryChainBeanRows(GET_JOB_HISTORY_CHAIN_CHILDREN_BY_JOB_HISTORY_ID, getPrimaryKeyId());
    }

    /**
     * Takes the snapshot only once. For a bean without a primary key there can be no stored
     * children, so the snapshot is an empty list. Otherwise it is the database rows, because the
     * working list is still null at this point and the getter falls through to the query.
     */
    private void manageOldJobHistoryChainBeanChildrenByJobHistoryId() throws Database.DBException {
        // populate old so we can diff changes later.
        if (getPrimaryKeyId() == null && mOldJobHistoryChainBeanChildrenByJobHistoryId == null) {
            mOldJobHistoryChainBeanChildrenByJobHistoryId = new ArrayList<>();
        } else if (mOldJobHistoryChainBeanChildrenByJobHistoryId == null) {
            mOldJobHistoryChainBeanChildrenByJobHistoryId = getJobHistoryChainBeanChildrenByJobHistoryId();
        }
    }

    private void manageNewJobHistoryChainBeanChildrenByJobHistoryId() throws Database.DBException {
        // Creates the working list only once: empty for a bean without a key, otherwise a copy of
        // the currently stored children, so that add and remove act on the stored set.
        if (getPrimaryKeyId() == null && mNewJobHistoryChainBeanChildrenByJobHistoryId == null) {
            mNewJobHistoryChainBeanChildrenByJobHistoryId = new BeanIdentityList<>();
        } else if (mNewJobHistoryChainBeanChildrenByJobHistoryId == null) {
            mNewJobHistoryChainBeanChildrenByJobHistoryId = new BeanIdentityList<>(getJobHistoryChainBeanChildrenByJobHistoryId());
        }
    }

    public void setJobHistoryChainBeanChildrenByJobHistoryId(List<JobHistoryChainBean> list) throws Database.DBException {
        // The snapshot must be taken before the working list is replaced; otherwise the getter
        // inside the manager would return the replacement, and the later diff could not tell which
        // stored children to drop.
        manageOldJobHistoryChainBeanChildrenByJobHistoryId();
        // A null argument becomes an empty list, so set(null) behaves like clear. The argument is
        // copied, so later changes to the caller's list do not reach this bean.
        mNewJobHistoryChainBeanChildrenByJobHistoryId = list == null ? new BeanIdentityList<>() : new BeanIdentityList<>(list);
        mIsBeanChanged = true;
    }

    public void clearJobHistoryChainBeanChildrenByJobHistoryId() throws Database.DBException {
        // Snapshots the stored children and then empties the working list, so the next save sees
        // every stored chain child as removed.
        manageOldJobHistoryChainBeanChildrenByJobHistoryId();
        mNewJobHistoryChainBeanChildrenByJobHistoryId = new BeanIdentityList<>();
        mIsBeanChanged = true;
    }

    /**
     * Both managers run first, so the added bean joins a copy of the stored children instead of
     * replacing them. mIsBeanChanged makes the bean count as changed even when no column value
     * moved.
     */
    public void addJobHistoryChainBeanChildByJobHistoryId(JobHistoryChainBean obj) throws Database.DBException {
        manageOldJobHistoryChainBeanChildrenByJobHistoryId();
        manageNewJobHistoryChainBeanChildrenByJobHistoryId();
        mNewJobHistoryChainBeanChildrenByJobHistoryId.add(obj);
        mIsBeanChanged = true;
    }

    /**
     * Throws DBException when the working list's remove reports the object absent. Because the
     * flag is set after that check, a failed removal does not mark the bean changed.
     */
    public void removeJobHistoryChainBeanChildByJobHistoryId(JobHistoryChainBean obj) throws Database.DBException {
        manageOldJobHistoryChainBeanChildrenByJobHistoryId();
        manageNewJobHistoryChainBeanChildrenByJobHistoryId();
        if (!mNewJobHistoryChainBeanChildrenByJobHistoryId.remove(obj)) {
            throw new Database.DBException(JobHistoryChainBean.class.getSimpleName() + " with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
        }
        mIsBeanChanged = true;
    }

    /**
     * Result children follow the same snapshot-and-working-list scheme as the chain children,
     * keyed by JOB_HISTORY_ID in JOB_HISTORY_RESULT.
     */
    private static final ReadStmtDefinition GET_JOB_HISTORY_RESULT_CHILDREN_BY_JOB_HISTORY_ID = new ReadStmtDefinition("select JOB_HISTORY_RESULT.JOB_HISTORY_RESULT_ID, JOB_HISTORY_RESULT.JOB_HISTORY_ID, JOB_HISTORY_RESULT.NAME, JOB_HISTORY_RESULT.VALUE, JOB_HISTORY_RESULT.VALUE_TYPE, JOB_HISTORY_RESULT.REVISION  from $px$JOB_HISTORY_RESULT JOB_HISTORY_RESULT  where JOB_HISTORY_ID = ?", new DBType[] { DBType.LONG }, JobHistoryResultBean.RETURN_TYPES, JobHistoryResultBean.COLUMNS);

    private BeanIdentityList<JobHistoryResultBean> mNewJobHistoryResultBeanChildrenByJobHistoryId;
    private List<JobHistoryResultBean> mOldJobHistoryResultBeanChildrenByJobHistoryId;

    /**
     * Shows unsaved result edits when a working list exists; otherwise it reads the stored rows.
     */
    public List<JobHistoryResultBean> getJobHistoryResultBeanChildrenByJobHistoryId() throws Database.DBException {
        if (mNewJobHistoryResultBeanChildrenByJobHistoryId != null) {
            return Collections.unmodifiableList(mNewJobHistoryResultBeanChildrenByJobHistoryId);
        }
        return JobHistoryResultBean.getJobHistoryResultBeanRows(GET_JOB_HISTORY_RESULT_CHILDREN_BY_JOB_HISTORY_ID, getPrimaryKeyId());
    }

    /**
     * Fills the result snapshot once, empty for an unsaved parent and from the database otherwise.
     */
    private void manageOldJobHistoryResultBeanChildrenByJobHistoryId() throws Database.DBException {
        // populate old so we can diff changes later.
        if (getPrimaryKeyId() == null && mOldJobHistoryResultBeanChildrenByJobHistoryId == null) {
            mOldJobHistoryResultBeanChildrenByJobHistoryId = new ArrayList<>();
        } else if (mOldJobHistoryResultBeanChildrenByJobHistoryId == null) {
            mOldJobHistoryResultBeanChildrenByJobHistoryId = getJobHistoryResultBeanChildrenByJobHistoryId();
        }
    }

    private void manageNewJobHistoryResultBeanChildrenByJobHistoryId() throws Database.DBException {
        if (getPrimaryKeyId() == null && mNewJobHistoryResultBeanChildrenByJobHistoryId == null) {
            mNewJobHistoryResultBeanChildrenByJobHistoryId = new BeanIdentityList<>();
        } else if (mNewJobHistoryResultBeanChildrenByJobHistoryId == null) {
            mNewJobHistoryResultBeanChildrenByJobHistoryId = new BeanIdentityList<>(getJobHistoryResultBeanChildrenByJobHistoryId());
        }
    }

    public void setJobHistoryResultBeanChildrenByJobHistoryId(List<JobHistoryResultBean> list) throws Database.DBException {
        manageOldJobHistoryResultBeanChildrenByJobHistoryId();
        // A null list clears all result children, and any other list is copied.
        mNewJobHistoryResultBeanChildrenByJobHistoryId = list == null ? new BeanIdentityList<>() : new BeanIdentityList<>(list);
        mIsBeanChanged = true;
    }

    public void clearJobHistoryResultBeanChildrenByJobHistoryId() throws Database.DBException {
        manageOldJobHistoryResultBeanChildrenByJobHistoryId();
        mNewJobHistoryResultBeanChildrenByJobHistoryId = new BeanIdentityList<>();
        mIsBeanChanged = true;
    }

    public void addJobHistoryResultBeanChildByJobHistoryId(JobHistoryResultBean obj) throws Database.DBException {
        manageOldJobHistoryResultBeanChildrenByJobHistoryId();
        manageNewJobHistoryResultBeanChildrenByJobHistoryId();
        mNewJobHistoryResultBeanChildrenByJobHistoryId.add(obj);
        mIsBeanChanged = true;
    }

    public void removeJobHistoryResultBeanChildByJobHistoryId(JobHistoryResultBean obj) throws Database.DBException {
        manageOldJobHistoryResultBeanChildrenByJobHistoryId();
        manageNewJobHistoryResultBeanChildrenByJobHistoryId();
        // A result bean missing from the working list aborts with DBException and leaves the
        // change flag untouched.
        if (!mNewJobHistoryResultBeanChildrenByJobHistoryId.remove(obj)) {
            throw new Database.DBException(JobHistoryResultBean.class.getSimpleName() + " with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
        }
        mIsBeanChanged = true;
    }

    /**
     * Error children use the same tracking, read from JOB_HISTORY_ERROR with JobHistoryErrorBean's
     * column order.
     */
    private static final ReadStmtDefinition GET_JOB_HISTORY_ERROR_CHILDREN_BY_JOB_HISTORY_ID = new ReadStmtDefinition("select JOB_HISTORY_ERROR.JOB_HISTORY_ERROR_ID, JOB_HISTORY_ERROR.ERROR, JOB_HISTORY_ERROR.EXCEPTION_CLASS, JOB_HISTORY_ERROR.EXCEPTION_MESSAGE, JOB_HISTORY_ERROR.JOB_HISTORY_ID, JOB_HISTORY_ERROR.REVISION  from $px$JOB_HISTORY_ERROR JOB_HISTORY_ERROR  where JOB_HISTORY_ID = ?", new DBType[] { DBType.LONG }, JobHistoryErrorBean.RETURN_TYPES, JobHistoryErrorBean.COLUMNS);

    private BeanIdentityList<JobHistoryErrorBean> mNewJobHistoryErrorBeanChildrenByJobHistoryId;
    private List<JobHistoryErrorBean> mOldJobHistoryErrorBeanChildrenByJobHistoryId;

    /**
     * Returns the unsaved working list as a read-only view when present; otherwise it runs the
     * error query.
     */
    public List<JobHistoryErrorBean> getJobHistoryErrorBeanChildrenByJobHistoryId() throws Database.DBException {
        if (mNewJobHistoryErrorBeanChildrenByJobHistoryId != null) {
            return Collections.unmodifiableList(mNewJobHistoryErrorBeanChildrenByJobHistoryId);
        }
        return JobHistoryErrorBean.getJobHistoryErrorBeanRows(GET_JOB_HISTORY_ERROR_CHILDREN_BY_JOB_HISTORY_ID, getPrimaryKeyId());
    }

    private void manageOldJobHistoryErrorBeanChildrenByJobHistoryId() throws Database.DBException {
        // populate old so we can diff changes later.
        if (getPrimaryKeyId() == null && mOldJobHistoryErrorBeanChildrenByJobHistoryId == null) {
            mOldJobHistoryErrorBeanChildrenByJobHistoryId = new ArrayList<>();
        } else if (mOldJobHistoryErrorBeanChildrenByJobHistoryId == null) {
            mOldJobHistoryErrorBeanChildrenByJobHistoryId = getJobHistoryErrorBeanChildrenByJobHistoryId();
        }
    }

    private void manageNewJobHistoryErrorBeanChildrenByJobHistoryId() throws Database.DBException {
        if (getPrimaryKeyId() == null && mNewJobHistoryErrorBeanChildrenByJobHistoryId == null) {
            mNewJobHistoryErrorBeanChildrenByJobHistoryId = new BeanIdentityList<>();
        } else if (mNewJobHistoryErrorBeanChildrenByJobHistoryId == null) {
            mNewJobHistoryErrorBeanChildrenByJobHistoryId = new BeanIdentityList<>(getJobHistoryErrorBeanChildrenByJobHistoryId());
        }
    }

    public void setJobHistoryErrorBeanChildrenByJobHistoryId(List<JobHistoryErrorBean> list) throws Database.DBException {
        manageOldJobHistoryErrorBeanChildrenByJobHistoryId();
        // Replaces the error children wholesale; the snapshot taken just before lets
        // handleChildren delete stored errors that are no longer listed.
        mNewJobHistoryErrorBeanChildrenByJobHistoryId = list == null ? new BeanIdentityList<>() : new BeanIdentityList<>(list);
        mIsBeanChanged = true;
    }

    public void clearJobHistoryErrorBeanChildrenByJobHistoryId() throws Database.DBException {
        manageOldJobHistoryErrorBeanChildrenByJobHistoryId();
        mNewJobHistoryErrorBeanChildrenByJobHistoryId = new BeanIdentityList<>();
        mIsBeanChanged = true;
    }

    public void addJobHistoryErrorBeanChildByJobHistoryId(JobHistoryErrorBean obj) throws Database.DBException {
        manageOldJobHistoryErrorBeanChildrenByJobHistoryId();
        manageNewJobHistoryErrorBeanChildrenByJobHistoryId();
        mNewJobHistoryErrorBeanChildrenByJobHistoryId.add(obj);
        mIsBeanChanged = true;
    }

    public void removeJobHistoryErrorBeanChildByJobHistoryId(JobHistoryErrorBean obj) throws Database.DBException {
        manageOldJobHistoryErrorBeanChildrenByJobHistoryId();
        manageNewJobHistoryErrorBeanChildrenByJobHistoryId();
        // An error bean that is not in the working list raises DBException instead of being
        // ignored.
        if (!mNewJobHistoryErrorBeanChildrenByJobHistoryId.remove(obj)) {
            throw new Database.DBException(JobHistoryErrorBean.class.getSimpleName() + " with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
        }
        mIsBeanChanged = true;
    }

    /**
     * Interrupt children use the same tracking, read from JOB_HISTORY_INTERRUPT with
     * JobHistoryInterruptBean's column order.
     */
    private static final ReadStmtDefinition GET_JOB_HISTORY_INTERRUPT_CHILDREN_BY_JOB_HISTORY_ID = new ReadStmtDefinition("select JOB_HISTORY_INTERRUPT.JOB_HISTORY_INTERRUPT_ID, JOB_HISTORY_INTERRUPT.INTERRUPT_TIME, JOB_HISTORY_INTERRUPT.JOB_HISTORY_ID, JOB_HISTORY_INTERRUPT.REQUESTER, JOB_HISTORY_INTERRUPT.REQUEST_TIME, JOB_HISTORY_INTERRUPT.REVISION  from $px$JOB_HISTORY_INTERRUPT JOB_HISTORY_INTERRUPT  where JOB_HISTORY_ID = ?", new DBType[] { DBType.LONG }, JobHistoryInterruptBean.RETURN_TYPES, JobHistoryInterruptBean.COLUMNS);

    private BeanIdentityList<JobHistoryInterruptBean> mNewJobHistoryInterruptBeanChildrenByJobHistoryId;
    private List<JobHistoryInterruptBean> mOldJobHistoryInterruptBeanChildrenByJobHistoryId;

    public List<JobHistoryInterruptBean> getJobHistoryInterruptBeanChildrenByJobHistoryId() throws Database.DBException {
        if (mNewJobHistoryInterruptBeanChildrenByJobHistoryId != null) {
            return Collections.unmodifiableList(mNewJobHistoryInterruptBeanChildrenByJobHistoryId);
        }
        return JobHistoryInterruptBean.getJobHistoryInterruptBeanRows(GET_JOB_HISTORY_INTERRUPT_CHILDREN_BY_JOB_HISTORY_ID, getPrimaryKeyId());
    }

    /**
     * Fills the interrupt snapshot once, empty for an unsaved parent and from the database
     * otherwise.
     */
    private void manageOldJobHistoryInterruptBeanChildrenByJobHistoryId() throws Database.DBException {
        // populate old so we can diff changes later.
        if (getPrimaryKeyId() == null && mOldJobHistoryInterruptBeanChildrenByJobHistoryId == null) {
            mOldJobHistoryInterruptBeanChildrenByJobHistoryId = new ArrayList<>();
        } else if (mOldJobHistoryInterruptBeanChildrenByJobHistoryId == null) {
            mOldJobHistoryInterruptBeanChildrenByJobHistoryId = getJobHistoryInterruptBeanChildrenByJobHistoryId();
        }
    }

    private void manageNewJobHistoryInterruptBeanChildrenByJobHistoryId() throws Database.DBException {
        if (getPrimaryKeyId() == null && mNewJobHistoryInterruptBeanChildrenByJobHistoryId == null) {
            mNewJobHistoryInterruptBeanChildrenByJobHistoryId = new BeanIdentityList<>();
        } else if (mNewJobHistoryInterruptBeanChildrenByJobHistoryId == null) {
            mNewJobHistoryInterruptBeanChildrenByJobHistoryId = new BeanIdentityList<>(getJobHistoryInterruptBeanChildrenByJobHistoryId());
        }
    }

    public void setJobHistoryInterruptBeanChildrenByJobHistoryId(List<JobHistoryInterruptBean> list) throws Database.DBException {
        manageOldJobHistoryInterruptBeanChildrenByJobHistoryId();
        // Replaces the interrupt children wholesale, with null treated as an empty list.
        mNewJobHistoryInterruptBeanChildrenByJobHistoryId = list == null ? new BeanIdentityList<>() : new BeanIdentityList<>(list);
        mIsBeanChanged = true;
    }

    public void clearJobHistoryInterruptBeanChildrenByJobHistoryId() throws Database.DBException {
        manageOldJobHistoryInterruptBeanChildrenByJobHistoryId();
        mNewJobHistoryInterruptBeanChildrenByJobHistoryId = new BeanIdentityList<>();
        mIsBeanChanged = true;
    }

    public void addJobHistoryInterruptBeanChildByJobHistoryId(JobHistoryInterruptBean obj) throws Database.DBException {
        manageOldJobHistoryInterruptBeanChildrenByJobHistoryId();
        manageNewJobHistoryInterruptBeanChildrenByJobHistoryId();
        mNewJobHistoryInterruptBeanChildrenByJobHistoryId.add(obj);
        mIsBeanChanged = true;
    }

    public void removeJobHistoryInterruptBeanChildByJobHistoryId(JobHistoryInterruptBean obj) throws Database.DBException {
        manageOldJobHistoryInterruptBeanChildrenByJobHistoryId();
        manageNewJobHistoryInterruptBeanChildrenByJobHistoryId();
        // An interrupt bean that is not in the working list raises DBException, and the flag stays
        // as it was.
        if (!mNewJobHistoryInterruptBeanChildrenByJobHistoryId.remove(obj)) {
            throw new Database.DBException(JobHistoryInterruptBean.class.getSimpleName() + " with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
        }
        mIsBeanChanged = true;
    }

    /**
     * Seventeen binds, with JOB_HISTORY_ID first and the other columns in Columns order.
     * getBindVariables yields this order only when the key was null on entry. REVISION is not an
     * insert column; persistInsert passes a null Revision alongside.
     */
    private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(
            RAW_TABLE_NAME
            ,"insert into " + TOKENIZED_TABLE_NAME + "(JOB_HISTORY_ID, AD_HOC, AUTO_RETRY_COUNT, CHAINED_FROM_ID, CHAIN_PROCESSED, END_TIME, FAILURES_PROCESSED, HEARTBEAT_TIME, JOB_ID, PICKUP_TIME, RESUBMISSION, RESUBMITTED_TO_ID, RUNNING_HOST, RUNTIME_ORDINAL, SCHEDULED_TIME, STATUS, SUBMISSION_MODE) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            ,new DBType[] {
                DBType.LONG
                ,DBType.BOOLEAN
                ,DBType.LONG
                ,DBType.LONG
                ,DBType.BOOLEAN
                ,DBType.DATETIME
                ,DBType.BOOLEAN
                ,DBType.DATETIME
                ,DBType.LONG
                ,DBType.DATETIME
                ,DBType.BOOLEAN
                ,DBType.LONG
                ,DBType.STRING
                ,DBType.LONG
                ,DBType.DATETIME
                ,DBType.STRING
                ,DBType.STRING
            }
    );
    /**
     * Sixteen SET binds followed by the key in the WHERE clause, so the key is the last bind.
     * getBindVariables yields this order when the key is already set. The revision from
     * getRevision goes to executeOptimisticDML separately from these binds.
     */
    private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(
            RAW_TABLE_NAME
            ,"update " + TOKENIZED_TABLE_NAME + " set AD_HOC = ?, AUTO_RETRY_COUNT = ?, CHAINED_FROM_ID = ?, CHAIN_PROCESSED = ?, END_TIME = ?, FAILURES_PROCESSED = ?, HEARTBEAT_TIME = ?, JOB_ID = ?, PICKUP_TIME = ?, RESUBMISSION = ?, RESUBMITTED_TO_ID = ?, RUNNING_HOST = ?, RUNTIME_ORDINAL = ?, SCHEDULED_TIME = ?, STATUS = ?, SUBMISSION_MODE = ? where JOB_HISTORY_ID = ?"
            ,new DBType[] {
                DBType.BOOLEAN
                ,DBType.LONG
                ,DBType.LONG
                ,DBType.BOOLEAN
                ,DBType.DATETIME
                ,DBType.BOOLEAN
                ,DBType.DATETIME
                ,DBType.LONG
                ,DBType.DATETIME
                ,DBType.BOOLEAN
                ,DBType.LONG
                ,DBType.STRING
                ,DBType.LONG
                ,DBType.DATETIME
                ,DBType.STRING
                ,DBType.STRING
                ,DBType.LONG
            }
    );
    /**
     * A single key bind; persistDelete passes the current revision alongside it.
     */
    private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(
            RAW_TABLE_NAME
            ,"delete from " + TOKENIZED_TABLE_NAME + " where JOB_HISTORY_ID = ?"
            ,new DBType[] { DBType.LONG }
    );

    /**
     * The order matters. Parents are stored first, so the foreign-key getters return real keys to
     * validate and the bind list. The statement runs next, and on insert getBindVariables assigns
     * this row's key. Children are written last, so setJobHistoryId receives that key. A
     * validation failure throws before any SQL for this row runs, although changed parents have
     * already been persisted.
     */
    private StatementDefinition.Revision persist(StatementDefinition.OptimisticStmtDefinition def, StatementDefinition.Revision rev) throws Database.DBException {
        handleParents();
        validate();
        Revision retVal = ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
        handleChildren();
        return retVal;
    }

    @Override
    protected StatementDefinition.Revision persistInsert() throws Database.DBException {
        // A null Revision, since a row being inserted has none yet.
        return persist(INSERT_DEF, null);
    }

    @Override
    protected StatementDefinition.Revision persistUpdate() throws  Database.DBException {
        // Passes the revision held from the last read, which executeOptimisticDML uses with
        // UPDATE_DEF.
        return persist(UPDATE_DEF, getRevision());
    }

    @Override
    protected void persistDelete(boolean cascadeDelete) throws Database.DBException {
        // With cascade on, each child kind is deleted before this row, in the order result, error,
        // interrupt, chain, so no child row still points at JOB_HISTORY_ID when the parent goes.
        // If a working list exists, the getter returns that list, and its beans are the ones
        // deleted.
        if (cascadeDelete) {
            List<JobHistoryResultBean> jobHistoryResultBeanByJobHistoryIdChildren = getJobHistoryResultBeanChildrenByJobHistoryId();
            for (JobHistoryResultBean child : jobHistoryResultBeanByJobHistoryIdChildren) {
                child.delete(cascadeDelete);
            }
        }
        if (cascadeDelete) {
            List<JobHistoryErrorBean> jobHistoryErrorBeanByJobHistoryIdChildren = getJobHistoryErrorBeanChildrenByJobHistoryId();
            for (JobHistoryErrorBean child : jobHistoryErrorBeanByJobHistoryIdChildren) {
                child.delete(cascadeDelete);
            }
        }
        if (cascadeDelete) {
            List<JobHistoryInterruptBean> jobHistoryInterruptBeanByJobHistoryIdChildren = getJobHistoryInterruptBeanChildrenByJobHistoryId();
            for (JobHistoryInterruptBean child : jobHistoryInterruptBeanByJobHistoryIdChildren) {
                child.delete(cascadeDelete);
            }
        }
        if (cascadeDelete) {
            List<JobHistoryChainBean> jobHistoryChainBeanByJobHistoryIdChildren = getJobHistoryChainBeanChildrenByJobHistoryId();
            for (JobHistoryChainBean child : jobHistoryChainBeanByJobHistoryIdChildren) {
                child.delete(cascadeDelete);
            }
        }
        // Deletes this row by key, guarded by the held revision. With cascade off, any children
        // are left to the database to handle.
        ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
    }
    
    /**
     * Built on first use, because the lock SQL comes from the calling thread's database, and then
     * shared by all instances for as long as the class is loaded.
     */
    private static ReadStmtDefinition sReadLockDef;
    /**
     * Locks the underlying row in the database by primary key and revision.
     * @throws Database.DBException
     */
    public void readLock() throws Database.DBException {
        if (sReadLockDef == null) {
            sReadLockDef = new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where " + Columns.JOB_HISTORY_ID.name() + " = ? and REVISION = ?"), DBType.LONG, DBType.LONG);
        }
        // Binds the key and the numeric revision. A row updated since this bean was read carries a
        // different REVISION and so matches nothing, as does a deleted row.
        List<JobHistoryBean> jobRows = JobHistoryBean.getJobHistoryBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
        // An empty result becomes NoRowsAffectedException, whose message holds the lock statement
        // with both binds substituted in.
        if (jobRows.isEmpty()) {
            throw new Database.NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
        }
    }
    
    /**
     * Has no WHERE clause and no bind types, so it reads the whole table.
     */
    private static final ReadStmtDefinition GET_JOB_HISTORY = new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

    public static List<JobHistoryBean> getAllJobHistoryBeanRows(SortOption... sort) throws Database.DBException {
        // The sort options are applied through transformReadDef; with no arguments the varargs
        // array is simply empty.
        return getJobHistoryBeanRows(transformReadDef(GET_JOB_HISTORY, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
    }

    /**
     * Runs the query through the thread's context, takes all rows as a disconnected list, and maps
     * each with transformReadRow in result order. A query with no rows gives an empty list, never
     * null.
     */
    public static List<JobHistoryBean> getJobHistoryBeanRows(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws Database.DBException {
        List<JobHistoryBean> retVal = new ArrayList<>();
        List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
        for (Connection.Row row : rows) {
            retVal.add(transformReadRow(row));
        }
        return retVal;
    }

    public static JobHistoryBean getSingleJobHistoryBean(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws Database.DBException {
        // Leaves the one-row lookup, including what happens with zero or several rows, to
        // getSingleRow, and only maps the row it returns.
        Connection.Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
        return transformReadRow(row);
    }

    /**
     * Builds the bean through the ordinary setters, which record every column as a change. The
     * trackers are wiped at the end so that a freshly loaded bean counts as unchanged. Linked
     * beans stay null; only raw ids are filled in.
     */
    public static final JobHistoryBean transformReadRow(Connection.Row row) {
        JobHistoryBean jobHistoryBean = new JobHistoryBean();
        jobHistoryBean.setPrimaryKeyId(row.getLong(Columns.JOB_HISTORY_ID.name()));
        jobHistoryBean.setAdHoc(row.getBoolean(Columns.AD_HOC.name()));
        jobHistoryBean.setAutoRetryCount(row.getLong(Columns.AUTO_RETRY_COUNT.name()));
        jobHistoryBean.setChainedFromId(row.getLong(Columns.CHAINED_FROM_ID.name()));
        jobHistoryBean.setChainProcessed(row.getBoolean(Columns.CHAIN_PROCESSED.name()));
        jobHistoryBean.setEndTime(row.getDateTime(Columns.END_TIME.name()));
        jobHistoryBean.setFailuresProcessed(row.getBoolean(Columns.FAILURES_PROCESSED.name()));
        jobHistoryBean.setHeartbeatTime(row.getDateTime(Columns.HEARTBEAT_TIME.name()));
        jobHistoryBean.setJobId(row.getLong(Columns.JOB_ID.name()));
        jobHistoryBean.setPickupTime(row.getDateTime(Columns.PICKUP_TIME.name()));
        jobHistoryBean.setResubmission(row.getBoolean(Columns.RESUBMISSION.name()));
        jobHistoryBean.setResubmittedToId(row.getLong(Columns.RESUBMITTED_TO_ID.name()));
        jobHistoryBean.setRunningHost(row.getString(Columns.RUNNING_HOST.name()));
        jobHistoryBean.setRuntimeOrdinal(row.getLong(Columns.RUNTIME_ORDINAL.name()));
        jobHistoryBean.setScheduledTime(row.getDateTime(Columns.SCHEDULED_TIME.name()));
        // The null check comes first because valueOfStatus would throw on null. A stored text that
        // matches no constant and neither spaced form throws IllegalArgumentException here.
        jobHistoryBean.setStatus(row.getString(Columns.STATUS.name()) == null ? null : JobHistoryBean.Status.valueOfStatus(row.getString(Columns.STATUS.name())));
        jobHistoryBean.setSubmissionMode(row.getString(Columns.SUBMISSION_MODE.name()) == null ? null : JobHistoryBean.SubmissionMode.valueOfSubmissionMode(row.getString(Columns.SUBMISSION_MODE.name())));
        // The revision is tagged with RAW_TABLE_NAME and the REVISION column, which is read by its
        // literal name because Columns has no constant for it.
        jobHistoryBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
        // Clears the audit items, old values and explicit-null markers the setters above produced,
        // and resets the change flag. Without this, saving an untouched loaded bean would look
        // like a full edit.
        jobHistoryBean.mAuditItems.clear();
        jobHistoryBean.mOldVals.clear();
        jobHistoryBean.mExplicitNullFields.clear();
        jobHistoryBean.mIsBeanChanged = false;
        return jobHistoryBean;
    }

    /**
     * Looks up one run by job, scheduled time and runtime ordinal; the trailing space in the SQL
     * is harmless.
     */
    private static final ReadStmtDefinition GET_JOB_HISTORY_BY_JOB_ID_AND_SCHEDULED_TIME_AND_RUNTIME_ORDINAL = new ReadStmtDefinition(SELECT_SQL + " where JOB_ID = ? and SCHEDULED_TIME = ? and RUNTIME_ORDINAL = ? ", new DBType[] { DBType.LONG, DBType.DATETIME, DBType.LONG }, RETURN_TYPES, COLUMNS);

    public static JobHistoryBean getJobHistoryBeanByJobIdAndScheduledTimeAndRuntimeOrdinal(Long jobId, DateTime scheduledTime, Long runtimeOrdinal) throws Database.DBException {
        // Maps whatever row getSingleRow returns, as getSingleJobHistoryBean does, but with this
        // fixed statement.
        return JobHistoryBean.transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_HISTORY_BY_JOB_ID_AND_SCHEDULED_TIME_AND_RUNTIME_ORDINAL, jobId, scheduledTime, runtimeOrdinal));
    }

    private static final ReadStmtDefinition GET_JOB_HISTORY_BY_PK = new ReadStmtDefinition(SELECT_SQL + " where " + Columns.JOB_HISTORY_ID.name() + " = ?", new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

    public static JobHistoryBean getJobHistoryBeanByPrimaryKey(Long primaryKeyId) throws Database.DBException {
        // A primary-key lookup; every lazy parent getter in this class goes through it.
        return transformReadRow(ThreadContext.get().getSingleRow(GET_JOB_HISTORY_BY_PK, primaryKeyId));
    }

    public static JobHistoryBean getJobHistoryBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws Database.DBException {
        // Loads by key first and then calls verifyRevision on the loaded bean with the revision
        // the caller holds.
        JobHistoryBean jobHistoryBean = getJobHistoryBeanByPrimaryKey(primaryKeyId);
        jobHistoryBean.verifyRevision(revision);
        return jobHistoryBean;
    }

    /**
     * Finds the rows whose CHAINED_FROM_ID equals the bound value, which are the runs chained from
     * a given history row.
     */
    private static final ReadStmtDefinition GET_JOB_HISTORY_BY_CHAINED_FROM_ID = new ReadStmtDefinition(SELECT_SQL + " where " + Columns.CHAINED_FROM_ID.name() + " = ? ", new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

    public static List<JobHistoryBean> getJobHistoryBeanRowsByChainedFromId(Long chainedFromId, SortOption... sort) throws Database.DBException {
        return getJobHistoryBeanRows(transformReadDef(GET_JOB_HISTORY_BY_CHAINED_FROM_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), chainedFromId);
    }

    /**
     * Filters on the CHAIN_PROCESSED flag, bound as BOOLEAN.
     */
    private static final ReadStmtDefinition GET_JOB_HISTORY_BY_CHAIN_PROCESSED = new ReadStmtDefinition(SELECT_SQL + " where " + Columns.CHAIN_PROCESSED.name() + " = ? ", new DBType[] { DBType.BOOLEAN }, RETURN_TYPES, COLUMNS);

    public static List<JobHistoryBean> getJobHistoryBeanRowsByChainProcessed(Boolean chainProcessed, SortOption... sort) throws Database.DBException {
        return getJobHistoryBeanRows(transformReadDef(GET_JOB_HISTORY_BY_CHAIN_PROCESSED, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), chainProcessed);
    }

    /**
     * Filters on the FAILURES_PROCESSED flag, bound as BOOLEAN.
     */
    private static final ReadStmtDefinition GET_JOB_HISTORY_BY_FAILURES_PROCESSED = new ReadStmtDefinition(SELECT_SQL + " where " + Columns.FAILURES_PROCESSED.name() + " = ? ", new DBType[] { DBType.BOOLEAN }, RETURN_TYPES, COLUMNS);

    public static List<JobHistoryBean> getJobHistoryBeanRowsByFailuresProcessed(Boolean failuresProcessed, SortOption... sort) throws Database.DBException {
        return getJobHistoryBeanRows(transformReadDef(GET_JOB_HISTORY_BY_FAILURES_PROCESSED, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), failuresProcessed);
    }

    /**
     * The same filter as GET_JOB_HISTORY_ROWS_BY_JOB_ID, but it takes a raw job id instead of a
     * JobBean.
     */
    private static final ReadStmtDefinition GET_JOB_HISTORY_BY_JOB_ID = new ReadStmtDefinition(SELECT_SQL + " where JOB_ID = ? ", new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

    public static List<JobHistoryBean> getJobHistoryBeanRowsByJobId(Long jobId, SortOption... sort) throws Database.DBException {
        return getJobHistoryBeanRows(transformReadDef(GET_JOB_HISTORY_BY_JOB_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), jobId);
    }

    /**
     * Finds the rows whose RESUBMITTED_TO_ID equals the bound value.
     */
    private static final ReadStmtDefinition GET_JOB_HISTORY_BY_RESUBMITTED_TO_ID = new ReadStmtDefinition(SELECT_SQL + " where " + Columns.RESUBMITTED_TO_ID.name() + " = ? ", new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

    public static List<JobHistoryBean> getJobHistoryBeanRowsByResubmittedToId(Long resubmittedToId, SortOption... sort) throws Database.DBException {
        return getJobHistoryBeanRows(transformReadDef(GET_JOB_HISTORY_BY_RESUBMITTED_TO_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), resubmittedToId);
    }

    /**
     * Matches RUNNING_HOST exactly, bound as STRING.
     */
    private static final ReadStmtDefinition GET_JOB_HISTORY_BY_RUNNING_HOST = new ReadStmtDefinition(SELECT_SQL + " where " + Columns.RUNNING_HOST.name() + " = ? ", new DBType[] { DBType.STRING }, RETURN_TYPES, COLUMNS);

    public static List<JobHistoryBean> getJobHistoryBeanRowsByRunningHost(String runningHost, SortOption... sort) throws Database.DBException {
        return getJobHistoryBeanRows(transformReadDef(GET_JOB_HISTORY_BY_RUNNING_HOST, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), runningHost);
    }

    /**
     * Matches SCHEDULED_TIME exactly, bound as DATETIME.
     */
    private static final ReadStmtDefinition GET_JOB_HISTORY_BY_SCHEDULED_TIME = new ReadStmtDefinition(SELECT_SQL + " where " + Columns.SCHEDULED_TIME.name() + " = ? ", new DBType[] { DBType.DATETIME }, RETURN_TYPES, COLUMNS);

    public static List<JobHistoryBean> getJobHistoryBeanRowsByScheduledTime(DateTime scheduledTime, SortOption... sort) throws Database.DBException {
        return getJobHistoryBeanRows(transformReadDef(GET_JOB_HISTORY_BY_SCHEDULED_TIME, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), scheduledTime);
    }

    /**
     * Filters on the STATUS text column with a single STRING bind.
     */
    private static final ReadStmtDefinition GET_JOB_HISTORY_BY_STATUS = new ReadStmtDefinition(SELECT_SQL + " where " + Columns.STATUS.name() + " = ? ", new DBType[] { DBType.STRING }, RETURN_TYPES, COLUMNS);

    public static List<JobHistoryBean> getJobHistoryBeanRowsByStatus(JobHistoryBean.Status status, SortOption... sort) throws Database.DBException {
        return getJobHistoryBeanRows(transformReadDef(GET_JOB_HISTORY_BY_STATUS, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), status);
    }
    
    /**
     * Only linked parents that report a change are persisted, and each one's key is then copied
     * into the raw id. Example: after setJob(newJob) on an unsaved job, mJobId is null and
     * getJobId returns null; once newJob.persist() has run, mJobId takes newJob's key, so validate
     * and the bind list see it. Unchanged linked parents are not saved again.
     */
    protected void handleParents() throws Database.DBException {
        if (mJobHistoryBeanByChainedFromId != null && mJobHistoryBeanByChainedFromId.isBeanChanged()) {
            mJobHistoryBeanByChainedFromId.persist();
            mChainedFromId = mJobHistoryBeanByChainedFromId.getPrimaryKeyId();
        }
        if (mJobHistoryBeanByResubmittedToId != null && mJobHistoryBeanByResubmittedToId.isBeanChanged()) {
            mJobHistoryBeanByResubmittedToId.persist();
            mResubmittedToId = mJobHistoryBeanByResubmittedToId.getPrimaryKeyId();
        }
        if (mJobBeanByJobId != null && mJobBeanByJobId.isBeanChanged()) {
            mJobBeanByJobId.persist();
            mJobId = mJobBeanByJobId.getPrimaryKeyId();
        }
    }
    
    /**
     * For each child kind, deleteOldChildrenReturnChildrenToPersist compares the snapshot with the
     * working list. Each bean it returns gets this row's key as its JOB_HISTORY_ID and is
     * persisted. Both lists are then reset to null, so later reads come from the database again.
     */
    protected void handleChildren() throws Database.DBException {
        List<JobHistoryResultBean> persistableJobHistoryResultBeanChildrenByJobHistoryId  = deleteOldChildrenReturnChildrenToPersist(mOldJobHistoryResultBeanChildrenByJobHistoryId, mNewJobHistoryResultBeanChildrenByJobHistoryId);
        for (JobHistoryResultBean bean : persistableJobHistoryResultBeanChildrenByJobHistoryId) {
            bean.setJobHistoryId(getPrimaryKeyId());
            bean.persist();
        }
        mOldJobHistoryResultBeanChildrenByJobHistoryId = null;
        mNewJobHistoryResultBeanChildrenByJobHistoryId = null;
        List<JobHistoryErrorBean> persistableJobHistoryErrorBeanChildrenByJobHistoryId  = deleteOldChildrenReturnChildrenToPersist(mOldJobHistoryErrorBeanChildrenByJobHistoryId, mNewJobHistoryErrorBeanChildrenByJobHistoryId);
        for (JobHistoryErrorBean bean : persistableJobHistoryErrorBeanChildrenByJobHistoryId) {
            bean.setJobHistoryId(getPrimaryKeyId());
            bean.persist();
        }
        mOldJobHistoryErrorBeanChildrenByJobHistoryId = null;
        mNewJobHistoryErrorBeanChildrenByJobHistoryId = null;
        List<JobHistoryInterruptBean> persistableJobHistoryInterruptBeanChildrenByJobHistoryId  = deleteOldChildrenReturnChildrenToPersist(mOldJobHistoryInterruptBeanChildrenByJobHistoryId, mNewJobHistoryInterruptBeanChildrenByJobHistoryId);
        for (JobHistoryInterruptBean bean : persistableJobHistoryInterruptBeanChildrenByJobHistoryId) {
            bean.setJobHistoryId(getPrimaryKeyId());
            bean.persist();
        }
        mOldJobHistoryInterruptBeanChildrenByJobHistoryId = null;
        mNewJobHistoryInterruptBeanChildrenByJobHistoryId = null;
        List<JobHistoryChainBean> persistableJobHistoryChainBeanChildrenByJobHistoryId  = deleteOldChildrenReturnChildrenToPersist(mOldJobHistoryChainBeanChildrenByJobHistoryId, mNewJobHistoryChainBeanChildrenByJobHistoryId);
        for (JobHistoryChainBean bean : persistableJobHistoryChainBeanChildrenByJobHistoryId) {
            bean.setJobHistoryId(getPrimaryKeyId());
            bean.persist();
        }
        mOldJobHistoryChainBeanChildrenByJobHistoryId = null;
        mNewJobHistoryChainBeanChildrenByJobHistoryId = null;
    }

    /**
     * Collects every failure instead of stopping at the first, then throws one CollectionException
     * listing them all. Not-null rules cover AdHoc, ChainProcessed, FailuresProcessed, JobId,
     * Resubmission, RuntimeOrdinal, ScheduledTime and Status.
     */
    @Override
    public void validate() throws Database.CollectionException {
        List<Exception> exceptions = new ArrayList<>();
        // AdHoc
        if (getAdHoc() == null) {
            exceptions.add(new Database.DBException("AdHoc does not allow nulls."));
        }
        // AutoRetryCount
        if (getAutoRetryCount() != null) {
            // The limit counts the characters of the decimal text, including a minus sign. For
            // example, 12345678901 has 11 characters and fails, while -123456789 has 10 and
            // passes.
            if (getAutoRetryCount().toString().length() > 10) {
                exceptions.add(new Database.DBException("Length of " + getAutoRetryCount().toString().length() + " on AutoRetryCount is greater than the allowed scale of 10."));
            }
        }
        // ChainedFromId
        if (getChainedFromId() != null) {
            if (getChainedFromId().toString().length() > 10) {
                exceptions.add(new Database.DBException("Length of " + getChainedFromId().toString().length() + " on ChainedFromId is greater than the allowed scale of 10."));
            }
        }
        // ChainProcessed
        if (getChainProcessed() == null) {
            exceptions.add(new Database.DBException("ChainProcessed does not allow nulls."));
        }
        // FailuresProcessed
        if (getFailuresProcessed() == null) {
            exceptions.add(new Database.DBException("FailuresProcessed does not allow nulls."));
        }
        // JobId
        if (getJobId() == null) {
            exceptions.add(new Database.DBException("JobId does not allow nulls."));
        }
        if (getJobId() != null) {
            if (getJobId().toString().length() > 10) {
                exceptions.add(new Database.DBException("Length of " + getJobId().toString().length() + " on JobId is greater than the allowed scale of 10."));
            }
        }
        // Resubmission
        if (getResubmission() == null) {
            exceptions.add(new Database.DBException("Resubmission does not allow nulls."));
        }
        // ResubmittedToId
        if (getResubmittedToId() != null) {
            if (getResubmittedToId().toString().length() > 10) {
                exceptions.add(new Database.DBException("Length of " + getResubmittedToId().toString().length() + " on ResubmittedToId is greater than the allowed scale of 10."));
            }
        }
        // RunningHost
        if (getRunningHost() != null) {
            // Counts Java chars in the string, compared against the 255 limit that Columns
            // declares for RUNNING_HOST.
            if (getRunningHost().length() > 255) {
                exceptions.add(new Database.DBException("Length of " + getRunningHost().length() + " on RunningHost is greater than the allowed length of 255."));
            }
        }
        // RuntimeOrdinal
        if (getRuntimeOrdinal() == null) {
            exceptions.add(new Database.DBException("RuntimeOrdinal does not allow nulls."));
        }
        if (getRuntimeOrdinal() != null) {
            if (getRuntimeOrdinal().toString().length() > 10) {
                exceptions.add(new Database.DBException("Length of " + getRuntimeOrdinal().toString().length() + " on RuntimeOrdinal is greater than the allowed scale of 10."));
            }
        }
        // ScheduledTime
        if (getScheduledTime() == null) {
            exceptions.add(new Database.DBException("ScheduledTime does not allow nulls."));
        }
        // Status
        if (getStatus() == null) {
            exceptions.add(new Database.DBException("Status does not allow nulls."));
        }

        // Throws only when at least one check failed; the message names the raw table.
        if (!exceptions.isEmpty()) {
            throw new Database.CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
        }
    }

    private Object[] getBindVariables() throws Database.DBException {
        // The sixteen column values come in UPDATE_DEF's SET order, with foreign keys read through
        // the getters so that linked beans contribute their keys. Status and SubmissionMode are
        // passed as the enum values.
        List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] { getAdHoc(), getAutoRetryCount(), getChainedFromId(), getChainProcessed(), getEndTime(), getFailuresProcessed(), getHeartbeatTime(), getJobId(), getPickupTime(), getResubmission(), getResubmittedToId(), getRunningHost(), getRuntimeOrdinal(), getScheduledTime(), getStatus(), getSubmissionMode() });
        if (getPrimaryKeyId() == null) {
            // Side effect: a bean without a key takes the next JOB_HISTORY sequence value here,
            // before the insert runs. That key is placed first to match INSERT_DEF.
            setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence("JOB_HISTORY"));
            bindVariables.add(0, getPrimaryKeyId());
        } else {
        // A bean that already has a key gets it appended last, matching the WHERE bind in
        // UPDATE_DEF.
        bindVariables.add(getPrimaryKeyId());
        }
        return bindVariables.toArray();
    }

    /**
     * Compares the key and all sixteen column values through the getters, so foreign keys compare
     * by their resolved ids. Revision, linked-bean identity and children are not compared.
     */
    @Override
    protected boolean memberEquals(JobHistoryBean jobHistoryBean) {
        return LangUtil.objsEquals(getPrimaryKeyId(), jobHistoryBean.getPrimaryKeyId())
                && LangUtil.objsEquals(getAdHoc(), jobHistoryBean.getAdHoc())
                && LangUtil.objsEquals(getAutoRetryCount(), jobHistoryBean.getAutoRetryCount())
                && LangUtil.objsEquals(getChainedFromId(), jobHistoryBean.getChainedFromId())
                && LangUtil.objsEquals(getChainProcessed(), jobHistoryBean.getChainProcessed())
                && LangUtil.objsEquals(getEndTime(), jobHistoryBean.getEndTime())
                && LangUtil.objsEquals(getFailuresProcessed(), jobHistoryBean.getFailuresProcessed())
                && LangUtil.objsEquals(getHeartbeatTime(), jobHistoryBean.getHeartbeatTime())
                && LangUtil.objsEquals(getJobId(), jobHistoryBean.getJobId())
                && LangUtil.objsEquals(getPickupTime(), jobHistoryBean.getPickupTime())
                && LangUtil.objsEquals(getResubmission(), jobHistoryBean.getResubmission())
                && LangUtil.objsEquals(getResubmittedToId(), jobHistoryBean.getResubmittedToId())
                && LangUtil.objsEquals(getRunningHost(), jobHistoryBean.getRunningHost())
                && LangUtil.objsEquals(getRuntimeOrdinal(), jobHistoryBean.getRuntimeOrdinal())
                && LangUtil.objsEquals(getScheduledTime(), jobHistoryBean.getScheduledTime())
                && LangUtil.objsEquals(getStatus(), jobHistoryBean.getStatus())
                && LangUtil.objsEquals(getSubmissionMode(), jobHistoryBean.getSubmissionMode());
    }
    
    @Override
    public Map<String, Object> toMap(boolean includeChildren) throws Database.DBException {
        // A LinkedHashMap keeps the keys in insertion order: type marker, key, revision, then the
        // columns in Columns order.
        Map<String, Object> retVal = new LinkedHashMap<>();
        retVal.put("com.renvilia.bean.type", "com.renvilia.ops.JobHistoryBean");
        retVal.put("JobHistoryBean.PrimaryKeyId", this.getPrimaryKeyId());
        retVal.put("JobHistoryBean.Revision", this.getRevision());
        retVal.put("JobHistoryBean.AdHoc", this.getAdHoc());
        retVal.put("JobHistoryBean.AutoRetryCount", this.getAutoRetryCount());
        retVal.put("JobHistoryBean.ChainedFromId", this.getChainedFromId());
        retVal.put("JobHistoryBean.ChainProcessed", this.getChainProcessed());
        retVal.put("JobHistoryBean.EndTime", this.getEndTime());
        retVal.put("JobHistoryBean.FailuresProcessed", this.getFailuresProcessed());
        retVal.put("JobHistoryBean.HeartbeatTime", this.getHeartbeatTime());
        retVal.put("JobHistoryBean.JobId", this.getJobId());
        retVal.put("JobHistoryBean.PickupTime", this.getPickupTime());
        retVal.put("JobHistoryBean.Resubmission", this.getResubmission());
        retVal.put("JobHistoryBean.ResubmittedToId", this.getResubmittedToId());
        retVal.put("JobHistoryBean.RunningHost", this.getRunningHost());
        retVal.put("JobHistoryBean.RuntimeOrdinal", this.getRuntimeOrdinal());
        retVal.put("JobHistoryBean.ScheduledTime", this.getScheduledTime());
        retVal.put("JobHistoryBean.Status", this.getStatus());
        retVal.put("JobHistoryBean.SubmissionMode", this.getSubmissionMode());
        // Both managers run before each child list is read, so the map shows stored children
        // merged with any pending edits. A side effect is that every child kind gets a snapshot
        // and a working list, which the next save then processes.
        if (includeChildren) {
            manageOldJobHistoryResultBeanChildrenByJobHistoryId();
            manageNewJobHistoryResultBeanChildrenByJobHistoryId();
            childMapHelper("JobHistoryBean.JobHistoryResultBean", retVal, this.getJobHistoryResultBeanChildrenByJobHistoryId(), "JobHistoryId");
            manageOldJobHistoryErrorBeanChildrenByJobHistoryId();
            manageNewJobHistoryErrorBeanChildrenByJobHistoryId();
            childMapHelper("JobHistoryBean.JobHistoryErrorBean", retVal, this.getJobHistoryErrorBeanChildrenByJobHistoryId(), "JobHistoryId");
            manageOldJobHistoryInterruptBeanChildrenByJobHistoryId();
            manageNewJobHistoryInterruptBeanChildrenByJobHistoryId();
            childMapHelper("JobHistoryBean.JobHistoryInterruptBean", retVal, this.getJobHistoryInterruptBeanChildrenByJobHistoryId(), "JobHistoryId");
            manageOldJobHistoryChainBeanChildrenByJobHistoryId();
            manageNewJobHistoryChainBeanChildrenByJobHistoryId();
            childMapHelper("JobHistoryBean.JobHistoryChainBean", retVal, this.getJobHistoryChainBeanChildrenByJobHistoryId(), "JobHistoryId");
        }
        return retVal;
    }
}
