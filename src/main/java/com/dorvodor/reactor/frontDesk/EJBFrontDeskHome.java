package com.dorvodor.reactor.frontDesk;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Remote home interface of the front desk.
 */
public interface EJBFrontDeskHome extends EJBHome {

    public EJBFrontDesk create() throws CreateException, RemoteException;
}
