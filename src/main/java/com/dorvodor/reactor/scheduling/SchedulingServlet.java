/*
 * Keeps one process-wide thread manager in a static field: init builds it once, under a lock, from
 * the module that SchedulingFactory loads, and destroy stops it and clears the field. GET and POST
 * only report, as plain text, whether a manager is currently held.
 */
package com.dorvodor.reactor.scheduling;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts and stops the scheduling thread manager
 */
public class SchedulingServlet extends HttpServlet {
	/**
	 * Logging
	 */
	private static final Log log = LogFactory.getLog(SchedulingServlet.class);
	
	/**
	 * Handle to the thread manager for the scheduler
	 */
	private static SchedulingThreadManager threadManager = null;
	
	/**
	 * Only init takes this lock, so concurrent init calls create at most one manager between them.
	 */
	private static final Object threadManagerLock = new Object();
	
	/**
	 * Returns the thread manager for stopping and starting the scheduler
	 */
	public static SchedulingThreadManager getThreadManager() {
		return SchedulingServlet.threadManager;
	}
	
	/**
	 * Initialize the servlet.
	 */
	public void init(ServletConfig config) throws ServletException {
		synchronized (SchedulingServlet.threadManagerLock) {
			// A later init finds the existing manager and returns early without replacing it.
			if (SchedulingServlet.threadManager != null) {
				log.info("SchedulingThreadManager has already been started.");
				return;
			}
			
			SchedulingFactory factory = new SchedulingFactory();
			SchedulingServlet.threadManager = factory.createThreadManager();
			log.info("Creating a new scheduling thread manager().....");
			
			// The factory returns null when the configured module could not be loaded.
			if (SchedulingServlet.threadManager == null) throw new ServletException("Couldn't create thread manager");
			SchedulingServlet.threadManager.init();
			// Clearing the field before throwing lets a later init try again and makes doPost
			// report the error.
			if (SchedulingServlet.threadManager.failed()) {
				Exception e = SchedulingServlet.threadManager.getException();
				SchedulingServlet.threadManager = null;
				throw new ServletException(e);
			}
		}
	}
	
	/**
	 * Destroy the servlet
	 */
	public void destroy() {
		// The null check makes a second destroy, or a destroy after a failed init, do nothing.
		if (SchedulingServlet.threadManager != null) {
			SchedulingServlet.threadManager.destroy();
			SchedulingServlet.threadManager = null;
		}
	}
	
	/**
	 * Process a GET request
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// GET is routed to POST so both return the same status text.
		this.doPost(request, response);
	}
	
	/**
	 * Process a POST request to this servlet.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		PrintWriter out = response.getWriter();
		response.setContentType("text/plain");
		
		if (SchedulingServlet.threadManager != null) {
			out.println("SchedulingThreadManager has been started in this servlet.");
		} else {
			out.println("There was an error starting SchedulingThreadManager.");
		}
	}
}
