package com.renvilia.suite.security;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.db.StatementDefinition.WriteStmtDefinition;
import com.renvilia.jdk.lang.ClassUtil;
import com.renvilia.jdk.lang.LangUtil.EqualityMember;
import com.renvilia.suite.Constant;
import com.renvilia.suite.businessobject.AbstractBusinessObject;
import com.renvilia.suite.businessobject.AbstractBusinessObject.BusinessObjectException;
import com.renvilia.suite.businessobject.AbstractBusinessObject.ObjectDeletedException;
import com.renvilia.suite.businessobject.AbstractBusinessObject.ObjectNotFoundException;
import com.renvilia.suite.security.Authenticator.AuthenticationFailedException;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Our internal representation of a user, persisted in the database.
 * Changes to this object are not written to the user table until the object is persisted.
 */
public class DBUser extends AbstractBusinessObject<DBUser>
{
	/** The sequence to use for user ids. */
	public static final String USER_SEQUENCE = "SUITE_USER";
	
	///////////////////////////////////////
	// Fields
	
	/** The properties of the user, minus the properties that are persisted in the database only. */
	@EqualityMember
	private User mUser;
	
	/** The user's password. */
	@EqualityMember
	private String mPassword;
	
	/** Mappings (one-to-many) between a user and the roles they are assigned to. */
	@EqualityMember
	private List<DBUserRole> mRoles;
	
	/**
	 * Because of the left outer joins, this returns one row per role, or a single row with null
	 * role columns for a user with no roles. It matches on both name and password, so any row
	 * means the credentials fit.
	 */
	private static final String GET_USER_SQL = "select a.SUITE_USER_ID, a.USER_NAME, a.PASSWORD, a.FIRST_NAME, a.LAST_NAME, a.EMAIL, a.ACTIVE, c.ROLE_ID, c.ROLE_NAME, a.REVISION  from $px$SUITE_USER a left outer join $px$USER_ROLE b on a.SUITE_USER_ID = b.SUITE_USER_ID  left outer join $px$ROLE c on b.ROLE_ID = c.ROLE_ID where a.USER_NAME = ? and a.PASSWORD = ?";
	
	///////////////////////////////////////
	// Constructors
	
	/**
	 * Constructs a {@link DBUser}. Looks up an existing row for the user name and password; if none exists, a new id is allocated for insertion.
	 * @param conn the connection to use
	 * @param user the user to make a database representation of
	 * @param password the password
	 * @throws DBException upon a database error
	 * @throws BusinessObjectException if one of the user's roles does not exist
	 */
	DBUser(Connection conn, User user, String password) throws DBException, BusinessObjectException
	{
		super();
		mRoles = new ArrayList<DBUserRole>();
		mUser = user;
		mPassword = password;
		// Finding a row for this name and password means the user is already persisted, so its id
		// and revision are adopted. An AuthenticationFailedException means the user is new.
		try
		{
			// see if we've ever been inserted before
			Row row = getDbUserRow(conn, user.getUserId(), mPassword);
			// update our state, seeing as we're already persisted...
			mId = row.getLong("SUITE_USER_ID");
			mRevision = new Revision(USER_SEQUENCE, row.getLong("REVISION"));
			mInserted = true;

			for (Role role : user.getRoles())
			{
				DBRole dbRole = DBRole.getDbRole(conn, role);
				if (dbRole == null) throw new BusinessObjectException("User cannot be created since one role (" + role.getRoleName() + ") that this user is assigned to does not exist.");
				// An existing persisted mapping is reused. A new one is created only when this
				// user and role are not yet linked.
				DBUserRole userRole = DBUserRole.getByKey(conn, this, dbRole);
				if (userRole == null) userRole = new DBUserRole(this, dbRole);
				mRoles.add(userRole);
			}
		}
		catch (AuthenticationFailedException e)
		{
			// A new user gets its id from the sequence immediately, so its role mappings can refer
			// to it. No revision is set on this path.
			mId = Constant.getDatabase().getNextSequence(USER_SEQUENCE);

			// fresh, but are now initialized for insertion into the database.
			for (Role role : user.getRoles())
			{
				DBRole dbRole = DBRole.getDbRole(conn, role);
				if (dbRole == null) throw new BusinessObjectException("User cannot be created since one role (" + role.getRoleName() + ") that this user is assigned to does not exist.");
				mRoles.add(new DBUserRole(this, dbRole));
			}
		}
	}

	///////////////////////////////////////
	// Database Update Methods	
	
	private static final DBType[] GET_USER_DT = new DBType[]
	{ DBType.STRING, DBType.STRING}; // user name, password
	/**
	 * This column order must match the select lists of GET_USER_SQL, GET_USER_BY_ID_SQL and
	 * GET_USER_BY_NAME_SQL, which all share these types.
	 */
	private static final DBType[] GET_USER_RS_DT = new DBType[]
	{ DBType.LONG, DBType.STRING, DBType.STRING, DBType.STRING, DBType.STRING, DBType.STRING, DBType.BOOLEAN, DBType.LONG, DBType.STRING, DBType.LONG}; // SUITE_USER_ID, USER_NAME, PASSWORD, FIRST_NAME, LAST_NAME, EMAIL, ACTIVE, ROLE_ID, ROLE_NAME, REVISION
	private static final ReadStmtDefinition GET_USER_DEF = new ReadStmtDefinition(GET_USER_SQL, GET_USER_DT, GET_USER_RS_DT);
	
	private static final String GET_USER_BY_ID_SQL = "select a.SUITE_USER_ID, a.USER_NAME, a.PASSWORD, a.FIRST_NAME, a.LAST_NAME, a.EMAIL, a.ACTIVE, c.ROLE_ID, c.ROLE_NAME, a.REVISION  from $px$SUITE_USER a  left outer join $px$USER_ROLE b on a.SUITE_USER_ID = b.SUITE_USER_ID  left outer join $px$ROLE c on b.ROLE_ID = c.ROLE_ID where a.SUITE_USER_ID = ?";
	private static final DBType[] GET_USER_BY_ID_DT = new DBType[]
	{ DBType.LONG }; // user id
	private static final ReadStmtDefinition GET_USER_BY_ID_DEF = new ReadStmtDefinition(GET_USER_BY_ID_SQL, GET_USER_BY_ID_DT, GET_USER_RS_DT);
	
	private static final String GET_USER_BY_NAME_SQL = "select a.SUITE_USER_ID, a.USER_NAME, a.PASSWORD, a.FIRST_NAME, a.LAST_NAME, a.EMAIL, a.ACTIVE, c.ROLE_ID, c.ROLE_NAME, a.REVISION  from $px$SUITE_USER a  left outer join $px$USER_ROLE b on a.SUITE_USER_ID = b.SUITE_USER_ID  left outer join $px$ROLE c on b.ROLE_ID = c.ROLE_ID where a.USER_NAME = ?";
	
	/**
	 * Sets the users password.
	 * @param password the users password
	 * @throws NoSuchAlgorithmException if the password encoding algorithm is not available on this platform
	 */
	public void setPassword(String password) throws NoSuchAlgorithmException
	{
		try
		{
			// only the authenticator can change this.
			Class<?> clazz = ClassUtil.forName(new Throwable().getStackTrace()[1].getClassName());
			// Frame 1 of a fresh stack trace is the method that called setPassword directly, so
			// only DBAuthenticator or a subclass may set the password, and a call routed through
			// any other class is rejected.
			if (!DBAuthenticator.class.isAssignableFrom(clazz))
			{
				throw new SecurityException(clazz.getName() + " does not have privileges to change other users passwords.");
			}
			// The stored value is the encoded form built from the user id and the plain password.
			// Name-plus-password lookups such as GET_USER_SQL must therefore be given this encoded
			// value.
			changePassword(DBAuthenticator.encodePassword(getUser().getUserId(), password));
		}
		catch (ClassNotFoundException e)
		{
			// If the caller's class cannot be loaded, the change is refused rather than allowed.
			throw new SecurityException(e);
		}
	}
	
	/**
	 * Changes the password of this user, only callable from a privileged class.
	 * @param password the new password, already encoded
	 */
	private void changePassword(String password)
	{
		mPassword = password;
	}
	
	/**
	 * Gets the user that this {@link DBUser} represents.
	 * @return the user
	 */
	public User getUser()
	{
		return mUser;
	}

	/** 
	 * Gets the roles that are assigned to the user from the given list of rows, assuming they're in the standard format.
	 * @param rows the rows from the database to get roles from
	 * @return a set of roles (empty if none found)
	 */
	public static Set<Role> getRoles(List<Row> rows)
	{
		Set<Role> roles = new HashSet<Role>();
		for (Row row : rows)
		{
			// A null role name comes from a user with no roles, so that row adds nothing and the
			// set stays empty. For example, rows (role 3 "admin") and (role 3 "admin") collapse
			// into one Role.
			if (row.getString("role_name") != null) roles.add(new Role(row.getLong("role_id").toString(), row.getString("role_name")));
		}
		return roles;
	}

	/**
	 * Returns the database row associated with the given user.
	 * @param conn the connection to use
	 * @param userName the user name
	 * @param password the password, encoded
	 * @return the first matching row
	 * @throws DBException upon a DB transmission error
	 * @throws AuthenticationFailedException if the given credentials weren't acceptable
	 */
	private static Row getDbUserRow(Connection conn, String userName, String password) throws DBException, AuthenticationFailedException
	{
		List<Row> rows = conn.executeQueryDisconnected(GET_USER_DEF, userName, password);
		// Every row carries the same user columns and differs only in role, so the first row is
		// enough.
		if (rows.size() == 0) throw new AuthenticationFailedException("Username or password incorrect.");
		return rows.get(0);
	}

	/**
	 * Gets the {@link DBUser} given the parameters.
	 * @param conn the connection to use
	 * @param userName the user name
	 * @param password the password, already encoded using {@link DBAuthenticator#encodePassword(String, String)}
	 * @return a {@link DBUser}, never null.
	 * @throws DBException upon a DB transmission error
	 * @throws AuthenticationFailedException if the given credentials weren't acceptable
	 * @throws BusinessObjectException on any other error
	 */
	public static DBUser getDBUser(Connection conn, String userName, String password) throws DBException, AuthenticationFailedException, BusinessObjectException
	{
		List<Row> rows = conn.executeQueryDisconnected(GET_USER_DEF, userName, password);
		if (rows.size() == 0) throw new AuthenticationFailedException("Username or password incorrect.");
		Set<Role> roles = getRoles(rows);
		Row firstRow = rows.get(0);
		User user = new User(firstRow, roles);
		// The password given here is already encoded, so the constructor's second lookup finds the
		// same row.
		return new DBUser(conn, user, password);
	}

	private static final DBType[] GET_USER_BY_NAME_DT = new DBType[]
	{ DBType.STRING }; // user name
	private static final ReadStmtDefinition GET_USER_BY_NAME_DEF = new ReadStmtDefinition(GET_USER_BY_NAME_SQL, GET_USER_BY_NAME_DT, GET_USER_RS_DT);

	private static final String INSERT_USER_DML = "insert into $px$SUITE_USER(SUITE_USER_ID, USER_NAME, PASSWORD, FIRST_NAME, LAST_NAME, EMAIL, ACTIVE) values (?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Gets the {@link DBUser} given the parameters.
	 * @param conn the connection to use
	 * @param userName the user name
	 * @return a {@link DBUser}, never null.
	 * @throws DBException upon a DB transmission error
	 * @throws AuthenticationFailedException declared for callers of the other lookups
	 * @throws BusinessObjectException if the user is not found, or on any other error
	 */
	public static DBUser getDBUser(Connection conn, String userName) throws DBException, AuthenticationFailedException, BusinessObjectException
	{
		List<Row> rows = conn.executeQueryDisconnected(GET_USER_BY_NAME_DEF, userName);
		// Lookup by name reports a missing user as ObjectNotFoundException, while lookup by id
		// reports AuthenticationFailedException.
		if (rows.size() == 0) throw new ObjectNotFoundException("User not found: " + userName);
		return getFromRows(conn, rows);
	}

	/**
	 * Gets the {@link DBUser} given the parameters.
	 * @param conn the connection to use
	 * @param id the id
	 * @return a {@link DBUser}, never null.
	 * @throws DBException upon a DB transmission error
	 * @throws AuthenticationFailedException if no user has the given id
	 * @throws BusinessObjectException on any other error
	 */
	public static DBUser getDBUser(Connection conn, Long id) throws DBException, AuthenticationFailedException, BusinessObjectException
	{
		List<Row> rows = conn.executeQueryDisconnected(GET_USER_BY_ID_DEF, id);
		if (rows.size() == 0) throw new AuthenticationFailedException("Username or password incorrect.");
		return getFromRows(conn, rows);
	}

	/**
	 * Gets a {@link DBUser} from a List of rows.
	 * @param conn the connection to use
	 * @param rows the rows
	 * @return a {@link DBUser}
	 * @throws DBException on any error
	 * @throws BusinessObjectException on any other error
	 */
	private static DBUser getFromRows(Connection conn, List<Row> rows) throws DBException, BusinessObjectException
	{
		Set<Role> roles = getRoles(rows);
		Row firstRow = rows.get(0);
		User user = new User(firstRow, roles);
		// The PASSWORD column holds the encoded value, which the constructor needs for its
		// name-plus-password lookup.
		return new DBUser(conn, user, firstRow.getString("PASSWORD"));
	}

	/**
	 * Gets the {@link DBUser} given the parameters and verifies its revision.
	 * @param conn the connection to use
	 * @param id the id
	 * @param rev the revision
	 * @return a {@link DBUser}, never null.
	 * @throws DBException upon a DB transmission error
	 * @throws AuthenticationFailedException if no user has the given id
	 * @throws BusinessObjectException on any other error
	 */
	public static DBUser getDBUser(Connection conn, Long id, Revision rev) throws DBException, AuthenticationFailedException, BusinessObjectException
	{
		// The revision is checked only after a successful load, so a missing id fails before the
		// check.
		DBUser u = getDBUser(conn, id);
		u.verifyRevision(rev);
		return u;
	}

	private static final DBType[] INSERT_USER_DT = new DBType[]
	{ DBType.LONG, DBType.STRING, DBType.STRING, DBType.STRING, DBType.STRING, DBType.STRING, DBType.BOOLEAN};
	private static final OptimisticStmtDefinition INSERT_USER_DEF = new OptimisticStmtDefinition(USER_SEQUENCE, INSERT_USER_DML, INSERT_USER_DT);

	private static final String UPDATE_USER_DML = "update $px$SUITE_USER set USER_NAME = ?, PASSWORD = ?, FIRST_NAME = ?, LAST_NAME = ?, EMAIL = ?, ACTIVE = ? where SUITE_USER_ID = ?";

	@Override
	protected Revision persistInsert(Connection conn) throws DBException, ObjectDeletedException, BusinessObjectException
	{
		// An id is allocated only if none has been assigned yet; the constructor normally assigns
		// one.
		if (mId == null) mId = conn.getDatabase().getNextSequence(USER_SEQUENCE);
		Revision r = conn.executeOptimisticDML(INSERT_USER_DEF, mRevision, mId, mUser.getUserId(), mPassword, mUser.getFirstName(), mUser.getLastName(), mUser.getEmail(), mUser.isActive());
		// Role mappings are written after the user row because they reference its id.
		for (DBUserRole userRole : mRoles)
		{
			userRole.persist(conn);
		}
		return r;
	}

	private static final DBType[] UPDATE_USER_DT = new DBType[]
	{ DBType.STRING, DBType.STRING, DBType.STRING, DBType.STRING, DBType.STRING, DBType.BOOLEAN, DBType.LONG};
	private static final OptimisticStmtDefinition UPDATE_USER_DEF = new OptimisticStmtDefinition(USER_SEQUENCE, UPDATE_USER_DML, UPDATE_USER_DT);
	private static final WriteStmtDefinition DELETE_USERS_ROLE_DEF = new WriteStmtDefinition("delete from $px$USER_ROLE where SUITE_USER_ID = ?", DBType.LONG);

	private static final String DELETE_USER_DML = "delete from $px$SUITE_USER where SUITE_USER_ID = ?";

	/** @see com.renvilia.suite.businessobject.AbstractBusinessObject#persistUpdate(com.renvilia.jdk.db.Connection) */
	@Override
	public Revision persistUpdate(Connection conn) throws DBException, BusinessObjectException
	{
		if (mUser.getRoles() != null)
		{
			for (Role role : mUser.getRoles())
			{
				if (DBRole.getDbRole(conn, role) == null) throw new BusinessObjectException("User cannot be updated since one role (" + role.getRoleName() + ") that this user is assigned to does not exist.");
			}
		}
		// update the current row
		Revision rev = conn.executeOptimisticDML(UPDATE_USER_DEF, mRevision, mUser.getUserId(), mPassword, mUser.getFirstName(), mUser.getLastName(), mUser.getEmail(), mUser.isActive(), mId);

		// clear old mappings
		conn.executeDML(DELETE_USERS_ROLE_DEF, mId.longValue());

		// insert the current mappings
		if (mUser.getRoles() != null)
		{
			// Every mapping row was deleted just above, so the list is rebuilt from the user's
			// current roles. If getRoles() is null, the rows stay deleted and the in-memory list
			// is left unchanged.
			mRoles.clear();
			for (Role role : mUser.getRoles())
			{
				DBUserRole userRole = new DBUserRole(this, DBRole.getDbRole(conn, role));
				userRole.persist(conn);
				mRoles.add(userRole);
			}
		}
		return rev;
	}

	private static final DBType[] DELETE_USER_DT = new DBType[]
	{ DBType.LONG };
	private static final OptimisticStmtDefinition DELETE_USER_DEF = new OptimisticStmtDefinition(USER_SEQUENCE, DELETE_USER_DML, DELETE_USER_DT);

	private static final String GET_ALL_USERS_SQL = "select a.SUITE_USER_ID, a.USER_NAME, a.PASSWORD, a.FIRST_NAME, a.LAST_NAME, a.EMAIL, a.ACTIVE, c.ROLE_ID, c.ROLE_NAME  from $px$SUITE_USER a  left outer join $px$USER_ROLE b on a.SUITE_USER_ID = b.SUITE_USER_ID  left outer join $px$ROLE c on b.ROLE_ID = c.ROLE_ID order by a.SUITE_USER_ID";

	@Override
	public void persistDelete(Connection conn) throws DBException, BusinessObjectException
	{
		// Mappings are removed before the user row they reference.
		for (DBUserRole userRole : mRoles)
		{
			userRole.delete(conn);
		}
		conn.executeOptimisticDML(DELETE_USER_DEF, mRevision, mId);
	}

	public static class UserUpdateException extends Exception
	{
		private static final long serialVersionUID = 3761123825785581880L;
		public UserUpdateException(Exception e) { super(e); }
		public UserUpdateException(String msg, Exception e) { super(msg, e); }
		public UserUpdateException(String msg) { super(msg); }
	}

	private static final StatementDefinition.ReadStmtDefinition GET_ALL_USERS_DEF = new ReadStmtDefinition(GET_ALL_USERS_SQL);
	/**
	 * Gets a list of all of the users in the database, sorted by user id. Note that this method does not filter anything, so this list should not
	 * be presented to the end-user without filtering it first.
	 * @param conn the connection to use
	 * @return the list of users, sorted by user id
	 * @throws DBException on any problem communicating with the database
	 * @throws BusinessObjectException on other problems
	 */
	public static List<DBUser> listUsers(Connection conn) throws DBException, BusinessObjectException
	{
		List<DBUser> users = new ArrayList<DBUser>();
		List<Row> rows = conn.executeQueryDisconnected(GET_ALL_USERS_DEF);
		// Rows arrive sorted by user id, one per role. When the id changes, the collected rows of
		// the previous user are turned into a DBUser and a new group starts with the current row.
		// For example, ids 1, 1, 2 give a group [1, 1] built when the row with id 2 is reached,
		// and a group [2] built after the loop. An empty result gives an empty list.
		Long userId = null;
		List<Row> thisUserRows = new ArrayList<Row>();
		// rows are ordered by user id, one row per role; collect each user's rows and build the user when the id changes
		for (Iterator<Row> i = rows.iterator(); i.hasNext();)
		{
			Row row = i.next();
			Long thisUserId = row.getLong("SUITE_USER_ID");
			if (userId != null && !thisUserId.equals(userId))
			{
				if (!thisUserId.equals(userId) || !i.hasNext())
				{
					users.add(processUserRows(conn, thisUserRows));
					thisUserRows.clear();
					thisUserRows.add(row);
				}
			}
			else
			{
				thisUserRows.add(row);
			}
			userId = thisUserId;
		}
		// The last group never meets an id change inside the loop, so it is built here.
		if (!thisUserRows.isEmpty()) users.add(processUserRows(conn, thisUserRows));
		return users;
	}
	
	/** 
	 * Processes a list of rows that represent a user with a number of roles, one row per role. 
	 * @param conn the connection to use
	 * @param thisUserRows the list of rows
	 * @return the user
	 * @throws DBException upon a database error
	 * @throws BusinessObjectException if one of the user's roles does not exist
	 */
	private static DBUser processUserRows(Connection conn, List<Row> thisUserRows) throws DBException, BusinessObjectException
	{
		Set<Role> roles = getRoles(thisUserRows);
		// The user fields are taken from the first row; the remaining rows only contribute roles.
		Row firstRow = thisUserRows.get(0);
		User user = new User(firstRow, roles);
		return new DBUser(conn, user, firstRow.getString("PASSWORD"));
	}
	
	@Override
	public DBUser cloneBusinessObject() throws DBException, BusinessObjectException
	{
		// The clone repeats the name-plus-password lookup on its own connection. When the user is
		// persisted, the clone therefore has the same id and revision; otherwise it gets a new
		// sequence id.
		Connection conn = Constant.getDatabase().getConnection(com.renvilia.jdk.Constant.getRandomFuturamaCharacter());
		try
		{
			return new DBUser(conn, mUser, mPassword);
		}
		finally
		{
			// The connection is closed even if building the clone throws.
			conn.close();
		}
	}

	/** @see java.lang.Object#toString() */
	@Override
	public String toString()
	{
		// Only the user is printed; the password is left out.
		StringBuilder toString = new StringBuilder();
		toString.append(mUser);
		return toString.toString();
	}

	/** @see com.renvilia.suite.businessobject.AbstractBusinessObject#refreshFromDB(com.renvilia.jdk.db.Connection) */
	@Override
	public DBUser refreshFromDB(Connection conn) throws DBException, BusinessObjectException
	{
		try
		{
			return getDBUser(conn, getId());
		}
		catch (AuthenticationFailedException e)
		{
			// An id that no longer matches a row surfaces here as a BusinessObjectException.
			throw new BusinessObjectException(e);
		}
	}
}
