package com.dorvodor.reactor.processMediation.hibernate;

/**
 * Records that a principal (by internal id) belongs to an alternate principal, such as a group.
 * Read only by the expandUser query of general_query and worklist_query.
 */
public class HibCachedPrincipal
{
  private Long realId;
  private String principalID;
  private String alternatePrincipalID;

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
   * @return The internal id of the principal
   */
  public String getPrincipalID()
  {
    return principalID;
  }

  /**
   * @param principalID The internal id of the principal
   */
  public void setPrincipalID(String principalID)
  {
    this.principalID = principalID;
  }

  /**
   * @return The internal id of the alternate principal (a group)
   */
  public String getAlternatePrincipalID()
  {
    return alternatePrincipalID;
  }

  /**
   * @param alternatePrincipalID The internal id of the alternate principal (a group)
   */
  public void setAlternatePrincipalID(String alternatePrincipalID)
  {
    this.alternatePrincipalID = alternatePrincipalID;
  }
}
