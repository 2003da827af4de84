package com.renvilia.suite.security.remember;

/**
 * Adds only the remember-me capability flag to the base authenticator contract.
 */
public interface Authenticator extends com.renvilia.suite.security.Authenticator {
	/**
	 * Whether this implementation supports the creation/transmitting of long-term tokens in cookies for auto-login functionality.
	 * @return whether this implementation supports remember-me tokens.
	 */
	boolean supportsRememberMe();
}
