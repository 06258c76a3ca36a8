package com.dorvodor.reactor.processMediation.hibernate;

/**
 * Grants an ability to a role.
 * Read only by the expandUser query of general_query and worklist_query.
 */
public class HibRoleAbility
{
  private Long realId;
  private String roleID;
  private String abilityID;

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
   * @return The ability id
   */
  public String getAbilityID()
  {
    return abilityID;
  }

  /**
   * @param abilityID The ability id
   */
  public void setAbilityID(String abilityID)
  {
    this.abilityID = abilityID;
  }
}
