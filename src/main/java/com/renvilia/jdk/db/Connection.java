package com.renvilia.jdk.db;

import com.renvilia.jdk.db.Database.CollectionException;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Database.NoSuchRowException;
import com.renvilia.jdk.db.StatementDefinition.DDLStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.db.StatementDefinition.WriteStmtDefinition;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.jdk.util.ToStringBuilder;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A connection to the database.
 */
public abstract class Connection {

    private static final Logger LOGGER = Logger.get(); // Logger shortcut.

    /**
     * A counter of connections. Used to allow a connection to be uniquely identified.
     */
    private static final AtomicLong CONN_CNTR = new AtomicLong();
    
    /**
     * Our unique connection ID.
     */
    Long mConnCntId = CONN_CNTR.incrementAndGet();

    /**
     * When this connection was created; the pool reaper closes idle connections by this age.
     */
    final long mCreated = System.currentTimeMillis();

    @Override
	public boolean equals(Object pO) {
        // Identity is the per-instance counter plus the exact runtime class. Two wrappers are
        // equal only when they are the same logical connection.
        return pO instanceof Connection && getClass().equals(pO.getClass()) && ((Connection) pO).mConnCntId.equals(mConnCntId);
    }
	
    @Override
	public int hashCode() {
        // Consistent with equals, since both depend only on the counter.
        return mConnCntId.hashCode();
    }
    
    @Override
    public final String toString() {
        // Reads the database URL and registered user through the abstract accessors, so both must
        // work even on a closed connection.
        return new ToStringBuilder(getClass().getName()).appendField("connectionCntr", mConnCntId).appendField("url", getDatabase().getUrl())
                .appendField("registeredUser", getRegisteredUser()).toString();
    }

    /**
     * Commits this connections transaction. Runs any registered pre- and post-commit events.
     * 
     * @throws Exception
     *             .
     */
    public abstract void commit() throws Exception;

    /**
     * Rolls back this connections transaction. Runs any registered rollback events.
     * 
     * @throws DBException
     *             on error.
     * @throws CollectionException
     *             on error.
     */
    public abstract void rollback() throws DBException, CollectionException;

    /**
     * Sets a new savepoint.
     * 
     * @throws DBException
     *             on error.
     */
    public abstract void setSavepoint() throws DBException;

    /**
     * Rolls back to the last set savepoint.
     * 
     * @throws DBException
     *             on error.
     */
    public abstract void rollbackToLastSavepoint() throws DBException;

    /**
     * Closes this connection which means no changes were made (i.e. This does not commit).
     */
    public abstract void close();
    
    /**
     * Substitutes the variables for a statement leaving the string.
     * 
     * @param pStatementDef
     *            The statement definition.
     * @param pVariables
     *            The variables to substitute into the statement.
     * @return The given statement with the variables in it.
     */
    public abstract String substituteSql(StatementDefinition pStatementDef, Object... pVariables);

    
    /**
     * Gets a clone of the list of savepoints or an empty list if none.
     * 
     * @return the list of currently set savepoints.
     */
    protected abstract List<Savepoint> getSavepoints();
    
    /**
     * @return whether it is dead.
     */
    protected abstract boolean isDead();
    
    /**
     * Attempts to set this connection to be unavailable.
     * 
     * @return whether the action was successful, i.e. the connection was not "in use".
     */
    protected abstract boolean markUnavailable();
    
    /**
     * The connection died.
     */
    protected abstract void markDead();
    
    /**
     * Executes a (write) statement against this connection where we are certain than the insert, update or delete should affect a single row only.
     * 
     * @param pWriteStmtDef The statement definition.
     * @param pBindVariables The bind variables (if any) to substitute into the statement.
     * @throws DBException if the statement failed or did not affect exactly one row.
     */
    protected abstract void executeSingleRowDML(WriteStmtDefinition pWriteStmtDef, Object... pBindVariables) throws DBException;

    /**
     * Executes an optimistically locked (write) statement against this connection in order to insert, update or delete a Row.
     * 
     * @param pOptimisticStmtDef
     *            The statement definition and optimistic revision information.
     * @param pOptimisticTimestamp
     *            The datetime of optimistic locking to check that the record has not been modified by another party.
     * @param pBindVariables
     *            The bind variables (if any) to substitute into the statement.
     * @return the new revision number of the row
     * @throws DBException
     *             if the statement failed or another party has changed the row since the revision number (optimistic timestamp) was retrieved.
     */
    public abstract Revision executeOptimisticDML(OptimisticStmtDefinition pOptimisticStmtDef, Revision pOptimisticTimestamp, Object... pBindVariables)
            throws DBException;
    
    /**
     * Executes an (write) insert, update or delete statement against this connection.
     * 
     * @param pWriteStmtDef
     *            The statement definition.
     * @param pBindVariables
     *            The bind variables (if any) to substitute into the statement.
     * @return The number of rows affected by this update
     * @throws DBException
     *             if the statement failed.
     */
    public abstract long executeDML(WriteStmtDefinition pWriteStmtDef, Object... pBindVariables) throws DBException;

    /**
     * Executes a (DDL) data definition language statement, i.e. creates or drops an object in this connection.
     * 
     * @param pDDLStmtDef
     *            The statement definition.
     * @throws DBException
     *             if the statement failed.
     */
    public abstract void executeDDL(DDLStmtDefinition pDDLStmtDef) throws DBException;

    /**
     * <p>
     * Executes a (read-only) statement against this connection. Note: The data must be fetched from the database in a connected way so that the rows
     * are only pulled when fetched using the iterator. It is up to the underlying implementation to pre-fetch a reasonable number of rows (if any).
     * </p>
     * <p>
     * Note: Once the iterator has fetched the last row, it closes itself automatically. If you do not fetch the last row, you are responsible for calling
     * the iterators close() method. When the iterator is not used, the iterator should be garbage collected if you follow best practice by not holding on
     * to the iterator longer than is necessary.
     * </p>
     * 
     * @param pReadStmtDef
     *            The statement definition.
     * @param pBindVariables
     *            The bind variables (if any) to substitute into the statement.
     * @return the iterator of the rows returned from the statement.
     * @throws DBException
     *             if the query statement could not be executed successfully.
     */
    public abstract ResultSetIterator executeQuery(ReadStmtDefinition pReadStmtDef, Object... pBindVariables) throws DBException;

    /**
     * Executes a (read-only) statement against this connection and fetches all rows eagerly. In so doing, the connection can be closed much more quickly,
     * releasing resources. This comes at the "cost" of more memory.
     * <p>
     * Note: When you call this method, each database connection implemenmtation will handle this differently, but the resource consumption of the
     * connection should be minimized. If you require more fine grained control, check out the connected method.
     * </p>
     * 
     * @param pReadStmtDef
     *            The statement definition.
     * @param pBindVariables
     *            The bind variables (if any) to substitute into the statement.
     * @return a list of the rows of the statement.
     * @throws DBException
     *             if the query statement could not be executed successfully.
     * @see #executeQuery(ReadStmtDefinition, Object...)
     */
    public abstract List<Row> executeQueryDisconnected(ReadStmtDefinition pReadStmtDef, Object... pBindVariables) throws DBException;

    /**
     * Executes a (read-only) query against this connection. This method will return the first row returned by the statement or null if the statement
     * returned no row.
     * 
     * @param pReadStmtDef
     *            The statement definition.
     * @param pBindVariables
     *            The bind variables (if any) to substitute into the statement.
     * @return the single row or null if no rows.
     * @throws DBException
     *             if the query statement could not be executed successfully.
     */
    public abstract Row getSingleRow(ReadStmtDefinition pReadStmtDef, Object... pBindVariables) throws DBException;

    /**
     * Executes a (read-only) query against this connection. This method will return the first row returned by the statement or null if the statement
     * returned no row or a null value in the first column (common for group functions like max).
     * 
     * @param pReadStmtDef
     *            The statement definition.
     * @param pBindVariables
     *            The bind variables (if any) to substitute into the statement.
     * @return the single object or null if there was no row or the row's first value is null.
     * @throws DBException
     *             if the query statement could not be executed successfully.
     */
    public abstract String getSingleValue(ReadStmtDefinition pReadStmtDef, Object... pBindVariables) throws DBException;

    /**
     * Gets the Database this Connection is connected to.
     * 
     * @return the database of the connection.
     */
    public abstract Database getDatabase();

    /**
     * Drops a table, ignoring any error that might be encountered while dropping the table, because it does not exist.
     * 
     * @param pTableName
     *            to drop.
     * @throws DBException
     *             on error
     */
    public abstract void dropTable(String pTableName) throws DBException;

    /**
     * Drops a table but does so on all connected users, if relevant.
     * 
     * @param pTableName
     *            to drop.
     * @throws DBException
     *             on error
     */
    public void dropTableAllTables(final String pTableName) throws DBException {
        // The default drops only from this connection. Implementations that span several users
        // override it.
        dropTable(pTableName);
    }

    /**
     * Adds a pre-commit event. Note: as all sorts of events can occur this event might never be fired. The event should be idempotent.
     * 
     * @param pEvent
     *            to add.
     * @throws DBException
     *             on error.
     */
    public abstract void addPreCommitEvent(ConnectionEvent pEvent) throws DBException;

    /**
     * Adds a rollback event. Note: as all sorts of events can occur this event might never be fired. The event should be idempotent.
     * 
     * @param pEvent
     *            to add.
     * @throws DBException
     *             on error.
     */
    public abstract void addRollbackEvent(ConnectionEvent pEvent) throws DBException;

    /**
     * Adds a post-commit event. Note: as all sorts of events can occur this event might never be fired. The event should be idempotent.
     * 
     * @param pEvent
     *            to add.
     * @throws DBException
     *             on error.
     */
    public abstract void addPostCommitEvent(ConnectionEvent pEvent) throws DBException;

    /**
     * Registers a specific user for this connection.
     * 
     * @param pUser
     *            to register.
     */
    public abstract void registerUser(String pUser);

    /**
     * Gets the currently registered user, or null if no user is registered.
     * 
     * @return the name of the registered user.
     */
    public abstract String getRegisteredUser();

    /**
     * Gets the real SQL connection at hand.
     * 
     * @return the current SQL connection for this Connection instance.
     */
    abstract java.sql.Connection getSqlConnection();
    
    /**
     * Physically closes the underlying connection.
     * 
     * @throws SQLException on error.
     */
    abstract void physicallyClose() throws SQLException;
    
    /**
     * Custom iterator that can be used to walk through the result set of a query.
     */
    public final class ResultSetIterator {

        /**
         * The ResultSet that is being operated on.
         */
        private ResultSet mRS;

        /**
         * The definition of the statement executed.
         */
        private StatementDefinition.ReadStmtDefinition mReadDef;

        /**
         * Whether the result set has already been asked if it has another item or not before a next call.
         */
        private boolean mHasAskedHasNext;

        /**
         * Whether the result set has another item to be fetched. Only valid if mHasAskedHasNext is true.
         */
        private boolean mHasNext;

        /**
         * The PreparedStatement tied to this ResultSet.
         */
        private PreparedStatement mPS;

        /**
         * Whether the cursor is still open on the result set.
         */
        private volatile boolean mIsOpen = true;

        /**
         * Constructor.
         * 
         * @param pPS
         *            the prepared statement. We need this so that we can close the prepared statement in the event of a closing of the result set.
         * @param pDef
         *            the defintion of the executed statement.
         * @param pRS
         *            the result set that is managed by this iterator.
         * @throws DBException
         *             if the statement failed.
         */
        protected ResultSetIterator(final PreparedStatement pPS, final StatementDefinition.ReadStmtDefinition pDef, final ResultSet pRS)
                throws DBException {
            // The statement is kept so that closing the iterator also releases it.
            mPS = pPS;
            mRS = pRS;
            mReadDef = pDef;

            // Names and types are derived from the result set metadata only when the definition
            // lacks them. The results are stored back on the shared definition, so later
            // executions of the same definition skip this block and reuse whatever the first
            // result set reported.
            if (mReadDef.getReturnDatatypes() == null || mReadDef.getReturnDatatypes().size() == 0 || mReadDef.getColumnNames() == null
                    || mReadDef.getColumnNames().size() == 0) {
                try {
                    final ResultSetMetaData meta = pRS.getMetaData();
                    final int count = meta.getColumnCount();

                    // Set the column names first.
                    if (mReadDef.getColumnNames() == null || mReadDef.getColumnNames().size() == 0) {
                        final List<String> columnNames = new ArrayList<String>();
                        for (int i = 0; i < count; i++) {
                            // JDBC metadata columns are 1-based. Labels are upper-cased before
                            // storing, so a label "orderId" is kept as "ORDERID".
                            columnNames.add(meta.getColumnLabel(i + 1).toUpperCase());
                        }
                        mReadDef.setColumnNames(columnNames);
                    }

                    // Now set the datatypes.
                    if (mReadDef.getReturnDatatypes() == null || mReadDef.getReturnDatatypes().size() == 0) {
                        final List<DBType> returnTypes = new ArrayList<DBType>();
                        for (int i = 0; i < count; i++) {
                            final int type = meta.getColumnType(i + 1);
                            // Only JDBC types listed in TYPE_MAP are accepted; any other type
                            // fails the whole query. Types.BINARY is not listed, only
                            // LONGVARBINARY, and Types.CLOB maps to STRING. So neither the CLOB
                            // nor the BINARY constant is ever chosen from metadata.
                            DBType jType = TYPE_MAP.get(type);
                            if (jType == null) {
                                throw new DBException("Unexpected column type could not be mapped: " + type);
                            }
                            else if (jType == DBType.DECIMAL) { // If a decimal, check for bool and long.
                                final int precision = meta.getPrecision(i + 1);
                                if (precision == 1) {
                                    jType = DBType.BOOLEAN;
                                }
                                else {
                                    final int scale = meta.getScale(i + 1);
                                    if (scale == 0) {
                                        jType = DBType.LONG;
                                    }
                                }
                            }
                            returnTypes.add(jType);
                        }
                        // Stored only when missing. Definitions that declare their own types keep
                        // them even if the metadata disagrees.
                        mReadDef.setReturnDatatypes(returnTypes);
                    }

                }
                catch (final SQLException se) {
                    // SQL errors raised while reading metadata are turned into the database's own
                    // exception type.
                    throw getDatabase().translateException(se);
                }
            }
        }

        /**
         * Gets the next row managed by this iterator.
         * 
         * @return the next Row fetched by the iterator.
         * @throws DBException
         *             if the operation failed or there are no more items.
         */
        public Row next() throws DBException {
            // The row is built from the cursor's current position. Clearing both flags makes the
            // next hasNext() advance the cursor again. Without the reset, every call to next()
            // would rebuild the same row.
            if (hasNext()) {
                mHasAskedHasNext = false;
                mHasNext = false;
                return new Row(mReadDef, mRS);
            }

            // Reached after hasNext() returns false, including after the iterator has closed
            // itself.
            throw new NoSuchRowException("Fetched too far."); // Stop fetching if no more rows.
        }

        /**
         * Checks to see if there is another item managed by this iterator.
         * 
         * @return true if there is another item or false if not.
         * @throws DBException
         *             if the operation failed.
         */
        public boolean hasNext() throws DBException {
            // Only call the database the first time they ask.
            if (!mHasAskedHasNext) {
                mHasAskedHasNext = true;
                try {
                    mHasNext = mRS.next();

                    // Close cursor if we are at the end.
                    if (!mHasNext) {
                        // Reaching the end closes both the result set and its statement. Callers
                        // that read every row need no explicit close().
                        close();
                    }
                }
                catch (final SQLException se) {
                    throw getDatabase().translateException(se);
                }
            }

            return mHasNext;
        }

        /**
         * Closes the cursor associated with this iterator.
         * 
         * @throws DBException
         *             on error.
         */
        public void close() throws DBException {
            // The flag is cleared before either close is attempted, so finalize() never retries
            // even if a close below throws. If closing the result set throws, the statement close
            // is not reached.
            mIsOpen = false;

            try {
                mRS.close();
            }
            catch (final SQLException se) {
                // Driver errors are turned into the database's own exception type.
                throw getDatabase().translateException(se);
            }
            try {
                mPS.close();
            }
            catch (final SQLException se) {
                throw getDatabase().translateException(se);
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#finalize()
         */
        @Override
        public void finalize() throws DBException {
            // In the event a user of the iterator did not call close() and did not fetch to the end,
            // close the cursor.
            if (mIsOpen) {
                LOGGER.warn("ResultSet not explicitly or implicitly (fetching to end) closed.");
                close();
            }
        }
    }

    /**
     * The internal column types, each tied to its corresponding JDBC type.
     */
    public enum DBType {
        LONG(Types.BIGINT) {
            @Override
            Object getTypedObject(ResultSet pRS, int pI) throws SQLException {
                return Long.valueOf(pRS.getLong(pI));
            }

            @Override
            void bindNotNullVariable(PreparedStatement pPS, int pI, Object pObject) throws SQLException {
                // Accepts any Number, truncated to long by longValue(), e.g. 3.9 binds as 3.
                // Anything else must be a Revision, whose revision number is bound; other types
                // throw ClassCastException.
                if (pObject instanceof Number) {
                    pPS.setLong(pI, ((Number) pObject).longValue());
                }
                else {
                    pPS.setLong(pI, ((Revision) pObject).getRevision());
                }
            }
        },
        DECIMAL(Types.DECIMAL) {
            @Override
            Object getTypedObject(ResultSet pRS, int pI) throws SQLException {
                return pRS.getBigDecimal(pI);
            }

            @Override
            void bindNotNullVariable(PreparedStatement pPS, int pI, Object pObject) throws SQLException {
                pPS.setBigDecimal(pI, (BigDecimal) pObject);
            }
        },
        DATETIME(Types.TIMESTAMP) {
            @Override
            Object getTypedObject(ResultSet pRS, int pI) throws SQLException {
                // A Timestamp is reduced to epoch milliseconds, e.g. 1970-01-01T00:00:01Z becomes
                // 1000.
                return new DateTime(pRS.getTimestamp(pI).getTime());
            }

            @Override
            void bindNotNullVariable(PreparedStatement pPS, int pI, Object pObject) throws SQLException {
                // Bound from the Date's milliseconds as a JDBC Timestamp, so any Date is stored
                // with full time precision.
                pPS.setTimestamp(pI, new Timestamp(((Date) pObject).getMillis()));
            }
        },
        STRING(Types.VARCHAR) {
            @Override
            Object getTypedObject(ResultSet pRS, int pI) throws SQLException {
                return pRS.getString(pI);
            }

            @Override
            void bindNotNullVariable(PreparedStatement pPS, int pI, Object pObject) throws SQLException {
                // Any object is accepted and stored through its toString().
                pPS.setString(pI, pObject.toString());
            }
        },
        CLOB(Types.CLOB) {
            @Override
            Object getTypedObject(ResultSet pRS, int pI) throws SQLException {
                try {
                    // The whole character stream is read into memory. An IOException is rethrown
                    // as an SQLException so callers handle a single failure type.
                    return IOUtil.readAll(pRS.getCharacterStream(pI));
                }
                catch (final IOException ioe) {
                    throw new SQLException(ioe);
                }
            }

            @Override
            void bindNotNullVariable(PreparedStatement pPS, int pI, Object pObject) throws SQLException {
                // Bound as a plain string; the value's toString() is what gets stored.
                pPS.setString(pI, pObject.toString());
            }
        },
        BOOLEAN(Types.BOOLEAN) {
            @Override
            Object getTypedObject(ResultSet pRS, int pI) throws SQLException {
                return pRS.getBoolean(pI);
            }

            @Override
            void bindNotNullVariable(PreparedStatement pPS, int pI, Object pObject) throws SQLException {
                // Throws ClassCastException unless the value is a Boolean; a NULL is handled
                // earlier by bindVariable.
                pPS.setBoolean(pI, (Boolean) pObject);
            }
        },
        BINARY(Types.BINARY) {
            @Override
            Object getTypedObject(ResultSet pRS, int pI) throws SQLException {
                return pRS.getBytes(pI);
            }

            @Override
            void bindNotNullVariable(PreparedStatement pPS, int pI, Object pObject) throws SQLException {
                // The array is passed to the driver as given.
                pPS.setBytes(pI, (byte[]) pObject);
            }
        };

        /**
         * Fetches the column value found at the given position in the given resultset.
         * 
         * @param pRS
         *            the resultset to probe.
         * @param pI
         *            the index to probe at.
         * @return the object found.
         * @throws SQLException
         *             on error.
         */
        abstract Object getTypedObject(ResultSet pRS, int pI) throws SQLException;

        /**
         * Binds the given variable to the given position of the prepared statement.
         * 
         * @param pPS
         *            the statement to bind to.
         * @param pI
         *            the index to bind against.
         * @param pObject
         *            the object to bind.
         * @throws SQLException
         *             on error.
         */
        abstract void bindNotNullVariable(PreparedStatement pPS, int pI, Object pObject) throws SQLException;

        /**
         * The corresponding JDBC type from Types.
         */
        private final int mType;

        /**
         * The constructor.
         * 
         * @param pType
         *            the corresponding JDBC type int from Types.
         */
        DBType(final int pType) {
            mType = pType;
        }

        /**
         * @return the corresponding JDBC type to the Java type, e.g. Types.BIGINT.
         */
        final int getJavaType() {
            return mType;
        }

        /**
         * Binds an object to the given position according to the DB type.
         * 
         * @param pDb
         *            the database, which binds non-null strings.
         * @param pPS
         *            the statement to bind against.
         * @param pI
         *            the index to bind at.
         * @param pObj
         *            the object to bind.
         * @throws SQLException
         *             on error.
         */
        final void bindVariable(Database pDb, PreparedStatement pPS, int pI, Object pObj) throws SQLException {
            // setNull needs the JDBC type, so the enum's type code is passed here.
            // bindNotNullVariable is only ever called with a non-null object. Strings go through
            // the database, which may bind them its own way.
            if (pObj == null) { // We deal with null specially up front.
                pPS.setNull(pI, getJavaType());
            }
            else if (this == STRING || this == CLOB) {
                pDb.setStringParameter(pPS, pI, pObj.toString());
            }
            else {
                bindNotNullVariable(pPS, pI, pObj);
            }
        }
    }

    /**
     * A row of data returned by a query.
     */
    public class Row {
        /**
         * One entry per returned column in select order; a SQL NULL is stored as null.
         */
        private List<Object> mColumns = new ArrayList<Object>();

        private StatementDefinition.ReadStmtDefinition mReadDefinition;

        /**
         * Constructor.
         * 
         * @param pDef
         *            the read statement definition.
         * @param pRS
         *            the resultset to use to fill the row.
         * @throws DBException
         *             on error.
         */
        private Row(final StatementDefinition.ReadStmtDefinition pDef, final ResultSet pRS) throws DBException {
            mReadDefinition = pDef;
            // The types must already be set, normally by the iterator constructor. Their count
            // decides how many columns are read.
            final List<DBType> returnDBTypes = mReadDefinition.getReturnDatatypes();

            int i = 0;
            try {
                for (final DBType jType : returnDBTypes) {
                    // Incremented first because ResultSet columns are 1-based.
                    i++;
                    // getObject is probed first because typed getters map SQL NULL to a primitive
                    // default, such as 0 for getLong or false for getBoolean. Checking it here
                    // keeps NULL as null in the row. It also means DATETIME's getTypedObject never
                    // sees a null Timestamp.
                    final Object obj = pRS.getObject(i);
                    if (obj == null) {
                        mColumns.add(null);
                    }
                    else {
                        mColumns.add(jType.getTypedObject(pRS, i));
                    }
                }
            }
            catch (final SQLException se) {
                throw getDatabase().translateException(se);
            }
        }

        /**
         * Constructor.
         * 
         * @param pColumnNames
         *            the names for the columns.
         * @param pColumns
         *            the actual data columns.
         * @param pReturnDBTypes
         *            the datatypes of the columns.
         */
        protected Row(final List<String> pColumnNames, final List<Object> pColumns, final DBType... pReturnDBTypes) {
            // The given list is stored as-is, not copied.
            mColumns = pColumns;
            mReadDefinition = new StatementDefinition.ReadStmtDefinition(null, null, pReturnDBTypes);
            // Names come from the caller, not from metadata, so they keep the case they are given.
            mReadDefinition.setColumnNames(pColumnNames);
        }

        /**
         * Gets the long at the column index.
         * 
         * @param pI
         *            the column index.
         * @return the long at the index or null if was null.
         */
        public Long getLong(final int pI) {
            // Row indexes are 0-based, unlike JDBC's 1-based columns; index 0 is the first column.
            // The cast throws ClassCastException when the column's DBType is not LONG. A
            // NUMERIC(10,2) column, for example, holds a BigDecimal.
            return (Long) mColumns.get(pI);
        }

        /**
         * Gets the long at the column name.
         * 
         * @param pColumnName
         *            the column name.
         * @return the long at the column name.
         */
        public Long getLong(final String pColumnName) {
            return getLong(mReadDefinition.indexOfColumnName(pColumnName));
        }

        /**
         * Gets the date at the index. Note: This is not a precise date, whereas the getDateTime is a true datetime.
         * 
         * @param pI
         *            the column index in the result.
         * @return the date or null if the column value was null.
         */
        public Date getDate(final int pI) {
            // DATE and TIMESTAMP columns are both stored as DateTime by TYPE_MAP. This narrows the
            // stored value to its date.
            final DateTime dateTime = (DateTime) mColumns.get(pI);
            return dateTime == null ? null : dateTime.getDate();
        }

        /**
         * Gets the date at the name. Note: This is not a precise date, whereas the getDateTime is a true datetime.
         * 
         * @param pColumnName
         *            the column name in the result.
         * @return the date or null if the column value was null.
         */
        public Date getDate(final String pColumnName) {
            return getDate(mReadDefinition.indexOfColumnName(pColumnName));
        }

        /**
         * Gets the datetime at the index. Note: This is a precise datetime, whereas the getDate is not a true date.
         * 
         * @param pI
         *            the column index in the result.
         * @return the DateTime corresponding to the index.
         */
        public DateTime getDateTime(final int pI) {
            return (DateTime) mColumns.get(pI);
        }

        /**
         * Gets the datetime at the name. Note: This is a precise datetime, whereas the getDate is not a true date.
         * 
         * @param pColumnName
         *            the column name in the result.
         * @return the DateTime corresponding to the name.
         */
        public DateTime getDateTime(final String pColumnName) {
            return getDateTime(mReadDefinition.indexOfColumnName(pColumnName));
        }

        /**
         * Gets the big decimal at the given index.
         * 
         * @param pI
         *            the column index in the result.
         * @return the BigDecimal at the column index or null if the column value was null.
         */
        public BigDecimal getBigDecimal(final int pI) {
            return (BigDecimal) mColumns.get(pI);
        }

        /**
         * Gets the big decimal at the given name.
         * 
         * @param pColumnName
         *            the column name in the result.
         * @return the BigDecimal at the column name or null if the column value was null.
         */
        public BigDecimal getBigDecimal(final String pColumnName) {
            return getBigDecimal(mReadDefinition.indexOfColumnName(pColumnName));
        }

        /**
         * Gets the string at the given index.
         * 
         * @param pI
         *            the column index in the result.
         * @return the string at the column index or null if the column value was null.
         */
        public String getString(final int pI) {
            return (String) mColumns.get(pI);
        }

        /**
         * Gets the string at the given name.
         * 
         * @param pColumnName
         *            the column name in the result.
         * @return the string at the column name or null if the column value was null.
         */
        public String getString(final String pColumnName) {
            return getString(mReadDefinition.indexOfColumnName(pColumnName));
        }

        /**
         * Gets the boolean at the given column name.
         * 
         * @param pColumnName
         *            the column name in the result.
         * @return the boolean at the column.
         */
        public Boolean getBoolean(final String pColumnName) {
            return getBoolean(mReadDefinition.indexOfColumnName(pColumnName));
        }

        /**
         * Gets the boolean at the index.
         * 
         * @param pI
         *            the column index in the result.
         * @return the boolean at the column.
         */
        public Boolean getBoolean(final int pI) {
            return (Boolean) mColumns.get(pI);
        }

        /**
         * Gets the bytes at the name.
         * 
         * @param pColumnName
         *            the column name in the result.
         * @return the bytes at the index.
         */
        public byte[] getBytes(final String pColumnName) {
            return getBytes(mReadDefinition.indexOfColumnName(pColumnName));
        }

        /**
         * Gets the bytes at the index.
         * 
         * @param pI
         *            the column index in the result.
         * @return the bytes at the index.
         */
        public byte[] getBytes(final int pI) {
            return (byte[]) mColumns.get(pI);
        }

        /**
         * Gets a list of the column names.
         * 
         * @return the column names of the returned row.
         */
        public List<String> getColumnNames() {
            return mReadDefinition.getColumnNames();
        }

        /**
         * Returns a list of the column values. NOTE: The list can be manipulated but it is not a copy of the actual object, so be careful.
         * 
         * @return the list of the returned column values.
         */
        public List<Object> getValues() {
            // Returns the backing list itself, so any change to it changes the row.
            return mColumns;
        }

        /**
         * Gets a map of the row by column name to value.
         * 
         * @return the map.
         */
        public Map<String, Object> toMap() {
            return createMap(false);
        }

        /**
         * Creates the map backing toMap and toPrettyMap methods.
         * 
         * @param pIsPretty
         *            whether to "prettify" the map keys to camel case or not.
         * @return the map.
         */
        private Map<String, Object> createMap(final boolean pIsPretty) {
            // The names are copied so they can be consumed in column order without altering the
            // definition's list. Names pair with values by position. When two columns share a
            // name, or prettify to the same key, the later value replaces the earlier one in the
            // map.
            final List<String> origColNames = new ArrayList<String>(mReadDefinition.getColumnNames());
            final Map<String, Object> map = new HashMap<String, Object>(origColNames.size());

            for (final Object obj : mColumns) {
                String colName = origColNames.remove(0);
                if (pIsPretty) {
                    // Keys are converted to camel case; toMap() keeps the stored column names
                    // unchanged.
                    colName = StringUtil.toCamelCase(colName, false);
                }
                map.put(colName, obj);
            }
            return map;
        }

        /**
         * Gets a map of the row by "prettified" column name to value.
         * 
         * @return the pretty map.
         */
        public Map<String, Object> toPrettyMap() {
            return createMap(true);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();

            // Copy the column names so they can be consumed in order.
            final List<String> origColNames = new ArrayList<String>(mReadDefinition.getColumnNames());

            for (final Object obj : mColumns) {
                sb.append(origColNames.remove(0)).append(":").append(obj).append(",");
            }
            // Removes the comma after the last value.
            sb.setLength(sb.length() - 1); // Remove trailing comma.
            return sb.toString();
        }
    }

    /**
     * Map from JDBC types to internal types.
     */
    protected static final Map<Integer, DBType> TYPE_MAP = new HashMap<Integer, Connection.DBType>();

    static {
        // BIT and BOOLEAN both read as BOOLEAN.
        TYPE_MAP.put(Types.BIT, DBType.BOOLEAN);
        TYPE_MAP.put(Types.BOOLEAN, DBType.BOOLEAN);
        TYPE_MAP.put(Types.BIGINT, DBType.LONG);
        // TINYINT, SMALLINT and INTEGER all widen to LONG.
        TYPE_MAP.put(Types.TINYINT, DBType.LONG);
        TYPE_MAP.put(Types.SMALLINT, DBType.LONG);
        TYPE_MAP.put(Types.INTEGER, DBType.LONG);
        // NUMERIC and DECIMAL columns may be narrowed further by the iterator using precision and
        // scale.
        TYPE_MAP.put(Types.NUMERIC, DBType.DECIMAL);
        TYPE_MAP.put(Types.DECIMAL, DBType.DECIMAL);
        TYPE_MAP.put(Types.TIMESTAMP, DBType.DATETIME);
        // DATE columns become DateTime; use Row.getDate for a date-only view.
        TYPE_MAP.put(Types.DATE, DBType.DATETIME);
        TYPE_MAP.put(Types.VARCHAR, DBType.STRING);
        TYPE_MAP.put(Types.LONGVARCHAR, DBType.STRING);
        // CLOB columns are read with getString rather than as a character stream.
        TYPE_MAP.put(Types.CLOB, DBType.STRING);
        TYPE_MAP.put(Types.CHAR, DBType.STRING);
        // LONGVARBINARY is the only JDBC type mapped to BINARY.
        TYPE_MAP.put(Types.LONGVARBINARY, DBType.BINARY);
    }

    /**
     * A closure interface to handle events.
     */
    public interface ConnectionEvent {
        /**
         * Fire the event.
         * 
         * @param pCxn
         *            the connection the event is related to.
         * @throws Exception
         *             if the event fails.
         */
        void fire(Connection pCxn) throws Exception;
    }
}
