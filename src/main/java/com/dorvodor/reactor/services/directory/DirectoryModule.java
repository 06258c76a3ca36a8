package com.dorvodor.reactor.services.directory;

import java.util.List;

/**
 * DirectoryModules must implement this interface.
 */
public interface DirectoryModule {

	/**
	 * DirectoryModule implementations MUST implement this with a constructor method taking no
	 * arguments which performs constructor work.
	 */
	public void init(String configFilename) throws DirectoryException;

	/** Retrieves the email address for the user with the given id. */
	public String lookupEmail(String userID) throws DirectoryException;

	/** Retrieves the full information for the user with the given id. */
	public User lookupUser(String userID) throws DirectoryException;

	/** Retrieves the list of title ids that the user with the given id is a member of. */
	public List getTitlesForUser(String id) throws DirectoryException;

	/** Retrieves the list of group ids that the user with the given id is a member of. */
	public List getGroupsForUser(String id) throws DirectoryException;

	/**
	 * Retrieves a list of users that belong to the given title, where each element of the list
	 * is a User.
	 */
	public List getUsersWithTitle(String title) throws DirectoryException;

	/**
	 * Retrieves a list of users that belong to the given group, where each element of the list
	 * is a User.
	 */
	public List getUsersInGroup(String group) throws DirectoryException;
}
