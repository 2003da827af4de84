/*
 * Partial update for a user, where each field left null keeps the current value. The active flag
 * is a boxed Boolean, unlike the primitive flag in User, so that null can mean no change. Fields
 * have getters, setters and chaining with-methods.
 */
package com.renvilia.ops.api.bean.user;

import com.renvilia.ops.api.enums.Role;
import com.renvilia.suite.action.Validator;
import java.util.Set;

/**
 * Updates a {@link User}
 */
public class UserUpdateRequest {

    /** Null keeps the current flag */
    private Boolean active;

    /** Null or empty keeps the current password */
    @Validator.FieldProperty(displayName = "password", maxLength = 50, required = false)
    private String password;

    /** Null keeps the current roles */
    private Set<Role> roles;

    /**
     * Returns the boxed value; assigning a null result to a primitive boolean throws
     * NullPointerException, so callers test for null first.
     */
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public UserUpdateRequest withActive(Boolean active) {
        this.active = active;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public UserUpdateRequest withPassword(String password) {
        this.password = password;
        return this;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    public void setRoles(Set<Role> roles) {
        this.roles = roles;
    }

    public UserUpdateRequest withRoles(Set<Role> roles) {
        this.roles = roles;
        return this;
    }

    @Override
    public String toString() {
        // A non-null password is printed as "***" and a missing one as null, so logs show whether
        // a password was sent without its text; an empty password also shows "***".
        return "UserUpdateRequest [" + "active=" + active + ", " + "password=" + (password == null ? null : "***") + ", " + "roles=" + roles + "]";
    }
}
