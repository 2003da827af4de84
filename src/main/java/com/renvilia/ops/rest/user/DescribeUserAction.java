/*
 * Loads one user by id on the thread's connection and returns it as a JSON User bean without
 * changing anything.
 */
package com.renvilia.ops.rest.user;

import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.api.bean.user.User;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.suite.security.Authenticator;
import com.renvilia.suite.security.DBUser;
import com.renvilia.suite.servlet.view.JsonView;

public class DescribeUserAction extends AbstractUserAction {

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
      DBUser dbUser = DBUser.getDBUser(ThreadContext.get(), getId());
      User user = describeUser(dbUser);
      return new JsonView(user);
    } catch (Authenticator.AuthenticationFailedException afe) {
      return null;
    }
  }

}
