package com.dorvodor.reactor.services.policyExecution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A JMS message that carries several PolicyEventMessages and
 * PolicyExecuteMessages, in the order they were added.
 */
public class CompositePolicyMessage implements Serializable {

    private List messages = new ArrayList();

    /**
     * Adds an event message.
     *
     * @param message The message to add.
     */
    public void add(PolicyEventMessage message) {
        messages.add(message);
    }

    /**
     * Adds an execute message.
     *
     * @param message The message to add.
     */
    public void add(PolicyExecuteMessage message) {
        messages.add(message);
    }

    /**
     * @return An Iterator over the PolicyEventMessages and
     * PolicyExecuteMessages, in the order they were added.
     */
    public Iterator messages() {
        return messages.iterator();
    }
}
