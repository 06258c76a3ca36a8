package com.dorvodor.reactor.services.authentication;

import java.io.IOException;
import java.security.Principal;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * The base of the server's JAAS login modules. login() asks the callback
 * handler for the user's name, password and configuration and passes the
 * credentials to authenticate(); commit() gives the Subject the principals
 * that authenticate() added.
 */
public abstract class AbstractLoginModule implements LoginModule {

    /**
     * Whether the last authentication succeeded.
     */
    protected boolean succeeded = false;

    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map options;
    private Properties config;
    private Set principals = new HashSet();

    /**
     * Check the user's credentials.
     * @param username The user's name.
     * @param password The user's password.
     * @return true if the credentials are valid.
     * @throws LoginException if they are not.
     */
    protected abstract boolean authenticate(String username, char[] password) throws LoginException;

    /**
     * @see LoginModule#initialize(Subject, CallbackHandler, Map, Map)
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map sharedState, Map options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.options = options;
    }

    /**
     * @see LoginModule#login()
     */
    public boolean login() throws LoginException {
        if (callbackHandler == null) {
            throw new LoginException("No CallbackHandler available");
        }
        NameCallback nc = new NameCallback("username: ");
        PasswordCallback pc = new PasswordCallback("password: ", false);
        ConfigCallback cc = new ConfigCallback();
        try {
            callbackHandler.handle(new Callback[] {nc, pc, cc});
        } catch (IOException e) {
            throw new LoginException(e.toString());
        } catch (UnsupportedCallbackException e) {
            throw new LoginException(e.toString());
        }
        config = cc.getConfig();
        char[] password = pc.getPassword();
        pc.clearPassword();
        succeeded = authenticate(nc.getName(), password == null ? new char[0] : password);
        return succeeded;
    }

    /**
     * @see LoginModule#commit()
     */
    public boolean commit() throws LoginException {
        if (!succeeded) {
            return false;
        }
        subject.getPrincipals().addAll(principals);
        return true;
    }

    /**
     * @see LoginModule#abort()
     */
    public boolean abort() throws LoginException {
        if (!succeeded) {
            return false;
        }
        logout();
        return true;
    }

    /**
     * @see LoginModule#logout()
     */
    public boolean logout() throws LoginException {
        subject.getPrincipals().removeAll(principals);
        principals.clear();
        succeeded = false;
        return true;
    }

    /**
     * Record a principal to give the Subject on commit.
     * @param p The principal.
     */
    protected void addPrincipal(Principal p) {
        principals.add(p);
    }

    /**
     * Get a setting: the module's option in the login configuration, else the
     * property handed over by the callback handler.
     * @param key The setting's name.
     * @return The setting, or null.
     */
    protected String getConfig(String key) {
        Object value = options == null ? null : options.get(key);
        if (value == null && config != null) {
            value = config.getProperty(key);
        }
        return (String) value;
    }
}
