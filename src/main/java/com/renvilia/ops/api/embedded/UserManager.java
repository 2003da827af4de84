package com.renvilia.ops.api.embedded;

import com.renvilia.ops.api.bean.user.User;
import com.renvilia.ops.api.bean.user.UserCreationRequest;
import com.renvilia.ops.api.bean.user.UserListing;
import com.renvilia.ops.api.bean.user.UserUpdateRequest;
import com.renvilia.ops.rest.user.DeleteUserAction;
import com.renvilia.ops.rest.user.DescribeUserAction;
import com.renvilia.ops.rest.user.ListUsersAction;
import com.renvilia.ops.rest.user.UpdateUserAction;
import com.renvilia.suite.action.ValidationException;

import java.util.Collections;

/**
 * Interface to manage users
 */
public class UserManager extends AbstractAPIManager {
	
	/**
	 * list all users
	 * @return UserListing
	 * @throws Exception
	 */
	public UserListing listUsers() throws Exception {
		// No filters are passed, so the whole user listing is requested.
		return runApiTarget(new ListUsersAction(), null, UserListing.class, null, null, null);
	}
	/**
	 * get a single user by id
	 * @param userId
	 * @return User
	 * @throws MissingEntityException
	 * @throws Exception
	 */
	public User getUser(long userId) throws MissingEntityException, Exception {
		// The user id is boxed to a Long and passed under "id". Reads carry no audit user.
		return runApiTarget(new DescribeUserAction(), null, User.class, Collections.singletonMap("id", userId), null, null);
	}
	
	/**
	 * add a user
	 * @param req request
	 * @param auditUser user info
	 * @return User
	 * @throws ValidationException
	 * @throws Exception
	 */
	public User addUser(UserCreationRequest req, String auditUser) throws ValidationException, Exception {
		// Creation takes a UserCreationRequest while update takes a UserUpdateRequest, yet both
		// reach UpdateUserAction.
		validateRequired("UserCreationRequest", req);
		// The null id map is what separates this add from updateUser.
		return runApiTarget(new UpdateUserAction(), req, User.class, null, null, auditUser);
	}
	
	/**
	 * update user
	 * @param userId user id
	 * @param req request object
	 * @param auditUser user info
	 * @return User
	 * @throws ValidationException
	 * @throws MissingEntityException
	 * @throws Exception
	 */
	public User updateUser(long userId, UserUpdateRequest req, String auditUser) throws ValidationException, MissingEntityException, Exception {
		validateRequired("UserUpdateRequest", req);
		// This shares UpdateUserAction with addUser. The "id" map makes it target an existing
		// user.
		return runApiTarget(new UpdateUserAction(), req, User.class, Collections.singletonMap("id", userId), null, auditUser);
	}
	
	/**
	 * delete user
	 * @param userId user to delete
	 * @param auditUser user info
	 * @return User
	 * @throws ValidationException
	 * @throws MissingEntityException
	 * @throws Exception
	 */
	public User deleteUser(long userId, String auditUser) throws ValidationException, MissingEntityException, Exception {
		// Delete sends no body but passes the audit user so the change is attributed.
		return runApiTarget(new DeleteUserAction(), null, User.class, Collections.singletonMap("id", userId), null, auditUser);
	}
}
