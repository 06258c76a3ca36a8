/*
 * Routes process-object service calls either to one in-process ProcessObjectServiceBean shared by
 * all wrappers (deploy type 2) or to an EJB service that each wrapper creates from a home
 * interface found through JNDI. The constructor sets up whichever target the deploy type needs.
 * After that, every delegate method checks deployType and passes its arguments unchanged to that
 * target, returning its result or letting its exception propagate. Separately,
 * shouldSerializeRequest decides whether a request must be serialized, and getSerializationValue
 * keys serialized requests by their root process identifier.
 */
package com.dorvodor.reactor.services.processObject;

import com.dorvodor.reactor.IdentifierMappingException;
import com.dorvodor.reactor.LabelPath;
import com.dorvodor.reactor.event.distribution.DistributionException;
import com.dorvodor.reactor.processMediation.ACL;
import com.dorvodor.reactor.processMediation.hibernate.HibConditionalChange;
import com.dorvodor.reactor.processMediation.hibernate.HibMediationObject;
import com.dorvodor.reactor.processMediation.hibernate.HibProcessACE;
import com.dorvodor.reactor.services.ServiceLookupException;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;
import com.dorvodor.reactor.services.ServiceWrapper;

import java.util.Set;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import net.sf.hibernate.Session;

public class ProcessObjectServiceWrapper extends ServiceWrapper {


	/**
	 * Shared by every wrapper instance in deploy type 2. It is created lazily by the first
	 * constructor call and never replaced afterwards.
	 */
	private static ProcessObjectServiceBean nonEjbService;
	/**
	 * Cached home interface. It stays null until a JNDI lookup succeeds, so a failed lookup is
	 * tried again by the next constructor call.
	 */
	private static ProcessObjectServiceHome ejbHome;

	/**
	 * Field initializers run after super() returns and before the constructor body, so the check
	 * in the constructor already sees the deploy type.
	 */
	private int deployType = getDeployType();

	/**
	 * Set only in EJB mode; it stays null when deployType is 2, which is why every method checks
	 * deployType before touching it.
	 */
	private ProcessObjectService ejbService;
	

	public ProcessObjectServiceWrapper() throws ServiceLookupException {
		super();
		
		// deploy type 2 is the non-EJB deployment
		if ( deployType == 2) {
			// The class-level lock makes concurrent first constructions build only one bean. The
			// bean is published to the static field only after ejbCreate has returned.
			synchronized (ProcessObjectServiceWrapper.class) {
				if (nonEjbService == null) {
					ProcessObjectServiceBean service = new ProcessObjectServiceBean();
					service.ejbCreate();
					nonEjbService = service;
				}
			}
			// Returning here means non-EJB mode never touches JNDI or the EJB home.
			return; //done creating
		}
	
		//not non-ejb enterprise)
		if (ejbHome == null) {
			try {

				InitialContext ic = new InitialContext();
			
				// The JNDI name is the base class's prefix followed by a fixed local path. The
				// object found is the home, not the service itself.
				Object ref = ic.lookup(getJNDIPrefix() + "local/lsbpm/ProcessObjectService"); // this is a home
				ejbHome = (ProcessObjectServiceHome)PortableRemoteObject.narrow(ref, ProcessObjectServiceHome.class);
	

		   } catch (NamingException e) {

				// The NamingException is logged and rethrown as ServiceLookupException, and
				// ejbHome stays null.
				this.getLog().error("Error looking up Service", e);
				throw new ServiceLookupException("Error looking up Service: " + e);
			}
		}

		
		//we have the home interface. Get the service.

		try {
			// Each wrapper instance gets its own service object from the shared home. A
			// CreateException becomes a ServiceLookupException in the same way a lookup failure
			// does.
			ejbService = ejbHome.create();
			return; //done creating
		} catch (CreateException e) {

			this.getLog().error("Error looking up Service", e);
			throw new ServiceLookupException("Error looking up Service: " + e);
		}


	}



	/**
	 * Like every delegate below, it uses the same two-way dispatch on deployType and passes the
	 * caller's session and arguments through untouched.
	 */
	public ServiceResponseObj handleRequest(ServiceRequestObj request) {


		 if (deployType == 2) {
		 	return (nonEjbService.handleRequest(request));
		 } 

		 //not nonejb. get the ejb
		 return  (ejbService.handleRequest(request));
	}
	

	public Set create(Session session, Set pmoList, boolean allowIds) throws ProcessObjectServiceException {
		if (deployType == 2) {
		 	return (nonEjbService.create(session, pmoList, allowIds));
		} 

		//not nonejb. get the ejb
		return  (ejbService.create(session, pmoList, allowIds));
	}

	public Set setOrCreate(Session session, Set pmoList, boolean allowIds, String userId) throws ProcessObjectServiceException {
		if (deployType == 2) {
		 	return (nonEjbService.setOrCreate(session, pmoList, allowIds, userId));
		} 

		//not nonejb. get the ejb
		return  (ejbService.setOrCreate(session, pmoList, allowIds, userId));
	}

	public HibMediationObject get(Session session, String roid, Class type) throws ProcessObjectServiceException {
		if (deployType == 2) {
		 	return (nonEjbService.get(session, roid, type));
		} 

		//not nonejb. get the ejb
		return  (ejbService.get(session, roid, type));
	}

	public Set getSubtree(String rootRoid) throws ProcessObjectServiceException {
		if (deployType == 2) {
		 	return (nonEjbService.getSubtree(rootRoid));
		} 

		//not nonejb. get the ejb
		return  (ejbService.getSubtree(rootRoid));	
	}

	public Set getSubtree(Session session, String rootRoid) throws ProcessObjectServiceException {
		if (deployType == 2) {
		 	return (nonEjbService.getSubtree(session, rootRoid));
		} 

		//not nonejb. get the ejb
		return  (ejbService.getSubtree(session, rootRoid));	
	}	


	public void setACL(Session session, String roid, Class targetClass, ACL newACL, String userId) throws ProcessObjectServiceException {

		if (deployType == 2) {
		 	nonEjbService.setACL(session, roid, targetClass, newACL, userId);
		 	return;
		} 

		//not nonejb. get the ejb
		ejbService.setACL(session, roid, targetClass, newACL, userId);

	}

	public boolean delete(Session session, String roid) throws ProcessObjectServiceException {

		if (deployType == 2) {
		 	return  nonEjbService.delete(session, roid);
		} 

		//not nonejb. get the ejb
		return ejbService.delete(session, roid);
	}

	public Set getOperandsByLabelAndValue(Session session, String label, String indexValue) throws ProcessObjectServiceException {

		if (deployType == 2) {
			return nonEjbService.getOperandsByLabelAndValue(session, label, indexValue);
		}

		return ejbService.getOperandsByLabelAndValue(session, label, indexValue);

	}

	public Set queryPoliciesInScope(Session session, String rootProcessRoid) 
											throws ProcessObjectServiceException{
		if (deployType == 2) {
			return nonEjbService.queryPoliciesInScope(session, rootProcessRoid);
		}

		//not nonejb. get ejb
		return ejbService.queryPoliciesInScope(session, rootProcessRoid);

	}

	public Set queryProcesses (Session session, boolean onlyReturnObjectId, Integer queryState, Boolean isDefinition,
							HibProcessACE ace, boolean roleTranslation) throws ProcessObjectServiceException {
		
		if (deployType == 2) {
			return nonEjbService.queryProcesses(session, onlyReturnObjectId, queryState, 
												isDefinition, ace, roleTranslation);
		}	
		
		//not non ejb. get ejb
		return ejbService.queryProcesses(session, onlyReturnObjectId, queryState, 
												isDefinition, ace, roleTranslation);
	}

	public Set queryProcessTree(Session session, String processRoid, int depth, boolean getSuperprocess, boolean oprnds, 
				boolean stati, boolean policies) throws ProcessObjectServiceException{
		
		if (deployType == 2) {
			return nonEjbService.queryProcessTree(session, processRoid, depth, getSuperprocess, 
															oprnds, stati, policies);
		}	
		
		//not non ejb. get ejb
		return ejbService.queryProcessTree(session, processRoid, depth, getSuperprocess, 
															oprnds, stati, policies);

	}

	public Set labelPathToIdSet(Session session, LabelPath lPath, 
									Class filterClass, boolean definitionsOnly) 
											throws ProcessObjectServiceException, IdentifierMappingException {
		
		if (deployType == 2) {
			return nonEjbService.labelPathToIdSet(session, lPath, filterClass, definitionsOnly);
		}
		
		return ejbService.labelPathToIdSet(session, lPath, filterClass, definitionsOnly);

	}

	public String idToLabelPath(Session session, String roid) throws ProcessObjectServiceException {
		if (deployType == 2) {
			return nonEjbService.idToLabelPath(session, roid);
		}
		
		return ejbService.idToLabelPath(session, roid);	
	}

	public Set getPotentialConditionalChanges(
												Session session,
												HibConditionalChange change) throws ProcessObjectServiceException {
		
		if (deployType == 2) {
			return nonEjbService.getPotentialConditionalChanges(session, change);
		}
		
		return ejbService.getPotentialConditionalChanges(session, change); 												
	}







	/**
	 * The serialization key is the request's root process identifier, taken from the inherited
	 * helper. A DistributionException from that helper propagates to the caller.
	 */
	public String getSerializationValue(ServiceRequestObj request) throws DistributionException {

		return getRootProcessIdentifier(request);
	}

	public boolean shouldSerializeRequest(ServiceRequestObj request) {	



		// A request without a type is never serialized; it falls through to the final return
		// false.
		if (request.getType() != null) {
			
			
			//start with true
			boolean should = true;
			
			//don't serialize ping or create

			String type = request.getType();
			// Ping and create requests are never serialized, whatever their parameters.
			if (type.equals("process_object_ping")) {
				should = false;
			} else if (type.equals("process_object_create")) {
				//why would we need to serialize on this?
				should = false;
			} else if (type.equals("process_object_query")) {
				// Query requests are serialized only when their "type" parameter is exactly
				// "process_tree". A missing sub-type or any other sub-type turns serialization
				// off.
				String subquerytype = (String) request.getParameter("type",
						String.class);
				if (!"process_tree".equals(subquerytype)){
					should = false;
				}
			}


			// Every other request type, and process_tree queries, are serialized only if the
			// request actually carries a process identifier. For example, a delete request without
			// one returns false.
			if (should) {
				//might be a serializable request
				should = requestContainsProcessIdentifier(request);
			}
			
			return should;


		}	

	return false;

	}


	}
