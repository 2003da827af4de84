package com.renvilia.ops.action.user;

import com.renvilia.suite.security.DBUser;
import com.renvilia.suite.security.User;

/**
 * A stored user as the dashboard shows it. The fields mirror DashboardUserBean, so the page can
 * send them back for an update; the revision is needed for the optimistic check on save. The
 * password is never carried, and the principal is transient, so it is not serialized.
 */
public class DashboardUser {
	private Long mId;
	private Long mRevision;
	private String mUserId;
	private boolean mActive;
	private boolean mAdminAccess;
	private boolean mWriteAccess;
	private boolean mApiAccess;
	private boolean mLimitedReadAccess;

	private transient User mUser;

	/**
	 * A blank form for a new user.
	 */
	public DashboardUser() {
	}

	public DashboardUser(DBUser dbUser) {
		mUser = dbUser.getUser();
		mId = dbUser.getId();
		mRevision = dbUser.getRevision() == null ? null : dbUser.getRevision().getRevision();
		mUserId = mUser.getUserId();
		mActive = mUser.isActive();
		mAdminAccess = mUser.isMemberOfRole("Admin");
		mWriteAccess = mUser.isMemberOfRole("Write");
		mApiAccess = mUser.isMemberOfRole("API");
		mLimitedReadAccess = mUser.isMemberOfRole("LimitedRead");
	}

	public User getUser() {
		return mUser;
	}
}
