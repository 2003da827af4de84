/*
 * Shared state and fluent accessors for requests that create a user: name, active flag, roles and
 * password. The self-referencing type parameter lets each with* method return the concrete
 * subclass, so a chain such as withUserName(...).withActive(true) keeps the subclass type.
 * Validator field annotations mark the name and password as required and limit them to 50
 * characters.
 */
package com.renvilia.ops.api.bean.user;

import com.renvilia.ops.api.enums.Role;
import com.renvilia.suite.action.Validator;

import java.util.Set;

/**
 * Describes the creation of a ROPS user.
 */
public abstract class AbstractUserCreationRequest<T extends AbstractUserCreationRequest<?>> {
  
  /**
   * Read by the Validator: required, at most 50 characters, reported under the display name
   * "userName".
   */
  @Validator.FieldProperty(displayName = "userName", maxLength = 50, required = true)
  protected String userName;
  /**
   * A primitive, so it is false unless a caller sets it.
   */
  protected boolean active;
  protected Set<Role> roles;
  @Validator.FieldProperty(displayName = "password", maxLength = 50, required = true)
  protected String password;
  
  public String getUserName() {
    return userName;
  }
  
  public void setUserName(String userName) {
    this.userName = userName;
  }
  
  /**
   * The unchecked cast is sound only when a subclass binds T to itself, as UserCreationRequest and
   * UserSaveRequest do.
   */
  @SuppressWarnings("unchecked")
  public T withUserName(String userName) {
    this.userName = userName;
    return (T)this;
  }
  
  public boolean isActive() {
    return active;
  }
  
  public void setActive(boolean active) {
    this.active = active;
  }
  
  @SuppressWarnings("unchecked")
  public T withActive(boolean active) {
    this.active = active;
    return (T)this;
  }
  
  public Set<Role> getRoles() {
    return roles;
  }
  
  public void setRoles(Set<Role> roles) {
    this.roles = roles;
  }
  
  @SuppressWarnings("unchecked")
  public T withRoles(Set<Role> roles) {
    this.roles = roles;
    return (T)this;
  }
  
  public String getPassword() {
    return password;
  }
  
  public void setPassword(String password) {
    this.password = password;
  }
  
  @SuppressWarnings("unchecked")
  public T withPassword(String password) {
    this.password = password;
    return (T)this;
  }
  
  @Override
  public String toString() {
    // Masks a non-null password as "***" so logged requests do not print it.
    return "AbstractUserCreationRequest [userName=" + userName + ", active=" + active + ", roles=" + roles + ", password=" + (password == null ? null : "***") + "]";
  }
}
