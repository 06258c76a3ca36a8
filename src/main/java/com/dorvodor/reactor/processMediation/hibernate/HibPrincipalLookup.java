package com.dorvodor.reactor.processMediation.hibernate;

/**
 * Maps a principal name to its internal id.
 * Read only by the expandUser query of general_query and worklist_query.
 */
public class HibPrincipalLookup
{
  private Long realId;
  private String principalID;
  private String internalID;

  /**
   * @return The generated surrogate key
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
   * @return The principal name
   */
  public String getPrincipalID()
  {
    return principalID;
  }

  /**
   * @param principalID The principal name
   */
  public void setPrincipalID(String principalID)
  {
    this.principalID = principalID;
  }

  /**
   * @return The internal id of the principal
   */
  public String getInternalID()
  {
    return internalID;
  }

  /**
   * @param internalID The internal id of the principal
   */
  public void setInternalID(String internalID)
  {
    this.internalID = internalID;
  }
}
