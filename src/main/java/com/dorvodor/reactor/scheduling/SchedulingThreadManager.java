package com.dorvodor.reactor.scheduling;

/**
 * Starts and stops the timer service.
 */
public interface SchedulingThreadManager {
	/**
	 * Initialize and start the service
	 */
	public void init();
	
	/**
	 * Did the service fail to init?
	 */
	public boolean failed();
	
	/**
	 * If the service failed to init, what was the exception?
	 */
	public Exception getException();
	
	/**
	 * Destroy and stop the service
	 */
	public void destroy();
}
