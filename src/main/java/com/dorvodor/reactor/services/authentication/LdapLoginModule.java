package com.dorvodor.reactor.services.authentication;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.login.LoginException;

/**
 * 
 * A LoginModule that binds to an LDAP server. Required properties for login.conf:
 * 
 * <ul>
 * <li>ldap.url = e.g., ldap://localhost:389</li>
 * <li>ldap.dn.mapping = Defines how the username is mapped to the DN. E.g., cn=${username},ou=users,dc=example,dc=com</li>
 * <li>ldap.mechanism = LDAP security mechanism. Defaults to "simple"</li>
 * </ul>
 * 
 */
public class LdapLoginModule extends AbstractLoginModule {
	
	final static String VARIABLE = "${username}";


	@Override
	protected boolean authenticate(String username, char[] password) throws LoginException {
		
		if (password == null || password.length == 0) {
			throw new LoginException("No password was provided.");
		}
		
		// determine the DN to attempting binding
		String template = getConfig("ldap.dn.mapping");
		String dn = null;
		int i = -1;
		if (template != null) {
			i = template.indexOf(VARIABLE);
		}
		
		if (i >= 0) {
			dn = template.substring(0, i) + escapeDnValue(username) + template.substring(i + VARIABLE.length());
		}
		else {
			dn = username;
		}
		
		// set up our LDAP properties
		Hashtable env = new Hashtable(11);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, getProviderUrl());
		env.put(Context.SECURITY_AUTHENTICATION, getMechanism());
		env.put(Context.SECURITY_PRINCIPAL, dn);
		env.put(Context.SECURITY_CREDENTIALS, password);

		succeeded = false;
		
		// Create the initial directory context
		try {
			DirContext ctx = new InitialDirContext(env);
			ctx.close();
		}
		catch (AuthenticationException e) {
			throw new LoginException(e.getMessage());
		}
		catch (NamingException e) {
			throw new LoginException(e.getMessage());
		}
		
		succeeded = true;
		addPrincipal( new UserPrincipal(username) );
		
		return succeeded;
	}


	// escapes characters that are special in a DN attribute value
	private static String escapeDnValue(String value) {
		if (value == null) {
			return value;
		}
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < value.length(); j++) {
			char ch = value.charAt(j);
			if (",+\"\\<>;=".indexOf(ch) >= 0
					|| (j == 0 && (ch == ' ' || ch == '#'))
					|| (j == value.length() - 1 && ch == ' ')) {
				sb.append('\\');
			}
			sb.append(ch);
		}
		return sb.toString();
	}


	protected String getProviderUrl() throws LoginException {
		String url = getConfig("ldap.url");
		if (url == null) {
			throw new LoginException("LDAP Provider URL was not configured. Set the ldap.url property in the AuthenticationService.properties file");
		}
		else {
			return url;
		}
	}
	
	
	protected String getMechanism() throws LoginException {
		String m = getConfig("ldap.mechanism");
		if (m == null) {
			m = "simple";
		}
		return m;
	}


}
