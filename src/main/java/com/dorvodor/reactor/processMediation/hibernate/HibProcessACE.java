package com.dorvodor.reactor.processMediation.hibernate;

import com.dorvodor.reactor.processMediation.ACE;

/**
 * Access control entry of a HibProcess.
 */
public class HibProcessACE extends HibACE
{
  /**
   * Creates an empty entry (for Hibernate).
   */
  public HibProcessACE()
  {
  }

  /**
   * Creates an entry.
   * 
   * @param type The entry type (3 user, 4 title, 5 group)
   * @param name The principal name
   * @param role The role
   */
  public HibProcessACE(int type, String name, String role)
  {
    super(type, name, role);
  }

  /**
   * Creates an entry from a Reactor ACE.
   * 
   * @param ace The entry to copy
   */
  public HibProcessACE(ACE ace)
  {
    super(ace.getType(), ace.getName(), ace.getRole());
  }
}
