package com.dorvodor.reactor.services.directory;

import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

import javax.ejb.EJBLocalObject;

/**
<p>
Local interface of the Directory Service, which looks up users, titles and groups.
</p>
 */
public interface DirectoryService extends EJBLocalObject {

	/**
	 * Handles a request object for the Directory Service and returns a
	 * ServiceResponseObj to indicate the success.
	 */
	public ServiceResponseObj handleRequest(ServiceRequestObj aRequest);
}
