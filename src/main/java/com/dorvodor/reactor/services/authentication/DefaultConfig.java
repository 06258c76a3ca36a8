/*
 * JAAS Configuration over an in-memory byte array; every lookup reparses the bytes with
 * ConfigParser for the requested application name.
 */
package com.dorvodor.reactor.services.authentication;

import java.io.ByteArrayInputStream;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class DefaultConfig extends Configuration {

	byte [] config;

    public DefaultConfig(byte [] b) {
        config = b;
	}

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String applicationName) {
        return ConfigParser.parse(new ByteArrayInputStream(config), applicationName);
	}

	/**
	 * The bytes are fixed at construction, so there is nothing to reload.
	 */
	@Override
	public void refresh () {}
}
