/*
 * Checks logins against users loaded from a CSV resource on the classpath. The first authenticate
 * call fills a static username-to-User map that all instances then reuse. If loading fails, the
 * map is reset so a later call tries again. A match on username and exact password adds a
 * UserPrincipal. Every other outcome throws LoginException.
 */
package com.dorvodor.reactor.services.authentication;

import com.dorvodor.reactor.services.directory.User;
import com.dorvodor.util.CSV;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple CSV-based login module. Each row of the CSV file named by the
 * csvFile property holds username, password, first name, last name and email.
 */
public class CSVLoginModule extends AbstractLoginModule {

	/**
	 * null means not loaded yet. Once set, it is shared by all instances until the class is
	 * unloaded.
	 */
	static protected HashMap users = null;
	private static Log log = LogFactory.getLog( CSVLoginModule.class );

	@Override
	protected boolean authenticate(String username, char[] password) throws LoginException {

		succeeded = false;

		// if users hasn't been created
		synchronized(CSVLoginModule.class) {
			// Checked under the class lock so that only one thread loads the file.
			if (users == null) {
			
				if (log.isDebugEnabled()) {
					log.debug("users is empty, loading");
				}
			
				// create it
				users = new HashMap();

				try {
					synchronized(users) {
						loadUsers();
					}
				}
				catch (LoginException e) {
					// load them again at the next attempt
					users = null;
					// Because users is set back to null, the next attempt reloads from scratch,
					// and the current login still fails.
					throw e;
				}
			
				if (log.isDebugEnabled()) {
					log.debug("got "+users.size()+" users:");
				}
			}
		}
		
		User user = (User)users.get(username);
		
		if (user != null) {
			
			// A stored null password is reported as a configuration error, not as a plain bad
			// password.
			if (user.getPassword() == null) {
				throw new LoginException
					("Misconfiguration in directory. Could not verify password");
			}
			else {
				// Exact, case-sensitive comparison; for example, "Secret" will not match "secret".
				if (user.getPassword().equals(new String(password))) {
					succeeded = true;
				}
				else if (log.isDebugEnabled()) {
					log.debug("bad password for '"+username+"'");
				}
			}
		}
		else if (log.isDebugEnabled()) {
			log.debug("could not find user '"+username+"'");
		}
		
		if (succeeded) {
			addPrincipal( new UserPrincipal(username) );
		}
		else {
			// Unknown user and wrong password give the same message to the caller; only the debug
			// log tells them apart.
			throw new LoginException("authentication failed");
		}
		
		return succeeded;
	}

	public void loadUsers() throws LoginException {

		String filename = getConfig("csvFile");
		
		if (filename == null) {
			throw new LoginException
				("Error occurred while getting users from directory. "+
				 "Property csvFile was not provided");
		}

		Class c = CSVLoginModule.class;
		ClassLoader loader = c.getClassLoader();
		// The name is resolved as a classpath resource through this class's loader, not as a
		// filesystem path.
		InputStream in = loader.getResourceAsStream(filename);

		if (in == null) {
			throw new LoginException("Could not load resource: '"+filename+"'.");
		}

		try {
			CSV csv = CSV.parse(new InputStreamReader(in));

			int rowCount = csv.getTotalRows();
			// Rows are requested as 1 through getTotalRows(), matching the row numbers used in the
			// error message.
			for(int i=0; i<rowCount; i++) {
				ArrayList row = csv.getRow(i+1);

				// Columns after the fifth are ignored. A short row aborts the whole load, which
				// leaves users null again when called from authenticate.
				if (row.size() < 5) {
					throw new LoginException
						("expected row " + (i+1) + " in " + filename +
						 " to have 5 columns, but it had " + row.size());
				}

				User user = new User();

				user.setUsername( (String)row.get(0) );
				user.setPassword( (String)row.get(1) );
				user.setFirstName( (String)row.get(2) );
				user.setLastName( (String)row.get(3) );
				user.setEmail( (String)row.get(4) );
				
				synchronized(users) {
					// A username that appears twice keeps only the values from its later row.
					users.put(user.getUsername(),user);
				}
			}
		}
		catch (IOException e) {
			throw new LoginException
				("Error occurred while loading users from directory. "+
				 createStackTrace(e));
		}
		finally {
			try {
				// Runs on success and on failure; an error while closing is ignored so it cannot
				// hide the original exception.
				in.close();
			}
			catch (IOException ignore) {
			}
		}
	}
	
	/**
	 * The full trace goes into the message text because this LoginException is built from a string
	 * only.
	 */
	protected String createStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

} // end of class
