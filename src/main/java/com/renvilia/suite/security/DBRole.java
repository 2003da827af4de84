/*
 * Persists a Role in the ROLE table with optimistic revision checks, using the id, revision and
 * inserted flag inherited from AbstractBusinessObject. Instances read from rows carry the row's
 * REVISION and are marked inserted; instances built from a bare Role take a new id from the ROLE
 * sequence and are not marked. The persist hooks pass mRevision to executeOptimisticDML; clone and
 * refresh re-read the row by id.
 */
package com.renvilia.suite.security;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.suite.Constant;
import com.renvilia.suite.businessobject.AbstractBusinessObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a security role in the database.
 */
public class DBRole extends AbstractBusinessObject<DBRole> {

	public static final String ROLE_SEQUENCE = "ROLE";

	@LangUtil.EqualityMember
	private Role mRole;

	/**
	 * Get the role represented in this persisted object
	 * 
	 * @return the role.
	 */
	public Role getRole() {
		return mRole;
	}

	/**
	 * The id comes from role's identifier, not the row's ROLE_ID; callers build role from the same
	 * row so the two agree. mInserted is set since the row already exists.
	 */
	DBRole(Role role, Connection.Row row) {
		mRole = role;
		mId = Long.valueOf(mRole.getRoleIdentifier());
		mRevision = new StatementDefinition.Revision(ROLE_SEQUENCE, row.getLong("REVISION"));
		mInserted = true;
	}

	public static DBRole getDbRole(Connection conn, Long id) throws Database.DBException {
		// cloneBusinessObject treats a NoDataFoundException from this lookup as a deleted row.
		Connection.Row row = conn.getSingleRow(READ_REVISION_FOR_ROLE, id);
		Role role = new Role(row.getLong("ROLE_ID").toString(), row.getString("ROLE_NAME"));
		return new DBRole(role, row);
	}

	/**
	 * Gets the role specified. Will validate the revision as well as the id.
	 * 
	 * @param conn
	 *            The connection to retrieve the role with.
	 * @param id
	 *            The id of the role to retrieve.
	 * @param rev
	 *            The revision to verify this role with.
	 * @return The role.
	 * @throws DBException
	 *             if a database error occurs.
	 */
	public static DBRole getDbRole(Connection conn, Long id, StatementDefinition.Revision rev)
			throws Database.DBException {
		DBRole role = getDbRole(conn, id);
		role.verifyRevision(rev);
		return role;
	}

	public static DBRole getDbRole(Connection conn, Role role) throws Database.DBException {
		// May return null when the role has no identifier or no matching row.
		return getRole(conn, role);
	}

	public static List<DBRole> listAll(Connection conn) throws Database.DBException {
		List<DBRole> roles = new ArrayList<DBRole>();
		List<Connection.Row> rows = conn.executeQueryDisconnected(GET_ALL_ROLES_DEF);
		for (Connection.Row row : rows) {
			roles.add(new DBRole(new Role(row.getLong("ROLE_ID").toString(), row.getString("ROLE_NAME")), row));
		}
		return roles;
	}

	/**
	 * Draws the next value from the ROLE sequence on Constant's database, not on any caller's
	 * connection, and writes it into role; e.g. a sequence value of 42 sets the identifier to
	 * "42". No revision is set and mInserted is not set.
	 */
	public DBRole(Role role) throws Database.DBException {
		mRole = role;
		mId = Constant.getDatabase().getNextSequence(ROLE_SEQUENCE);
		role.setRoleIdentifier(mId.toString());
	}

	/**
	 * Copy with no revision and no sequence draw, used by cloneBusinessObject for roles not yet
	 * inserted.
	 */
	private DBRole(Role role, Long id) {
		mRole = role;
		mId = id;
	}

	private static DBRole getRole(Connection conn, Role role) throws Database.DBException {
		String roleIdentifier = role.getRoleIdentifier();
		// A null identifier skips the query and yields null, as does a missing row below.
		if (roleIdentifier != null) {
			try {
				return new DBRole(role, conn
						.getSingleRow(READ_REVISION_FOR_ROLE, Long.valueOf(roleIdentifier)));
			} catch (Database.NoDataFoundException ndfe) {
				return null;
			}
		}
		return null;
	}

	private static final StatementDefinition.ReadStmtDefinition GET_ALL_ROLES_DEF = new StatementDefinition.ReadStmtDefinition(
			"select ROLE_ID, ROLE_NAME, REVISION from $px$ROLE");
	private static final StatementDefinition.ReadStmtDefinition READ_REVISION_FOR_ROLE = new StatementDefinition.ReadStmtDefinition(
			"select ROLE_ID, ROLE_NAME, REVISION from $px$ROLE where ROLE_ID = ?", Connection.DBType.LONG);
	private static final String INSERT_ROLE_SQL = "insert into $px$ROLE(ROLE_ID, ROLE_NAME) values (?, ?)";
	/**
	 * Bind order is ID then NAME, matching LONG, STRING; persistInsert passes its arguments in
	 * that order.
	 */
	private static final StatementDefinition.OptimisticStmtDefinition INSERT_ROLE_DEF = new StatementDefinition.OptimisticStmtDefinition(
			ROLE_SEQUENCE, INSERT_ROLE_SQL,
			new Connection.DBType[] { Connection.DBType.LONG, Connection.DBType.STRING });
	private static final String UPDATE_ROLE_DML = "update $px$ROLE set ROLE_NAME = ? where ROLE_ID = ?";
	/**
	 * Bind order is NAME then ID, so persistUpdate passes mRole.mRoleName before mId.
	 */
	private static final StatementDefinition.OptimisticStmtDefinition UPDATE_ROLE_DEF = new StatementDefinition.OptimisticStmtDefinition(
			ROLE_SEQUENCE, UPDATE_ROLE_DML,
			new Connection.DBType[] { Connection.DBType.STRING, Connection.DBType.LONG });
	private static final String DELETE_ROLE_DML = "delete from $px$ROLE where ROLE_ID = ?";
	private static final StatementDefinition.OptimisticStmtDefinition DELETE_ROLE_DEF = new StatementDefinition.OptimisticStmtDefinition(
			ROLE_SEQUENCE, DELETE_ROLE_DML, new Connection.DBType[] { Connection.DBType.LONG });

	@Override
	protected StatementDefinition.Revision persistUpdate(Connection conn) throws Database.DBException,
			AbstractBusinessObject.BusinessObjectException {
		return conn.executeOptimisticDML(UPDATE_ROLE_DEF, mRevision, mRole.mRoleName, mId);
	}

	@Override
	protected StatementDefinition.Revision persistInsert(Connection conn) throws Database.DBException,
			AbstractBusinessObject.BusinessObjectException {
		// null revision because no row exists yet to compare against.
		return conn.executeOptimisticDML(INSERT_ROLE_DEF, null, mId, mRole.mRoleName);
	}

	@Override
	protected void persistDelete(Connection conn) throws Database.DBException,
			AbstractBusinessObject.BusinessObjectException {
		// The revision returned by the delete is discarded since no row remains afterwards.
		conn.executeOptimisticDML(DELETE_ROLE_DEF, mRevision, mId);
	}

	@Override
	public DBRole cloneBusinessObject() throws Database.DBException {
		// An uninserted role has no row to read, so a detached copy is built in memory.
		if (!mInserted) {
			return new DBRole(new Role(mRole.getRoleIdentifier(), mRole.mRoleName), mId);
		}
		// An inserted role is re-read on a dedicated connection closed in finally; null if the row
		// has been deleted.
		Connection conn = Constant.getDatabase().getConnection(
				com.renvilia.jdk.Constant.getRandomFuturamaCharacter());
		try {
			return DBRole.getDbRole(conn, mId);
		} catch (Database.NoDataFoundException ndfe) {
			return null;
		} finally {
			conn.close();
		}
	}

	@Override
	public DBRole refreshFromDB(Connection conn) throws Database.DBException,
			AbstractBusinessObject.BusinessObjectException {
		// Returns a new instance read through the caller's connection; this object is left
		// unchanged.
		return DBRole.getDbRole(conn, getId());
	}

}
