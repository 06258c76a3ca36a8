/*
 * Gives callers one handleRequest entry point for the authentication service, whether it runs
 * embedded or as an EJB. The constructor reads the deploy type once and picks a backend. With type
 * 2 it shares one in-process bean across all wrappers. With any other type it looks up a shared
 * EJB home through JNDI and creates a per-wrapper EJB from it. handleRequest later branches on the
 * same stored type.
 */
package com.dorvodor.reactor.services.authentication;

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

public class AuthenticationServiceWrapper extends ServiceWrapper {

	/**
	 * Shared by every wrapper in embedded mode and built at most once, under the class lock.
	 */
	private static AuthenticationServiceBean nonEjbService;
	private static AuthenticationServiceHome ejbHome;
	private AuthenticationService ejbService;
	/**
	 * 2 selects the embedded bean; any other value takes the EJB path.
	 */
	private int deployType;

	private Log log = LogFactory.getLog(AuthenticationServiceWrapper.class);

	public AuthenticationServiceWrapper() throws ServiceLookupException {

		// Get the deploy type
		this.deployType = getDeployType();

		// if this service is configured to embedded mode, get an instance of the
		// non-EJB service
		if (this.deployType == 2) {
			synchronized (AuthenticationServiceWrapper.class) {
				if (nonEjbService == null) {
					AuthenticationServiceBean service = new AuthenticationServiceBean();
					service.ejbCreate();
					// Published only after ejbCreate has run, so a thread that takes the lock
					// later never sees an uninitialised bean.
					nonEjbService = service;
				}
			}
			// Returning here skips the EJB setup, so ejbService stays null in embedded mode and
			// handleRequest must not reach it.
			return;
		}

		// Otherwise this service is deployed as EJB

		// get an instance of the EJB Home
		if (ejbHome == null) {

			try {

				InitialContext initialContext = new InitialContext();

				Object ref = initialContext.lookup(getJNDIPrefix() + "local/lsbpm/AuthenticationService");

				ejbHome = (AuthenticationServiceHome) PortableRemoteObject.narrow(ref,
						AuthenticationServiceHome.class);

			} catch (NamingException e) {
				log.error("Error looking up Service", e);
				// ejbHome stays null on failure, so the next wrapper built retries the lookup.
				throw new ServiceLookupException("Error looking up Service: " + e);
			}
		}

		try {
			// The home is shared, but each wrapper gets its own EJB instance from it.
			this.ejbService = ejbHome.create();
		} catch (CreateException e) {
			log.error("Error looking up Service", e);
			throw new ServiceLookupException("Error looking up Service: " + e);
		}
	}

	@Override
	public ServiceResponseObj handleRequest(ServiceRequestObj request) {

		if (this.deployType == 2) {
			return nonEjbService.handleRequest(request);
		}

		return this.ejbService.handleRequest(request);
	}

}
