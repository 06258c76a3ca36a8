package com.dorvodor.reactor.processMediation.hibernate;

/**
 * An ability (title) and its key.
 * Read only by the expandUser query of general_query and worklist_query.
 */
public class HibAbility
{
  private Long realId;
  private String abilityID;
  private String abilityKey;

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

  /**
   * @return The ability key, matched against title ACE names
   */
  public String getAbilityKey()
  {
    return abilityKey;
  }

  /**
   * @param abilityKey The ability key, matched against title ACE names
   */
  public void setAbilityKey(String abilityKey)
  {
    this.abilityKey = abilityKey;
  }
}
