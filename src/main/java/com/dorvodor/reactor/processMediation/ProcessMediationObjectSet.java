package com.dorvodor.reactor.processMediation;

import com.dorvodor.reactor.LabelPath;
import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorObjectId;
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

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Translates a set of process mediation objects into new Hibernate objects.
 * The create methods are called in order: processes, operands, policies,
 * statuses, preconditions, change conditions, current statuses, and finally
 * the process associations (parent, root and definition).  References to
 * objects that are not in the set are looked up in the database; an
 * unknown reference throws IllegalArgumentException.
 */
public class ProcessMediationObjectSet
{
  private static Log log = LogFactory.getLog(ProcessMediationObjectSet.class);

  private Session session;
  private Set pmos;
  private HibernateObjectSet hibernateObjects = new HibernateObjectSet();
  private Set created = new HashSet();

  /**
   * The Hibernate processes and statuses known to a ProcessMediationObjectSet,
   * by Reactor object id: those it created and those it looked up.
   */
  public static class HibernateObjectSet
  {
    private Map processes = new HashMap();
    private Map statuses = new HashMap();

    /**
     * Registers an existing process, so that new objects can refer to it.
     * 
     * @param roid The process's Reactor object id
     * @param process The process
     */
    public void addProcess(String roid, HibProcess process)
    {
      processes.put(roid, process);
    }
  }

  private ProcessMediationObjectSet(Session session, Set pmos)
  {
    this.session = session;
    this.pmos = pmos;
  }

  /**
   * Creates a set for translating the given objects.
   * 
   * @param session The session used to look up referenced objects
   * @param pmos The Set of ProcessMediationObjects
   * @return The new set
   */
  public static ProcessMediationObjectSet createProcessMediationObjectSet(
      Session session, Set pmos)
  {
    return new ProcessMediationObjectSet(session, pmos);
  }

  /**
   * @return The processes and statuses known to this set by id
   */
  public HibernateObjectSet getHibernateObjectSet()
  {
    return hibernateObjects;
  }

  /**
   * @return Every HibMediationObject created by this set
   */
  public Set getAllCreatedHibernateObjects()
  {
    return new HashSet(created);
  }

  /**
   * The created objects whose owner (parent process, or process of a
   * status, operand or policy) was not created here.  Saving them saves
   * the rest by cascade.
   * 
   * @return A Set of HibMediationObjects to save
   */
  public Set getAllPersistableHibernateObjects()
  {
    Set roots = new HashSet();
    for (Iterator i = created.iterator(); i.hasNext();)
    {
      HibMediationObject hmo = (HibMediationObject)i.next();
      HibProcess owner = (hmo instanceof HibProcess) ?
          ((HibProcess)hmo).getParent() : hmo.getProcess();
      if (owner == null || !created.contains(owner))
        roots.add(hmo);
    }
    return roots;
  }

  /**
   * Creates a HibProcess for each Process, with its scalars, ACL,
   * attributes, metadata and timers.
   */
  public void createHibernateProcesses()
  {
    for (Iterator i = pmos.iterator(); i.hasNext();)
    {
      Object o = i.next();
      if (!(o instanceof Process))
        continue;
      Process p = (Process)o;
      HibProcess h = new HibProcess();
      copyCommon(p, h);
      h.setIsDefinition(p.isDefinition());
      h.setIsRoot(p.getParent() == null);
      h.setStartDate(p.getStartDate());
      h.setEndDate(p.getEndDate());
      h.setState(p.getState());
      for (Iterator a = aces(p); a.hasNext();)
      {
        ACE ace = (ACE)a.next();
        h.addACE(new HibProcessACE(ace.getType(), ace.getName(), ace.getRole()));
      }
      List timers = p.getTimers();
      List timerIds = p.getTimerIds();
      for (int t = 0; t < timers.size(); t++)
      {
        String id = "";
        if (timerIds.size() > t)
          id = (String)timerIds.get(t);
        h.addTimerSpec(createTimerSpec((TimerSpec)timers.get(t), id));
      }
      hibernateObjects.processes.put(p.getId(), h);
      created.add(h);
    }
  }

  /**
   * Creates a HibOperand for each Operand and adds it to its process.
   */
  public void createHibernateOperands()
  {
    for (Iterator i = pmos.iterator(); i.hasNext();)
    {
      Object o = i.next();
      if (!(o instanceof Operand))
        continue;
      Operand op = (Operand)o;
      HibOperand h = new HibOperand();
      copyCommon(op, h);
      h.setScope(op.getScope());
      h.setIndexValue(op.getIndexValue());
      h.setLargeValue(op.getLargeValue());
      for (Iterator a = aces(op); a.hasNext();)
      {
        ACE ace = (ACE)a.next();
        h.addACE(new HibOperandACE(ace.getType(), ace.getName(), ace.getRole()));
      }
      HibProcess process = findProcess(op.getProcess());
      if (process != null)
        process.addOperand(h);
      created.add(h);
    }
  }

  /**
   * Creates a HibPolicy for each Policy and adds it to its process.  A
   * policy without a process is a root policy.
   */
  public void createHibernatePolicies()
  {
    for (Iterator i = pmos.iterator(); i.hasNext();)
    {
      Object o = i.next();
      if (!(o instanceof Policy))
        continue;
      Policy p = (Policy)o;
      HibPolicy h = new HibPolicy();
      copyCommon(p, h);
      h.setEventSource(p.getEventSource());
      h.setEventName(p.getEventName());
      h.setLanguage(p.getLanguage());
      h.setSecurityPolicy(p.getSecurityPolicy());
      h.setSourceCode(p.getSourceCode());
      h.setSourceCodeType(p.getSourceCodeType());
      Map attributes = p.getEventAttributes();
      if (attributes != null)
      {
        for (Iterator a = attributes.keySet().iterator(); a.hasNext();)
        {
          String key = (String)a.next();
          Object value = attributes.get(key);
          if (value instanceof LabelPath)
            h.addLabelPathAttribute(key, value.toString());
          else
            h.addStringAttribute(key, (String)value);
        }
      }
      for (Iterator a = aces(p); a.hasNext();)
      {
        ACE ace = (ACE)a.next();
        h.addACE(new HibPolicyACE(ace.getType(), ace.getName(), ace.getRole()));
      }
      HibProcess process = findProcess(p.getProcess());
      h.setIsRoot(process == null);
      if (process != null)
        process.addPolicy(h);
      created.add(h);
    }
  }

  /**
   * Creates a HibStatus for each Status and adds it to its process.
   */
  public void createHibernateStatuses()
  {
    for (Iterator i = pmos.iterator(); i.hasNext();)
    {
      Object o = i.next();
      if (!(o instanceof Status))
        continue;
      Status s = (Status)o;
      HibStatus h = new HibStatus();
      copyCommon(s, h);
      h.setScope(s.getScope());
      for (Iterator a = aces(s); a.hasNext();)
      {
        ACE ace = (ACE)a.next();
        h.addACE(new HibStatusACE(ace.getType(), ace.getName(), ace.getRole()));
      }
      HibProcess process = findProcess(s.getProcess());
      if (process != null)
        process.addStatus(h);
      hibernateObjects.statuses.put(s.getId(), h);
      created.add(h);
    }
  }

  /**
   * Adds a HibConditionalChange tree for each precondition of each Process.
   */
  public void createHibernatePreconditions()
  {
    for (Iterator i = pmos.iterator(); i.hasNext();)
    {
      Object o = i.next();
      if (!(o instanceof Process))
        continue;
      Process p = (Process)o;
      HibProcess h = findProcess(new ReactorObjectId(p.getId()));
      for (Iterator c = p.getPreconditions().iterator(); c.hasNext();)
      {
        ProcessPrecondition pre = (ProcessPrecondition)c.next();
        HibConditionalChange root = createCondition(pre.getCondition());
        root.setPrecondition(true);
        h.addConditionalChange(root);
      }
    }
  }

  /**
   * Adds a HibConditionalChange tree for each change condition of each
   * Process; the root also carries the resulting change.
   */
  public void createHibernateChangeConditions()
  {
    for (Iterator i = pmos.iterator(); i.hasNext();)
    {
      Object o = i.next();
      if (!(o instanceof Process))
        continue;
      Process p = (Process)o;
      HibProcess h = findProcess(new ReactorObjectId(p.getId()));
      for (Iterator c = p.getChangeConditions().iterator(); c.hasNext();)
      {
        ProcessChangeCondition pcc = (ProcessChangeCondition)c.next();
        HibConditionalChange root = createCondition(pcc.getCondition());
        ProcessChange change = pcc.getResultingChange();
        if (change instanceof ProcessStatusAddition)
        {
          root.setChangeType(HibConditionalChange.CHANGE_ADD_STATUS);
          root.setChangeStatus(findStatus(((ProcessStatusAddition)change).getNewStatusId()));
        }
        else if (change instanceof ProcessStatusRemoval)
        {
          root.setChangeType(HibConditionalChange.CHANGE_REMOVE_STATUS);
          root.setChangeStatus(findStatus(((ProcessStatusRemoval)change).getOldStatusId()));
        }
        else if (change instanceof ProcessStateChange)
        {
          root.setChangeType(HibConditionalChange.CHANGE_SET_STATE);
          root.setChangeState(((ProcessStateChange)change).getState());
        }
        h.addConditionalChange(root);
      }
    }
  }

  /**
   * Sets the current statuses of each created process.
   */
  public void associateCurrentHibernateStatuses()
  {
    for (Iterator i = pmos.iterator(); i.hasNext();)
    {
      Object o = i.next();
      if (!(o instanceof Process))
        continue;
      Process p = (Process)o;
      HibProcess h = findProcess(new ReactorObjectId(p.getId()));
      for (Iterator s = p.getCurrentStatuses().iterator(); s.hasNext();)
        h.addCurrentStatus(findStatus((ReactorObjectId)s.next()));
    }
  }

  /**
   * Sets the parent and definition of each created process, then its root
   * process: itself for a root, else the root of its parent.
   */
  public void associateProcesses()
  {
    Set processes = new HashSet();
    for (Iterator i = pmos.iterator(); i.hasNext();)
    {
      Object o = i.next();
      if (!(o instanceof Process))
        continue;
      Process p = (Process)o;
      HibProcess h = findProcess(new ReactorObjectId(p.getId()));
      HibProcess parent = findProcess(p.getParent());
      if (parent != null)
        parent.addSubprocess(h);
      h.setProcessDefinition(findProcess(p.getProcessDefinition()));
      processes.add(h);
    }
    for (Iterator i = processes.iterator(); i.hasNext();)
    {
      HibProcess h = (HibProcess)i.next();
      HibProcess top = h;
      while (top.getParent() != null && processes.contains(top.getParent()))
        top = top.getParent();
      h.setRootProcess(top.getParent() == null ? top : top.getParent().getRootProcess());
    }
  }

  /**
   * Copies the id, label, description, attributes and metadata.
   */
  private void copyCommon(ProcessMediationObject pmo, HibMediationObject h)
  {
    h.setReactorObjectId(pmo.getId());
    h.setLabel(pmo.getLabel());
    h.setDescription(pmo.getDescription());
    for (Iterator i = pmo.getAttributeKeys().iterator(); i.hasNext();)
    {
      String key = (String)i.next();
      h.addAttribute(key, pmo.getAttribute(key));
    }
    if (pmo.getMetadata() != null)
      h.getMetadata().putAll(pmo.getMetadata());
  }

  private Iterator aces(ProcessMediationObject pmo)
  {
    ACL acl = pmo.getACL();
    return acl == null ? new HashSet().iterator() : acl.iterator();
  }

  /**
   * Converts a TimerSpec and its event, as ProcessObjectServiceBean.set does.
   */
  private HibTimerSpec createTimerSpec(TimerSpec timer, String startedTimerId)
  {
    HibTimerSpec h = new HibTimerSpec();
    h.setScheduleDate(timer.getScheduleDate());
    h.setScheduleExpression(timer.getScheduleExpression());
    h.setRepeatExpression(timer.getRepeatExpression());
    h.setRepeatCount(timer.getRepeatCount());
    h.setEndDate(timer.getEndDate());
    h.setEndExpression(timer.getEndExpression());
    h.setCalendar(timer.getCalendar());
    h.setDescription(timer.getDescription());
    h.setStartedTimerId(startedTimerId);
    ReactorEvent event = timer.getEvent();
    if (event != null)
    {
      HibReactorEvent e = new HibReactorEvent(event.getEventName(), event.getEventSource());
      if (event.getScopeNodeId() != null)
        e.setScopeNodeId(event.getScopeNodeId().getId());
      Map attributes = event.getEventAttributes();
      if (attributes != null)
      {
        for (Iterator i = attributes.keySet().iterator(); i.hasNext();)
        {
          String key = (String)i.next();
          Object value = attributes.get(key);
          if (value instanceof LabelPath)
            e.addLabelPathAttribute(key, value.toString());
          else
            e.addStringAttribute(key, (String)value);
        }
      }
      h.setEvent(e);
    }
    return h;
  }

  /**
   * Builds the HibConditionalChange tree of a condition.
   */
  private HibConditionalChange createCondition(ProcessCondition c)
  {
    HibConditionalChange h = new HibConditionalChange();
    Iterator subs = null;
    if (c instanceof ProcessHasStatusCondition)
    {
      ProcessHasStatusCondition hs = (ProcessHasStatusCondition)c;
      h.setConditionType(HibConditionalChange.CONDITION_HAS_STATUS);
      h.setConditionTargetProcess(findProcess(hs.getProcessId()));
      h.setConditionTargetStatus(findStatus(hs.getStatusId()));
    }
    else if (c instanceof ProcessStateEqualsCondition)
    {
      ProcessStateEqualsCondition se = (ProcessStateEqualsCondition)c;
      h.setConditionType(HibConditionalChange.CONDITION_STATE_EQUALS);
      h.setConditionTargetProcess(findProcess(se.getProcessId()));
      h.setConditionTargetState(se.getState());
    }
    else if (c instanceof ProcessConditionConjunction)
    {
      h.setConditionType(HibConditionalChange.CONDITION_AND);
      subs = ((ProcessConditionConjunction)c).getConditions().iterator();
    }
    else if (c instanceof ProcessConditionDisjunction)
    {
      h.setConditionType(HibConditionalChange.CONDITION_OR);
      subs = ((ProcessConditionDisjunction)c).getConditions().iterator();
    }
    else if (c instanceof ProcessConditionInversion)
    {
      h.setConditionType(HibConditionalChange.CONDITION_NOT);
      h.addSubcondition(createCondition(((ProcessConditionInversion)c).getProcessCondition()));
    }
    else
      throw new IllegalArgumentException("Unknown process condition: " + c);
    while (subs != null && subs.hasNext())
      h.addSubcondition(createCondition((ProcessCondition)subs.next()));
    return h;
  }

  /**
   * Finds a process in this set or else in the database.
   * 
   * @return The process, or null for a null id
   * @throws IllegalArgumentException if the process is not found
   */
  private HibProcess findProcess(ReactorObjectId roid)
  {
    if (roid == null)
      return null;
    HibProcess p = (HibProcess)hibernateObjects.processes.get(roid.getId());
    if (p == null)
    {
      p = (HibProcess)findOne("HibProcess", roid.getId());
      hibernateObjects.processes.put(roid.getId(), p);
    }
    return p;
  }

  /**
   * Finds a status in this set or else in the database.
   * 
   * @return The status, or null for a null id
   * @throws IllegalArgumentException if the status is not found
   */
  private HibStatus findStatus(ReactorObjectId roid)
  {
    if (roid == null)
      return null;
    HibStatus s = (HibStatus)hibernateObjects.statuses.get(roid.getId());
    if (s == null)
    {
      s = (HibStatus)findOne("HibStatus", roid.getId());
      hibernateObjects.statuses.put(roid.getId(), s);
    }
    return s;
  }

  private Object findOne(String entity, String id)
  {
    List found;
    try
    {
      found = session.find("from " + entity + " as o where o.reactorObjectId = ?",
          id, Hibernate.STRING);
    }
    catch (HibernateException e)
    {
      throw new IllegalStateException("Unable to look up " + entity + " " + id, e);
    }
    if (found.isEmpty())
      throw new IllegalArgumentException("No " + entity + " found for id " + id);
    if (found.size() > 1)
      log.warn("Found more than one " + entity + " for id " + id + "!");
    return found.get(0);
  }
}
