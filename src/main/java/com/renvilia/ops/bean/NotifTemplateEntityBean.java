/*
 * Maps rows of the NOTIF_TEMPLATE_ENTITY table, each pairing an entity id with a notification
 * template id, to and from bean objects that carry a revision for optimistic locking. Reads run a
 * ReadStmtDefinition through the current ThreadContext and turn each Row into a bean with
 * transformReadRow, which clears change tracking so a loaded bean starts unchanged. Writes go
 * through persistInsert or persistUpdate into persist, which saves a changed parent template,
 * validates, then builds bind variables, and may allocate a primary key from the sequence. The
 * template link is held either as a raw id or as an attached NotifTemplateBean; each setter clears
 * the other, and the attached bean wins on read.
 */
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
import com.renvilia.jdk.db.StatementDefinition;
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
 * This is generated java class for the table: NOTIF_TEMPLATE_ENTITY.
 */
@AbstractBean.TableName("NOTIF_TEMPLATE_ENTITY")
public class NotifTemplateEntityBean extends AbstractBean<NotifTemplateEntityBean> {

    /**
     * The raw name keys revisions, sequence lookups and transformReadDef; the tokenized form is
     * what gets embedded in the insert, update and delete SQL text.
     */
    public static final String RAW_TABLE_NAME = "NOTIF_TEMPLATE_ENTITY";
    public static final String TOKENIZED_TABLE_NAME = "$px$NOTIF_TEMPLATE_ENTITY";

    private Long mEntityId;
    /**
     * Raw foreign key; it is only read while no parent bean is attached, because
     * getNotifTemplateId prefers the parent's primary key.
     */
    private Long mNotifTemplateId;

    // *****************
    // Relation Columns
    // *****************
    private NotifTemplateBean mNotifTemplateBeanByNotifTemplateId;

    /**
     * SELECT and FROM are kept apart so readLock can hand them separately to getRowLockSQL; their
     * column order matches RETURN_TYPES and COLUMNS.
     */
    public static final String SELECT = "select NOTIF_TEMPLATE_ENTITY.NOTIF_TEMPLATE_ENTITY_ID, NOTIF_TEMPLATE_ENTITY.ENTITY_ID, NOTIF_TEMPLATE_ENTITY.NOTIF_TEMPLATE_ID, NOTIF_TEMPLATE_ENTITY.REVISION ";
    public static final String FROM = " from $px$NOTIF_TEMPLATE_ENTITY NOTIF_TEMPLATE_ENTITY ";
    public static final String SELECT_SQL = "select NOTIF_TEMPLATE_ENTITY.NOTIF_TEMPLATE_ENTITY_ID, NOTIF_TEMPLATE_ENTITY.ENTITY_ID, NOTIF_TEMPLATE_ENTITY.NOTIF_TEMPLATE_ID, NOTIF_TEMPLATE_ENTITY.REVISION  from $px$NOTIF_TEMPLATE_ENTITY NOTIF_TEMPLATE_ENTITY ";

    /**
     * Every size here is 10, the same digit limit that validate hard-codes; REVISION has no entry,
     * so it cannot be used as a sort column.
     */
    public static enum Columns {
        ENTITY_ID(10),
        NOTIF_TEMPLATE_ENTITY_ID(10),
        NOTIF_TEMPLATE_ID(10),
        ;
        private Integer mSize;

        public Integer getSize() {
            return mSize;
        }

        Columns(Integer size) {
            mSize = size;
        }

        /**
         * Each factory wraps this column in a SortOption; the CI variants pass true for
         * case-insensitive ordering.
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
         * Private, so sort options can only come from the Columns factories; the enum constant's
         * name becomes the sort column name.
         */
        private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
            super(col.name(), dir, caseInsensitive);
        }

    }

    @ColumnMethod
    public Long getEntityId() {
        return mEntityId;
    }

    /**
     * Effective template id: with a parent attached, its primary key is returned even though
     * mNotifTemplateId is null, e.g. after setNotifTemplate(bean with key 7) this returns 7. An
     * unsaved parent may still report null here until handleParents persists it.
     */
    @ColumnMethod
    public Long getNotifTemplateId() {
        if (mNotifTemplateBeanByNotifTemplateId == null) {
            return mNotifTemplateId;
        }
        return mNotifTemplateBeanByNotifTemplateId.getPrimaryKeyId();
    }

    @ColumnMethod
    public void setEntityId(Long entityId) {
        // The old value must be passed before the assignment below overwrites it, so the base
        // class can record the change.
        handleNullAndMemberChange(Columns.ENTITY_ID.toString(), mEntityId, entityId, false);
        mEntityId = entityId;
    }

    @ColumnMethod
    public void setNotifTemplateId(Long notifTemplateId) {
        handleNullAndMemberChange(Columns.NOTIF_TEMPLATE_ID.toString(), mNotifTemplateId, notifTemplateId, false);
        mNotifTemplateId = notifTemplateId;
        // Dropping the parent makes the raw id authoritative, since getNotifTemplateId would
        // otherwise keep returning the parent's key.
        mNotifTemplateBeanByNotifTemplateId = null;
    }

    /**
     * One LONG per selected column, in SELECT order: primary key, entity id, template id,
     * revision.
     */
    public static final DBType[] RETURN_TYPES = new DBType[] { DBType.LONG, DBType.LONG, DBType.LONG, DBType.LONG };

    public static final List<String> COLUMNS = Arrays.asList("NOTIF_TEMPLATE_ENTITY_ID", "ENTITY_ID", "NOTIF_TEMPLATE_ID", "REVISION");

    // *****************
    // Relation Columns
    // *****************

    private static final ReadStmtDefinition GET_NOTIF_TEMPLATE_ENTITY_ROWS_BY_NOTIF_TEMPLATE_ID = new ReadStmtDefinition("select NOTIF_TEMPLATE_ENTITY.NOTIF_TEMPLATE_ENTITY_ID, NOTIF_TEMPLATE_ENTITY.ENTITY_ID, NOTIF_TEMPLATE_ENTITY.NOTIF_TEMPLATE_ID, NOTIF_TEMPLATE_ENTITY.REVISION  from $px$NOTIF_TEMPLATE_ENTITY NOTIF_TEMPLATE_ENTITY  where NOTIF_TEMPLATE_ID = ?",
                                                                                          new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

    /**
     * Get all the child NotifTemplateEntityBean objects that have column NotifTemplateId equal to the primary key of the specified NotifTemplateBean.
     *
     * @param notifTemplate the bean whose primary key will be used in the relation
     * @param sort the SortOptions that will be applied in the query
     * @return all the matching NotifTemplateEntityBean objects
     * @throws DBException
     */
    public static List<NotifTemplateEntityBean> getNotifTemplateEntityBeanRowsByNotifTemplate(NotifTemplateBean notifTemplate, SortOption... sort) throws DBException {
        // The parent's primary key is the only bind variable; sort options are applied to the
        // statement by transformReadDef before it runs.
        return getNotifTemplateEntityBeanRows(transformReadDef(GET_NOTIF_TEMPLATE_ENTITY_ROWS_BY_NOTIF_TEMPLATE_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), notifTemplate.getPrimaryKeyId());
    }

    /**
     * Get the parent NotifTemplateBean that has a primary key equal to column NotifTemplateId.
     */
    public NotifTemplateBean getNotifTemplate() throws DBException {
        // With only a raw id present, a fresh bean is loaded from the database on every call and
        // not cached; with neither set, null is returned.
        if (mNotifTemplateBeanByNotifTemplateId == null && getNotifTemplateId() != null) {
            return NotifTemplateBean.getNotifTemplateBeanByPrimaryKey(getNotifTemplateId());
        }
        return mNotifTemplateBeanByNotifTemplateId;
    }

    /**
     * Set the parent NotifTemplateBean into this object. This will set the column NotifTemplateId to the primary key of the specified bean.
     */
    public void setNotifTemplate(NotifTemplateBean notifTemplateBean) {
        handleNullAndMemberChange(Columns.NOTIF_TEMPLATE_ID.name(), mNotifTemplateBeanByNotifTemplateId, notifTemplateBean, false);
        mNotifTemplateBeanByNotifTemplateId = notifTemplateBean;
        // The raw id is cleared so the parent's primary key is used from now on, including after
        // handleParents persists the parent.
        mNotifTemplateId = null;
    }

    /**
     * Insert binds the primary key first, update binds it last and delete binds only it;
     * getBindVariables orders values to match the first two.
     */
    private static final StatementDefinition.OptimisticStmtDefinition INSERT_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME, "insert into " + TOKENIZED_TABLE_NAME + "(NOTIF_TEMPLATE_ENTITY_ID, ENTITY_ID, NOTIF_TEMPLATE_ID) values (?, ?, ?)", new DBType[] { DBType.LONG, DBType.LONG, DBType.LONG });
    private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME, "update " + TOKENIZED_TABLE_NAME + " set ENTITY_ID = ?, NOTIF_TEMPLATE_ID = ? where NOTIF_TEMPLATE_ENTITY_ID = ?", new DBType[] { DBType.LONG, DBType.LONG, DBType.LONG });
    private static final StatementDefinition.OptimisticStmtDefinition DELETE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME, "delete from " + TOKENIZED_TABLE_NAME + " where NOTIF_TEMPLATE_ENTITY_ID = ?", new DBType[] { DBType.LONG });

    /**
     * Order matters: parents are saved first so the template id is known, validation runs before
     * getBindVariables so a failing bean does not draw a sequence value, and the revision check
     * happens in executeOptimisticDML.
     */
    private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException {
        handleParents();
        validate();
        return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
    }

    @Override
    protected Revision persistInsert() throws DBException {
        // No revision exists yet for a new row, so null is passed.
        return persist(INSERT_DEF, null);
    }

    @Override
    protected Revision persistUpdate() throws DBException {
        // The bean's current revision goes with the update so the optimistic check can compare it
        // with the stored row.
        return persist(UPDATE_DEF, getRevision());
    }

    @Override
    protected void persistDelete(boolean cascadeDelete) throws DBException {
        // cascadeDelete is not used; this table has no child relations
        ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
    }

    /**
     * Built lazily from the first caller's database row-lock SQL, then shared by every later call
     * on any thread.
     */
    private static ReadStmtDefinition sReadLockDef;

    /**
     * The bean must already carry a primary key and a revision, since both are bound;
     * getRevision() returning null would fail at getRevision().getRevision().
     */
    public void readLock() throws DBException {
        if (sReadLockDef == null) {
            sReadLockDef = new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where NOTIF_TEMPLATE_ENTITY_ID = ? and REVISION = ?"), DBType.LONG, DBType.LONG);
        }
        // The rows are only checked for emptiness; no locked values are copied back into this
        // bean.
        List<NotifTemplateEntityBean> jobRows = getNotifTemplateEntityBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
        if (jobRows.isEmpty()) {
            // The message includes the SQL with the key and revision substituted, which shows
            // which pair failed to match.
            throw new NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
        }
    }

    /**
     * No where clause, so no bind types are given.
     */
    private static final ReadStmtDefinition GET_NOTIF_TEMPLATE_ENTITY = new ReadStmtDefinition("select NOTIF_TEMPLATE_ENTITY.NOTIF_TEMPLATE_ENTITY_ID, NOTIF_TEMPLATE_ENTITY.ENTITY_ID, NOTIF_TEMPLATE_ENTITY.NOTIF_TEMPLATE_ID, NOTIF_TEMPLATE_ENTITY.REVISION  from $px$NOTIF_TEMPLATE_ENTITY NOTIF_TEMPLATE_ENTITY ",
                                                                                          null, RETURN_TYPES, COLUMNS);

    /**
     * Get all the NotifTemplateEntityBean objects.
     *
     * @param sort the SortOptions that will be applied in the query
     * @return all the NotifTemplateEntityBean objects
     * @throws DBException
     */
    public static List<NotifTemplateEntityBean> getAllNotifTemplateEntityBeanRows(SortOption... sort) throws DBException {
        return getNotifTemplateEntityBeanRows(transformReadDef(GET_NOTIF_TEMPLATE_ENTITY, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
    }

    /**
     * Runs the statement in disconnected mode and maps every row; no rows yield an empty list
     * rather than null.
     */
    public static List<NotifTemplateEntityBean> getNotifTemplateEntityBeanRows(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws DBException {
        List<NotifTemplateEntityBean> retVal = new ArrayList<NotifTemplateEntityBean>();
        List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
        for (Row row : rows) {
            retVal.add(transformReadRow(row));
        }
        return retVal;
    }

    public static NotifTemplateEntityBean getSingleNotifTemplateEntityBean(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars) throws DBException {
        Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
        return transformReadRow(row);
    }

    /**
     * Uses the public setters to fill the bean, which records each value as a change in the base
     * class tracking.
     */
    public static final NotifTemplateEntityBean transformReadRow(Row row) {
        NotifTemplateEntityBean notifTemplateEntityBean = new NotifTemplateEntityBean();
        notifTemplateEntityBean.setPrimaryKeyId(row.getLong(Columns.NOTIF_TEMPLATE_ENTITY_ID.toString()));
        notifTemplateEntityBean.setEntityId(row.getLong(Columns.ENTITY_ID.toString()));
        notifTemplateEntityBean.setNotifTemplateId(row.getLong(Columns.NOTIF_TEMPLATE_ID.toString()));
        notifTemplateEntityBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
        // Clearing must follow the setters; otherwise a freshly read bean would look modified and
        // carry audit entries for values it just loaded.
        notifTemplateEntityBean.mAuditItems.clear();
        notifTemplateEntityBean.mOldVals.clear();
        notifTemplateEntityBean.mExplicitNullFields.clear();
        notifTemplateEntityBean.mIsBeanChanged = false;
        return notifTemplateEntityBean;
    }

    // **********************
    // Unique Key Select Defs
    // **********************
    private static final ReadStmtDefinition GET_NOTIF_TEMPLATE_ENTITY_BY_PK = new ReadStmtDefinition("select NOTIF_TEMPLATE_ENTITY.NOTIF_TEMPLATE_ENTITY_ID, NOTIF_TEMPLATE_ENTITY.ENTITY_ID, NOTIF_TEMPLATE_ENTITY.NOTIF_TEMPLATE_ID, NOTIF_TEMPLATE_ENTITY.REVISION  from $px$NOTIF_TEMPLATE_ENTITY NOTIF_TEMPLATE_ENTITY  where NOTIF_TEMPLATE_ENTITY_ID = ?",
                                                                                             new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

    /**
     * Get the single NotifTemplateEntityBean object that has a primary key equal to the specified value.
     *
     * @param primaryKeyId the primary key id that will be used to find the row to return.
     * @return the matching NotifTemplateEntityBean object.
     * @throws DBException if no row was found
     */
    public static NotifTemplateEntityBean getNotifTemplateEntityBeanByPrimaryKey(Long primaryKeyId) throws DBException {
        // The Row from getSingleRow is mapped straight through transformReadRow.
        return transformReadRow(ThreadContext.get().getSingleRow(GET_NOTIF_TEMPLATE_ENTITY_BY_PK, primaryKeyId));
    }

    /**
     * Get the single NotifTemplateEntityBean object that has a primary key equal to the specified value
     * and verify its revision against the specified revision.
     */
    public static NotifTemplateEntityBean getNotifTemplateEntityBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException {
        // The bean is fully loaded before verifyRevision compares its stored revision with the
        // given one.
        NotifTemplateEntityBean notifTemplateEntityBean = getNotifTemplateEntityBeanByPrimaryKey(primaryKeyId);
        notifTemplateEntityBean.verifyRevision(revision);
        return notifTemplateEntityBean;
    }

    /**
     * Same filter as the relation query, but bound to a raw template id instead of a parent bean.
     */
    private static final ReadStmtDefinition GET_NOTIF_TEMPLATE_ENTITY_BY_NOTIF_TEMPLATE_ID = new ReadStmtDefinition("select NOTIF_TEMPLATE_ENTITY.NOTIF_TEMPLATE_ENTITY_ID, NOTIF_TEMPLATE_ENTITY.ENTITY_ID, NOTIF_TEMPLATE_ENTITY.NOTIF_TEMPLATE_ID, NOTIF_TEMPLATE_ENTITY.REVISION  from $px$NOTIF_TEMPLATE_ENTITY NOTIF_TEMPLATE_ENTITY  where NOTIF_TEMPLATE_ID = ? ",
                                                                                              new DBType[] { DBType.LONG }, RETURN_TYPES, COLUMNS);

    /**
     * Get the NotifTemplateEntityBean objects that have column NotifTemplateId equal to the specified value.
     *
     * @param notifTemplateId the value id that will be matched in the result rows
     * @param sort the SortOptions that will be applied in the query
     * @return all the matching NotifTemplateEntityBean objects
     * @throws DBException
     */
    public static List<NotifTemplateEntityBean> getNotifTemplateEntityBeanRowsByNotifTemplateId(Long notifTemplateId, SortOption... sort) throws DBException {
        return getNotifTemplateEntityBeanRows(transformReadDef(GET_NOTIF_TEMPLATE_ENTITY_BY_NOTIF_TEMPLATE_ID, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort), notifTemplateId);
    }

    /**
     * Only an attached parent that reports changes is persisted; its new key is copied into the
     * raw id while the parent stays attached.
     */
    protected void handleParents() throws DBException {
        if (mNotifTemplateBeanByNotifTemplateId != null && mNotifTemplateBeanByNotifTemplateId.isBeanChanged()) {
            mNotifTemplateBeanByNotifTemplateId.persist();
            mNotifTemplateId = mNotifTemplateBeanByNotifTemplateId.getPrimaryKeyId();
        }
    }

    @Override
    public void validate() throws CollectionException {
        // Errors are collected rather than thrown one by one, so a bean with both ids null reports
        // two errors in one CollectionException.
        List<Exception> exceptions = new ArrayList<Exception>();
        if (getEntityId() == null) {
            exceptions.add(new DBException("EntityId does not allow nulls."));
        }
        // The limit counts characters of the decimal string, including a minus sign: 12345678901
        // has 11 and fails, -123456789 has 10 and passes.
        if (getEntityId() != null && getEntityId().toString().length() > 10) {
            exceptions.add(new DBException("Length of " + getEntityId().toString().length() + " on EntityId is greater than the allowed scale of 10."));
        }
        if (getNotifTemplateId() == null) {
            exceptions.add(new DBException("NotifTemplateId does not allow nulls."));
        }
        if (getNotifTemplateId() != null && getNotifTemplateId().toString().length() > 10) {
            exceptions.add(new DBException("Length of " + getNotifTemplateId().toString().length() + " on NotifTemplateId is greater than the allowed scale of 10."));
        }

        if (!exceptions.isEmpty()) {
            throw new CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
        }
    }

    /**
     * A null primary key means a new row: the next sequence value is stored on the bean and put
     * first, giving [pk, entityId, templateId] for INSERT_DEF. Otherwise the key is appended,
     * giving [entityId, templateId, pk] for UPDATE_DEF.
     */
    private Object[] getBindVariables() throws DBException {
        List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] { getEntityId(), getNotifTemplateId() });
        if (getPrimaryKeyId() == null) {
            // The key is set on the bean before the insert runs, so it stays set even if the DML
            // later fails.
            setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
            bindVariables.add(0, getPrimaryKeyId());
        } else {
            bindVariables.add(getPrimaryKeyId());
        }
        return bindVariables.toArray();
    }

    @Override
    protected boolean memberEquals(NotifTemplateEntityBean notifTemplateEntityBean) {
        // Compares primary key, entity id and effective template id; the revision is not part of
        // equality.
        return LangUtil.objsEquals(getPrimaryKeyId(), notifTemplateEntityBean.getPrimaryKeyId())
               && LangUtil.objsEquals(getEntityId(), notifTemplateEntityBean.getEntityId())
               && LangUtil.objsEquals(getNotifTemplateId(), notifTemplateEntityBean.getNotifTemplateId());

    }

    @Override
    public Map<String, Object> toMap(boolean includeChildren) throws DBException {
        Map<String, Object> retVal = new LinkedHashMap<String, Object>();
        // The type tag is always "com.renvilia.ops.NotifTemplateEntityBean", built from the simple
        // class name. includeChildren has no effect because this table has no children.
        retVal.put("com.renvilia.bean.type", "com.renvilia.ops." + NotifTemplateEntityBean.class.getSimpleName());
        // Keys are prefixed with the simple class name, and the LinkedHashMap keeps them in this
        // insertion order; the revision is stored as the Revision object itself.
        retVal.put(NotifTemplateEntityBean.class.getSimpleName() + ".PrimaryKeyId", getPrimaryKeyId());
        retVal.put(NotifTemplateEntityBean.class.getSimpleName() + ".Revision", getRevision());
        retVal.put(NotifTemplateEntityBean.class.getSimpleName() + ".EntityId", getEntityId());
        retVal.put(NotifTemplateEntityBean.class.getSimpleName() + ".NotifTemplateId", getNotifTemplateId());
        return retVal;
    }
}
