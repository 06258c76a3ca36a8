package com.dorvodor.reactor.services.authentication;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user who has logged in, known by name.
 */
public class UserPrincipal implements Principal, Serializable {

    private String name;

    /**
     * @param name The user's name.
     */
    public UserPrincipal(String name) {
        this.name = name;
    }

    /**
     * @see java.security.Principal#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * Two user principals are equal when their names are.
     */
    public boolean equals(Object o) {
        return o instanceof UserPrincipal && name.equals(((UserPrincipal) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return "UserPrincipal: " + name;
    }
}
