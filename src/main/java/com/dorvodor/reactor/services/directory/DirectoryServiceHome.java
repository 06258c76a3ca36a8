package com.dorvodor.reactor.services.directory;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * <b>DirectoryServiceHome</b> is the home interface for the Directory Service.
 */
public interface DirectoryServiceHome extends EJBLocalHome {

  /**
	 * This method creates a directory service.
	 *
	 * @return A reference to the directory service.
	 *
	 * @throws javax.ejb.CreateException
	 */
	public DirectoryService create() throws CreateException;
}
