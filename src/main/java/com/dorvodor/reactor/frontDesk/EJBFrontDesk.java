package com.dorvodor.reactor.frontDesk;

import com.dorvodor.reactor.requests.ReactorRequest;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the front desk, which handles requests sent from other nodes.
 */
public interface EJBFrontDesk extends EJBObject {

    /**
     * Handles a request and returns the service's response.
     */
    public Object handleRequest(ReactorRequest request) throws RemoteException;
}
