/*
 * Local EJB home through which the container creates the policy execution service.
 */
package com.dorvodor.reactor.services.policyExecution;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface PolicyExecutionServiceHome extends EJBLocalHome {
    PolicyExecutionService create() throws CreateException;
}
