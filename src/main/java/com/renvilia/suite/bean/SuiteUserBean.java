/*
 * Maps rows of the SUITE_USER table to a bean with typed accessors, validation and optimistic
 * insert, update and delete through the thread's database context, plus a one-to-many link to
 * UserRoleBean children. Reads run static statement definitions, and transformReadRow turns each
 * result row into a bean with its change tracking cleared. Writes go through persist, which
 * validates, binds column values, runs the DML against a revision, then reconciles the children.
 * Children are held as an old snapshot and a new working list; both are filled lazily by the
 * mutators and reset to null after each save.
 */
package com.renvilia.suite.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.collection.BeanIdentityList;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Direction;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@AbstractBean.TableName("SUITE_USER")
public class SuiteUserBean extends AbstractBean<SuiteUserBean> {
    /**
     * The raw name is what revisions, the key sequence and error messages use; SQL text is always
     * built with the tokenized form below.
     */
    public static final String RAW_TABLE_NAME = "SUITE_USER";
    public static final String TOKENIZED_TABLE_NAME = "$px$SUITE_USER";

    /**
     * Sizes match the length limits that validate enforces as literals (50 for text columns, 100
     * for PASSWORD); ACTIVE has no size because it is boolean.
     */
    public enum Columns {
        ACTIVE(null),
        EMAIL(50),
        FIRST_NAME(50),
        LAST_NAME(50),
        PASSWORD(100),
        SUITE_USER_ID(10),
        USER_NAME(50);

        private Integer mSize;

        public Integer getSize() {
            return mSize;
        }

        Columns(Integer size) {
            mSize = size;
        }

        /**
         * Each of these four builds a SortOption on this column; the CI variants pass
         * caseInsensitive true, the plain ones false.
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

    /**
     * The private constructor means only the Columns methods can create a sort, so a sort always
     * names a real column by its enum name.
     */
    public static class SortOption extends AbstractSort {
        private SortOption(Columns col, Direction dir, boolean caseInsensitive) {
            super(col.name(), dir, caseInsensitive);
        }
    }

    /**
     * Defaults to true so a new bean passes the non-null ACTIVE check in validate without an
     * explicit set.
     */
    private Boolean mActive = true;
    private String mEmail;
    private String mFirstName;
    private String mLastName;
    private String mPassword;
    private String mUserName;

    @ColumnMethod
    public Boolean getActive() {
        return mActive;
    }

    @ColumnMethod
    public String getEmail() {
        return mEmail;
    }

    @ColumnMethod
    public String getFirstName() {
        return mFirstName;
    }

    @ColumnMethod
    public String getLastName() {
        return mLastName;
    }

    @ColumnMethod
    public String getPassword() {
        return mPassword;
    }

    @ColumnMethod
    public String getUserName() {
        return mUserName;
    }

    @ColumnMethod
    public void setActive(Boolean active) {
        // The change is recorded with the old value before the field is overwritten; swapping
        // these two lines would record the new value as the old one.
        handleNullAndMemberChange("ACTIVE", mActive, active, false);
        mActive = active;
    }

    @ColumnMethod
    public void setEmail(String email) {
        handleNullAndMemberChange("EMAIL", mEmail, email, false);
        mEmail = email;
    }

    @ColumnMethod
    public void setFirstName(String firstName) {
        handleNullAndMemberChange("FIRST_NAME", mFirstName, firstName, false);
        mFirstName = firstName;
    }

    @ColumnMethod
    public void setLastName(String lastName) {
        handleNullAndMemberChange("LAST_NAME", mLastName, lastName, false);
        mLastName = lastName;
    }

    @ColumnMethod
    public void setPassword(String password) {
        handleNullAndMemberChange("PASSWORD", mPassword, password, false);
        mPassword = password;
    }

    @ColumnMethod
    public void setUserName(String userName) {
        handleNullAndMemberChange("USER_NAME", mUserName, userName, false);
        mUserName = userName;
    }

    /**
     * Positional with COLUMNS and the SELECT list: index 0 LONG for SUITE_USER_ID, 1 BOOLEAN for
     * ACTIVE, 2 to 6 STRING, 7 LONG for REVISION.
     */
    public static final Connection.DBType[] RETURN_TYPES = new Connection.DBType[]{
            Connection.DBType.LONG, Connection.DBType.BOOLEAN, Connection.DBType.STRING,
            Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.STRING,
            Connection.DBType.LONG};
    public static final List<String> COLUMNS = Arrays.asList("SUITE_USER_ID", "ACTIVE", "EMAIL", "FIRST_NAME",
            "LAST_NAME", "PASSWORD", "USER_NAME", "REVISION");
    /**
     * Null means the children have not been touched since load or the last save, so reads go
     * straight to the database.
     */
    private BeanIdentityList<UserRoleBean> mNewUserRoleBeanChildrenBySuiteUserId;
    /**
     * Children as they stood before the first change; handleChildren compares it with the working
     * list to decide what to delete.
     */
    private List<UserRoleBean> mOldUserRoleBeanChildrenBySuiteUserId;
    /**
     * Loads the child rows that point at a given user key, with one LONG bind and UserRoleBean's
     * own column layout.
     */
    private static final StatementDefinition.ReadStmtDefinition GET_USER_ROLE_CHILDREN_BY_SUITE_USER_ID = new StatementDefinition.ReadStmtDefinition(
            "select USER_ROLE.USER_ROLE_ID, USER_ROLE.ROLE_ID, USER_ROLE.SUITE_USER_ID, USER_ROLE.REVISION " +
                    " from $px$USER_ROLE USER_ROLE  where SUITE_USER_ID = ?",
            new Connection.DBType[]{Connection.DBType.LONG}, UserRoleBean.RETURN_TYPES, UserRoleBean.COLUMNS);

    /**
     * While a working list exists it returns a read-only view of it, so unsaved adds and removes
     * are visible; otherwise it queries the database on every call.
     */
    public List<UserRoleBean> getUserRoleBeanChildrenBySuiteUserId() throws Database.DBException {
        if (mNewUserRoleBeanChildrenBySuiteUserId != null) {
            return Collections.unmodifiableList(mNewUserRoleBeanChildrenBySuiteUserId);
        } else {
            return UserRoleBean.getUserRoleBeanRows(GET_USER_ROLE_CHILDREN_BY_SUITE_USER_ID, getPrimaryKeyId());
        }
    }

    /**
     * Captures the snapshot only once; an unsaved bean (no key) gets an empty list since it can
     * have no stored children, a saved one loads them. Every mutator calls this before touching
     * the working list, so the snapshot reflects stored rows rather than pending edits.
     */
    private void manageOldUserRoleBeanChildrenBySuiteUserId() throws Database.DBException {
        if ((getPrimaryKeyId() == null) && (mOldUserRoleBeanChildrenBySuiteUserId == null)) {
            mOldUserRoleBeanChildrenBySuiteUserId = new ArrayList<UserRoleBean>();
        } else if (mOldUserRoleBeanChildrenBySuiteUserId == null) {
            mOldUserRoleBeanChildrenBySuiteUserId = getUserRoleBeanChildrenBySuiteUserId();
        }
    }

    /**
     * Starts the working list as empty for an unsaved bean or as a list built from the stored
     * children, so adds and removes apply on top of what is already saved.
     */
    private void manageNewUserRoleBeanChildrenBySuiteUserId() throws Database.DBException {
        if ((getPrimaryKeyId() == null) && (mNewUserRoleBeanChildrenBySuiteUserId == null)) {
            mNewUserRoleBeanChildrenBySuiteUserId = new BeanIdentityList<UserRoleBean>();
        } else if (mNewUserRoleBeanChildrenBySuiteUserId == null) {
            mNewUserRoleBeanChildrenBySuiteUserId = new BeanIdentityList<UserRoleBean>(getUserRoleBeanChildrenBySuiteUserId());
        }
    }

    /**
     * A null argument is treated as an empty list, which at save time leaves every previously
     * stored child out of the set to keep.
     */
    public void setUserRoleBeanChildrenBySuiteUserId(List<UserRoleBean> list) throws Database.DBException {
        manageOldUserRoleBeanChildrenBySuiteUserId();
        mNewUserRoleBeanChildrenBySuiteUserId = (list == null) ? new BeanIdentityList<UserRoleBean>()
                : new BeanIdentityList<UserRoleBean>(list);
        mIsBeanChanged = true;
    }

    /**
     * Same effect as passing an empty list to the setter; the snapshot is still taken first so the
     * old children can be reconciled on save.
     */
    public void clearUserRoleBeanChildrenBySuiteUserId() throws Database.DBException {
        manageOldUserRoleBeanChildrenBySuiteUserId();
        mNewUserRoleBeanChildrenBySuiteUserId = new BeanIdentityList<UserRoleBean>();
        mIsBeanChanged = true;
    }

    /**
     * Both lists are prepared first so the add lands on top of the stored children instead of
     * replacing them; the changed flag makes the next save run.
     */
    public void addUserRoleBeanChildBySuiteUserId(UserRoleBean obj) throws Database.DBException {
        manageOldUserRoleBeanChildrenBySuiteUserId();
        manageNewUserRoleBeanChildrenBySuiteUserId();
        mNewUserRoleBeanChildrenBySuiteUserId.add(obj);
        mIsBeanChanged = true;
    }

    /**
     * Throws when the working list does not hold the object, and in that case the changed flag is
     * left as it was.
     */
    public void removeUserRoleBeanChildBySuiteUserId(UserRoleBean obj) throws Database.DBException {
        manageOldUserRoleBeanChildrenBySuiteUserId();
        manageNewUserRoleBeanChildrenBySuiteUserId();
        if (!mNewUserRoleBeanChildrenBySuiteUserId.remove(obj)) {
            throw new Database.DBException("UserRoleBean with an id of " + getPrimaryKeyId() + " could not be found as a child to remove.");
        }
        mIsBeanChanged = true;
    }

    /**
     * Seven binds with the key first, matching the order getBindVariables produces for a bean
     * without a key.
     */
    private static final StatementDefinition.OptimisticStmtDefinition INSERT_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,
            "insert into " + TOKENIZED_TABLE_NAME
                    + "(SUITE_USER_ID, ACTIVE, EMAIL, FIRST_NAME, LAST_NAME, PASSWORD, USER_NAME) "
                    + "values (?, ?, ?, ?, ?, ?, ?)",
            new Connection.DBType[]{Connection.DBType.LONG, Connection.DBType.BOOLEAN, Connection.DBType.STRING,
                    Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.STRING,
                    Connection.DBType.STRING});
    /**
     * Six column binds followed by the key for the where clause, matching getBindVariables for a
     * bean that already has a key.
     */
    private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,
            "update " + TOKENIZED_TABLE_NAME
                    + " set ACTIVE = ?, EMAIL = ?, FIRST_NAME = ?, LAST_NAME = ?, PASSWORD = ?, USER_NAME = ? "
                    + "where SUITE_USER_ID = ?",
            new Connection.DBType[]{Connection.DBType.BOOLEAN, Connection.DBType.STRING, Connection.DBType.STRING,
                    Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.LONG});
    private static final StatementDefinition.OptimisticStmtDefinition DELETE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,
            "delete from " + TOKENIZED_TABLE_NAME + " where SUITE_USER_ID = ?",
            new Connection.DBType[]{Connection.DBType.LONG});
    /**
     * Built lazily on first readLock because the row-lock SQL comes from the current database,
     * which is only reachable through the thread context.
     */
    private static StatementDefinition.ReadStmtDefinition sReadLockDef;

    /**
     * Validation runs first, so an invalid bean throws before any SQL runs or a key is drawn from
     * the sequence. Children are handled after the parent row is written so they can be stamped
     * with its key. The returned revision comes from the optimistic DML call.
     */
    private StatementDefinition.Revision persist(StatementDefinition.OptimisticStmtDefinition def,
            StatementDefinition.Revision rev) throws Database.DBException {
        validate();
        StatementDefinition.Revision retVal = ThreadContext.get()
                .executeOptimisticDML(def, rev, getBindVariables());
        handleChildren();
        return retVal;
    }

    @Override
    protected StatementDefinition.Revision persistInsert() throws Database.DBException {
        // Insert passes no revision because the row does not exist yet.
        return persist(INSERT_DEF, null);
    }

    @Override
    protected StatementDefinition.Revision persistUpdate() throws Database.DBException {
        // Update passes the loaded revision so the optimistic DML can check it against the stored
        // row.
        return persist(UPDATE_DEF, getRevision());
    }

    @Override
    protected void persistDelete(boolean cascadeDelete) throws Database.DBException {
        // Children are deleted before the parent row; without cascade the children are left alone
        // and only this row is deleted.
        if (cascadeDelete) {
            List<UserRoleBean> userRoleBeanBySuiteUserIdChildren = getUserRoleBeanChildrenBySuiteUserId();
            for (UserRoleBean child : userRoleBeanBySuiteUserIdChildren) {
                child.delete(cascadeDelete);
            }
        }
        ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
    }

    /**
     * Selects this row by key and revision with the database's row-lock SQL. An empty result means
     * the row was changed or removed since this bean's revision was read, reported as
     * NoRowsAffectedException with the bound SQL. Needs a saved bean whose revision is set.
     */
    public void readLock() throws Database.DBException {
        if (sReadLockDef == null) {
            sReadLockDef = new StatementDefinition.ReadStmtDefinition(
                    ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where SUITE_USER_ID = ? and REVISION = ?"),
                    Connection.DBType.LONG, Connection.DBType.LONG);
        }
        List<SuiteUserBean> jobRows = getSuiteUserBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
        if (jobRows.isEmpty()) {
            throw new Database.NoRowsAffectedException(
                    "Could not lock row by pk and revision "
                            + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
        }
    }

    /**
     * Column order here must stay in step with COLUMNS and RETURN_TYPES; the trailing space joins
     * cleanly with FROM.
     */
    public static final String SELECT = "select SUITE_USER.SUITE_USER_ID, SUITE_USER.ACTIVE, SUITE_USER.EMAIL, " +
            "SUITE_USER.FIRST_NAME, SUITE_USER.LAST_NAME, SUITE_USER.PASSWORD, SUITE_USER.USER_NAME, " +
            "SUITE_USER.REVISION ";
    public static final String FROM = " from " + TOKENIZED_TABLE_NAME + " SUITE_USER ";
    public static final String SELECT_SQL = SELECT + FROM;
    private static final StatementDefinition.ReadStmtDefinition GET_SUITE_USER = new StatementDefinition.ReadStmtDefinition(
            SELECT + FROM, null, SuiteUserBean.RETURN_TYPES, SuiteUserBean.COLUMNS);

    /**
     * The base statement has no where clause; transformReadDef derives the sorted statement from
     * it using the table alias SUITE_USER and the given options.
     */
    public static List<SuiteUserBean> getAllSuiteUserBeanRows(SortOption... sort) throws Database.DBException {
        return getSuiteUserBeanRows(transformReadDef(GET_SUITE_USER, ThreadContext.get().getDatabase(), "SUITE_USER", sort));
    }

    /**
     * Runs any read definition and converts every row; no matching rows gives an empty list.
     */
    public static List<SuiteUserBean> getSuiteUserBeanRows(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars)
            throws Database.DBException {
        List<SuiteUserBean> retVal = new ArrayList<SuiteUserBean>();
        List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
        for (Connection.Row row : rows) {
            retVal.add(SuiteUserBean.transformReadRow(row));
        }
        return retVal;
    }

    public static SuiteUserBean getSingleSuiteUserBean(StatementDefinition.ReadStmtDefinition stmt, Object... bindVars)
            throws Database.DBException {
        Connection.Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
        return SuiteUserBean.transformReadRow(row);
    }

    /**
     * The setters record each loaded value as a change, so the audit items, old values, explicit
     * nulls and changed flag are cleared afterwards; without this a freshly read bean would look
     * edited and be written back on save.
     */
    public final static SuiteUserBean transformReadRow(Connection.Row row) {
        SuiteUserBean suiteUserBean = new SuiteUserBean();
        suiteUserBean.setPrimaryKeyId(row.getLong("SUITE_USER_ID"));
        suiteUserBean.setActive(row.getBoolean("ACTIVE"));
        suiteUserBean.setEmail(row.getString("EMAIL"));
        suiteUserBean.setFirstName(row.getString("FIRST_NAME"));
        suiteUserBean.setLastName(row.getString("LAST_NAME"));
        suiteUserBean.setPassword(row.getString("PASSWORD"));
        suiteUserBean.setUserName(row.getString("USER_NAME"));
        // The revision is tagged with the raw table name and the REVISION column so later updates,
        // deletes and readLock can check it.
        suiteUserBean.setRevision(new StatementDefinition.Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
        suiteUserBean.mAuditItems.clear();
        suiteUserBean.mOldVals.clear();
        suiteUserBean.mExplicitNullFields.clear();
        suiteUserBean.mIsBeanChanged = false;
        return suiteUserBean;
    }

    private static final StatementDefinition.ReadStmtDefinition GET_SUITE_USER_BY_PK = new StatementDefinition.ReadStmtDefinition(
            SELECT + FROM + " where SUITE_USER_ID = ?", new Connection.DBType[]{Connection.DBType.LONG},
            SuiteUserBean.RETURN_TYPES, SuiteUserBean.COLUMNS);

    public static SuiteUserBean getSuiteUserBeanByPrimaryKey(Long primaryKeyId) throws Database.DBException {
        return SuiteUserBean.transformReadRow(ThreadContext.get().getSingleRow(GET_SUITE_USER_BY_PK, primaryKeyId));
    }

    /**
     * Loads by key, then verifyRevision compares the loaded revision with the caller's.
     */
    public static SuiteUserBean getSuiteUserBeanByPrimaryKeyAndRevision(Long primaryKeyId,
            StatementDefinition.Revision revision) throws Database.DBException {
        SuiteUserBean suiteUserBean = getSuiteUserBeanByPrimaryKey(primaryKeyId);
        suiteUserBean.verifyRevision(revision);
        return suiteUserBean;
    }

    private static final StatementDefinition.ReadStmtDefinition GET_SUITE_USER_BY_USER_NAME = new StatementDefinition.ReadStmtDefinition(
            SELECT + FROM + " where USER_NAME = ? ", new Connection.DBType[]{Connection.DBType.STRING},
            SuiteUserBean.RETURN_TYPES, SuiteUserBean.COLUMNS);

    /**
     * Looks up a single user by exact USER_NAME through getSingleRow.
     */
    public static SuiteUserBean getSuiteUserBeanByUserName(String userName) throws Database.DBException {
        return SuiteUserBean.transformReadRow(ThreadContext.get().getSingleRow(GET_SUITE_USER_BY_USER_NAME, userName));
    }

    /**
     * The helper receives the snapshot and working list and returns the children to save; each
     * gets this bean's key, which getBindVariables assigned on insert, before it is persisted.
     * Both lists are then reset so later reads see the database again.
     */
    protected void handleChildren() throws Database.DBException {
        List<UserRoleBean> persistableUserRoleBeanChildrenBySuiteUserId = deleteOldChildrenReturnChildrenToPersist(
                mOldUserRoleBeanChildrenBySuiteUserId, mNewUserRoleBeanChildrenBySuiteUserId);
        for (UserRoleBean bean : persistableUserRoleBeanChildrenBySuiteUserId) {
            bean.setSuiteUserId(getPrimaryKeyId());
            bean.persist();
        }
        mOldUserRoleBeanChildrenBySuiteUserId = null;
        mNewUserRoleBeanChildrenBySuiteUserId = null;
    }

    @Override
    public void validate() throws Database.CollectionException {
        List<Exception> exceptions = new ArrayList<Exception>();
        if (getActive() == null) {
            exceptions.add(new Database.DBException("Active does not allow nulls."));
        }
        if (getEmail() != null && getEmail().length() > 50) {
            exceptions.add(new Database.DBException("Length of " + getEmail().length() + " on Email is greater than the allowed length of 50."));
        }
        if (getFirstName() != null && getFirstName().length() > 50) {
            exceptions.add(new Database.DBException("Length of " + getFirstName().length() + " on FirstName is greater than the allowed length of 50."));
        }
        if (getLastName() != null && getLastName().length() > 50) {
            exceptions.add(new Database.DBException("Length of " + getLastName().length() + " on LastName is greater than the allowed length of 50."));
        }
        if (getPassword() == null) {
            exceptions.add(new Database.DBException("Password does not allow nulls."));
        }
        if (getPassword() != null && getPassword().length() > 100) {
            exceptions.add(new Database.DBException("Length of " + getPassword().length() + " on Password is greater than the allowed length of 100."));
        }
        if (getUserName() == null) {
            exceptions.add(new Database.DBException("UserName does not allow nulls."));
        }
        if (getUserName() != null && getUserName().length() > 50) {
            exceptions.add(new Database.DBException("Length of " + getUserName().length() + " on UserName is greater than the allowed length of 50."));
        }
        if (!exceptions.isEmpty()) {
            throw new Database.CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
        }
    }

    /**
     * Column values come first in getter order, then the key is placed per the comment below. For
     * a new bean whose sequence returns 42 the result is [42, active, email, first, last,
     * password, userName]; for a saved bean with key 7 it is [active, email, first, last,
     * password, userName, 7]. Drawing the key here means the bean has its key from this point on.
     */
    private Object[] getBindVariables() throws Database.DBException {
        List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[]{getActive(), getEmail(), getFirstName(),
                getLastName(), getPassword(), getUserName()});
        // Insert binds the new key first; update binds the key last for the where clause.
        if (getPrimaryKeyId() == null) {
            setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
            bindVariables.add(0, getPrimaryKeyId());
        } else {
            bindVariables.add(getPrimaryKeyId());
        }
        return bindVariables.toArray();
    }

    @Override
    protected boolean memberEquals(SuiteUserBean suiteUserBean) {
        return LangUtil.objsEquals(getPrimaryKeyId(), suiteUserBean.getPrimaryKeyId())
                && LangUtil.objsEquals(getActive(), suiteUserBean.getActive())
                && LangUtil.objsEquals(getEmail(), suiteUserBean.getEmail())
                && LangUtil.objsEquals(getFirstName(), suiteUserBean.getFirstName())
                && LangUtil.objsEquals(getLastName(), suiteUserBean.getLastName())
                && LangUtil.objsEquals(getPassword(), suiteUserBean.getPassword())
                && LangUtil.objsEquals(getUserName(), suiteUserBean.getUserName());
    }

    @Override
    public Map<String, Object> toMap(boolean includeChildren) throws Database.DBException {
        Map<String, Object> retVal = new LinkedHashMap<String, Object>();
        retVal.put("com.renvilia.bean.type", "com.renvilia.suite.SuiteUserBean");
        retVal.put("SuiteUserBean.PrimaryKeyId", getPrimaryKeyId());
        retVal.put("SuiteUserBean.Revision", getRevision());
        retVal.put("SuiteUserBean.Active", getActive());
        retVal.put("SuiteUserBean.Email", getEmail());
        retVal.put("SuiteUserBean.FirstName", getFirstName());
        retVal.put("SuiteUserBean.LastName", getLastName());
        retVal.put("SuiteUserBean.Password", getPassword());
        retVal.put("SuiteUserBean.UserName", getUserName());
        // The lists are prepared first, so the children are read from the working list; a bean
        // without one gets a new working list built from its stored children as a side effect of
        // this call.
        if (includeChildren) {
            manageOldUserRoleBeanChildrenBySuiteUserId();
            manageNewUserRoleBeanChildrenBySuiteUserId();
            childMapHelper("SuiteUserBean.UserRoleBean", retVal, getUserRoleBeanChildrenBySuiteUserId(), "SuiteUserId");
        }
        return retVal;
    }
}
