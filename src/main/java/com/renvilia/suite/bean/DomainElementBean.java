/*
 * Maps rows of the DOMAIN_ELEMENT table to beans and writes beans back to it. Reads run static
 * ReadStmtDefinitions through ThreadContext, and every row goes through transformReadRow, which
 * clears change tracking so a freshly loaded bean starts out unchanged. Writes go through the
 * persistInsert, persistUpdate and persistDelete overrides; insert and update validate first and
 * then build bind variables, drawing a new primary key from the sequence when none is set.
 * Optimistic locking rests on the REVISION column, carried in a Revision object, and readLock
 * builds a database-specific row-lock query once and caches it in a static field.
 */
package com.renvilia.suite.bean;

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

/**
 * An entity bean class for the underlying database table DOMAIN_ELEMENT.
 */
@AbstractBean.TableName("DOMAIN_ELEMENT")
public class DomainElementBean extends AbstractBean<DomainElementBean> {

    public static final String RAW_TABLE_NAME = "DOMAIN_ELEMENT";
    /**
     * The tokenized name is the physical table reference in every FROM, insert, update and delete
     * statement. RAW_TABLE_NAME serves as the SQL alias and as the key for revisions and
     * sequences.
     */
    public static final String TOKENIZED_TABLE_NAME = "$px$" + RAW_TABLE_NAME;

    /**
     * All columns in the underlying database table DOMAIN_ELEMENT.
     */
    public static enum Columns {

        /**
         * DATABASE TABLE COLUMN: DESCRIPTION
         */
        DESCRIPTION(200),
        /**
         * DATABASE TABLE COLUMN: DOMAIN
         */
        DOMAIN(50),
        /**
         * DATABASE TABLE COLUMN: DOMAIN_ELEMENT_ID
         */
        DOMAIN_ELEMENT_ID(10),
        /**
         * DATABASE TABLE COLUMN: REF_CODE
         */
        REF_CODE(50);

        /**
         * The maximum length of the column. validate repeats 200 and 50 as literals rather than
         * reading this field, so a size changed here needs the matching change there.
         */
        private Integer mSize;

        public Integer getSize() {
            return mSize;
        }

        Columns(Integer size) {
            mSize = size;
        }

        public SortOption asc() {
            return new SortOption(this, Direction.ASC, false);
        }

        public SortOption desc() {
            return new SortOption(this, Direction.DESC, false);
        }

        /**
         * The CI variants pass true for the case-insensitive flag; the direction is the same as in
         * asc and desc.
         */
        public SortOption ascCI() {
            return new SortOption(this, Direction.ASC, true);
        }

        public SortOption descCI() {
            return new SortOption(this, Direction.DESC, true);
        }
    }

    /**
     * The constructor is private, so sort options can only come from the Columns helpers, which
     * keeps every sort restricted to a real column name.
     */
    public static class SortOption extends AbstractSort {
        private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
            super(col.name(), dir, caseInsensitive);
        }
    }

    private String mDescription;
    private String mDomain;
    private String mRefCode;

    @ColumnMethod
    public String getDescription() {
        return mDescription;
    }

    @ColumnMethod
    public String getDomain() {
        return mDomain;
    }

    @ColumnMethod
    public String getRefCode() {
        return mRefCode;
    }

    @ColumnMethod
    public void setDescription(String pDescription) {
        // Called before the assignment so the old value is still in the field when the change is
        // recorded; swapping these two lines would record the new value as the old one.
        handleNullAndMemberChange(Columns.DESCRIPTION.name(), mDescription, pDescription, false);
        mDescription = pDescription;
    }

    @ColumnMethod
    public void setDomain(String pDomain) {
        handleNullAndMemberChange(Columns.DOMAIN.name(), mDomain, pDomain, false);
        mDomain = pDomain;
    }

    @ColumnMethod
    public void setRefCode(String pRefCode) {
        handleNullAndMemberChange(Columns.REF_CODE.name(), mRefCode, pRefCode, false);
        mRefCode = pRefCode;
    }

    // ---------------------------------------------------
    // Static constants and code
    // ---------------------------------------------------

    public static final DBType[] RETURN_TYPES = new DBType[] {
        DBType.LONG,
        DBType.STRING,
        DBType.STRING,
        DBType.STRING,
        DBType.LONG };

    /**
     * The order must match RETURN_TYPES and SELECT position by position: the id as LONG, three
     * STRING columns, then REVISION as LONG.
     */
    public static final List<String> COLUMNS = Arrays.asList(
        Columns.DOMAIN_ELEMENT_ID.name(),
        Columns.DESCRIPTION.name(),
        Columns.DOMAIN.name(),
        Columns.REF_CODE.name(),
        "REVISION");

    /**
     * The trailing space lets FROM be appended directly. Each column is qualified with the raw
     * table name, which FROM sets up as the alias of the tokenized table.
     */
    public static final String SELECT = "select " + RAW_TABLE_NAME + '.' + Columns.DOMAIN_ELEMENT_ID.name()
        + ", " + RAW_TABLE_NAME + '.' + Columns.DESCRIPTION.name()
        + ", " + RAW_TABLE_NAME + '.' + Columns.DOMAIN.name()
        + ", " + RAW_TABLE_NAME + '.' + Columns.REF_CODE.name()
        + ", " + RAW_TABLE_NAME + '.' + "REVISION" + " ";

    public static final String FROM = " from " + TOKENIZED_TABLE_NAME + " " + RAW_TABLE_NAME + " ";

    public static final String SELECT_SQL = SELECT + FROM;

    /**
     * Binds the id first and then description, domain and ref code, which is the order
     * getBindVariables produces when it has just assigned a new key.
     */
    private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(
            RAW_TABLE_NAME,
        "insert into " + TOKENIZED_TABLE_NAME + "(" + Columns.DOMAIN_ELEMENT_ID.name()
            + ", " + Columns.DESCRIPTION.name()
            + ", " + Columns.DOMAIN.name()
            + ", " + Columns.REF_CODE.name() + ") values (?, ?, ?, ?)",
        new DBType[] {
        DBType.LONG,

        DBType.STRING,
        DBType.STRING,
        DBType.STRING });

    /**
     * The id comes last here, in the where clause, which matches the order getBindVariables
     * produces when the key is already set.
     */
    private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(
            RAW_TABLE_NAME,
        "update " + TOKENIZED_TABLE_NAME + " set " + Columns.DESCRIPTION.name() + " = ?"
            + ", " + Columns.DOMAIN.name() + " = ?"
            + ", " + Columns.REF_CODE.name() + " = ? where " + Columns.DOMAIN_ELEMENT_ID.name() + " = ?",
        new DBType[] {
        DBType.STRING,
        DBType.STRING,
        DBType.STRING,
        DBType.LONG });

    private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(
        RAW_TABLE_NAME,
        "delete from " + TOKENIZED_TABLE_NAME + " where " + Columns.DOMAIN_ELEMENT_ID.name() + " = ?",
        new DBType[] { DBType.LONG });

    /**
     * validate runs before any statement, so a bean that fails validation throws
     * CollectionException and leaves the database untouched. An insert passes a null revision
     * because no row exists yet.
     */
    private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException {
        validate();
        return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
    }

    @Override
    protected Revision persistInsert() throws DBException {
        return persist(INSERT_DEF, null);
    }

    @Override
    protected Revision persistUpdate() throws DBException {
        return this.persist(UPDATE_DEF, getRevision());
    }

    @Override
    protected void persistDelete(boolean cascadeDelete) throws DBException {
        // A delete binds only the primary key, with the current revision for the optimistic check,
        // and skips validation because no column values are written.
        ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
    }

    /**
     * Built on the first readLock call from the database of the calling thread and reused for
     * every later call.
     */
    private static ReadStmtDefinition sReadLockDef = null;

    public void readLock() throws DBException {
        if (sReadLockDef == null) {
            sReadLockDef = new ReadStmtDefinition(
                ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where " + Columns.DOMAIN_ELEMENT_ID.name()
                    + " = ? and " + "REVISION" + " = ?"),
                DBType.LONG,
                DBType.LONG);
        }
        // Binds the key and the revision number this bean holds. No matching row means the row is
        // gone or its revision has moved on since this bean was loaded.
        List<DomainElementBean> jobRows = getDomainElementBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision()
            .getRevision());
        if (jobRows.isEmpty()) {
            throw new NoRowsAffectedException(
                "Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef,
                    getPrimaryKeyId(), getRevision().getRevision()));
        }
    }

    private static final ReadStmtDefinition GET_DOMAIN_ELEMENT = new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES,
        COLUMNS);

    /**
     * Derives a statement from the base read definition with the given sort options applied; with
     * no options it reads all rows.
     */
    public static List<DomainElementBean> getAllDomainElementBeanRows(SortOption... sort) throws DBException {
        return getDomainElementBeanRows(transformReadDef(GET_DOMAIN_ELEMENT, ThreadContext.get().getDatabase(), RAW_TABLE_NAME,
            sort));
    }

    public static List<DomainElementBean> getDomainElementBeanRows(ReadStmtDefinition stmt,
            Object... bindVariables) throws DBException {
        List<DomainElementBean> retVal = new ArrayList<DomainElementBean>();
        // Each disconnected row is mapped through transformReadRow, so the returned beans keep the
        // order of the rows.
        List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVariables);
        for (Row row : rows) {
            retVal.add(transformReadRow(row));
        }
        return retVal;
    }

    public static DomainElementBean getSingleDomainElementBean(ReadStmtDefinition stmt, Object... bindVariables)
            throws DBException {
        Row row = ThreadContext.get().getSingleRow(stmt, bindVariables);
        return transformReadRow(row);

    }

    public static final DomainElementBean transformReadRow(Row row) {
        DomainElementBean domainElementBean = new DomainElementBean();
        domainElementBean.setPrimaryKeyId(row.getLong(Columns.DOMAIN_ELEMENT_ID.name()));
        domainElementBean.setDescription(row.getString(Columns.DESCRIPTION.name()));
        domainElementBean.setDomain(row.getString(Columns.DOMAIN.name()));
        domainElementBean.setRefCode(row.getString(Columns.REF_CODE.name()));
        domainElementBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
        // The setters above record each value as a change, so the tracking state is reset here to
        // mark the loaded bean as unmodified.
        domainElementBean.mAuditItems.clear();
        domainElementBean.mOldVals.clear();
        domainElementBean.mExplicitNullFields.clear();
        domainElementBean.mIsBeanChanged = false;
        return domainElementBean;
    }

    private static final ReadStmtDefinition GET_DOMAIN_ELEMENT_BY_PK = new ReadStmtDefinition(SELECT_SQL
        + " where " + Columns.DOMAIN_ELEMENT_ID.name() + " = ?", new DBType[] { DBType.LONG },
        RETURN_TYPES, COLUMNS);

    public static DomainElementBean getDomainElementBeanByPrimaryKey(Long pkId) throws DBException {
        return transformReadRow(ThreadContext.get().getSingleRow(GET_DOMAIN_ELEMENT_BY_PK, pkId));
    }

    /**
     * Loads by key first and then lets verifyRevision compare the stored revision with the given
     * one.
     */
    public static DomainElementBean getDomainElementBeanByPrimaryKeyAndRevision(Long pkId, Revision revision) throws DBException {
        DomainElementBean domainElementBean = getDomainElementBeanByPrimaryKey(pkId);
        domainElementBean.verifyRevision(revision);
        return domainElementBean;
    }

    /**
     * Finds an element by the pair of domain and ref code, returned through getSingleRow as one
     * bean.
     */
    private static final ReadStmtDefinition GET_DOMAIN_ELEMENT_BY_DOMAIN_AND_REF_CODE = new ReadStmtDefinition(SELECT_SQL
        + " where " + Columns.DOMAIN.name() + " = ?"
        + " and " + Columns.REF_CODE.name() + " = ? ", new DBType[] { DBType.STRING, DBType.STRING },
        RETURN_TYPES, COLUMNS);

    public static DomainElementBean getDomainElementBeanByDomainAndRefCode(String domain, String refCode)
            throws DBException {
        return transformReadRow(ThreadContext.get().getSingleRow(GET_DOMAIN_ELEMENT_BY_DOMAIN_AND_REF_CODE,
            domain, refCode));
    }

    @Override
    public void validate() throws CollectionException {
        // Collects every failure instead of stopping at the first one. For example, a null
        // description together with a 60-character domain gives two exceptions in a single
        // CollectionException.
        List<Exception> exceptions = new ArrayList<Exception>();
        if (getDescription() == null)
            exceptions.add(new DBException("Description does not allow nulls."));
        if (getDescription() != null && getDescription().length() > 200)
            exceptions.add(new DBException("Length of " + getDescription().length() + " on Description is greater than the allowed length of 200."));

        if (getDomain() == null)
            exceptions.add(new DBException("Domain does not allow nulls."));
        if (getDomain() != null && getDomain().length() > 50)
            exceptions.add(new DBException("Length of " + getDomain().length() + " on Domain is greater than the allowed length of 50."));

        if (getRefCode() == null)
            exceptions.add(new DBException("RefCode does not allow nulls."));
        if (getRefCode() != null && getRefCode().length() > 50)
            exceptions.add(new DBException("Length of " + getRefCode().length() + " on RefCode is greater than the allowed length of 50."));

        if (!exceptions.isEmpty()) {
            throw new CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME
                + " failed.");
        }
    }

    private Object[] getBindVariables() throws DBException {
        // Example: a new bean with description "A", domain "D" and ref code "R" gets key 42 from
        // the sequence, giving [42, "A", "D", "R"] for the insert. A bean with key 7 gives ["A",
        // "D", "R", 7] for the update. Assigning the key here also stores it on the bean.
        List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] { getDescription(), getDomain(), getRefCode() });
        if (getPrimaryKeyId() == null) {
            setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
            bindVariables.add(0, getPrimaryKeyId());
        } else {
            bindVariables.add(getPrimaryKeyId());
        }
        return bindVariables.toArray();
    }

    @Override
    protected boolean memberEquals(DomainElementBean domainElementBean) {
        // Compares the key and the three column values; the revision is not part of equality.
        return LangUtil.objsEquals(getPrimaryKeyId(), domainElementBean
            .getPrimaryKeyId())
            && LangUtil.objsEquals(getDescription(), domainElementBean.getDescription())
            && LangUtil.objsEquals(getDomain(), domainElementBean.getDomain())
            && LangUtil.objsEquals(getRefCode(), domainElementBean.getRefCode());
    }

    @Override
    public Map<String, Object> toMap(boolean includeChildren) throws DBException {
        // A LinkedHashMap keeps the insertion order of the keys. Each field key is prefixed with
        // the simple class name, for example "DomainElementBean.Domain".
        Map<String, Object> retVal = new LinkedHashMap<String, Object>();
        retVal.put("com.renvilia.bean.type", "com.renvilia.suite.DomainElementBean");
        retVal.put(DomainElementBean.class.getSimpleName() + ".PrimaryKeyId", getPrimaryKeyId());
        retVal.put(DomainElementBean.class.getSimpleName() + ".Revision", getRevision());
        retVal.put(DomainElementBean.class.getSimpleName() + ".Description", getDescription());
        retVal.put(DomainElementBean.class.getSimpleName() + ".Domain", getDomain());
        retVal.put(DomainElementBean.class.getSimpleName() + ".RefCode", getRefCode());
        return retVal;
    }

}
