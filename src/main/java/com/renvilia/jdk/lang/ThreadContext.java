package com.renvilia.jdk.lang;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.log.Logger;

import java.util.concurrent.Callable;

/**
 * The database connection bound to the current thread. Code below the point that opened it reads
 * it with {@link #get()} instead of passing it around.
 */
public final class ThreadContext
{
	private static final Logger LOGGER = Logger.get();

	private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();

	private ThreadContext()
	{
	}

	/**
	 * @return the connection bound to this thread, or null if there is none.
	 */
	public static Connection get()
	{
		return CONNECTION.get();
	}

	/**
	 * Opens a connection on the database for the given user (written into audit rows) and binds
	 * it to this thread. A connection still bound is released first.
	 */
	public static Connection initConnection(Database db, String registeredUser) throws Database.DBException
	{
		if (CONNECTION.get() != null)
		{
			LOGGER.warn("Releasing connection " + CONNECTION.get() + " still bound to the thread before binding a new one.");
			release();
		}
		Connection conn = db.getConnection(registeredUser);
		CONNECTION.set(conn);
		return conn;
	}

	/**
	 * Closes the bound connection, which rolls back anything not committed, and unbinds it. Does
	 * nothing when no connection is bound.
	 */
	public static void release()
	{
		Connection conn = CONNECTION.get();
		CONNECTION.remove();
		if (conn != null)
		{
			conn.close();
		}
	}

	/**
	 * Runs the work in its own transaction on a new connection, independent of the one bound to
	 * the thread: the work sees the new connection through {@link #get()}, it is committed when
	 * the work returns and rolled back when it throws. The previous binding is restored afterwards.
	 */
	public static <T> T runAutonomous(Callable<T> work, Database db, String registeredUser) throws Exception
	{
		Connection previous = CONNECTION.get();
		Connection conn = db.getConnection(registeredUser);
		CONNECTION.set(conn);
		try
		{
			T retVal = work.call();
			conn.commit();
			return retVal;
		}
		finally
		{
			// close() rolls back whatever was not committed
			conn.close();
			if (previous == null)
			{
				CONNECTION.remove();
			}
			else
			{
				CONNECTION.set(previous);
			}
		}
	}
}
