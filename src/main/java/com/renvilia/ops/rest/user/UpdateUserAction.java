/*
 * Creates a user when no id is set, and otherwise updates the user with that id; both paths return
 * the resulting user as JSON. Creation reads a UserCreationRequest, rejects a user name already in
 * use and adds the user with its password through the DBAuthenticator. An update reads a
 * UserUpdateRequest and changes only the roles and active flag it carries, then the password if
 * one is given. extractRoles and findRole turn API Role values into the authenticator's role
 * objects by matching names.
 */
package com.renvilia.ops.rest.user;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.action.user.ChangePasswordAction;
import com.renvilia.ops.action.user.UserHelper;
import com.renvilia.ops.api.bean.user.UserCreationRequest;
import com.renvilia.ops.api.bean.user.UserUpdateRequest;
import com.renvilia.ops.api.enums.Role;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.businessobject.AbstractBusinessObject;
import com.renvilia.suite.security.Authenticator;
import com.renvilia.suite.security.DBUser;
import com.renvilia.suite.security.User;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.HashSet;
import java.util.Set;

public class UpdateUserAction extends AbstractUserAction {

  private Long mId;

  public Long getId() {
    return mId;
  }

  public void setId(Long id) {
    mId = id;
  }

  @Override
  protected JsonView processInternal(RequestExtractor req) throws Exception {
    Connection conn = ThreadContext.get();
    DBUser dbUser;
    // A null id selects creation; any id selects update of that user.
    if (getId() == null) {
      UserCreationRequest update = buildRequestBody(UserCreationRequest.class, req);
      // A null or empty password passes; only a non-empty one shorter than MIN_PASSWORD_LENGTH is
      // rejected.
      validatePassword(update.getPassword());
      try {
        // A successful lookup means the name is taken, so the ValidationException below
        // propagates; ObjectNotFoundException is the expected outcome and lets creation continue.
        DBUser.getDBUser(conn, update.getUserName());
        throw new ValidationException("User name is already in use.");
      } catch (AbstractBusinessObject.ObjectNotFoundException e) {
        // valid
      }
      User user = new User(update.getUserName());
      user.setActive(update.isActive());
      user.setRoles(extractRoles(update.getRoles()));
      dbUser = getAuth().addUser(conn, user, update.getPassword());
    } else {
      UserHelper helper = new UserHelper();
      // Read before any change so ensureAdminUserExists receives the count as it was before this
      // update.
      int adminCount = helper.countActiveAdminUsers(getAuth(), conn, getAuth().getAllRoles());
      try {
        dbUser = DBUser.getDBUser(conn, getId());
      } catch (Authenticator.AuthenticationFailedException afe) {
        return null;
      }
      UserUpdateRequest update = buildRequestBody(UserUpdateRequest.class, req);
      validatePassword(update.getPassword());
      // A null roles or active field leaves the stored value alone, while an empty roles set
      // clears every role.
      if (update.getRoles() != null) {
        dbUser.getUser().setRoles(extractRoles(update.getRoles()));
      }
      if (update.getActive() != null) {
        dbUser.getUser().setActive(update.getActive());
      }
      dbUser.persist(conn);
      helper.ensureAdminUserExists(getAuth(), conn, adminCount);
      // The password is changed by user name, and only after the persist and the admin check have
      // completed.
      if (!StringUtil.isEmpty(update.getPassword())) {
        getAuth().changePassword(conn, dbUser.getUser().getUserId(), update.getPassword());
      }
    }
    com.renvilia.ops.api.bean.user.User userResult = describeUser(dbUser);
    return new JsonView(userResult);
  }

  private void validatePassword(String password) throws ValidationException {
    if (!StringUtil.isEmpty(password) && password.length() < ChangePasswordAction.MIN_PASSWORD_LENGTH) {
      throw new ValidationException("Passwords must be at least " + ChangePasswordAction.MIN_PASSWORD_LENGTH + " characters.");
    }
  }

  /**
   * A null input gives an empty set. Each requested Role is mapped to the authenticator role of
   * the matching name, and findRole fails if that name is absent.
   */
  private Set<com.renvilia.suite.security.Role> extractRoles(Set<Role> inputRoles) throws Exception {
    Set<com.renvilia.suite.security.Role> roles = new HashSet<com.renvilia.suite.security.Role>();

    if (inputRoles != null) {
      Set<com.renvilia.suite.security.Role> allRoles = getAuth().getAllRoles();
      if (inputRoles.contains(Role.ADMIN)) {
        roles.add(findRole(allRoles, "Admin"));
      }
      if (inputRoles.contains(Role.WRITE)) {
        roles.add(findRole(allRoles, "Write"));
      }
      if (inputRoles.contains(Role.API)) {
        roles.add(findRole(allRoles, "API"));
      }
      if (inputRoles.contains(Role.LIMITED_READ)) {
        roles.add(findRole(allRoles, "LimitedRead"));
      }
    }
    return roles;
  }

  /**
   * Scans for an exact name match; with no match it throws a ValidationException naming the role.
   */
  private com.renvilia.suite.security.Role findRole(Set<com.renvilia.suite.security.Role> allRoles, String roleName) throws ValidationException {
    for (com.renvilia.suite.security.Role role : allRoles) {
      if (roleName.equals(role.getRoleName())) {
        return role;
      }
    }
    throw new ValidationException("Could not find role: " + roleName);
  }

}
