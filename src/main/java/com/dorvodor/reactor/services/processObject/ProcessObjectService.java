package com.dorvodor.reactor.services.processObject;

import com.dorvodor.reactor.IdentifierMappingException;
import com.dorvodor.reactor.LabelPath;
import com.dorvodor.reactor.processMediation.ACL;
import com.dorvodor.reactor.processMediation.hibernate.HibConditionalChange;
import com.dorvodor.reactor.processMediation.hibernate.HibMediationObject;
import com.dorvodor.reactor.processMediation.hibernate.HibProcessACE;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

import java.util.Set;

import javax.ejb.EJBLocalObject;

import net.sf.hibernate.Session;

/**
 * The process object service provides access to creating, updating and searching on orria objects:
 * processes, statuses, operands and policies.  These may be expressed as instances (orria objects that
 * observe orria semantics, such as many process objects pointing to a single definition) or as
 * catalog definitions, from which only one at most parent can be instantiated.
 *
 */
public interface ProcessObjectService extends EJBLocalObject {

	/**
	 * As an EJBLocalObject, this interface is reached through a local EJB reference in the same
	 * JVM, so arguments and results are passed by reference: the caller and the bean share the
	 * Session and Set objects they exchange. handleRequest is the generic entry point, taking a
	 * request object and returning a response object. Unlike the other methods, it declares no
	 * checked exception, so failures come back inside the response or as unchecked exceptions. The
	 * getSubtree overload without a Session leaves the choice of session to the implementation.
	 */
	public ServiceResponseObj handleRequest(ServiceRequestObj request);

	/**
	 * Create new process mediation objects according to the
	 * passed in ids and type.  These will be created either
	 * as orria elements if definitionsOnly is false, or as
	 * new elements in the local catalog if definitionsOnly is
	 * true.
	 *
	 * A thrown exception of type @link{ProcessObjectServiceException}
	 * indicates that the objects could not be successfully created
	 * for some reason, such as a duplicate identifier conflict or
	 * unable to persist the objects.
	 *
	 * @param ids a Set of <code>String</code>s that are suggestions
	 *            for the values of the
	 *            <code>reactorObjectId</code> parameters of the
	 *            object to be created.
	 * @param definitionsOnly true if the new objects are created as
	 *        catalog definitions.
	 *
	 * @return a Set of <code>ReactorObjectId</code> whose values are the values actually
	 *         used for the ident of the newly created entities.
	 */
	public Set create(Session s, Set ids, boolean definitionsOnly) throws ProcessObjectServiceException;

	/**
	 * This method is given a Set of ReactorObjectIds and returns a Set of ReactorObjectIds, which is
	 * a Set that represents the reactorObjectId values in the new instances.  If a parameter identity
	 * in the original Set exists, as definition or instance, it is returned and the corresponding position in
	 * the original Set is otherwise ignored.
	 *
	 * If definitionsOnly is true, all new elements are created as catalog definitions.  Otherwise, only
	 * non-matching process elements are created as definitions, and the parent must exist.  Matching
	 * non-process elements are instantiated from their definition and a corresponding parent instance must
	 * exist.
	 *
	 * Repeated values or values that match new instances created in the same set will create
	 * multiple instances in the instance space.
	 *
	 * This is primarily of use for launching instances from catalog definitions
	 *
	 * @param propids reactorObjectIds for the new instances
	 * @return the Set of <code>ReactorObjectId</code>'s actually set in persistence.
	 */
	public Set setOrCreate(Session s, Set propids, boolean definitionsOnly, String returnId) throws ProcessObjectServiceException;

	/**
	 * retrieve single object in ilm method calls for situations where the instance/definition
	 * is unknown.
	 *
	 * @param id reactorObjectId identifying the object to retrieve
	 * @param objectClass indicates the class of the desired object (Process, Operand, Status, Policy, Object)
	 * @return the retrieved object or null if not found
	 * @throws ProcessObjectServiceException if the call fails for other reasons such as inaccessible database
	 */
	public HibMediationObject get(Session session, String id, Class objectClass) throws ProcessObjectServiceException;

	/**
	 * get reactorObjectIds of all elements in the subtree rooted at the object identified by id
	 */
	public Set getSubtree(String id) throws ProcessObjectServiceException;

	/**
	 * get reactorObjectIds of all elements in the subtree rooted at the object identified by id and
	 * having the same bias.
	 *
	 * @param session is the current hibernate database session
	 * @param id is a reactorObjectId for an object whose bias is desired, and which identifies
	 * but does not represent the root of the subtree desired.
	 * @return Set of reactor object ids of all objects in the desired subtree with the same bias,
	 * including the root element
	 * @throws ProcessObjectServiceException if a runtime exception occurs during service invocation
	 */
	public Set getSubtree(Session session, String id) throws ProcessObjectServiceException;

	/**
	 * for any mediation object, set its acl field to the given String acl as the specified role.
	 * The caller should invoke acl-based queries until it changes the indicated object's acl, and
	 * all subsequent operations with the same role are guaranteed to be subject to access control.
	 *
	 * The implementation changes the acl
	 * of the object and all sub-elements with the SAME bias, that are not more conservative.
	 * Permission is thrown if the acl of a the element is set more liberal than its parent, or if
	 * the role does not have permission to change acls.
	 *
	 * @param roid for the objects whose acl should be set
	 * @param roidClass (Process, Status, Operand or Policy)
	 * @param acl the new ACL
	 * @param userId the user making the change
	 * @throws ProcessObjectServiceException if unauthorized or if the object is not found
	 */
	public void setACL(Session s, String roid, Class roidClass, ACL acl, String userId) throws ProcessObjectServiceException;

	/*
	 * deletes a node if running in definition space - use delete in instance space
	 *
	 * definitionDelete
	 *
	 * warn: if there are any instances, an execption is thrown so the calling method
	 * can either cancel or prompt the user for confirmation to perform an instanceDelete
	 *
	 * ProcProcess - prune sub-tree into the instance tree, and delete each instance
	 * StatusProcess - set null for the policy->status and then delete StatusProcess
	 * OperandProcess - evaluate if this OperandProcess is transformed into a processLink, OR
	 *                - if it is a factBook operand, then
	 *                 analyze the removal from the book as if this was an instance space delete
	 */
	public boolean delete(Session s, String roid) throws ProcessObjectServiceException;

	/**
	 *
	 * return a set of objectIds for all stored operands with the given label and valueString
	 * TODO: if this is a link, return the values of the parent operand for the link
	 */
	public Set  getOperandsByLabelAndValue(Session s, String label, String valueString) throws ProcessObjectServiceException;

	/**
	 * return a Set of ObjectIds for all policies that exist in the scope of the given roid
	 */
	public Set  queryPoliciesInScope(Session s, String roid) throws ProcessObjectServiceException;

	/**
	 * return a Set of ObjectIds for all Processes matching the given criteria
	 * TODO: spec should change to include other returnObjects based on subProcessFilter setting
	 * @throws ProcessObjectServiceException
	 */
	public Set queryProcesses(Session session, boolean onlyIds, Integer state, Boolean isDefinition,
		  HibProcessACE ace, boolean expandUser) throws ProcessObjectServiceException;

	/**
	 * return a Set of ObjectIds for the elements of the process tree rooted at roid, down to the
	 * given depth, selected by the return flags
	 * @throws ProcessObjectServiceException
	 */
	public Set queryProcessTree(Session session, String roid, int depth, boolean getSuperprocess, boolean getOperands,
		  boolean getStatuses, boolean getPolicies) throws ProcessObjectServiceException;

	/**
	 * get a set of process objects identified by a given label path and root process, possibly in definition space
	 * @param labelPath label path identifying the objects
	 * @param type is omitted for origin (unspecified) process elements, origin operands, or origin statuses; it must
	 * be indicated if the element specifies a qualified status value, operand value or policy path.
	 * @param definitionsOnly true if only catalog objects should be returned, false if no definitions should be returned
	 * or if both instances and elements should be identified
	 * @return Set of ids of the matching objects
	 * @throws IdentifierMappingException
	 */
	public Set labelPathToIdSet(Session s, LabelPath labelPath, Class type, boolean definitionsOnly)
		  throws ProcessObjectServiceException, IdentifierMappingException;

	/**
	 * get a label path representing a unique path to identify the given element from the most
	 * distant common ancestor
	 * @param roid guid representing an object
	 * @return a label path string containing the labels in descending order that would
	 * select the given object
	 */
	public String idToLabelPath(Session s, String roid) throws ProcessObjectServiceException;

	/**
	 * get list of elements matches an extended reactor query on elements that satisfy the conditions
	 * described by a HibConditionalChange
	 *
	 * @param condition on which the query is based
	 * @return Set of Strings representing reactorObjectId values
	 */
	public Set getPotentialConditionalChanges(Session s, HibConditionalChange condition)
		  throws ProcessObjectServiceException;
}
