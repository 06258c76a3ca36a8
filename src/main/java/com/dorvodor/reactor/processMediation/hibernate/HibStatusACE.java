package com.dorvodor.reactor.processMediation.hibernate;

/**
 * Access control entry of a HibStatus.
 */
public class HibStatusACE extends HibACE
{
  /**
   * Creates an empty entry (for Hibernate).
   */
  public HibStatusACE()
  {
  }

  /**
   * Creates an entry.
   * 
   * @param type The entry type (3 user, 4 title, 5 group)
   * @param name The principal name
   * @param role The role
   */
  public HibStatusACE(int type, String name, String role)
  {
    super(type, name, role);
  }
}
