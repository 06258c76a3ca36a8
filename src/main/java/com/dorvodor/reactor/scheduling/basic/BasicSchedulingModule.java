/*
 * Supplies the basic scheduling implementation: each factory call builds a new ThreadManager or
 * RequestHandler, so repeated calls never share one instance.
 */
package com.dorvodor.reactor.scheduling.basic;

import com.dorvodor.reactor.scheduling.SchedulingModule;
import com.dorvodor.reactor.scheduling.SchedulingRequestHandler;
import com.dorvodor.reactor.scheduling.SchedulingThreadManager;

/**
 * Basic implementation of the timer service.
 */
public class BasicSchedulingModule implements SchedulingModule {
	public SchedulingThreadManager createThreadManager() {
		return new ThreadManager();
	}
	
	public SchedulingRequestHandler createRequestHandler() {
		return new RequestHandler();
	}
}
