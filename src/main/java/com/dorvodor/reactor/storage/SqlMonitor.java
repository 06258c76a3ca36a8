package com.dorvodor.reactor.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Prepares the SQL statements of the storage classes, logging each one at
 * debug level.
 */
public class SqlMonitor {

    private static Log log = LogFactory.getLog(SqlMonitor.class);

    /**
     * Prepares a statement; the caller closes it.
     *
     * @param c The connection.
     * @param sql The SQL text.
     * @return The prepared statement.
     * @throws SQLException if the statement could not be prepared.
     */
    public static PreparedStatement prepareStatement(Connection c, String sql) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("Preparing SQL: " + sql);
        }

        return c.prepareStatement(sql);
    }
}
