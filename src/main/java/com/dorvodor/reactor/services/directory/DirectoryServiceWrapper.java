/*
 * Routes directory requests either to one in-process DirectoryServiceBean or to a local EJB
 * created from a home looked up through JNDI, choosing by the deploy type read in the constructor.
 * The bean and the home are static, so all wrappers share them, while each wrapper in EJB mode
 * creates its own service from the home. handleRequest picks the target with the deploy type
 * stored at construction.
 */
package com.dorvodor.reactor.services.directory;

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

/**
 * Wrapper of the Directory Service.
 */
public class DirectoryServiceWrapper extends ServiceWrapper {
    /**
     * Created once, under the class lock, and shared by every wrapper in deploy type 2.
     */
    private static DirectoryServiceBean nonEjbService;
    /**
     * Looked up only while null, then reused by later wrappers.
     */
    private static DirectoryServiceHome ejbHome;

    private DirectoryService ejbService;
    private int deployType;
    private Log log = LogFactory.getLog(DirectoryServiceWrapper.class);

    public DirectoryServiceWrapper() throws ServiceLookupException {
        deployType = getDeployType();
        // deploy type 2 runs the bean directly instead of through EJB
        if (deployType == 2) {
            synchronized (DirectoryServiceWrapper.class) {
                if (nonEjbService == null) {
                    DirectoryServiceBean service = new DirectoryServiceBean();
                    // The bean is stored in the static field only after ejbCreate returns, so no
                    // wrapper gets a bean that has not been set up.
                    service.ejbCreate();
                    nonEjbService = service;
                }
            }
        } else {
            if (ejbHome == null) {
                try {
                    InitialContext initial = new InitialContext();
                    Object objRef = initial.lookup(this.getJNDIPrefix() + "local/lsbpm/DirectoryService");
                    ejbHome = (DirectoryServiceHome)PortableRemoteObject.narrow(objRef, DirectoryServiceHome.class);
                } catch (NamingException e) {
                    log.error("Error looking up Service", e);
                    // A naming failure is logged and rethrown as ServiceLookupException, so the
                    // wrapper is never built without a service.
                    throw new ServiceLookupException("Error looking up Service: "+e);
                }
            }
            try {
                // A new service is created for each wrapper, even when the home is already cached.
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
