package com.dorvodor.reactor.services.timer;

import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

import javax.ejb.EJBLocalObject;

/**
 * EJB Local Interface for the Timer Service
 * @see {@link TimerServiceBean}
 */
public interface TimerService extends EJBLocalObject {
    public ServiceResponseObj handleRequest(ServiceRequestObj requestObj);
}
