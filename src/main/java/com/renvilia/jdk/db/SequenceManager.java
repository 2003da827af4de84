/*
 * Hands out sequence values and row revision numbers from the SEQUENCE_MANAGER table in blocks, so
 * most calls are answered from memory. getNextVal and getNextRevision both call getNextAvailable,
 * each with its own column, its own per-name cache map and its own row-locking read, built in the
 * constructor from the database's lock SQL. When the in-memory block for a name is used up, the
 * row is read under lock, moved forward by the block size and committed. The new block starts just
 * after the value that was stored before. Block sizes come from configuration, loaded by the
 * static initializer. createSequenceManagerRow inserts a row at zero for a name that has none.
 */
package com.renvilia.jdk.db;

import com.renvilia.jdk.Constant;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.WriteStmtDefinition;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.sys.Configurator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Sequence manager.
 */
public class SequenceManager
{

	private static final Logger LOGGER = Logger.get();

	private static final Long SEQUENCE_CACHE_SIZE = 50L;
	
	/**
	 * Property prefix for per-sequence block sizes; the rest of the key is the sequence name, e.g.
	 * "com.renvilia.jdk.db.SequenceManager.cacheSize.JOB" = "100" reserves blocks of 100 for JOB.
	 */
	final static String CACHE_SIZE_KEY = "com.renvilia.jdk.db.SequenceManager.cacheSize.";
	
	/**
	 * Block size for each sequence name, filled from configuration when the class loads; names not
	 * found here use SEQUENCE_CACHE_SIZE (50).
	 */
	final static Map<String, Long> SEQUENCE_CACHE_SIZE_CACHE = new HashMap<String, Long>();
	
	private static final StatementDefinition.ReadStmtDefinition CHECK_READ_DEF = 
		new StatementDefinition.ReadStmtDefinition("select VALUE from $px$SEQUENCE_MANAGER where NAME = ?", 
			DBType.STRING);

	private static final StatementDefinition.WriteStmtDefinition UPDATE_SEQUENCE_VALUE = 
		new StatementDefinition.WriteStmtDefinition("update $px$SEQUENCE_MANAGER set VALUE = ? where NAME = " 
			+ "?", DBType.LONG, DBType.STRING);
	
	private static final StatementDefinition.WriteStmtDefinition UPDATE_REVISION_VALUE = 
		new StatementDefinition.WriteStmtDefinition("update $px$SEQUENCE_MANAGER set REVISION = ? where "
			+ "NAME = ?", DBType.LONG, DBType.STRING);	
	
	private Database mDB;

	static
	{
		loadSequenceProperties();
	}
	
	static void loadSequenceProperties()
	{
		Map<String, String> sequenceManagerKeys = Configurator.getConfigurator().getPropertiesLike(CACHE_SIZE_KEY);			
		
		for (Map.Entry<String, String> mapEntry : sequenceManagerKeys.entrySet())
		{
			// Only keys that carry the exact prefix are kept, and the text after the prefix is
			// used as the sequence name.
			if (mapEntry.getKey().startsWith(CACHE_SIZE_KEY))
			{
				String sequenceName = mapEntry.getKey().substring(CACHE_SIZE_KEY.length());
				
				// Long.valueOf throws NumberFormatException on a non-numeric value; because this
				// runs from the static block, that stops the class from loading.
				SEQUENCE_CACHE_SIZE_CACHE.put(sequenceName, Long.valueOf(mapEntry.getValue()));
			}
		}
	}
	
	protected SequenceManager(Database db)
	{
		mDB = db;
		
		// The database supplies the row-lock syntax. Both locking reads bind the name as STRING
		// and read back one LONG column.
		String lockSql = mDB.getRowLockSQL("select VALUE", "from $px$SEQUENCE_MANAGER", "where NAME = ?");
		
		mReadStmtDefForUpdateSeq = 
			new StatementDefinition.ReadStmtDefinition(lockSql, 
				new DBType[] {DBType.STRING}, new DBType[] {DBType.LONG});
		
		lockSql = mDB.getRowLockSQL("select REVISION", "from $px$SEQUENCE_MANAGER", "where NAME = ?");
		
		mReadStmtDefForUpdateRev = 
			new StatementDefinition.ReadStmtDefinition(lockSql, 
				new DBType[] {DBType.STRING}, new DBType[] {DBType.LONG});
	}

	Long getNextVal(String sequenceName) throws DBException
	{
		return getNextAvailable(sequenceName, "VALUE", SEQUENCE_WRAPPER_MAP_CACHE, 
			mReadStmtDefForUpdateSeq, UPDATE_SEQUENCE_VALUE);
	}

	Long getNextRevision(String sequenceName) throws DBException
	{
		return getNextAvailable(sequenceName, "REVISION", REVISION_WRAPPER_MAP_CACHE, 
			mReadStmtDefForUpdateRev, UPDATE_REVISION_VALUE);
	}
	
	/**
	 * Provides value of next ID available in sequence.
	 * Returns new sequence id for input sequence name. Pre-fetches N ids (see cache
	 * size for appropriate sequence) when queried for the first time or ran out of
	 * previous ones.
	 * 
	 * @param sequenceName name of sequence requested.
	 * 
	 * @return new sequence id.
	 * 
	 * @throws DBException
	 * @throws SequenceManagerException if the row for given sequence name cannot be read and locked.
	 */
	private Long getNextAvailable(String sequenceName, String columnName, 
		Map<String, SequenceWrapper> cache, ReadStmtDefinition readDef, 
		WriteStmtDefinition writeDef)
	throws DBException
	{
		// The table prefix token is removed, so "$px$JOB" and "JOB" share one cache entry, one
		// block size and one row.
		sequenceName = sequenceName.replace("$px$", "");

		SequenceWrapper wrapper = null;
		
		// Locking the map makes lookup-or-create a single step, so threads asking for the same new
		// name get the same wrapper. A new wrapper (0, 0) has no values left, so its first use
		// forces a fetch.
		synchronized (cache)
			{
			if (cache.containsKey(sequenceName))
				{
				wrapper = cache.get(sequenceName);
				}
			else
				{
				wrapper = new SequenceWrapper(0L, 0L);
				}

			cache.put(sequenceName, wrapper);
			}

		synchronized (wrapper)
			{
			// The block still has values. For example, with mCurrVal 51 and mEndVal 100, this call
			// returns 52.
			if ((wrapper.mCurrVal + 1) <= (wrapper.mEndVal))
				{
				wrapper.mCurrVal++;
				}
			else
				{
				Long cacheSize = SEQUENCE_CACHE_SIZE_CACHE.get(sequenceName);
				
				if (cacheSize == null)
					{
					cacheSize = SEQUENCE_CACHE_SIZE;
					}
				
				Connection conn = mDB.getSequenceManagerConnection(Constant.getRandomFuturamaCharacter());
				try
					{
					// The read is tried up to three times, 500 ms apart, and each DBException
					// counts as one attempt. If every attempt fails, row stays null and
					// SequenceManagerException is thrown.
					int attempts = 0;
					Row row = null;

					while (row == null && attempts < 3)
						{
						try
							{
							row = conn.getSingleRow(readDef, sequenceName);
							}
						catch(DBException e)
							{
							attempts++;
							
							try
								{
								Thread.sleep(500L);
								}
							catch(InterruptedException interruptedException)
								{
								LOGGER.warn("Interrupted waiting for sequence", interruptedException);
								}
							}
						}

					Long sequenceVal = null;

					if (row != null)
						{
						sequenceVal = row.getLong(columnName);
						}
					else
						{
						throw new SequenceManagerException("Unable to acquire lock on sequence_manager row for name " 
							+ sequenceName + ".");
						}
					
					// For example, with a stored 100 and a block of 50, the row is set to 150 and
					// this call returns 101. The next 49 calls return 102 to 150 without touching
					// the database.
					Long newSeqVal = sequenceVal + cacheSize;

					conn.executeDML(writeDef, newSeqVal,
						sequenceName);

					// The wrapper changes only after the commit. If the write or commit fails, the
					// wrapper stays exhausted and the next call fetches again.
					conn.commit();
					
					wrapper.mCurrVal = sequenceVal + 1;
					wrapper.mEndVal = newSeqVal;
					}
				catch(DBException e)
					{
					// DBException, including SequenceManagerException, passes through unchanged;
					// any other exception is wrapped in a DBException.
					throw e;
					}
				catch(Exception e)
					{
					throw new DBException(e);
					}
				finally
					{
					conn.close();
					}
				}
				
			return wrapper.mCurrVal;
			}
		}

	private static final class SequenceWrapper
		{
		private volatile Long mCurrVal;
		private volatile Long mEndVal;
		
		private SequenceWrapper(Long currVal, Long endVal)
			{
			mCurrVal = currVal;
			mEndVal = endVal;
			}
		}
	
	/**
	 * Separate maps keep the VALUE and REVISION blocks for the same name apart.
	 */
	static final Map<String, SequenceWrapper> SEQUENCE_WRAPPER_MAP_CACHE = 
		Collections.synchronizedMap(new HashMap<String, SequenceWrapper>());

	
	static final Map<String, SequenceWrapper> REVISION_WRAPPER_MAP_CACHE = 
		Collections.synchronizedMap(new HashMap<String, SequenceWrapper>());

	private StatementDefinition.ReadStmtDefinition mReadStmtDefForUpdateSeq;
	
	private StatementDefinition.ReadStmtDefinition mReadStmtDefForUpdateRev;

	
	private static final class SequenceManagerException extends DBException
		{
		private static final long serialVersionUID = 4049356405121233456L;

		private SequenceManagerException(String message)
			{
			super(message);
			}
		}
	
private static final StatementDefinition.WriteStmtDefinition CREATE_SEQUENCE_ROW_DEF = 
	new StatementDefinition.WriteStmtDefinition(
		"insert into $px$SEQUENCE_MANAGER (NAME, VALUE, REVISION) values (?, 0, 0)", 
		DBType.STRING);

public void createSequenceManagerRow(String sequenceName) throws Exception
	{
	sequenceName = sequenceName.replace("$px$", "");

	Connection conn = mDB.getSequenceManagerConnection(Constant.getRandomFuturamaCharacter());
	
	try
		{
		// A row with VALUE and REVISION at 0 is inserted only when none exists for the name, so
		// the first block fetched starts at 1.
		if (conn.executeQueryDisconnected(CHECK_READ_DEF, sequenceName).isEmpty())
			{
			conn.executeDML(CREATE_SEQUENCE_ROW_DEF, sequenceName);
			
			conn.commit();
			}
		}
	finally
		{
		conn.close();
		}
	}
}
