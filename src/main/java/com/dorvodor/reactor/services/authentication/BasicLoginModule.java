package com.dorvodor.reactor.services.authentication;

import javax.security.auth.login.LoginException;

/**
 *
 * A very basic POJO login module intended to be used with the Authentication
 * service. When an authentication attempt is made, the implementation of the
 * authenticate must get whatever credentials have been supplied, and verify
 * these credentials are complete and valid. If they are not valid, a
 * LoginException must be thrown.
 *
 * If validated, the login module must replicate the credentials of the user
 * by loading their UserPrincipal into the Subject object.
 *
 */
public class BasicLoginModule extends AbstractLoginModule {

	@Override
	protected boolean authenticate(String username, char[] _password) throws LoginException {

		// Reset first so a stale true from an earlier call cannot carry over.
		succeeded = false;

		// each user's password is the setting basic.password.<username>
		String password = getConfig("basic.password." + username);
		// With no basic.password setting for this user, every password is rejected.
		if (password != null && password.equals(new String(_password)) ) {
			succeeded = true;
		}

		if (!succeeded) {
			throw new LoginException("authentication failed");
		}
		else {
			addPrincipal( new UserPrincipal(username) );
		}

		return succeeded;
	}
}
