/*
 * Finds and runs the policies that an event triggers, in the calling code's process. getPolicyList
 * asks the process object service for the policies in the event's scope node, keeps those the
 * event triggers, and returns them sorted by label. executePolicy fetches the system
 * authentication token on first use, caches it, and passes the policy, event, token and this
 * agent's handlers to a single shared PolicyExecutor. A failed token fetch is kept in
 * initializationError, and executePolicy throws while that message is set.
 */
package com.dorvodor.reactor.services.policyExecution;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.processMediation.Policy;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;
import com.dorvodor.util.ErrorHandler;
import com.dorvodor.util.ExceptionHandler;
import com.dorvodor.util.UniqueId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Agent component that looks up the policies triggered by an event
 * and executes policies locally.
 */
public class PolicyExecutionAgent
{
	/**
	 * Static, so every agent and every anonymous handler below logs through the same logger.
	 */
	private static Log log = LogFactory.getLog(PolicyExecutionAgent.class);
	
	private Comparator policyComparator = new PolicyComparator();

	/**
	 * Passed to every executor.execute call. The constructor replaces a null argument with a
	 * handler that only logs a localized message.
	 */
	private ExceptionHandler exceptionHandler = null;
	private ErrorHandler errorHandler = null;
	
	/**
	 * Localized message from the most recent failed token fetch. It stays set until getAuthToken
	 * runs again, and getAuthToken runs only while systemAuthToken is null.
	 */
	private String initializationError = null;
	private String systemAuthToken;
	private BsfProperties bsfProperties;
	
	private PolicyExecutor executor;

	public PolicyExecutionAgent()
	{
		// Both handlers null, so the constructor installs its logging defaults.
		this(null, null);
	}

	
	public PolicyExecutionAgent(
			ExceptionHandler exceptionHandler,
			ErrorHandler errorHandler)
	{
		this.exceptionHandler = exceptionHandler;
		if (this.exceptionHandler == null)
			this.exceptionHandler = new ExceptionHandler()
			{
				public void handle(Exception ex)
				{
					log.error(
							Localizer.localizeWithParams(
									"LsBpmErrors",
									"error.policyExec.exception.fmt",
									ex.toString()));
				}
			};

		this.errorHandler = errorHandler;
		if (this.errorHandler == null)
			this.errorHandler = new ErrorHandler()
			{
				public void handle(Error er)
				{
					log.error(
							Localizer.localizeWithParams(
									"LsBpmErrors",
									"error.policyExec.error.fmt",
									er.toString()));
				}
			};
		
		bsfProperties = new BsfProperties();
		// Built once per agent and reused by every executePolicy call. It gets false for
		// setUseThread and its own handlers, which log the current thread name and differ from the
		// per-call handlers passed to execute.
		executor = new PolicyExecutor("ExecutingPolicies");
		executor.setUseThread(false);
		executor.setBsfProperties(bsfProperties);
		executor.setExceptionHandler(new ExceptionHandler()
		{
			public void handle(Exception e)
			{
				log.error(Localizer.localizeWithParams(
						"LsBpmErrors",
						"error.policyThreadException.fmt",
						Thread.currentThread().getName(),
						e.toString()));
			}
		});
		executor.setErrorHandler(new ErrorHandler()
		{
			public void handle(Error e)
			{
				log.error(Localizer.localizeWithParams(
						"LsBpmErrors",
						"error.policyThreadError.fmt",
						Thread.currentThread().getName(),
						e.toString()));
			}
		});
	}
	
	/**
	 * Queries the process object service for the list of
	 * applicable policies for the specified event.
	 *
	 * @param trigger the event that must be applicable to each
	 * returned policy.
	 */
	public List getPolicyList(ReactorEvent trigger)
	{
		// A null trigger yields an empty list without contacting any service.
		if ( trigger == null )
			return new ArrayList();

		ReactorObjectId scopeNodeId = trigger.getScopeNodeId();
		// A failed or empty query gives an empty set here, so the result is an empty list.
		Set candidates = queryForPoliciesInScope(scopeNodeId);
		
		Set results = new HashSet();
		
		Iterator i = candidates.iterator();
		while (i.hasNext())
		{
			Policy p = (Policy)i.next();
			if (p.isTriggeredBy(trigger))
			{
				results.add(p);
			}
		}
		
		if ( log.isDebugEnabled() )
			log.debug(
				"Policy Candidates: " + candidates.size() +
				" Hits: " + results.size() );

		// The HashSet drops duplicate policies before sorting, so labels b, null and a come back
		// as null, a, b.
		return sortByLabel( results );
	}

	
	/**
	 * Locally forces the specified policy to be executed for the given event.
	 */
	public void executePolicy(Policy policy, ReactorEvent event)
		throws
			PolicyInstantiationException,
			PolicyFailedException
	{
		// The token is fetched lazily. A null result leaves this field null, so the next call
		// fetches again.
		if (systemAuthToken == null)
			systemAuthToken = getAuthToken();
		
		// Checked after the fetch so that a failure in this same call is reported at once.
		if ( initializationError != null )
			//  Log should already have been written.
			throw new PolicyInstantiationException(initializationError);
			
		// The id combines the policy id with a fresh UniqueId, for example "Policy: 42
		// Instantiation ID: " followed by that id.
		String executionId =
					"Policy: " + policy.getId() +
					" Instantiation ID: " + UniqueId.getId();
		
		executor.execute(
				policy,
				event,
				executionId,
				null,
				systemAuthToken,
				errorHandler,
				exceptionHandler);
	}

	
	private String getAuthToken()
	{
		// Cleared first so that only this fetch's outcome decides whether executePolicy throws.
		initializationError = null;
		ServiceRequestObj request = new ServiceRequestObj(
				"authentication_get_system_token", null);
		ServiceResponseObj response = request.send("AuthenticationService");
		//  First check - Did we even get the authentication token?
		if (response.failed())
		{
			// A failed response does not return early. The token is still read below, and a null
			// token replaces this message.
			initializationError = Localizer.localizeWithParams(
					"LsBpmErrors",
					"error.policyExec.getSystemToken.fmt",
					response);
			log.error(initializationError);
		}
		
		String authToken =
				(String)response.getReturnValue(
						"authentication_token", String.class);
		if (authToken == null)
		{
			//  Second check - We got a response, but no token?
			initializationError = Localizer.localize("LsBpmErrors", "error.policyExec.nullToken.txt");
			log.error(initializationError);
		}
		
		return authToken;
	}


	private Set queryForPoliciesInScope(ReactorObjectId scopeNodeId)
	{
		ServiceRequestObj request = new ServiceRequestObj(
				"process_object_query",
				"PolicyExecutionAgent" );
		
		request.setParameter( "type", "policies_in_scope" );
		request.setParameter( "scopeNodeId", scopeNodeId );

		ServiceResponseObj response = request.send("ProcessObjectService");
		
		if (response.failed())
		{
			log.error(
				Localizer.localizeWithParams(
					"LsBpmErrors",
					"error.policyQuery.fmt",
					new Object[] { request.getType(), response } ) );
			// Query failures are logged and turned into an empty set rather than thrown.
			return new HashSet();
		}
		
		Set policies = (Set)response.getReturnValue("resultSet", Set.class);
		if (policies == null)
			policies = new HashSet();
		
		return policies;
	}


	private List sortByLabel(Set policies)
	{
		// Null or empty input gives a new empty list, so callers never receive null.
		if ( policies == null || policies.size() == 0 )
			return new ArrayList();

		Object[] array = policies.toArray();

		Arrays.sort( array, policyComparator );

		List list = new ArrayList( array.length );
		
		for ( int i = 0; i < array.length; i++ )
			list.add( array[i] );
		
		return list;
	}


	/**
	 * Orders policies by label, putting null labels before any non-null label and comparing the
	 * rest with String.compareTo.
	 */
	static class PolicyComparator implements Comparator
	{
		public int compare(Object aObj, Object bObj)
		{
			String a = ((Policy)aObj).getLabel();
			String b = ((Policy)bObj).getLabel();

			if ( a == null )
			{
				if ( b == null )
					return 0;
				else
					return -1;
			}
			else
			{
				if ( b == null )
					return 1;
				else
					return a.compareTo( b );
			}
		}
	}
}
