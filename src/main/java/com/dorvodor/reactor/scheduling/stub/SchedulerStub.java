/*
 * Scheduling module whose factory methods each return a new do-nothing thread manager and request
 * handler from the stub package.
 */
package com.dorvodor.reactor.scheduling.stub;

import com.dorvodor.reactor.scheduling.SchedulingModule;
import com.dorvodor.reactor.scheduling.SchedulingRequestHandler;
import com.dorvodor.reactor.scheduling.SchedulingThreadManager;

public class SchedulerStub implements SchedulingModule {

    public SchedulingThreadManager createThreadManager() {
        return new ThreadManager();
    }

    public SchedulingRequestHandler createRequestHandler() {
        return new RequestHandler();
    }

}
