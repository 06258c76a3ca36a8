/*
 * Checks three JAAS login modules: the CSV users file, the LDAP bind and the basic module that
 * reads passwords from the settings. All run against one in-memory LDAP server built by
 * DirectoryModulesTest.startLdap for the whole class. login writes a JAAS configuration text with
 * one entry per application name and parses it with DefaultConfig. A LoginCallbackHandler supplies
 * the user, the password and the settings properties. Good credentials must yield exactly one
 * UserPrincipal, and bad ones a LoginException.
 */
package com.dorvodor.reactor.services.authentication;

import static org.junit.jupiter.api.Assertions.*;

import com.dorvodor.reactor.services.directory.DirectoryModulesTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import java.util.Collections;
import java.util.Properties;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginModulesTest {

    /**
     * Set in start() and shared by all tests. Its port is chosen when it starts listening.
     */
    static InMemoryDirectoryServer ldap;

    @BeforeAll
    static void start() throws Exception {
        ldap = DirectoryModulesTest.startLdap();
    }

    @AfterAll
    static void stop() {
        // Passing true also closes any connections that are still open.
        ldap.shutDown(true);
    }

    /** Logs in through JAAS with the configuration text the server parses, as the Authentication service would. */
    private static Subject login(String app, String user, String password) throws LoginException {
        String p = "com.dorvodor.reactor.services.authentication.";
        // The LDAP entry embeds the listening port of the running server, so login works only
        // after start().
        String conf = "Csv {\n  " + p + "CSVLoginModule required csvFile=directory/users.csv;\n};\n"
                + "Ldap {\n  " + p + "LdapLoginModule required ldap.url=ldap://127.0.0.1:" + ldap.getListenPort() + ";\n};\n"
                + "Basic {\n  " + p + "BasicLoginModule required;\n};\n";
        Properties props = new Properties();
        // Replaces the admin password, so the basic test expects "changed" to pass and "admin" to
        // fail.
        props.setProperty("basic.password.admin", "changed");
        // The template for the bind DN; ${username} stands for the login name, which maps alice to
        // uid=alice,ou=users,dc=example,dc=com.
        props.setProperty("ldap.dn.mapping", "uid=${username},ou=users,dc=example,dc=com");
        // The app name picks the configuration entry, and so the one module that handles the
        // attempt.
        LoginContext lc = new LoginContext(app, new Subject(),
                new LoginCallbackHandler(new LoginAttempt(user, password), props),
                new DefaultConfig(conf.getBytes()));
        lc.login();
        return lc.getSubject();
    }

    private static void assertLogsIn(String app, String user, String password) throws LoginException {
        // Comparing with a singleton set requires exactly one UserPrincipal, and it must carry the
        // login name.
        assertEquals(Collections.singleton(new UserPrincipal(user)),
                login(app, user, password).getPrincipals(UserPrincipal.class));
    }

    @Test
    void csvModuleChecksTheUsersFile() throws Exception {
        CSVLoginModule.users = null; // the module keeps the first users file it loaded, whatever test loaded it
        assertLogsIn("Csv", "alice", "secret");
        assertThrows(LoginException.class, () -> login("Csv", "bob", "secret"));
        // The users file's header row must not be accepted as a login.
        assertThrows(LoginException.class, () -> login("Csv", "username", "password"), "header is no user");
    }

    @Test
    void basicModuleTakesItsPasswordsFromTheSettings() throws Exception {
        assertLogsIn("Basic", "admin", "changed");
        assertThrows(LoginException.class, () -> login("Basic", "admin", "admin"));
        // A user the basic settings do not define must be refused.
        assertThrows(LoginException.class, () -> login("Basic", "testUser", "testPassword"));
    }

    @Test
    void ldapModuleBindsAsTheUser() throws Exception {
        assertLogsIn("Ldap", "alice", "secret");
        assertThrows(LoginException.class, () -> login("Ldap", "alice", "wrong"));
        // An empty password must fail and must not pass as a successful bind.
        assertThrows(LoginException.class, () -> login("Ldap", "alice", ""));
    }
}
