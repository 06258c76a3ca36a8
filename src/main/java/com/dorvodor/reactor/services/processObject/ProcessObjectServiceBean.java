/*
 * Serves requests about processes, statuses, operands and policies that are stored through
 * Hibernate, as a container-created bean that ejbCreate must set up before any request is handled.
 * ejbCreate looks up the session factory and records an init failure that every later request
 * checks. handleRequest picks a handler by request type; each handler checks its parameters, opens
 * its own session, does the work, closes the session and answers with a numeric status. Writes go
 * from incoming mediation objects through id remapping, validation and mapping onto Hibernate
 * entities, then are flushed. Reads turn entities back into mediation objects, with a bit mask
 * choosing which process collections to fill.
 */
package com.dorvodor.reactor.services.processObject;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.Constants;
import com.dorvodor.reactor.FindHibernate;
import com.dorvodor.reactor.IdentifierMappingException;
import com.dorvodor.reactor.LabelPath;
import com.dorvodor.reactor.LabelPathFormatException;
import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.processMediation.ACE;
import com.dorvodor.reactor.processMediation.ACL;
import com.dorvodor.reactor.processMediation.Operand;
import com.dorvodor.reactor.processMediation.OperandLengthException;
import com.dorvodor.reactor.processMediation.Policy;
import com.dorvodor.reactor.processMediation.Process;
import com.dorvodor.reactor.processMediation.ProcessChangeCondition;
import com.dorvodor.reactor.processMediation.ProcessCondition;
import com.dorvodor.reactor.processMediation.ProcessConditionConjunction;
import com.dorvodor.reactor.processMediation.ProcessConditionDisjunction;
import com.dorvodor.reactor.processMediation.ProcessConditionInversion;
import com.dorvodor.reactor.processMediation.ProcessHasStatusCondition;
import com.dorvodor.reactor.processMediation.ProcessMediationObject;
import com.dorvodor.reactor.processMediation.ProcessMediationObjectSet;
import com.dorvodor.reactor.processMediation.ProcessPrecondition;
import com.dorvodor.reactor.processMediation.ProcessStateChange;
import com.dorvodor.reactor.processMediation.ProcessStateEqualsCondition;
import com.dorvodor.reactor.processMediation.ProcessStatusAddition;
import com.dorvodor.reactor.processMediation.ProcessStatusRemoval;
import com.dorvodor.reactor.processMediation.Status;
import com.dorvodor.reactor.processMediation.TimerSpec;
import com.dorvodor.reactor.processMediation.hibernate.HibACE;
import com.dorvodor.reactor.processMediation.hibernate.HibConditionalChange;
import com.dorvodor.reactor.processMediation.hibernate.HibMediationObject;
import com.dorvodor.reactor.processMediation.hibernate.HibOperand;
import com.dorvodor.reactor.processMediation.hibernate.HibOperandACE;
import com.dorvodor.reactor.processMediation.hibernate.HibPolicy;
import com.dorvodor.reactor.processMediation.hibernate.HibPolicyACE;
import com.dorvodor.reactor.processMediation.hibernate.HibProcess;
import com.dorvodor.reactor.processMediation.hibernate.HibProcessACE;
import com.dorvodor.reactor.processMediation.hibernate.HibReactorEvent;
import com.dorvodor.reactor.processMediation.hibernate.HibStatus;
import com.dorvodor.reactor.processMediation.hibernate.HibStatusACE;
import com.dorvodor.reactor.processMediation.hibernate.HibTimerSpec;
import com.dorvodor.reactor.requests.CreateResponse;
import com.dorvodor.reactor.requests.SetObjectsResponse;
import com.dorvodor.reactor.requests.WorklistQueryResponse;
import com.dorvodor.reactor.services.OgsServiceBean;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;
import com.dorvodor.reactor.services.policyExecution.CompositePolicyMessage;
import com.dorvodor.reactor.services.policyExecution.MessageSender;
import com.dorvodor.reactor.services.policyExecution.PolicyEventMessage;
import com.dorvodor.reactor.services.policyExecution.PolicyException;
import com.dorvodor.reactor.services.policyExecution.PolicyTrigger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.naming.NamingException;

import net.sf.hibernate.Criteria;
import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.expression.Conjunction;
import net.sf.hibernate.expression.Disjunction;
import net.sf.hibernate.expression.Expression;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless EJB for handling requests regarding Reactor objects (Process,
 * Status, Operand, or Policy).
 */
public class ProcessObjectServiceBean extends OgsServiceBean 
{
  /**
   * A String indicating that the EJB init failed.  This is set and logged
   * at startup and used to fail requests at runtime.
   */
  private String initFailed;

  /**
   * Session factory found in ejbCreate and shared by every handler; each handler opens its own
   * session from it. It stays null when the lookup fails, and initFailed is then set too.
   */
  private SessionFactory hibernate = null;

  /**
   * Used both for error logging and, through isDebugEnabled and debug, for the many debug messages
   * whose strings are only built when debug is on.
   */
  private Log log = LogFactory.getLog(ProcessObjectServiceBean.class);

  /**
   * Called when this EJB is first created.  Gets a Hibernate session factory
   * for later use.
   */
  public void ejbCreate()
  {
    // Configuration must load first, because the JNDI name of the session factory is read from it
    // on the next step.
    loadConfig();
    hibernate = FindHibernate.getSessionFactory(getConfig("hibernate.session-factory.jndi-name"));
    // A failed lookup doesn't throw. It leaves a localized message in initFailed, and
    // handleRequest and ping then answer 502 instead of using a null factory.
    if (hibernate == null)
    {
      initFailed = Localizer.localize("LsBpmErrors",
          "error.hibernateLookup.fmt");
      log.error(initFailed);
      return;
    }
    if (isDebugEnabled())
      debug("Started Hibernate POS.");
  }

  /**
   * Get the name of this POS.
   * 
   * @return The name of the POS
   */
  public String getName()
  {
    return "ProcessObjectService";
  }

  /**
   * Handles a service request by calling one of the other POS methods depending
   * on the given request's content.
   * 
   * @param request The POS request
   * @return A response indicating success or failure
   */
  public ServiceResponseObj handleRequest(ServiceRequestObj request)
  {
    String requestType = null;

    if (isDebugEnabled())
      debug("ProcessObjectService received request:" + 
             Constants.LINESEP + request);
      
    // Checked before dispatch, so no handler runs when ejbCreate could not get a session factory.
    if (initFailed != null)
    {
      ServiceResponseObj response = 
        new ServiceResponseObj(502, 
            initFailed);
      // setEJBRollback gets the failure response here, just as it gets every dispatched response
      // below.
      setEJBRollback(response);
      return response;
    }

    // A null type makes the first equals call throw inside the try below, and the catch turns that
    // into a 500 response.
    requestType = request.getType();

    ServiceResponseObj response;
    try 
    {
      // Only these twelve request types are dispatched. Anything else gets a 400 naming the
      // unknown type, and other public methods of this bean are not reached from here.
      if (requestType.equals("process_object_ping")) 
        response = ping(request);
      else if (requestType.equals("process_object_create")) 
        response = create(request);
      else if (requestType.equals("process_object_delete")) 
        response = delete(request);
      else if (requestType.equals("process_object_set")) 
        response = set(request);
      else if (requestType.equals("process_object_get")) 
        response = get(request);
      else if (requestType.equals("process_object_query")) 
        response = query(request);
      else if (requestType.equals("process_object_get_operand_ids_by_label_and_value"))
        response = getOperandIdsByLabelAndValue(request);
      else if (requestType.equals("process_object_get_process_ids_for_operands_by_label_and_value"))
        response = getProcessIdsForOperandsByLabelAndValue(request);
      else if (requestType.equals("process_object_label_path_to_id_set"))
        response = labelPathToIdSet(request);
      else if (requestType.equals("process_object_id_to_label_path"))
        response = idToLabelPath(request);
      else if (requestType.equals("process_object_set_acl"))
        response = setACL(request); 
      else if (requestType.equals("process_object_purge")) 
        response = purge(request);
      else
        response = 
          new ServiceResponseObj(400,
            "Received unrecognized request_type '" + requestType + "'");
    }
    catch (Exception e)
    {
      // Any exception a handler lets out becomes a 500 response carrying that exception, so
      // handleRequest itself never throws.
      response = new ServiceResponseObj(500, e);
    }
  
    // Every response, success or failure, goes through setEJBRollback before it is returned.
    setEJBRollback(response);

    return response;
  }

  /**
   * Determine if the POS is running by returning a response to a ping
   * service request.
   * 
   * @param request The POS ping request
   * @return A response indicating success
   */
  public ServiceResponseObj ping(ServiceRequestObj request)
  {
    // Each public handler checks its own type again and answers 405 on a mismatch, so calling a
    // handler directly with the wrong request is refused.
    if (!"process_object_ping".equals(request.getType()))
    {
      return new ServiceResponseObj(
          405,
          "expected: " + "process_object_ping"
              + " +got: " + request.getType());
    }
    // Lets a caller tell a bean whose init failed (502) from one that is running (200).
    if (initFailed != null)
    {
      return new ServiceResponseObj(
          502,
          "ProcessObjectService received ping request, but is not "
              + "properly initialized.  initFailed= " + initFailed);
    }

    return new ServiceResponseObj(200, "Ping request received.");
  }

  /**
   * Create Reactor objects from Process Mediation Objects by mapping them to
   * Hibernate objects and storing them to the database.  If saving these
   * objects was successful, a response containing the created Reactor objects
   * with IDs is returned.  If unsuccessful, an error response with a
   * description of the error is returned.
   * 
   * @param request The POS create request
   * @return A response containing the created objects, or an error description
   */
  public ServiceResponseObj create(ServiceRequestObj request)
  {
    if (isDebugEnabled())
      debug("In POS.create.");
    
    if (!"process_object_create".equals(request.getType()))
    {
      return new ServiceResponseObj(
          405,
          "expected: " + "process_object_create"
              + " +got: " + request.getType());
    }
    
    // Only requests whose sender is exactly "ProcessCommandService" may create. A missing sender
    // gives 404 and any other sender gives 410.
    String sender = (String) request.getParameter(
        "sender", String.class);
    if (sender == null)
      return new ServiceResponseObj (404, 
          "no 'sender' parameter");
    
    if (! sender.equals("ProcessCommandService"))
      return new ServiceResponseObj (410, "service denied"); 
    
    // A missing trustIds parameter counts as false, so by default the incoming ids are replaced
    // with newly generated ones before saving.
    Boolean trust = (Boolean) request.getParameter("trustIds", 
        Boolean.class);
    if (trust == null)
      trust = Boolean.FALSE;
    boolean trustIds = trust.booleanValue();
    
    Set inputObjects = (Set) request.getParameter(
        "objects", Set.class);
    if (inputObjects == null)
      return new ServiceResponseObj (404, 
          "no 'objects' parameter");

    CreateResponse resp;
    Session session = null;
    Set outputObjects = new HashSet();
    
    try
    {
      // The session is opened for this request only and closed in the finally block whatever the
      // outcome.
      session = hibernate.openSession();
      outputObjects = create (session, inputObjects, trustIds);
    } catch (ProcessObjectServiceException e) {
      log.error("Error in create:", e);
      return new ServiceResponseObj(
          500,
          e.getMessage());      
    } catch (HibernateException e) {
      log.error("Error in create:", e);
      return new ServiceResponseObj(
          500,
          e.getMessage());     
    }
    finally
    {
      try {session.close();} catch (HibernateException ignore){}
    }
    
    // The count is the number of created objects that the session overload returns, not the number
    // of entities it saved.
    resp = new CreateResponse(200, "Save or update on " +
        outputObjects.size() + " processes (and any associated objects) and root PAOs successful.");
    resp.setCreatedObjects(outputObjects);
    
    return resp;
   }
  
  /**
   * Runs in a fixed order: optional id remapping, validation against the session, mapping onto
   * Hibernate entities, saving each persistable entity, one flush, then conversion of the created
   * entities back to mediation objects. Validation sees the final ids because remapping comes
   * first. setOrCreate calls this with trustIds set to true after it has already remapped ids on
   * its own copies.
   */
  public Set create (Session session, 
      Set inputObjects,
      boolean trustIds) throws ProcessObjectServiceException
  {
    if (isDebugEnabled())
      debug("I need to create " + inputObjects.size() + " objects.");

    try 
    {
      if (isDebugEnabled())
        debug ("Remapping ids for create call...");
      // With untrusted ids every object gets a new id from IdTransformer. With trusted ids the
      // caller's ids are saved as given.
      if (!trustIds)
        IdTransformer.generateNewIds(inputObjects);
    }
    catch (IdTransformException e1)
    {
      log.error("Remapping problem in create: ", e1);    
      throw new ProcessObjectServiceException ("Unable to re-map object ids for create: ", e1);
    }

    try
    {
      if (isDebugEnabled())
        debug ("validating for create...");
      // The validator gets the session, so its checks can consult objects that already exist; a
      // failure is rethrown as ProcessObjectServiceException.
      CreateValidator validator = new CreateValidator(session);
      validator.validate(inputObjects);
    }
    catch (CreateValidationException e)
    {
      log.error("Validation problem in create: ", e);   
      throw new ProcessObjectServiceException ("Unable to validate objects for create: ", e);
    }

    try
    {
      if (isDebugEnabled())
        debug("mapping to hiber...");
      
      // The returned set holds the entities built from the input together with their links. It
      // separates what must be saved from what was created.
      ProcessMediationObjectSet pmoSet = mapToHibernateObjects(inputObjects, session);

      if (isDebugEnabled())
        debug("saving.");
      
      Set persistableHibernateObjects = pmoSet.getAllPersistableHibernateObjects();
  
      if (isDebugEnabled())
        debug(persistableHibernateObjects.size() + " items to persist:");
      
      Iterator iter = persistableHibernateObjects.iterator();
      while (iter.hasNext())
      {
        HibMediationObject saveMe = (HibMediationObject)iter.next();
        if (isDebugEnabled())
          debug("about to persist " + saveMe + " with id " + 
            saveMe.getReactorObjectId());
        // Each entity is saved on its own; nothing reaches the database until the flush that
        // follows.
        session.save(saveMe);
      }
  
      // Flushing here makes insert failures show up inside this try, where they become a
      // ProcessObjectServiceException and the transaction is marked for rollback.
      session.flush();

      Set createdHibernateObjects = pmoSet.getAllCreatedHibernateObjects();
  
      // Only the created entities are converted and returned, using the full population spec of
      // the single-object converter.
      return convertToReactor(createdHibernateObjects);      
    }
    catch (HibernateException e)
    {
      // ejbContext can be null when the bean runs outside a container; then no rollback is marked
      // and only the exception is thrown.
      if (ejbContext != null) ejbContext.setRollbackOnly();
      throw new ProcessObjectServiceException ("Hibernate error on create attempt: ", e);
    }
  }
  
  /**
   * Maps Process Mediation Objects to Hibernate objects retaining
   * their associations.
   * 
   * @param pmos Set of Process Mediation Objects
   * @return A ProcessMediationObjectSet
   */
  private ProcessMediationObjectSet mapToHibernateObjects(Set pmos, Session session)
    throws ProcessObjectServiceException
  {
    // Builds the entity set in stages on one set object: first the entities for processes,
    // operands, policies and statuses, then preconditions and change conditions, and last the
    // links for current statuses and between processes. The association steps come after all
    // creating steps.
    ProcessMediationObjectSet pmoSet =
      ProcessMediationObjectSet.createProcessMediationObjectSet(session, pmos);
    pmoSet.createHibernateProcesses();
    pmoSet.createHibernateOperands();
    pmoSet.createHibernatePolicies();
    pmoSet.createHibernateStatuses();
    pmoSet.createHibernatePreconditions();
    pmoSet.createHibernateChangeConditions();
    pmoSet.associateCurrentHibernateStatuses();
    pmoSet.associateProcesses();
    return pmoSet;
  }
    
  /**
   * Collects the process, optionally its parent, statuses, operands and policies,
   * and its subprocesses down to maxDepth (-1 for unlimited).
   */
  private Set conditionalExplodeProcess(HibProcess p, int maxDepth, boolean includeParent,
      boolean includeStatuses, boolean includeOperands,
      boolean includePolicies)
  {
    // Public entry of the recursion; it starts at depth 0, the only depth where the parent can be
    // added.
    return conditionalExplodeProcess(p, maxDepth, 0, includeParent, includeStatuses, includeOperands, includePolicies);
  }
  /**
   * Gathers p and, by the flags, its statuses, operands and policies, then recurses into
   * subprocesses while depth allows. Example with maxDepth 1: p at depth 0 adds its subprocesses
   * at depth 1, and those stop because 1 < 1 is false; maxDepth 0 gives only p and its parts; -1
   * walks the whole tree.
   */
  private Set conditionalExplodeProcess(HibProcess p, int maxDepth, int currentDepth,
      boolean includeParent, boolean includeStatuses, boolean includeOperands,
      boolean includePolicies)
  {
    Set s = new HashSet();
    s.add(p);
    // The parent alone is added, and only for the starting process, so deeper calls never pull in
    // their parents, which are already in the set.
    if (includeParent && currentDepth == 0)
    {
      // note that the parent does not need to walk its children, as those would be duplicates
      if (p.getParent() != null)
        s.add(p.getParent());
    }
    if (includeStatuses)
      s.addAll(p.getStatuses());
    if (includeOperands)
      s.addAll(p.getOperands());
    if (includePolicies)
      s.addAll(p.getPolicies());
    if (maxDepth == -1 || currentDepth < maxDepth)
    {
      Set subs = p.getSubprocesses();
      Iterator iter = subs.iterator();
      while (iter.hasNext())
      {
        HibProcess cur = (HibProcess)iter.next();
        // The union goes into a HashSet, so an entity reached twice is kept once.
        s.addAll(conditionalExplodeProcess(cur,
          maxDepth, currentDepth + 1,
          includeParent, includeStatuses, includeOperands, includePolicies));
      }
    }
    return s;
  }
  
  /**
   * Create any new objects and modifies any existing objects as specified 
   * using set-or-create semantics.  In this case, the request must have a 
   * Set of Reactor objects, some of which may be existing objects that will 
   * be replaced, and others of which may be new objects.
   * 
   * If saving these objects is successful, a response with created and
   * replaced objects is returned to the requestor.  If not, an error response 
   * with a description of the error is returned.
   * 
   * @param request The POS set request
   * @return A response containing the created and replaced objects, or an error description
   */
  public ServiceResponseObj set(ServiceRequestObj request)
  {
    if (!"process_object_set".equals(request.getType()))
    {
      return new ServiceResponseObj(
          405,
          "expected: " + "process_object_set"
              + " got: " + request.getType());
    }

    // Same default as in create: trustIds is false unless the request sets it.
    Boolean trust = (Boolean) request.getParameter("trustIds", 
        Boolean.class);
    if (trust == null)
      trust = Boolean.FALSE;
    boolean trustIds = trust.booleanValue();
    
    Set inputObjects = (Set) request.getParameter("objects", 
        Set.class);
    if (inputObjects == null)
    {
      return new ServiceResponseObj(404, 
        "no 'objects' parameter");
    }

    SetObjectsResponse ret;
    Session session = null;
    Set outputObjects = new HashSet();

    try {
      session = hibernate.openSession();
      
      // Unlike create, set has no sender check; the request's user id is passed on for the update
      // events.
      outputObjects = setOrCreate(session, inputObjects, trustIds, 
          request.getUserID());
    } catch (ProcessObjectServiceException e) {
      log.error("Error in set:", e);
      return new ServiceResponseObj(
          500,
          e.getMessage());
      
    } catch (HibernateException e) {
      log.error("Error in set:", e);
      return new ServiceResponseObj(
          500,
          e.getMessage());
    }
    finally
    {
      try {session.close();} catch (HibernateException ignore){}
    }
    
    // The count covers both created and replaced objects, as returned by setOrCreate.
    ret = new SetObjectsResponse(200, 
      "Set or create on " + outputObjects.size() + 
      "processes (and any associated objects) successful.");
    ret.setModifiedObjects(outputObjects);
    return ret;
  }
  
  /**
   * Splits the input into new objects and objects that replace existing entities, optionally gives
   * new ids to the new ones, creates those, updates the rest, sends operand update events and
   * flushes once more. Validation or Hibernate failures mark rollback and come back as
   * ProcessObjectServiceException; that exception from create or set passes through unchanged.
   */
  public Set setOrCreate (Session session, Set objects, 
      boolean trustIds, String userId) throws ProcessObjectServiceException
  {
    if (isDebugEnabled())
      debug("Total " + objects.size() + " objects to setorcreate.");
    
    try
    {
      Set newObjects = new HashSet();
      Set replacementObjects = new HashSet();
      Map hibObjects = new HashMap();
  
      // begin by splitting the objects into sets of creates and modifies
      for (Iterator iter = objects.iterator(); iter.hasNext();)
      {
        Object t = iter.next();
        if (!(t instanceof ProcessMediationObject))
          throw new SetValidationException("Received a non-ProcessMediationObject " + t);
  
        ProcessMediationObject pmo = (ProcessMediationObject)t;
        Object existing = getExistingObject(pmo.getId(), session);
        if (existing == null)
        {
          newObjects.add(pmo);
        }
        else
        {
          if (existing instanceof HibProcess)
          {
            if (!(pmo instanceof Process))
              throw new SetValidationException (
                "Trying to set non-process object into existing process with id " + 
                pmo.getId());
          }
          else if (existing instanceof HibOperand)
          {
            if (!(pmo instanceof Operand))
              throw new SetValidationException (
                "Trying to set non-operand object into existing operand with id " +
                pmo.getId());
          }
          else if (existing instanceof HibStatus)
          {
            if (!(pmo instanceof Status))
              throw new SetValidationException (
                "Trying to set non-status object into existing status with id " +
                pmo.getId());
          }
          else if (existing instanceof HibPolicy)
          {
            if (!(pmo instanceof Policy))
              throw new SetValidationException (
                "Trying to set non-policy object into existing policy with id " + 
                pmo.getId());
          }
  
          replacementObjects.add(pmo);
  
          if (isDebugEnabled())
            debug("placing into hibobjects: " + pmo.getId() + " -> " + existing);
          // Maps each replacement's id to the entity it will overwrite; set looks entities up here
          // by that same id and returns exactly these entities.
          hibObjects.put(pmo.getId(), existing);
        }
      }
  
      if (isDebugEnabled())
      {
        debug("Total new objects = " + newObjects.size());
        debug("Total set objects = " + replacementObjects.size());
        debug("Total map objects = " + hibObjects.size());
      }
      
      // Both sets are copied first, so id remapping only changes the copies. New ids are generated
      // for new objects alone, and the returned map is then applied to the replacement copies so
      // their references to those new objects follow the new ids.
      if (!trustIds)
      {
        try
        {
          // copy the PMO sets before their ids are remapped
          Set clonedObjects = new HashSet();
          for (Iterator i = newObjects.iterator(); i.hasNext(); )
          {
            ProcessMediationObject pmo = (ProcessMediationObject)i.next();
            clonedObjects.add(pmo.copy());
          }
          if (isDebugEnabled())
            debug("Copied create-set has " + clonedObjects.size() + " objects.");
          newObjects = clonedObjects;
  
          clonedObjects = new HashSet();
          for (Iterator i = replacementObjects.iterator(); i.hasNext(); )
          {
            ProcessMediationObject pmo = (ProcessMediationObject)i.next();
            clonedObjects.add(pmo.copy());
          }
          if (isDebugEnabled())
            debug("Copied set-set has " + clonedObjects.size() + " objects.");
          replacementObjects = clonedObjects;
  
          // generate new ids for the new objects only
          Map idMap = IdTransformer.generateNewIds(newObjects);
          if (isDebugEnabled())
            debug("Transform map has size " + idMap.size());
          
    
          // Only writes debug lines; it does not change hibObjects.
          for (Iterator i = hibObjects.entrySet().iterator(); i.hasNext(); )
          {
            Map.Entry pair = (Map.Entry)i.next();
            String roid = (String)pair.getKey();
            HibMediationObject pmo = (HibMediationObject)pair.getValue();
            if (isDebugEnabled())
              debug(roid + " -> " + pmo.getReactorObjectId());
          }
          
          // remap references in the replacement objects to the new ids
          IdTransformer.remapIds (replacementObjects, idMap);
        }
        catch (IdTransformException e)
        {
          log.error("ID transform problem in create: ", e);    
          throw new ProcessObjectServiceException ("Unable to transform IDs in create: ", e);
        }
      }
  
      // pass creates on to create()
      if (isDebugEnabled())
        debug("sending " + newObjects.size() + " to create...");
      // Ids are final at this point, so create is told to trust them. Because create runs and
      // flushes before set, a status created in this call can be found when set links current
      // statuses.
      Set createdObjects = create(session, newObjects, true);
  
      // pass modifies on to set
      if (isDebugEnabled())
        debug("sending " + replacementObjects.size() + " to set...");
      // Updates the matched entities in place and returns them converted back to mediation
      // objects.
      Collection replacedObjects = set(session, replacementObjects, hibObjects);
      
      try
      {
        // Events are built from the replacement objects as sent, after the updates but before the
        // final flush. A PolicyException fails the whole call.
        sendUpdateNotifications(replacementObjects, userId);
      } catch (PolicyException e) {
        throw new ProcessObjectServiceException ("Unable to trigger policy.", e);
      }
  
      session.flush();
  
      // The result is the union of created and replaced objects, each as a mediation object.
      Set reactorOutputObjects = new HashSet();
      reactorOutputObjects.addAll(createdObjects);
      reactorOutputObjects.addAll(replacedObjects);
  
      return reactorOutputObjects;      
    }
    catch (SetValidationException e)
    {
      if (ejbContext != null) ejbContext.setRollbackOnly();
      log.error("Exception during setOrCreate: ", e);
      throw new ProcessObjectServiceException ("Exception during setOrCreate", e);
    }
    catch (CreateValidationException e)
    {
      if (ejbContext != null) ejbContext.setRollbackOnly();
      log.error("Exception during setOrCreate: ", e);
      throw new ProcessObjectServiceException ("Exception during setOrCreate", e);      
    }
    catch (HibernateException e)
    {
      if (ejbContext != null) ejbContext.setRollbackOnly();
      log.error("Exception during setOrCreate: ", e);
      throw new ProcessObjectServiceException ("Exception during setOrCreate", e);
    }
  }

  /**
   * Validates all replacements against their stored entities, then copies each one's fields onto
   * its entity by kind and calls update, with one flush at the end. Any exception, validation
   * failures included, marks rollback and is rethrown wrapped.
   */
  private Collection set (Session session, Set replacementObjects, Map hibObjects)
    throws ProcessObjectServiceException
  {
    try
      {
        SetValidator validator = new SetValidator(session);
        validator.validate(replacementObjects, hibObjects);
  
        for (Iterator iter = replacementObjects.iterator(); iter.hasNext();)
        {
          ProcessMediationObject pmo = (ProcessMediationObject)iter.next();
          if (pmo instanceof Process)
          {
            Process p = (Process)pmo;
            HibProcess pHib = (HibProcess)hibObjects.get(p.getId());
  
            pHib.setLabel(p.getLabel());
            pHib.setIsDefinition(p.isDefinition());
            pHib.setDescription(p.getDescription());
            pHib.setStartDate(p.getStartDate());
            pHib.setEndDate(p.getEndDate());
            pHib.setState(p.getState());
            
            // Attribute keys whose incoming value is null are removed, then all incoming keys are
            // written. Example: stored {a, b} and incoming {b, c} end as {b, c}, with b taking the
            // new value.
            for (Iterator i = pHib.getAttributes().keySet().iterator(); i.hasNext();)
            {
              String oldKey = (String)i.next();
              if (p.getAttribute(oldKey) == null)
                i.remove();
            }
            for (Iterator i = p.getAttributeKeys().iterator(); i.hasNext();)
            {
              String newKey = (String)i.next();
              pHib.getAttributes().put(newKey, p.getAttribute(newKey));
            }
  
            // now do TimerSpecs
            pHib.getTimerSpecs().clear();
            List timers = p.getTimers();
            List timerIds = p.getTimerIds();
            for (int curTimer = 0; curTimer < timers.size(); curTimer++)
            {
              TimerSpec timer = (TimerSpec)timers.get(curTimer);
              HibTimerSpec timerSpecHib = new HibTimerSpec();
              timerSpecHib.setScheduleDate(timer.getScheduleDate());
              timerSpecHib.setScheduleExpression(timer.getScheduleExpression());
              timerSpecHib.setRepeatExpression(timer.getRepeatExpression());
              timerSpecHib.setRepeatCount(timer.getRepeatCount());
              timerSpecHib.setEndDate(timer.getEndDate());
              timerSpecHib.setEndExpression(timer.getEndExpression());
              timerSpecHib.setCalendar(timer.getCalendar());
              timerSpecHib.setDescription(timer.getDescription());
  
              ReactorEvent event = timer.getEvent();
              if (event == null)
                timerSpecHib.setEvent(null);
              else
              {
                HibReactorEvent eventHib = new HibReactorEvent (event.getEventName(), event.getEventSource());
                if (event.getScopeNodeId() != null)
                  eventHib.setScopeNodeId(event.getScopeNodeId().getId());
                Map attributes = event.getEventAttributes();
                
                if (attributes != null)
                {
                  Set keys = attributes.keySet();
                  Iterator attrIter = keys.iterator();
                  while (attrIter.hasNext())
                  {
                    String key = (String)attrIter.next();
                    Object value = attributes.get(key);
                    // LabelPath values are stored as their string form in a separate label-path
                    // map, so convertTimersToReactor can rebuild them as LabelPath. Every other
                    // value is cast to String.
                    if (value instanceof LabelPath)
                      eventHib.addLabelPathAttribute(key, value.toString());
                    else
                      eventHib.addStringAttribute(key, (String)value);
                  }
                }
                timerSpecHib.setEvent(eventHib);
              }
              
              // Timer ids match timers by index. A timer past the end of the id list gets "" as
              // its started id: three timers and one id give ids for the first only.
              String id = "";
              if (timerIds.size() > curTimer)
                id = (String)timerIds.get(curTimer);
              timerSpecHib.setStartedTimerId(id);
  
              pHib.addTimerSpec(timerSpecHib);
            }
  
            // now do preconditions
            HashSet pmos = new HashSet();
            pmos.add(p);
            // Stored conditions are cleared, and a one-object set is built around this process.
            // The existing entity is registered in it under its id, so the rebuilt conditions
            // attach to this entity instead of a new process.
            pHib.getConditionalChanges().clear();
            
            ProcessMediationObjectSet pmoSet =
              ProcessMediationObjectSet.createProcessMediationObjectSet(session, pmos);
            
            pmoSet.getHibernateObjectSet().addProcess(
              pHib.getReactorObjectId(), pHib);
            pmoSet.createHibernateChangeConditions();
            pmoSet.createHibernatePreconditions();
            
  
            if (isDebugEnabled())
              debug("updating ACL for " + pHib.getLabel());
            
            // Builds the incoming ACEs as process ACE entities, drops stored ones not in that set
            // (HashSet contains, so by equals and hashCode), then adds all incoming ones. The
            // status, operand and policy branches follow the same pattern with their own ACE
            // types.
            Set newACEs = new HashSet();
            ACL acl = p.getACL();
            for (Iterator aceIter = acl.iterator(); aceIter.hasNext();)
            {
              ACE ace = (ACE)aceIter.next();
              HibProcessACE newACE = 
                new HibProcessACE(ace.getType(), ace.getName(), ace.getRole());
              newACEs.add(newACE);
            }
  
            if (isDebugEnabled())
              debug("newACL has " + newACEs.size() + " elements");
            if (isDebugEnabled())
              debug("oldACL has " + pHib.getACL().size() + " elements");
            for (Iterator aceIter = pHib.getACL().iterator(); aceIter.hasNext();)
            {
              HibProcessACE existing = (HibProcessACE)aceIter.next();
              if (!newACEs.contains(existing))
                aceIter.remove();
            }
  
            for (Iterator aceIter = newACEs.iterator(); aceIter.hasNext();)
            {
              pHib.addACE((HibProcessACE)aceIter.next());
            }
  
            Set hibCurrentStatuses = pHib.getCurrentStatuses();
            // Statuses to drop are collected first and removed in a second loop, so the set being
            // iterated is not changed during iteration.
            Set needToRemove = new HashSet();
            for (Iterator statIter = hibCurrentStatuses.iterator(); statIter.hasNext();)
            {
              HibStatus s = (HibStatus)statIter.next();
              ReactorObjectId troid = new ReactorObjectId(s.getReactorObjectId());
              if (!p.getCurrentStatuses().contains(troid))
              {
                if (isDebugEnabled())
                  debug("currentstatus " + s + " doesn't exist anymore in incoming "
                        + "process-to-set");
                needToRemove.add(s);
              }
            }
  
            for (Iterator statIter = needToRemove.iterator(); statIter.hasNext();)
            {
              HibStatus s = (HibStatus)statIter.next();
              pHib.removeCurrentStatus(s);
            }
  
            /*
             * now add all of the new current statuses, comparing against
             * the ids of the existing ones
             */
            Set hibCurrentStatusIds = extractToReactorObjectIdsFromHibernateObjects (hibCurrentStatuses);
  
            Set pCurrentStatuses = p.getCurrentStatuses();
            for (Iterator statIter = pCurrentStatuses.iterator(); statIter.hasNext(); )
            {
              ReactorObjectId roid = (ReactorObjectId)statIter.next();
              if (!hibCurrentStatusIds.contains(roid))
              {
                // ask for status
                HibStatus add = getStatus(roid.getId(), session);
                if (add == null)
                  throw new SetValidationException ("Unable to find existing status for ID " + 
                    roid + ".  This status cannot be new in a call to set.");
                pHib.addCurrentStatus(add);
              }
            }
  
            // update re-attaches the entity to this session; the change is written by the flush
            // after the loop.
            session.update(pHib);
          }
          else if (pmo instanceof Status)
          {
            Status s = (Status)pmo;
            HibStatus sHib = (HibStatus)hibObjects.get(s.getId());
  
            sHib.setLabel(s.getLabel());
            sHib.setDescription(s.getDescription());
            sHib.setScope(s.getScope());
  
            for (Iterator i = sHib.getAttributes().keySet().iterator(); i.hasNext();)
            {
              String oldKey = (String)i.next();
              if (s.getAttribute(oldKey) == null)
                i.remove();
            }
            for (Iterator i = s.getAttributeKeys().iterator(); i.hasNext();)
            {
              String newKey = (String)i.next();
              sHib.getAttributes().put(newKey, s.getAttribute(newKey));
            }
            
            if (isDebugEnabled())
              debug("updating ACL for " + sHib.getLabel());
            
            Set newACEs = new HashSet();
            ACL acl = s.getACL();
            for (Iterator aceIter = acl.iterator(); aceIter.hasNext();)
            {
              ACE ace = (ACE)aceIter.next();
              HibStatusACE newACE = 
                new HibStatusACE(ace.getType(), ace.getName(), ace.getRole());
              newACEs.add(newACE);
            }
  
            if (isDebugEnabled())
              debug("newACL has " + newACEs.size() + " elements");
            if (isDebugEnabled())
              debug("oldACL has " + sHib.getACL().size() + " elements");
            for (Iterator aceIter = sHib.getACL().iterator(); aceIter.hasNext();)
            {
              HibStatusACE existing = (HibStatusACE)aceIter.next();
              if (!newACEs.contains(existing))
                aceIter.remove();
            }
  
            for (Iterator aceIter = newACEs.iterator(); aceIter.hasNext();)
            {
              sHib.addACE((HibStatusACE)aceIter.next());
            }
            
            session.update(sHib);
          }
          else if (pmo instanceof Operand)
          {
            Operand o = (Operand)pmo;
            HibOperand oHib = (HibOperand)hibObjects.get(o.getId());
  
            oHib.setLabel(o.getLabel());
            oHib.setDescription(o.getDescription());
            // Scope, large value and index value are overwritten directly; the attribute and ACL
            // steps that follow work like those of the process branch.
            oHib.setScope(o.getScope());
            oHib.setLargeValue(o.getLargeValue());
            oHib.setIndexValue(o.getIndexValue());
  
            for (Iterator i = oHib.getAttributes().keySet().iterator(); i.hasNext();)
            {
              String oldKey = (String)i.next();
              if (o.getAttribute(oldKey) == null)
                i.remove();
            }
            for (Iterator i = o.getAttributeKeys().iterator(); i.hasNext();)
            {
              String newKey = (String)i.next();
              oHib.getAttributes().put(newKey, o.getAttribute(newKey));
            }
            
            if (isDebugEnabled())
              debug("updating ACL for " + oHib.getLabel());
            
            Set newACEs = new HashSet();
            ACL acl = o.getACL();
            for (Iterator aceIter = acl.iterator(); aceIter.hasNext();)
            {
              ACE ace = (ACE)aceIter.next();
              HibOperandACE newACE = 
                new HibOperandACE(ace.getType(), ace.getName(), ace.getRole());
              newACEs.add(newACE);
            }
  
            if (isDebugEnabled())
              debug("newACL has " + newACEs.size() + " elements");
            if (isDebugEnabled())
              debug("oldACL has " + oHib.getACL().size() + " elements");
            for (Iterator aceIter = oHib.getACL().iterator(); aceIter.hasNext();)
            {
              HibOperandACE existing = (HibOperandACE)aceIter.next();
              if (!newACEs.contains(existing))
                aceIter.remove();
            }
  
            for (Iterator aceIter = newACEs.iterator(); aceIter.hasNext();)
            {
              oHib.addACE((HibOperandACE)aceIter.next());
            }
  
            session.update(oHib);
          }
          else if (pmo instanceof Policy)
          {
            Policy p = (Policy)pmo;
            HibPolicy pHib = (HibPolicy)hibObjects.get(p.getId());
  
            pHib.setLabel(p.getLabel());
            pHib.setDescription(p.getDescription());
            // Event source and name, language, security policy and source code are copied as
            // given; attributes and ACL then follow the process branch pattern.
            pHib.setEventSource(p.getEventSource());
            pHib.setEventName(p.getEventName());
            pHib.setLanguage(p.getLanguage());
            pHib.setSecurityPolicy(p.getSecurityPolicy());
            pHib.setSourceCode(p.getSourceCode());
            pHib.setSourceCodeType(p.getSourceCodeType());
  
            for (Iterator i = pHib.getAttributes().keySet().iterator(); i.hasNext();)
            {
              String oldKey = (String)i.next();
              if (p.getAttribute(oldKey) == null)
                i.remove();
            }
            for (Iterator i = p.getAttributeKeys().iterator(); i.hasNext();)
            {
              String newKey = (String)i.next();
              pHib.getAttributes().put(newKey, p.getAttribute(newKey));
            }
            
            if (isDebugEnabled())
              debug("updating ACL for " + pHib.getLabel());
            
            Set newACEs = new HashSet();
            ACL acl = p.getACL();
            for (Iterator aceIter = acl.iterator(); aceIter.hasNext();)
            {
              ACE ace = (ACE)aceIter.next();
              HibPolicyACE newACE = 
                new HibPolicyACE(ace.getType(), ace.getName(), ace.getRole());
              newACEs.add(newACE);
            }
  
            if (isDebugEnabled())
              debug("newACL has " + newACEs.size() + " elements");
            if (isDebugEnabled())
              debug("oldACL has " + pHib.getACL().size() + " elements");
            for (Iterator aceIter = pHib.getACL().iterator(); aceIter.hasNext();)
            {
              HibPolicyACE existing = (HibPolicyACE)aceIter.next();
              if (!newACEs.contains(existing))
                aceIter.remove();
            }
  
            for (Iterator aceIter = newACEs.iterator(); aceIter.hasNext();)
            {
              pHib.addACE((HibPolicyACE)aceIter.next());
            }
            
            session.update(pHib);
          }
        }
        
        // A single flush writes every update made in the loop; a failure here is also caught,
        // marked for rollback and wrapped.
        session.flush();
  
        // return them back
        Set hibObjectSet = new HashSet();
        // Returns the entities that were updated, not the incoming objects, so the answer shows
        // what was stored.
        hibObjectSet.addAll(hibObjects.values());
        return convertToReactor(hibObjectSet);
      }
      catch (Exception e)
      {
        if (ejbContext != null) ejbContext.setRollbackOnly();
        log.error("Exception during POS.set", e);
        throw new ProcessObjectServiceException ("Exception during set", e);        
      }
  }
  
  /**
   * Builds one "OperandUpdated" event for each Operand among the replacements and skips other
   * kinds. The events carry process id, operand id, label, both values and the user, and are
   * scoped to the operand's process. All events go to the policy trigger in one call, even an
   * empty list; the returned count is not used by setOrCreate.
   */
  private int sendUpdateNotifications (Set replacementObjects,
      String userId) throws PolicyException, CreateValidationException, 
      HibernateException 
  {
    java.util.ArrayList events = new java.util.ArrayList();
    ReactorEvent event;
    Operand op ;
    for (Iterator iter = replacementObjects.iterator(); iter.hasNext();)
    {     
      Object o = iter.next();
      if (!(o instanceof Operand))
        continue;
      op = (Operand)o;
      String eventName = "OperandUpdated";
      String eventSource = getName();
      Map eventAttributes = new HashMap();
      eventAttributes.put("ProcessID", op.getProcess().toString());
      eventAttributes.put("OperandID", op.getId().toString());
      eventAttributes.put("OperandLabel", op.getLabel());
      eventAttributes.put("OperandLargeValue", op.getLargeValue());
      eventAttributes.put("OperandIndexValue", op.getIndexValue());
      eventAttributes.put("User", userId);
      event = new ReactorEvent(eventName, eventSource, 
          eventAttributes, op.getProcess());
      events.add(event);
    }
 
    PolicyTrigger trigger = new PolicyTrigger();
    trigger.triggerPolicies(events);
    
    return events.size();
  }

  /**
   * Attempts to retrieve an existing Hibernate object.  Checks all existing
   * tables for an object with the given ReactorObjectId.
   *
   * @param roid The ID to search for
   * @param session
   * @return The retrieved object, if found, null if not found
   * @throws ProcessObjectServiceException
   */
  private HibMediationObject getExistingObject(String roid, Session session)
      throws ProcessObjectServiceException
  {
    // Tables are tried in a fixed order (process, status, operand, policy) and the first match
    // wins, so a lookup costs up to four queries and an unknown id runs all four before null is
    // returned.
    HibProcess p = getProcess(roid, session);
    if (p != null)
      return p;
    HibStatus s = getStatus(roid, session);
    if (s != null)
      return s;
    HibOperand o = getOperand(roid, session);
    if (o != null)
      return o;
    HibPolicy pol = getPolicy(roid, session);
    if (pol != null)
      return pol;
    return null;
  }

  /**
   * Gets an object by id.  Pass in the object's reactorObjectId
   * and the Class of the object you are trying to get; you'll get
   * an object of that type only--all tables are searched only
   * when the type is not one of the Reactor object types.
   * 
   * Get requests must supply a type
   * parameter and either an id parameter or a LabelPath parameter.
   * If successful, this returns a reactor object granted that it can
   * be found in the database.
   */
  public ServiceResponseObj get(ServiceRequestObj request)
  {
    if (!"process_object_get".equals(request.getType()))
    {
      return new ServiceResponseObj(
          405,
          "expected: " + "process_object_get" + " +got: "
              + request.getType());
    }
    
    // Type is required here, though it may be Object or any other class; get(Session, ...) then
    // searches every table.
    Class type = (Class)request.getParameter("type",
        Class.class);
    if (type == null)
      return new ServiceResponseObj(404,
          "no object type given to ProcessObjectService for get()");
       
    String id = (String)request.getParameter("id", 
        String.class);

    LabelPath lp = 
      (LabelPath)request.getParameter("labelPath", 
          LabelPath.class);
    
    // Exactly one of id and labelPath must be given: none or both gives 404.
    if (id == null && lp == null) 
      return new ServiceResponseObj(404,
          "Request parameters did not contain an id or LabelPath.");
    
    if (id != null && lp != null)
      return new ServiceResponseObj(404,
          "Request parameters contained both an id and a LabelPath.  " + 
          "Specify one or the other; not both.");

    
    ProcessMediationObject pmo = null;
    Session session = null;
    try
    {
      session = hibernate.openSession();

      HibMediationObject hmo;
      if (id == null)
      {
        // user specified a labelpath; we need an id
        if (isDebugEnabled())
          debug("looking up id for LabelPath: " + lp);
        
        // Label paths are resolved over definitions and instances alike. Zero matches give 420,
        // more than one give 404, and the session is closed before each early return.
        Set ids = labelPathToIdSet(session, lp, type, false);
        if (ids.size() == 0)
        {
          session.flush();
          session.close();
          return new ServiceResponseObj(420);
        }
        else if (ids.size() > 1)
        {
          session.flush();      
          session.close();
          return new ServiceResponseObj(
              404, "The labelpath: " + lp.toString() +
              " resolves to more than one object.");
        }
        id = (String)ids.iterator().next();
      }

      if (isDebugEnabled())
        debug("Handling process_object_get request for id " + id +
           " type " + type);

      // The id from the label path is looked up with the same type filter as a directly given id.
      hmo = get(session, id, type);

      // The request's population spec decides which process collections are filled. A null entity
      // converts to null, which becomes a 420 below.
      pmo = convertToReactor(hmo, this.getPopulationSpec(request));  
      session.close();
    }
    catch (Exception e)
    {
      try {session.close();} catch (HibernateException ignore){}
      log.error("error in get:", e);
      return new ServiceResponseObj(500, 
          e.getMessage());
    }

    // done (out of the try to avoid catching responseobj's)
    ServiceResponseObj response = null;
    if (pmo != null)
    {
      response = new ServiceResponseObj(200);
      response.setReturnValue("object", pmo);
    }
    else
    {
      response = 
        new ServiceResponseObj(420, 
            "Could not get object with id " + id);
    }
    return response;
  }
  
  private ProcessMediationObject convertToReactor (HibMediationObject hib)
  {
    // 4095 has every bit from 1 to 0x200 set, so all process collections are filled. Statuses,
    // operands and policies are always converted in full, whatever the spec.
    return convertToReactor(hib, new Integer(4095));
  }

  private ProcessMediationObject convertToReactor (HibMediationObject hib, Integer populationSpec)
  {
    // Dispatches by entity class; an object of none of the four kinds converts to null.
    if (hib instanceof HibProcess)
      return convertProcessToReactor((HibProcess)hib, populationSpec);
    if (hib instanceof HibStatus)
      return convertStatusToReactor((HibStatus)hib);
    if (hib instanceof HibOperand)
      return convertOperandToReactor((HibOperand)hib);
    if (hib instanceof HibPolicy)
      return convertPolicyToReactor((HibPolicy)hib);
    return null;
  }
  
  /**
   * Keeps list order and drops repeated entities: the first occurrence is converted and later ones
   * are skipped. Unlike the Set overload, a null conversion result is still added to the list.
   */
  private List convertToReactor (List hibObjectList, Integer populationSpec)
  { 
    List reactorObjectList = new ArrayList();
    Set hibObjectSet = new HashSet(); // for tracking duplicates
    ProcessMediationObject reactorObject;

    for(Iterator iter = hibObjectList.iterator(); iter.hasNext();)
    {
      HibMediationObject hmo = (HibMediationObject)iter.next();
      if (!hibObjectSet.contains(hmo))
      {
        reactorObject = convertToReactor(hmo, populationSpec);
        reactorObjectList.add(reactorObject);
        hibObjectSet.add(hmo);
      }
    }
    return reactorObjectList;
  }
  
  /**
   * Get a Hibernate object by ID and type.  An unrecognized type searches
   * all object tables.
   * @param id
   * @throws ProcessObjectServiceException
   */
  public HibMediationObject get(Session session, String id, Class type)
      throws ProcessObjectServiceException
  {
    if (isDebugEnabled())
      debug("In POS.get.");

    if (isDebugEnabled())
      debug("for id " + id + " type is " + type);

    HibMediationObject hmo = null;

    // Classes are compared with ==, so only the four mediation classes pick a single table;
    // Object, a subclass or any other class searches all four.
    if (type == Process.class)
      hmo = getProcess(id, session);
    else if (type == Status.class)
      hmo = getStatus(id, session);
    else if (type == Operand.class)
      hmo = getOperand(id, session);
    else if (type == Policy.class)
      hmo = getPolicy(id, session);
    else
      // object of type Object or otherwise unspecified
      hmo = getExistingObject(id, session);

    if (isDebugEnabled())
      debug("returning " + hmo);

    return hmo;
  }
  
  /**
   * Get the process with the given ID together with its subprocesses,
   * operands, statuses and policies.
   * 
   * @param id
   * @throws ProcessObjectServiceException
   */
  public Set getSubtree (String id) throws ProcessObjectServiceException 
  {
    // Opens its own session for getSubtree(Session, String) and wraps any failure as
    // ProcessObjectServiceException.
    Session session = null;
    Set objects = null;

    try
    {
      session = hibernate.openSession();
      if (isDebugEnabled())
        debug("Handling get_subtree request for id" + id);
              
      objects = getSubtree(session, id);
      session.close();
      
    } catch (Exception e) {
      log.error("error in getSubtree:", e);
      throw new ProcessObjectServiceException ("Error in getSubtree:", e);
    } finally {
      try {session.close();} catch (HibernateException ignore){}
    }
    
    return objects;
  }
  
  public Set getSubtree (Session session, String id) throws ProcessObjectServiceException
  {
    if (isDebugEnabled())
      debug("In POS.getSubtree for id " + id);
    
    // An unknown id gives null, not an empty set.
    HibProcess p = getProcess (id, session);
    if (p == null) return null;
    
    // all sub-processes, operands, statuses, and policies
    Set toConvert = new HashSet();
    toConvert.add(p);
    // Only direct subprocesses are included, one level deep. Operands, statuses and policies are
    // those of this process only, not of its subprocesses, and all are converted in full.
    toConvert.addAll (p.getSubprocesses());
    toConvert.addAll(p.getOperands());
    toConvert.addAll(p.getStatuses());
    toConvert.addAll(p.getPolicies());
    
    Set converted = new HashSet();
    for (Iterator i = toConvert.iterator(); i.hasNext();)
    {
      converted.add(convertToReactor((HibMediationObject)i.next()));
    }
    
    if (isDebugEnabled())
      debug("have " + converted.size() + " lsbpm PMOs to return");
    
    return converted;
  }

  /**
   * Gets a Hibernate process with the given ID.
   * 
   * @param id The ID of the Process
   * @return The Hibernate Process
   * @throws ProcessObjectServiceException
   */
  private HibProcess getProcess(String id, Session session)
    throws ProcessObjectServiceException
  {
    if (isDebugEnabled())
      debug("Get process on id " + id);
  
    try
    {
      // HQL with one positional parameter bound as a string, matching on the reactor object id
      // rather than the database key.
      List processes = session.find(
        "from HibProcess as process " +
        "where process.reactorObjectId = ?", id, Hibernate.STRING);
      
      if (isDebugEnabled())
        debug("got size " + processes.size());

      if (processes.size() == 0)
        return null; // not found

      // Duplicate ids are only logged; the first row in list order is returned.
      if (processes.size() > 1)
        log.warn("Found more than one process for roid " + id + "!");

      return (HibProcess)processes.get(0);
    }
    catch (HibernateException e)
    {
        if (isDebugEnabled())
            debug("Error in getProcess: ", e);
        throw new ProcessObjectServiceException ("Error in getProcess: ", e);
    }
  }

  /**
   * Converts a Hibernate Process to a Reactor Process Mediation Object.
   * 
   * @param p Hibernate Process to convert
   * @return The Reactor Process
   */
  private com.dorvodor.reactor.processMediation.Process 
    convertProcessToReactor(HibProcess p, Integer populationSpec)
  {
    Process newP = new Process();
    convertProcessSkeletonToReactor(p, newP);
    convertProcessCollectionsToReactor(p, newP, populationSpec);
    return newP;
  }
  private com.dorvodor.reactor.processMediation.Process 
    convertProcessSkeletonToReactor(HibProcess p, Process newP)
  {
    // Parent and definition links become ReactorObjectIds or null. The root process link is always
    // copied, so a process whose root is itself still gets its own id here.
    if (p.getParent() != null)
      newP.setParent(new ReactorObjectId(p.getParent().getReactorObjectId()));
    else
      newP.setParent(null);

    if (p.getProcessDefinition() != null)
      newP.setProcessDefinition(new ReactorObjectId(p.getProcessDefinition().getReactorObjectId()));
    else
      newP.setProcessDefinition(null);
    newP.setRootProcess(new ReactorObjectId(p.getRootProcess().getReactorObjectId()));

    newP.setId(p.getReactorObjectId());
    newP.setIsDefinition(p.getIsDefinition());
    newP.setLabel(p.getLabel());
    newP.setDescription(p.getDescription());
    newP.setStartDate(p.getStartDate());
    newP.setEndDate(p.getEndDate());
    newP.setState(p.getState());
    return newP;
  }
  
  /**
   * This special case uses a bit-field to 
   * determine which sub-structures should be populated
   * 
   * @param p
   * @param newP
   * @param populationSpec
   */
  private com.dorvodor.reactor.processMediation.Process convertProcessCollectionsToReactor(
      HibProcess p, Process newP, Integer populationSpec)
  {
    // Each bit of populationSpec enables one collection: 1 ACL, 2 attributes, 4 conditions, 8
    // current statuses, 0x10 metadata, 0x20 operands, 0x40 policies, 0x80 statuses, 0x100
    // subprocesses, 0x200 timers. Example: 258 (0x102) fills only attributes and subprocess ids,
    // and every other collection keeps whatever new Process() gave it.
    if ((populationSpec.intValue() & 0x10) != 0)
    {
      for (Iterator i = p.getMetadata().keySet().iterator(); i.hasNext();)
      {
        String key = (String)i.next();
        newP.putMetadata(key, (String)p.getMetadata().get(key));
      }
    }
    
    if ((populationSpec.intValue() & 2) != 0)
    {
      for (Iterator i = p.getAttributes().keySet().iterator(); i.hasNext();)
      {
        String key = (String)i.next();
        newP.putAttribute(key, (String)p.getAttributes().get(key));
      }
    }
    
    if ((populationSpec.intValue() & 4) != 0)
    {
      for (Iterator i = p.getConditionalChanges().iterator(); i.hasNext(); )
      {
        // at this point we have to convert back into preconditions and change conditions
        HibConditionalChange hcc = (HibConditionalChange)i.next();
  
        // Preconditions and change conditions share one stored collection, split here by the
        // isPrecondition flag.
        if (hcc.isPrecondition())
        {
          if (isDebugEnabled())
            debug("converting precondition type " + hcc.getConditionType());
          newP.addPrecondition(convertPreconditionToReactor (hcc));
        }
        else
        {
          if (isDebugEnabled())
            debug("converting changecondition type " + hcc.getConditionType());      
          newP.addChangeCondition(convertChangeConditionToReactor (hcc));
        }
      }
    }
    
    if ((populationSpec.intValue() & 0x80) != 0)
      newP.setStatuses(
        extractToReactorObjectIdsFromHibernateObjects (p.getStatuses()));
    
    if ((populationSpec.intValue() & 0x20) != 0)
      newP.setOperands(
        extractToReactorObjectIdsFromHibernateObjects (p.getOperands()));
      
    if ((populationSpec.intValue() & 0x40) != 0)
      newP.setPolicies(
        extractToReactorObjectIdsFromHibernateObjects (p.getPolicies()));
    
    if ((populationSpec.intValue() & 8) != 0)
      newP.setCurrentStatuses(
        extractToReactorObjectIdsFromHibernateObjects(p.getCurrentStatuses()));
    
    if ((populationSpec.intValue() & 0x100) != 0)
    {
      Set idStrings = new HashSet();
      Set subprocesses = p.getSubprocesses();
      for (Iterator i = subprocesses.iterator(); i.hasNext();)
      {
        HibProcess hp = (HibProcess) i.next();
        // Subprocesses marked deleted are left out, so soft-deleted definitions don't show in a
        // tree read.
        if (!hp.getIsDeleted())
          idStrings.add(new ReactorObjectId(hp.getReactorObjectId()));
      }
      newP.setSubprocesses(idStrings);
    }    
    
    if ((populationSpec.intValue() & 1) != 0)
      newP.setACL(convertACLToReactor(p.getACL()));
   
    if ((populationSpec.intValue() & 0x200) != 0)
      convertTimersToReactor(p, newP);
      
    return newP;
  }
  /**
   * A precondition is the condition part of the stored row alone.
   */
  private ProcessPrecondition convertPreconditionToReactor(HibConditionalChange hcc)
  {
    ProcessPrecondition pp = new ProcessPrecondition();
    pp.setPrecondition(convertConditionToReactor(hcc));
    return pp;  }
  
  private ProcessChangeCondition convertChangeConditionToReactor(HibConditionalChange hcc)
  {    
    ProcessChangeCondition pcc = new ProcessChangeCondition();
  
    // The change part becomes one of three change types; any other change type leaves the
    // resulting change unset while the condition is still converted.
    if (hcc.getChangeType() == HibConditionalChange.CHANGE_ADD_STATUS)
      pcc.setResultingChange(new ProcessStatusAddition(
        new ReactorObjectId(hcc.getChangeStatus().getReactorObjectId())));
    else if (hcc.getChangeType() == HibConditionalChange.CHANGE_REMOVE_STATUS)
      pcc.setResultingChange(new ProcessStatusRemoval(
        new ReactorObjectId(hcc.getChangeStatus().getReactorObjectId())));
    else if (hcc.getChangeType() == HibConditionalChange.CHANGE_SET_STATE)
      pcc.setResultingChange(new ProcessStateChange(hcc.getChangeState()));
    
    pcc.setCondition(convertConditionToReactor(hcc));
    return pcc;
  }
  
  /**
   * Rebuilds the condition tree recursively from the stored rows. Leaves test a process's status
   * or state; AND and OR hold their converted subconditions in a HashSet, so equal subconditions
   * merge; NOT takes the first subcondition the iterator yields. An unknown type is logged and
   * gives null.
   */
  private ProcessCondition convertConditionToReactor(HibConditionalChange hcc)
  {     
    if (hcc.getConditionType() == HibConditionalChange.CONDITION_HAS_STATUS)
    {
      ProcessHasStatusCondition pc = new ProcessHasStatusCondition(
        hcc.getConditionTargetProcess().getReactorObjectId(),
        hcc.getConditionTargetStatus().getReactorObjectId());
      
      if (isDebugEnabled())
        debug("Converted a HAS_STATUS condition.");
      
      return pc;
    }
    else if (hcc.getConditionType() == HibConditionalChange.CONDITION_STATE_EQUALS)
    {
      ProcessStateEqualsCondition pc = new ProcessStateEqualsCondition (
        hcc.getConditionTargetProcess().getReactorObjectId(),
        hcc.getConditionTargetState());
    
      if (isDebugEnabled())
        debug("Converted a HAS_STATE condition.");
      
      return pc;
    }
    else if (hcc.getConditionType() == HibConditionalChange.CONDITION_AND)
    {
      // walk subconditions
      Set subConditions = new HashSet();
      for (Iterator i = hcc.getSubconditions().iterator(); i.hasNext(); )
      {
        HibConditionalChange sub = (HibConditionalChange)i.next();
        ProcessCondition pcSub = convertConditionToReactor(sub);
        subConditions.add(pcSub);
        if (isDebugEnabled())
          debug("Add an AND subcondition.");
      }
      
      if (isDebugEnabled())
        debug("Converted an AND condition.");      
      
      return new ProcessConditionConjunction(subConditions);
    }
    else if (hcc.getConditionType() == HibConditionalChange.CONDITION_OR)
    {
      // walk subconditions
      Set subConditions = new HashSet();
      for (Iterator i = hcc.getSubconditions().iterator(); i.hasNext(); )
      {
        HibConditionalChange sub = (HibConditionalChange)i.next();
        ProcessCondition pcSub = convertConditionToReactor(sub);
        subConditions.add(pcSub);
        if (isDebugEnabled())
          debug("Add an OR subcondition.");
      }
      
      if (isDebugEnabled())
        debug("Converted an OR condition.");
      
      return new ProcessConditionDisjunction(subConditions);
    }
    else if (hcc.getConditionType() == HibConditionalChange.CONDITION_NOT)
    {
      ProcessCondition sub = convertConditionToReactor((HibConditionalChange)hcc.getSubconditions().iterator().next());
      
      if (isDebugEnabled())
        debug("Converted a NOT condition.");
  
      return new ProcessConditionInversion(sub);
    }
    else
    {
      log.warn("Unknown HibConditionalChange type " + hcc.getConditionType());
      return null;
    }
    
  }
  
  private void convertTimersToReactor(HibProcess p, Process newP)
  {
    // Reverses the timer writing done in set: fields are copied, the event's label-path strings
    // are parsed back into LabelPath, and each started id is added only if it is neither null nor
    // empty.
    for (Iterator timerIter = p.getTimerSpecs().iterator(); timerIter.hasNext();)
    {
      HibTimerSpec timer = (HibTimerSpec)timerIter.next();
      TimerSpec newTimer = new TimerSpec();
      newTimer.setScheduleDate(timer.getScheduleDate());
      newTimer.setScheduleExpression(timer.getScheduleExpression());
      newTimer.setRepeatExpression(timer.getRepeatExpression());
      newTimer.setRepeatCount(timer.getRepeatCount());
      newTimer.setEndDate(timer.getEndDate());
      newTimer.setEndExpression(timer.getEndExpression());
      newTimer.setCalendar(timer.getCalendar());
      newTimer.setDescription(timer.getDescription());

      HibReactorEvent event = timer.getEvent();
      if (event != null)
      {
        ReactorObjectId scopeNodeId = null;
        if (event.getScopeNodeId() != null)
          scopeNodeId = new ReactorObjectId(event.getScopeNodeId());
      
        Map stringAttributes = event.getStringAttributes();
        if (isDebugEnabled())
          debug("converting hib eventattrs to reactor...  got " + stringAttributes.size() + " string attributes");
      
        Map newAttributes = new HashMap();
      
        // Plain string attributes go in first, so a label-path attribute with the same key
        // replaces the string one.
        newAttributes.putAll(stringAttributes);

        Map labelPathAttributes = event.getLabelPathAttributes();
        if (isDebugEnabled())
          debug("got " + labelPathAttributes.size() + " labelpath attributes");
        if (labelPathAttributes != null)
        {
          Set keys = labelPathAttributes.keySet();
          Iterator attrIter = keys.iterator();
          while (attrIter.hasNext())
          {
            String key = (String)attrIter.next();
            String value = (String)labelPathAttributes.get(key);
            try
            {
              newAttributes.put (key, new LabelPath(value));
            }
            catch (LabelPathFormatException e)
            {
              // A label-path string that won't parse is logged and left out of the event's
              // attributes; the timer is still returned.
              log.error("Unable to convert string to labelpath: ", e);
            }
          }
        }
      
        ReactorEvent newEvent = new ReactorEvent(event.getName(),
                                                 event.getSource(),
                                                 newAttributes,
                                                 scopeNodeId);

        newTimer.setEvent(newEvent);
      }

      newP.getTimers().add(newTimer);
      
      if (timer.getStartedTimerId() != null && !timer.getStartedTimerId().equals(""))
        newP.getTimerIds().add(timer.getStartedTimerId());
    }
  }
  
  /**
   * Gets a Hibernate status with the given ID.
   * 
   * @param id
   * @return The Hibernate Status
   * @throws ProcessObjectServiceException
   */
  private HibStatus getStatus(String id, Session session)
    throws ProcessObjectServiceException
  {
    try
    {
      // Same lookup as getProcess on the status table: none gives null, several log a warning and
      // the first is returned.
      List statuses = session.find(
        "from HibStatus as status " +
        "where status.reactorObjectId = ?", id, Hibernate.STRING);

      if (statuses.size() == 0)
        return null; // not found

      if (statuses.size() > 1)
        log.warn("Found more than one status for roid " + id + "!");

      return (HibStatus)statuses.get(0);
    }
    catch (HibernateException e)
    {
        if (isDebugEnabled())
            debug("Error in getStatus: ", e);
        throw new ProcessObjectServiceException ("Error in getStatus: ", e);
    }
  }

  /**
   * Converts a Hibernate Status to a Reactor Status.
   * 
   * @param s The Hibernate Status
   * @return The Reactor Status
   */
  private Status convertStatusToReactor(HibStatus s)
  {
    // Statuses are always converted in full, including metadata, attributes, scope and ACL; a
    // status without a process gets a null process link.
    Status newS = new Status();
    if (s.getProcess() != null)
      newS.setProcess(new ReactorObjectId(s.getProcess()
          .getReactorObjectId()));
    else newS.setProcess(null);
    newS.setId(s.getReactorObjectId());
    newS.setLabel(s.getLabel());
    newS.setDescription(s.getDescription());
    
    for (Iterator i = s.getMetadata().keySet().iterator(); i.hasNext(); )
    {
      String key = (String)i.next();
      newS.putMetadata(key, (String)s.getMetadata().get(key));
    }

    for (Iterator i = s.getAttributes().keySet().iterator(); i.hasNext(); )
    {
      String key = (String)i.next();
      newS.putAttribute(key, (String)s.getAttributes().get(key));
    }
    
    newS.setScope(s.getScope());
    newS.setACL(convertACLToReactor(s.getACL()));

    return newS;
  }

  /**
   * Gets a Hibernate operand with the given ID.
   * 
   * @param id
   * @return The Hibernate operand
   * @throws ProcessObjectServiceException
   */
  private HibOperand getOperand(String id, Session session)
    throws ProcessObjectServiceException
  {
    try
    {
      // Same lookup as getProcess on the operand table.
      List operands = session.find(
        "from HibOperand as operand " +
        "where operand.reactorObjectId = ?", id, Hibernate.STRING);

      if (operands.size() == 0)
        return null; // not found

      if (operands.size() > 1)
        log.warn("Found more than one operand for roid " + id + "!");

      return (HibOperand)operands.get(0);
    }
    catch (HibernateException e)
    {
        if (isDebugEnabled())
            debug("Error in getStatus: ", e);
        throw new ProcessObjectServiceException ("Error in getStatus: ", e);
    }
  }

  /**
   * Converts a Hibernate Operand to a Reactor Operand.
   * 
   * @param o The Hibernate Operand
   * @return The Reactor Operand
   */
  private Operand convertOperandToReactor(HibOperand o)
  {
    Operand newO = new Operand();
    if (o.getProcess() != null)
      newO.setProcess(new ReactorObjectId(o.getProcess()
          .getReactorObjectId()));
    else newO.setProcess(null);
    newO.setId(o.getReactorObjectId());
    newO.setLabel(o.getLabel());
    newO.setDescription(o.getDescription());
    
    newO.setScope(o.getScope());
    newO.setLargeValue(o.getLargeValue());
    try
    {
      // Too long an index value does not fail the conversion: the error is logged with the
      // operand's id and the operand is returned without that value set.
      newO.setIndexValue(o.getIndexValue());
    }
    catch (OperandLengthException e)
    {
      String msg = Localizer.localizeWithParams("LsBpmErrors", "error.operandLengthId.fmt",
          newO.getId());
      log.error(msg, e);
    }

    for (Iterator i = o.getMetadata().keySet().iterator(); i.hasNext(); )
    {
      String key = (String)i.next();
      newO.putMetadata(key, (String)o.getMetadata().get(key));
    }

    for (Iterator i = o.getAttributes().keySet().iterator(); i.hasNext(); )
    {
      String key = (String)i.next();
      newO.putAttribute(key, (String)o.getAttributes().get(key));
    }
    
    newO.setACL(convertACLToReactor(o.getACL()));

    return newO;
  }

  /**
   * Gets a Hibernate policy with the given ID.
   * 
   * @param id
   * @return The Hibernate Policy
   * @throws ProcessObjectServiceException
   */
  private HibPolicy getPolicy(String id, Session session)
    throws ProcessObjectServiceException
  {
    try
    {
      // Same lookup as getProcess on the policy table.
      List policies = session.find(
        "from HibPolicy as policy " +
        "where policy.reactorObjectId = ?", id, Hibernate.STRING);

      if (policies.size() == 0)
        return null; // not found

      if (policies.size() > 1)
        log.warn("Found more than one policy for roid " + id + "!");

      return (HibPolicy)policies.get(0);
    }
    catch (HibernateException e)
    {
        if (isDebugEnabled())
            debug("Error in getPolicy: ", e);
        throw new ProcessObjectServiceException ("Error in getPolicy: ", e);
    }
  }

  /**
   * Converts a Hibernate Policy to a Reactor Policy.
   * 
   * @param p The Hibernate Policy
   * @return The Reactor Policy
   */
  private Policy convertPolicyToReactor(HibPolicy p)
  {
    Policy newP = new Policy();
    if (p.getProcess() != null)
      newP.setProcess(new ReactorObjectId(p.getProcess().getReactorObjectId()));
    else newP.setProcess(null);
    newP.setId(p.getReactorObjectId());
    newP.setLabel(p.getLabel());
    newP.setDescription(p.getDescription());
    newP.setEventSource(p.getEventSource());
    newP.setEventName(p.getEventName());
    newP.setLanguage(p.getLanguage());
    newP.setSecurityPolicy(p.getSecurityPolicy());
    newP.setSourceCode(p.getSourceCode());
    newP.setSourceCodeType(p.getSourceCodeType());

    for (Iterator i = p.getMetadata().keySet().iterator(); i.hasNext(); )
    {
      String key = (String)i.next();
      newP.putMetadata(key, (String)p.getMetadata().get(key));
    }

    for (Iterator i = p.getAttributes().keySet().iterator(); i.hasNext(); )
    {
      String key = (String)i.next();
      newP.putAttribute(key, (String)p.getAttributes().get(key));
    }

    newP.setACL(convertACLToReactor(p.getACL()));
    
    // Event attributes are kept as two maps, plain strings and label-path strings, and merged here
    // into one map where label paths come back as LabelPath objects; on a shared key the label
    // path wins.
    Map stringAttributes = p.getStringAttributes();
    if (isDebugEnabled())
      debug("converting policy hib eventattrs to reactor...  got " + stringAttributes.size() + " string attributes");
    
    Map newAttributes = new HashMap();
    newAttributes.putAll(stringAttributes);

    Map labelPathAttributes = p.getLabelPathAttributes();
    if (isDebugEnabled())
      debug("got " + labelPathAttributes.size() + " labelpath attributes");
    if (labelPathAttributes != null)
    {
      Set keys = labelPathAttributes.keySet();
      Iterator attrIter = keys.iterator();
      while (attrIter.hasNext())
      {
        String key = (String)attrIter.next();
        String value = (String)labelPathAttributes.get(key);
        try
        {
          newAttributes.put (key, new LabelPath(value));
        }
        catch (LabelPathFormatException e)
        {
          log.error("Unable to convert string to labelpath: ", e);
        }
      }
    }

    newP.setEventAttributes(newAttributes);
    
    return newP;
  }

  /**
   * Converts the given Hibernate ACL to a Reactor one.
   * 
   * @param hibernateACL The ACL to convert
   * @return The converted ACL
   */
  private ACL convertACLToReactor(Set hibernateACL)
  {
    // Every ACE subtype is read through the shared HibACE getters, so one converter serves all
    // four kinds.
    ACL reactorACL = new ACL();
    Iterator iter = hibernateACL.iterator();
    while (iter.hasNext())
    {
      HibACE ace = (HibACE)iter.next();
      if (isDebugEnabled())
        debug("Converting ACE " + ace);
      reactorACL.add(new ACE(ace.getType(), ace.getName(), ace.getRole()));
    }
    return reactorACL;
  }
  
  /**
   * Entities become ReactorObjectIds in a HashSet, so equal ids collapse to one.
   */
  private Set extractToReactorObjectIdsFromHibernateObjects (Set hibObjects)
  {
    Set idStrings = new HashSet();
    for (Iterator i = hibObjects.iterator(); i.hasNext(); )
    {
      HibMediationObject o = (HibMediationObject)i.next();
      idStrings.add(new ReactorObjectId (o.getReactorObjectId()));
    }
    return idStrings;
  }

  /**
   * Sets the ACL for a given Object and saves it to the database.
   * 
   * @param request POS setACL request, with parameters type, ACL, id, etc.
   * @return A response indicating success
   */
  public ServiceResponseObj setACL(ServiceRequestObj request)
  {
    if (!"process_object_set_acl".equals(request.getType()))
      return new ServiceResponseObj(405,
          "expected: " + "process_object_set_acl" +
          ", got: " + request.getType());
    
    Class type = (Class)request.getParameter("type",
        Class.class);
    if (type == null)
      return new ServiceResponseObj(404,
          "no object type given to ProcessObjectService for setACL()");

    
    String userId = request.getUserID();
    

    // Unlike get, this handler takes the id as a ReactorObjectId and turns it into a string with
    // toString.
    ReactorObjectId roid =  (ReactorObjectId)request.getParameter
      ("id", ReactorObjectId.class);

    String id = null;
    if (roid != null)
	    id = roid.toString();

 
    LabelPath lp = 
      (LabelPath)request.getParameter("labelPath", 
          LabelPath.class);
    
    if (roid == null && lp == null) 
      return new ServiceResponseObj(404,
          "Request parameters did not contain an id or LabelPath.");
    
    if (roid != null && lp != null)
      return new ServiceResponseObj(404,
          "Request parameters contained both an id and a LabelPath.  " + 
          "Specify one or the other; not both.");
    

    
    // get the ACL
    ACL newACL = (ACL)request.getParameter("acl", 
        ACL.class);
    
    // The new ACL is required; it replaces the stored one entirely rather than being merged.
    if (newACL == null)
      return new ServiceResponseObj(404, 
          "Expected parameter '" + "acl" + "' for call to " +
          "process_object_set_acl" + ".");
    
    Session session = null;
    try
    {
      session = hibernate.openSession();

      if (id == null)
      {
        // user specified a labelpath; we need an id
        if (isDebugEnabled())
          debug("looking up id for LabelPath: " + lp);
        
        // Label paths resolve over definitions and instances; the id must be unique, with 420 for
        // none and 404 for several.
        Set ids = labelPathToIdSet(session, lp, type, false);
        if (ids.size() == 0)
        {
          session.close();
          return new ServiceResponseObj(420);
        }
        else if (ids.size() > 1)
        {
          session.close();
          return new ServiceResponseObj(
              404, "The labelpath: " + lp.toString() +
              " resolves to more than one object.");
        }
        else
          id = (String)ids.iterator().next();
      }
      
      if (isDebugEnabled())
        debug("Handling process_object_set_acl request for id " + id +
          " type " + type);
      
      setACL(session, id, type, newACL, userId);
      
      session.close();     
      return new ServiceResponseObj(200);
    }
    catch (Exception e)
    {
      try {session.close();} catch (HibernateException ignore){}    
      log.error("Error in setACL:", e);
      return new ServiceResponseObj(500, 
          e.getMessage());      
    }
  }

  public void setACL(Session session, String id, Class type, ACL newACL, String userId)
    throws ProcessObjectServiceException
  {
    // The stored ACL is cleared and rebuilt from newACL, so an empty ACL leaves the object with no
    // entries. Unlike set, the stored entries are not compared with the new ones first.
    HibMediationObject pmo = get (session, id, type);
    if (isDebugEnabled())
	    debug("obtained pmo for id: " + pmo);
    
    // empty out the old ACL before adding the new entries
    if (pmo instanceof HibProcess)
      ((HibProcess)pmo).getACL().clear();
    else if (pmo instanceof HibStatus)
      ((HibStatus)pmo).getACL().clear();
    else if (pmo instanceof HibOperand)
      ((HibOperand)pmo).getACL().clear();
    else if (pmo instanceof HibPolicy)
      ((HibPolicy)pmo).getACL().clear();
    
    // go through the ACL elements
    for (Iterator aceIter = newACL.iterator(); aceIter.hasNext(); )
    {
      ACE ace = (ACE)aceIter.next();
      if (pmo instanceof HibProcess)
      {
        HibProcess t = (HibProcess)pmo;
        HibProcessACE newACE = new HibProcessACE(ace.getType(), ace.getName(), ace.getRole());
        t.addACE(newACE);
      }
      else if (pmo instanceof HibStatus)
      {
        HibStatus t = (HibStatus)pmo;
        HibStatusACE newACE = new HibStatusACE(ace.getType(), ace.getName(), ace.getRole());
        t.addACE(newACE);
      }
      else if (pmo instanceof HibOperand)
      {
        HibOperand t = (HibOperand)pmo;
        HibOperandACE newACE = new HibOperandACE(ace.getType(), ace.getName(), ace.getRole());
        t.addACE(newACE);
      }
      else if (pmo instanceof HibPolicy)
      {
        HibPolicy t = (HibPolicy)pmo;
        HibPolicyACE newACE = new HibPolicyACE(ace.getType(), ace.getName(), ace.getRole());
        t.addACE(newACE);
      }
    }   
    
    // The update is flushed before any event is built, so the AclUpdated event is only sent once
    // the change has been written in this transaction.
    try
    {
      session.update(pmo);
      session.flush();
    }
    catch (HibernateException e)
    {
      if (ejbContext != null) ejbContext.setRollbackOnly();
      throw new ProcessObjectServiceException ("Hibernate error on setACL commit attempt: ", e);
    }

    // now that we have the change, send an AclUpdated event
    String eventName = "AclUpdated";
    String eventSource = getName();
    Map eventAttributes = new HashMap();
    eventAttributes.put("ObjectID", id);
    eventAttributes.put("NewACL", newACL);
    eventAttributes.put("User", userId);

    // The event is scoped to the owning process when there is one, otherwise unscoped, and carries
    // the object id, the new ACL and the user.
    ReactorEvent event = new ReactorEvent(eventName, eventSource,
                                          eventAttributes, pmo.getProcess() == null ? null : new ReactorObjectId(pmo.getProcess().getReactorObjectId()));
    try
    {
    	if (isDebugEnabled())
        debug("sending AclUpdated event message");
    	MessageSender msgSender = MessageSender.getMessageSender();
    	CompositePolicyMessage message = new CompositePolicyMessage();
      message.add( new PolicyEventMessage(event));
      msgSender.sendComposite(message);
      msgSender.close();
    } 
    catch (JMSException e)
    {
      log.error("Could not send event notification of ACL Update", e);
    }
    catch (NamingException e)
    {
      log.error("Could not send event notification of ACL Update", e);
    }
  }  
  
  /**
   * Deletes an object (instance) by id, or marks a process definition as
   * deleted.  To delete an object, you must
   * supply EITHER a labelPath or an id.  You may not supply both.
   * 
   * Optionally, supply the type of the object as well.
   */
  public ServiceResponseObj delete(ServiceRequestObj request)
  {
    if (!"process_object_delete".equals(request.getType()))
    {
      return new ServiceResponseObj(
          405,
          "expected: " + "process_object_delete"
              + " +got: " + request.getType());
    }
    
    String sender = (String) request.getParameter(
        "sender", String.class);
    if (sender == null)
      return new ServiceResponseObj (404, 
          "no 'sender' parameter");
    
    // Like create, delete is limited to the "ProcessCommandService" sender, giving 404 when
    // missing and 410 when different.
    if (! sender.equals("ProcessCommandService"))
      return new ServiceResponseObj (410, "service denied");


    Class type = (Class)request.getParameter("type",
        Class.class);
    // With no type given, label path resolution uses Object as the filter class.
    if (type == null)
      type = Object.class;
    
    String id = (String)request.getParameter("id", 
        String.class);
    LabelPath lp =  (LabelPath)request.getParameter(
        "labelPath", LabelPath.class);
    
    if (id == null && lp == null) 
      return new ServiceResponseObj(404,
          "Request parameters did not contain an id or LabelPath for an object delete.");
    
    if (id != null && lp != null)
      return new ServiceResponseObj(404,
          "Request parameters contained both an id and a LabelPath.  " + 
          "Specify one or the other; not both.");
    
    Session session = null;
    try
    {
      boolean success;
      
      // The session is opened with a DeleteInterceptor, unlike the other handlers, so that
      // interceptor sees this session's operations.
      session = hibernate.openSession(new DeleteInterceptor());
      if (id == null)
      {
        // user specified a labelpath; we need an id
        if (isDebugEnabled())
          debug("looking up id for LabelPath: " + lp);
        
        // deleteDefinitionsOnly only narrows label path resolution; an id given directly is used
        // as is.
        boolean defsOnly = false;
        if (request.getParameter("deleteDefinitionsOnly", Boolean.class) != null)
          defsOnly = ((Boolean)request.getParameter("deleteDefinitionsOnly", 
              Boolean.class)).booleanValue();
        
        Set ids = labelPathToIdSet(session, lp, type, defsOnly);
        if (ids.size() == 0)
          return new ServiceResponseObj(420);
        else if (ids.size() > 1)
          return new ServiceResponseObj(
              404, "The labelpath: " + lp.toString() +
              " resolves to more than one object.");
        else
          id = (String)ids.iterator().next();
      }

      // false means no object had that id, answered as 420; success is 200.
      success = delete (session, id);
      if (success)
        return new ServiceResponseObj(200);
      return new ServiceResponseObj(420);
    }
    catch (IdentifierMappingException e)
    {
      log.error("Mapping problem in delete: ", e);
      return new ServiceResponseObj(500, e.getMessage());
    }
    catch (ProcessObjectServiceException e)
    {
      log.error("Hibernate error in labelpath resolution: ", e);
      return new ServiceResponseObj(500, e.getMessage());
    }
    catch (HibernateException e)
    {
      log.error("Hibernate error opening session in delete: ", e);
      return new ServiceResponseObj(500, e.getMessage());
    }
    finally
    {
      try {session.close();} catch (HibernateException ignore){}
    }
  }
 
  /**
   * Delete the object corresponding to the specified ID.  Objects owned by a
   * definition go through deleteDefinition, all others through deleteInstance.
   * @param session
   * @param id
   * @throws ProcessObjectServiceException
   */
  public boolean delete(Session session, String id) throws ProcessObjectServiceException
  {
    if (isDebugEnabled())
      debug("finding for id " + id);
    
    HibMediationObject pmo = getExistingObject(id, session);
    if (pmo == null)
    {
      if (isDebugEnabled())
        debug("could not find object for id " + id);
      return false;
    }
    
    if (isDebugEnabled())
      debug("found " + pmo + ", deleting");

    try
    {
      // The choice follows the owning process from getProcess(): if it is a definition the object
      // is soft-deleted through deleteDefinition, otherwise it is removed through deleteInstance.
      HibProcess p = pmo.getProcess();
      if (p != null && p.isDefinition())
        deleteDefinition(session, pmo);
      else
        deleteInstance(session, pmo);
        
      // The flush makes delete errors show up here as HibernateException, which marks rollback and
      // is rethrown wrapped.
      session.flush();
      return true;
    }
    catch (HibernateException e)
    {
      if (ejbContext != null) ejbContext.setRollbackOnly();
      log.error("error on delete attempt: ", e);
      throw new ProcessObjectServiceException("Error on delete attempt: ", e);
    }
  }
  
  /**
   * Purges a deleted process definition.  To purge, you must supply
   * EITHER a labelPath or an id.  You may not supply both.
   */
  public ServiceResponseObj purge(ServiceRequestObj request)
  {
    if (!"process_object_purge".equals(request.getType()))
    {
      return new ServiceResponseObj(
          405,
          "expected: " + "process_object_purge"
              + " +got: " + request.getType());
    }

    String sender = (String) request.getParameter(
        "sender", String.class);
    if (sender == null)
      return new ServiceResponseObj (404, 
          "no 'sender' parameter");
    
    if (! sender.equals("ProcessCommandService"))
      return new ServiceResponseObj (410, "service denied");    
    
    String id = (String)request.getParameter("id", 
        String.class);
    LabelPath lp =  (LabelPath)request.getParameter(
        "labelPath", LabelPath.class);
    
    if (id == null && lp == null) 
      return new ServiceResponseObj(404,
          "Request parameters did not contain an id or LabelPath for an object purge.");
    
    if (id != null && lp != null)
      return new ServiceResponseObj(404,
          "Request parameters contained both an id and a LabelPath.  " + 
          "Specify one or the other; not both.");
    
    Session session = null;
    try
    {
      boolean success;
      
      // Purge uses a plain session, without the DeleteInterceptor that delete uses.
      session = hibernate.openSession();
      if (id == null)
      {
        // user specified a labelpath; we need an id
        if (isDebugEnabled())
          debug("looking up id for LabelPath: " + lp);
        // Label paths resolve only to processes and only among definitions here.
        Set ids = labelPathToIdSet(session, lp, Process.class, true);
        if (ids.size() == 0)
          return new ServiceResponseObj(420);
        else if (ids.size() > 1)
          return new ServiceResponseObj(
              404, "The labelpath: " + lp.toString() +
              " resolves to more than one object.");
        else
          id = (String)ids.iterator().next();
      }

      success = purge (session, id);
      if (success)
        return new ServiceResponseObj(200);
      return new ServiceResponseObj(420);
    }
    catch (HibernateException e)
    {
      log.error("Hibernate error opening session in purge: ", e);
      return new ServiceResponseObj(500, e.getMessage());
    }
    catch (IdentifierMappingException e)
    {
      log.error("Mapping problem in purge: ", e);
      return new ServiceResponseObj(500, e.getMessage());
    }
    catch (ProcessObjectServiceException e)
    {
      log.error("Hibernate error in purging operation: ", e);
      return new ServiceResponseObj(500, e.getMessage());
    }
    finally
    {
      try {session.close();} catch (HibernateException ignore){}
    }
  }

  /**
   * Purge the process definition corresponding to the specified ID.
   * 
   * @param session
   * @param id
   * @throws ProcessObjectServiceException
   */
  protected boolean purge(Session session, String id)
    throws ProcessObjectServiceException
  {
    if (isDebugEnabled())
      debug("finding for id " + id);
    
    // Only processes can be purged; an id of any other kind, or unknown, gives false and so 420.
    HibProcess process = getProcess(id, session);
    if (process == null)
    {
      if (isDebugEnabled())
        debug("could not find process for id " + id);
      return false;
    }
    
    if (isDebugEnabled())
      debug("found " + process + ", try to purge it");

    try
    {
      purgeDefinition(session, process);
      session.flush();
      return true;
    }
    catch (HibernateException e)
    {
      if (ejbContext != null) ejbContext.setRollbackOnly();
      log.error("error on purge attempt: ", e);
      throw new ProcessObjectServiceException("Error on purge attempt: ", e);
    }
  }

  /**
   * Removes a deleted process definition that has no instances.
   * 
   * @param process The Process to purge
   */
  protected void purgeDefinition(Session session, HibProcess process)
    throws HibernateException, ProcessObjectServiceException
  {        
    // Three checks must pass in order: it is a definition, delete has already marked it deleted,
    // and no instance refers to it. Any failure throws, and the caller turns that into 500.
    if (!process.getIsDefinition())
      throw new ProcessObjectServiceException(
        "Cannot purge a process instance...");
    
    if (!process.getIsDeleted())
      throw new ProcessObjectServiceException(
        "Cannot purge an undeleted definition...");
    
    List processInstances = getProcessInstances(session, process);
    if (!processInstances.isEmpty())
    {
      // disallow deletion of a process definition with instances
      throw new ProcessObjectServiceException(
        "Cannot delete a process definition with instances...");
    }

    // Conditions targeting the process and its link to a parent are removed before the row is
    // deleted.
    disassociate(process, session);
    session.delete(process);
  }

  /**
   * Query for process instances by definition.
   * 
   * @param session
   * @param definition
   * @throws HibernateException
   */
  protected List getProcessInstances(Session session, HibProcess definition)
    throws HibernateException
  {
    // Matches on the definition's database key, bound as a long, not on its reactor object id.
    return session.find(
        "from HibProcess as process " +
        "where process.processDefinition is not null " +
        "and process.processDefinition = ?",
        definition.getRealId(), Hibernate.LONG);
  }

  /**
   * Gets IDs of all operand(s) in Reactor that match a given label and value.
   * 
   * @param request The ServiceRequestObject "get operand ids" with parameters including a label and value
   * @return The set of Operand ids
   */
  public ServiceResponseObj getOperandIdsByLabelAndValue (ServiceRequestObj request)
  {
    if (!"process_object_get_operand_ids_by_label_and_value".equals(request.getType()))
      return new ServiceResponseObj (405, 
          "expected: " + "process_object_get_operand_ids_by_label_and_value" +
          ", got: " + request.getType());
   
    // Both label and value are required; a missing one gives 404.
    String label = (String)request.getParameter("label", String.class);
    String value = (String)request.getParameter("value", String.class);

    if (label == null)
      return new ServiceResponseObj (404, 
          "Request parameters did not contain an operand label.");
    if (value == null)
      return new ServiceResponseObj (404, 
          "Request parameters did not contain an operand value.");
 
    if (isDebugEnabled())
      debug ("querying for operands with label '" + 
          label + "' and value '" + value + "'.");

    Session session = null;
    Set results = null; // in case session closes out
    
    try
    {
      session = hibernate.openSession();      
      
      results = getOperandsByLabelAndValue(session, label, value);
      
      // convert to an ID set
      Set ids = new HashSet();
      
      for (Iterator iter = results.iterator(); iter.hasNext(); )
      {
        // The result holds plain id strings, not ReactorObjectIds as labelPathToIdSet returns.
        ids.add(((HibOperand)iter.next()).getReactorObjectId());
      }
      
      results = ids;
      
    } catch (ProcessObjectServiceException e) {
      log.error("error in get_operands_by_label_and_value:", e);
      return new ServiceResponseObj(500,
          e.getMessage());    
    } catch (HibernateException e) {
      if (isDebugEnabled())
        debug("Error with hibernate session: ", e);
      return new ServiceResponseObj(500, 
          e.getMessage());
    } 
    finally
    {
      try {session.close();} catch (HibernateException ignore){}
    }
    if (isDebugEnabled())
      debug("found " + results.size() + " operands for query");
    
    ServiceResponseObj response = new ServiceResponseObj(200);
    response.setReturnValue("resultSet", results);
    return response;    
  }
  
  public Set getOperandsByLabelAndValue (Session session, String label, String value)
    throws ProcessObjectServiceException
  {
    try
    {
      // Exact equality on label and on the index value; the large value is not searched. A HashSet
      // removes duplicates from the list.
      Criteria crit = session.createCriteria(HibOperand.class);
      crit.add(Expression.eq("label", label));
      crit.add(Expression.eq("indexValue", value));
      
      Set results = new HashSet();
      results.addAll(crit.list());
      
      return results;   
    }
    catch (HibernateException e)
    {
      throw new ProcessObjectServiceException ("Unable to query for operands by label and value: ", e);
    }
  }
 
  public ServiceResponseObj getProcessIdsForOperandsByLabelAndValue(
      ServiceRequestObj request)
  {
    if (!"process_object_get_process_ids_for_operands_by_label_and_value".equals(request.getType()))
      return new ServiceResponseObj (405, 
          "expected: " + "process_object_get_process_ids_for_operands_by_label_and_value" +
          ", got: " + request.getType());
   
    String label = (String)request.getParameter("label", String.class);
    String value = (String)request.getParameter("value", String.class);

    if (label == null)
      return new ServiceResponseObj (404, 
          "Request parameters did not contain an operand label.");
    if (value == null)
      return new ServiceResponseObj (404, 
          "Request parameters did not contain an operand value.");
 
    if (isDebugEnabled())
      debug ("querying for process with operands with label '" + 
          label + "' and value '" + value + "'.");

    Session session = null;
    Set results = null; // in case session closes out
    
    try
    {
      session = hibernate.openSession();      
      
      results = getOperandsByLabelAndValue(session, label, value);
      
      // convert to a set of the owning process ids
      Set ids = new HashSet();
      HibProcess p; 
      for (Iterator iter = results.iterator(); iter.hasNext(); )
      {
        HibOperand o = (HibOperand)iter.next();
        // Operands without a process are skipped, and several operands of one process give a
        // single id.
        p = o.getProcess();
        if (p != null)
        {
          ids.add(p.getReactorObjectId());
        }
      }
      
      results = ids;
      session.close();
      
    } catch (Exception e) {
      try {session.close();} catch (HibernateException ignore){}
      log.error("error in get_process_ids_for_operands_by_label_and_value:", e);
      return new ServiceResponseObj(500,
          e.getMessage());    
    } 
    
    if (isDebugEnabled())
      debug("found " + results.size() + " process ids for query");
    
    ServiceResponseObj response = new ServiceResponseObj(200);
    response.setReturnValue("resultSet", results);
    return response;    
  }
 
  /**
   * Queries for Process Mediation Objects matching the given criteria,
   * which vary according to query type.
   */
  public ServiceResponseObj query(ServiceRequestObj request)
  {
    if (!"process_object_query".equals(request.getType())) 
      return new ServiceResponseObj (405,
          "expected: " + "process_object_query" +
           " +got: " + request.getType());
    
    // The query kind comes from the "type" parameter as a string, unlike get, where "type" is a
    // class.
    String type = (String)request.getParameter("type", String.class);
    if (type == null)
    {
      String err = Localizer.localize("LsBpmErrors", "error.nullParamType.txt");
      log.error(err);
      return new ServiceResponseObj(404, err);
    }

    // Only the general and worklist queries take the population spec; the other kinds convert with
    // the full spec.
    if (type.equals ("general_query"))
      return generalQuery(request, getPopulationSpec(request));
    if (type.equals ("worklist_query"))
      return worklistQuery (request, getPopulationSpec(request));
    if (type.equals ("processes"))
      return queryProcesses (request);
    if (type.equals("process_tree"))
      return queryProcessTree (request);
    if (type.equals("policies_in_scope"))
      return queryPoliciesInScope (request);
    if (type.equals("all_objects"))
      return queryAllObjects (request);

    // An unknown query kind answers 405 with a localized message naming it.
    String err = Localizer.localizeWithParams("LsBpmErrors","error.invalidParamType.fmt", type); 
    log.error(err);
    return new ServiceResponseObj (405,err);
  }

  private ServiceResponseObj queryAllObjects (ServiceRequestObj request) 
  { 
    Set results = null;
    Session session = null;
    
    try
    {
      session = hibernate.openSession();
      // Turns the set of every process, status, operand and policy into mediation objects and
      // returns them as a list.
      results = queryAllObjects (session);
      
      if (results != null)
      {
        if (isDebugEnabled())
          debug ("Converting " + results.size() + " results into PMOs.");
        results = convertToReactor(results);
      }
      else if (isDebugEnabled())
        debug("No objects to return for all_objects query.");
      
      session.close();
      
    } catch (Exception e) {
      try {
        session.close();
      } catch (HibernateException ignore){}
      log.error("error in query_all_objects:", e);
      return new ServiceResponseObj(500, 
          e.getMessage());
    }
    // done (out of the try to avoid catching responseobj's)
    List resultList = new ArrayList();
    resultList.addAll (results);
    ServiceResponseObj response = new ServiceResponseObj(200);
    response.setReturnValue("resultSet", resultList);
    return response;
  }
  
  private Set queryAllObjects (Session session) 
    throws ProcessObjectServiceException
  {
    HashSet everything = new HashSet();
    
    try
    {
      // Four unfiltered full-table reads merged into one set; processes marked deleted are
      // included here, unlike in queryProcesses.
      Criteria crit = session.createCriteria(HibProcess.class);
      List processes = crit.list();
      everything.addAll(processes);
      if (isDebugEnabled())
        debug("got " + processes.size() + " processes");
      
      crit = session.createCriteria(HibStatus.class);
      List statuses = crit.list();
      everything.addAll(statuses);
      if (isDebugEnabled())
        debug("got " + statuses.size() + " statuses");
      
      crit = session.createCriteria(HibOperand.class);
      List operands = crit.list();
      everything.addAll(operands);
      if (isDebugEnabled())
        debug("got " + operands.size() + " operands");
      
      crit = session.createCriteria(HibPolicy.class);
      List policies = crit.list();
      everything.addAll(policies);
      if (isDebugEnabled())
        debug("got " + policies.size() + " policies");
      
      if (isDebugEnabled())
        debug("returning " + everything.size() + " objects");
      
      return everything;
    }
    catch (HibernateException e)
    {
      if (isDebugEnabled())
        debug("Hibernate error in queryAllObjects: ", e);
      throw new ProcessObjectServiceException ("Hibernate error in queryAllObjects: ", e);
    }
  }
  
  /**
   * Queries this POS's data to get all policies which are in scope for some given process.
   */
  private ServiceResponseObj queryPoliciesInScope (ServiceRequestObj request) 
  { 
    // scopeNodeId is optional: without it only the root policies come back.
    ReactorObjectId scopeRoid =
      (ReactorObjectId)request.getParameter("scopeNodeId", 
          ReactorObjectId.class);
    String scopeId = null;
    if (scopeRoid != null)
      scopeId = scopeRoid.getId();
    
    Set results = null;
    Session session = null;
    
    try
    {
      session = hibernate.openSession();
      results = queryPoliciesInScope (session, scopeId);
      
      // A null result means the scope process was not found; it is logged here and answered as 420
      // below.
      if (results != null)
        results = convertToReactor(results);
      else
      {
        log.error(Localizer.localizeWithParams("LsBpmErrors", "error.getObjectForId.fmt",
            "process", scopeId));
      }
    
      session.close();
      
    } catch (Exception e) {
      try {session.close();} catch (HibernateException ignore){}
      log.error("error in query_policies_in_scope:", e);
      return new ServiceResponseObj(500, 
          e.getMessage());
    }
    // done (out of the try to avoid catching responseobj's)
    if (results == null)
      return new ServiceResponseObj(420);
    ServiceResponseObj response = new ServiceResponseObj(200);
    response.setReturnValue("resultSet", results);
    return response;
  }
  
  public Set queryPoliciesInScope (Session session, String id)
    throws ProcessObjectServiceException
  {
    // A null id is treated as the root scope and returns only the policies flagged isRoot.
    if (id == null)
      return queryRootPolicies(session);
    HibProcess p = this.getProcess(id, session);
    if (p == null)
    {
      if (isDebugEnabled())
        debug("unable to find process for id " + id);
      return null;
    }
    return queryPoliciesInScope (session, p);
  }
    
  /**
   * Collects p's policies, then those of each ancestor by recursion, and at the top process adds
   * the root policies. Example: C under B under A gives the policies of C, B and A plus every
   * isRoot policy.
   */
  public Set queryPoliciesInScope (Session session, HibProcess p) throws ProcessObjectServiceException
  {
    Set results = new HashSet ();
    results.addAll(p.getPolicies());
    
    if (p.getParent() == null)
    {
      // this is a root process; include the root policies
      results.addAll(queryRootPolicies(session));
    }
    else
    {
      results.addAll(queryPoliciesInScope(session, p.getParent()));
    }
    
    return results;
  }

  private Set queryRootPolicies (Session session) throws ProcessObjectServiceException
  {
    try
    {
      // Selects every policy whose isRoot flag is true.
      Criteria crit = session.createCriteria(HibPolicy.class);
      crit.add(
        Expression.eq("isRoot", new Boolean(true)));
      List l = crit.list();
      return new HashSet (l);
    }
    catch (HibernateException e)
    {
        if (isDebugEnabled())
            debug("Error in queryRootPolicies: ", e);
        throw new ProcessObjectServiceException ("Error in queryRootPolicies: ", e);
    }
  }
  
  /**
   * Queries this POS's data for processes matching the given state,
   * definition/instance and ACE criteria.
   * @return - The matching processes, or their IDs
   */
  private ServiceResponseObj queryProcesses(ServiceRequestObj request)
  {
    if (isDebugEnabled())
      debug ("executing query_processes");
    
    // Parse parameters
    HibProcessACE ace = null;
    // All filters are optional. mustBeDefinition and mustBeInstance may not both be true,
    // mustBeStarted limits the state, returnRefs asks for ids only, and aceProfile with expandUser
    // filters by ACL.
    Boolean def = (Boolean)request.getParameter("mustBeDefinition", 
        Boolean.class);
    Boolean inst = (Boolean)request.getParameter("mustBeInstance", 
        Boolean.class);
    Boolean started = (Boolean)request.getParameter("mustBeStarted", 
        Boolean.class);
    Boolean refs = (Boolean)request.getParameter("returnRefs", 
        Boolean.class);
    Integer state = null;
    
    if (request.getParameter("aceProfile", ACE.class) != null)
    {
      if (isDebugEnabled())
        debug("accepting incoming ace.");
      ace = new HibProcessACE((ACE)request.getParameter("aceProfile", 
          ACE.class));
    }
    
    boolean expandUser = false;
    if (request.getParameter("expandUser", Boolean.class) != null)
    {
      Boolean expand = (Boolean)request.getParameter("expandUser",
          Boolean.class);
      expandUser = expand.booleanValue();
    }  

    // Only a true mustBeStarted adds a state filter, for state 2; false or missing leaves state
    // unfiltered.
    if (started != null && started.booleanValue())
      state = new Integer(2);
    
    if (def != null && def.booleanValue() && inst != null && inst.booleanValue())
    {
      String err = Localizer.localize("LsBpmErrors", "error.querySyntax.txt");
      log.error(err);
      return new ServiceResponseObj(404, err);
    }
    
    // isDefinition stays null unless one flag is true; null means definitions and instances both
    // match.
    Boolean isDefinition = null;
    if (def != null && def.booleanValue())
      isDefinition = new Boolean(true);
    if (inst != null && inst.booleanValue())
      isDefinition = new Boolean(false);
    
    boolean onlyIds = false;
    if (refs != null)
      if (refs.booleanValue())
        onlyIds = true;
    
    Set results = null;
    Session session = null;

    try
    {
      session = hibernate.openSession();
      results = queryProcesses (session, onlyIds, state, isDefinition, ace, expandUser);
      // Full results are converted with the full spec; id-only results are wrapped as
      // ReactorObjectIds.
      if (!onlyIds)
        results = convertToReactor(results);
      else
      {
        // convert the id strings to ReactorObjectIds
        Set roids = new HashSet();
        Iterator iter = results.iterator();
        while(iter.hasNext()){
        	String id = (String) iter.next();
        	roids.add(new ReactorObjectId(id));
        }
        results = roids;
      }
      
      session.close();
      
    } catch (Exception e) {
      try {session.close();} catch (HibernateException ignore){}
      log.error("error in query_processes:", e);
      return new ServiceResponseObj(500, 
          e.getMessage());
    }
    // done (out of the try to avoid catching responseobj's)
    List resultList = new ArrayList();
    resultList.addAll (results);
    ServiceResponseObj response = new ServiceResponseObj(200);
    response.setReturnValue("resultSet", resultList);
    return response;
  }
  
  public Set queryProcesses (Session session, boolean onlyIds,
      Integer state, Boolean isDefinition, HibProcessACE ace, boolean expandUser)
    throws ProcessObjectServiceException
      {
    // Processes marked deleted are always excluded; the other filters are added only when given.
    Criteria crit = session.createCriteria(HibProcess.class);
    crit.add(Expression.eq("isDeleted", new Boolean(false)));
    if (state != null)
    {
      if (isDebugEnabled())
        debug("requiring state = " + state);
      crit.add(Expression.eq("state", state)); 
    }
    if (isDefinition != null)
      {
        crit.add(Expression.eq("isDefinition", isDefinition));
        if(isDefinition){
        	if (isDebugEnabled())
        		debug("requiring definition only");
        }else{
        	if (isDebugEnabled())
        		debug("requiring instance only");
        }
      }
    if (ace != null)
    {
      if (isDebugEnabled())
        debug("requiring ACE " + ace);
      // ACE matching is added as a nested criteria on the ACL association, so a process matches
      // when at least one of its ACEs fits.
      addACECriteria (crit, ace, expandUser);      
    }
          
    Set results = new HashSet();
    try
    {
    	results.addAll(crit.list());
    }
    catch (HibernateException e)
    {
      if (isDebugEnabled())
        debug("Hibernate error in queryProcesses: ", e);
      throw new ProcessObjectServiceException ("Hibernate error in queryProcesses: ", e);
	}  
    if (isDebugEnabled())
        debug("queried and received back " + results.size() + " processes: " + results);
    // With onlyIds the entities are reduced to their reactor object id strings after the query has
    // run.
    if (onlyIds){
    	Set ids = new HashSet();
    	Iterator iter = results.iterator();
    	while(iter.hasNext()){
    		HibProcess p = (HibProcess) iter.next();
    		ids.add(p.getReactorObjectId());
    	}
    	if (isDebugEnabled())
    		debug("Asked to return id's only; returning " + ids.size() + " ids.");
    	return ids;
    }
    else
    	return results;
      }
  
  private ServiceResponseObj queryProcessTree(ServiceRequestObj request)
  {
    if (isDebugEnabled())
      debug ("executing query_process_tree");
    
    String id = (String)request.getParameter("id", String.class);            
    LabelPath lp = 
      (LabelPath)request.getParameter("labelPath", 
          LabelPath.class);
    // The XOR accepts exactly one of id and labelPath; none or both gives 404.
    if (!(id == null ^ lp == null))
      return new ServiceResponseObj (404, 
          "The getProcessTree() request requires either an id or a label path of the Process.");
    
    boolean definitionsOnly = false;
    if (request.getParameter("getDefinitionTreeOnly", Boolean.class) != 
        null)
    {
      Boolean defsOnly = (Boolean)request.getParameter("getDefinitionTreeOnly", 
          Boolean.class);
      definitionsOnly = defsOnly.booleanValue();      
      if (isDebugEnabled())
        debug ("setting definitions only = " + definitionsOnly);
    }

    int depth = 0;
    // depth and the four include flags are all required, each missing one gives 404, and depth -1
    // walks the whole tree.
    if (request.getParameter("depth", Integer.class) == null)
    {
      String err = Localizer.localizeWithParams("LsBpmErrors", "error.missingParameter.fmt",
          "depth");
      log.error(err);
      return new ServiceResponseObj(404, err);
    }
    else
    {
      depth = ((Integer)request.getParameter("depth", Integer.class)).intValue();
      if (isDebugEnabled())
        debug ("using depth " + depth);
    }
    
    boolean getSuperprocess = false;
    if (request.getParameter("getSuperprocess", Boolean.class) == null)
    {
      String err = Localizer.localizeWithParams("LsBpmErrors", "error.missingParameter.fmt",
          "getSuperprocess");
      log.error(err);
      return new ServiceResponseObj(404, err);
    }
    else
    {
      getSuperprocess = ((Boolean)request.getParameter("getSuperprocess",
        Boolean.class)).booleanValue();
      if (isDebugEnabled())
        debug("getSuperprocess set to " + getSuperprocess);
    }
    
    boolean getOperands = false;
    if (request.getParameter("getOperands", Boolean.class) == null)
    {
      String err = Localizer.localizeWithParams("LsBpmErrors", "error.missingParameter.fmt",
          "getOperands");
      log.error(err);
      return new ServiceResponseObj(404, err);
    }
    else
    {
      getOperands = ((Boolean)request.getParameter("getOperands",
        Boolean.class)).booleanValue();
      if (isDebugEnabled())
        debug("getOperands set to " + getOperands);
    }
    
    boolean getStatuses = false;
    if (request.getParameter("getStatuses", Boolean.class) == null)
    {
      String err = Localizer.localizeWithParams("LsBpmErrors", "error.missingParameter.fmt",
          "getStatuses");
      log.error(err);
      return new ServiceResponseObj(404, err);
    }
    else
    {
      getStatuses = ((Boolean)request.getParameter("getStatuses",
        Boolean.class)).booleanValue();
      if (isDebugEnabled())
        debug("getStatuses set to " + getStatuses);
    }

    boolean getPolicies = false;
    if (request.getParameter("getPolicies", Boolean.class) == null)
    {
      String err = Localizer.localizeWithParams("LsBpmErrors", "error.missingParameter.fmt",
          "getPolicies");
      log.error(err);
      return new ServiceResponseObj(404, err);
    }
    else
    {
      getPolicies = ((Boolean)request.getParameter("getPolicies",
        Boolean.class)).booleanValue();
      if (isDebugEnabled())
        debug("getPolicies set to " + getPolicies);
    }
    
    Set results = null;
    Session session = null;
    
    try
    {
      session = hibernate.openSession();
      
      if (lp != null)
      {
        // The label path is resolved with HibProcess.class as the filter and must give exactly one
        // id; zero or several give 404.
        Set ids = labelPathToIdSet (session, lp, HibProcess.class, definitionsOnly);
        if (ids.size() == 1)
          id = (String)ids.iterator().next();
        else
        {
          log.error(Localizer.localizeWithParams("LsBpmErrors", "error.labelPathResolv.fmt",
            ""+ids.size()));
          session.close();
          return new ServiceResponseObj (404,
            "The Label Path "+lp+" resolves to zero or more than one object" +
            "of the type specified");
        }
      }
      
      results = queryProcessTree (session, id, depth, getSuperprocess, getOperands, getStatuses, getPolicies);
      // An empty result can only mean the process was not found, since a found process is always
      // in its own tree.
      if (results.size() == 0)
      {
        String err = Localizer.localize("LsBpmErrors", "error.wrongProcessId.txt");
        log.error(err);
        session.close();
        return new ServiceResponseObj(420, err);
      }
      if (isDebugEnabled())
        debug("got " + results.size() + " objects");
      
      results = convertToReactor(results);
      
      session.close();
      
    } catch (Exception e) {
      try {session.close();} catch (HibernateException ignore){}
      log.error("error in query_process_tree:", e);
      return new ServiceResponseObj(500, 
          e.getMessage());
    }
    // done (out of the try to avoid catching responseobj's)
    List resultList = new ArrayList();
    resultList.addAll (results);
    ServiceResponseObj response = new ServiceResponseObj(200);
    response.setReturnValue("resultSet", resultList);
    return response;
  }
  
  /**
   * Returns the process with the given ID and the parts of its tree
   * selected by the flags, down to the given depth.
   * @return - The Hibernate objects of the tree; empty if the process is not found
   */
  public Set queryProcessTree(Session session, String id, int depth, boolean getSuperprocess,
                              boolean getOperands, boolean getStatuses, boolean getPolicies)
    throws ProcessObjectServiceException
  {
      // Looks up the process and returns its parts chosen by the flags down to depth through
      // conditionalExplodeProcess, or an empty set when the id is unknown.
      HibProcess p = getProcess(id, session);
      if (p == null)
      {
        if (isDebugEnabled())
          debug ("Couldn't get process with id " + id);
        return new HashSet();
      }
      Set results = conditionalExplodeProcess(p, depth, getSuperprocess, getStatuses, getOperands, getPolicies);
      if (isDebugEnabled())
        debug ("exploded process into " + results.size() + " pieces");
      return results;
  }
  
  /**
   * Finds stored conditions targeting the process of change ch whose kind fits the change. Status
   * additions and removals match has-status conditions; any other change matches state-equals
   * conditions. A change without a process gives null rather than an empty set.
   */
  public Set getPotentialConditionalChanges(Session session, HibConditionalChange ch)
    throws ProcessObjectServiceException
  {
    if (ch.getProcess() == null)
      return null;
    
    try
    {
      Criteria crit = session.createCriteria(HibConditionalChange.class);
      crit.add(Expression.eq("conditionTargetProcess", ch.getProcess()));
      
      if (ch.getChangeType() == HibConditionalChange.CHANGE_ADD_STATUS ||
          ch.getChangeType() == HibConditionalChange.CHANGE_REMOVE_STATUS)
        crit.add(Expression.eq("conditionType", 
          new Integer(HibConditionalChange.CONDITION_HAS_STATUS)));
      else 
        crit.add(Expression.eq("conditionType",
            new Integer(HibConditionalChange.CONDITION_STATE_EQUALS)));
      
      Set s = new HashSet();     
      s.addAll(crit.list());
      
      if (isDebugEnabled())
        debug("Found " + s.size() + " potential conditionalchanges.");
      
      return s;
    }
    catch (HibernateException e)
    {
      throw new ProcessObjectServiceException ("Unable to query for potential conditional changes:", e);      
    }
  }
  
  /**
   * Adds criteria to the query that match ACL entries for the given ACE
   * profile.  For a user ACE, when expandUser is set, the user's titles and
   * groups are matched as well.
   * 
   * @param crit
   * @param aceProfile
   * @param expandUser
   * @throws ProcessObjectServiceException
   */
  private void addACECriteria (Criteria crit, HibACE aceProfile, boolean expandUser)
  throws ProcessObjectServiceException
  {
    // Builds a disjunction of ACE matches on the nested ACL criteria. Name and role are only
    // constrained when present; both null is logged but still runs.
    if (isDebugEnabled())
      debug("adding ACE criteria for aceProfile name=" + aceProfile.getName() +
          " type=" + aceProfile.getType() + " role=" + aceProfile.getRole());

    if (aceProfile.getName() == null && aceProfile.getRole() == null)
    {
				log.warn("attemping query with both name and role null");
    }
    
    // names must exist, if expanding user
    if (expandUser)
    {
      // Expanding a user needs a name to look up titles and groups, so a null name fails the
      // query.
      if (aceProfile.getName() == null)
      {
        log.error("can't expandUser on a null name");
        throw new ProcessObjectServiceException ("Can't expandUser on a null name.");
      }
    }
    
    Criteria nested = null;
    try
    {
      nested = crit.createCriteria("ACL");
    }
    catch (HibernateException e)
    {
      if (isDebugEnabled())
        debug("Hibernate error in criteria creation in addACECriteria: ", e);
     throw new ProcessObjectServiceException ("Hibernate error in criteria creation in addACECriteria: ", e);
    }
    
    Disjunction possibleRoleMappings = Expression.disjunction();
    
    // user ACE
    if (aceProfile.getType() == 3)
    {
      if (isDebugEnabled())
        debug("ACE is type USER.");
      
      // add ace user and exact match
      Conjunction regularUser = Expression.conjunction();
      regularUser.add(Expression.eq("type", new Integer(aceProfile.getType())));
      if (aceProfile.getName() != null)        
        regularUser.add(Expression.eq("name", aceProfile.getName()));
      if (aceProfile.getRole() != null)
        regularUser.add(Expression.eq("role", aceProfile.getRole()));
      possibleRoleMappings.add (regularUser);
   
      if (expandUser)
      {
        String userName = aceProfile.getName();
    
        // match each title of the user
        List userTitles = getTitlesForUser(userName);
        if (isDebugEnabled())
          debug("got " + userTitles.size() + " titles for user '" + userName + "'");
        for (Iterator iter = userTitles.iterator(); iter.hasNext(); )
        {
          String title = (String)iter.next();
          Conjunction titleForUser = Expression.conjunction();
          if (isDebugEnabled())
            debug("adding crit for title == '" + title + "'");
          titleForUser.add(Expression.eq("type", new Integer(4)));
          titleForUser.add(Expression.eq("name", title));
          if (aceProfile.getRole() != null)
            titleForUser.add(Expression.eq("role", aceProfile.getRole()));
          possibleRoleMappings.add(titleForUser);
        }
    
        // match each group of the user
        List userGroups = getGroupsForUser(userName);
        if (isDebugEnabled())
          debug("got " + userGroups.size() + " groups for user '" + userName + "'");
        for (Iterator iter = userGroups.iterator(); iter.hasNext(); )
        {
          String group = (String)iter.next();
          Conjunction groupForUser = Expression.conjunction();
          if (isDebugEnabled())
            debug("adding crit for group == '" + group + "'");
          groupForUser.add(Expression.eq("type", new Integer(5)));
          groupForUser.add(Expression.eq("name", group));
          if (aceProfile.getRole() != null)
            groupForUser.add(Expression.eq("role", aceProfile.getRole()));
          possibleRoleMappings.add(groupForUser);
        }
      }
    } 
    else // group or title ACE
    {
      if (isDebugEnabled())
        debug("ACE is type GROUP or TITLE.");
      // Any other ACE type gives a single exact match on type, with name and role when present.
      Conjunction c = Expression.conjunction();
      c.add(Expression.eq("type", new Integer(aceProfile.getType())));
      if (aceProfile.getName() != null)        
        c.add(Expression.eq("name", aceProfile.getName()));
      if (aceProfile.getRole() != null)
        c.add(Expression.eq("role", aceProfile.getRole()));
      possibleRoleMappings.add(c);
    }
    // The whole disjunction is added to the nested ACL criteria once, after all cases are built.
    nested.add(possibleRoleMappings);
  }
  
  private List getTitlesForUser (String username)
  {
    // Asks the directory service for the user's titles. A failed response gives an empty list, so
    // expansion then matches only the user's own entries.
    ServiceRequestObj request = new ServiceRequestObj(
        "directory_lookup_titles", "storage");
    request.setParameter ("user", username);
    ServiceResponseObj response = request.send("DirectoryService");
    if (response.failed())
    {
    	return new ArrayList();
    }
    return (List)response.getReturnValue("titles", List.class);
  }
  
  private List getGroupsForUser (String username)
  {
    // Same pattern as getTitlesForUser, for the user's groups.
    ServiceRequestObj request = new ServiceRequestObj(
        "directory_lookup_groups", "storage");
    request.setParameter ("user", username);
    ServiceResponseObj response = request.send("DirectoryService");
    if (response.failed())
    	return new ArrayList();
    return (List)response.getReturnValue("groups", List.class);
  }
	
  /**
   * Worklist query.
   * This is kept separate from general query & query processes as it entails additional
   * functionality--it must also return definitionTitles & IDs along with Processes.
   * Therefore, it uses a special handler class which also keeps links to all extra info required.
   */
  private ServiceResponseObj worklistQuery(ServiceRequestObj request,
      Integer populationSpec)
  {
    // WorklistQueryHandler runs the query and supplies three maps alongside the process list. Each
    // process is converted the same way convertProcessToReactor does it, with the request's
    // population spec.
    List processes = new ArrayList();
    Map titleMap = null;
    Map defIdsMap = null;
    Map defLabelsMap = null;
    
    Session session = null;
    
    try
    {
      session = hibernate.openSession();
      
      // generate all clauses and perform query
      WorklistQueryHandler handler = new WorklistQueryHandler(session, request);
      List hibProcesses = handler.runQuery();
      titleMap = handler.getTitleMap();
      defIdsMap = handler.getDefIdsMap();
      defLabelsMap = handler.getDefLabelsMap();
      
      // convert all hibernate processes into reactor processes
      Iterator hibProcessIterator = hibProcesses.iterator();
      while (hibProcessIterator.hasNext())
      {
        HibProcess hibProcess = (HibProcess)hibProcessIterator.next();
        Process process = new Process();
        this.convertProcessSkeletonToReactor(hibProcess, process);
        this.convertProcessCollectionsToReactor(hibProcess, process, populationSpec);
        processes.add(process);
      }
      
      session.close();
    } catch (Exception e) {
      try {session.close();} catch (HibernateException ignore){}
      log.error("error in worklist_query:", e);
      return new ServiceResponseObj(500,
          e.getMessage());
    }

    // pack up all results and return them
    ServiceResponseObj response = new ServiceResponseObj(200);           
    // The list and the three maps go back under keys defined by WorklistQueryResponse.
    response.setReturnValue(WorklistQueryResponse.PROCESS_LIST, processes);
    response.setReturnValue(WorklistQueryResponse.TITLES_MAP, titleMap);
    response.setReturnValue(WorklistQueryResponse.DEF_IDS_MAP, defIdsMap);
    response.setReturnValue(WorklistQueryResponse.DEF_LABELS_MAP, defLabelsMap);
    return response;
  }
  
  private ServiceResponseObj generalQuery(ServiceRequestObj request,
      Integer populationSpec)
  {
    List results = null;
    Session session = null;
    
    try
    {
      session = hibernate.openSession();
      
      // generate all clauses and perform query
      GeneralQueryHandler handler = new GeneralQueryHandler(session, request);
      // GeneralQueryHandler builds and runs the query from the request parameters; the List
      // overload of convertToReactor then drops repeated entities.
      results = handler.runQuery();

      results = convertToReactor(results, populationSpec);
        
      session.close();
    } catch (Exception e) {
      try {session.close();} catch (HibernateException ignore){}
      log.error("error in query_general:", e);
      return new ServiceResponseObj(500,
          e.getMessage());
    }

    // pack up all results and return them
    ServiceResponseObj response = new ServiceResponseObj(200);           
    response.setReturnValue("resultSet", results);
    return response;
  }
  
  /**
   * Converts every entity with the full population spec and skips entities of unknown kinds, which
   * convert to null.
   */
  private Set convertToReactor (Set hibObjects)
  { 
    Set reactorObjects = new HashSet();
    ProcessMediationObject reactorObject;

    for(Iterator iter = hibObjects.iterator(); iter.hasNext();)
    {
      HibMediationObject hmo = (HibMediationObject)iter.next();
      reactorObject = convertToReactor(hmo);     
      if (reactorObject != null)
        reactorObjects.add(reactorObject);
    }
    return reactorObjects;
  }
  
  /**
   * Handles a labelpath -> id set request.  Please note that
   * the returned set may be of any type depending on the user's
   * requested filterClass.
   * 
   * @param request [type, labelPath, filterClass(opt.)]
   */
  public ServiceResponseObj labelPathToIdSet (ServiceRequestObj request)
  {  
    if (!"process_object_label_path_to_id_set".equals(request.getType()))
      return new ServiceResponseObj (
          405,
          "expected: " + "process_object_label_path_to_id_set" +
          " +got: " + request.getType());
    
    LabelPath lp = (LabelPath)request.getParameter(
        "labelPath", LabelPath.class);
    if (lp == null)
      return new ServiceResponseObj (
          404, 
          "no 'labelPath' parameter given to ProcessObjectService for labelPathToIdSet()");
    
    // filterClass defaults to Object and definitionsOnly to false when the request leaves them
    // out.
    Class filterClass = (Class)request.getParameter("filterClass",
        Class.class);
    if (filterClass == null)
      filterClass = Object.class;

    Boolean b = (Boolean)request.getParameter(
        "definitionsOnly", Boolean.class);
    boolean definitionsOnly = (b == null) ? false : b.booleanValue();
    
    Set ids = null;
    Session session = null;
    try
    {
      session = hibernate.openSession();
      ids = labelPathToIdSet (session, lp, filterClass, definitionsOnly);
    }
    catch (ProcessObjectServiceException e)
    {
      log.error("error in labelpathToIdSet: ", e);
      return new ServiceResponseObj(500, e.getMessage());
    }
    catch (IdentifierMappingException e)
    {
      log.error("error in labelpathToIdSet: ", e);
      return new ServiceResponseObj(500, 
          e.getMessage());
    } 
    catch (HibernateException e)
    {
      log.error("Hibernate error in labelPathToIdSet: ", e);
      return new ServiceResponseObj(500, e.getMessage());
    }
    finally
    {
      try {session.close();} catch (HibernateException ignore){}
    }
    
    // convert to roids
    Set roids = new HashSet();
    // The mapper gives id strings, wrapped here as ReactorObjectIds for the response.
    for (Iterator idIter = ids.iterator(); idIter.hasNext(); )
    {
      roids.add(new ReactorObjectId((String)idIter.next()));
    }
    
    ServiceResponseObj response = new ServiceResponseObj(200);           
    response.setReturnValue("resultSet", roids);
    return response;
  }
  
  public Set labelPathToIdSet(Session session, LabelPath lp, Class filterClass, 
      boolean definitionsOnly) throws ProcessObjectServiceException, IdentifierMappingException
  {
    if (isDebugEnabled())
      debug("Doing a labelpath -> IDset on " + lp);
    
    Set ids = null;
    // PersistenceMapper does the resolution with this session; a HibernateException from it is
    // logged and rethrown wrapped, while IdentifierMappingException passes through unchanged.
    PersistenceMapper mapper = new PersistenceMapper(session);
    try
    {
      ids = mapper.getIdSet(lp, filterClass, definitionsOnly);
    }
    catch (HibernateException e)
    {
      log.error("Error in labelpathToIdSet: ", e);
      throw new ProcessObjectServiceException ("Error in labelpathToIdSet: ", e);
    }

    if (isDebugEnabled())
      debug("returning " + ids.size() + " ids (" + ids + ")");
    return ids;
  }
  
  /**
   * Handles an "id to a labelPath" request.  Returns the LabelPath of the object, if the
   * object exists.
   * 
   * @param request [id]
   */
  public ServiceResponseObj idToLabelPath (ServiceRequestObj request)
  {  
    if (!"process_object_id_to_label_path".equals(request.getType()))
      return new ServiceResponseObj (
          405,
          "expected: " + "process_object_id_to_label_path" +
          " +got: " + request.getType());
        
    String id = (String)request.getParameter("id",
        String.class);
    if (id == null)
      return new ServiceResponseObj (404, 
          "no object id given to ProcessObjectService for idToLabelPath()");
      
    String label = null;
    Session session = null;
    try
    {
      session = hibernate.openSession();
      label = idToLabelPath (session, id);
    }
    catch (ProcessObjectServiceException e)
    {
      log.error("error in idToLabelpath: ", e);
      return new ServiceResponseObj(500, e.getMessage());    
    }
    catch (HibernateException e)
    {
      log.error("Hibernate error in idToLabelpath: ", e);
      return new ServiceResponseObj(500, e.getMessage());
    }
    finally
    {
      try {session.close();} catch (HibernateException ignore){}
    }
    
    if (label != null)
    {
      ServiceResponseObj response = new ServiceResponseObj(200);           

      LabelPath lp = null;
      try
      {
        // The label path string built from the session is parsed back into a LabelPath; a parse
        // failure answers 500.
        lp = new LabelPath (label);
      }
      catch (LabelPathFormatException e)
      {
        log.error("error producing labelpath:", e);
        return new ServiceResponseObj(500, 
            e.getMessage());
      }
      
      response.setReturnValue("labelPath", lp);
      
      if (isDebugEnabled())
        debug("resolved id to labelpath " + lp);
      return response;
    }
    
    if (isDebugEnabled())
      debug("could not resolve id to labelpath");
    return new ServiceResponseObj(420,
        "Could find object for ID " + id + " for id_to_labelpath");
  }

  
  public String idToLabelPath (Session session, String id) 
    throws ProcessObjectServiceException
  {
    // Builds a label path from the object up to its root process. Status, operand and policy start
    // with their own label, and one without a process returns that label alone. The walk then
    // prepends the label of each process that has a parent. At the root, a definition prepends its
    // label, giving an absolute path, while an instance becomes the default root and "." is
    // prepended. Example: status "Done" of process "Child" under root instance R gives the
    // segments ".", "Child", "Done" with default root R; a root instance process alone gives just
    // ".".
    HibMediationObject pmo = getExistingObject(id, session);
  
    if (pmo == null)
      return null; // couldn't be found
  
    LabelPath lp = new LabelPath ();
    HibProcess walker = null;
  
    // A process's own label is not appended first; the walk prepends it when the process has a
    // parent.
    if (pmo instanceof HibProcess)
    {
      lp.setType(LabelPath.PROCESS);
      HibProcess p = (HibProcess)pmo;
      walker = p;
    }
    else
    {
      lp.append(pmo.getLabel());
      if (pmo instanceof HibStatus)
      {
        lp.setType(LabelPath.STATUS);
        walker = ((HibStatus)pmo).getProcess();
      }
      else
        if (pmo instanceof HibOperand)
        {
          lp.setType(LabelPath.OPERAND);
          walker = ((HibOperand)pmo).getProcess();
        }
      else
        if (pmo instanceof HibPolicy)
        {
          lp.setType(LabelPath.POLICY);
          walker = ((HibPolicy)pmo).getProcess();
        }
      if (walker == null)
        return lp.toString(); // this thing isn't even a part of a process; the label is all that can be used
    }
    
    // walk up to the root process, prepending each label
    for (; walker.getParent() != null; walker = walker.getParent())
    {
      lp.prepend(walker.getLabel());
    }
  
    // a root definition yields an absolute labelpath; a root instance
    // becomes the default root of a relative one
    if (!walker.isDefinition())
    {
      lp.setDefaultRoot(new ReactorObjectId (walker.getReactorObjectId()));
      lp.prepend (".");
    }
    else
    {
      lp.prepend(walker.getLabel());
    }
  
  
    return lp.toString();
  }
  
  /**
   * Guards debug calls so the message strings are only built when debug logging is on.
   */
  protected boolean isDebugEnabled()
  {
    return log.isDebugEnabled();
  }
  
  protected void debug (Object message) {
    log.debug(message);
  }
  
  protected void debug (Object message, Throwable t) {
    log.debug(message, t);
  }

  /**
   * Returns the fully qualified ID for a component.
   * 
   * @param rpid The parent of the component
   * @param did The component's relative Id
   * @return The fully qualified component ID 
   */
  protected String getQualifiedComponentId(ReactorObjectId rpid, String did)
  {
    // Delegates to ReactorObjectId, which does the id qualification.
    return ReactorObjectId.getQualifiedComponentId(rpid, did);
  }

  /*
   * Returns the qualified ID for a process, relative to the given process ID.
   */
  protected String getQualifiedProcessId(ReactorObjectId rpid, String did)
  {
    // Delegates to ReactorObjectId for process ids relative to rpid.
    return ReactorObjectId.getQualifiedProcessId(rpid, did);
  }

  /**
   * Returns the relative ID for a fully-qualified component ID.
   * 
   * @param qualifiedId A fully qualified ID
   * @return The relative ID of the component referenced by qualifiedId
   */
  protected String getRelativeComponentId(String qualifiedId)
  {
    // Delegates to ReactorObjectId to strip qualification from an id.
    return ReactorObjectId.getRelativeId(qualifiedId);
  }

  /**
   * Removes an existing process from its parent.  This includes
   * disassociating the process from its parent and deleting the
   * ConditionalChanges that target the process.
   * 
   * @param process The process to disassociate
   */
  private void disassociate(HibProcess process, Session session)
      throws ProcessObjectServiceException, HibernateException
  {
    // Each conditional change targeting the process is first removed from its parent condition or,
    // failing that, from its owning process's collection, and then deleted. The process is then
    // unlinked from its parent on both sides. Its own subprocesses are not touched.
    HibProcess parent = process.getParent();
    process.getRootProcess();

    // remove ConditionalChanges related to this instance
    List refs = session.find(
        "from HibConditionalChange as change "
            + "where change.conditionTargetProcess = ?", process,
        Hibernate.entity(HibProcess.class));
    for (Iterator i = refs.iterator(); i.hasNext();)
    {
      HibConditionalChange chg = (HibConditionalChange)i.next();
      if (chg.getParent() != null)
        chg.getParent().getSubconditions().remove(chg);
      else if (chg.getProcess() != null)
        chg.getProcess().getConditionalChanges().remove(chg);
      session.delete(chg);
    }

    if (parent != null)
    {
      process.setParent(null);
      parent.getSubprocesses().remove(process);
      if (log.isDebugEnabled())
          log.debug("Disassociated process " + process + " from parent" +
            " before delete.");
    }
  }
  
  /**
   * Removes an existing policy from its parent process.
   * 
   * @param policy The policy to disassociate
   */
  private void disassociate(HibPolicy policy)
  {
    // Clears both sides of the link, the policy's process and the process's policy set, before the
    // policy row is deleted.
    HibProcess parent = policy.getProcess();

    if (parent != null)
    {
      policy.setProcess(null);
      parent.getPolicies().remove(policy);
      if (log.isDebugEnabled())
        log.debug("Disassociated policy " + policy + " from owning"
            + " process before delete.");
    }
  }

  /**
   * Removes an existing operand from its parent process.
   * 
   * @param operand The operand to disassociate
   */
  private void disassociate(HibOperand operand)
  {
    // Clears the operand's process and the process's operand set, as for policies.
    HibProcess parent = operand.getProcess();
    
    if (parent != null)
    {
      operand.setProcess(null);
      parent.getOperands().remove(operand);
      if (log.isDebugEnabled())
        log.debug("Disassociated operand " + operand + " from owning"
            + " process before delete.");
    }
  }

  /**
   * Removes an existing status from its parent process.
   * 
   * @param status The status to disassociate
   */
  private void disassociate(HibStatus status)
  {
    // Clears the status's process and the process's status set, as for policies.
    HibProcess parent = status.getProcess();
    
    if (parent != null)
    {
      status.setProcess(null);
      parent.getStatuses().remove(status);
      if (log.isDebugEnabled())
        log.debug("Disassociated status " + status + " from owning"
            + " process before delete.");
    }
  }
  
  /**
   * Recursively mark a process definition and its children as deleted.
   * @param process
   */
  private void deleteProcessDefinition(HibProcess process)
   throws ProcessObjectServiceException
  {
    // Soft delete: only the flag is set and nothing is removed from the database. Children already
    // flagged are skipped along with their whole subtree.
    process.setIsDeleted(true);
    
    Set children = process.getSubprocesses();
    for (Iterator i = children.iterator(); i.hasNext(); )
    {
      HibProcess child = (HibProcess)i.next();
      
      if (child.getIsDeleted()) continue;
      deleteProcessDefinition (child);
    }   
  }
  
  /**
   * Deletes a process definition by marking it and its subprocesses as
   * deleted.  Status, operand and policy definitions cannot be deleted.
   * 
   * @param session
   * @param pmo
   */
  protected void deleteDefinition(Session session, HibMediationObject pmo)
    throws HibernateException, ProcessObjectServiceException
  {
    // Only process definitions can be deleted, and only by flagging. Deleting a status, operand or
    // policy under a definition throws, which delete(ServiceRequestObj) answers with 500.
    if (pmo instanceof HibProcess)
    {
      HibProcess child = (HibProcess)pmo;
      
      // instead of actually deleting stuff, we just set a flag
      deleteProcessDefinition(child);
    }
    else if (pmo instanceof HibStatus)
    {
      throw new ProcessObjectServiceException 
        ("Cannot delete status definition (can only delete process definition)");
    }
    else if (pmo instanceof HibOperand)
    {
      throw new ProcessObjectServiceException 
        ("Cannot delete operand definition (can only delete process definition)");
    } 
    else if (pmo instanceof HibPolicy)
    {
      throw new ProcessObjectServiceException 
        ("Cannot delete policy definition (can only delete process definition)");
    }     
  }
  
  protected void deleteInstance(Session session, HibMediationObject pmo)
    throws HibernateException, ProcessObjectServiceException
  {
    // Instances are really removed: each kind is first unlinked from its owner so no collection
    // still holds it, then the row is deleted in the session opened with the DeleteInterceptor.
    if (pmo instanceof HibProcess)
    {
      HibProcess child = (HibProcess)pmo;
      disassociate (child, session);
    }
    else if (pmo instanceof HibStatus)
    {
      HibStatus child = (HibStatus)pmo;
      disassociate (child);
    }
    else if (pmo instanceof HibOperand)
    {
      HibOperand child = (HibOperand)pmo;
      disassociate (child);
    }
    else if (pmo instanceof HibPolicy)
    {
      HibPolicy child = (HibPolicy)pmo;
      disassociate (child);
    }
      
    session.delete(pmo);
  }

  public ServiceResponseObj clearTimer(ServiceRequestObj request)
  {
    return new ServiceResponseObj (404, 
        "no 'sender' parameter");
  }
  
  protected Integer getPopulationSpec(ServiceRequestObj request)
  {
    // A missing populationSpec gives 4095, which fills every process collection.
    Integer populationSpec = (Integer)request.getParameter("populationSpec",
      Integer.class);
    if (populationSpec != null)
      return populationSpec;
    return new Integer (4095);
  }
}
