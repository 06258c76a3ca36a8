package com.dorvodor.reactor.processMediation.hibernate;

/**
 * Persistent access control entry.  Two entries are equal when their type,
 * name and role are equal.
 */
public abstract class HibACE implements Cloneable
{
  private Long realId;
  private int type;
  private String name;
  private String role;

  /**
   * Creates an empty entry (for Hibernate).
   */
  protected HibACE()
  {
  }

  /**
   * Creates an entry.
   * 
   * @param type The entry type (3 user, 4 title, 5 group)
   * @param name The principal name
   * @param role The role
   */
  protected HibACE(int type, String name, String role)
  {
    this.type = type;
    this.name = name;
    this.role = role;
  }

  /**
   * @return The generated surrogate key, null until saved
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
   * @return The entry type
   */
  public int getType()
  {
    return type;
  }

  /**
   * @param type The entry type
   */
  public void setType(int type)
  {
    this.type = type;
  }

  /**
   * @return The principal name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @param name The principal name
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * @return The role
   */
  public String getRole()
  {
    return role;
  }

  /**
   * @param role The role
   */
  public void setRole(String role)
  {
    this.role = role;
  }

  /**
   * Copies this entry, with the surrogate key cleared.
   * 
   * @return The copy
   */
  public Object clone() throws CloneNotSupportedException
  {
    HibACE copy = (HibACE)super.clone();
    copy.realId = null;
    return copy;
  }

  /**
   * Compares type, name and role.
   */
  public boolean equals(Object o)
  {
    if (o == null || o.getClass() != getClass())
      return false;
    HibACE other = (HibACE)o;
    return type == other.type && same(name, other.name) && same(role, other.role);
  }

  public int hashCode()
  {
    return type + 31 * (name == null ? 0 : name.hashCode())
      + 961 * (role == null ? 0 : role.hashCode());
  }

  public String toString()
  {
    return "ACE[" + type + "," + name + "," + role + "]";
  }

  private static boolean same(String a, String b)
  {
    return a == null ? b == null : a.equals(b);
  }
}
