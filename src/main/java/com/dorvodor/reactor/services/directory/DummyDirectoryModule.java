package com.dorvodor.reactor.services.directory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DummyDirectoryModule is a directory module that performs no real directory lookup
 * functionality.  It exists to provide a default implementation of DirectoryModule when the User
 * Directory isn't used.
 */
public class DummyDirectoryModule implements DirectoryModule {

  private static Log log = LogFactory.getLog(DummyDirectoryModule.class);


	/**
	 * Creates a dummy directorymodule object.
	 *
	 */
	public DummyDirectoryModule() {
		if (log.isDebugEnabled()) {
			log.debug("DummyDirectoryModule created");
		}
	}


  /**
   * DirectoryModule Implementation.  Returns the groups associated with a User.
   *
   * @param nwisId the id of the user to look up.
   *
   * @return Returns an empty ArrayList.
   *
   */
  public List getGroupsForUser(String nwisId) throws DirectoryException {
		if (log.isDebugEnabled()) {
			log.debug("Entering getGroupsForUser()");
		}
    return new ArrayList();
  }


  /**
   * DirectoryModule Implementation.  Returns the titles associated with a User.
   *
   * @param nwisId the id of the user to look up.
   *
   * @return Returns an empty ArrayList.
   *
   */
  public List getTitlesForUser(String nwisId) throws DirectoryException {
		if (log.isDebugEnabled()) {
			log.debug("Entering getTitlesForUser()");
		}
    return new ArrayList();
  }


  /**
   * DirectoryModule Implementation, wrid is Group.getID().
   *
   * @param wrid the web role id.
   *
   * @return empty ArrayList of User objects.
   *
   */
  public List getUsersInGroup(String wrid) throws DirectoryException {
		if (log.isDebugEnabled()) {
			log.debug("Entering getUsersInGroup()");
		}
		return new ArrayList();
  }


	/**
	 * DirectoryModule Implementation, prid is Title.getID().
	 *
	 * @param prid the role id.
	 *
	 * @return empty ArrayList of User objects.
	 *
	 */
	public List getUsersWithTitle(String prid) throws DirectoryException {
		if (log.isDebugEnabled()) {
			log.debug("Entering getUsersWithTitle");
		}
		return new ArrayList();
	}



  /**
   * DirectoryModule Implementation.  This is a dummy implementation.
   *
   *
   */
  public void init(String configFilename) throws DirectoryException {
		if (log.isDebugEnabled()) {
			log.debug("Entering init()");
		}
  }


  /**
   * DirectoryModule Implementation.  Retrieves the email address for a user.
   *
   * @param nwisId the id of the user to look up.
   *
   * @return An empty string.
   *
   */
  public String lookupEmail(String nwisId) throws DirectoryException {
		if (log.isDebugEnabled()) {
			log.debug("lookupEmail");
		}
    return "";
  }


  /**
   * DirectoryModule Implementation.  Retrieves the information for a User.
   *
   * @param nwisLogin the login of the user to look up.
   *
   * @return User object whose username and password are both set to the login, sans list of
	 * titles and groups.
	 *
   */
  public User lookupUser(String nwisLogin) throws DirectoryException {
		if (log.isDebugEnabled()) {
			log.debug("Entering lookupUser()");
		}
		User usr = new User();
		usr.setUsername(nwisLogin);
		usr.setPassword(nwisLogin);
    return usr;
  }
}
