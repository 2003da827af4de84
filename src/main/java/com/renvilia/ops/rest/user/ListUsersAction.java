/*
 * Answers a REST request with every user DBUser.listUsers returns for the current thread context,
 * each converted by the inherited describeUser, inside one listing.
 */
package com.renvilia.ops.rest.user;

import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.api.bean.user.User;
import com.renvilia.ops.api.bean.user.UserListing;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.suite.security.DBUser;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists all native users.
 */
public class ListUsersAction extends AbstractUserAction {

  @Override
  protected JsonView processInternal(RequestExtractor req) throws Exception {
    List<User> users = new ArrayList<User>();
    // The request is not read; no users gives an empty listing.
    for (DBUser dbUser : DBUser.listUsers(ThreadContext.get())) {
      users.add(describeUser(dbUser));
    }
    return new JsonView(new UserListing().withUsers(users));
  }
}
