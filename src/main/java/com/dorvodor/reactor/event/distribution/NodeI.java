package com.dorvodor.reactor.event.distribution;

import java.util.Hashtable;

/**
 * A node that distributable events can be sent to.
 */
public interface NodeI {

    /**
     * Retrieve the JNDI name of the node's front desk home.
     */
    public String getJndiName();

    /**
     * Retrieve the environment of the naming context the front desk is found in.
     */
    public Hashtable getJndiProperties();
}
