/*
 * Maps an application user and its role links onto the SUITE_USER and USER_ROLE tables. The static
 * getDBUser overloads and listUsers run outer-join queries that return one row per assigned role.
 * They fold those rows into a User with a role set, then build the DBUser through the constructor,
 * which looks the user up again by name and password to choose between a stored record and a new
 * one. The inherited persist methods write the user row under optimistic revision checks and keep
 * the DBUserRole links in mRoles in step with it. setPassword encodes a new password and accepts
 * calls only from DBAuthenticator or its subclasses.
 */
package com.renvilia.suite.security;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.db.StatementDefinition.WriteStmtDefinition;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.suite.Constant;
import com.renvilia.suite.businessobject.AbstractBusinessObject;
import com.renvilia.suite.security.Authenticator.AuthenticationFailedException;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DBUser extends AbstractBusinessObject<DBUser>
{
   /**
    * Sequence that supplies new user ids, used by the constructor's new-user branch and by
    * persistInsert.
    */
   public static final String USER_SEQUENCE = "SUITE_USER";
   @LangUtil.EqualityMember
   private User mUser;
   /**
    * Holds the password string exactly as it is matched against the password column; setPassword
    * stores the encoded form here.
    */
   @LangUtil.EqualityMember
   private String mPassword;
   /**
    * Link objects for the user's roles, filled by the constructor and rebuilt by persistUpdate.
    */
   @LangUtil.EqualityMember
   private List<DBUserRole> mRoles = new ArrayList<DBUserRole>();

   // if the user is found in the DB, take its id, revision and roles from there; otherwise assign a new id
   DBUser(Connection conn, User user, String password) throws DBException, BusinessObjectException
   {
      mUser = user;
      mPassword = password;
      try
      {
         // getDbUserRow throws AuthenticationFailedException when no row has both this name and
         // this password, which sends construction to the catch branch that treats the user as
         // new.
         Row row = getDbUserRow(conn, user.getUserId(), mPassword);
         mId = row.getLong("suite_user_id");
         mRevision = new Revision("SUITE_USER", row.getLong("REVISION"));
         // Flags the object as already in the table, as DBUserRole's Row constructor also does for
         // links.
         mInserted = true;
         // user already exists in db
         for (Role role : user.getRoles())
         {
            // Each role of the User must exist as a DBRole; one missing role aborts the whole
            // construction.
            DBRole dbRole = DBRole.getDbRole(conn, role);
            if (dbRole == null)
            {
               throw new BusinessObjectException(
                  "User cannot be created since one role (" + role.getRoleName() + ") that this user is assigned to does not exist.");
            }
            // An existing link keeps its stored id and revision; only missing links become new
            // DBUserRole objects, which draw a fresh id from the USER_ROLE sequence.
            DBUserRole userRole = DBUserRole.getByKey(conn, this, dbRole);
            if (userRole == null)
            {
               userRole = new DBUserRole(this, dbRole);
            }
            mRoles.add(userRole);
         }
      }
      catch (AuthenticationFailedException e)
      {
         // first time, make a new user
         mId = Constant.getDatabase().getNextSequence(USER_SEQUENCE);
         // A new user gets a new id from USER_SEQUENCE and a new link for every role; nothing is
         // written until the object is persisted.
         for (Role role : user.getRoles())
         {
            DBRole dbRole = DBRole.getDbRole(conn, role);
            if (dbRole == null)
            {
               throw new BusinessObjectException(
                  "User cannot be created since one role (" + role.getRoleName() + ") that this user is assigned to does not exist.");
            }
            mRoles.add(new DBUserRole(this, dbRole));
         }
      }
   }
   
   public void setPassword(String password) throws NoSuchAlgorithmException
   {
      // only callers that are DBAuthenticator or a subclass of it may change the password
      try 
      {
         // Index 0 of a fresh stack trace is setPassword itself, so index 1 names the class of the
         // direct caller; Class.forName loads that class for the type check.
         Class<?> clazz = Class.forName(new Throwable().getStackTrace()[1].getClassName());
         if (DBAuthenticator.class.isAssignableFrom(clazz))
         {
            // The password is encoded together with the user id and only held in mPassword until
            // the next persist writes it.
            changePassword(DBAuthenticator.encodePassword(getUser().getUserId(), password));
         }
         else
         {
            throw new SecurityException(clazz.getName() + " does not have privileges to change other users passwords.");
         }
      }
      catch (ClassNotFoundException e)
      {
         // A caller class that cannot be loaded is treated as unprivileged and reported as a
         // SecurityException.
         throw new SecurityException(e);
      }
      
   }
   
   /**
    * Private, so callers outside this class reach it only through the caller check in setPassword.
    */
   private void changePassword(String password)
   {
      mPassword = password;
   }
   
   public User getUser()
   {
      return mUser;
   }
   
   /**
    * Rows from the left outer joins carry a null role_name when a user has no role links, so such
    * rows are skipped and a user without roles yields an empty set.
    */
   public static Set<Role> getRoles(List<Row> rows)
   {
      Set<Role> roles = new HashSet<Role>();
      for (Row row : rows)
      {
         if (row.getString("role_name") != null)
         {
            roles.add(new Role(row.getLong("role_id").toString(), row.getString("role_name")));
         }
      }
      return roles;
   }
   
   /**
    * Returns one row per role link of the matching user, or one row with null role columns when
    * there are none; the user columns repeat on every row.
    */
   private static final String GET_USER_SQL = 
      "select a.suite_user_id, a.user_name, a.password, a.first_name, a.last_name, a.email, a.active, "
      + "c.role_id, c.role_name, a.revision "
      + " from SUITE_USER a"
      + " left outer join USER_ROLE b on a.suite_user_id = b.suite_user_id "
      + " left outer join ROLE c on b.role_id = c.role_id "
      + "where a.user_name = ? and a.password = ?";
   private static final DBType[] GET_USER_DT = new DBType[] {DBType.STRING, DBType.STRING};
   /**
    * Column types in select order, ten columns from suite_user_id to revision, shared by the three
    * single-user lookups.
    */
   private static final DBType[] GET_USER_RS_DT = new DBType[] {DBType.LONG, DBType.STRING, DBType.STRING, DBType.STRING, DBType.STRING,
      DBType.STRING, DBType.BOOLEAN, DBType.LONG, DBType.STRING, DBType.LONG};
   private static final ReadStmtDefinition GET_USER_DEF = new ReadStmtDefinition(GET_USER_SQL, GET_USER_DT, GET_USER_RS_DT);
   // use this one because we don't wanna make a "User", only to toss it out, and make a User in the DBUser constructor
   private static Row getDbUserRow(Connection conn, String userName, String password) throws DBException, AuthenticationFailedException
   {
      List<Row> rows = conn.executeQueryDisconnected(GET_USER_DEF, new Object[]{userName, password});
      if (rows.size() == 0)
      {
         throw new AuthenticationFailedException("Username or password incorrect.");
      }
      // Only the first row is needed, since every row of the join repeats the same user columns,
      // id and revision.
      return rows.get(0);
   }

   /**
    * Builds the User from this query's rows; the constructor then runs the same name-and-password
    * query again to take the id, revision and stored role links.
    */
   public static DBUser getDBUser(Connection conn, String userName, String password) throws DBException, AuthenticationFailedException, BusinessObjectException
   {
      List<Row> rows = conn.executeQueryDisconnected(GET_USER_DEF, new Object[]{userName, password});
      if (rows.size() == 0)
      {
         throw new AuthenticationFailedException("Username or password incorrect.");
      }
      Set<Role> roles = getRoles(rows);
      Row firstRow = rows.get(0);
      User user = new User(firstRow, roles);
      return new DBUser(conn, user, password);
   }
   
   private static final String GET_USER_BY_NAME_SQL = 
      "select a.suite_user_id, a.user_name, a.password, a.first_name, a.last_name, a.email, a.active, "
      + "c.role_id, c.role_name, a.revision "
      + " from SUITE_USER a" 
      + " left outer join USER_ROLE b on a.suite_user_id = b.suite_user_id " 
      + " left outer join ROLE c on b.role_id = c.role_id "
      + "where a.user_name = ?";
   private static final DBType[] GET_USER_BY_NAME_DT = new DBType[] {DBType.STRING};
   private static final ReadStmtDefinition GET_USER_BY_NAME_DEF = new ReadStmtDefinition(GET_USER_BY_NAME_SQL, GET_USER_BY_NAME_DT, GET_USER_RS_DT);
   /**
    * An unknown name raises ObjectNotFoundException rather than the authentication failure used by
    * the other lookups.
    */
   public static DBUser getDBUser(Connection conn, String userName) throws DBException, AuthenticationFailedException, BusinessObjectException
   {
      List<Row> rows = conn.executeQueryDisconnected(GET_USER_BY_NAME_DEF, new Object[]{userName});
      if (rows.size() == 0)
      {
         throw new ObjectNotFoundException("User not found: " + userName);
      }
      return getFromRows(conn, rows);
   }

   private static final String GET_USER_BY_ID_SQL = 
      "select a.suite_user_id, a.user_name, a.password, a.first_name, a.last_name, a.email, a.active, c.role_id, c.role_name, a.revision "
      + " from SUITE_USER a" 
      + " left outer join USER_ROLE b on a.suite_user_id = b.suite_user_id " 
      + " left outer join ROLE c on b.role_id = c.role_id "
      + "where a.suite_user_id = ?";
   private static final DBType[] GET_USER_BY_ID_DT = new DBType[] {DBType.LONG};
   private static final ReadStmtDefinition GET_USER_BY_ID_DEF = new ReadStmtDefinition(GET_USER_BY_ID_SQL, GET_USER_BY_ID_DT, GET_USER_RS_DT);
   /**
    * Used by refreshFromDB and DBUserRole.getById; an unknown id is reported as
    * AuthenticationFailedException.
    */
   public static DBUser getDBUser(Connection conn, Long id) throws DBException, AuthenticationFailedException, BusinessObjectException
   {
      List<Row> rows = conn.executeQueryDisconnected(GET_USER_BY_ID_DEF, new Object[]{id});
      if (rows.size() == 0)
      {
         throw new AuthenticationFailedException("Username or password incorrect.");
      }
      return getFromRows(conn, rows);
   }

   private static DBUser getFromRows(Connection conn, List<Row> rows) throws DBException, BusinessObjectException
   {
      Set<Role> roles = getRoles(rows);
      Row firstRow = rows.get(0);
      User user = new User(firstRow, roles);
      // The stored password column is passed on, so the constructor's name-and-password lookup
      // matches this same row and takes the stored-record branch.
      return new DBUser(conn, user, firstRow.getString("password"));
   }

   /**
    * Loads the current record by id and hands the caller's rev to the inherited verifyRevision
    * before returning it.
    */
   public static DBUser getDBUser(Connection conn, Long id, Revision rev)
      throws DBException, AuthenticationFailedException, BusinessObjectException
   {
      DBUser u = getDBUser(conn, id);
      u.verifyRevision(rev);
      return u;
   }   
   
   private static final String INSERT_USER_DML = "insert into SUITE_USER(suite_user_id, user_name, password, first_name, last_name, email, active) values (?, ?, ?, ?, ?, ?, ?)";
   private static final DBType[] INSERT_USER_DT = new DBType[] {DBType.LONG, DBType.STRING, DBType.STRING, DBType.STRING, DBType.STRING, DBType.STRING, DBType.BOOLEAN};
   private static final OptimisticStmtDefinition INSERT_USER_DEF = new OptimisticStmtDefinition("SUITE_USER", INSERT_USER_DML, INSERT_USER_DT);
   @Override
   protected Revision persistInsert(Connection conn) throws DBException, ObjectDeletedException, BusinessObjectException
   {
      // Keeps an id already taken by the constructor; a sequence value is drawn here only when
      // none is set.
      if (mId == null)
      {
         mId = conn.getDatabase().getNextSequence(USER_SEQUENCE);
      }
      Revision revision = conn.executeOptimisticDML(INSERT_USER_DEF, mRevision,
         new Object[] {mId, mUser.getUserId(), mPassword, mUser.getFirstName(), mUser.getLastName(), mUser.getEmail(), mUser.isActive()});
      // Links are inserted after the user row, so their suite_user_id refers to a row written
      // earlier in the same call.
      for (DBUserRole userRole : mRoles)
      {
         userRole.persist(conn);
      }
      return revision;
   }

   private static final String UPDATE_USER_DML = "update SUITE_USER set user_name = ?, password = ?, first_name = ?, last_name = ?, email = ?, "
         + "active = ? where suite_user_id = ?";
   private static final DBType[] UPDATE_USER_DT = new DBType[] { DBType.STRING, DBType.STRING, DBType.STRING, DBType.STRING, DBType.STRING,
         DBType.BOOLEAN, DBType.LONG };
   private static final OptimisticStmtDefinition UPDATE_USER_DEF = new OptimisticStmtDefinition("SUITE_USER", UPDATE_USER_DML, UPDATE_USER_DT);
   /**
    * A plain write, not an optimistic one: it removes every link of the user in one statement,
    * whatever their revisions.
    */
   private static final WriteStmtDefinition DELETE_USERS_ROLE_DEF = new WriteStmtDefinition("delete from USER_ROLE where suite_user_id = ?", new DBType[] { DBType.LONG });
   @Override
   public Revision persistUpdate(Connection conn) throws DBException, BusinessObjectException
   {
      // The user row is updated first under the revision check, and the revision it yields is what
      // the method returns.
      Revision rev = conn.executeOptimisticDML(UPDATE_USER_DEF, mRevision, new Object[] { mUser.getUserId(), mPassword, mUser.getFirstName(),
         mUser.getLastName(), mUser.getEmail(), mUser.isActive(), mId });
      // remove all existing user_roles...
      conn.executeDML(DELETE_USERS_ROLE_DEF, new Object[] {mId.longValue()});
      // and add all new ones
      if (mUser.getRoles() != null)
      {
         // Links are rebuilt, not compared: every old USER_ROLE row was deleted above, and each
         // current role gets a new DBUserRole with a new id that is inserted at once. When
         // getRoles returns null, the old rows are still deleted but mRoles is left unchanged.
         mRoles.clear();
         for (Role role : mUser.getRoles())
         {
            DBRole dbRole = DBRole.getDbRole(conn, role);
            if (dbRole == null)
            {
               throw new BusinessObjectException(
                  "User cannot be updated since one role (" + role.getRoleName() + ") that this user is assigned to does not exist.");
            }
            DBUserRole userRole = new DBUserRole(this, dbRole);
            userRole.persist(conn);
            mRoles.add(userRole);
         }
      }
      return rev;
   }
   
   private static final String DELETE_USER_DML = "delete from SUITE_USER where suite_user_id = ?";
   private static final DBType[] DELETE_USER_DT = new DBType[] {DBType.LONG};
   private static final OptimisticStmtDefinition DELETE_USER_DEF = new OptimisticStmtDefinition("SUITE_USER", DELETE_USER_DML, DELETE_USER_DT);
   @Override
   public void persistDelete(Connection conn) throws DBException, BusinessObjectException
   {
      // Links are deleted first and then the user row, so no USER_ROLE row is left pointing at the
      // deleted user.
      for (DBUserRole userRole : mRoles)
      {
         userRole.delete(conn);
      }
      conn.executeOptimisticDML(DELETE_USER_DEF, mRevision, new Object[] {mId});
   }

   /**
    * Checked exception that carries a message, a cause, or both.
    */
   public static class UserUpdateException extends Exception
   {
      private static final long serialVersionUID = 3761123825785581880L;

      public UserUpdateException(Exception e)
      {
         super(e);
      }
      public UserUpdateException(String msg, Exception inner)
      {
         super(msg, inner);
      }
      public UserUpdateException(String msg)
      {
         super(msg);
      }
   }
   
   /**
    * The revision column is not selected here; each DBUser built from these rows reads its
    * revision in the constructor's own lookup.
    */
   private static final String GET_ALL_USERS_SQL = 
      "select a.suite_user_id, a.user_name, a.password, a.first_name, a.last_name, a.email, a.active, "
      + "c.role_id, c.role_name "
      + " from SUITE_USER a"
      + " left outer join USER_ROLE b on a.suite_user_id = b.suite_user_id "
      + " left outer join ROLE c on b.role_id = c.role_id "
      // ordering by user id keeps all role rows of one user together, so listUsers can group them
      + "order by a.suite_user_id";
   private static final ReadStmtDefinition GET_ALL_USERS_DEF = new ReadStmtDefinition(GET_ALL_USERS_SQL, new DBType[0]);
   /**
    * Walks the sorted rows once, collecting consecutive rows with the same suite_user_id and
    * building a DBUser whenever the id changes. For ids 1, 1, 2, both rows of user 1 are
    * collected, the row of user 2 closes that group and starts a new one, and the step after the
    * loop builds user 2.
    */
   public static List<DBUser> listUsers(Connection conn) throws DBException, BusinessObjectException
   {
      List<DBUser> users = new ArrayList<DBUser>();
      List<Row> rows = conn.executeQueryDisconnected(GET_ALL_USERS_DEF, new Object[0]);
      Long userId = null;
      List<Row> thisUserRows = new ArrayList<Row>();
      for (Iterator<Row> i = rows.iterator(); i.hasNext();)
      {
         Row row = i.next();
         Long thisUserId = row.getLong("suite_user_id");
         if (userId == null || thisUserId.equals(userId))
         {
            thisUserRows.add(row);
         }
         else if (!(thisUserId.equals(userId) && !i.hasNext()))
         {
            users.add(processUserRows(conn, thisUserRows));
            // The list is reused for the next user; clearing it leaves the user just built intact,
            // because processUserRows has already copied the roles into a set and taken the first
            // row.
            thisUserRows.clear();
            thisUserRows.add(row);
         }
         userId = thisUserId;
      }
      // must add last user
      if (!thisUserRows.isEmpty())
      {
         users.add(processUserRows(conn, thisUserRows));
      }
      return users;
   }

   /**
    * Follows the same steps as getFromRows: roles come from all rows, the User from the first row,
    * and the stored password is passed on so the constructor finds the stored record.
    */
   private static DBUser processUserRows(Connection conn, List<Row> thisUserRows) throws DBException, BusinessObjectException
   {
      Set<Role> roles = getRoles(thisUserRows);
      Row firstRow = thisUserRows.get(0);
      User user = new User(firstRow, roles);
      return new DBUser(conn, user, firstRow.getString("password"));
   }

   @Override
   public DBUser cloneBusinessObject() throws DBException, BusinessObjectException
   {
      // Uses a connection of its own, which the finally block closes even when construction
      // throws.
      Connection conn = Constant.getDatabase().getConnection(com.renvilia.jdk.Constant.getRandomFuturamaCharacter());
      try
      {
         // The copy is built through the constructor, so its id, revision and links come from a
         // fresh lookup by name and stored password, not from this object.
         return new DBUser(conn, mUser, mPassword);
      }
      finally
      {
         conn.close();
      }
   }

   @Override
   public String toString()
   {
      StringBuilder toString = new StringBuilder();
      toString.append(mUser);
      return toString.toString();
   }

   @Override
   public DBUser refreshFromDB(Connection conn) throws DBException, BusinessObjectException
   {
      try
      {
         // Re-reads the record by id; an unknown id arrives as AuthenticationFailedException and
         // is rewrapped as BusinessObjectException.
         return getDBUser(conn, getId());
      }
      catch (AuthenticationFailedException e)
      {
         throw new BusinessObjectException(e);
      }
   }
}
