package com.dorvodor.reactor.scheduling.basic;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.ReactorProperties;
import com.dorvodor.reactor.processMediation.TimerSpec;
import com.dorvodor.reactor.processMediation.xml.TimerSpecBuilder;
import com.dorvodor.reactor.processMediation.xml.TimerSpecConstructionException;
import com.dorvodor.reactor.processMediation.xml.TimerSpecOutputter;
import com.dorvodor.reactor.storage.SqlMonitor;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores timers to be executed in a database.  This class uses the
 * runtime datasource specified in ProcessObjectService.properties, and will
 * perform normal database calls to get and set timer events.
 */
public class DatabaseSchedulerStorage implements SchedulerStorage, Serializable {
	/**
	 * Logging
	 */
	private static Log log = LogFactory.getLog(DatabaseSchedulerStorage.class);
	
	/**
	 * SQL FOR an optimized get-next-timer query.
	 */
	protected static final String WITH_LIMIT = "SELECT timer, spec, due FROM ScheduledTimer ORDER BY due ASC LIMIT 1";
	
	/**
	 * SQL for a generic get-next-timer query that cannot optimize the query based on
	 * the LIMIT clause.
	 */
	protected static final String WITHOUT_LIMIT = "SELECT timer, spec, due FROM ScheduledTimer ORDER BY due ASC";
	
	/**
	 * Array of SQL statements for getting the next timer.  The first query uses the
	 * LIMIT clause to optimize the query (only show the first row
	 * in the list of rows ordered by due ASC).  The second query is a default query
	 * that will work without the LIMIT clause.
	 */
	protected static final String[] QUERIES = new String[] {
		WITH_LIMIT,
		WITHOUT_LIMIT
	};
	
	/**
	 * Indicates that the timer query should use the LIMIT clause.
	 */
	protected static final int LIMIT = 0;
	
	/**
	 * Indicates that the timer query should NOT use the LIMIT clause.
	 */
	protected static final int NO_LIMIT = 1;
	
	/**
	 * Index into the QUERIES array at which the first query will be sent
	 */
	protected static int nextTimerQuery = LIMIT;
	
	/**
	 * The name provided by the container to look up the datasource
	 */
	protected String dsName = null;
	
	/**
	 * The datasource used to get connections for this object
	 */
	protected DataSource ds = null;
	
	/**
	 * Used to transform a java object representation of a timer spec
	 *   into a string or blob for persisting
	 */
	protected TimerSpecOutputter timerSpecOutputter = new TimerSpecOutputter();
	
	/**
	 * Used to transform a persisted string or blob back into a java
	 *   representation of a timer spec.
	 */
	protected TimerSpecBuilder timerSpecBuilder = new TimerSpecBuilder();
	
	/**
	 * Add a timer event to the database
	 */
	public synchronized void add(ScheduledEvent event) throws SchedulerException {
		if (log.isDebugEnabled()) {
			log.debug("Adding job " + (event == null ? "null event" : event.getId()));
		}
		
		Connection c = getConnection();
		PreparedStatement ps = null;
		String sql = "INSERT INTO ScheduledTimer (timer, spec, due) VALUES (?, ?, ?)";
		
		try {
			ps = SqlMonitor.prepareStatement(c, sql);
			int n = 1;
			ps.setString(n++, event.getId());
			ps.setString(n++, serializeTimerSpec(event.getTimerSpec()));
			ps.setLong(n++, event.getTime());
			
			// Need to insert one row
			int rows = ps.executeUpdate();
			if (rows == 0) throw new SchedulerException("Scheduled event " + event.getId() + " not added to database");
		
			// Commit if autcomit is turned off
			if (!c.getAutoCommit()) c.commit();
		} catch (SQLException e) {
			throw new SchedulerException("Error adding timer event " + event.getId() + " to database", e);
		} finally {
			close(c, ps, null);
		}
	}
	
	/**
	 * Get the next timer event due for execution in the database.
	 */
	public synchronized ScheduledEvent next() throws SchedulerException {
		ScheduledEvent event = null;
		Connection c = getConnection();
		
		// Try both queries in order to find the next timer object
		try {
			event = next(c, QUERIES[nextTimerQuery]);
		} catch (SQLException e) {
			if (nextTimerQuery != LIMIT) {
				String msg = Localizer.localize("LsBpmErrors", "error.dbQueryFail.txt");
				log.error(msg, e);
				throw new SchedulerException(msg, e);
			}
			
			if (log.isDebugEnabled()) {
				log.debug("timer query with LIMIT clause failed.  Querying without LIMIT clause...", e);
			}
			
			try {
				event = next(c, QUERIES[NO_LIMIT]);
				nextTimerQuery = NO_LIMIT;
			} catch (SQLException f) {
				String msg = Localizer.localize("LsBpmErrors", "error.timerQueryFail.txt");
				log.error(msg, f);
				throw new SchedulerException(msg, f);
			}
		} finally {
			close(c, null, null);
		}
		
		if (log.isDebugEnabled() && event != null) {
			log.debug("Next job: " + event.getId());
		}
		
		return event;
	}
	
	/**
	 * Perform query for the next timer event using the given query statement
	 */
	protected synchronized ScheduledEvent next(Connection c, String sql) throws SQLException, SchedulerException {
		ScheduledEvent event = null;
		PreparedStatement ps = null;
		ResultSet result = null;
		
		try {
			ps = SqlMonitor.prepareStatement(c, sql);
			result = ps.executeQuery();
			
			if (!result.next()) {
				if (log.isDebugEnabled()) {
					log.debug("No next job");
				}
				return null;
			}
			
			event = createScheduledEvent(result);
		} finally {
			close(null, ps, result);
		}
		
		return event;
	}
	
	/**
	 * Remove the specified event from the database
	 */
	public synchronized void remove(String id) throws SchedulerException {
		if (log.isDebugEnabled()) {
			log.debug("Removing job " + (id == null ? "null id" : id));
		}
		
		Connection c = getConnection();
		PreparedStatement ps = null;
		String sql = "DELETE FROM ScheduledTimer WHERE timer = ?";
		
		try {
			ps = SqlMonitor.prepareStatement(c, sql);
			ps.setString(1, id);
			int rows = ps.executeUpdate();
			
			if (rows == 0 && log.isDebugEnabled()) {
				log.debug("No jobs found to be removed with timer = " + (id == null ? "null id" : id));
			}
			
			if (rows > 1) throw new SchedulerException("Deleted " + rows + " scheduled timer events instead of 1");
			
			// Commit if autocommit is off
			if (!c.getAutoCommit()) c.commit();
		} catch (SQLException e) {
			throw new SchedulerException("Error deleting timer event " + id + "from database", e);
		} finally {
			close(c, ps, null);
		}
	}
	
	/**
	 * Turn a java TimerSpec object into its persistent representation
	 */
	protected String serializeTimerSpec(TimerSpec spec) throws SchedulerException {
		if (spec == null) return "";
		
		return this.timerSpecOutputter.outputString(spec);
	}
	
	/**
	 * Return a ScheduledEvent object from a ResultSet returned by
	 * querying this class
	 */
	protected ScheduledEvent createScheduledEvent(ResultSet result) throws SchedulerException {
		ScheduledEvent event = null;
		
		try {
			String timer = result.getString("timer");
			String spec = result.getString("spec");
			long due = result.getLong("due");
			
			event = new ScheduledEvent(timer, due, timerSpecBuilder.build(spec));
			if (log.isDebugEnabled()) {
				log.debug("Built event with spec: " + event.getTimerSpec());
			}
		} catch (SQLException e) {
			throw new SchedulerException("Error getting scheduled event from database: " + e.getMessage(), e);
		} catch (TimerSpecConstructionException e) {
			throw new SchedulerException("Error getting timer spec from database: " + e.getMessage(), e);
		}
		
		return event;
	}
	
	/**
	 * Retrieve an open database connection from the container data source
	 */
	protected Connection getConnection() throws SchedulerException {
		Connection c = null;

    	if (this.ds == null) {
    		Properties p = ReactorProperties.getProperties("ProcessObjectService.properties");
    		if (p == null || p.size() <= 0) System.err.println("ProcessObjectService.properties was not found or malformatted.");

    		this.dsName = p.getProperty("ds.name");
    		if (this.dsName == null || this.dsName.length() <= 0) {
    			String msg = Localizer.localizeWithParams("LsBpmErrors", "error.propertyConfig.fmt", "ds.name",
    				"ProcessObjectService.properties");
    			log.error(msg);
    			throw new SchedulerException(msg);
    		}
    		
    		Context ctx = null;
    		try {
    			ctx = new InitialContext();
    		} catch (NamingException e) {
    			String msg = Localizer.localizeWithParams("LsBpmErrors", "error.initialContext.fmt", e.getMessage());
    			log.error(msg, e);
    			throw new SchedulerException(msg + ": " + e.getMessage());
    		}
    		
    		// Try the plain name first, then the java:comp/env/jdbc/ name
    		try {
    			this.ds = (DataSource) ctx.lookup(this.dsName);
    		} catch (NamingException e) {
    			try {
    				this.ds = (DataSource) ctx.lookup("java:comp/env/jdbc/" + this.dsName);
    			} catch (NamingException ex) {
    				String msg = Localizer.localizeWithParams("LsBpmErrors", "error.dataSourceLookup.fmt", this.dsName);
    				log.error(msg, e);
    				throw new SchedulerException(msg + ": " + e.getMessage());
    			}
    		}
    	}

    	try {
    		c = this.ds.getConnection();
    	} catch (SQLException e) {
    		String msg = Localizer.localizeWithParams("LsBpmErrors", "error.dbConnect.fmt", this.dsName);
    		log.error(msg, e);
    		throw new SchedulerException(msg + ": " + e.getMessage());
    	}
    	
    	return c;
	}
	
	/**
	 * Closes the given database objects.  Any of the passed objects are allowed to be null.
	 * A SchedulerException will be thrown if any of the given objects cannot be closed.
	 */
	protected void close(Connection c, PreparedStatement ps, ResultSet rs) throws SchedulerException {
		StringBuffer err = null;
		
		if (rs != null)
			try {
				rs.close();
			} catch (SQLException e) {
				if (err == null) err = new StringBuffer();
				else err.append("\n");
				err.append("Error closing ResultSet: " + e.getMessage());
			}
		
		if (ps != null)
			try {
				ps.close();
			} catch (SQLException e) {
				if (err == null) err = new StringBuffer();
				else err.append("\n");
				err.append("Error closing PreparedStatement: " + e.getMessage());
			}
		
		if (c != null)
			try {
				c.close();
			} catch (SQLException e) {
				if (err == null) err = new StringBuffer();
				else err.append("\n");
				err.append("Error closing connection: " + e.getMessage());
			}
		
		if (err != null) {
			log.error(err.toString());
			throw new SchedulerException(err.toString());
		}
	}
}
