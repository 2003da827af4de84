/*
 * Runs the subclass's processInternal only when the configured authenticator is a DBAuthenticator,
 * and raises a ValidationException otherwise. Subclasses get that authenticator from getAuth and
 * use describeUser to turn a stored DBUser into the API User bean. The bean's roles come from
 * matching four stored role names to Role values.
 */
package com.renvilia.ops.rest.user;

import com.renvilia.ops.api.bean.user.User;
import com.renvilia.ops.api.enums.Role;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.Constant;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.security.DBAuthenticator;
import com.renvilia.suite.security.DBUser;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractUserAction extends RestAction {

  @Override
  public final JsonView process(RequestExtractor req) throws Exception {
    if (Constant.getAuthenticator() instanceof DBAuthenticator) {
      return processInternal(req);
    } else {
      throw new ValidationException("Obsidian authentication is not enabled. This API only supports native users.");
    }
  }

  protected abstract JsonView processInternal(RequestExtractor req) throws Exception;

  /**
   * The cast is sound only after process has passed its instanceof check; called under another
   * authenticator it throws ClassCastException.
   */
  public DBAuthenticator getAuth() {
    return (DBAuthenticator) Constant.getAuthenticator();
  }

  protected User describeUser(DBUser dbUser) {
    return new User().withActive(dbUser.getUser().isActive())
      .withId(dbUser.getId())
      .withUserName(dbUser.getUser().getUserId())
      .withRoles(convertRoles(dbUser));
  }

  /**
   * Stored roles other than the four listed names are dropped, so a user in "Write" plus an
   * unlisted role yields {WRITE}, and a user in none of them yields an empty set.
   */
  private Set<Role> convertRoles(DBUser dbUser) {
    Set<Role> roles = new HashSet<Role>();
    if (dbUser.getUser().isMemberOfRole("Admin")) {
      roles.add(Role.ADMIN);
    }
    if (dbUser.getUser().isMemberOfRole("API")) {
      roles.add(Role.API);
    }
    if (dbUser.getUser().isMemberOfRole("Write")) {
      roles.add(Role.WRITE);
    }
    if (dbUser.getUser().isMemberOfRole("LimitedRead")) {
      roles.add(Role.LIMITED_READ);
    }
    return roles;
  }

}
