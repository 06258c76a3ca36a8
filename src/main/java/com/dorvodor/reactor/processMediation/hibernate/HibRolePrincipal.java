package com.dorvodor.reactor.processMediation.hibernate;

/**
 * Grants a role to a principal.
 * Read only by the expandUser query of general_query and worklist_query.
 */
public class HibRolePrincipal
{
  private Long realId;
  private String roleID;
  private String principalID;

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
   * @return The role id
   */
  public String getRoleID()
  {
    return roleID;
  }

  /**
   * @param roleID The role id
   */
  public void setRoleID(String roleID)
  {
    this.roleID = roleID;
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
}
