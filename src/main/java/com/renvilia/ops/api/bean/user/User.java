/*
 * Mutable native user record: id, user name, active flag and set of roles. Each field has a
 * getter, a setter and a with-method that returns this for chaining. No password field exists
 * here.
 */
package com.renvilia.ops.api.bean.user;

import com.renvilia.ops.api.enums.Role;
import java.util.Set;

/**
 * A native user
 */
public class User {

    private long id;

    private String userName;

    private boolean active;

    /**
     * A Set, so a role can appear at most once; the set given to the setter or withRoles is stored
     * as that same reference.
     */
    private Set<Role> roles;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public User withId(long id) {
        this.id = id;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public User withUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public User withActive(boolean active) {
        this.active = active;
        return this;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    public void setRoles(Set<Role> roles) {
        this.roles = roles;
    }

    public User withRoles(Set<Role> roles) {
        this.roles = roles;
        return this;
    }

    @Override
    public String toString() {
        // Prints the id, name, flag and roles; no credential is held here to print.
        return "User [" + "id=" + id + ", " + "userName=" + userName + ", " + "active=" + active + ", " + "roles=" + roles + "]";
    }
}
