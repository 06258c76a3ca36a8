/*
 * Local EJB 2.x component interface: in-process callers hand it a request object and get back a
 * response object.
 */
package com.dorvodor.reactor.services.processCommand;

import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

import javax.ejb.EJBLocalObject;

public interface ProcessCommandService extends EJBLocalObject {

   public ServiceResponseObj handleRequest(ServiceRequestObj requestObj);

}
