package com.dorvodor.reactor.services.directory;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.ReactorProperties;
import com.dorvodor.util.CSV;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Evaluation DirectoryModule that reads users, titles and groups from classpath resources. */
public class EvalDirectoryModule implements DirectoryModule {

  private static Log log = LogFactory.getLog(EvalDirectoryModule.class);


	protected Map users;
	protected Map titles;
	protected Map groups;


  /**
   * The maps stay empty until init runs, so lookups made before then return null.
   */
  public EvalDirectoryModule() {

		users  = new HashMap();
		titles = new HashMap();
		groups = new HashMap();

  }


	public void init(String configFilename) throws DirectoryException {

		Properties properties = ReactorProperties.getProperties(configFilename);
		if (properties == null) {
			// COULD NOT LOAD PROPERTIES
			throw new DirectoryException("EvalDirectoryModule config file: '"+configFilename+"' was not found or malformatted.");
		}


		// Load up the users
		String usersFilename = properties.getProperty("users.file");
		if (usersFilename == null) {
			// NO USERS FILE
			throw new DirectoryException("Property users.file was not present in EvalDirectoryModule config file");
		}

		// Users must be loaded before titles and groups, because both of those resolve their
		// member names against the users map and skip any name not found there.
		loadUsers(usersFilename);



		// Load up the titles
		String titlesFilename = properties.getProperty("titles.file");
		if (titlesFilename == null) {
			// NO TITLES FILE
			throw new DirectoryException("Property titles.file was not present in EvalDirectoryModule config file");
		}

		loadTitles(titlesFilename);



		// Load up the groups
		String groupsFilename = properties.getProperty("groups.file");
		if (groupsFilename == null) {
			// NO GROUPS FILE
			throw new DirectoryException("Property groups.file was not present in EvalDirectoryModule config file");
		}

		loadGroups(groupsFilename);

	}


	public void loadUsers(String filename) throws DirectoryException {

		try {

			// Inspect the resource available to the classloader
			// This file should be a CSV table of users
			InputStream in = EvalDirectoryModule.class.getClassLoader().getResourceAsStream(filename);
			if (in == null) {
				// COULDN'T LOAD USERS FILE!
				throw new DirectoryException("Error occurred while loading users: Could not load resource '"+filename+"'.");
			}

			// Create a CSV parser
			CSV csv = CSV.parse(new InputStreamReader(in));

			// Import the parsed information
			int rowCount = csv.getTotalRows();
			User user;
			ArrayList row;

			for (int i=0; i<rowCount; i++) {

				// Rows are read from index 1 up to getTotalRows(), so row 0 is never imported as a
				// user.
				row = csv.getRow(i+1);

				// Confirm this row has all the necessary details
				if (row.size()<5) {
					// BAD ROW
					throw new DirectoryException("expected row "+(i+1)+" in users CSV file to have 5 columns, but it had "+row.size());
				}


				// Create this user
				user = new User();

				// Only the first five columns are used; any extra columns are ignored.
				user.setUsername((String)row.get(0));
				user.setPassword((String)row.get(1));
				user.setFirstName((String)row.get(2));
				user.setLastName((String)row.get(3));
				user.setEmail((String)row.get(4));

				// A repeated username replaces the earlier row's User, and the earlier one is
				// dropped.
				users.put(user.getUsername(), user);
			}

		}
		catch (IOException e) {
			// COULDN'T LOAD USERS
			throw new DirectoryException("Error occurred while loading users. "+createStackTrace(e));
		}
	}


	public void loadTitles(String filename) throws DirectoryException {

		InputStream in = null;
		try {

			// Inspect the resource available to the classloader
			// This file should just be a table of properties
			in = EvalDirectoryModule.class.getClassLoader().getResourceAsStream(filename);
			if (in == null) {
				// COULDN'T LOAD TITLES FILE!
				throw new DirectoryException("Error occurred while loading titles: Could not load resource '"+filename+"'.");
			}

			// Create a properties parser
			Properties p = new Properties();
			p.load(in);


			// Import the parsed information
			Enumeration e = p.propertyNames();
			String title;	// title name
			List userList;	// list of users holding the title
			User user;
			String username;
			StringTokenizer tokenizer;

			// Properties gives no fixed key order, so titles reach each user's list in an order
			// unrelated to the file.
			while (e.hasMoreElements()) {

				title = (String)e.nextElement();
				userList = new ArrayList();

				// Read the comma delimeted list of users for this title
				tokenizer = new StringTokenizer(p.getProperty(title), ",");
				while (tokenizer.hasMoreTokens()) {

					// Get the username, and verify that it exists
					username = tokenizer.nextToken().trim();
					// An unknown username is logged and skipped rather than failing init, so a
					// typo only drops that one member.
					if (users.containsKey(username) == false) {
						// USERS DOESNT EXIST
						log.error(Localizer.localizeWithParams("LsBpmErrors", "error.nonExistentUser.fmt", "Title", title, username));
						continue;
					}

					// Add the user to this users list
					user = (User)users.get(username);
					// A name listed twice for the same title is added twice, both here and in the
					// title's list.
					user.addTitle(title);
					userList.add(user);
				}

				// A title whose value is empty, or names only unknown users, is still stored, with
				// an empty list.
				titles.put(title, userList);
			}

		}
		catch (IOException e) {
			// COULDN'T LOAD TITLES
			throw new DirectoryException("Error occurred while loading titles. "+createStackTrace(e));
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException ignore) {
				}
			}
		}
	}


	public void loadGroups(String filename) throws DirectoryException {

		InputStream in = null;
		try {

			// Inspect the resource available to the classloader
			// This file should just be a table of properties
			in = EvalDirectoryModule.class.getClassLoader().getResourceAsStream(filename);
			if (in == null) {
				// COULDN'T LOAD GROUPS FILE!
				throw new DirectoryException("Error occurred while loading groups: Could not load resource '"+filename+"'.");
			}

			// Create a properties parser
			Properties p = new Properties();
			p.load(in);


			// Import the parsed information
			Enumeration e = p.propertyNames();
			String group;	// group name
			List userList;	// list of users who are members of the group
			User user;
			String username;
			StringTokenizer tokenizer;

			while (e.hasMoreElements()) {

				group = (String)e.nextElement();
				userList = new ArrayList();

				// Read the comma delimeted list of users for this group
				tokenizer = new StringTokenizer(p.getProperty(group), ",");
				while (tokenizer.hasMoreTokens()) {

					// Get the username, and verify that it exists
					username = tokenizer.nextToken().trim();
					// As with titles, unknown members are logged and skipped rather than treated
					// as fatal.
					if (users.containsKey(username) == false) {
						// USERS DOESNT EXIST
						log.error(Localizer.localizeWithParams("LsBpmErrors", "error.nonExistentUser.fmt", "Group", group, username));
						continue;
					}

					// Add the user to this users list
					user = (User)users.get(username);
					user.addGroup(group);
					userList.add(user);
				}

				// A group whose value is empty, or names only unknown users, is still stored, with
				// an empty list.
				groups.put(group, userList);
			}

		}
		catch (IOException e) {
			// COULDN'T LOAD GROUPS
			throw new DirectoryException("Error occurred while loading groups. "+createStackTrace(e));
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException ignore) {
				}
			}
		}

	}


	/**
	 * Returns the email address for the user with the given id.
	 */
	public String lookupEmail(String username) throws DirectoryException {

		// An unknown username yields null, not an exception.
		User user = (User)users.get(username);
		if (user == null)
			return null;

		return user.getEmail();
	}

	/** Retrieves the full information for the user with the username given. */
	public User lookupUser(String username) throws DirectoryException {

		return (User)users.get(username);
	}


	/**
	 * Returns the list of titles the given username belongs to.
	 */
	public List getTitlesForUser(String username) throws DirectoryException {

		// Locate this user
		User user = (User)users.get(username);
		if (user == null)
			return null;

		return user.getTitles();

	}


	/**
	 * Returns the list of groups the given username belongs to.
	 */
	public List getGroupsForUser(String username) throws DirectoryException {

		// Locate this user
		User user = (User)users.get(username);
		if (user == null)
			return null;

		return user.getGroups();

	}


	/**
	 * Returns a list of Users that have the given title.
	 */
	public List getUsersWithTitle(String title) throws DirectoryException {

		// Returns null for an unknown title. The stored list itself is returned, so a caller that
		// modifies it changes what later lookups see.
		return (List)titles.get(title);

	}


	/**
	 * Returns a list of Users that are members of the given group.
	 */
	public List getUsersInGroup(String group) throws DirectoryException {

		// Returns null for an unknown group. The stored list itself is returned, so a caller that
		// modifies it changes what later lookups see.
		return (List)groups.get(group);

	}


	/**
	 * Creates a stack trace from the given Throwable and returns the String text.
	 */
	protected String createStackTrace(Throwable t) throws DirectoryException {

		// The full trace text goes into the exception message, so the cause survives even though
		// DirectoryException is not given it as its cause.
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();

	}
}
