package com.renvilia.suite.security;

import com.renvilia.jdk.db.Connection;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The logged-in principal, kept in the HTTP session under "user". The user id is the login name.
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mUserId;
	private Set<Role> mRoles = new LinkedHashSet<Role>();
	private String mFirstName;
	private String mLastName;
	private String mEmail;
	private boolean mActive;

	public User(String userId) {
		mUserId = userId;
	}

	public User(String userId, Collection<Role> roles, String firstName, String lastName, String email, boolean active) {
		mUserId = userId;
		setRoles(roles);
		mFirstName = firstName;
		mLastName = lastName;
		mEmail = email;
		mActive = active;
	}

	/**
	 * Builds a user from a SUITE_USER row (USER_NAME, FIRST_NAME, LAST_NAME, EMAIL, ACTIVE); a null
	 * ACTIVE counts as inactive.
	 */
	public User(Connection.Row row, Set<Role> roles) {
		this(row.getString("USER_NAME"), roles, row.getString("FIRST_NAME"), row.getString("LAST_NAME"),
				row.getString("EMAIL"), Boolean.TRUE.equals(row.getBoolean("ACTIVE")));
	}

	public String getUserId() {
		return mUserId;
	}

	public Set<Role> getRoles() {
		return mRoles;
	}

	public void setRoles(Collection<Role> roles) {
		mRoles = roles == null ? new LinkedHashSet<Role>() : new LinkedHashSet<Role>(roles);
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getEmail() {
		return mEmail;
	}

	/**
	 * @return whether one of the user's roles has exactly this name.
	 */
	public boolean isMemberOfRole(String roleName) {
		for (Role role : mRoles) {
			if (role.getRoleName() != null && role.getRoleName().equals(roleName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof User && (mUserId == null ? ((User) o).mUserId == null : mUserId.equals(((User) o).mUserId));
	}

	@Override
	public int hashCode() {
		return mUserId == null ? 0 : mUserId.hashCode();
	}

	@Override
	public String toString() {
		return "User [" + mUserId + ", roles=" + mRoles + ", active=" + mActive + "]";
	}
}
