package com.dorvodor.reactor.processMediation.hibernate;

import java.util.HashSet;
import java.util.Set;

/**
 * Persistent form of a Status.
 */
public class HibStatus extends HibMediationObject
{
  private String scope;
  private Set processesSetOn = new HashSet();

  /**
   * @return The scope
   */
  public String getScope()
  {
    return scope;
  }

  /**
   * @param scope The scope
   */
  public void setScope(String scope)
  {
    this.scope = scope;
  }

  /**
   * @return The Set of processes (HibProcess) that have this status as a
   *         current status
   */
  public Set getProcessesSetOn()
  {
    return processesSetOn;
  }

  /**
   * @param processesSetOn The Set of processes having this as current status
   */
  public void setProcessesSetOn(Set processesSetOn)
  {
    this.processesSetOn = processesSetOn;
  }

  /**
   * Adds an access control entry.
   * 
   * @param ace The entry to add
   */
  public void addACE(HibStatusACE ace)
  {
    getACL().add(ace);
  }
}
