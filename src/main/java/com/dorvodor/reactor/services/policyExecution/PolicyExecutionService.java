/*
 * Local EJB interface with one operation that maps a service request object to a service response
 * object.
 */
package com.dorvodor.reactor.services.policyExecution;

import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

import javax.ejb.EJBLocalObject;

public interface PolicyExecutionService extends EJBLocalObject
{
	ServiceResponseObj handleRequest(ServiceRequestObj request);
}
