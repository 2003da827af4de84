/*
 * Maps rows of the JOB_SUBSCRIPTION_MODE table to beans and back, with read queries,
 * revision-checked insert, update and delete, a link to one parent job subscription and an
 * editable list of condition children. Every read runs a statement through ThreadContext and turns
 * each row into a bean with transformReadRow, which clears the change tracking its own setter
 * calls recorded. Writes enter through persistInsert or persistUpdate into persist, which saves a
 * changed parent first, validates, runs the DML with bind variables (drawing a new key for unsaved
 * rows) and then saves the children. Child edits keep an old snapshot and a new pending list side
 * by side until handleChildren consumes and resets both.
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
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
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

@AbstractBean.TableName("JOB_SUBSCRIPTION_MODE")
public class JobSubscriptionModeBean extends AbstractBean<JobSubscriptionModeBean>
{
    public static final String RAW_TABLE_NAME = "JOB_SUBSCRIPTION_MODE";
    /**
     * The tokenized name goes into SQL text, while the raw name is what is passed to
     * transformReadDef, the sequence lookup, Revision and the validation message.
     */
    public static final String TOKENIZED_TABLE_NAME = "$px$JOB_SUBSCRIPTION_MODE";
    /**
     * Sizes are used as maximum digit counts; STATUS has no size, and validate checks the length
     * of JOB_SUBSCRIPTION_ID only.
     */
    public enum Columns
    {
        JOB_SUBSCRIPTION_ID( 10 ),
        JOB_SUBSCRIPTION_MODE_ID( 10 ),
        STATUS( null ),
        ;
        private Integer mSize;
        public Integer getSize(){ return mSize; }
        Columns( Integer size ){ this.mSize = size; }
        public SortOption asc(){ return new SortOption( this, Direction.ASC, false ); }
        public SortOption desc(){ return new SortOption( this, Direction.DESC, false ); }
        /**
         * The CI variants pass true for the third SortOption argument; the plain ones pass false.
         */
        public SortOption ascCI(){ return new SortOption( this, Direction.ASC, true ); }
        public SortOption descCI(){ return new SortOption( this, Direction.DESC, true ); }
    }
    /**
     * The constructor is private, so sort options can only be obtained from a Columns constant,
     * which passes its enum name as the column name.
     */
    public static class SortOption extends AbstractSort
    {
        private SortOption( Columns col, Direction dir, boolean ci )
        {
            super( col.name(), dir, ci);
        }
    }
    public static enum Status
    {
        CONDITIONAL, RECOVERY, COMPLETED, FAILED, DIED;
        public String getDisplayName(){ return StringUtil.getDisplayName( this ); }
        /**
         * Delegates to Enum.valueOf, so a stored string that matches no constant throws
         * IllegalArgumentException; transformReadRow only guards against null.
         */
        public static Status valueOfStatus( String val ){ return valueOf( val ); }
    };
    private Long mJobSubscriptionId;
    private Status mStatus;
    @ColumnMethod
    public Long getJobSubscriptionId() { return mJobSubscriptionBeanByJobSubscriptionId == null ? mJobSubscriptionId : mJobSubscriptionBeanByJobSubscriptionId.getPrimaryKeyId(); }
    @ColumnMethod
    public Status getStatus() { return mStatus; }
    @ColumnMethod
    public void setJobSubscriptionId( Long jobSubscriptionId ) { handleNullAndMemberChange( "JOB_SUBSCRIPTION_ID", this.mJobSubscriptionId, jobSubscriptionId, false ); this.mJobSubscriptionId = jobSubscriptionId; this.mJobSubscriptionBeanByJobSubscriptionId = null; }
    @ColumnMethod
    public void setStatus( Status status ) { handleNullAndMemberChange( "STATUS", this.mStatus, status, false ); this.mStatus = status; }
    /**
     * Types are listed in the same order as COLUMNS and SELECT: mode id, subscription id, status,
     * revision, which differs from the Columns enum order.
     */
    public static final com.renvilia.jdk.db.Connection.DBType [] RETURN_TYPES = new com.renvilia.jdk.db.Connection.DBType [] { Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.LONG };
    public static final List<String> COLUMNS = Arrays.asList( new String[] { "JOB_SUBSCRIPTION_MODE_ID", "JOB_SUBSCRIPTION_ID", "STATUS", "REVISION" } );
    public static final String SELECT = "select JOB_SUBSCRIPTION_MODE.JOB_SUBSCRIPTION_MODE_ID, JOB_SUBSCRIPTION_MODE.JOB_SUBSCRIPTION_ID, JOB_SUBSCRIPTION_MODE.STATUS, JOB_SUBSCRIPTION_MODE.REVISION ";
    public static final String FROM = " from " + TOKENIZED_TABLE_NAME + " JOB_SUBSCRIPTION_MODE ";
    public static final String SELECT_SQL = SELECT + FROM;
    private static final ReadStmtDefinition GET_JOB_SUBSCRIPTION_MODE_ROWS_BY_JOB_SUBSCRIPTION_ID = new StatementDefinition.ReadStmtDefinition( SELECT_SQL + " where JOB_SUBSCRIPTION_ID = ?",  new com.renvilia.jdk.db.Connection.DBType [] { Connection.DBType.LONG  } , RETURN_TYPES, COLUMNS );
    /**
     * Binds the parent's primary key, so passing a null bean throws NullPointerException before
     * any query runs; any sort options are applied by transformReadDef.
     */
    public static List<JobSubscriptionModeBean> getJobSubscriptionModeBeanRowsByJobSubscription( JobSubscriptionBean jobSubscriptionBean, SortOption ... sort) throws DBException { return getJobSubscriptionModeBeanRows( transformReadDef( GET_JOB_SUBSCRIPTION_MODE_ROWS_BY_JOB_SUBSCRIPTION_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort ), jobSubscriptionBean.getPrimaryKeyId() );}
    private JobSubscriptionBean mJobSubscriptionBeanByJobSubscriptionId;
    /**
     * When only the raw id is set, the parent is fetched by key and returned without being stored,
     * so each such call runs a fresh query.
     */
    public JobSubscriptionBean getJobSubscription() throws DBException 
    {
        if ( mJobSubscriptionBeanByJobSubscriptionId == null && getJobSubscriptionId() != null )
        {
            return JobSubscriptionBean.getJobSubscriptionBeanByPrimaryKey( getJobSubscriptionId() );
        }
        return mJobSubscriptionBeanByJobSubscriptionId;
    }
    public void setJobSubscription( JobSubscriptionBean jobSubscriptionBean )
    {
        handleNullAndMemberChange( "JOB_SUBSCRIPTION_ID", this.mJobSubscriptionBeanByJobSubscriptionId, jobSubscriptionBean, false );
        this.mJobSubscriptionBeanByJobSubscriptionId = jobSubscriptionBean;
        this.mJobSubscriptionId = null;
    }
    /**
     * Selects the condition rows whose JOB_SUBSCRIPTION_MODE_ID equals this bean's key, using the
     * condition bean's own return types and columns.
     */
    private static final ReadStmtDefinition GET_JOB_SUB_MODE_CONDITION_CHILDREN_BY_JOB_SUBSCRIPTION_MODE_ID = new StatementDefinition.ReadStmtDefinition( "select JOB_SUB_MODE_CONDITION.JOB_SUB_MODE_CONDITION_ID, JOB_SUB_MODE_CONDITION.CONTEXT_KEY, JOB_SUB_MODE_CONDITION.JOB_SUBSCRIPTION_MODE_ID, JOB_SUB_MODE_CONDITION.OPERATOR, JOB_SUB_MODE_CONDITION.VALUE, JOB_SUB_MODE_CONDITION.REVISION  from $px$JOB_SUB_MODE_CONDITION JOB_SUB_MODE_CONDITION  where JOB_SUBSCRIPTION_MODE_ID = ?",  new com.renvilia.jdk.db.Connection.DBType [] { Connection.DBType.LONG  } , JobSubModeConditionBean.RETURN_TYPES, JobSubModeConditionBean.COLUMNS );
    /** Returns the pending JobSubModeConditionBean children if the list was modified, otherwise reads them from the database. */
    public List<JobSubModeConditionBean> getJobSubModeConditionBeanChildrenByJobSubscriptionModeId() throws DBException
    {
        // Once any child edit has created the pending list, callers see those unsaved edits
        // instead of database rows, wrapped so they cannot modify it directly.
        if ( mNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId != null )
        {
            return Collections.unmodifiableList( mNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId );
        }
        return JobSubModeConditionBean.getJobSubModeConditionBeanRows( GET_JOB_SUB_MODE_CONDITION_CHILDREN_BY_JOB_SUBSCRIPTION_MODE_ID, getPrimaryKeyId() );
    }
    /**
     * Takes the before-edit snapshot only once per save cycle: an empty list for an unsaved bean,
     * otherwise the current children. Callers invoke it before touching the pending list, so the
     * snapshot still comes from the database.
     */
    private void manageOldJobSubModeConditionBeanChildrenByJobSubscriptionModeId() throws DBException
    {
        if ( getPrimaryKeyId() == null && mOldJobSubModeConditionBeanChildrenByJobSubscriptionModeId == null )
        {
            mOldJobSubModeConditionBeanChildrenByJobSubscriptionModeId = new ArrayList<JobSubModeConditionBean>();
        }
        else if ( mOldJobSubModeConditionBeanChildrenByJobSubscriptionModeId == null )
        {
            mOldJobSubModeConditionBeanChildrenByJobSubscriptionModeId = getJobSubModeConditionBeanChildrenByJobSubscriptionModeId();
        }
    }
    /**
     * Seeds the pending list with the current children, so a single add or remove applies to the
     * whole existing set rather than to an empty list.
     */
    private void manageNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId() throws DBException
    {
        if ( getPrimaryKeyId() == null && mNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId == null )
        {
            mNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId = new BeanIdentityList<JobSubModeConditionBean>();
        }
        else if ( mNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId == null )
        {
            mNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId = new BeanIdentityList<JobSubModeConditionBean>( getJobSubModeConditionBeanChildrenByJobSubscriptionModeId() );
        }
    }
    /**
     * Unlike add and remove, this skips seeding from the database because the whole list is
     * replaced; a null argument gives an empty pending list, the same result as clear.
     */
    public void setJobSubModeConditionBeanChildrenByJobSubscriptionModeId( List<JobSubModeConditionBean> jobSubModeConditionBeanList ) throws DBException
    {
        manageOldJobSubModeConditionBeanChildrenByJobSubscriptionModeId();
        this.mNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId = jobSubModeConditionBeanList == null ? new BeanIdentityList<JobSubModeConditionBean>() : new BeanIdentityList<JobSubModeConditionBean>( jobSubModeConditionBeanList );
        mIsBeanChanged = true;
    }
    public void clearJobSubModeConditionBeanChildrenByJobSubscriptionModeId() throws DBException
    {
        manageOldJobSubModeConditionBeanChildrenByJobSubscriptionModeId();
        this.mNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId = new BeanIdentityList<JobSubModeConditionBean>();
        mIsBeanChanged = true;
    }
    /**
     * Example: with two saved children, the first add snapshots both into the old list, copies
     * both into the pending list and appends the new one, giving three to save.
     */
    public void addJobSubModeConditionBeanChildByJobSubscriptionModeId( JobSubModeConditionBean jobSubModeConditionBean ) throws DBException
    {
        manageOldJobSubModeConditionBeanChildrenByJobSubscriptionModeId();
        manageNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId();
        mNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId.add( jobSubModeConditionBean );
        mIsBeanChanged = true;
    }
    public void removeJobSubModeConditionBeanChildByJobSubscriptionModeId( JobSubModeConditionBean jobSubModeConditionBean ) throws DBException
    {
        manageOldJobSubModeConditionBeanChildrenByJobSubscriptionModeId();
        manageNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId();
        // An unmatched remove throws DBException and leaves the change flag untouched.
        if ( mNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId.remove( jobSubModeConditionBean ) )
        {
            mIsBeanChanged = true;
        }
        else
        {
            throw new Database.DBException( "JobSubModeConditionBean with an id of " +  getPrimaryKeyId() + " could not be found as a child to remove." );
        }
    }
    /**
     * Pending children after edits; null means no edit since the last save or load.
     */
    private BeanIdentityList<JobSubModeConditionBean> mNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId;
    /**
     * Children as they stood before the first edit of this cycle, for comparison at save time.
     */
    private List<JobSubModeConditionBean> mOldJobSubModeConditionBeanChildrenByJobSubscriptionModeId;
    /**
     * Insert binds the key first and update binds it last; getBindVariables builds its array in
     * exactly these two orders.
     */
    private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition( RAW_TABLE_NAME, "insert into " + TOKENIZED_TABLE_NAME + "(JOB_SUBSCRIPTION_MODE_ID, JOB_SUBSCRIPTION_ID, STATUS) values (?, ?, ?)", new com.renvilia.jdk.db.Connection.DBType [] { Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.STRING } );
    private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition( RAW_TABLE_NAME, "update " + TOKENIZED_TABLE_NAME + " set JOB_SUBSCRIPTION_ID = ?, STATUS = ? where JOB_SUBSCRIPTION_MODE_ID = ?", new com.renvilia.jdk.db.Connection.DBType [] { Connection.DBType.LONG, Connection.DBType.STRING, Connection.DBType.LONG } );
    private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition( RAW_TABLE_NAME, "delete from " + TOKENIZED_TABLE_NAME + " where JOB_SUBSCRIPTION_MODE_ID = ?", new com.renvilia.jdk.db.Connection.DBType [] { Connection.DBType.LONG } );
    /**
     * Order matters: the parent is saved first so its key is available for JOB_SUBSCRIPTION_ID,
     * validation runs before any SQL, and children are saved only after the DML so this bean's key
     * exists for their foreign key.
     */
    private Revision persist( OptimisticStmtDefinition def, Revision rev ) throws DBException
    {
        handleParents();
        validate();
        Revision retval = ThreadContext.get().executeOptimisticDML( def, rev, getBindVariables() );
        
        handleChildren();
        return retval;
    }
    /**
     * An insert passes no revision, while an update passes the bean's current revision for the
     * optimistic check.
     */
    @Override protected Revision persistInsert() throws DBException { return persist( INSERT_DEF, null ); }
    @Override protected Revision persistUpdate() throws DBException { return persist( UPDATE_DEF, getRevision() ); }
    /**
     * With cascade, children are deleted before this row so no condition row is left pointing at a
     * removed mode; if the pending list exists, those pending children are the ones deleted.
     */
    @Override protected void persistDelete( boolean cascadeDelete ) throws DBException
    {
        if ( cascadeDelete )
        {
            List<JobSubModeConditionBean> jobSubModeConditionBeanByJobSubscriptionModeIdChildren = getJobSubModeConditionBeanChildrenByJobSubscriptionModeId();
            for ( JobSubModeConditionBean child : jobSubModeConditionBeanByJobSubscriptionModeIdChildren )
            {
                child.delete( cascadeDelete );
            }
        }
        ThreadContext.get().executeOptimisticDML( DELETE_DEF, getRevision(), getPrimaryKeyId() );
    }
    /**
     * Built lazily on first use from the database's own row-lock SQL and then kept for the class.
     */
    private static ReadStmtDefinition sReadLockDef;
    public void readLock() throws DBException
    {
        if ( sReadLockDef == null ) sReadLockDef = new com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition ( ThreadContext.get().getDatabase().getRowLockSQL( SELECT, FROM, "where JOB_SUBSCRIPTION_MODE_ID = ? and REVISION = ?" ), Connection.DBType.LONG, Connection.DBType.LONG );
        // Selects by both key and revision, so no row comes back if another writer changed the
        // revision or deleted the row.
        List<JobSubscriptionModeBean> jobRows = JobSubscriptionModeBean.getJobSubscriptionModeBeanRows( sReadLockDef, getPrimaryKeyId(), getRevision().getRevision() );
        // The exception message carries the SQL with its bind values substituted, to show which
        // key and revision failed.
        if ( jobRows.isEmpty() ) throw new Database.NoRowsAffectedException( "Could not lock row by pk and revision " + ThreadContext.get().substituteSql( sReadLockDef, getPrimaryKeyId(), getRevision().getRevision() ) );
    }
    /**
     * No bind types, since the statement has no where clause and returns every row.
     */
    private static final ReadStmtDefinition GET_JOB_SUBSCRIPTION_MODE = new ReadStmtDefinition( SELECT_SQL, null, RETURN_TYPES, COLUMNS );
    public static List<JobSubscriptionModeBean> getAllJobSubscriptionModeBeanRows( SortOption ... sort) throws DBException { return getJobSubscriptionModeBeanRows( transformReadDef( GET_JOB_SUBSCRIPTION_MODE, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort ) );}
    /**
     * Rows are fetched disconnected and each is converted by transformReadRow; an empty result
     * gives an empty list, never null.
     */
    public static List<JobSubscriptionModeBean> getJobSubscriptionModeBeanRows( ReadStmtDefinition stmt, Object ... bindVars ) throws DBException
    {
        List<JobSubscriptionModeBean> retval = new ArrayList<JobSubscriptionModeBean>();
        List<Row> rows = ThreadContext.get().executeQueryDisconnected( stmt, bindVars );
        for ( Row row : rows ) retval.add( transformReadRow( row ) );
        return retval;
    }
    /**
     * Uses ThreadContext.getSingleRow, so how zero or several matches are handled depends on that
     * call rather than on this method.
     */
    public static JobSubscriptionModeBean getSingleJobSubscriptionModeBean( ReadStmtDefinition stmt, Object ... bindVars ) throws DBException
    {
        Row row = ThreadContext.get().getSingleRow( stmt, bindVars );
        return transformReadRow( row );
    }
    /**
     * The setters used here record changes like user edits, so the clears below are needed for a
     * freshly read bean to count as unchanged and not be rewritten on save.
     */
    public static final JobSubscriptionModeBean transformReadRow( Row row )
    {
        JobSubscriptionModeBean jobSubscriptionModeBean = new JobSubscriptionModeBean();
        jobSubscriptionModeBean.setPrimaryKeyId( row.getLong( "JOB_SUBSCRIPTION_MODE_ID" ) );
        jobSubscriptionModeBean.setJobSubscriptionId( row.getLong( "JOB_SUBSCRIPTION_ID" ) );
        // A null STATUS column stays null on the bean; a non-null one must match a Status constant
        // exactly.
        jobSubscriptionModeBean.setStatus( row.getString( "STATUS" ) == null ? null : Status.valueOfStatus( row.getString( "STATUS" ) ) );
        jobSubscriptionModeBean.setRevision( new Revision( RAW_TABLE_NAME, row.getLong( "REVISION" ) ) );
        //reset the change tracking recorded by the setter calls above
        jobSubscriptionModeBean.mAuditItems.clear();
        jobSubscriptionModeBean.mOldVals.clear();
        jobSubscriptionModeBean.mExplicitNullFields.clear();
        jobSubscriptionModeBean.mIsBeanChanged = false;
        return jobSubscriptionModeBean;
    }
    private static final ReadStmtDefinition GET_JOB_SUBSCRIPTION_MODE_BY_PK = new ReadStmtDefinition( SELECT_SQL + " where JOB_SUBSCRIPTION_MODE_ID = ?", new com.renvilia.jdk.db.Connection.DBType [] { Connection.DBType.LONG }, RETURN_TYPES, COLUMNS );
    public static JobSubscriptionModeBean getJobSubscriptionModeBeanByPrimaryKey( Long primaryKeyId ) throws DBException { return transformReadRow( ThreadContext.get().getSingleRow( GET_JOB_SUBSCRIPTION_MODE_BY_PK, primaryKeyId ) ); }
    /**
     * Fetches by key and then verifyRevision compares the stored revision with the one supplied.
     */
    public static JobSubscriptionModeBean getJobSubscriptionModeBeanByPrimaryKeyAndRevision( Long primaryKeyId, Revision revision ) throws DBException { JobSubscriptionModeBean jobSubscriptionModeBean = getJobSubscriptionModeBeanByPrimaryKey( primaryKeyId ); jobSubscriptionModeBean.verifyRevision( revision ); return jobSubscriptionModeBean; }
    private static final ReadStmtDefinition GET_JOB_SUBSCRIPTION_MODE_BY_JOB_SUBSCRIPTION_ID = new ReadStmtDefinition( SELECT_SQL + " where JOB_SUBSCRIPTION_ID = ? ", new com.renvilia.jdk.db.Connection.DBType [] { Connection.DBType.LONG }, RETURN_TYPES, COLUMNS );
    public static List<JobSubscriptionModeBean> getJobSubscriptionModeBeanRowsByJobSubscriptionId(Long jobSubscriptionId, SortOption ... sort) throws DBException { return getJobSubscriptionModeBeanRows( transformReadDef( GET_JOB_SUBSCRIPTION_MODE_BY_JOB_SUBSCRIPTION_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort ), jobSubscriptionId);}
    /**
     * An unchanged parent is not saved again. After a save its new key is copied into the raw id,
     * but the parent reference stays, so getJobSubscriptionId still reads through the bean.
     */
    protected void handleParents() throws DBException
    {
        if ( mJobSubscriptionBeanByJobSubscriptionId != null && mJobSubscriptionBeanByJobSubscriptionId.isBeanChanged() )
        {
            mJobSubscriptionBeanByJobSubscriptionId.persist();
            mJobSubscriptionId = mJobSubscriptionBeanByJobSubscriptionId.getPrimaryKeyId();
        }
    }
    protected void handleChildren() throws DBException
    {
        // When no child was edited in this cycle, both lists passed here are null.
        List<JobSubModeConditionBean> persistableJobSubModeConditionBeanChildrenByJobSubscriptionModeId = deleteOldChildrenReturnChildrenToPersist( mOldJobSubModeConditionBeanChildrenByJobSubscriptionModeId, mNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId );
        for ( JobSubModeConditionBean bean : persistableJobSubModeConditionBeanChildrenByJobSubscriptionModeId )
        {
            // Each child to save first gets this bean's key, which for an insert was only drawn in
            // getBindVariables moments before.
            bean.setJobSubscriptionModeId( getPrimaryKeyId() );
            bean.persist();
        }
        // Resetting both lists ends the edit cycle, so later reads go back to the database and the
        // next edit takes a fresh snapshot.
        mOldJobSubModeConditionBeanChildrenByJobSubscriptionModeId = null;
        mNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId = null;
    }
    /**
     * All failures are gathered and thrown together as one CollectionException rather than
     * stopping at the first.
     */
    @Override public void validate() throws CollectionException
    {
        List<Exception> exceptions = new ArrayList<Exception>();
        if ( getJobSubscriptionId() == null )
        {
            exceptions.add( new Database.DBException( "JobSubscriptionId does not allow nulls." ));
        }
        // Length is counted on the decimal string: 1234567890 has 10 characters and passes,
        // 12345678901 has 11 and fails; a minus sign also counts toward the length.
        if ( getJobSubscriptionId() != null && getJobSubscriptionId().toString().length() > 10 )
        {
            exceptions.add( new Database.DBException( "Length of " + getJobSubscriptionId().toString().length() + " on JobSubscriptionId is greater than the allowed scale of 10." ));
        }
        if ( getStatus() == null )
        {
            exceptions.add( new Database.DBException( "Status does not allow nulls." ));
        }
        if ( !exceptions.isEmpty() ) throw new CollectionException( exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed." );
    }
    /** Builds the bind variables, assigning a primary key from the database sequence for new rows */
    private Object [] getBindVariables() throws DBException 
    {
        // Example: an unsaved bean with subscription 7 and status FAILED yields [newKey, 7,
        // FAILED] for INSERT_DEF, and a saved bean with key 42 yields [7, FAILED, 42] for
        // UPDATE_DEF.
        List<Object> bindVariables = ArrayUtil.asModifiableList( new Object[] { getJobSubscriptionId(), getStatus() } );
        if ( getPrimaryKeyId() == null )
        {
            // The sequence value is stored on the bean before the DML runs, so handleChildren can
            // hand it to the children afterwards.
            setPrimaryKeyId( ThreadContext.get().getDatabase().getNextSequence( RAW_TABLE_NAME ) );
            bindVariables.add( 0, getPrimaryKeyId() );
        }
        else
        {
            bindVariables.add( getPrimaryKeyId() );
        }
        return bindVariables.toArray();
    }
    /**
     * Compares key, subscription id and status only; revision and children are ignored.
     */
    @Override protected boolean memberEquals( JobSubscriptionModeBean jobSubscriptionModeBean )
    {
        return LangUtil.objsEquals( getPrimaryKeyId(), jobSubscriptionModeBean.getPrimaryKeyId() ) &&
        LangUtil.objsEquals( getJobSubscriptionId(), jobSubscriptionModeBean.getJobSubscriptionId() ) &&
        LangUtil.objsEquals( getStatus(), jobSubscriptionModeBean.getStatus() );
    }
    @Override public Map<String, Object> toMap( boolean includeChildren ) throws DBException
    {
        // A LinkedHashMap keeps the entries in insertion order: type, key, revision, then the
        // columns.
        Map<String, Object> retval = new LinkedHashMap<String, Object>();
        retval.put( "com.renvilia.bean.type", "com.renvilia.ops.JobSubscriptionModeBean" );
        retval.put( "JobSubscriptionModeBean.PrimaryKeyId", getPrimaryKeyId() );
        retval.put( "JobSubscriptionModeBean.Revision", getRevision() );
        retval.put( "JobSubscriptionModeBean.JobSubscriptionId", getJobSubscriptionId() );
        retval.put( "JobSubscriptionModeBean.Status", getStatus() );
        if ( includeChildren )
        {
            // These calls create the pending list from the current children as a side effect, so
            // after toMap(true) the child getter returns that snapshot instead of querying, until
            // the next save.
            manageOldJobSubModeConditionBeanChildrenByJobSubscriptionModeId();
            manageNewJobSubModeConditionBeanChildrenByJobSubscriptionModeId();
            childMapHelper( "JobSubscriptionModeBean.JobSubModeConditionBean", retval, getJobSubModeConditionBeanChildrenByJobSubscriptionModeId(), "JobSubscriptionModeId" );
        }
        return retval;
    }
}
