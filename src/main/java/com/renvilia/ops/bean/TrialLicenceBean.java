package com.renvilia.ops.bean;

import com.renvilia.jdk.bean.AbstractBean;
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

@AbstractBean.TableName("TRIAL_LICENCE")
public class TrialLicenceBean extends AbstractBean<TrialLicenceBean> {
    public static final String RAW_TABLE_NAME = "TRIAL_LICENCE";
    /**
     * Statements use this tokenized name, while revisions and sort transforms use RAW_TABLE_NAME.
     */
    public static final String TOKENIZED_TABLE_NAME = "$px$TRIAL_LICENCE";

    /**
     * Field for TrialLicenceBean.IpAddress. <br>
     * Target data type: String, size: 255. <br>
     * Nullable: No
     */
    private String mIpAddress;

    /**
     * Field for TrialLicenceBean.LicenceId. <br>
     * Target data type: Long, size: 10. <br>
     * Nullable: Yes
     */
    private Long mLicenceId;

    /**
     * Private cache so we can flush any licence changes.
     */
    private LicenceBean mLicenceBeanByLicenceId;

    /**
     * Sizes mirror the column widths that validate checks, which are 255 for IP_ADDRESS and 10 for
     * the id columns.
     */
    public static enum Columns {
        IP_ADDRESS(255),LICENCE_ID(10),TRIAL_LICENCE_ID(10),;

        private Integer mSize;

        public Integer getSize() {
            return mSize;
        }

        private Columns(Integer size) { mSize = size; }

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
         * Private, so sort options come only from the Columns methods.
         */
        private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
            super(col.name(), dir, caseInsensitive);
        }
    }

    @ColumnMethod
    public String getIpAddress() {
        return mIpAddress;
    }

    @ColumnMethod
    public Long getLicenceId() {
        // A cached LicenceBean wins over the plain id. setLicence and setLicenceId each clear the
        // other, so only one of them holds the link at a time.
        if (mLicenceBeanByLicenceId == null) {
            return mLicenceId;
        } else {
            return mLicenceBeanByLicenceId.getPrimaryKeyId();
        }
    }

    @ColumnMethod
    public void setIpAddress(String ipAddress) {
        handleNullAndMemberChange("IP_ADDRESS", mIpAddress, ipAddress, false);
        mIpAddress = ipAddress;
    }

    @ColumnMethod
    public void setLicenceId(Long licenceId) {
        handleNullAndMemberChange("LICENCE_ID", mLicenceId, licenceId, false);
        mLicenceId = licenceId;
        mLicenceBeanByLicenceId = null;
    }

    /**
     * REVISION is selected so that rows read here can take part in optimistic updates, deletes and
     * read locks.
     */
    public static final String SELECT = "select TRIAL_LICENCE.TRIAL_LICENCE_ID, TRIAL_LICENCE.IP_ADDRESS, TRIAL_LICENCE.LICENCE_ID, TRIAL_LICENCE.REVISION ";

    public static final String FROM = " from $px$TRIAL_LICENCE TRIAL_LICENCE ";

    /**
     * RETURN_TYPES and COLUMNS must keep the same order as the columns in SELECT.
     */
    public static final DBType[] RETURN_TYPES = { DBType.LONG, DBType.STRING, DBType.LONG, DBType.LONG };

    public static final List<String> COLUMNS = Arrays.asList("TRIAL_LICENCE_ID", "IP_ADDRESS", "LICENCE_ID", "REVISION");

    public static final String SELECT_SQL = SELECT + FROM;

    private static final ReadStmtDefinition GET_TRIAL_LICENCE_ROWS_BY_LICENCE_ID =
        new ReadStmtDefinition(
            SELECT_SQL +
                " where LICENCE_ID = ?",
            new DBType[]{DBType.LONG},
            RETURN_TYPES,
            COLUMNS);

    public static List<TrialLicenceBean> getTrialLicenceBeanRowsByLicence(LicenceBean licence, SortOption... sort)
        throws DBException {
        return getTrialLicenceBeanRows(
            transformReadDef(
                GET_TRIAL_LICENCE_ROWS_BY_LICENCE_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort),
            licence.getPrimaryKeyId());
    }

    /**
     * Returns the associated Licence, loading it by id if no Licence object has been set.
     */
    public LicenceBean getLicence() throws DBException {
        // With no cached bean, the licence is loaded by id on every call and is not cached. With
        // neither bean nor id, this returns null.
        if (mLicenceBeanByLicenceId == null && getLicenceId() != null) {
            return LicenceBean.getLicenceBeanByPrimaryKey(getLicenceId());
        }
        return mLicenceBeanByLicenceId;

    }

    /**
     * Set the Licence for this TrialLicenceBean.
     *
     * @param licenceBean The Licence to associate this with
     */
    public void setLicence(LicenceBean licenceBean) {
        // A null bean is accepted and clears the licence link entirely.
        handleNullAndMemberChange("LICENCE_ID", mLicenceBeanByLicenceId, licenceBean, false);
        mLicenceBeanByLicenceId = licenceBean;
        mLicenceId = null;
    }


    /**
     * Pre-compiled statement definition to insert a row.
     */
    private static final OptimisticStmtDefinition INSERT_DEF =
        new OptimisticStmtDefinition(
            RAW_TABLE_NAME,
            "insert into " + TOKENIZED_TABLE_NAME + "(TRIAL_LICENCE_ID, IP_ADDRESS, LICENCE_ID) values (?, ?, ?)",
            new DBType[]{DBType.LONG, DBType.STRING, DBType.LONG});

    /**
     * Pre-compiled statement definition to update a row.
     */
    private static final OptimisticStmtDefinition UPDATE_DEF =
        new OptimisticStmtDefinition(
            RAW_TABLE_NAME,
            "update " + TOKENIZED_TABLE_NAME + " set IP_ADDRESS = ?, LICENCE_ID = ? where TRIAL_LICENCE_ID = ?",
            new DBType[]{DBType.STRING, DBType.LONG, DBType.LONG});

    /**
     * Pre-compiled statement definition to delete a row.
     */
    private static final OptimisticStmtDefinition DELETE_DEF =
        new OptimisticStmtDefinition(
            RAW_TABLE_NAME,
            "delete from " + TOKENIZED_TABLE_NAME + " where TRIAL_LICENCE_ID = ?",
            new DBType[]{DBType.LONG});

    /**
     * Persists the parents, validates the bean and executes the given insert or update definition.
     *
     * @param def the definition to either insert or update
     * @param rev the current revision, or null for an insert
     * @return A new revision number
     * @throws DBException if something goes wrong
     */
    private Revision persist(OptimisticStmtDefinition def, Revision rev)
        throws DBException {
        // Parents go first so that a new or changed licence has its key before this row's
        // LICENCE_ID is bound.
        handleParents();
        // Validation runs before getBindVariables, so an invalid bean throws before any sequence
        // value is drawn.
        validate();
        return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
    }

    /**
     * @see AbstractBean#persistInsert()
     */
    protected Revision persistInsert() throws DBException {
        return persist(INSERT_DEF, null);
    }

    /**
     * @see AbstractBean#persistUpdate()
     */
    protected Revision persistUpdate() throws DBException {
        // The current revision is passed so that the update applies only if the row has not
        // changed since it was read.
        return persist(UPDATE_DEF, getRevision());
    }

    /**
     * @see AbstractBean#persistDelete(boolean)
     */
    protected void persistDelete(boolean cascadeDelete) throws DBException {
        // The delete is guarded by the current revision in the same way as an update.
        ThreadContext.get()
            .executeOptimisticDML(
                DELETE_DEF,
                getRevision(),
                getPrimaryKeyId());
    }

    private static ReadStmtDefinition sReadLockDef;

    /**
     * Attempts to read lock the row if and only if it has the same revision number.
     *
     * @throws DBException if the row could not be locked or something else goes wrong
     */
    public void readLock() throws DBException {
        // The lock SQL is built once, from the first caller's database, and then reused for every
        // later call.
        if (sReadLockDef == null) {
            sReadLockDef =
                new ReadStmtDefinition(
                    ThreadContext.get()
                        .getDatabase()
                        .getRowLockSQL(
                            SELECT,
                            FROM,
                            "where TRIAL_LICENCE_ID = ? and REVISION = ?"),
                    DBType.LONG,
                    DBType.LONG);
        }
        List<TrialLicenceBean> jobRows = getTrialLicenceBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
        // No row means the row was deleted or its revision moved on since this bean was read.
        if (jobRows.isEmpty()) {
            throw new NoRowsAffectedException(
                "Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
        }
    }

    /**
     * Has no where clause and no bind types, so it reads the whole table.
     */
    private static final ReadStmtDefinition GET_TRIAL_LICENCE =
        new ReadStmtDefinition(
            SELECT_SQL,
            null,
            TrialLicenceBean.RETURN_TYPES,
            COLUMNS);

    public static List<TrialLicenceBean> getAllTrialLicenceBeanRows(SortOption... sort)
        throws DBException {
        return getTrialLicenceBeanRows(transformReadDef(GET_TRIAL_LICENCE, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
    }

    public static List<TrialLicenceBean> getTrialLicenceBeanRows(ReadStmtDefinition stmt, Object... bindVars)
        throws DBException {
        // Returns an empty list when no rows match.
        List<TrialLicenceBean> retVal = new ArrayList<TrialLicenceBean>();
        List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
        for (Row row: rows) {
            retVal.add(transformReadRow(row));
        }
        return retVal;
    }

    /**
     * Retrieve one and only one TrialLicenceBean given a statement definition and some bind variables if needed
     *
     * @param stmt the statement definition to execute
     * @param bindVars the desired bind variables
     * @return a single TrialLicenceBean that matches the description
     * @throws DBException if no rows match or more than one row matches
     */
    public static TrialLicenceBean getSingleTrialLicenceBean(ReadStmtDefinition stmt, Object... bindVars)
        throws DBException {
        // Throws when the statement matches no rows or more than one.
        Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
        return transformReadRow(row);
    }

    /**
     * Transforms a TRIAL_LICENCE row into a TrialLicenceBean.
     *
     * @param row The row from the database
     * @return a TrialLicenceBean representing the data in the row
     */
    public static final TrialLicenceBean transformReadRow(Row row) {
        TrialLicenceBean trialLicenceBean =
            new TrialLicenceBean();
        trialLicenceBean.setPrimaryKeyId(row.getLong("TRIAL_LICENCE_ID"));
        trialLicenceBean.setIpAddress(row.getString("IP_ADDRESS"));
        trialLicenceBean.setLicenceId(row.getLong("LICENCE_ID"));
        trialLicenceBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
        // The setters above record changes, so this tracking is cleared to leave a freshly read
        // bean marked unchanged.
        trialLicenceBean.mAuditItems.clear();
        trialLicenceBean.mOldVals.clear();
        trialLicenceBean.mExplicitNullFields.clear();
        trialLicenceBean.mIsBeanChanged = false;
        return trialLicenceBean;
    }

    private static final ReadStmtDefinition GET_TRIAL_LICENCE_BY_PK =
        new ReadStmtDefinition(
            SELECT_SQL +
                " where TRIAL_LICENCE_ID = ?",
            new DBType[] { DBType.LONG },
            TrialLicenceBean.RETURN_TYPES,
            COLUMNS);

    /**
     * Retrieves a TrialLicenceBean given it's primary key id.
     *
     * @param primaryKeyId The desired primary key in the TRIAL_LICENCE table
     * @return a TrialLicenceBean representing that data in the row
     */
    public static TrialLicenceBean getTrialLicenceBeanByPrimaryKey(Long primaryKeyId)
        throws DBException {
        return transformReadRow(ThreadContext.get().getSingleRow(GET_TRIAL_LICENCE_BY_PK, primaryKeyId));
    }

    /**
     * Retrieves a TrialLicenceBean given it's primary key id and verifies its revision.
     *
     * @param primaryKeyId The desired primary key in the TRIAL_LICENCE table
     * @param revision the revision to verify
     * @return a TrialLicenceBean representing that data in the row
     */
    public static TrialLicenceBean getTrialLicenceBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision)
        throws DBException {
        TrialLicenceBean trialLicence = getTrialLicenceBeanByPrimaryKey(primaryKeyId);
        // The row is loaded first, so a missing key fails before the revision is compared.
        trialLicence.verifyRevision(revision);
        return trialLicence;
    }

    private static final ReadStmtDefinition GET_TRIAL_LICENCE_BY_LICENCE_ID =
        new ReadStmtDefinition(
            SELECT_SQL +
                " where LICENCE_ID = ? ",
            new DBType[] { DBType.LONG },
            TrialLicenceBean.RETURN_TYPES,
            COLUMNS);

    /**
     * Runs the same query as getTrialLicenceBeanRowsByLicence, but takes the id directly.
     */
    public static List<TrialLicenceBean> getTrialLicenceBeanRowsByLicenceId(Long licenceId, SortOption... sort)
        throws DBException {
        return getTrialLicenceBeanRows(
            transformReadDef(
                GET_TRIAL_LICENCE_BY_LICENCE_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort),
                licenceId);
    }

    private static final ReadStmtDefinition GET_TRIAL_LICENCE_BY_IP_ADDRESS =
        new ReadStmtDefinition(
            SELECT_SQL +
                " where IP_ADDRESS = ? ",
            new DBType[] { DBType.STRING },
            TrialLicenceBean.RETURN_TYPES,
            COLUMNS);

    public static List<TrialLicenceBean> getTrialLicenceBeanRowsByIpAddress(String ipAddress, SortOption... sort)
        throws DBException {
        return getTrialLicenceBeanRows(
            transformReadDef(
                GET_TRIAL_LICENCE_BY_IP_ADDRESS, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort),
                ipAddress);
    }

    protected void handleParents() throws DBException {
        // persist the parent licence first if it has changed
        if (mLicenceBeanByLicenceId != null) {
            if (mLicenceBeanByLicenceId.isBeanChanged()) {
                mLicenceBeanByLicenceId.persist();
                // Keeps the plain id in step with the parent's key once it has been persisted.
                mLicenceId = mLicenceBeanByLicenceId.getPrimaryKeyId();
            }
        }
    }

    /* Pre-flight checks for validating the data pre-insert or pre-update. This is an attempt to help catch
     * constraint violations before they happen. It also validates that non-null fields are not null
     * @throws CollectionException getIpAddress() is null
     * @throws CollectionException getIpAddress() is longer than 255
     * @throws CollectionException getLicenceId() is longer than 10
     */
    @Override
    public void validate() throws CollectionException {
        // Every failure is collected, so one CollectionException reports all problems at once
        // rather than only the first.
        List<Exception> exceptions = new ArrayList<Exception>();
        if (getIpAddress() == null) {
            exceptions.add(new DBException("IpAddress does not allow nulls."));
        }
        if (getIpAddress() != null && getIpAddress().length() > 255) {
            exceptions.add(
                new DBException(
                    "Length of " + getIpAddress().length() + " on IpAddress is greater than the allowed length of 255."));
        }
        // Length means decimal digits plus any sign. For example, 9999999999 has 10 characters and
        // passes, while 10000000000 has 11 and fails.
        if (getLicenceId() != null && getLicenceId().toString().length() > 10) {
            exceptions.add(
                new DBException(
                    "Length of " + getLicenceId().toString().length() + " on LicenceId is greater than the allowed scale of 10."));
        }
        if (!exceptions.isEmpty()) {
            throw new CollectionException(exceptions, "Validation of the bean TRIAL_LICENCE failed.");
        }
    }

    /**
     * Bind order must match the statement: an insert takes (TRIAL_LICENCE_ID, IP_ADDRESS,
     * LICENCE_ID), so a new key goes in front, while an update takes (IP_ADDRESS, LICENCE_ID,
     * TRIAL_LICENCE_ID), so an existing key goes last.
     */
    private Object[] getBindVariables()
        throws DBException {
        List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[]{getIpAddress(), getLicenceId()});
        // A bean without a key draws the next TRIAL_LICENCE sequence value here and keeps it on
        // the bean before the insert runs.
        if (getPrimaryKeyId() == null) {
            setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
            bindVariables.add(0, getPrimaryKeyId());
        } else {
            bindVariables.add(getPrimaryKeyId());
        }
        return bindVariables.toArray();
    }

    @SuppressWarnings({"RedundantIfStatement"})
    @Override
    protected boolean memberEquals(TrialLicenceBean trialLicenceBean) {
        // Revision is not compared, so two reads of the same data at different revisions are
        // equal.
        if (
            !LangUtil.objsEquals(getPrimaryKeyId(), trialLicenceBean.getPrimaryKeyId())) {
            return false;
        }
        if (
            !LangUtil.objsEquals(getIpAddress(), trialLicenceBean.getIpAddress())) {
            return false;
        }
        if (
            !LangUtil.objsEquals(getLicenceId(), trialLicenceBean.getLicenceId())) {
            return false;
        }
        return true;
    }

    @Override
    public Map<String, Object> toMap(boolean includeChildren)
        throws DBException {
        Map<String, Object> retVal = new LinkedHashMap<String, Object>();
        // The type key names a package without "bean", unlike this class's own package.
        retVal.put("com.renvilia.bean.type", "com.renvilia.ops.TrialLicenceBean");
        retVal.put("TrialLicenceBean.PrimaryKeyId", getPrimaryKeyId());
        retVal.put("TrialLicenceBean.Revision", getRevision());
        retVal.put("TrialLicenceBean.IpAddress", getIpAddress());
        retVal.put("TrialLicenceBean.LicenceId", getLicenceId());
        return retVal;
    }
}
