/*
 * Local EJB home interface whose create method returns a ProcessObjectService or fails with
 * CreateException.
 */
package com.dorvodor.reactor.services.processObject;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ProcessObjectServiceHome extends EJBLocalHome {
        public ProcessObjectService create () throws CreateException;

}
