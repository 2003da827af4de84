/*
 * Maps rows of the CUSTOM_CALENDAR table to beans and back. Static finders run SELECT statements
 * through the current ThreadContext and turn each row into a bean with transformReadRow.
 * persistInsert, persistUpdate and persistDelete issue optimistic DML that carries the bean's
 * revision. JOB_STATE children that reference the calendar are tracked as an old snapshot and a
 * new working list; the child mutators fill both lazily. handleChildren runs after each insert or
 * update, persists the children it gets back, then resets both lists to null. validate runs before
 * every write, and the key sits first in the bind order for insert and last for update.
 */
package com.renvilia.ops.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.collection.BeanIdentityList;
import com.renvilia.jdk.db.Connection;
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The same plain name is kept in RAW_TABLE_NAME, which is used for revisions, the key sequence and
 * validation messages.
 */
@AbstractBean.TableName("CUSTOM_CALENDAR")
public class CustomCalendarBean extends AbstractBean<CustomCalendarBean> {

        public static final String RAW_TABLE_NAME = "CUSTOM_CALENDAR";

        /**
         * Every SQL string in this class, including SELECT and FROM, writes the table through this
         * $px$ token rather than the bare name.
         */
        public static final String TOKENIZED_TABLE_NAME = "$px$CUSTOM_CALENDAR";



        // //////////////////////////////////////////////////////////////////////
        // //
        // Database Columns //
        // //////////////////////////////////////////////////////////////////////

        public static enum Columns {

                /**
                 * The sizes for DATES (16777215) and NAME (100) are the same limits that validate
                 * hardcodes, so a change here must be repeated there.
                 */
                CUSTOM_CALENDAR_ID(10),

                DATES(16777215),

                NAME(100);

                /**
                 * Only getSize reads the size; validation does not consult it.
                 */
                private Integer mSize;
                public Integer getSize() {
                    return mSize;
                }

                Columns(Integer size) {
                    mSize = size;
                }

                /**
                 * Each sort factory passes the enum constant's name, so sorting refers to the SQL
                 * column name; the CI variants differ only by passing true for case-insensitivity.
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
           * The private constructor means sort options can only come from the Columns factories.
           */
          private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
              super(col.name(), dir, caseInsensitive);
          }
        }


        /** Dates */
        @ColumnMethod
        public String getDates() {
                return mDates;
        }


        /** Name */
        @ColumnMethod
        public String getName() {
                return mName;
        }


        /** Dates */
        @ColumnMethod
        public void setDates(String dates) {
                // The current mDates is passed as the old value before the field is overwritten;
                // reversing these two lines would report old and new as equal.
                handleNullAndMemberChange(Columns.DATES.name(), mDates, dates, false);
                mDates = dates;
        }

        /** Name */
        @ColumnMethod
        public void setName(String name) {
                // Same order as setDates: the change is reported with the previous mName before it
                // is replaced.
                handleNullAndMemberChange(Columns.NAME.name(), mName, name, false);
                mName = name;
        }

        

        
        /**
         * Both fields stay null until set or loaded, and validate rejects null in either.
         */
        private String mDates;
        private String mName;


        // Static Lists
        public static final DBType[] RETURN_TYPES = {DBType.LONG,DBType.CLOB,DBType.STRING,DBType.LONG};

        /**
         * Positions match RETURN_TYPES and the SELECT list: ID is LONG, DATES is CLOB, NAME is
         * STRING, REVISION is LONG.
         */
        public static final List<String> COLUMNS = Arrays.asList("CUSTOM_CALENDAR_ID","DATES","NAME","REVISION");

        /**
         * Null means the children were never touched, so reads fall through to the database; once
         * filled it holds the pending child set.
         */
        private BeanIdentityList<JobStateBean> mNewJobStateBeanChildrenByCustomCalendarId;
        /**
         * Snapshot of the children as they stood before the first change, kept for handleChildren
         * to compare against.
         */
        private List<JobStateBean> mOldJobStateBeanChildrenByCustomCalendarId;
        /**
         * Selects JOB_STATE rows by CUSTOM_CALENDAR_ID with one LONG bind, reusing JobStateBean's
         * return types and column list.
         */
        private static final ReadStmtDefinition GET_JOB_STATE_CHILDREN_BY_CUSTOM_CALENDAR_ID = new ReadStmtDefinition("select JOB_STATE.JOB_STATE_ID, JOB_STATE.CUSTOM_CALENDAR_ID, JOB_STATE.EFFECTIVE_DATE, JOB_STATE.END_DATE, JOB_STATE.JOB_ID, JOB_STATE.JOB_STATUS, JOB_STATE.SCHEDULE, JOB_STATE.REVISION " + " from $px$JOB_STATE JOB_STATE " + " where CUSTOM_CALENDAR_ID = ?",new DBType[] {DBType.LONG},JobStateBean.RETURN_TYPES,JobStateBean.COLUMNS);

        /**
         * Pending changes win: if a working list exists it is returned read-only; otherwise the
         * children are queried with this bean's key, which is null for an unsaved bean.
         */
        public  List<JobStateBean> getJobStateBeanChildrenByCustomCalendarId() throws DBException {
                if (null != mNewJobStateBeanChildrenByCustomCalendarId) {
                        return Collections.unmodifiableList(mNewJobStateBeanChildrenByCustomCalendarId);
                }
                return JobStateBean.getJobStateBeanRows(GET_JOB_STATE_CHILDREN_BY_CUSTOM_CALENDAR_ID,getPrimaryKeyId());
        }

        private void manageOldJobStateBeanChildrenByCustomCalendarId() throws DBException {

                // An unsaved bean gets an empty snapshot without a query; after the first call the
                // snapshot is never replaced, so later edits do not move it.
                if (null == getPrimaryKeyId() && null == mOldJobStateBeanChildrenByCustomCalendarId) {
                        mOldJobStateBeanChildrenByCustomCalendarId = new ArrayList<>();
                } else if (null == mOldJobStateBeanChildrenByCustomCalendarId) {
                        mOldJobStateBeanChildrenByCustomCalendarId = getJobStateBeanChildrenByCustomCalendarId();
                }
        }

        private void manageNewJobStateBeanChildrenByCustomCalendarId() throws DBException {

                // For a saved bean the working list starts as a copy of the current database
                // children, so add and remove act on what is really there.
                if (null == getPrimaryKeyId() && null == mNewJobStateBeanChildrenByCustomCalendarId) {
                        mNewJobStateBeanChildrenByCustomCalendarId = new BeanIdentityList<>();
                } else if (null == mNewJobStateBeanChildrenByCustomCalendarId) {
                        mNewJobStateBeanChildrenByCustomCalendarId = new BeanIdentityList<>(getJobStateBeanChildrenByCustomCalendarId());
                }
        }

        public void setJobStateBeanChildrenByCustomCalendarId(List<JobStateBean> list) throws DBException {
                // The snapshot is taken before replacement so the children that existed before the
                // change stay known; a null argument becomes an empty list.
                manageOldJobStateBeanChildrenByCustomCalendarId();

                mNewJobStateBeanChildrenByCustomCalendarId = (null == list) ? new BeanIdentityList<JobStateBean>() : new BeanIdentityList<>(list);
                mIsBeanChanged = true;
        }

        public void clearJobStateBeanChildrenByCustomCalendarId() throws DBException {
                manageOldJobStateBeanChildrenByCustomCalendarId();

                mNewJobStateBeanChildrenByCustomCalendarId = new BeanIdentityList<>();
                mIsBeanChanged = true;
        }

        public void addJobStateBeanChildByCustomCalendarId(JobStateBean obj) throws DBException {
                manageOldJobStateBeanChildrenByCustomCalendarId();
                // Both helpers run before the add; without the second, the add would hit a null
                // list or start from nothing instead of the current children.
                manageNewJobStateBeanChildrenByCustomCalendarId();

                mNewJobStateBeanChildrenByCustomCalendarId.add(obj);
                mIsBeanChanged = true;
        }

        public void removeJobStateBeanChildByCustomCalendarId(JobStateBean obj) throws DBException {
                manageOldJobStateBeanChildrenByCustomCalendarId();
                manageNewJobStateBeanChildrenByCustomCalendarId();

                // remove returns false when the object is not in the working list; the message
                // then reports this calendar's key.
                if (!mNewJobStateBeanChildrenByCustomCalendarId.remove(obj)) {
                        throw new DBException("JobStateBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
                }
                mIsBeanChanged = true;
        }


        /**
         * Bind order is id, dates, name for INSERT and dates, name, id for UPDATE, matching the
         * two layouts getBindVariables builds.
         */
        private static final OptimisticStmtDefinition INSERT_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,"insert into " + TOKENIZED_TABLE_NAME + "(CUSTOM_CALENDAR_ID, DATES, NAME) values (?, ?, ?)", new DBType[] {DBType.LONG,DBType.CLOB,DBType.STRING});
        private static final OptimisticStmtDefinition UPDATE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,"update " + TOKENIZED_TABLE_NAME + " set DATES = ?, NAME = ? where CUSTOM_CALENDAR_ID = ?", new DBType[] {DBType.CLOB,DBType.STRING,DBType.LONG});
        private static final OptimisticStmtDefinition DELETE_DEF = new OptimisticStmtDefinition(RAW_TABLE_NAME,"delete from " + TOKENIZED_TABLE_NAME + " where CUSTOM_CALENDAR_ID = ?", new DBType[] {DBType.LONG});

        ////////////////////////////////////////////////
        // Persistence Methods //
        ////////////////////////////////////////////////

        private Revision persist(OptimisticStmtDefinition def, Revision rev) throws DBException {
                        // Validation comes first, so an invalid bean throws before any DML runs
                        // and before getBindVariables draws a key from the sequence.
                        validate();
                        Revision retVal = ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
                        // Children are written after the parent row so that, on insert, the key
                        // just assigned is available to set on each child.
                        handleChildren();
            return retVal;
        }

        @Override
        protected Revision persistInsert() throws DBException {
                // An insert has no prior revision to check, so null is passed.
                return persist(INSERT_DEF, null);
        }

        @Override
        protected Revision persistUpdate() throws DBException {
                // The bean's current revision is passed so the optimistic update can check it
                // against the row.
                return persist(UPDATE_DEF, getRevision());
        }

        @Override
        protected void persistDelete(boolean cascadeDelete) throws DBException {
                // With cascade, each child is deleted (passing the flag on) before the parent row,
                // so children never outlive the row they reference.
                if (cascadeDelete) {
                        List<JobStateBean> jobStateBeanByCustomCalendarIdChildren = getJobStateBeanChildrenByCustomCalendarId();
                        for (JobStateBean child :jobStateBeanByCustomCalendarIdChildren) {
                                child.delete(cascadeDelete);
                        }

                }

                // The delete binds only the key; the revision goes to the optimistic check.
                ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
        }

        public void readLock() throws DBException {
                // The lock SQL depends on the database's getRowLockSQL, so it is built on first
                // use and cached in a static field shared by every instance.
                if (null == sReadLockDef) {
                        sReadLockDef = new ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where CUSTOM_CALENDAR_ID = ? and REVISION = ?"), DBType.LONG, DBType.LONG);
                }
                List<CustomCalendarBean> jobRows = getCustomCalendarBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
                // No row by this key and revision means the row is gone or its revision has moved;
                // the exception text carries the SQL with the values substituted.
                if (jobRows.isEmpty()) {
                        throw new NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));

                }
        }

        private static StatementDefinition.ReadStmtDefinition sReadLockDef;
        public static final String SELECT = "select CUSTOM_CALENDAR.CUSTOM_CALENDAR_ID, CUSTOM_CALENDAR.DATES, CUSTOM_CALENDAR.NAME, CUSTOM_CALENDAR.REVISION ";
        public static final String FROM = " from $px$CUSTOM_CALENDAR CUSTOM_CALENDAR ";
        /**
         * Every finder in this class appends its where clause to SELECT_SQL, so the column set and
         * order are the same everywhere.
         */
        public static final String SELECT_SQL = SELECT + FROM;

        private static final ReadStmtDefinition GET_CUSTOM_CALENDAR = new ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

        public static List<CustomCalendarBean> getAllCustomCalendarBeanRows(SortOption ... sort) throws DBException {
                // transformReadDef applies the sort options to the unfiltered query; with no
                // options the read definition is passed as it stands.
                return getCustomCalendarBeanRows(transformReadDef(GET_CUSTOM_CALENDAR, ThreadContext.get().getDatabase(), CustomCalendarBean.RAW_TABLE_NAME, sort));
        }

        public static List<CustomCalendarBean> getCustomCalendarBeanRows(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
                List<CustomCalendarBean> retVal = new ArrayList<>();
                // Each returned row becomes one bean, so an empty result gives an empty list.
                List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
                for (Row row : rows) {
                        retVal.add(transformReadRow(row));
                }
                return retVal;
        }

        public static CustomCalendarBean getSingleCustomCalendarBean(ReadStmtDefinition stmt, Object... bindVars) throws DBException {
                Connection.Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
                return transformReadRow(row);
        }

        public static final CustomCalendarBean transformReadRow(Connection.Row row) {

                // A new bean is filled through its setters, which record changes, so the tracking
                // state is cleared afterwards.
                CustomCalendarBean customCalendarBean = new CustomCalendarBean();

                customCalendarBean.setPrimaryKeyId(row.getLong("CUSTOM_CALENDAR_ID"));
                customCalendarBean.setDates(row.getString("DATES"));
                customCalendarBean.setName(row.getString("NAME"));
                // The revision is tied to the plain table name together with the row's REVISION
                // value.
                customCalendarBean.setRevision(new Revision(RAW_TABLE_NAME, row.getLong("REVISION")));

                // clear holdings
                customCalendarBean.mAuditItems.clear();
                customCalendarBean.mOldVals.clear();
                customCalendarBean.mExplicitNullFields.clear();
                // After clearing, a freshly read bean looks unchanged and its old values are
                // empty.
                customCalendarBean.mIsBeanChanged = false;
                return customCalendarBean;
        }


        /**
         * Reads one calendar by NAME with one STRING bind.
         */
        private static final ReadStmtDefinition GET_CUSTOM_CALENDAR_BY_NAME = new ReadStmtDefinition(SELECT_SQL + " where NAME = ? ", new DBType[] {DBType.STRING}, RETURN_TYPES, COLUMNS);

        public static CustomCalendarBean getCustomCalendarBeanByName(String name) throws DBException {
                return transformReadRow(ThreadContext.get().getSingleRow(GET_CUSTOM_CALENDAR_BY_NAME, name));
        }

        private static final ReadStmtDefinition GET_CUSTOM_CALENDAR_BY_PK = new ReadStmtDefinition(SELECT_SQL + " where CUSTOM_CALENDAR_ID = ?", new DBType[] {DBType.LONG}, RETURN_TYPES, COLUMNS);

        public static CustomCalendarBean getCustomCalendarBeanByPrimaryKey(Long primaryKeyId) throws DBException {
                return transformReadRow(ThreadContext.get().getSingleRow(GET_CUSTOM_CALENDAR_BY_PK, primaryKeyId));
        }

        public static CustomCalendarBean getCustomCalendarBeanByPrimaryKeyAndRevision(Long primaryKeyId, Revision revision) throws DBException {
                // The row is loaded by key first, then verifyRevision compares its revision with
                // the one given.
                CustomCalendarBean customCalendarBean = getCustomCalendarBeanByPrimaryKey(primaryKeyId);
                customCalendarBean.verifyRevision(revision);
                return customCalendarBean;
        }
        protected void handleChildren() throws DBException {
                // If the children were never touched, both lists are null when passed. Each bean
                // returned gets this calendar's key set before it is persisted.
                List<JobStateBean> persistableJobStateBeanChildrenByCustomCalendarId = deleteOldChildrenReturnChildrenToPersist(mOldJobStateBeanChildrenByCustomCalendarId, mNewJobStateBeanChildrenByCustomCalendarId);
                for (JobStateBean bean: persistableJobStateBeanChildrenByCustomCalendarId) {
                        bean.setCustomCalendarId(getPrimaryKeyId());
                        bean.persist();
                }
                // Clearing both lists ends the pending change, so the next child read goes back to
                // the database.
                mOldJobStateBeanChildrenByCustomCalendarId = null;
                mNewJobStateBeanChildrenByCustomCalendarId = null;
        }

        @Override
        public void validate() throws CollectionException {
                // All failures are collected before throwing: a bean with null dates and a
                // 150-character name gets two exceptions in one CollectionException.
                List<Exception> exceptions = new ArrayList<>();

                if (null == getDates()) {
                        exceptions.add(new DBException("Dates does not allow nulls."));
                }

                // The length check runs only when the value is non-null, so a null adds just the
                // null error, not a second one.
                if (null != getDates() && getDates().length() > 16777215) {
                        exceptions.add(new DBException("Length of " + getDates().length() + " on Dates is greater than the allowed length of 16777215."));
                }

                if (null == getName()) {
                        exceptions.add(new DBException("Name does not allow nulls."));
                }

                if (null != getName() && getName().length() > 100) {
                        exceptions.add(new DBException("Length of " + getName().length() + " on Name is greater than the allowed length of 100."));
                }
                if (!exceptions.isEmpty()) {
                        throw new CollectionException(exceptions,"Validation of the bean " + RAW_TABLE_NAME + " failed.");
                }
        }

        /**
         * For a new bean with dates "x", name "n" and a sequence value of 42 the result is [42,
         * "x", "n"], matching INSERT; for saved key 7 it is ["x", "n", 7], matching UPDATE.
         */
        private Object[] getBindVariables() throws DBException {
                List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] {getDates(),getName()});

                if (null == getPrimaryKeyId()) {
                        // Drawing the key here assigns it to the bean as a side effect, so each
                        // call on an unsaved bean uses up one sequence value.
                        setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
                        bindVariables.add(0,getPrimaryKeyId());
                } else {
                        bindVariables.add(getPrimaryKeyId());
                }

                return bindVariables.toArray();
        }

        @Override
        protected boolean memberEquals(CustomCalendarBean customCalendarBean) {
                // Compares key, dates and name only; revision and children are not part of
                // equality.
                return LangUtil.objsEquals(getPrimaryKeyId(),customCalendarBean.getPrimaryKeyId()) && LangUtil.objsEquals(getDates(),customCalendarBean.getDates()) && LangUtil.objsEquals(getName(),customCalendarBean.getName());
        }
        /** Returns a linked hash map of prefixed-field keys as well as their field values */
        @Override
        public Map<String, Object> toMap(boolean includeChildren) throws DBException {
                Map<String, Object> retVal = new LinkedHashMap<>();
                // A fixed type marker is put first, and the LinkedHashMap keeps the entries in
                // insertion order.
                retVal.put("com.renvilia.bean.type", "com.renvilia.ops.CustomCalendarBean");

                retVal.put("CustomCalendarBean.PrimaryKeyId", getPrimaryKeyId());
                retVal.put("CustomCalendarBean.Revision", getRevision());

                retVal.put("CustomCalendarBean.Dates", getDates());
                retVal.put("CustomCalendarBean.Name", getName());

                if (includeChildren) {
                        // Both helpers fill the snapshot and the working list, so the getter
                        // returns the working list; this sets child state without marking the bean
                        // changed.
                        manageOldJobStateBeanChildrenByCustomCalendarId();
                        manageNewJobStateBeanChildrenByCustomCalendarId();
                        childMapHelper("CustomCalendarBean.JobStateBean", retVal, getJobStateBeanChildrenByCustomCalendarId(), "CustomCalendarId");
                }

                return retVal;

        }

}
