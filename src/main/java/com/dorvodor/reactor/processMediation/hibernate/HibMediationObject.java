package com.dorvodor.reactor.processMediation.hibernate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Persistent form of a process mediation object: the state shared by
 * HibProcess, HibStatus, HibOperand and HibPolicy.  Each object has a
 * generated surrogate key (realId) and a business id (reactorObjectId).
 */
public abstract class HibMediationObject implements Cloneable
{
  private Long realId;
  private String reactorObjectId;
  private String label;
  private String description;
  private HibProcess process;
  private Set acl = new HashSet();
  private Map attributes = new HashMap();
  private Map metadata = new HashMap();

  /**
   * @return The generated surrogate key, null until saved
   */
  public Long getRealId()
  {
    return realId;
  }

  /**
   * @param realId The generated surrogate key
   */
  public void setRealId(Long realId)
  {
    this.realId = realId;
  }

  /**
   * @return The Reactor object id of this object
   */
  public String getReactorObjectId()
  {
    return reactorObjectId;
  }

  /**
   * @param reactorObjectId The Reactor object id of this object
   */
  public void setReactorObjectId(String reactorObjectId)
  {
    this.reactorObjectId = reactorObjectId;
  }

  /**
   * @return The label
   */
  public String getLabel()
  {
    return label;
  }

  /**
   * @param label The label
   */
  public void setLabel(String label)
  {
    this.label = label;
  }

  /**
   * @return The description
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * @param description The description
   */
  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * @return The process owning this status, operand or policy (null for a
   *         root-level policy); a HibProcess returns itself
   */
  public HibProcess getProcess()
  {
    return process;
  }

  /**
   * @param process The owning process of this status, operand or policy
   */
  public void setProcess(HibProcess process)
  {
    this.process = process;
  }

  /**
   * @return The Set of access control entries (HibACE) of this object
   */
  public Set getACL()
  {
    return acl;
  }

  /**
   * @param acl The Set of access control entries (HibACE)
   */
  public void setACL(Set acl)
  {
    this.acl = acl;
  }

  /**
   * @return The attribute map (String to String)
   */
  public Map getAttributes()
  {
    return attributes;
  }

  /**
   * @param attributes The attribute map (String to String)
   */
  public void setAttributes(Map attributes)
  {
    this.attributes = attributes;
  }

  /**
   * Sets an attribute.
   * 
   * @param key The attribute name
   * @param value The attribute value
   */
  public void addAttribute(String key, String value)
  {
    attributes.put(key, value);
  }

  /**
   * Removes an attribute.  The attribute map is replaced by a copy without
   * the key, so a caller may remove keys while iterating over the keys of
   * the map it got before.
   * 
   * @param key The attribute name
   */
  public void removeAttribute(String key)
  {
    attributes = new HashMap(attributes);
    attributes.remove(key);
  }

  /**
   * @return The metadata map (String to String)
   */
  public Map getMetadata()
  {
    return metadata;
  }

  /**
   * @param metadata The metadata map (String to String)
   */
  public void setMetadata(Map metadata)
  {
    this.metadata = metadata;
  }

  /**
   * Makes a shallow copy that shares this object's collections and
   * references, with the surrogate key cleared so that it saves as a new row.
   * 
   * @return The copy
   */
  public Object duplicate()
  {
    try
    {
      HibMediationObject copy = (HibMediationObject)super.clone();
      copy.realId = null;
      return copy;
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }
}
