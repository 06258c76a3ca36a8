/*
 * Local EJB home whose create() gives callers a ProcessCommandService, or throws CreateException.
 */
package com.dorvodor.reactor.services.processCommand;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ProcessCommandServiceHome extends EJBLocalHome {

   public ProcessCommandService create() throws CreateException;

}
