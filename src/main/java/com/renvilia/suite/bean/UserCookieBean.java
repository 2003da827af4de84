/*
 * Maps rows of the USER_COOKIE table to bean objects and writes them back. Static read methods run
 * statement definitions through the current thread's ThreadContext and turn each returned Row into
 * a bean through transformReadRow, which then resets the change tracking so a loaded bean counts
 * as unchanged. Setters report every value change to the base class before storing it. Inserts and
 * updates first run validate, then build bind variables, drawing a new sequence id when the bean
 * has none, and execute optimistic DML with the bean's revision.
 */
package com.renvilia.suite.bean;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.bean.AbstractSort;
import com.renvilia.jdk.collection.ArrayUtil;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Database.DBException;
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
 * This class represents a USER_COOKIE table row, and since the primary key is a single sequence column,
 * this acts as a POJO for the row. <br>
 * USER_COOKIE schema definition: <br>
 * [COOKIE, 255]<br>
 * [USER_COOKIE_ID, 10]<br>
 * [USER_NAME, 50]<br>
 * [USER_STATE, 65535]<br>
 * <br>See documentation in {@link com.renvilia.jdk.bean.AbstractBean}
 *
 * @see com.renvilia.jdk.bean.AbstractBean
 * @see com.renvilia.jdk.bean.AbstractSort
 */
@AbstractBean.TableName("USER_COOKIE")
public class UserCookieBean extends AbstractBean<UserCookieBean> {
    /**
     * Used as the key for sequence lookups, revision objects and the DML statement definitions,
     * while the SQL strings use the same $px$USER_COOKIE form as TOKENIZED_TABLE_NAME.
     */
    public static final String RAW_TABLE_NAME = "USER_COOKIE";
    public static final String TOKENIZED_TABLE_NAME = "$px$USER_COOKIE";



    /**
     * Each constant carries the column size; the 255, 50 and 65535 sizes match the length limits
     * checked in validate, while the size of USER_COOKIE_ID is not checked there.
     */
    public enum Columns {
        COOKIE(255),
        USER_COOKIE_ID(10),
        USER_NAME(50),
        USER_STATE(65535)
        ;
        private Integer mSize;
        public Integer getSize() { return mSize; }
        Columns(Integer size) { mSize = size; }
        /**
         * The asc and desc helpers pass false and the CI helpers pass true for case-insensitive
         * ordering, always using the constant's name() as the column.
         */
        public SortOption asc() { return new SortOption(this, Direction.ASC, false); }
        public SortOption desc() { return new SortOption(this, Direction.DESC, false); }
        public SortOption ascCI() { return new SortOption(this, Direction.ASC, true); }
        public SortOption descCI() { return new SortOption(this, Direction.DESC, true); }
    }
    public static class SortOption extends AbstractSort {
        /**
         * The constructor is private, so a SortOption can only come from a Columns constant and
         * its column name is always one of the four table columns.
         */
        private SortOption(Columns col, Direction dir, boolean isCaseInsen) { super(col.name(), dir, isCaseInsen); }
    }


    private String mCookie;
    private String mUserName;
    private String mUserState;


    @AbstractBean.ColumnMethod
    public String getCookie() {
        return mCookie;
    }

    @AbstractBean.ColumnMethod
    public String getUserName() {
        return mUserName;
    }

    @AbstractBean.ColumnMethod
    public String getUserState() {
        return mUserState;
    }



    @AbstractBean.ColumnMethod
    public void setCookie(String cookie) {
        // The base class is called before the assignment so it receives the old and new values
        // together; swapping the two lines would pass the new value as both.
        handleNullAndMemberChange("COOKIE", mCookie, cookie, false);
        this.mCookie = cookie;
    }

    @AbstractBean.ColumnMethod
    public void setUserName(String userName) {
        handleNullAndMemberChange("USER_NAME", mUserName, userName, false);
        this.mUserName = userName;
    }

    @AbstractBean.ColumnMethod
    public void setUserState(String userState) {
        handleNullAndMemberChange("USER_STATE", mUserState, userState, false);
        this.mUserState = userState;
    }



    /**
     * validate runs before getBindVariables, so a bean with a null or overlong field throws before
     * a sequence number is drawn or any SQL executes.
     */
    private StatementDefinition.Revision persist(StatementDefinition.OptimisticStmtDefinition def, StatementDefinition.Revision rev) throws Database.DBException {
        validate();
        return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
    }

    /**
     * Insert passes a null revision because the row does not exist yet, while update passes the
     * bean's current revision to executeOptimisticDML.
     */
    protected StatementDefinition.Revision persistInsert() throws Database.DBException{ return persist(INSERT_DEF, null); }
    protected StatementDefinition.Revision persistUpdate() throws Database.DBException{ return persist(UPDATE_DEF, getRevision()); }

    protected void persistDelete(boolean cascadeDelete) throws Database.DBException{
        // The primary key is the only bind variable, matching the single placeholder in
        // DELETE_DEF, and the current revision goes along with it.
        ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
    }

    private static StatementDefinition.ReadStmtDefinition sReadLockDef;
    public void readLock() throws Database.DBException {
        // Built lazily on first use from the current thread's Database row lock SQL and then
        // reused by every later call.
        if (sReadLockDef == null)
            sReadLockDef = new StatementDefinition.ReadStmtDefinition(ThreadContext.get().getDatabase().getRowLockSQL(SELECT, FROM, "where USER_COOKIE_ID = ? and REVISION = ?"), DBType.LONG, DBType.LONG);
        List<UserCookieBean> jobRows = getUserCookieBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());
        // The primary key and raw revision number are the two LONG binds; an empty result means no
        // row matched that pair, so the exception includes the SQL with both values substituted.
        if (jobRows.isEmpty())
            throw new Database.NoRowsAffectedException("Could not lock row by pk and revision " + ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
    }


    /**
     * RETURN_TYPES and COLUMNS follow the select list order: id LONG, cookie STRING, user name
     * STRING, state CLOB, revision LONG, so a change to SELECT needs matching changes here.
     */
    public static final DBType[] RETURN_TYPES = new DBType[]{DBType.LONG, DBType.STRING, DBType.STRING, DBType.CLOB, DBType.LONG};
    public static final List<String> COLUMNS = Arrays.asList("USER_COOKIE_ID", "COOKIE", "USER_NAME", "USER_STATE", "REVISION");
    public static final String SELECT = "select USER_COOKIE.USER_COOKIE_ID, USER_COOKIE.COOKIE, USER_COOKIE.USER_NAME, USER_COOKIE.USER_STATE, USER_COOKIE.REVISION ";
    public static final String FROM = " from $px$USER_COOKIE USER_COOKIE ";
    public static final String SELECT_SQL = SELECT + FROM;
    /**
     * The insert binds the id first and then the three fields, which is why getBindVariables puts
     * a newly drawn id at index 0.
     */
    private static final StatementDefinition.OptimisticStmtDefinition INSERT_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,"insert into $px$USER_COOKIE(USER_COOKIE_ID, COOKIE, USER_NAME, USER_STATE) values (?, ?, ?, ?)",new DBType[]{DBType.LONG,DBType.STRING,DBType.STRING,DBType.CLOB});
    /**
     * The update binds the three fields first and the id last, matching getBindVariables appending
     * an existing id at the end.
     */
    private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,"update $px$USER_COOKIE set COOKIE = ?, USER_NAME = ?, USER_STATE = ? where USER_COOKIE_ID = ?",new DBType[]{DBType.STRING,DBType.STRING,DBType.CLOB,DBType.LONG});
    private static final StatementDefinition.OptimisticStmtDefinition DELETE_DEF = new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,"delete from $px$USER_COOKIE where USER_COOKIE_ID = ?",new DBType[]{DBType.LONG});

    /**
     * Selects all USER_COOKIE rows
     */
    private static final StatementDefinition.ReadStmtDefinition GET_USER_COOKIE = new StatementDefinition.ReadStmtDefinition(SELECT_SQL, null, RETURN_TYPES, COLUMNS);

    public static List<UserCookieBean> getAllUserCookieBeanRows(SortOption... sort) throws Database.DBException {
        // The base select is combined with the given sort options by transformReadDef for the
        // current database before the query runs.
        return getUserCookieBeanRows(transformReadDef(GET_USER_COOKIE, ThreadContext.get().getDatabase(), RAW_TABLE_NAME, sort));
    }

    public static List<UserCookieBean> getUserCookieBeanRows(StatementDefinition.ReadStmtDefinition stmt, Object ... bindVars) throws Database.DBException {
        List<UserCookieBean> retVal = new ArrayList<UserCookieBean>();
        // The query result is converted row by row, so no matching rows gives an empty list.
        List<Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
        for (Row row : rows) {
            retVal.add(transformReadRow(row));
        }
        return retVal;
    }

    public static UserCookieBean getSingleUserCookieBean(StatementDefinition.ReadStmtDefinition stmt, Object ... bindVars) throws Database.DBException {
        Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
        return transformReadRow(row);
    }

    /**
     * Each setter records its value as a change, so the four clears afterwards reset audit items,
     * old values, explicit nulls and the changed flag, leaving a freshly read bean clean.
     */
    public static final UserCookieBean transformReadRow(Row row) {
        UserCookieBean userCookieBean = new UserCookieBean();
        userCookieBean.setPrimaryKeyId(row.getLong("USER_COOKIE_ID"));
        userCookieBean.setCookie(row.getString("COOKIE"));
        userCookieBean.setUserName(row.getString("USER_NAME"));
        userCookieBean.setUserState(row.getString("USER_STATE"));
        // The revision object pairs the table name with the REVISION column value read in the same
        // select.
        userCookieBean.setRevision(new StatementDefinition.Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
        userCookieBean.mAuditItems.clear();
        userCookieBean.mOldVals.clear();
        userCookieBean.mExplicitNullFields.clear();
        userCookieBean.mIsBeanChanged = false;
        return userCookieBean;
    }




    private static final StatementDefinition.ReadStmtDefinition GET_USER_COOKIE_BY_PK = new StatementDefinition.ReadStmtDefinition(SELECT_SQL + " where USER_COOKIE_ID = ?", new DBType[]{DBType.LONG}, RETURN_TYPES, COLUMNS);
    /**
     * Retrieves the UserCookieBean by the primary key
     * @param primaryKeyId primary key
     * @return UserCookieBean
     * @throws Database.DBException if the query fails
     */
    public static UserCookieBean getUserCookieBeanByPrimaryKey(Long primaryKeyId) throws Database.DBException {
        return transformReadRow(ThreadContext.get().getSingleRow(GET_USER_COOKIE_BY_PK, primaryKeyId));
    }


    public static UserCookieBean getUserCookieBeanByPrimaryKeyAndRevision(Long primaryKeyId, StatementDefinition.Revision revision) throws DBException {
        UserCookieBean userCookieBean = UserCookieBean.getUserCookieBeanByPrimaryKey(primaryKeyId);
        // The row is read first and its revision is then compared against the caller's through
        // verifyRevision.
        userCookieBean.verifyRevision(revision);
        return userCookieBean;
    }


    private static final StatementDefinition.ReadStmtDefinition GET_USER_COOKIE_BY_COOKIE = new StatementDefinition.ReadStmtDefinition(SELECT_SQL + " where COOKIE = ? ", new DBType[]{DBType.STRING}, RETURN_TYPES, COLUMNS);
    /**
     * Retrieves the UserCookieBean by the cookie
     * @param cookie varchar
     * @return UserCookieBean
     * @throws Database.DBException if the query fails
     */
    public static UserCookieBean getUserCookieBeanByCookie(String cookie) throws Database.DBException {
        // Uses getSingleRow, so this lookup expects one row for the given cookie value.
        return transformReadRow(ThreadContext.get().getSingleRow(GET_USER_COOKIE_BY_COOKIE, cookie));
    }

    private static final StatementDefinition.ReadStmtDefinition GET_USER_COOKIE_BY_USER_NAME = new StatementDefinition.ReadStmtDefinition(SELECT_SQL + " where USER_NAME = ? ", new DBType[]{DBType.STRING}, RETURN_TYPES, COLUMNS);
    /**
     * Retrieves the UserCookieBean by the userName
     * @param userName varchar
     * @return UserCookieBean
     * @throws Database.DBException if the query fails
     */
    public static UserCookieBean getUserCookieBeanByUserName(String userName) throws Database.DBException {
        // Like the cookie lookup, this runs a single-row query, here with the user name as the one
        // STRING bind.
        return transformReadRow(ThreadContext.get().getSingleRow(GET_USER_COOKIE_BY_USER_NAME, userName));
    }

    public void validate() throws Database.CollectionException {
        // Failures are collected rather than thrown one at a time, so a single CollectionException
        // reports every bad field; for example, a null cookie and a 60-character user name give
        // two entries.
        List<Exception> exceptions = new ArrayList<Exception>();
        if (this.getCookie() == null)
            exceptions.add(new Database.DBException("Cookie does not allow nulls."));
        // The length check is skipped for null, so a null field yields only the null message and
        // never a NullPointerException.
        if (this.getCookie() != null && this.getCookie().length() > 255)
            exceptions.add(new Database.DBException("Length of " + this.getCookie().length() + " on Cookie is greater than the allowed length of 255."));
        if (this.getUserName() == null)
            exceptions.add(new Database.DBException("UserName does not allow nulls."));
        if (this.getUserName() != null && this.getUserName().length() > 50)
            exceptions.add(new Database.DBException("Length of " + this.getUserName().length() + " on UserName is greater than the allowed length of 50."));
        if (this.getUserState() == null)
            exceptions.add(new Database.DBException("UserState does not allow nulls."));
        if (this.getUserState() != null && this.getUserState().length() > 65535)
            exceptions.add(new Database.DBException("Length of " + this.getUserState().length() + " on UserState is greater than the allowed length of 65535."));
        if (!exceptions.isEmpty())
            throw new Database.CollectionException(exceptions, "Validation of the bean " + RAW_TABLE_NAME + " failed.");
    }

    private Object[] getBindVariables() throws Database.DBException {
        // For a new bean the list [cookie, user, state] becomes [42, cookie, user, state] when the
        // sequence returns 42, matching INSERT_DEF; for a bean with id 7 it becomes [cookie, user,
        // state, 7], matching UPDATE_DEF.
        List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[]{getCookie(), getUserName(), getUserState()});
        if (getPrimaryKeyId() == null) {
            // The drawn id is stored on the bean itself, so after an insert the bean carries the
            // new primary key.
            setPrimaryKeyId(ThreadContext.get().getDatabase().getNextSequence(RAW_TABLE_NAME));
            bindVariables.add(0, getPrimaryKeyId());
        }
        else {
            bindVariables.add(getPrimaryKeyId());
        }
        return bindVariables.toArray();
    }

    protected boolean memberEquals(UserCookieBean userCookieBean) {
        // Compares the id and the three data fields with null-tolerant equality; the revision is
        // not part of the comparison.
        return LangUtil.objsEquals(getPrimaryKeyId(), userCookieBean.getPrimaryKeyId()) &&
                LangUtil.objsEquals(getCookie(), userCookieBean.getCookie()) &&
                LangUtil.objsEquals(getUserName(), userCookieBean.getUserName()) &&
                LangUtil.objsEquals(getUserState(), userCookieBean.getUserState());
    }

    public Map<String, Object> toMap(boolean includeChildren) throws Database.DBException {
        // A LinkedHashMap keeps insertion order, so the type marker comes first, followed by id,
        // revision and the three fields.
        Map<String, Object> retVal = new LinkedHashMap<>();
        retVal.put("com.renvilia.bean.type", "com.renvilia.suite.UserCookieBean");
        retVal.put("UserCookieBean.PrimaryKeyId", getPrimaryKeyId());
        retVal.put("UserCookieBean.Revision", getRevision());
        retVal.put("UserCookieBean.Cookie", getCookie());
        retVal.put("UserCookieBean.UserName", getUserName());
        retVal.put("UserCookieBean.UserState", getUserState());
        return retVal;
    }
}
