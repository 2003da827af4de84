/*
 * Concrete user creation request that binds the self type to itself and masks the password in
 * toString.
 */
package com.renvilia.ops.api.bean.user;

/**
 * Describes the creation of a ROPS user.
 */
public class UserCreationRequest extends AbstractUserCreationRequest<UserCreationRequest> {

  @Override
  public String toString() {
    return "UserCreationRequest [userName=" + userName + ", active=" + active + ", roles=" + roles + ", password=" + (password == null ? null : "***") + "]";
  }
}
