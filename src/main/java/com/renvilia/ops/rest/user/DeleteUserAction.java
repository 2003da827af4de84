/*
 * Deletes the user with the set id and returns that user's description taken just before deletion,
 * with UserHelper given the active-admin count read beforehand.
 */
package com.renvilia.ops.rest.user;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.action.user.UserHelper;
import com.renvilia.ops.api.bean.user.User;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.suite.security.Authenticator;
import com.renvilia.suite.security.DBUser;
import com.renvilia.suite.servlet.view.JsonView;

public class DeleteUserAction extends AbstractUserAction {

  private Long mId;

  public Long getId() {
    return mId;
  }

  public void setId(Long id) {
    mId = id;
  }

  @Override
  protected JsonView processInternal(RequestExtractor req) throws Exception {
    try {
      Connection conn = ThreadContext.get();
      UserHelper helper = new UserHelper();
      // The count must be read while the user still exists, because it is handed to
      // ensureAdminUserExists after the delete.
      int adminCount = helper.countActiveAdminUsers(getAuth(), conn, getAuth().getAllRoles());
      DBUser dbUser = DBUser.getDBUser(conn, getId());
      // Described before the delete so the response still carries the removed user's data.
      User user = describeUser(dbUser);
      dbUser.delete(conn);
      helper.ensureAdminUserExists(getAuth(), conn, adminCount);
      return new JsonView(user);
    } catch (Authenticator.AuthenticationFailedException afe) {
      return null;
    }
  }

}
