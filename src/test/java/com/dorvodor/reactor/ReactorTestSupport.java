/*
 * Builds one in-memory HSQLDB DataSource per JVM, binds it in JNDI as jdbc/ReactorDS and loads
 * ScheduledTimer.sql into it, so tests call dataSource() before starting anything that looks that
 * name up. send() turns alternating name/value arguments into request parameters.
 */
package com.dorvodor.reactor;

import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.hsqldb.jdbc.JDBCDataSource;

import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

/** Binds the in-memory HSQLDB DataSource under ds.name in Jetty's JNDI, as jetty-env.xml does for the web application. */
public final class ReactorTestSupport {
    private static JDBCDataSource dataSource;

    private ReactorTestSupport() {}

    public static synchronized JDBCDataSource dataSource() throws Exception {
        // Because the method is synchronized and checks for null, the binding and the schema load
        // run once per JVM; test classes that call it later share the same instance.
        if (dataSource == null) {
            dataSource = new JDBCDataSource();
            dataSource.setUrl("jdbc:hsqldb:mem:reactor");
            dataSource.setUser("SA");
            dataSource.setPassword("");
            Context ctx = new InitialContext();
            // The jdbc subcontext is created only when looking it up fails, so the compound name
            // jdbc/ReactorDS has a parent context to be bound in.
            try {
                ctx.lookup("jdbc");
            } catch (NameNotFoundException e) {
                ctx.createSubcontext("jdbc");
            }
            ctx.rebind("jdbc/ReactorDS", dataSource);
            try (Connection c = dataSource.getConnection(); Statement s = c.createStatement();
                 Reader r = new InputStreamReader(ReactorTestSupport.class.getResourceAsStream("/ScheduledTimer.sql"))) {
                StringBuilder sql = new StringBuilder();
                // The script is read one char at a time until -1, then sent in a single execute
                // call.
                for (int ch; (ch = r.read()) != -1; ) sql.append((char) ch);
                s.execute(sql.toString());
            }
        }
        return dataSource;
    }

    /** Sends a request with the given name/value parameter pairs. */
    public static ServiceResponseObj send(String service, String type, String user, Object... params) {
        ServiceRequestObj req = new ServiceRequestObj(type, user);
        // Arguments are read in pairs. An odd count throws ArrayIndexOutOfBoundsException, and a
        // name that is not a String throws ClassCastException.
        for (int i = 0; i < params.length; i += 2) req.setParameter((String) params[i], params[i + 1]);
        return req.send(service);
    }
}
