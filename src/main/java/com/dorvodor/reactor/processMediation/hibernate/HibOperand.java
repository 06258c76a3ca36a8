package com.dorvodor.reactor.processMediation.hibernate;

/**
 * Persistent form of an Operand.  The index value is searchable and limited
 * in length; the large value is long text.
 */
public class HibOperand extends HibMediationObject
{
  private String scope;
  private String indexValue;
  private String largeValue;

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
   * @return The searchable index value
   */
  public String getIndexValue()
  {
    return indexValue;
  }

  /**
   * @param indexValue The searchable index value
   */
  public void setIndexValue(String indexValue)
  {
    this.indexValue = indexValue;
  }

  /**
   * @return The large value
   */
  public String getLargeValue()
  {
    return largeValue;
  }

  /**
   * @param largeValue The large value
   */
  public void setLargeValue(String largeValue)
  {
    this.largeValue = largeValue;
  }

  /**
   * Adds an access control entry.
   * 
   * @param ace The entry to add
   */
  public void addACE(HibOperandACE ace)
  {
    getACL().add(ace);
  }
}
