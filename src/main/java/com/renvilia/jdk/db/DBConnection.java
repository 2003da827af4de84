/*
 * Wraps one JDBC connection in a lease-and-transaction state machine: a pooled instance starts
 * AVAILABLE, markUnavailable moves it to TRANSACTION and records the lease time, and close rolls
 * back, offers a fresh wrapper over the same JDBC connection back to the pool and marks this
 * wrapper DEAD. Every data operation first passes verifyOpen, so it only runs while the wrapper is
 * leased and not closed. Commit and rollback drain queued ConnectionEvent lists in FIFO order, and
 * mDirty decides whether a physical commit or rollback is sent at all. Write statements pass
 * through addAuditColumns and prepareBoundStatement, and optimistic writes add Revision binds
 * before that.
 */
package com.renvilia.jdk.db;

import com.renvilia.jdk.collection.Stack;
import com.renvilia.jdk.db.Database.CollectionException;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Database.NoDataFoundException;
import com.renvilia.jdk.db.Database.NoRowsAffectedException;
import com.renvilia.jdk.db.Database.OptimisticLockException;
import com.renvilia.jdk.db.Database.TooManyColumnsException;
import com.renvilia.jdk.db.Database.TooManyRowsException;
import com.renvilia.jdk.db.Database.WrongNumberOfRowsAffectedException;
import com.renvilia.jdk.db.StatementDefinition.DDLStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.db.StatementDefinition.WriteStmtDefinition;
import com.renvilia.jdk.db.pgsql.PostgreSQLConnection;
import com.renvilia.jdk.db.pgsql.PostgreSQLDatabase;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.log.Logger;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The low level JDBC Database connection that is used to obtain exclusive access
 * to manipulate data in a database.
 */
public class DBConnection extends Connection {

    /**
     * Thrown by verifyOpen and the add*Event methods when an operation is not allowed in the
     * wrapper's current State.
     */
    public static class ConnectionStateException extends DBException {

        private static final long serialVersionUID = -375160720768039289L;

        public ConnectionStateException(String msg) {
            super(msg);
        }

        public ConnectionStateException(Exception inner) {
            super(inner);
        }

    }

    /**
     * AVAILABLE means pooled and not leased and DEAD means closed; verifyOpen rejects both. The
     * other four values mark an open lease and which commit or rollback phase is running.
     */
    private enum State {
        AVAILABLE,
        TRANSACTION,
        PRECOMMIT,
        POSTCOMMIT,
        ROLLBACK,
        DEAD
    };

    private static final Logger LOGGER = Logger.get();

    /**
     * Volatile so that isDead and finalize see changes made on another thread; markUnavailable
     * synchronizes its check-and-set on top of this.
     */
    private volatile State mCurrentState = State.AVAILABLE;

    final java.sql.Connection mConn;
    private final Database mDB;
    private String mRegisteredUser; // the user recorded in the audit columns

    /**
     * FIFO queues drained by commit and rollback. Entries are removed as they fire, so an event
     * added during its own phase is also fired in the same pass.
     */
    List<Connection.ConnectionEvent> mRollbackEvents = new ArrayList<>();
    List<Connection.ConnectionEvent> mPostCommitEvents = new ArrayList<>();
    List<Connection.ConnectionEvent> mPreCommitEvents = new ArrayList<>();

    /**
     * Savepoints in creation order; releaseLastSavepoint and rollbackToLastSavepoint pop the
     * newest one, and commit and rollback drop them all.
     */
    private Stack<Savepoint> mSavepoints = new Stack<>();
    /**
     * Set after any executed update, query or DDL, and cleared after a physical commit or
     * rollback; while false, commit and rollback skip the JDBC call.
     */
    private boolean mDirty;

    // used to hand the underlying connection back to its pool on close
    private long mLeasedTime;
    /**
     * The pool and counter handed on to getDatabase().offerConnection when close returns the JDBC
     * connection in a new wrapper.
     */
    private LinkedBlockingDeque<com.renvilia.jdk.db.Connection> mReturnPool;
    private AtomicInteger mReturnExistingCount;

    /**
     * Returns a copy, so callers cannot alter the stack that the savepoint methods pop from.
     */
    @Override
    protected List<Savepoint> getSavepoints() {
        return new ArrayList<Savepoint>(mSavepoints);
    }

    protected DBConnection(Database db, java.sql.Connection conn, LinkedBlockingDeque<com.renvilia.jdk.db.Connection> returnPool, AtomicInteger existingCount) {
        mDB = db;
        mConn = conn;

        mReturnPool = returnPool;
        mReturnExistingCount = existingCount;
    }

    /**
     * Order matters: pre-commit events fire first and can still enqueue work, then the database
     * commit, then post-commit events. An exception from a pre-commit event leaves commit before
     * the database commit happens.
     */
    @Override
    public final void commit() throws Exception {
        verifyOpen();
        try {
            // first fire the precommit events
            mCurrentState = State.PRECOMMIT;
            // Loops until empty, not over a snapshot, so pre-commit events added while firing
            // (allowed in PRECOMMIT) are fired too.
            while (mPreCommitEvents.isEmpty() == false) {
                Connection.ConnectionEvent event = mPreCommitEvents.remove(0);
                event.fire(this);
            }
            if (mDirty) {
                mConn.commit();
                mDirty = false;
            }
            // Savepoints do not survive a commit, so the stack is emptied to match.
            mSavepoints.clear();
            // fire the postcommit events
            mCurrentState = State.POSTCOMMIT;
            // Post-commit failures do not stop the remaining events; each one is logged and
            // collected. For example, if 2 of 3 events fail, all 3 still run and one
            // CollectionException carries both failures.
            List<Exception> exceptions = new ArrayList<>();
            while (mPostCommitEvents.isEmpty() == false) {
                Connection.ConnectionEvent event = mPostCommitEvents.remove(0);
                try {
                    event.fire(this);
                } catch (Exception e) {
                    LOGGER.warn("Post commit event failure", e);
                    exceptions.add(e);
                }
            }
            // The committed work can no longer be rolled back, so rollback events queued for it
            // are dropped.
            mRollbackEvents.clear();
            // State goes back to TRANSACTION before throwing, so the connection stays usable after
            // an event failure.
            if (exceptions.isEmpty() == false) {
                mCurrentState = State.TRANSACTION;
                throw new Database.CollectionException(exceptions,
                        "One or more commit events threw an Exception when firing.");
            }
        } catch (SQLException e) {
            throw getDatabase().translateException(e);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Committed " + this);
        }
        mCurrentState = State.TRANSACTION;
    }

    @Override
    void physicallyClose() throws SQLException {
        try {
            // a failed rollback must not prevent the connection from being closed
            mConn.rollback();
        } catch (SQLException e) {
            LOGGER.warn("Error rolling back connection before physical close", e);
        }
        mConn.close();
    }

    /**
     * Rolls back the database only when mDirty is set, then fires every rollback event and
     * discards the pending pre-commit and post-commit events, since the work they belonged to is
     * gone.
     */
    @Override
    public final void rollback() throws DBException, CollectionException {
        verifyOpen();

        try {
            // ROLLBACK is set first so that rollback events may enqueue further rollback events,
            // which the loop below then fires.
            mCurrentState = State.ROLLBACK;
            if (mDirty) {
                mConn.rollback();
            }
            mDirty = false;
            mSavepoints.clear();
            // fire the rollback events
            List<Exception> exceptions = new ArrayList<>();
            while (mRollbackEvents.isEmpty() == false) {
                Connection.ConnectionEvent event = mRollbackEvents.remove(0);
                try {
                    event.fire(this);
                } catch (Exception e) {
                    LOGGER.warn("Rollback event failure", e);
                    exceptions.add(e);
                }
            }
            // The loop has already emptied this list; the pre-commit and post-commit queues are
            // cleared as well, so none of their events fire on a later commit.
            mRollbackEvents.clear();
            mPostCommitEvents.clear();
            mPreCommitEvents.clear();
            if (exceptions.isEmpty() == false) {
                mCurrentState = State.TRANSACTION;
                throw new Database.CollectionException(exceptions,
                        "One or more rollback events threw an Exception when firing.");
            }
        } catch (SQLException e) {
            throw getDatabase().translateException(e);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Rolled back " + this);
        }
        mCurrentState = State.TRANSACTION;
    }

    /**
     * Pushes a new JDBC savepoint; pair it with releaseLastSavepoint or rollbackToLastSavepoint,
     * which work in last-in, first-out order.
     */
    @Override
    public final void setSavepoint() throws DBException {
        verifyOpen();
        try {
            mSavepoints.push(mConn.setSavepoint());
        } catch (SQLException e) {
            throw getDatabase().translateException(e);
        }
    }

    /**
     * Frees the newest savepoint without undoing its work, removing it from the stack before the
     * JDBC release call.
     */
    public final void releaseLastSavepoint() throws DBException {
        verifyOpen();
        try {
            Savepoint savepoint = mSavepoints.pop();
            mConn.releaseSavepoint(savepoint);
        } catch (SQLException e) {
            throw getDatabase().translateException(e);
        }
    }

    /**
     * Undoes work done since the newest savepoint and pops it; older savepoints stay on the stack.
     */
    @Override
    public final void rollbackToLastSavepoint() throws DBException {
        verifyOpen();
        try {
            Savepoint savepoint = mSavepoints.pop();
            mConn.rollback(savepoint);
        } catch (SQLException e) {
            throw getDatabase().translateException(e);
        }
    }

    /**
     * Does nothing on a DEAD wrapper, so closing twice (for example by the caller and then by
     * finalize) returns the JDBC connection to the pool only once.
     */
    @Override
    public final void close() {
        if (isDead() == false) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Closing " + this);
            }
            try {
                // Rolls back uncommitted work and fires rollback events; failures are only logged,
                // so the connection is still handed back.
                rollback();
            } catch (Exception e) {
                LOGGER.warn("Error rolling back on close", e);
            }
            // A fresh wrapper over the same JDBC connection goes back to the pool, with new event
            // lists and savepoints and an AVAILABLE state, so this instance's state is never
            // reused.
            com.renvilia.jdk.db.Connection newConn = getConnection(getDatabase(), mConn, mReturnPool, mReturnExistingCount);
            long leaseTime = System.currentTimeMillis() - mLeasedTime;
            getDatabase().offerConnection(newConn, mReturnPool, mReturnExistingCount, leaseTime);
            // Marked dead only after the hand-off, so verifyOpen rejects any later use of this
            // wrapper.
            markDead();
        }
    }

    /**
     * Builds a readable SQL string with bind values inlined, used for debug logging and exception
     * messages. Each '?' is replaced left to right by the next bind value, formatted by the
     * Database.
     */
    @Override
    public final String substituteSql(StatementDefinition def, Object... bindVars) {
        StringBuilder buffer = new StringBuilder(def.getFinalStmt(getDatabase()));
        if (bindVars != null) {
            int searchFrom = 0;
            for (int i = 0; i < bindVars.length; i++) {
                Object object = bindVars[i];
                String value = null;
                if (object == null) {
                    value = "null";
                } else if (object instanceof BigDecimal) {
                    value = getDatabase().formatDecimal((BigDecimal) object);
                } else if (object instanceof Number) {
                    value = getDatabase().formatNumber((Number) object);
                } else if (object instanceof Boolean) {
                    value = getDatabase().formatBoolean((Boolean) object);
                } else if (object instanceof DateTime) {
                    value = getDatabase().formatDateTime((DateTime) object);
                } else if (object instanceof com.renvilia.jdk.lang.Date) {
                    value = getDatabase().formatDate((com.renvilia.jdk.lang.Date) object);
                } else {
                    // this also handles strings with little cost to us
                    value = getDatabase().formatString(object.toString());
                }
                // The search restarts after the text just inserted, so a '?' inside a substituted
                // value is never taken as a placeholder. For "a=? and b=?" with a value formatted
                // as 4 characters, the next search starts 4 characters past the first
                // placeholder's position.
                int paramIdx = buffer.indexOf("?", searchFrom);
                buffer.replace(paramIdx, paramIdx + 1, value);
                searchFrom = paramIdx + value.length();
            }
        }
        return buffer.toString();
    }

    /**
     * True once close or the pool has marked this wrapper dead; close uses it to avoid handing the
     * connection back twice.
     */
    @Override
    protected final boolean isDead() {
        return mCurrentState.equals(State.DEAD);
    }

    /**
     * Leases the wrapper: the synchronized check-and-set means only one caller can move it from
     * AVAILABLE to TRANSACTION, and a false result means it was already taken or dead. The lease
     * start time is stored here for close to compute the lease time.
     */
    @Override
    protected final synchronized boolean markUnavailable() {
        boolean success = mCurrentState.equals(State.AVAILABLE);
        if (success) {
            mCurrentState = State.TRANSACTION;
            mLeasedTime = System.currentTimeMillis();
        }
        return success;
    }

    @Override
    protected final void markDead() {
        mCurrentState = State.DEAD;
    }

    /**
     * Runs a write that must change exactly one row: more than one throws
     * WrongNumberOfRowsAffectedException and zero throws NoRowsAffectedException. The statement
     * has already run when either is thrown; it is not rolled back here.
     */
    @Override
    public final void executeSingleRowDML(WriteStmtDefinition writeDef, Object... bindVariables) throws DBException {
        verifyOpen();
        // Audit binds are added here rather than inside executeDML so that the error messages
        // below show the full list of binds the statement ran with.
        bindVariables = addAuditColumns(writeDef, bindVariables);
        long rowsAffected = executeDML(writeDef, bindVariables, true);
        if (rowsAffected > 1) {
            throw new WrongNumberOfRowsAffectedException("Execute single row DML request for "
                    + substituteSql(writeDef, bindVariables)
                    + " caused too many rows (" + rowsAffected + ") to be updated.");
        }
        if (rowsAffected == 0) {
            throw new NoRowsAffectedException("No rows affected by " + substituteSql(writeDef, bindVariables));
        }
    }

    /**
     * Adds Revision binds around the caller's binds: a delete appends the old revision, an insert
     * puts a new revision 0 first, and an update puts the incremented revision first and the old
     * one last. For an update with binds (a, b) the list becomes newRev, a, b, rev;
     * addAuditColumns then inserts user and timestamp after newRev.
     */
    @Override
    public Revision executeOptimisticDML(OptimisticStmtDefinition optDef, Revision rev, Object... bindVariables) throws DBException {
        if (bindVariables == null) {
            bindVariables = new Object[0];
        }
        Revision newRev = null;
        List<Object> bindVars = new ArrayList<>();
        bindVars.addAll(Arrays.asList(bindVariables));
        if (optDef.isDelete()) {
            bindVars.add(rev);
        } else {
            if (optDef.isInsert()) {
                newRev = new Revision(optDef.getTableName(), 0L);
                bindVars.add(0, newRev);
            } else {
                newRev = rev.incrementRevision(getDatabase());
                bindVars.add(0, newRev);
                bindVars.add(rev);
            }
        }
        // If no row matches, the revision in the row no longer equals rev (or the row is gone), so
        // that case is reported as an OptimisticLockException. Delete returns null because no new
        // revision exists.
        try {
            executeSingleRowDML(optDef, bindVars.toArray());
        } catch (NoRowsAffectedException e) {
            throw new OptimisticLockException(e);
        }
        return newRev;
    }

    /**
     * Public entry point: audit columns are not yet in the binds, so the inner overload adds them.
     */
    @Override
    public final long executeDML(WriteStmtDefinition writeDef, Object... bindVariables) throws DBException {
        verifyOpen();
        return executeDML(writeDef, bindVariables, false);
    }

    // the last parameter indicates whether the audit columns have already been added
    // by the caller.  The audit columns are added early for the case where
    // single row DML validation must occur.

    protected long executeDML(WriteStmtDefinition writeDef, Object[] bindVariables, boolean auditColumnsAdded) throws DBException {
        if (auditColumnsAdded == false) {
            bindVariables = addAuditColumns(writeDef, bindVariables);
        }

        // The Database converts the bind values before the statement is prepared and bound.
        if (bindVariables != null) {
            bindVariables = getDatabase().prepareBindVariables(bindVariables);
        }

        int rowsAffected = 0;

        PreparedStatement ps = null;
        ps = prepareBoundStatement(writeDef, bindVariables);

        try {
            // mDirty is only set once the update succeeds; a failed update leaves the flag
            // unchanged. The statement is closed in every case, and a close failure is only
            // logged.
            rowsAffected = ps.executeUpdate();
            mDirty = true;
        } catch (SQLException e) {
            throw getDatabase().translateException(e);
        } finally {
            try {
                ps.close();
            } catch (SQLException e) {
                LOGGER.warn("Error closing statement", getDatabase().translateException(e));
            }
        }
        return rowsAffected;
    }

    /**
     * Inserts the audit binds for the registered user (cut to its first 50 characters) and the
     * current time: one user/time pair for an update, two pairs for an insert, none for other
     * statements. A null registered user throws at length(), so registerUser must be called before
     * any write.
     */
    private Object[] addAuditColumns(WriteStmtDefinition writeDef, Object[] bindVariables) {
        List<Object> binds = new ArrayList<>();
        if (bindVariables != null) {
            binds.addAll(Arrays.asList(bindVariables));
        }
        List<Object> newBinds = new ArrayList<>();
        String user = getRegisteredUser();
        if (user.length() > 50) {
            user = user.substring(0, 50);
        }
        DateTime timeStamp = new DateTime();
        // The binds are inserted at index 0, or at index 1 for optimistic statements, so the
        // statement's placeholders must list the audit columns in that position.
        if (writeDef.isUpdate()) {
            newBinds.add(user);
            newBinds.add(timeStamp);
        } else if (writeDef.isInsert()) {
            newBinds.add(user);
            newBinds.add(timeStamp);
            newBinds.add(user);
            newBinds.add(timeStamp);
        }
        // the new binds go right after the revision variable bind
        binds.addAll(writeDef instanceof OptimisticStmtDefinition ? 1 : 0, newBinds);
        bindVariables = binds.toArray();
        return bindVariables;
    }

    /**
     * Prepares the final SQL and binds each value with its declared DBType, using 1-based JDBC
     * indices. The bind count must equal the number of datatypes, and a null array counts as zero
     * binds. On success the caller owns and must close the statement.
     */
    private final PreparedStatement prepareBoundStatement(StatementDefinition def, Object[] bindVariables)
            throws Database.DBException {
        PreparedStatement ps = null;
        boolean bound = false;
        try {
            ps = mConn.prepareStatement(def.getFinalStmt(getDatabase()));
            if (bindVariables == null) {
                bindVariables = new Object[] {};
            }
            List<DBType> datatypes = def.getDatatypes();
            if (bindVariables.length != datatypes.size()) {
                throw new DBException("Mismatch number of parameters.  " + bindVariables.length + " number of bindVariables but " + datatypes.size() + " datatypes defined.");
            }
            for (int i = 0; i < bindVariables.length; i++) {
                datatypes.get(i).bindVariable(getDatabase(), ps, i + 1, bindVariables[i]);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(substituteSql(def, bindVariables));
            }
            // The flag is set only after every bind worked, so any exception, including the count
            // mismatch, closes the half-built statement in the finally block.
            bound = true;
            return ps;
        } catch (SQLException e) {
            throw getDatabase().translateException(e);
        } finally {
            if (bound == false && ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    LOGGER.warn("Error closing statement", getDatabase().translateException(e));
                }
            }
        }
    }

    @Override
    java.sql.Connection getSqlConnection() {
        return mConn;
    }

    /**
     * Hook run after pending work is committed and before each DDL statement; it does nothing
     * here.
     */
    protected void preDDL() throws DBException {
    }

    /**
     * Runs a DDL statement between two commits, so pending work is committed first and the DDL is
     * committed on its own. Commit can throw any event exception: DBException passes through
     * unchanged and other exceptions are wrapped in DBException.
     */
    @Override
    public void executeDDL(DDLStmtDefinition def) throws Database.DBException {
        verifyOpen();
        Statement stmt;
        try {
            stmt = mConn.createStatement();
            try {
                commit();
                preDDL();
                String finalStmt = def.getFinalStmt(getDatabase());
                stmt.executeUpdate(finalStmt);
                mDirty = true; // commits can occur on DDL statements
                LOGGER.debug(finalStmt);
                commit();
            } catch (SQLException e) {
                throw getDatabase().translateException(e);
            } finally {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    LOGGER.warn("Error closing statement", getDatabase().translateException(e));
                }
            }
        } catch (SQLException e) {
            throw getDatabase().translateException(e);
        } catch (DBException e) {
            throw e;
        } catch (Exception e) {
            throw new DBException(e);
        }
    }

    /**
     * Ownership of the prepared statement passes to the returned iterator; this method only closes
     * it when executing the query or building the iterator fails.
     */
    @Override
    public ResultSetIterator executeQuery(ReadStmtDefinition def, Object... bindVars) throws DBException {
        verifyOpen();

        if (bindVars != null) {
            bindVars = getDatabase().prepareBindVariables(bindVars);
        }

        PreparedStatement ps = prepareBoundStatement(def, bindVars);

        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            // Set so that a later commit or rollback does issue a physical call, even after only
            // running queries.
            mDirty = true; // commits could be be against queries!!!
        } catch (SQLException e) {
            try {
                ps.close();
            } catch (SQLException e1) {
                LOGGER.warn("Error closing statement", getDatabase().translateException(e1));
            }
            throw getDatabase().translateException(e);
        }

        try {
            return new Connection.ResultSetIterator(ps, def, rs);
        } catch (DBException e) {
            try {
                ps.close();
            } catch (SQLException e1) {
                LOGGER.warn("Error closing statement", getDatabase().translateException(e1));
            }
            throw e;
        }

    }

    /**
     * Reads all rows into memory and always closes the iterator, even when reading fails; a close
     * failure is only logged so it cannot hide the result or the first exception.
     */
    @Override
    public List<com.renvilia.jdk.db.Connection.Row> executeQueryDisconnected(ReadStmtDefinition def, Object... bindVars) throws DBException {
        verifyOpen();
        ResultSetIterator rsIter = null;
        try {
            rsIter = executeQuery(def, bindVars);
            List<Row> list = new ArrayList<>();
            while (rsIter.hasNext()) {
                list.add(rsIter.next());
            }
            return list;
        } finally {
            if (rsIter != null) {
                try {
                    rsIter.close();
                } catch (DBException e) {
                    LOGGER.warn("Error closing result set", e);
                }
            }
        }
    }

    /**
     * Factory used by close and the pool: a PostgreSQLDatabase gets a PostgreSQLConnection, any
     * other database gets a plain DBConnection.
     */
    public static com.renvilia.jdk.db.Connection getConnection(com.renvilia.jdk.db.Database database, java.sql.Connection sqlConn, LinkedBlockingDeque<com.renvilia.jdk.db.Connection> returnPool, AtomicInteger existingCount) {
        return database instanceof PostgreSQLDatabase ? new PostgreSQLConnection(database, sqlConn, returnPool, existingCount) : new DBConnection(database, sqlConn, returnPool, existingCount);
    }

    @Override
    public Database getDatabase() {
        return mDB;
    }

    /**
     * A table name that matches a reserved word, compared in upper case, is wrapped in the
     * database's escape string before the drop statement is built; it then runs through executeDDL
     * with its commits.
     */
    @Override
    public final void dropTable(String table) throws DBException {
        try {
            if (getDatabase().getUpperCaseReservedWords().contains(table.toUpperCase())) {
                table = getDatabase().getEscapeString() + table + getDatabase().getEscapeString();
            }
        } catch (Exception e) {
            throw new DBException(e);
        }

        executeDDL(new DDLStmtDefinition(getDatabase().getDropTableSQL(table)));
    }

    /**
     * Requires exactly one row: more than one throws TooManyRowsException and none throws
     * NoDataFoundException. All rows are read before the count is checked.
     */
    @Override
    public final Row getSingleRow(ReadStmtDefinition def, Object... bindVars) throws DBException {
        verifyOpen();
        List<Row> rows = executeQueryDisconnected(def, bindVars);
        if (rows.size() > 1) {
            throw new TooManyRowsException("Too many rows returned by : " + substituteSql(def, bindVars));
        }
        Row retVal = null;
        if (rows.size() == 1) {
            retVal = rows.get(0);
        } else {
            throw new NoDataFoundException("No rows returned by " + substituteSql(def, bindVars));
        }
        return retVal;
    }

    /**
     * Requires a single row with a single column and returns that value as a string, or null for a
     * SQL null.
     */
    @Override
    public final String getSingleValue(ReadStmtDefinition def, Object... bindVars) throws DBException {
        Row row = getSingleRow(def, bindVars);
        List<String> cNames = row.getColumnNames();
        if (cNames.size() > 1) {
            throw new TooManyColumnsException("More than one column exists in the definition.");
        }
        Object value = row.getValues().get(0);

        return value == null ? null : value.toString();
    }

    /**
     * Allows the operation in TRANSACTION, PRECOMMIT, POSTCOMMIT and ROLLBACK, and throws in
     * AVAILABLE (not leased) or DEAD (closed).
     */
    private void verifyOpen() throws ConnectionStateException {
        if (mCurrentState.equals(State.AVAILABLE) == false && mCurrentState.equals(State.DEAD) == false) {
            return;
        }
        throw new ConnectionStateException("Action cannot be taken when connection is in " + mCurrentState + " state.");
    }

    /**
     * Allowed during a transaction or while pre-commit events are firing; commit's loop picks up
     * events added in that phase.
     */
    @Override
    public void addPreCommitEvent(ConnectionEvent event) throws DBException {
        if (
        !mCurrentState.equals(State.TRANSACTION)
                && !mCurrentState.equals(State.PRECOMMIT)) {
            throw new ConnectionStateException("Pre commit events may not be added when the connection is in a "
                    + mCurrentState + " state.");
        }
        mPreCommitEvents.add(event);
    }

    /**
     * Also allowed during ROLLBACK, so a rollback event can queue another one that fires in the
     * same rollback.
     */
    @Override
    public void addRollbackEvent(ConnectionEvent e) throws DBException {
        if (
        !mCurrentState.equals(State.TRANSACTION)
                && !mCurrentState.equals(State.PRECOMMIT)
                && !mCurrentState.equals(State.ROLLBACK)) {
            throw new ConnectionStateException("Rollback events may not be added when the connection is in a "
                    + mCurrentState + " state.");
        }
        mRollbackEvents.add(e);

    }

    /**
     * Also allowed during POSTCOMMIT; commit's loop fires events added while post-commit events
     * are running.
     */
    @Override
    public void addPostCommitEvent(ConnectionEvent e) throws DBException {
        if (
        !mCurrentState.equals(State.TRANSACTION)
                && !mCurrentState.equals(State.PRECOMMIT)
                && !mCurrentState.equals(State.POSTCOMMIT)) {
            throw new ConnectionStateException("Post commit events may not be added when the connection is in a "
                    + mCurrentState + " state.");
        }
        mPostCommitEvents.add(e);
    }

    /**
     * A wrapper that is still leased when collected is logged and closed, so its JDBC connection
     * still goes back to the pool.
     */
    @Override
    protected void finalize() {
        if (
        !mCurrentState.equals(State.AVAILABLE)
                && !mCurrentState.equals(State.DEAD)) {
            LOGGER.warn("Someone did not close " + this);
            close();
        }
    }

    /**
     * Sets the name written into audit columns by later inserts and updates; addAuditColumns cuts
     * it to 50 characters.
     */
    @Override
    public void registerUser(String registeredUser) {
        mRegisteredUser = registeredUser;
    }

    @Override
    public String getRegisteredUser() {
        return mRegisteredUser;
    }
}
