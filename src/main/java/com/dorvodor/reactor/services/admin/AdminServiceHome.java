package com.dorvodor.reactor.services.admin;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * EJB Home Interface for the Admin Service
 * @see {@link AdminServiceBean}
 */
public interface AdminServiceHome extends EJBLocalHome {
    public AdminService create() throws CreateException;
}
