package com.dorvodor.reactor.services.authentication;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * EJB Home Interface for the Authentication Service
 * @see {@link AuthenticationServiceBean}
 */
public interface AuthenticationServiceHome extends EJBLocalHome {
    public AuthenticationService create() throws CreateException;
}
