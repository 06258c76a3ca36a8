package com.dorvodor.reactor;

import com.dorvodor.reactor.processMediation.Policy;
import com.dorvodor.util.Navigator;

/**
 * The old form of a Policy action written in Java; new actions implement
 * {@link PolicyAction}.  A Policy whose source code type is 1 may name a
 * subclass (public, with a no-argument constructor) whose {@link #run()} is
 * the action; before it runs the executor sets the triggering event, the
 * Policy and a Navigator.  This class's own action does nothing.
 */
public class PolicyScript implements Runnable {

    /**
     * The event that triggered the Policy.
     */
    protected ReactorEvent event;

    /**
     * The Policy being executed.
     */
    protected Policy policy;

    /**
     * The navigator to the process objects.
     */
    protected Navigator navigator;

    /**
     * Set the event that triggered the Policy.
     *
     * @param event The triggering ReactorEvent.  Can be null.
     */
    public void setTriggeringEvent(ReactorEvent event) {
        this.event = event;
    }

    /**
     * Set the Policy being executed.
     *
     * @param policy The Policy.
     */
    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    /**
     * Set the navigator to the process objects.
     *
     * @param navigator The Navigator; null if it could not be created.
     */
    public void setNavigator(Navigator navigator) {
        this.navigator = navigator;
    }

    /**
     * The action of the Policy: does nothing.
     */
    public void run() {
    }
}
