/*
 * Looks up users and groups in an LDAP directory through JNDI. init reads a properties file into
 * fields that hold connection settings, search bases, query templates and attribute names, and
 * every query method reads those fields, so init must run first. A user or group is found either
 * by fetching its entry directly, under a name built from a lookup template, or by a subtree
 * search with a filter built from a search template. The inserted value is escaped for DN or
 * filter syntax as fits each path. createUser turns the found attributes into User objects, and
 * lookupUser also attaches group names through a member search. Each NamingException is rethrown
 * as a DirectoryException whose message holds the stack trace text.
 */
package com.dorvodor.reactor.services.directory;

import com.dorvodor.reactor.Constants;
import com.dorvodor.reactor.ReactorProperties;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is an implementation of DirectoryModule that uses LDAP.
 */
public class LdapDirectoryModule implements DirectoryModule {
	
	/**
	 * Shared logger; most debug messages sit behind isDebugEnabled, so the string building and
	 * timing they need are skipped when debug is off.
	 */
	private static Log log = LogFactory.getLog(LdapDirectoryModule.class);
	
	/**
	 * Placeholders that the query templates must contain. replace swaps only the first occurrence,
	 * so a template holding one twice keeps the second copy as literal text.
	 */
	public static final String USERNAME_TEMPLATE = "${username}";
	public static final String TITLE_TEMPLATE = "${title}";
	public static final String GROUPNAME_TEMPLATE = "${groupname}";
	
	//connection properties
	public static final String URL = "url";
	/**
	 * Keys for connection settings. The four authentication and protocol keys are optional, and
	 * init treats a blank value as absent.
	 */
	public static final String AUTH_MECHANISM = "authMechanism";
	public static final String AUTH_PRINCIPAL = "authPrincipal";
	public static final String AUTH_CREDENTIALS = "authCredentials";
	public static final String SECURITY_PROTOCOL = "securityProtocol";
	
	//user properties
	public static final String USER_STARTING_CONTEXT = "user.startingContextName";
	public static final String USER_TITLE_SEARCH_STRING = "user.searchByTitleString"; //must contain the string '${title}'
	public static final String USER_USERNAME_SEARCH_STRING = "user.searchByUsernameString"; //must contain the string ${username}
	public static final String USER_USERNAME_LOOKUP_STRING = "user.lookupByUsernameString"; //must contain the string ${username}
	/**
	 * Keys for attribute names. init requires the email, username and title names; first name,
	 * last name and password may be missing, and createUser then skips them.
	 */
	public static final String EMAIL_ATTRIBUTE = "user.emailAttributeName";
	public static final String FN_ATTRIBUTE = "user.firstNameAttributeName";
	public static final String LN_ATTRIBUTE = "user.lastNameAttributeName";
	public static final String UN_ATTRIBUTE = "user.usernameAttributeName";
	public static final String PSWD_ATTRIBUTE = "user.passwordAttributeName";
	public static final String TITLE_ATTRIBUTE = "user.titleAttributeName";
	
	//group properties
	public static final String GROUP_STARTING_CONTEXT = "group.startingContextName";
	/**
	 * Key for the filter used by getGroupsForUser; its value must contain the username
	 * placeholder.
	 */
	public static final String GROUP_MEMBER_SEARCH_STRING = "group.searchByMemberString"; // ${username}
	public static final String GROUP_GROUPNAME_SEARCH_STRING = "group.searchByGroupnameString"; //${groupname}
	public static final String GROUP_GROUPNAME_LOOKUP_STRING = "group.lookupByGroupnameString"; //${groupname}
	/**
	 * Key for the group attribute whose values getUsersInGroup reads, each one as the full DN of a
	 * member entry.
	 */
	public static final String MEMBERSHIP_ATTRIBUTE = "group.membershipAttributeName";
	public static final String GROUPNAME_ATTRIBUTE = "group.groupnameAttributeName";
	
	
	
	/**
	 * Connection settings loaded by init; the optional ones stay null when unset, and
	 * getInitialContext then leaves them out of the JNDI environment.
	 */
	String url;
	String authMechanism;
	String authPrincipal;
	String authCredentials;
	String securityProtocol;
	
	/**
	 * Base name and templates for user queries, plus the names of the user attributes that
	 * createUser copies.
	 */
	String userStartingContextName;
	String userSearchByTitleString;
	String userSearchByUsernameString;
	String userLookupByUsernameString;
	String emailAttName;
	String firstNameAttName;
	String lastNameAttName;
	String usernameAttName;
	String passwordAttName;
	String titleAttName;
	
	/**
	 * Base name and templates for group queries, plus the attributes holding a group's members and
	 * its name.
	 */
	String groupStartingContextName;
	String groupSearchByMemberString;
	String groupSearchByGroupnameString;
	String groupLookupByGroupnameString;
	String membershipAttName;
	String groupnameAttName;
	
	/**
	 * Reads and validates the ldap configuration from the given config file.
	 */
	public void init(String configFile)
		throws DirectoryException
	{
		// A null result is reported as a missing or malformed file; nothing else is read in that
		// case.
		Properties p = ReactorProperties.getProperties(configFile);
		if (p == null){
			throw new DirectoryException("Could not read ldap config file: '"+configFile+"' was missing or malformatted.");
		}
		
		url = p.getProperty(URL);
		if(url == null){
			throw new DirectoryException("Property '"+URL+"' was not present in ldap config file");
		}
		
		// Whitespace-only values are turned into null, so no blank authentication entry is ever
		// put into the connection environment.
		authMechanism = p.getProperty(AUTH_MECHANISM);
		if (authMechanism != null && authMechanism.trim().equals("")){
			authMechanism = null;
		}
		
		authPrincipal = p.getProperty(AUTH_PRINCIPAL);
		if (authPrincipal != null && authPrincipal.trim().equals("")){
			authPrincipal = null;
		}
		
		authCredentials = p.getProperty(AUTH_CREDENTIALS);
		if (authCredentials != null && authCredentials.trim().equals("")){
			authCredentials = null;
		}
		
		securityProtocol = p.getProperty(SECURITY_PROTOCOL);
		if (securityProtocol != null && securityProtocol.trim().equals("")){
			securityProtocol = null;
		}
		
		userStartingContextName = p.getProperty(USER_STARTING_CONTEXT);
		if(userStartingContextName == null){
			throw new DirectoryException("Property '"+USER_STARTING_CONTEXT+"' was not present in ldap config file");
		}
		
		userSearchByTitleString = p.getProperty(USER_TITLE_SEARCH_STRING);
		if (userSearchByTitleString == null){
			throw new DirectoryException("Property '"+USER_TITLE_SEARCH_STRING+"' was not present in ldap config file");
		}
		// This check is the precondition that replace relies on: if indexOf returned -1 there,
		// substring(0, -1) would throw instead of building a filter.
		if (userSearchByTitleString.indexOf(TITLE_TEMPLATE) == -1){
			throw new DirectoryException("Invalid '"+USER_TITLE_SEARCH_STRING+"' property in ldap config file.  The value must contain the string '"+TITLE_TEMPLATE+"' for substitution of the title");
		}
		
		userSearchByUsernameString = p.getProperty(USER_USERNAME_SEARCH_STRING);
		// Only an exact empty string is cleared here, unlike the trimmed authentication values; a
		// value of just spaces stays set and then fails the placeholder check below.
		if("".equals(userSearchByUsernameString)){
			userSearchByUsernameString = null;
		}
		if(userSearchByUsernameString != null && userSearchByUsernameString.indexOf(USERNAME_TEMPLATE) == -1){
			throw new DirectoryException("Invalid '"+USER_USERNAME_SEARCH_STRING+"' property in ldap config file.  The value must contain the string '"+USERNAME_TEMPLATE+"' for substitution of the username");			
		}
		
		userLookupByUsernameString = p.getProperty(USER_USERNAME_LOOKUP_STRING);
		if("".equals(userLookupByUsernameString)){
			userLookupByUsernameString = null;
		}
		if(userLookupByUsernameString != null && userLookupByUsernameString.indexOf(USERNAME_TEMPLATE) == -1){
			throw new DirectoryException("Invalid '"+USER_USERNAME_LOOKUP_STRING+"' property in ldap config file.  The value must contain the string '"+USERNAME_TEMPLATE+"' for substitution of the username");			
		}

		// Either template alone is enough. When both are set, lookupUser always uses the direct
		// lookup and never this search template.
		if(userSearchByUsernameString == null && userLookupByUsernameString == null){
			throw new DirectoryException("Properties '"+USER_USERNAME_SEARCH_STRING+"' and '"+USER_USERNAME_LOOKUP_STRING+"' were both absent from ldap config file.  At least one of those properties must be present.");						
		}
		
		emailAttName = p.getProperty(EMAIL_ATTRIBUTE);
		if(emailAttName == null){
			throw new DirectoryException("Property '"+EMAIL_ATTRIBUTE+"' was not present in ldap config file");
		}
		
		// These two may stay null; createUser checks each name for null before reading it.
		firstNameAttName = p.getProperty(FN_ATTRIBUTE);
		lastNameAttName = p.getProperty(LN_ATTRIBUTE);
		
		
		usernameAttName = p.getProperty(UN_ATTRIBUTE);
		if(usernameAttName == null){
			throw new DirectoryException("Property '"+UN_ATTRIBUTE+"' was not present in ldap config file");
		}
		passwordAttName = p.getProperty(PSWD_ATTRIBUTE);
		
		
		titleAttName = p.getProperty(TITLE_ATTRIBUTE);
		if(titleAttName == null){
			throw new DirectoryException("Property '"+TITLE_ATTRIBUTE+"' was not present in ldap config file");
		}

		groupStartingContextName = p.getProperty(GROUP_STARTING_CONTEXT);
		if(groupStartingContextName == null){
			throw new DirectoryException("Property '"+GROUP_STARTING_CONTEXT+"' was not present in ldap config file");
		}
		
		// Required, because lookupUser always calls getGroupsForUser, and that method builds its
		// filter from this template.
		groupSearchByMemberString = p.getProperty(GROUP_MEMBER_SEARCH_STRING);
		if (groupSearchByMemberString == null){
			throw new DirectoryException("Property '"+GROUP_MEMBER_SEARCH_STRING+"' was not present in ldap config file");
		}
		if (groupSearchByMemberString.indexOf(USERNAME_TEMPLATE) == -1){
			throw new DirectoryException("Invalid '"+GROUP_MEMBER_SEARCH_STRING+"' property in ldap config file.  The value must contain the string '"+USERNAME_TEMPLATE+"' for substitution of the member's username");
		}
		
		groupSearchByGroupnameString = p.getProperty(GROUP_GROUPNAME_SEARCH_STRING);
		if("".equals(groupSearchByGroupnameString)){
			groupSearchByGroupnameString = null;
		}
		if(groupSearchByGroupnameString != null && groupSearchByGroupnameString.indexOf(GROUPNAME_TEMPLATE) == -1){
			throw new DirectoryException("Invalid '"+GROUP_GROUPNAME_SEARCH_STRING+"' property in ldap config file.  The value must contain the string '"+GROUPNAME_TEMPLATE+"' for substitution of the groupname");			
		}
		
		groupLookupByGroupnameString = p.getProperty(GROUP_GROUPNAME_LOOKUP_STRING);
		if("".equals(groupLookupByGroupnameString)){
			groupLookupByGroupnameString = null;
		}
		if(groupLookupByGroupnameString != null && groupLookupByGroupnameString.indexOf(GROUPNAME_TEMPLATE) == -1){
			throw new DirectoryException("Invalid '"+GROUP_GROUPNAME_LOOKUP_STRING+"' property in ldap config file.  The value must contain the string '"+GROUPNAME_TEMPLATE+"' for substitution of the groupname");			
		}

		// Same rule for groups: one template must be present, and lookupGroup prefers the lookup
		// template when both are set.
		if(groupSearchByGroupnameString == null && groupLookupByGroupnameString == null){
			throw new DirectoryException("Properties '"+GROUP_GROUPNAME_SEARCH_STRING+"' and '"+GROUP_GROUPNAME_LOOKUP_STRING+"' were both absent from ldap config file.  At least one of those properties must be present.");						
		}
		
		membershipAttName = p.getProperty(MEMBERSHIP_ATTRIBUTE);
		if(membershipAttName == null){
			throw new DirectoryException("Property '"+MEMBERSHIP_ATTRIBUTE+"' was not present in ldap config file");
		}
		
		groupnameAttName = p.getProperty(GROUPNAME_ATTRIBUTE);
		if(groupnameAttName == null){
			throw new DirectoryException("Property '"+GROUPNAME_ATTRIBUTE+"' was not present in ldap config file");
		}
	}
	
	/**
	 * Method getContext.
	 * @param contextName
	 * @return DirContext
	 */
	private DirContext getContext(String contextName) 
	throws DirectoryException{
		
		// Opens a root context and resolves contextName relative to it; the caller must close the
		// returned context.
		DirContext initial = getInitialContext();
		
		DirContext dc = null;
		try{
			dc = (DirContext)initial.lookup(contextName);
		}catch (NamingException e){
			throw new DirectoryException("Root Cause:"+Constants.LINESEP+createStackTrace(e));
		}finally{
			// The root is closed unless lookup handed back that very object, so the returned
			// context is never closed before the caller gets it. On failure dc is null, so the
			// root is closed.
			if (dc != initial){
				try{
					initial.close();
				}catch(NamingException e){
				}
			}
		}
		return dc;
	}
	
	/**
	 * Method getInitialContext.
	 */
	protected DirContext getInitialContext()
		throws DirectoryException
	{
		// A fresh environment and InitialDirContext are built on every call; nothing is cached
		// between queries.
		Hashtable env = new Hashtable();
		// Selects the LDAP provider that ships with the JDK.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		if (authMechanism != null){
			env.put(Context.SECURITY_AUTHENTICATION, authMechanism);	
		}
		if (authPrincipal != null){
			env.put(Context.SECURITY_PRINCIPAL, authPrincipal);
		}
		if (authCredentials != null){
			env.put(Context.SECURITY_CREDENTIALS, authCredentials);
		}
		if (securityProtocol != null){
			env.put(Context.SECURITY_PROTOCOL, securityProtocol);
		}
		
		InitialDirContext ctx = null;
		try{
			ctx = new InitialDirContext(env);
		}catch(NamingException e){
			log.error("Error getting initial context", e);
			throw new DirectoryException("Root Cause:"+Constants.LINESEP+createStackTrace(e));
		}
		return ctx;
	}
	
	/**
	 * Method lookupUser.
	 * @param username
	 * @return User
	 */
	public User lookupUser(String username)
		throws DirectoryException
	{
		// Finds one user entry by username and builds a User from it with its groups, or returns
		// null when no entry matches.
		long start = System.currentTimeMillis();
		if (log.isDebugEnabled()){
			log.debug("Finding user: "+username);
		}
		Attributes attrs = null; 
				
		try{
			// The direct path reads the entry's attributes by name, without a search. The search
			// path runs the filter template and requires exactly one match.
			if (userLookupByUsernameString != null){
				if (log.isDebugEnabled()){
					log.debug("Using direct lookup for user:"+replace(userLookupByUsernameString, USERNAME_TEMPLATE, escapeDnValue(username)));
				}
				//use the get Attributes method on the starting context and 
				//skip search all together
				DirContext startingContext = getContext(userStartingContextName);
				try{
					// Requests just the attributes that createUser reads.
					String[] attNames = {emailAttName, firstNameAttName, lastNameAttName, usernameAttName, passwordAttName, titleAttName};
					// For example, the template uid=${username} with username smith, j becomes
					// uid=smith\, j, which is resolved under the user starting context.
					attrs = startingContext.getAttributes(replace(userLookupByUsernameString, USERNAME_TEMPLATE, escapeDnValue(username)), attNames);
				}catch(NameNotFoundException e){
					// A missing entry yields null rather than an error; the finally block still
					// closes the context.
					return null; //no such user in the context.
				}finally{
					startingContext.close();
				}
			}else {
				DirContext initCtx = getInitialContext();
				
				// The value is escaped for filter syntax. For example, (uid=${username}) with a*
				// becomes (uid=a\2a), so the star matches literally instead of acting as a
				// wildcard.
				String searchString = replace(userSearchByUsernameString, USERNAME_TEMPLATE, escapeFilterValue(username));
				if (log.isDebugEnabled()){
					log.debug("Searching for user using search: "+searchString);
				}
				NamingEnumeration results = null;
				try{
					results = search(initCtx, userStartingContextName, searchString);
				}finally{
					initCtx.close();
				}
				// No match gives null and two or more give an error, so the code below only ever
				// handles a single entry.
				if (!results.hasMore()){
					return null;
				}
				SearchResult si = (SearchResult)results.next();
				if (results.hasMore()){
					throw new DirectoryException("More than one user fits search criteria: "+searchString);
				}
				
				attrs = si.getAttributes();
				
			}
			if (attrs == null){
				throw new DirectoryException("User attributes were null.");
			}
			
			User u = createUser(attrs);
			
			// The raw username is passed on, because getGroupsForUser applies its own filter
			// escaping.
			List groups = getGroupsForUser(username);
			//getGroupsForUser returns null when the user is in no group
			if (groups != null){
				Iterator grpIter = groups.iterator();
				while(grpIter.hasNext()){
					u.addGroup(grpIter.next().toString());
				}
			}
			long endTime = System.currentTimeMillis();
			if (log.isDebugEnabled()){
				log.debug("Lookup user took "+(endTime-start)+"ms");
			}
			return u;
		}catch(NamingException e){
			log.error("Erorr looking up user: ", e);
			throw new DirectoryException("Root Cause:"+Constants.LINESEP+createStackTrace(e));
		}
	}

	/**
	 * 
	 * @param groupname
	 * @return Attributes
	 * @throws DirectoryException
	 */
	private Attributes lookupGroup(String groupname)
		throws DirectoryException
	{
		// Returns all attributes of the named group entry, or null when it does not exist;
		// getUsersInGroup reads the membership attribute from the result.
		Attributes attrs = null;
		try{		
			long startTime = System.currentTimeMillis();
			if (log.isDebugEnabled()){
				log.debug("lookup group: "+groupname);
			}
			if (groupLookupByGroupnameString != null){
				//use direct lookup on the context
				DirContext startingContext = getContext(groupStartingContextName);
				
				try{
					// No attribute list is passed here, so the whole attribute set of the entry is
					// returned.
					attrs = startingContext.getAttributes(replace(groupLookupByGroupnameString, GROUPNAME_TEMPLATE, escapeDnValue(groupname)));
				}catch(NameNotFoundException e){
					return null; //no such group
				}finally{
					startingContext.close();
				}

			} else {
				DirContext initCtx = getInitialContext();
				String searchString = replace(groupSearchByGroupnameString, GROUPNAME_TEMPLATE, escapeFilterValue(groupname));
				NamingEnumeration results = null;
				try{
					results = search(initCtx, groupStartingContextName, searchString);
				}finally{
					initCtx.close();
				}
				// As with users, zero matches give null, and more than one match is an error.
				if (!results.hasMore()){
					return null;
				}
				SearchResult si = (SearchResult)results.next();
				if (results.hasMore()){
					throw new DirectoryException("More than one group fits search criteria: "+searchString);
				}
				
				attrs = si.getAttributes();
			}
			long endTime = System.currentTimeMillis();
			if (log.isDebugEnabled()){
				log.debug("lookup group completed in "+(endTime-startTime)+"ms");
			}
			return attrs;
		}catch(NamingException e){
			log.error("Error looking up group: ", e);
			throw new DirectoryException("Root Cause:"+Constants.LINESEP+createStackTrace(e));
		}
	}

	/**
	 * Method search.
	 * @param initCtx
	 * @param searchContext
	 * @param searchString
	 * @return NamingEnumeration
	 */
	protected NamingEnumeration search(DirContext initCtx, String searchContext, String searchString) 
		throws DirectoryException
	{
		try{
			long start = System.currentTimeMillis();

			if (log.isDebugEnabled()){
				log.debug("search for: "+searchString);
			}
			SearchControls constraints = new SearchControls();
			// Subtree scope matches entries at any depth below searchContext, not only its direct
			// children.
			constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration results = initCtx.search(searchContext, searchString, constraints);
			
			// A null result is turned into an exception, so callers can call hasMore on the result
			// without a null check.
			if (results == null){
				throw new DirectoryException("DirContext.search() returned null.");
			}
			long end = System.currentTimeMillis();
			if (log.isDebugEnabled()){
				log.debug("Search completed in "+(end-start)+"ms");
			}
			return results;
		}catch (NamingException e){
			log.error("Error searching: ", e);
			throw new DirectoryException("Root Cause:"+Constants.LINESEP+createStackTrace(e));
		}
	}
	
	/**
	 * Method createUser.
	 * @param attrs
	 * @return User
	 */
	private User createUser(Attributes attrs)
		throws DirectoryException
	{
		// The attribute dump is built only when debug logging is on.
		if(log.isDebugEnabled()){
			log.debug("Creating user from the following attributes:");
			dumpAttributes(attrs);
		}
		
		User u = new User();
		try{
			// Each single-valued field takes the attribute's first value through a.get(). A
			// missing attribute, or one with no values, leaves the field unset instead of failing.
			if (emailAttName != null){
				Attribute a = attrs.get(emailAttName);
				if (a != null){
					if (a.size()>0){
						Object o = a.get();
						if (o != null){
							u.setEmail(o.toString());
						}
					}
				}
			}
			
			if (firstNameAttName != null){
				Attribute a = attrs.get(firstNameAttName);
				if (a != null){
					if (a.size()>0){
						Object o = a.get();
						if (o != null){
							u.setFirstName(o.toString());
						}
					}
				}
			}
			
			if (lastNameAttName != null){
				Attribute a = attrs.get(lastNameAttName);
				if (a != null){
					if (a.size()>0){
						Object o = a.get();
						if (o != null){
							u.setLastName(o.toString());
						}
					}
				}
			}
			
			if (usernameAttName != null){
				Attribute a = attrs.get(usernameAttName);
				if (a != null){
					if (a.size()>0){
						Object o = a.get();
						if (o != null){
							u.setUsername(o.toString());
						}
					}
				}
			}	
			
			if (passwordAttName != null){
				Attribute a = attrs.get(passwordAttName);
				if (a != null){
					if (a.size()>0){
						Object o = a.get();
						if (o != null){
							// A password the provider returns as a byte array is decoded as UTF-8;
							// any other value is converted with toString.
							u.setPassword(o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o.toString());
						}
					}
				}
			}
	
			if (titleAttName != null){
				Attribute a = attrs.get(titleAttName);
				if (a != null){
					// Titles are multi-valued, so every value is added, not just the first.
					NamingEnumeration titles = a.getAll();
					while (titles.hasMore()){
						Object o = titles.next();
						if (o != null){
							u.addTitle(o.toString());
						}
					}
				}
			}
			return u;
		}catch (NamingException e){
			throw new DirectoryException("Root Cause:"+Constants.LINESEP+createStackTrace(e));
		}
	}
	
	/**
	 * Method lookupEmail.
	 * @param username
	 * @return String
	 */
	public String lookupEmail(String username)
		throws DirectoryException
	{
		// Returns null when the user is missing, and also when the entry had no email value.
		User user = lookupUser(username);
		if (user == null){
			if(log.isDebugEnabled()){
				log.debug("No user found for "+username+" while trying to get e-mail.");
			}
			return null;
		}
		if (log.isDebugEnabled()){
			log.debug("User "+username+"has email: "+user.getEmail());
		}
		return user.getEmail();
	}

	/**
	 * Returns an empty list rather than null for an unknown user; otherwise it returns the titles
	 * createUser collected.
	 */
	public List getTitlesForUser(String username) 
		throws DirectoryException
	{
		User user = lookupUser(username);
		
		if (user == null){
			if (log.isDebugEnabled()){
				log.debug("No user found for: "+username);
			}
			return new ArrayList();
		}
		if (log.isDebugEnabled()){
			logTitles(user);
		}
		return user.getTitles();
	}

	/**
	 * Returns the names of all groups under the group base whose entries match the member filter
	 * built from the username.
	 */
	public List getGroupsForUser(String username) 
		throws DirectoryException
	{
		try{
			// start stays 0 unless debug is on, and the elapsed time is only logged under that
			// same condition.
			long start = 0;
			if (log.isDebugEnabled()){
				start = System.currentTimeMillis();
				log.debug("Get Groups for User: "+username);
			}
			
			DirContext initCtx = getInitialContext();
			String searchString = replace(groupSearchByMemberString, USERNAME_TEMPLATE, escapeFilterValue(username));
			NamingEnumeration results = null;
			try{
				results = search(initCtx, groupStartingContextName, searchString);
			}finally{
				initCtx.close();
			}
			
			// Returns null rather than an empty list when nothing matches; lookupUser checks for
			// this.
			if (!results.hasMore()){
				return null;
			}
			
			List groups = new ArrayList();
			while (results.hasMore()){
				SearchResult si = (SearchResult)results.next();
				Attributes attrs = si.getAttributes();
				
				// Only the first value of the group name attribute is used. A matching entry that
				// lacks it adds nothing, though the debug line still logs null for it.
				Attribute a = attrs.get(groupnameAttName);
				Object o = a == null? null : a.get();
				if (o != null){
					groups.add(o.toString());
				}
				if (log.isDebugEnabled()){
					log.debug("user "+username+" is in group "+o);
				}
			}
			
			if (log.isDebugEnabled()){
				long end = System.currentTimeMillis();
				log.debug("groups for User completed in "+(end-start)+"ms");
			}
			return groups;
		}catch (NamingException e){
			log.error("Error getting groups for user", e);
			throw new DirectoryException("Root Cause:"+Constants.LINESEP+createStackTrace(e));
		}

	}

	
	/**
	 * Method getUsersWithTitle.
	 * @param title
	 * @return List
	 */
	public List getUsersWithTitle(String title) 
		throws DirectoryException
	{
		try{
			long start = System.currentTimeMillis();
			if (log.isDebugEnabled()){
				log.debug("Get users with Title: "+title);
			}
			DirContext initCtx = getInitialContext();
			// For example, (title=${title}) with the title R&D (east) becomes (title=R&D
			// \28east\29).
			String searchString = replace(userSearchByTitleString, TITLE_TEMPLATE, escapeFilterValue(title));
			NamingEnumeration results = null;
			try{
				results = search(initCtx, userStartingContextName, searchString);
			}finally{
				initCtx.close();
			}
			
			// Returns null, not an empty list, when no user has the title.
			if (!results.hasMore()){
				return null;
			}
			
			List users = new ArrayList();
			while (results.hasMore()){
				SearchResult si = (SearchResult)results.next();
				Attributes attrs = si.getAttributes();
				// Each match becomes a User without group names; only lookupUser adds groups.
				if (attrs == null){
					throw new DirectoryException("User attributes were null.");
				}
				
				User u = createUser(attrs);
				if (log.isDebugEnabled()){
					log.debug("Found user: "+u.getUsername()+" for title "+title);
				}
				users.add(u);
			}
			long end = System.currentTimeMillis();
			if (log.isDebugEnabled()){
				log.debug("Users for Title completed in "+(end-start)+"ms");
			}
			return users;
		}catch (NamingException e){
			log.error("Error getting Users for Title", e);
			throw new DirectoryException("Root Cause:"+Constants.LINESEP+createStackTrace(e));
		}

	}

	/**
	 * Method getUsersInGroup.
	 * @param group
	 * @return List
	 */
	public List getUsersInGroup(String group) 
		throws DirectoryException
	{	
		long start = System.currentTimeMillis();
		if (log.isDebugEnabled()){
			log.debug("get users in group: "+group);
		}
		// Returns null for an unknown group, and an empty list when the group has no membership
		// attribute.
		Attributes attrs = lookupGroup(group);
		if (attrs == null){
			return null;
		}
		try{
			Attribute a = attrs.get(membershipAttName);
			if (a == null){
				return new ArrayList();
			}
			List users = new ArrayList();
			NamingEnumeration userIDs = a.getAll();
			while (userIDs.hasMore()){
	    		// Each member value is read from the root context as a full DN, not as a username,
	    		// with a new connection for each member.
	    		String userID = userIDs.next().toString();
	    		Attributes userAttrs = null;
	    		DirContext initial = getInitialContext();
	    		try{
	    			userAttrs = initial.getAttributes(userID);
	    		}catch(NameNotFoundException e){
	    			// A member DN with no entry stops the whole call with an error instead of
	    			// being skipped.
	    			throw new DirectoryException("Group '"+group+"' referenced a member user named '"+userID+"', but no user with that DN could be found in the Directory.");
	    		}finally{
	    			initial.close();
	    		}
	    		
	    		if(userAttrs == null){
	    			throw new DirectoryException("Group '"+group+"' referenced a member user named '"+userID+"', but no user with that username could be found in the Directory.");
	    		}
	    		
	    		User u = createUser(userAttrs);
				if (log.isDebugEnabled()){
					log.debug("found user for group: "+u.getUsername());
				}
	    		users.add(u);
	    	}
			long end = System.currentTimeMillis();
			if (log.isDebugEnabled()){
				log.debug("Users in group completed in "+(end-start)+"ms");
			}
			return users;
		}catch (NamingException e){
			log.error("Error getting users in group", e);
			throw new DirectoryException("Root Cause:"+Constants.LINESEP+createStackTrace(e));
		}
	}
	
	/**
	 * Splices value in place of the first occurrence of template. For example, (cn=${groupname})
	 * with the value staff gives (cn=staff). init's checks guarantee that the template is present.
	 */
	protected static String replace(String src, String template, String value){
		int i = src.indexOf(template);
		return src.substring(0, i)+value+src.substring(i+template.length());	
	}
	
	/**
	 * Replaces the backslash, star, parentheses and NUL characters with a backslash and their
	 * two-digit hex code. For example, a(b) becomes a\28b\29, so the value cannot change the
	 * structure of the filter.
	 */
	private static String escapeFilterValue(String value){
		if (value == null){
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			switch (c){
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Rdn.escapeValue backslash-escapes characters that are special in a DN, such as commas, plus
	 * signs and quotes.
	 */
	private static String escapeDnValue(String value){
		if (value == null){
			return null;
		}
		return Rdn.escapeValue(value);
	}
	    
	/**
	 * The full trace text becomes the DirectoryException message, because the causing exception is
	 * not attached as a cause.
	 */
	protected String createStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString(); 
	}	
	
	/**
	 * Called only when debug is on; it logs one line per title.
	 */
	private void logTitles(User user){
		List titles = user.getTitles();
		Iterator iter = titles.iterator();
		while (iter.hasNext()){
			log.debug(user.getUsername()+" has title "+iter.next().toString());
		}
	}
	
	/**
	 * Builds a two-column table of every attribute value. Values of the password attribute,
	 * matched by name ignoring case, are shown as <hidden>.
	 */
	private void dumpAttributes(Attributes attrs)
		throws DirectoryException
	{
		try{
			NamingEnumeration names = attrs.getIDs();
			StringBuffer sb = new StringBuffer("attributeName: attributeValue"+Constants.LINESEP+"-----------------------------"+Constants.LINESEP);
			while(names.hasMore()){
				String name = (String)names.next();
				Attribute att = attrs.get(name);
				
				NamingEnumeration values = att.getAll();
				// An attribute with no values still gets a line, so it appears in the dump.
				if(!values.hasMore()){
					sb.append(name+": <no values>"+Constants.LINESEP);
				}
				while (values.hasMore()){
					Object value = values.next();
					if (value == null){
						sb.append(name+": <null value>"+Constants.LINESEP);
						continue;
					}
					sb.append(name+": "+(name.equalsIgnoreCase(passwordAttName) ? "<hidden>" : value.toString()) + Constants.LINESEP);
				}
			}
			if (log.isDebugEnabled()){
				log.debug(Constants.LINESEP+sb.toString());
			}
		}catch(NamingException e){
			throw new DirectoryException("More than one user fits search criteria");
		}
	}
}
