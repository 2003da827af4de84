package com.renvilia.suite.security;

/**
 * Checks a user's credentials. The implementation in use is named by the configuration property
 * of this interface's name (see suite.Constant) and needs a no-argument constructor.
 */
public interface Authenticator {

	/**
	 * @param userName the login name.
	 * @param password the password in plain text.
	 * @return the authenticated user.
	 * @throws AuthenticationFailedException when the credentials are refused or cannot be checked.
	 */
	User authenticate(String userName, String password) throws AuthenticationFailedException;

	/**
	 * Thrown when a user cannot be authenticated.
	 */
	class AuthenticationFailedException extends Exception {
		private static final long serialVersionUID = 1L;

		public AuthenticationFailedException(String msg) {
			super(msg);
		}

		public AuthenticationFailedException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}

	/**
	 * Thrown when users or roles cannot be read.
	 */
	class AuthenticatorException extends Exception {
		private static final long serialVersionUID = 1L;

		public AuthenticatorException(Throwable cause) {
			super(cause);
		}
	}
}
