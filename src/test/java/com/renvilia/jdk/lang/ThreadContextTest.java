/*
 * Checks how ThreadContext binds a database Connection to the current thread, and how
 * runAutonomous runs work on a separate connection that commits or rolls back on its own before
 * the earlier binding returns. Rows are read back over a plain JDBC connection of the test's own.
 */
package com.renvilia.jdk.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition.WriteStmtDefinition;

public class ThreadContextTest
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so the table
	 * made here outlasts the connection that made it.
	 */
	private static final String URL = "jdbc:h2:mem:threadcontexttest;DB_CLOSE_DELAY=-1";
	private static final WriteStmtDefinition INSERT = new WriteStmtDefinition("insert into TC_ROW (ID) values (?)", Connection.DBType.LONG);

	private static Database sDb;

	@BeforeClass
	public static void createTable() throws Exception
	{
		System.setProperty("threadcontexttest.url", URL);
		System.setProperty("threadcontexttest.userId", "sa");
		System.setProperty("threadcontexttest.password", "");
		// The key is the prefix shared by the three properties set just above.
		sDb = Database.getDatabaseByKey("threadcontexttest.");
		try (java.sql.Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement())
		{
			// insert statements also fill the audit columns from the connection's registered user
			s.execute("create table TC_ROW (ID bigint, CREATED_BY varchar(100), CREATED_DATE timestamp, "
					+ "LAST_UPDATED_BY varchar(100), LAST_UPDATED_DATE timestamp)");
		}
	}

	@After
	public void cleanUp() throws Exception
	{
		// Releases whatever a test left bound before the table is cleared.
		ThreadContext.release();
		try (java.sql.Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement())
		{
			s.execute("delete from TC_ROW");
		}
	}

	/**
	 * @return the CREATED_BY of every committed row
	 */
	private static List<String> committedRows() throws Exception
	{
		List<String> retVal = new ArrayList<>();
		try (java.sql.Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select CREATED_BY from TC_ROW"))
		{
			while (rs.next())
			{
				retVal.add(rs.getString(1));
			}
		}
		return retVal;
	}

	@Test
	public void autonomousWorkCommitsOnItsOwnAndRestoresTheBinding() throws Exception
	{
		// outer and autonomous are the user names that end up in CREATED_BY, which tells the rows
		// of the two connections apart.
		Connection outer = ThreadContext.initConnection(sDb, "outer");
		assertSame(outer, ThreadContext.get());

		ThreadContext.runAutonomous(() -> {
			assertNotSame(outer, ThreadContext.get());
			return ThreadContext.get().executeDML(INSERT, 1L);
		}, sDb, "autonomous");
		assertSame(outer, ThreadContext.get());
		// The autonomous row is committed even though outer never commits.
		assertEquals(Arrays.asList("autonomous"), committedRows());

		// work on the bound connection is rolled back when it is released without a commit
		outer.executeDML(INSERT, 2L);
		ThreadContext.release();
		assertNull(ThreadContext.get());
		assertEquals(Arrays.asList("autonomous"), committedRows());
	}

	@Test
	public void failedAutonomousWorkIsRolledBack() throws Exception
	{
		try
		{
			ThreadContext.runAutonomous(() -> {
				ThreadContext.get().executeDML(INSERT, 3L);
				// The exception is thrown after the insert and must come back out of runAutonomous
				// with its type and message unchanged.
				throw new IllegalStateException("boom");
			}, sDb, "autonomous");
			fail();
		}
		catch (IllegalStateException e)
		{
			assertEquals("boom", e.getMessage());
		}
		// Nothing was bound before the call, so nothing is bound after it, and the row with key 3
		// is gone.
		assertNull(ThreadContext.get());
		assertEquals(Arrays.asList(), committedRows());
	}
}
