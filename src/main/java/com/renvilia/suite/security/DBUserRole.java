/*
 * Maps one row of USER_ROLE, the link between a DBUser and a DBRole. New links take their id from
 * the USER_ROLE sequence in the public constructor and are written by persistInsert, which DBUser
 * calls for each entry of its role list. Stored links come from getById or getByKey through the
 * package constructor that takes a Row. A link is never updated in place: persistUpdate always
 * throws, and DBUser replaces links by deleting and re-inserting them.
 */
package com.renvilia.suite.security;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.Database.NoDataFoundException;
import com.renvilia.jdk.db.StatementDefinition.OptimisticStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.suite.Constant;
import com.renvilia.suite.businessobject.AbstractBusinessObject;
import com.renvilia.suite.security.Authenticator.AuthenticationFailedException;

/**
 * Represents the linking table between users and roles. Can be deleted separately from the User object. Is inserted when
 * the owning user object is persisted.
 */
public final class DBUserRole extends AbstractBusinessObject<DBUserRole>
{
   public static final String USER_ROLE_SEQUENCE = "USER_ROLE";
   /**
    * Back-reference to the owning user. Transient, so JSON output does not cycle through DBUser's
    * role list; LangUtil.equals stops the same cycle in equals.
    */
   @LangUtil.EqualityMember
   private transient DBUser mUser;
   @LangUtil.EqualityMember
   private DBRole mRole;
   
   /**
    * Each call draws a new sequence value, so every new instance, a clone included, stands for a
    * distinct link id; unlike the Row constructor, it sets neither mRevision nor mInserted.
    */
   public DBUserRole(DBUser user, DBRole role) throws DBException
   {
      mUser = user;
      mRole = role;
      // create new id...
      mId = Constant.getDatabase().getNextSequence(USER_ROLE_SEQUENCE);
   }
   
   /**
    * Builds a stored link from a USER_ROLE row, taking its id and revision and marking it as
    * inserted.
    */
   DBUserRole(DBUser user, DBRole role, Row row)
   {
      mUser = user;
      mRole = role;
      mId = row.getLong("user_role_id");
      mRevision = new Revision("USER_ROLE", row.getLong("REVISION"));
      mInserted = true;
   }

   private static final String ADD_USER_ROLE_DML = "insert into $px$USER_ROLE(user_role_id, suite_user_id, role_id) values (?, ?, ?)";
   private static final OptimisticStmtDefinition ADD_USER_ROLE_DEF = new OptimisticStmtDefinition("USER_ROLE", ADD_USER_ROLE_DML, new DBType[] {DBType.LONG, DBType.LONG, DBType.LONG});
   @Override
   protected Revision persistInsert(Connection conn) throws DBException
   {
      // The insert passes no revision and reads the ids of the owning user and role, so both must
      // already have ids when the link is persisted.
      return conn.executeOptimisticDML(ADD_USER_ROLE_DEF, null, new Object[] {mId, mUser.getId(), mRole.getId()});
   }

   @Override
   protected Revision persistUpdate(Connection conn) throws DBException, BusinessObjectException
   {
      // should not need this; should delete old one, and re-add a new one
      throw new BusinessObjectException("Update not supported for user_role table.");
   }


   private static final String DELETE_USER_ROLE_DML = "delete from $px$USER_ROLE where user_role_id = ?";
   private static final OptimisticStmtDefinition DELETE_USER_ROLE_DEF = new OptimisticStmtDefinition("USER_ROLE", DELETE_USER_ROLE_DML, new DBType[] {DBType.LONG});
   @Override
   protected void persistDelete(Connection conn) throws DBException, BusinessObjectException
   {
      // The delete is checked against mRevision, which the Row constructor fills from the revision
      // column.
      conn.executeOptimisticDML(DELETE_USER_ROLE_DEF, mRevision, new Object[] {mId});
   }

   private static final String READ_USERROLES_BY_ID_SQL = "select user_role_id, suite_user_id, role_id, revision from $px$USER_ROLE where user_role_id = ?";
   private static final DBType[] READ_USERROLE_BY_ID_DT = new DBType[] {DBType.LONG};
   private static ReadStmtDefinition READ_USERROLE_BY_ID_DEF = new ReadStmtDefinition(READ_USERROLES_BY_ID_SQL, READ_USERROLE_BY_ID_DT);
   public static final DBUserRole getById(Connection conn, Long id) throws DBException, BusinessObjectException
   {
      // getSingleRow raises NoDataFoundException when no link has this id; the owning user is then
      // loaded by id, which in turn rebuilds that user's links through getByKey.
      Row row = conn.getSingleRow(READ_USERROLE_BY_ID_DEF, new Object[] {id});
      try
      {
         DBUser user = DBUser.getDBUser(conn, row.getLong("suite_user_id"));
         DBRole role = DBRole.getDbRole(conn, row.getLong("role_id"));
         return new DBUserRole(user, role, row);
      }
      catch (AuthenticationFailedException e)
      {
         // An unknown user id surfaces from DBUser.getDBUser as AuthenticationFailedException and
         // is rewrapped here.
         throw new BusinessObjectException(e);
      }
   }
   
   private static final String READ_USER_ROLE_BY_USER_ID_AND_ROLE_ID_SQL = 
      "select user_role_id, suite_user_id, role_id, revision from $px$USER_ROLE where suite_user_id = ? and role_id = ?";
   private static final DBType[] READ_USER_ROLE_BY_USER_ID_AND_ROLE_ID_DT = new DBType[] {DBType.LONG, DBType.LONG};
   private static ReadStmtDefinition READ_USER_ROLE_BY_USER_ID_AND_ROLE_ID_DEF = new ReadStmtDefinition(READ_USER_ROLE_BY_USER_ID_AND_ROLE_ID_SQL, READ_USER_ROLE_BY_USER_ID_AND_ROLE_ID_DT);
   @Override
   public DBUserRole cloneBusinessObject() throws DBException
   {
      // The clone keeps the same user and role but gets a new id, so it does not stand for the
      // stored row.
      return new DBUserRole(mUser, mRole);
   }
   @Override
   public DBUserRole refreshFromDB(Connection conn) throws DBException, BusinessObjectException
   {
      // Reloads by this link's id, loading the owning user and role again as well.
      return getById(conn, getId());
   }

   /**
    * @return the stored link between the user and the role, or null when they are not linked.
    */
   public static DBUserRole getByKey(Connection conn, DBUser user, DBRole role) throws DBException
   {
      try
      {
         // A missing row is the normal unlinked case: NoDataFoundException becomes null, and the
         // DBUser constructor answers that by creating a new link.
         return new DBUserRole(user, role, conn.getSingleRow(READ_USER_ROLE_BY_USER_ID_AND_ROLE_ID_DEF, new Object[] {user.getId(), role.getId()}));
      }
      catch (NoDataFoundException e)
      {
         return null;
      }
   }
}
