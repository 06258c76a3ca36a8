/*
 * Thread manager that never starts threads: it reports no failure, has no exception to give, and
 * init and destroy do nothing.
 */
package com.dorvodor.reactor.scheduling.stub;

import com.dorvodor.reactor.scheduling.SchedulingThreadManager;

public class ThreadManager implements SchedulingThreadManager {

    public void init () {
    }

    public boolean failed() {
        return false;
    }

    public Exception getException() {
        return null;
    }

    public void destroy() {
    }

}
