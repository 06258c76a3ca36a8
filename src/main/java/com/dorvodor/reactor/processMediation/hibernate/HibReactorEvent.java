package com.dorvodor.reactor.processMediation.hibernate;

import java.util.HashMap;
import java.util.Map;

/**
 * Persistent form of a ReactorEvent raised by a timer.  Attributes are kept
 * in two maps: plain strings and label paths in their string form.
 */
public class HibReactorEvent implements Cloneable
{
  private Long realId;
  private String name;
  private String source;
  private String scopeNodeId;
  private Map stringAttributes = new HashMap();
  private Map labelPathAttributes = new HashMap();

  /**
   * Creates an empty event (for Hibernate).
   */
  public HibReactorEvent()
  {
  }

  /**
   * Creates an event.
   * 
   * @param name The event name
   * @param source The event source
   */
  public HibReactorEvent(String name, String source)
  {
    this.name = name;
    this.source = source;
  }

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
   * @return The event name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @param name The event name
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * @return The event source
   */
  public String getSource()
  {
    return source;
  }

  /**
   * @param source The event source
   */
  public void setSource(String source)
  {
    this.source = source;
  }

  /**
   * @return The id of the scope node, or null
   */
  public String getScopeNodeId()
  {
    return scopeNodeId;
  }

  /**
   * @param scopeNodeId The id of the scope node
   */
  public void setScopeNodeId(String scopeNodeId)
  {
    this.scopeNodeId = scopeNodeId;
  }

  /**
   * @return The String-valued attributes
   */
  public Map getStringAttributes()
  {
    return stringAttributes;
  }

  /**
   * @param stringAttributes The String-valued attributes
   */
  public void setStringAttributes(Map stringAttributes)
  {
    this.stringAttributes = stringAttributes;
  }

  /**
   * Sets a String-valued attribute.
   * 
   * @param key The attribute name
   * @param value The attribute value
   */
  public void addStringAttribute(String key, String value)
  {
    stringAttributes.put(key, value);
  }

  /**
   * @return The LabelPath-valued attributes, as strings
   */
  public Map getLabelPathAttributes()
  {
    return labelPathAttributes;
  }

  /**
   * @param labelPathAttributes The LabelPath-valued attributes
   */
  public void setLabelPathAttributes(Map labelPathAttributes)
  {
    this.labelPathAttributes = labelPathAttributes;
  }

  /**
   * Sets a LabelPath-valued attribute.
   * 
   * @param key The attribute name
   * @param value The label path as a string
   */
  public void addLabelPathAttribute(String key, String value)
  {
    labelPathAttributes.put(key, value);
  }

  /**
   * Makes a shallow copy sharing the attribute maps, with the surrogate key
   * cleared.
   * 
   * @return The copy
   */
  public Object duplicate()
  {
    try
    {
      HibReactorEvent copy = (HibReactorEvent)super.clone();
      copy.realId = null;
      return copy;
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }
}
