package com.dorvodor.reactor.services.policyExecution;

import com.dorvodor.reactor.ReactorEvent;

import java.io.Serializable;

/**
 * A JMS message that notifies the policy execution service of an event;
 * every Policy the event triggers is executed.
 */
public class PolicyEventMessage implements Serializable {

    private ReactorEvent event;

    /**
     * Creates a message for the specified event.
     *
     * @param event The triggering ReactorEvent.
     */
    public PolicyEventMessage(ReactorEvent event) {
        this.event = event;
    }

    /**
     * @return The triggering ReactorEvent.
     */
    public ReactorEvent getEvent() {
        return event;
    }
}
