/*
 * Carries the user-management form fields shared by the user actions. These are the target user's
 * ID and revision, the user name, an active flag, four access flags, the current password for
 * re-authentication, a new password with confirmation, and the logged-in User. Annotated fields
 * give the validator display names, length limits and required flags, which apply to the actions
 * marked requiresValidation=true. A null ID means a new user in the edit and update actions.
 */
package com.renvilia.ops.action.user;

import com.renvilia.suite.action.Validator;
import com.renvilia.suite.security.User;

import java.io.Serializable;

/**
 * Unified bean for processing create/edit/delete at dashboard. Performs
 * automated request validation.
 *
 */
public class DashboardUserBean implements Serializable {
	private static final long serialVersionUID = 1L;

    // Explicitly not annotated - let's just trust the controller...
	private Long mId;
	private Long mRevision; // Not validated - used for optimistic concurrency when updating database
    @Validator.FieldProperty(displayName = "User Name", maxLength = 50, required = true)
	private String mUserId;
	/**
	 * This flag and the access flags below are primitives, so a value that is never set reads as
	 * false.
	 */
	private boolean mActive;

    /**
     * Each access flag adds one role by name in UpdateUserAction: admin to "Admin", write to
     * "Write", API to "API", limited read to "LimitedRead".
     */
    private boolean mWriteAccess;
    private boolean mAdminAccess;

    private boolean mApiAccess;
    private boolean mLimitedReadAccess;

	/**
	 * Optional to the validator, but the change, delete and update actions each raise their own
	 * message when it is null.
	 */
	@Validator.FieldProperty(displayName = "Current Password", maxLength = 20, required = false)
	private String mCurrentPassword;  // Used for double-password change authentication
	/**
	 * Not required here because an update may leave it null to keep the existing password.
	 * Together with the 6-character minimum in ChangePasswordAction, accepted passwords are 6 to
	 * 20 characters.
	 */
	@Validator.FieldProperty(displayName = "Password", maxLength = 20, required = false)
	private String mPassword;
    @Validator.FieldProperty(displayName = "Confirm Password", maxLength = 20, required = false)
	private String mConfirmPassword;

	/**
	 * The actions use this user's ID as the person making the change; it is what the current
	 * password is authenticated against.
	 */
	private User mCurrentUser;

	public Long getId() {
		return mId;
	}

	public void setId(Long id) {
		mId = id;
	}

	public Long getRevision() {
		return mRevision;
	}

	public void setRevision(Long revision) {
		mRevision = revision;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public boolean isWriteAccess() {
        return mWriteAccess;
    }

    public void setWriteAccess(boolean writeAccess) {
        mWriteAccess = writeAccess;
    }

    public boolean isAdminAccess() {
        return mAdminAccess;
    }

    public void setAdminAccess(boolean adminAccess) {
        mAdminAccess = adminAccess;
    }

    public boolean isApiAccess() {
        return mApiAccess;
    }

    public void setApiAccess(boolean apiAccess) {
        mApiAccess = apiAccess;
    }

    public boolean isLimitedReadAccess() {
        return mLimitedReadAccess;
    }

    public void setLimitedReadAccess(boolean limitedReadAccess) {
        mLimitedReadAccess = limitedReadAccess;
    }

    public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getConfirmPassword() {
		return mConfirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		mConfirmPassword = confirmPassword;
	}

	public User getCurrentUser() {
		return mCurrentUser;
	}

	public void setCurrentUser(User currentUser) {
		mCurrentUser = currentUser;
	}

	public String getCurrentPassword() {
		return mCurrentPassword;
	}

	public void setCurrentPassword(String currentPassword) {
		mCurrentPassword = currentPassword;
	}
}
