/*
 * Gives callers one handleRequest entry to the Timer Service in either deployment. With deploy
 * type 2 every wrapper shares one in-process TimerServiceBean, created under a class lock.
 * Otherwise the local EJB home is looked up, cached in a static field, and used to create a bean
 * for each wrapper. handleRequest forwards to whichever target the constructor prepared.
 */
package com.dorvodor.reactor.services.timer;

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
 * Wrapper of the Timer Service.
 */
public class TimerServiceWrapper extends ServiceWrapper {
    /**
     * Shared by all wrappers in deploy type 2; assigned only after ejbCreate returns.
     */
    private static TimerServiceBean nonEjbService;
    private static TimerServiceHome ejbHome;

    private TimerService ejbService;
    private int deployType;
    private Log log = LogFactory.getLog(TimerServiceWrapper.class);

    public TimerServiceWrapper() throws ServiceLookupException {
        deployType = getDeployType();
        // deploy type 2 runs the bean directly instead of through EJB
        if (deployType == 2) {
            // The class lock keeps concurrent first constructions from creating and initializing
            // more than one bean.
            synchronized (TimerServiceWrapper.class) {
                if (nonEjbService == null) {
                    TimerServiceBean service = new TimerServiceBean();
                    service.ejbCreate();
                    nonEjbService = service;
                }
            }
        } else {
            if (ejbHome == null) {
                try {
                    InitialContext initial = new InitialContext();
                    // The name is the wrapper's JNDI prefix followed by
                    // "local/lsbpm/TimerService".
                    Object objRef = initial.lookup(this.getJNDIPrefix() + "local/lsbpm/TimerService");
                    ejbHome = (TimerServiceHome)PortableRemoteObject.narrow(objRef, TimerServiceHome.class);
                } catch (NamingException e) {
                    log.error("Error looking up Service", e);
                    throw new ServiceLookupException("Error looking up Service: "+e);
                }
            }
            try {
                // Each wrapper gets its own local EJB object from the shared home.
                ejbService = ejbHome.create();
            } catch (CreateException e) {
                log.error("Error looking up Service", e);
                throw new ServiceLookupException("Error looking up Service: "+e);
            }
        }
    }

    public ServiceResponseObj handleRequest(ServiceRequestObj requestObj) {
        // deployType is fixed by the constructor, so this branch reads the same field that the
        // constructor filled.
        if (deployType == 2) {
            return nonEjbService.handleRequest(requestObj);
        } else {
            return ejbService.handleRequest(requestObj);
        }
    }
}
