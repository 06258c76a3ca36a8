package com.dorvodor.reactor.scheduling;

/**
 * Represents an implementation of the timer service.
 */
public interface SchedulingModule {
	/**
	 * Create and return a SchedulingThreadManager to start and stop the timer service
	 */
	public SchedulingThreadManager createThreadManager();
	
	/**
	 * Create and return a SchedulingRequestHandler to update and/or cancel timer service jobs
	 */
	public SchedulingRequestHandler createRequestHandler();
}
