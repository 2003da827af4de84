/*
 * User request for a restore that adds an update flag to the inherited user fields, so one bean
 * can describe either a new user or a change to an existing one.
 */
package com.renvilia.ops.api.bean.system.restore;

import com.renvilia.ops.api.bean.user.AbstractUserCreationRequest;

/**
 * Describes a user to be created or updated.
 */
public class UserSaveRequest extends AbstractUserCreationRequest<UserSaveRequest> {
  
  /**
   * Defaults to false until set.
   */
  private boolean update;

  public boolean isUpdate() {
    return update;
  }

  public void setUpdate(boolean update) {
    this.update = update;
  }
  
  public UserSaveRequest withUpdate(boolean update) {
    this.update =update;
    return this;
  }

  @Override
  public String toString() {
    // Prints "***" in place of a non-null password, and null when none is set.
    return "UserSaveRequest [update=" + update + ", userName=" + userName + ", active=" + active + ", roles=" + roles + ", password=" + (password == null ? null : "***") + "]";
  }

}
