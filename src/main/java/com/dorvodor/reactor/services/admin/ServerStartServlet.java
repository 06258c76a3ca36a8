/*
 * Init runs two steps in order: it loads the ScheduledTimer.sql classpath resource and executes it
 * on a connection from the data source named by ds.name in ProcessObjectService.properties. Only
 * if that succeeds does it send the start request, because any exception in the first step aborts
 * init with a ServletException.
 */
package com.dorvodor.reactor.services.admin;

import com.dorvodor.reactor.ReactorProperties;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Scanner;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts the server once the SchedulingServlet has set up the scheduler:
 * creates the ScheduledTimer table when it is missing, then sends
 * admin_start_server to the AdminService.
 */
public class ServerStartServlet extends HttpServlet {
    private static Log log = LogFactory.getLog(ServerStartServlet.class);

    /**
     * Apply the scheduler's schema and start the server.
     */
    public void init() throws ServletException {
        try {
            String dsName = ReactorProperties.getProperties("ProcessObjectService.properties").getProperty("ds.name");
            DataSource ds = (DataSource) new InitialContext().lookup(dsName);
            InputStream in = getClass().getClassLoader().getResourceAsStream("ScheduledTimer.sql");
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // script as one token.
            String sql = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            Connection c = ds.getConnection();
            try {
                Statement s = c.createStatement();
                s.execute(sql);
                s.close();
            } finally {
                // Closing in finally releases the connection even when execute throws; that
                // exception still reaches the catch below.
                c.close();
            }
        } catch (Exception e) {
            throw new ServletException("Unable to create the ScheduledTimer table", e);
        }

        ServiceResponseObj response = new ServiceRequestObj("admin_start_server", "startup").send("AdminService");
        // A failed start is only logged, so init still returns normally.
        if (response.failed()) {
            log.error("admin_start_server failed with code " + response.getCodeNumber() + ": " + response.getDebugInfo());
        }
    }
}
