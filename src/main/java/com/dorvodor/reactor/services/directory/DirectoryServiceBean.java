package com.dorvodor.reactor.services.directory;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.services.OgsServiceBean;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirectoryServiceBean
extends OgsServiceBean
{
	private Log log;
	protected DirectoryModule module;
	protected String initFailed;


	public DirectoryServiceBean() {
		log = LogFactory.getLog(DirectoryServiceBean.class);
	}


	public String getName() {
		return "DirectoryService";
	}


	/**
	 * ejbCreate() is called upon the creation of a DirectoryService. It inspects the
	 * DirectoryService.properties file for what DirectoryModule to use, verifies that it
	 * exists, implements the proper interface and then instantiates it. It also passes the
	 * file name configured under directory.config to the init method of the module.
	 * If any step fails, the reason is kept in initFailed and logged.
	 */
	public void ejbCreate() {

		// Load up this services configuration file
		loadConfig();

		// Load up the directory module.  This is specified in the properties file.
		String moduleClassname = getConfig("moduleClass");

		if (moduleClassname == null) {

			// COULDN'T FIND MODULE CLASS REFERENCE IN PROPERTIES FILE
			initFailed = Localizer.localizeWithParams("LsBpmErrors", "error.propertyConfig.fmt", "'moduleClass'", "DirectoryService.properties");
			log.error(initFailed);
			return;

		}


		// Verify the class is accessible, and instantiate it
		Class      moduleClass = null;
		Object     o           = null;

		try {
			moduleClass = Class.forName(moduleClassname);
		}
		catch (ClassNotFoundException e) {

			// COULDN'T FIND MODULE CLASS
			initFailed = Localizer.localizeWithParams("LsBpmErrors", "error.directoryModuleclassNotFound.fmt", moduleClassname);
			log.error(initFailed);
			return;

		}

		try {
			o = moduleClass.newInstance();
		}
		catch (Exception e) {

			// COULDN'T INSTANTIATE MODULE CLASS
			initFailed = Localizer.localizeWithParams("LsBpmErrors", "error.directoryModuleInstantiate.fmt", moduleClassname, e);
			log.error(initFailed);
			return;

		}
		if (o == null) {

			// COULDN'T INSTANTIATE MODULE CLASS
			initFailed = Localizer.localizeWithParams("LsBpmErrors", "error.directoryModuleInstantiate.fmt", moduleClassname);
			log.error(initFailed);
			return;

		}
		if ((o instanceof DirectoryModule) == false) {

			// MODULE CLASS DOES NOT IMPLEMENT INTERFACE
			initFailed = Localizer.localizeWithParams("LsBpmErrors", "error.directoryModuleInterfaceMismatch.fmt", moduleClassname);
			log.error(initFailed);
			return;

		}
		// Success!! Set the reference
		module = (DirectoryModule) o;

		// Load the directory propreties
		// These are directory System dependent, and module specific
		String configFilename = getConfig("directory.config");

		if (configFilename == null) {
			// COULD NOT LOCATE PROPERTY NAME IN DirectoryService.properties
			initFailed = Localizer.localizeWithParams("LsBpmErrors", "error.propertyConfig.fmt", "directory.config", "DirectoryService.properties");
			log.error(initFailed);
			return;
		}


		// Initialize the module with its configuration properties
		try {
			module.init(configFilename);
		}
		catch (DirectoryException e) {

			initFailed = Localizer.localize("LsBpmErrors", "error.directoryServiceFail.txt");
			log.error(initFailed, e);
			return;

		}

	}


	/**
	 * Handles a request object for the Directory Service and returns a
	 * ServiceResponseObj to indicate the success.
	 */
	public ServiceResponseObj handleRequest(ServiceRequestObj aRequest) {

		// Check if the directory service is initialized properly
		// It may have failed during ejbCreate()
		if (initFailed != null) {

			// PASS THIS PROBLEM BACK TO CALLER
			ServiceResponseObj response = new ServiceResponseObj(502, initFailed);
			setEJBRollback(response);
			return response;

		}



		// check if request has a null action or userID
		String requestType = aRequest.getType();
		if (requestType == null) {
			// REQUEST HAS NULL ACTION
			ServiceResponseObj response = new ServiceResponseObj(405, "request type was null");
			setEJBRollback(response);
			return response;
		}
		if (aRequest.getUserID() == null) {
			// REQUEST HAS NULL USER ID
			ServiceResponseObj response = new ServiceResponseObj(400, "userID was null");
			setEJBRollback(response);
			return response;
		}



		ServiceResponseObj response;

		// Define a try/catch block to handle any exceptions that dont directly relate
		// to the operation of the service.
		try {
			if (requestType.equals("directory_lookup_titles")) {
				response = lookupTitles(aRequest);
			}
			else if (requestType.equals("directory_lookup_groups")) {
				response = lookupGroups(aRequest);
			}
			else if (requestType.equals("directory_lookup_email")) {
				response = lookupEmail(aRequest);
			}
			else if (requestType.equals("directory_users_in_group")) {
				response = lookupUsersInGroup(aRequest);
			}
			else if (requestType.equals("directory_users_with_title")) {
				response = lookupUsersWithTitle(aRequest);
			}
			else if (requestType.equals("directory_get_user")) {
				response = lookupUser(aRequest);
			}
			else if (requestType.equals("directory_ping")) {
				response = ping(aRequest);
			}
			else {
				response = new ServiceResponseObj(400, "Received unrecognized request_type '" + requestType + "'");
			}
		}
		catch (Exception e) {
			response = new ServiceResponseObj(500, e);
		}

		setEJBRollback(response);
		return response;
	}

	/**
	 * Pings this service instance to determine if it is in proper functioning order.
	 * The ping reports a failure if the module class could not be loaded or initialized;
	 * otherwise it comes back successful.
	 *
	 * @param aRequest request to ping directory service
	 *
	 * @return response naming the module class in use (null if none was set), with a failure
	 *         status if the service is not initialized properly.
	 */
	public ServiceResponseObj ping(ServiceRequestObj aRequest) {
		if (!"directory_ping".equals(aRequest.getType())) {
			return new ServiceResponseObj(405, "expected: directory_ping got: " + aRequest.getType());
		}

		String moduleClassName = module == null ? null : module.getClass().getName();

		if (initFailed != null) {
			return new ServiceResponseObj(502, "DirectoryService received ping request, but is not properly initialized.  module= " + moduleClassName + "; initFailed= " + initFailed);
		}
		else {
			return new ServiceResponseObj(200, "Ping request received.  moduleClass=" + moduleClassName);
		}
	}


	/**
	 * Returns a list of Title IDs that the given user is a member of.
	 */
	public ServiceResponseObj lookupTitles(ServiceRequestObj aRequest) {

		// Verify that a username was passed in.
		String username = (String) aRequest.getParameter("user", String.class);
		if (username == null) {
			// REQUEST HAS NULL USERNAME
			return new ServiceResponseObj(404, "username was null");
		}

		List titles = null;
		try {
			titles = module.getTitlesForUser(username);
		}
		catch (DirectoryException e) {
			// ERROR WHILE LOOKING UP TITLES
			return new ServiceResponseObj(500, e);
		}

		if (titles == null) {
			// USER NOT FOUND
			return new ServiceResponseObj(420, "user with username: " + username + " was not found.");
		}

		ServiceResponseObj response = new ServiceResponseObj(200);
		response.setReturnValue("titles", titles);
		return response;
	}


	/**
	 * Returns a list of Users that are members of the given group.
	 */
	public ServiceResponseObj lookupUsersInGroup(ServiceRequestObj aRequest) {

		// Verify that a group name was passed in.
		String groupName = (String) aRequest.getParameter("group", String.class);
		if (groupName == null) {
			// NULL PARAMETER
			return new ServiceResponseObj(404, "group was null for users in group");
		}

		List users = null;
		try {
			users = module.getUsersInGroup(groupName);
		}
		catch (DirectoryException e) {
			// ERROR WHILE LOOKING UP GROUP MEMBERS
			return new ServiceResponseObj(500, e);
		}

		if (users == null) {
			// GROUP NOT FOUND
			return new ServiceResponseObj(420, "Group: " + groupName + " has no users.");
		}

		ServiceResponseObj response = new ServiceResponseObj(200);
		response.setReturnValue("users", users);
		return response;
	}


	/**
	 * Returns a list of Users that have the given title.
	 */
	public ServiceResponseObj lookupUsersWithTitle(ServiceRequestObj aRequest) {

		// Verify that a title was passed in.
		String title = (String) aRequest.getParameter("title", String.class);
		if (title == null) {
			// NULL PARAMETER
			return new ServiceResponseObj(404, "Title was null for users with Title");
		}

		List users = null;
		try {
			users = module.getUsersWithTitle(title);
		}
		catch (DirectoryException e) {
			// ERROR WHILE LOOKING UP TITLE HOLDERS
			return new ServiceResponseObj(500, e);
		}

		if (users == null) {
			// TITLE NOT FOUND
			return new ServiceResponseObj(420, "Title: " + title + " has no users.");
		}

		ServiceResponseObj response = new ServiceResponseObj(200);
		response.setReturnValue("users", users);
		return response;
	}


	/**
	 * Returns a list of Group IDs that the given user is a member of.
	 */
	public ServiceResponseObj lookupGroups(ServiceRequestObj aRequest) {

		// Verify that a username was passed in.
		String username = (String) aRequest.getParameter("user", String.class);
		if (username == null) {
			// REQUEST HAS NULL USERNAME
			return new ServiceResponseObj(404, "username was null");
		}

		List groups = null;
		try {
			groups = module.getGroupsForUser(username);
		}
		catch (DirectoryException e) {
			// ERROR WHILE LOOKING UP GROUPS
			return new ServiceResponseObj(500, e);
		}

		if (groups == null) {
			// USER NOT FOUND
			return new ServiceResponseObj(420, "user with username: " + username + " was not found.");
		}

		ServiceResponseObj response = new ServiceResponseObj(200);
		response.setReturnValue("groups", groups);
		return response;
	}


	/**
	 * Returns the email address for a particular user.
	 */
	public ServiceResponseObj lookupEmail(ServiceRequestObj aRequest) {

		if (!"directory_lookup_email".equals(aRequest.getType())) {
			return new ServiceResponseObj(405, "expected: directory_lookup_email got: " + aRequest.getType());
		}

		// Verify that a username was passed in.
		String username = (String) aRequest.getParameter("username", String.class);
		if (username == null) {
			// REQUEST HAS NULL USERNAME
			return new ServiceResponseObj(404, "username was null");
		}


		String email = null;
		try {
			email = module.lookupEmail(username);
		}
		catch (DirectoryException e) {
			// ERROR WHILE LOOKING UP EMAIL
			return new ServiceResponseObj(500, e);
		}

		if (email == null) {
			// USER NOT FOUND
			return new ServiceResponseObj(420, "user with username: " + username + " was not found.");
		}

		ServiceResponseObj response = new ServiceResponseObj(200);
		response.setReturnValue("email", email);
		return response;
	}


	/**
	 * Returns the full User object for the given username.
	 */
	public ServiceResponseObj lookupUser(ServiceRequestObj aRequest) {

		if (!"directory_get_user".equals(aRequest.getType())) {
			return new ServiceResponseObj(405, "expected: directory_get_user got: " + aRequest.getType());
		}

		// Verify that a username was passed in.
		String username = (String) aRequest.getParameter("userid", String.class);
		if (username == null) {
			// NULL PARAM
			return new ServiceResponseObj(404, "username was null");
		}


		User userObj = null;
		try {
			userObj = module.lookupUser(username);
		}
		catch (DirectoryException e) {
			// ERROR WHILE LOOKING UP USER
			return new ServiceResponseObj(500, e);
		}

		if (userObj == null) {
			// USER NOT FOUND
			return new ServiceResponseObj(420, "user with username: " + username + " was not found.");
		}

		ServiceResponseObj response = new ServiceResponseObj(200);
		response.setReturnValue("user", userObj);
		return response;
	}


	/**
	 * Creates a stack trace from the given Throwable and returns the String text.
	 */
	protected String createStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
