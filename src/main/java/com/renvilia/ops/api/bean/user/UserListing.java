/*
 * Wraps the list of native users returned together. The list is kept as given, and getUsers
 * returns null until set.
 */
package com.renvilia.ops.api.bean.user;

import java.util.List;

/**
 * All native users
 */
public class UserListing {

    private List<User> users;

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public UserListing withUsers(List<User> users) {
        this.users = users;
        return this;
    }

    @Override
    public String toString() {
        return "UserListing [" + "users=" + users + "]";
    }
}
