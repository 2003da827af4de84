/*
 * Authenticates users and manages users and roles against the database through DBUser and DBRole.
 * authenticate and addUser hash passwords with encodePassword, which yields the Base64 of a SHA
 * digest over the user name, a fixed salt and the password. Methods taking a Connection use the
 * caller's; authenticate opens one only when ThreadContext has none, the getAll and getUserList
 * methods use the ThreadContext connection, and listRoles opens and closes its own.
 */
package com.renvilia.suite.security;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.text.Base64;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.suite.Constant;
import com.renvilia.suite.businessobject.AbstractBusinessObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DBAuthenticator implements com.renvilia.suite.security.remember.Authenticator {

	/**
	 * @see com.renvilia.suite.security.Authenticator#authenticate
	 */
	@Override
	public User authenticate(String userName, String pass) throws Authenticator.AuthenticationFailedException {
		Connection conn = null;
		// initialized records whether this method opened conn, so finally closes only that
		// connection and never the thread's shared one.
		boolean initialized = false;
		try {
			// The user lookup below matches on this hash, so name and password must hash exactly
			// as they did when the user was stored.
			String hashedPassword = encodePassword(userName, pass);
			conn = ThreadContext.get();
			if (conn == null) {
				conn = getConnection(userName);
				initialized = true;
			}
			DBUser user = DBUser.getDBUser(conn, userName, hashedPassword);
			if (!user.getUser().isActive()) {
				throw new Authenticator.AuthenticationFailedException("User inactive.");
			}
			return user.getUser();
		} catch (Authenticator.AuthenticationFailedException ae) {
			throw ae;
		} catch (AbstractBusinessObject.BusinessObjectException boe) {
			throw new Authenticator.AuthenticationFailedException("Database error occurred while authenticating.",
					boe);
		} catch (Database.DBException dbe) {
			throw new Authenticator.AuthenticationFailedException("Database error occurred while authenticating.",
					dbe);
		} catch (Exception e) {
			throw new Authenticator.AuthenticationFailedException("Unexpected error while authenticating.", e);
		} finally {
			if (initialized) {
				close(conn);
			}
		}
	}
	
	protected void close(Connection conn) {
		if (conn != null) {
			conn.close();
		}
	}

	protected Connection getConnection(String userName) throws Database.DBException {
		return Constant.getDatabase().getConnection(userName);
	}

	/**
	 * Changes the users password by modifying the backend datastore.
	 * 
	 * @param conn
	 *            The connection to use.
	 * @param name
	 *            Change password for this user name.
	 * @param newPassword
	 *            The cleartext new password.
	 * @throws ObjectDeletedException
	 * @throws AuthenticationFailedException
	 * @throws DBException
	 *             if a database error occurs.
	 * @throws BusinessObjectException
	 * @throws NoSuchAlgorithmException 
	 */
	public void changePassword(Connection conn, String name, String newPassword)
			throws Authenticator.AuthenticationFailedException, Database.DBException,
			AbstractBusinessObject.ObjectDeletedException, AbstractBusinessObject.BusinessObjectException,
			NoSuchAlgorithmException {
		// Works on the caller's conn, which is not closed here; unlike addUser, the new password
		// reaches DBUser.setPassword as cleartext.
		DBUser dbUser = DBUser.getDBUser(conn, name);
		dbUser.setPassword(newPassword);
		dbUser.persist(conn);
	}

	public DBUser addUser(Connection conn, User user, String password)
			throws AbstractBusinessObject.ObjectDeletedException, Database.DBException,
			AbstractBusinessObject.BusinessObjectException, NoSuchAlgorithmException {
		// The hash is keyed on user.getUserId(), so authenticate, which hashes the login name,
		// matches only when the two strings are equal.
		DBUser dbUser = new DBUser(conn, user, encodePassword(user.getUserId(), password));
		dbUser.persist(conn);
		return dbUser;
	}

	// Placeholder salt; set the deployment's own value here.
	private static final byte[] EXTRA_SALT = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Encodes a password in a one way manner.
	 * 
	 * @param userName
	 *            The user to encode a password for.
	 * @param plainPassword
	 *            The password in plain text.
	 * @return An encoded version.
	 * @throws NoSuchAlgorithmException 
	 */
	public static String encodePassword(String userName, String plainPassword) throws NoSuchAlgorithmException {
		plainPassword = StringUtil.maskNullString(plainPassword);
		// Order matters: name bytes, then EXTRA_SALT, then password bytes, all UTF-8; changing any
		// part or the order changes every stored hash. userName must be non-null since getBytes is
		// called on it; "SHA" selects SHA-1, whose 20-byte digest is Base64 encoded.
		MessageDigest md = MessageDigest.getInstance("SHA");
		Charset cs = Charset.forName("UTF-8");
		md.update(userName.getBytes(cs));
		md.update(EXTRA_SALT);
		return Base64.encodeBytes(md.digest(plainPassword.getBytes(cs)));
	}

	/**
	 * Reads only ids and names; DBRole's own list query also reads REVISION.
	 */
	private static final StatementDefinition.ReadStmtDefinition GET_ALL_ROLES_DEF = new StatementDefinition.ReadStmtDefinition(
			"select ROLE_ID, ROLE_NAME from $px$ROLE");

	public List<Role> listRoles() throws Database.DBException {
		List<Role> roles = new ArrayList<Role>();
		// Uses a dedicated connection closed in finally, independent of ThreadContext.
		Connection conn = Constant.getDatabase().getConnection(
				com.renvilia.jdk.Constant.getRandomFuturamaCharacter());
		try {
			List<Connection.Row> rows = conn.executeQueryDisconnected(GET_ALL_ROLES_DEF);
			for (Connection.Row row : rows) {
				// ROLE_ID is read as a Long and kept in Role as its decimal string, e.g. 7 becomes
				// "7".
				roles.add(new Role(row.getLong("ROLE_ID").toString(), row.getString("ROLE_NAME")));
			}
			return roles;
		} finally {
			conn.close();
		}
	}

	public Role addRole(Connection conn, String roleName) throws Database.DBException,
			AbstractBusinessObject.ObjectDeletedException, AbstractBusinessObject.BusinessObjectException {
		// The DBRole constructor draws the id from the ROLE sequence and sets it on role; role's
		// identifier is then set from dbRole.getId(). Persisting uses the caller's conn.
		Role role = new Role(null, roleName);
		DBRole dbRole = new DBRole(role);
		dbRole.persist(conn);
		role.mRoleIdentifier = dbRole.getId().toString();
		return role;
	}

	public void deleteRole(Connection conn, Role role) throws Database.DBException,
			AbstractBusinessObject.BusinessObjectException {
		// Looks the role up by its identifier to get the stored revision, then deletes with that
		// revision.
		DBRole.getDbRole(conn, role).delete(conn);
	}

	public Set<User> getUserListFromRoles(Set<String> roleNames) throws Authenticator.AuthenticatorException {
		Set<User> users = new HashSet<User>();
		try {
			Connection conn = ThreadContext.get();
			List<DBUser> dbUsers = DBUser.listUsers(conn);
			for (DBUser user : dbUsers) {
				// A user is included if any of its role names is in roleNames; an empty roleNames
				// yields an empty set.
				boolean include = false;
				Set<Role> roles = user.getUser().getRoles();
				for (Role role : roles) {
					if (roleNames.contains(role.getRoleName())) {
						include = true;
					}
				}
				if (include) {
					users.add(user.getUser());
				}
			}
			return users;
		} catch (Exception e) {
			throw new Authenticator.AuthenticatorException(e);
		}
	}

	public Set<Role> getAllRoles() throws Authenticator.AuthenticatorException {
		Set<Role> roles = new HashSet<Role>();
		try {
			Connection conn = ThreadContext.get();
			List<DBRole> dbRoles = DBRole.listAll(conn);
			for (DBRole dbRole : dbRoles) {
				roles.add(dbRole.getRole());
			}
			return roles;
		} catch (Database.DBException e) {
			throw new Authenticator.AuthenticatorException(e);
		}
	}

	public Set<User> getAllUsers() throws Authenticator.AuthenticatorException {
		Set<User> users = new HashSet<User>();
		try {
			Connection conn = ThreadContext.get();
			List<DBUser> dbUsers = DBUser.listUsers(conn);
			for (DBUser user : dbUsers) {
				users.add(user.getUser());
			}
			return users;
		} catch (Exception e) {
			throw new Authenticator.AuthenticatorException(e);
		}
	}

	@Override
	public boolean supportsRememberMe() {
		return true;
	}
	
}
