/*
 * Answers JAAS login callbacks from a LoginAttempt's username and password plus optional
 * Properties; handle fills name, password and config callbacks in array order and throws on any
 * other callback type.
 */
package com.dorvodor.reactor.services.authentication;

import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class LoginCallbackHandler implements CallbackHandler {

	private String username;
	private char[] password;
	/**
	 * Stays null when the one-argument constructor is used, so a ConfigCallback then receives
	 * null.
	 */
	private Properties config;


	public LoginCallbackHandler (LoginAttempt login) {
		username = login.getUsername();
		String pwStr = login.getPassword();
		// A null password becomes an empty array, so password callbacks get an empty password
		// rather than null.
		if (pwStr == null) {
		    password = new char[0];
		} else {
		    password = pwStr.toCharArray();
		}
		pwStr = null;
	}

	public LoginCallbackHandler (LoginAttempt login, Properties config) {
		this(login);
		this.config = config;
	}

	public void handle (Callback[] c) throws UnsupportedCallbackException {
		for (int i = 0; i < c.length; i++) {
		    if (c[i] instanceof NameCallback) {
		        ((NameCallback)c[i]).setName (username);
		    } else if (c[i] instanceof PasswordCallback) {
		        ((PasswordCallback)c[i]).setPassword (password);
		    } else if (c[i] instanceof ConfigCallback) {
		        ((ConfigCallback)c[i]).setConfig(config);
		    } else {
		         // Throwing ends the loop, so callbacks after an unsupported one are left
		         // unfilled.
		         throw new UnsupportedCallbackException(c[i]);
		    }
		} // end of loop
	}
}
