/*
 * Forwards service requests either to an in-process bean or to an EJB found through JNDI,
 * depending on the deploy type read in the constructor. For deploy type 2, one static bean is
 * created once under a class lock and shared by every wrapper. Otherwise the home interface is
 * looked up once into a static field, and each wrapper creates its own EJB from it.
 */
package com.dorvodor.reactor.services.policyExecution;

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
 * Wrapper class for service calls.
 *
 */
public class PolicyExecutionServiceWrapper extends ServiceWrapper {
    /**
     * Assigned only after ejbCreate returns, so the shared bean is set up before it is published.
     */
    private static PolicyExecutionServiceBean nonEjbService;

    private static PolicyExecutionServiceHome ejbHome;

    /**
     * Stays null in deploy type 2, because the constructor returns before the EJB is created.
     */
    private PolicyExecutionService ejbService;

    private int deployType;

    private Log log = LogFactory.getLog(PolicyExecutionServiceWrapper.class);

    /**
     * Creates a new PolicyExecutionServiceWrapper object.
     *
     * @throws ServiceLookupException for a bean creation exceptions
     */
    public PolicyExecutionServiceWrapper() throws ServiceLookupException {
        // determine whether to use a local bean instance or look up the EJB
        deployType = getDeployType();

        if (deployType == 2) {
            synchronized (PolicyExecutionServiceWrapper.class) {
                if (nonEjbService == null) {
                    PolicyExecutionServiceBean service = new PolicyExecutionServiceBean();
                    service.ejbCreate();
                    nonEjbService = service;
                }
            }

            // Returning here skips the JNDI lookup that in-process mode does not need.
            return;
        }

        // The looked-up home is kept in a static field and reused by later wrappers.
        if (ejbHome == null) {
            try {
                InitialContext initialContext = new InitialContext();
                Object ref = initialContext.lookup(this.getJNDIPrefix() + "local/lsbpm/PolicyExecutionService");
                ejbHome = (PolicyExecutionServiceHome) PortableRemoteObject.narrow(ref,
                        PolicyExecutionServiceHome.class);
            } catch (NamingException e) {
                log.error("Error looking up Service", e);
                throw new ServiceLookupException("Error looking up Service: " + e);
            }
        }

        try {
            // Each wrapper gets its own EJB instance from the shared home.
            ejbService = ejbHome.create();
        } catch (CreateException e) {
            log.error("Error looking up Service", e);
            throw new ServiceLookupException("Error looking up Service: " + e);
        }
    }

    /** {@inheritDoc} */
    public ServiceResponseObj handleRequest(ServiceRequestObj request) {
        // Uses the deployType fixed by the constructor, so the target matches whichever service
        // was set up.
        if (deployType == 2) {
            return nonEjbService.handleRequest(request);
        } else {
            return ejbService.handleRequest(request);
        }
    }
}
