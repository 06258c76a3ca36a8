package com.dorvodor.util;

import com.dorvodor.reactor.client.NavigatorProxy;
import com.dorvodor.reactor.processMediation.Policy;

/**
 * The old navigator, given to {@link com.dorvodor.reactor.PolicyScript}
 * actions and registered as "navigator" in script Policies.  It works like
 * {@link NavigatorProxy}.
 */
public class Navigator extends NavigatorProxy {

    /**
     * Creates a navigator for the specified Policy.
     *
     * @param policy The Policy being executed.
     * @param authToken The token the services are called with.
     * @throws ObjectDereferencingException if the Policy or the token is null.
     */
    public Navigator(Policy policy, String authToken) throws ObjectDereferencingException {
        super(policy, authToken);
    }
}
