package com.dorvodor.reactor;

import com.dorvodor.reactor.client.NavigatorProxy;
import com.dorvodor.reactor.processMediation.Policy;

/**
 * A Policy action written in Java.  A Policy whose source code type is 1
 * names such a class (public, with a no-argument constructor); before
 * {@link Runnable#run()} is called the executor sets the triggering event,
 * the Policy and a navigator.
 */
public interface PolicyAction extends Runnable {

    /**
     * Set the event that triggered the Policy.
     *
     * @param event The triggering ReactorEvent.  Can be null.
     */
    void setTriggeringEvent(ReactorEvent event);

    /**
     * Set the Policy being executed.
     *
     * @param policy The Policy.
     */
    void setPolicy(Policy policy);

    /**
     * Set the navigator to the process objects.
     *
     * @param navigator The navigator; null if it could not be created.
     */
    void setNavigator(NavigatorProxy navigator);
}
