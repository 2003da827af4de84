package com.renvilia.suite.security;

import java.io.Serializable;
import java.util.Objects;

/**
 * A security role held by a user. The identifier is the role's database id as a String, or null
 * for a role not yet stored.
 */
public class Role implements Serializable {
	private static final long serialVersionUID = 1L;

	String mRoleIdentifier;
	String mRoleName;

	public Role(String roleIdentifier, String roleName) {
		mRoleIdentifier = roleIdentifier;
		mRoleName = roleName;
	}

	public String getRoleIdentifier() {
		return mRoleIdentifier;
	}

	public void setRoleIdentifier(String roleIdentifier) {
		mRoleIdentifier = roleIdentifier;
	}

	public String getRoleName() {
		return mRoleName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Role)) {
			return false;
		}
		Role other = (Role) o;
		return Objects.equals(mRoleIdentifier, other.mRoleIdentifier) && Objects.equals(mRoleName, other.mRoleName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mRoleIdentifier, mRoleName);
	}

	@Override
	public String toString() {
		return mRoleName;
	}
}
