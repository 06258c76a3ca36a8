package com.dorvodor.reactor.services.authentication;

import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

import javax.ejb.EJBLocalObject;

/**
 * EJB Local Interface for the Authentication Service
 * @see {@link AuthenticationServiceBean}
 */
public interface AuthenticationService extends EJBLocalObject {
    public ServiceResponseObj handleRequest(ServiceRequestObj requestObj);
}
