package com.dorvodor.reactor.processMediation.hibernate;

/**
 * Access control entry of a HibPolicy.
 */
public class HibPolicyACE extends HibACE
{
  /**
   * Creates an empty entry (for Hibernate).
   */
  public HibPolicyACE()
  {
  }

  /**
   * Creates an entry.
   * 
   * @param type The entry type (3 user, 4 title, 5 group)
   * @param name The principal name
   * @param role The role
   */
  public HibPolicyACE(int type, String name, String role)
  {
    super(type, name, role);
  }
}
