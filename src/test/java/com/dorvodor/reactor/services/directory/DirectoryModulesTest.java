/*
 * Tests three directory modules for user, title, group and email lookups: one configured from
 * properties files, one that queries LDAP, and a dummy. startLdap is public and static so that
 * LoginModulesTest can build the same in-memory server; this class starts its own instance once
 * for all its tests. sorted reduces results to sorted usernames or names, so the modules' own
 * ordering never matters. Unknown names give null from the properties and LDAP modules but empty
 * answers from the dummy.
 */
package com.dorvodor.reactor.services.directory;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DirectoryModulesTest {

    static InMemoryDirectoryServer ldap;

    /** An in-memory LDAP server on 127.0.0.1 holding directory/directory.ldif. */
    public static InMemoryDirectoryServer startLdap() throws Exception {
        // Every entry loaded from the LDIF must lie under this base DN.
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system choose a free port, which callers read back with getListenPort().
        // The null last argument leaves the listener on plain LDAP.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
                "ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(cfg);
        // The true flag clears any existing entries before the import.
        server.importFromLDIF(true, new LDIFReader(
                DirectoryModulesTest.class.getResourceAsStream("/directory/directory.ldif")));
        server.startListening();
        return server;
    }

    @BeforeAll
    static void start() throws Exception {
        ldap = startLdap();
    }

    @AfterAll
    static void stop() {
        ldap.shutDown(true);
    }

    /**
     * Turns each User into its username and casts anything else to String, then sorts. For
     * example, [User bob, "alice"] becomes ["alice", "bob"].
     */
    private static List<String> sorted(List<?> values) {
        List<String> result = new ArrayList<String>();
        for (Object o : values) {
            result.add(o instanceof User ? ((User) o).getUsername() : (String) o);
        }
        Collections.sort(result);
        return result;
    }

    @Test
    void evalModuleReadsUsersTitlesAndGroups() throws Exception {
        EvalDirectoryModule m = new EvalDirectoryModule();
        // The path names a properties file that init reads the module's settings from.
        m.init("directory/eval.properties");
        assertEquals(Arrays.asList("alice", "bob", "carol"), sorted(m.getUsersInGroup("staff")));
        assertEquals(Arrays.asList("alice", "carol"), sorted(m.getUsersWithTitle("manager")));
        // The "clerk" title also lists a user named ghost that has no entry, and the result must
        // leave that name out.
        assertEquals(Arrays.asList("bob"), sorted(m.getUsersWithTitle("clerk")), "unknown 'ghost' is skipped");
        assertEquals(Arrays.asList("manager"), m.getTitlesForUser("alice"));
        assertEquals(Arrays.asList("admins", "staff"), sorted(m.getGroupsForUser("alice")));
        assertEquals("bob@example.com", m.lookupEmail("bob"));
        // Last names holding a comma or quote marks must come through whole.
        assertEquals("Smith, Jr.", m.lookupUser("alice").getLastName());
        assertEquals("The \"Boss\"", m.lookupUser("carol").getLastName());
        // Unknown users, titles and groups give null, not an empty list.
        assertNull(m.lookupUser("nobody"));
        assertNull(m.getTitlesForUser("nobody"));
        assertNull(m.getUsersInGroup("nogroup"));

        DirectoryException e = assertThrows(DirectoryException.class,
                () -> new EvalDirectoryModule().init("directory/missing.properties"));
        // A properties file without a usable users file must fail init with a message that names
        // the users.file setting.
        assertTrue(e.getMessage().contains("users.file"), e.getMessage());
    }

    @Test
    void ldapModuleLooksUpTheDirectory() throws Exception {
        LdapDirectoryModule m = new LdapDirectoryModule();
        m.init("directory/ldap.properties");
        // The url field is replaced after init because the server's port is only known once it
        // listens.
        m.url = "ldap://127.0.0.1:" + ldap.getListenPort();
        assertEquals(Arrays.asList("alice", "bob"), sorted(m.getUsersInGroup("staff")));
        // Alice holds both titles, so she appears under clerk as well as manager.
        assertEquals(Arrays.asList("alice", "bob"), sorted(m.getUsersWithTitle("clerk")));
        assertEquals(Arrays.asList("clerk", "manager"), sorted(m.getTitlesForUser("alice")));
        assertEquals(Arrays.asList("admins", "staff"), sorted(m.getGroupsForUser("alice")));
        assertEquals("bob@example.com", m.lookupEmail("bob"));
        User alice = m.lookupUser("alice");
        assertEquals("Alice", alice.getFirstName());
        assertEquals("Smith", alice.getLastName());
        // The module returns the user's password as stored in the directory.
        assertEquals("secret", alice.getPassword());
        assertEquals(Arrays.asList("admins", "staff"), sorted(alice.getGroups()));
        assertNull(m.lookupUser("nobody"));
        assertNull(m.getUsersInGroup("nogroup"));
        assertNull(m.getUsersWithTitle("nobody"));

        DirectoryException e = assertThrows(DirectoryException.class,
                () -> new LdapDirectoryModule().init("directory/eval.properties"));
        // eval.properties has no LDAP URL, so init must fail with a message naming 'url'.
        assertTrue(e.getMessage().contains("'url'"), e.getMessage());
    }

    @Test
    void dummyModuleAnswersEmpty() throws Exception {
        DummyDirectoryModule m = new DummyDirectoryModule();
        // The dummy module accepts a null configuration.
        m.init(null);
        User u = m.lookupUser("x");
        // The dummy echoes the name as both username and password and answers every list query
        // with an empty list and every email lookup with an empty string.
        assertEquals("x", u.getUsername());
        assertEquals("x", u.getPassword());
        assertTrue(u.getTitles().isEmpty() && u.getGroups().isEmpty());
        assertTrue(m.getUsersInGroup("g").isEmpty() && m.getUsersWithTitle("t").isEmpty());
        assertEquals("", m.lookupEmail("x"));
    }
}
