package com.dorvodor.reactor.processMediation;

import java.io.Serializable;

/**
 * An access control entry: a principal of some type (3 = user, 4 = title,
 * 5 = group) and the role it plays.  Compares by value.
 */
public class ACE implements Serializable {

    private int type;
    private String name;
    private String role;

    /**
     * @param type the principal type (3 = user, 4 = title, 5 = group)
     * @param name the principal's name
     * @param role the role granted
     */
    public ACE(int type, String name, String role) {
        this.type = type;
        this.name = name;
        this.role = role;
    }

    /** @return the principal type */
    public int getType() {
        return type;
    }

    /** @return the principal's name */
    public String getName() {
        return name;
    }

    /** @return the role */
    public String getRole() {
        return role;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ACE))
            return false;
        ACE a = (ACE) o;
        return type == a.type
            && (name == null ? a.name == null : name.equals(a.name))
            && (role == null ? a.role == null : role.equals(a.role));
    }

    public int hashCode() {
        return type * 31 * 31 + (name == null ? 0 : name.hashCode()) * 31
            + (role == null ? 0 : role.hashCode());
    }

    public String toString() {
        return "ACE[" + type + ", " + name + ", " + role + "]";
    }
}
