package com.dorvodor.reactor.processMediation.hibernate;

import java.util.HashMap;
import java.util.Map;

/**
 * Persistent form of a Policy.  The trigger's event attributes are kept in
 * two maps: plain strings and label paths in their string form.
 */
public class HibPolicy extends HibMediationObject
{
  private String eventSource;
  private String eventName;
  private String language;
  private String securityPolicy;
  private String sourceCode;
  private int sourceCodeType;
  private boolean isRoot;
  private Map stringAttributes = new HashMap();
  private Map labelPathAttributes = new HashMap();

  /**
   * @return The source of the triggering event
   */
  public String getEventSource()
  {
    return eventSource;
  }

  /**
   * @param eventSource The source of the triggering event
   */
  public void setEventSource(String eventSource)
  {
    this.eventSource = eventSource;
  }

  /**
   * @return The name of the triggering event
   */
  public String getEventName()
  {
    return eventName;
  }

  /**
   * @param eventName The name of the triggering event
   */
  public void setEventName(String eventName)
  {
    this.eventName = eventName;
  }

  /**
   * @return The script language
   */
  public String getLanguage()
  {
    return language;
  }

  /**
   * @param language The script language
   */
  public void setLanguage(String language)
  {
    this.language = language;
  }

  /**
   * @return The security policy
   */
  public String getSecurityPolicy()
  {
    return securityPolicy;
  }

  /**
   * @param securityPolicy The security policy
   */
  public void setSecurityPolicy(String securityPolicy)
  {
    this.securityPolicy = securityPolicy;
  }

  /**
   * @return The source code, class name or script URL
   */
  public String getSourceCode()
  {
    return sourceCode;
  }

  /**
   * @param sourceCode The source code, class name or script URL
   */
  public void setSourceCode(String sourceCode)
  {
    this.sourceCode = sourceCode;
  }

  /**
   * @return The kind of source code (1 class, 2 script URL, 3 inline script)
   */
  public int getSourceCodeType()
  {
    return sourceCodeType;
  }

  /**
   * @param sourceCodeType The kind of source code
   */
  public void setSourceCodeType(int sourceCodeType)
  {
    this.sourceCodeType = sourceCodeType;
  }

  /**
   * @return true for a root-level policy (one without a process)
   */
  public boolean getIsRoot()
  {
    return isRoot;
  }

  /**
   * @param isRoot true for a root-level policy
   */
  public void setIsRoot(boolean isRoot)
  {
    this.isRoot = isRoot;
  }

  /**
   * @return The String-valued trigger attributes
   */
  public Map getStringAttributes()
  {
    return stringAttributes;
  }

  /**
   * @param stringAttributes The String-valued trigger attributes
   */
  public void setStringAttributes(Map stringAttributes)
  {
    this.stringAttributes = stringAttributes;
  }

  /**
   * Sets a String-valued trigger attribute.
   * 
   * @param key The attribute name
   * @param value The attribute value
   */
  public void addStringAttribute(String key, String value)
  {
    stringAttributes.put(key, value);
  }

  /**
   * @return The LabelPath-valued trigger attributes, as strings
   */
  public Map getLabelPathAttributes()
  {
    return labelPathAttributes;
  }

  /**
   * @param labelPathAttributes The LabelPath-valued trigger attributes
   */
  public void setLabelPathAttributes(Map labelPathAttributes)
  {
    this.labelPathAttributes = labelPathAttributes;
  }

  /**
   * Sets a LabelPath-valued trigger attribute.
   * 
   * @param key The attribute name
   * @param value The label path as a string
   */
  public void addLabelPathAttribute(String key, String value)
  {
    labelPathAttributes.put(key, value);
  }

  /**
   * Adds an access control entry.
   * 
   * @param ace The entry to add
   */
  public void addACE(HibPolicyACE ace)
  {
    getACL().add(ace);
  }
}
