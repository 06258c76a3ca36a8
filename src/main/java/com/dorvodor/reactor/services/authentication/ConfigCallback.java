/*
 * JAAS callback carrying a Properties object that a callback handler sets and the requesting login
 * module then reads.
 */
package com.dorvodor.reactor.services.authentication;

import java.util.Properties;

import javax.security.auth.callback.Callback;

public class ConfigCallback implements Callback {

	private Properties config;
	
	public ConfigCallback() {}
		
	public void setConfig(Properties config) {
		this.config = config;
	}
	
	public Properties getConfig() {
		return this.config;
	}
}
