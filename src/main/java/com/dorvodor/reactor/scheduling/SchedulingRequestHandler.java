package com.dorvodor.reactor.scheduling;

import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

/**
 * Handles requests to create and cancel timer objects
 */
public interface SchedulingRequestHandler {
	/**
	 * Initialize the handler.
	 */
	public void init(String configFilename) throws SchedulingRequestException;
	
	/**
	 * Destroy the handler
	 */
	public void dispose();
	
	/**
	 * The timer service should start
	 */
	public ServiceResponseObj start(ServiceRequestObj req);
	
	/**
	 * The timer service should pause
	 */
	public ServiceResponseObj pause(ServiceRequestObj req);
	
	/**
	 * The timer service should resume
	 */
	public ServiceResponseObj resume(ServiceRequestObj req);
	
	/**
	 * Ask me if I've started yet.
	 */
	public ServiceResponseObj isStarted(ServiceRequestObj req);
	
	/**
	 * Create a timer
	 */
	public ServiceResponseObj addTimer(ServiceRequestObj req);
	
	/**
	 * Cancel a timer
	 */
	public ServiceResponseObj removeTimer(ServiceRequestObj req);
	
	/**
	 * Cancel all the jobs that the service knows about
	 */
	public ServiceResponseObj removeAllTimers(ServiceRequestObj req);
	
	/**
	 * Pause a single job
	 */
	public ServiceResponseObj pauseTimer(ServiceRequestObj req);
	
	/**
	 * Resume a paused timer
	 */
	public ServiceResponseObj resumeTimer(ServiceRequestObj req);
	
	/**
	 * Add or update a calendar
	 */
	public ServiceResponseObj addCalendar(ServiceRequestObj req);
	
	/**
	 * Remove a calendar
	 */
	public ServiceResponseObj removeCalendar(ServiceRequestObj req);
	
	/**
	 * Get a calendar
	 */
	public ServiceResponseObj getCalendar(ServiceRequestObj req);
	
	/**
	 * Ping the service
	 */
	public ServiceResponseObj ping(ServiceRequestObj req);
}
