package com.dorvodor.reactor.services.admin;

import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

import javax.ejb.EJBLocalObject;

/**
 * EJB Local Interface for the Admin Service
 * @see {@link AdminServiceBean}
 */
public interface AdminService extends EJBLocalObject {
    public ServiceResponseObj handleRequest(ServiceRequestObj requestObj);
}
