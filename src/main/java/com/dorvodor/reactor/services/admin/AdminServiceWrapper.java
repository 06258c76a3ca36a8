/*
 * Sends admin requests either to one in-process AdminServiceBean shared by all wrappers or to an
 * EJB object the container creates, chosen by the deploy type read at construction. The
 * constructor throws ServiceLookupException on a naming or create failure, which ServiceRequestObj
 * turns into an UnavailableServiceWrapper; handleRequest then delegates to the matching backend.
 */
package com.dorvodor.reactor.services.admin;

import com.dorvodor.reactor.services.ServiceLookupException;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;
import com.dorvodor.reactor.services.ServiceWrapper;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminServiceWrapper extends ServiceWrapper {
    /**
     * Shared by every wrapper in deploy type 2; built once under the class lock.
     */
    private static AdminServiceBean nonEjbService;
    /**
     * Looked up on first use and reused by later wrappers.
     */
    private static AdminServiceHome ejbHome;
    
    private AdminService ejbService;
    private int deployType;
    private Log log = LogFactory.getLog(AdminServiceWrapper.class);    
    
    public AdminServiceWrapper() throws ServiceLookupException {
        // Kept so handleRequest uses the same backend this constructor prepared.
        deployType = getDeployType();
        // deploy type 2 runs the bean directly instead of through EJB
        if (deployType == 2) {
            synchronized (AdminServiceWrapper.class) {
                if (nonEjbService == null) {
                    AdminServiceBean service = new AdminServiceBean();
                    // The bean is initialized before it is published to the static field.
                    service.ejbCreate();
                    nonEjbService = service;
                }
            }
        } else {
            if (ejbHome == null) {
                try {
                    InitialContext initial = new InitialContext();
                    Object objRef = initial.lookup(this.getJNDIPrefix() + "local/lsbpm/AdminService");
                    ejbHome = (AdminServiceHome)PortableRemoteObject.narrow(objRef, AdminServiceHome.class);
                } catch (NamingException e) {
                    log.error("Error looking up Service", e);
                    throw new ServiceLookupException("Error looking up Service: "+e);
                }
            }
            try {
                // Each wrapper gets its own EJB object, though all share the cached home.
                ejbService = ejbHome.create();
            } catch (CreateException e) {
                log.error("Error looking up Service", e);
                throw new ServiceLookupException("Error looking up Service: "+e);
            }
        }
    }
    
    public ServiceResponseObj handleRequest(ServiceRequestObj requestObj) {
        if (deployType == 2) {
            return nonEjbService.handleRequest(requestObj);
        } else {
            return ejbService.handleRequest(requestObj);
        }
    }
}
