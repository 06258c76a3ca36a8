package com.dorvodor.reactor.scheduling.quartz;

import com.dorvodor.reactor.scheduling.SchedulingModule;
import com.dorvodor.reactor.scheduling.SchedulingRequestHandler;
import com.dorvodor.reactor.scheduling.SchedulingThreadManager;

/**
 * Implementation of the timer service on a Quartz scheduler, with
 * cron expressions, calendars and per-timer pause and resume.
 */
public class QuartzSchedulingModule implements SchedulingModule {
	public SchedulingThreadManager createThreadManager() {
		return new ThreadManager();
	}

	public SchedulingRequestHandler createRequestHandler() {
		return new RequestHandler();
	}
}
