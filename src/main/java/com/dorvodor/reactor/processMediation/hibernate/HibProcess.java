package com.dorvodor.reactor.processMediation.hibernate;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Persistent form of a Process: a process definition or instance with its
 * subprocesses, statuses, operands, policies, current statuses, conditional
 * changes and timers.
 */
public class HibProcess extends HibMediationObject
{
  private Date startDate;
  private Date endDate;
  private int state;
  private boolean isDefinition;
  private boolean isDeleted;
  private boolean isRoot;
  private HibProcess parent;
  private HibProcess rootProcess;
  private HibProcess processDefinition;
  private Set subprocesses = new HashSet();
  private Set statuses = new HashSet();
  private Set operands = new HashSet();
  private Set policies = new HashSet();
  private Set currentStatuses = new HashSet();
  private Set conditionalChanges = new HashSet();
  private Set timerSpecs = new HashSet();

  /**
   * A process is its own process: deleting it is decided by its own
   * definition flag.
   * 
   * @return this
   */
  public HibProcess getProcess()
  {
    return this;
  }

  /**
   * @return The start date
   */
  public Date getStartDate()
  {
    return startDate;
  }

  /**
   * @param startDate The start date
   */
  public void setStartDate(Date startDate)
  {
    this.startDate = startDate;
  }

  /**
   * @return The end date
   */
  public Date getEndDate()
  {
    return endDate;
  }

  /**
   * @param endDate The end date
   */
  public void setEndDate(Date endDate)
  {
    this.endDate = endDate;
  }

  /**
   * @return The state (1 unstarted, 2 running)
   */
  public int getState()
  {
    return state;
  }

  /**
   * @param state The state
   */
  public void setState(int state)
  {
    this.state = state;
  }

  /**
   * @return true for a process definition, false for an instance
   */
  public boolean getIsDefinition()
  {
    return isDefinition;
  }

  /**
   * @return true for a process definition, false for an instance
   */
  public boolean isDefinition()
  {
    return isDefinition;
  }

  /**
   * @param isDefinition true for a process definition
   */
  public void setIsDefinition(boolean isDefinition)
  {
    this.isDefinition = isDefinition;
  }

  /**
   * @return true if this definition is marked as deleted
   */
  public boolean getIsDeleted()
  {
    return isDeleted;
  }

  /**
   * @param isDeleted true to mark this definition as deleted
   */
  public void setIsDeleted(boolean isDeleted)
  {
    this.isDeleted = isDeleted;
  }

  /**
   * @return true for a root process
   */
  public boolean getIsRoot()
  {
    return isRoot;
  }

  /**
   * @return true for a root process
   */
  public boolean isRoot()
  {
    return isRoot;
  }

  /**
   * @param isRoot true for a root process
   */
  public void setIsRoot(boolean isRoot)
  {
    this.isRoot = isRoot;
  }

  /**
   * @return The parent process, null for a root
   */
  public HibProcess getParent()
  {
    return parent;
  }

  /**
   * @param parent The parent process
   */
  public void setParent(HibProcess parent)
  {
    this.parent = parent;
  }

  /**
   * @return The root of this process's tree (itself for a root)
   */
  public HibProcess getRootProcess()
  {
    return rootProcess;
  }

  /**
   * @param rootProcess The root of this process's tree
   */
  public void setRootProcess(HibProcess rootProcess)
  {
    this.rootProcess = rootProcess;
  }

  /**
   * @return The definition this instance was built from, or null
   */
  public HibProcess getProcessDefinition()
  {
    return processDefinition;
  }

  /**
   * @param processDefinition The definition this instance was built from
   */
  public void setProcessDefinition(HibProcess processDefinition)
  {
    this.processDefinition = processDefinition;
  }

  /**
   * @return The Set of subprocesses (HibProcess)
   */
  public Set getSubprocesses()
  {
    return subprocesses;
  }

  /**
   * @param subprocesses The Set of subprocesses (HibProcess)
   */
  public void setSubprocesses(Set subprocesses)
  {
    this.subprocesses = subprocesses;
  }

  /**
   * Adds a subprocess and makes this process its parent.
   * 
   * @param subprocess The subprocess to add
   */
  public void addSubprocess(HibProcess subprocess)
  {
    subprocess.setParent(this);
    subprocesses.add(subprocess);
  }

  /**
   * @return The Set of statuses (HibStatus)
   */
  public Set getStatuses()
  {
    return statuses;
  }

  /**
   * @param statuses The Set of statuses (HibStatus)
   */
  public void setStatuses(Set statuses)
  {
    this.statuses = statuses;
  }

  /**
   * Adds a status and makes this process its owner.
   * 
   * @param status The status to add
   */
  public void addStatus(HibStatus status)
  {
    status.setProcess(this);
    statuses.add(status);
  }

  /**
   * @return The Set of operands (HibOperand)
   */
  public Set getOperands()
  {
    return operands;
  }

  /**
   * @param operands The Set of operands (HibOperand)
   */
  public void setOperands(Set operands)
  {
    this.operands = operands;
  }

  /**
   * Adds an operand and makes this process its owner.
   * 
   * @param operand The operand to add
   */
  public void addOperand(HibOperand operand)
  {
    operand.setProcess(this);
    operands.add(operand);
  }

  /**
   * @return The Set of policies (HibPolicy)
   */
  public Set getPolicies()
  {
    return policies;
  }

  /**
   * @param policies The Set of policies (HibPolicy)
   */
  public void setPolicies(Set policies)
  {
    this.policies = policies;
  }

  /**
   * Adds a policy and makes this process its owner.
   * 
   * @param policy The policy to add
   */
  public void addPolicy(HibPolicy policy)
  {
    policy.setProcess(this);
    policies.add(policy);
  }

  /**
   * @return The Set of current statuses (HibStatus)
   */
  public Set getCurrentStatuses()
  {
    return currentStatuses;
  }

  /**
   * @param currentStatuses The Set of current statuses (HibStatus)
   */
  public void setCurrentStatuses(Set currentStatuses)
  {
    this.currentStatuses = currentStatuses;
  }

  /**
   * Adds a current status; null is ignored.
   * 
   * @param status The status to add
   */
  public void addCurrentStatus(HibStatus status)
  {
    if (status != null)
      currentStatuses.add(status);
  }

  /**
   * Removes a current status.
   * 
   * @param status The status to remove
   */
  public void removeCurrentStatus(HibStatus status)
  {
    currentStatuses.remove(status);
  }

  /**
   * @return The Set of root HibConditionalChanges (preconditions and change
   *         conditions) owned by this process
   */
  public Set getConditionalChanges()
  {
    return conditionalChanges;
  }

  /**
   * @param conditionalChanges The Set of root HibConditionalChanges
   */
  public void setConditionalChanges(Set conditionalChanges)
  {
    this.conditionalChanges = conditionalChanges;
  }

  /**
   * Adds a root conditional change and makes this process its owner.
   * 
   * @param change The conditional change to add
   */
  public void addConditionalChange(HibConditionalChange change)
  {
    change.setProcess(this);
    conditionalChanges.add(change);
  }

  /**
   * @return The Set of timer specifications (HibTimerSpec)
   */
  public Set getTimerSpecs()
  {
    return timerSpecs;
  }

  /**
   * @param timerSpecs The Set of timer specifications (HibTimerSpec)
   */
  public void setTimerSpecs(Set timerSpecs)
  {
    this.timerSpecs = timerSpecs;
  }

  /**
   * Adds a timer specification.
   * 
   * @param timerSpec The timer specification to add
   */
  public void addTimerSpec(HibTimerSpec timerSpec)
  {
    timerSpecs.add(timerSpec);
  }

  /**
   * Adds an access control entry.
   * 
   * @param ace The entry to add
   */
  public void addACE(HibProcessACE ace)
  {
    getACL().add(ace);
  }
}
