/*
 * Maps rows of the SEMAPHORE table (id, name, revision) to beans and back. Static read statements
 * run through the current ThreadContext, and each result row becomes a bean via transformReadRow,
 * which clears change tracking so a freshly loaded bean counts as unchanged. Writes go through
 * persist, which validates, builds bind variables (drawing a new id from the table's sequence when
 * none is set) and runs an optimistic insert or update checked against the revision. readLock
 * re-reads the row with the database's row-lock SQL matched on id and revision and throws when
 * nothing comes back. Column, sort and statement definitions are static and shared by every
 * instance.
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
 * Bean for the SEMAPHORE table.
 */
@AbstractBean.TableName("SEMAPHORE")
public class SemaphoreBean extends AbstractBean<SemaphoreBean>
{

    /**
     * The name of the table in the database.
     */
    public static final String RAW_TABLE_NAME = "SEMAPHORE";

    /**
     * This is for internal framework use.
     */
    public static final String TOKENIZED_TABLE_NAME = "$px$" + RAW_TABLE_NAME;


    // Getters and setters for all the object fields, and a sort option enum.
    private String mName;

    /**
     * Each constant carries a column size; NAME's 50 is the same limit that validate enforces on
     * the name length.
     */
    public enum Columns
    {
        NAME(50), SEMAPHORE_ID(10);

        private Integer mSize;

        public Integer getSize()
        {
            return mSize;
        }


        Columns(Integer size)
        {
            mSize = size;
        }

        /**
         * The final flag selects case sensitivity: asc and desc pass false, while ascCI and descCI
         * pass true for a case-insensitive sort.
         */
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
     * The constructor is private, so SortOption instances come only from the Columns methods; the
     * enum constant's name is passed on as the column name to sort by.
     */
    public static class SortOption extends AbstractSort
    {
        private SortOption(Columns col, Direction dir, boolean caseInsensitive)
        {
            super(col.name(), dir, caseInsensitive);
        }
    }
    
    @ColumnMethod
    public String getName()
    {
        return mName;
    }

    @ColumnMethod
    public void setName(String name)
    {
        // Called before the assignment so the framework receives both the old value still held in
        // mName and the new value.
        handleNullAndMemberChange("NAME", mName, name, false);
        mName = name;
    }

    /**
     * The below is for framework use
     */
    public static final Connection.DBType[] RETURN_TYPES = new Connection.DBType[]
            {
                    Connection.DBType.LONG,
                    Connection.DBType.STRING,
                    Connection.DBType.LONG
            };

    /**
     * Order must stay aligned with RETURN_TYPES and the SELECT list: SEMAPHORE_ID is LONG, NAME is
     * STRING, REVISION is LONG.
     */
    public static final List<String> COLUMNS = Arrays.asList(
            new String[] {
                "SEMAPHORE_ID",
                "NAME",
                "REVISION"
            }
    );


    /**
     * CRUD methods matching the table column names.  static finals are for framework use.
     *
     */
    public static final String SELECT =
            "select SEMAPHORE.SEMAPHORE_ID, SEMAPHORE.NAME, SEMAPHORE.REVISION ";

    /**
     * The table carries the same $px$ prefix as TOKENIZED_TABLE_NAME, and the alias SEMAPHORE lets
     * the qualified column names in SELECT resolve.
     */
    public static final String FROM = " from $px$SEMAPHORE SEMAPHORE ";

    public static final String SELECT_SQL = SELECT + FROM;


    /**
     * Binds id then name, which is the order getBindVariables produces when it has just drawn a
     * new id from the sequence.
     */
    private static final StatementDefinition.OptimisticStmtDefinition INSERT_DEF =
            new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,
                    "insert into $px$SEMAPHORE" +
                            "(SEMAPHORE_ID, NAME) " +
                            "values (?, ?)",
                    new Connection.DBType[]
                            {
                                    Connection.DBType.LONG,
                                    Connection.DBType.STRING
                            }
            );

    /**
     * Binds name then id, which is the order getBindVariables produces when the bean already has a
     * primary key.
     */
    private static final StatementDefinition.OptimisticStmtDefinition UPDATE_DEF =
            new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,
                    "update $px$SEMAPHORE set NAME = ? " +
                            "where SEMAPHORE_ID = ?",
                    new Connection.DBType[]
                            {
                                    Connection.DBType.STRING,
                                    Connection.DBType.LONG
                            }
            );

    /**
     * Only the primary key is bound; persistDelete passes it directly instead of going through
     * getBindVariables.
     */
    private static final StatementDefinition.OptimisticStmtDefinition DELETE_DEF =
            new StatementDefinition.OptimisticStmtDefinition(RAW_TABLE_NAME,
                    "delete from $px$SEMAPHORE where SEMAPHORE_ID = ?",
                    new Connection.DBType[]
                            {
                                    Connection.DBType.LONG
                            }
            );


    /**
     * Validation runs first, so an invalid bean throws a CollectionException before any sequence
     * value is drawn or any SQL runs.
     */
    private StatementDefinition.Revision persist(StatementDefinition.OptimisticStmtDefinition def,
                                                 StatementDefinition.Revision rev) throws Database.DBException
    {
        validate();
        return ThreadContext.get().executeOptimisticDML(def, rev, getBindVariables());
    }

    @Override
    protected StatementDefinition.Revision persistInsert()
            throws Database.DBException
    {
        // A new row has no revision yet, so null is passed as the revision to check.
        return persist(INSERT_DEF, null);
    }


    @Override
    protected StatementDefinition.Revision persistUpdate()
            throws Database.DBException
    {
        // The bean's current revision is passed so the update is checked against the revision that
        // was loaded.
        return persist(UPDATE_DEF, getRevision());
    }

    @Override
    protected void persistDelete(boolean cascadeDelete)
            throws Database.DBException
    {
        // Delete skips validate and binds only the primary key, checked against the current
        // revision.
        ThreadContext.get().executeOptimisticDML(DELETE_DEF, getRevision(), getPrimaryKeyId());
    }


    /**
     * Built lazily on first use because the row-lock SQL comes from the database reached through
     * ThreadContext.
     */
    private static StatementDefinition.ReadStmtDefinition sReadLockDef;

    public void readLock()
            throws Database.DBException
    {
        // Once set, the definition built for the database active on the first call is reused by
        // all later calls.
        if (sReadLockDef == null)
        {
            sReadLockDef =
                    new StatementDefinition.ReadStmtDefinition(
                            ThreadContext.get().getDatabase().getRowLockSQL(
                                    SELECT,
                                    FROM,
                                    "where SEMAPHORE_ID = ? and REVISION = ?"
                            ),
                            Connection.DBType.LONG,
                            Connection.DBType.LONG
                    );
        }

        // Binds the id and the numeric revision, so a row comes back only if it still exists with
        // the same revision.
        List<SemaphoreBean> jobRows = getSemaphoreBeanRows(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision());

        // An empty result means the row was deleted or its revision no longer matches the one this
        // bean holds.
        if (jobRows.isEmpty())
        {
            // The message shows the lock SQL with the actual id and revision substituted in.
            throw new Database.NoRowsAffectedException("Could not lock row by pk and revision " +
            ThreadContext.get().substituteSql(sReadLockDef, getPrimaryKeyId(), getRevision().getRevision()));
        }
    }


    /**
     * Bind types are null because the plain select has no placeholders.
     */
    private static final StatementDefinition.ReadStmtDefinition GET_SEMAPHORE =
            new StatementDefinition.ReadStmtDefinition(
                    SELECT_SQL,
                    null,
                    RETURN_TYPES,
                    COLUMNS
            );

    /**
     * Gets all Semaphore rows.
     * @param sort Sort options.
     * @throws com.renvilia.jdk.db.Database.DBException Database exception.
     * @return List of Semaphore beans.
     */
    public static List<SemaphoreBean> getAllSemaphoreBeanRows(SortOption... sort)
            throws Database.DBException
    {
        // Sort options are applied to GET_SEMAPHORE by transformReadDef for the current database
        // before the query runs.
        return getSemaphoreBeanRows(transformReadDef(GET_SEMAPHORE, ThreadContext.get().getDatabase(),
                RAW_TABLE_NAME, sort));
    }

    /**
     * Gets Semaphore rows satisfying given query.
     * @param stmt The database statement.
     * @param bindVars Variables to bind for the statement.
     * @throws com.renvilia.jdk.db.Database.DBException Database exception.
     * @return List of Semaphore beans.
     */
    public static List<SemaphoreBean> getSemaphoreBeanRows(StatementDefinition.ReadStmtDefinition stmt,
                                                           Object ... bindVars)
            throws Database.DBException
    {
        List<SemaphoreBean> retVal = new ArrayList<SemaphoreBean>();
        // Rows are fetched as a disconnected list and converted one by one in result order.
        List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(stmt, bindVars);
        for (Connection.Row row : rows)
        {
            retVal.add(transformReadRow(row));
        }
        return retVal;
    }

    /**
     * Gets a single Semaphore satisfying given query.
     * @param stmt The database statement.
     * @param bindVars Variables to bind for the statement.
     * @throws com.renvilia.jdk.db.Database.DBException Database exception.
     * @return Semaphore bean.
     */
    public static SemaphoreBean getSingleSemaphoreBean(StatementDefinition.ReadStmtDefinition stmt,
                                                       Object ... bindVars)
            throws Database.DBException
    {
        Connection.Row row = ThreadContext.get().getSingleRow(stmt, bindVars);
        return transformReadRow(row);
    }

    public static final SemaphoreBean transformReadRow(Connection.Row row)
    {
        SemaphoreBean semaphoreBean = new SemaphoreBean();
        // These setters go through the normal change-tracking path, which is why the tracking
        // state is cleared below.
        semaphoreBean.setPrimaryKeyId(row.getLong("SEMAPHORE_ID"));
        semaphoreBean.setName(row.getString("NAME"));
        semaphoreBean.setRevision(new StatementDefinition.Revision(RAW_TABLE_NAME, row.getLong("REVISION")));
        // Clears what the setters just recorded so the loaded bean looks unchanged; without this,
        // saving a freshly read bean would treat NAME as modified.
        semaphoreBean.mAuditItems.clear();
        semaphoreBean.mOldVals.clear();
        semaphoreBean.mExplicitNullFields.clear();
        semaphoreBean.mIsBeanChanged = false;
        return semaphoreBean;
    }
    private static final StatementDefinition.ReadStmtDefinition GET_SEMAPHORE_BY_NAME =
            new StatementDefinition.ReadStmtDefinition(
                    SELECT_SQL + " where NAME = ? ",
                    new Connection.DBType[]{ Connection.DBType.STRING },
                    RETURN_TYPES,
                    COLUMNS
            );

    /**
     * Gets a single Semaphore bean by name.
     *
     * @param name The name.
     * @throws com.renvilia.jdk.db.Database.DBException Database exception.
     * @return The SemaphoreBean.
     */
    public static SemaphoreBean getSemaphoreBeanByName(String name)
            throws Database.DBException
    {
        return transformReadRow(ThreadContext.get().getSingleRow(GET_SEMAPHORE_BY_NAME, name));
    }

    private static final StatementDefinition.ReadStmtDefinition GET_SEMAPHORE_BY_PK =
            new StatementDefinition.ReadStmtDefinition(
                    SELECT_SQL + " where SEMAPHORE_ID = ?",
                    new Connection.DBType[]{Connection.DBType.LONG},
                    RETURN_TYPES,
                    COLUMNS
            );

    /**
     * Gets a single Semaphore bean by primary key.
     *
     * @throws com.renvilia.jdk.db.Database.DBException Database exception.
     * @return The SemaphoreBean
     */
    public static SemaphoreBean getSemaphoreBeanByPrimaryKey(Long primaryKeyId)
            throws Database.DBException
    {
        return transformReadRow(ThreadContext.get().getSingleRow(GET_SEMAPHORE_BY_PK, primaryKeyId));
    }

    /**
     * Gets a single Semaphore bean by primary key and revision (for optimistic locking).
     *
     * @throws com.renvilia.jdk.db.Database.DBException Database exception.
     * @return The SemaphoreBean
     */
    public static SemaphoreBean getSemaphoreBeanByPrimaryKeyAndRevision(Long primaryKeyId,
                                                                        StatementDefinition.Revision revision)
            throws Database.DBException
    {
        SemaphoreBean semaphoreBean = getSemaphoreBeanByPrimaryKey(primaryKeyId);
        // The revision is checked only after the load by primary key, so the bean is read first
        // and then compared with the given revision.
        semaphoreBean.verifyRevision(revision);
        return semaphoreBean;
    }

    // The below code is for framework use.

    @Override
    public void validate()
            throws Database.CollectionException
    {
        // All problems are collected and thrown together in one CollectionException. For example,
        // a 60-character name yields "Length of 60 on Name is greater than the allowed length of
        // 50." A null name yields only the null error because the length check is guarded.
        List<Exception> exceptions = new ArrayList<Exception>();
        if (getName() == null)
        {
            exceptions.add(new Database.DBException("Name does not allow nulls."));
        }
        if (getName() != null && getName().length() > 50)
        {
            exceptions.add(new Database.DBException("Length of " + getName().length()
                    + " on Name is greater than the allowed length of 50."));
        }
        if(! exceptions.isEmpty())
        {
            throw new Database.CollectionException(exceptions,
                    "Validation of the bean " + RAW_TABLE_NAME + " failed.");
        }
    }

    private Object[] getBindVariables()
            throws Database.DBException
    {
        // The list must be modifiable because the primary key is added to it afterwards.
        List<Object> bindVariables = ArrayUtil.asModifiableList(new Object[] {
                getName()
        });
        // With no id, a sequence value is stored on the bean and put first, giving [id, name] for
        // INSERT_DEF. With an id already set, it is appended to give [name, id] for UPDATE_DEF.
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
     * Equality covers only the primary key and name; the revision is not compared.
     */
    @Override
    protected boolean memberEquals(SemaphoreBean semaphoreBean)
    {
        return 
            LangUtil.objsEquals(getPrimaryKeyId(), semaphoreBean.getPrimaryKeyId()) &&
            LangUtil.objsEquals(getName(), semaphoreBean.getName());
    }


    @Override
    public Map<String, Object> toMap(boolean includeChildren) throws Database.DBException {
        // LinkedHashMap keeps insertion order, so entries come out as type, primary key, revision,
        // name.
        Map<String, Object> retVal = new LinkedHashMap<String, Object>();
        retVal.put("com.renvilia.bean.type", "com.renvilia.ops.SemaphoreBean");
        retVal.put("SemaphoreBean.PrimaryKeyId", getPrimaryKeyId());
        retVal.put("SemaphoreBean.Revision", getRevision());
        retVal.put("SemaphoreBean.Name", getName());
        return retVal;
    }
}
