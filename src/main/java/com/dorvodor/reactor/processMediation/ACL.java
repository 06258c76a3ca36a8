package com.dorvodor.reactor.processMediation;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An access control list: a set of ACEs.
 */
public class ACL implements Serializable {

    private Set aces = new HashSet();

    /** Adds an entry; an equal entry is not added twice. */
    public void add(ACE ace) {
        aces.add(ace);
    }

    /** @return an iterator over the ACEs */
    public Iterator iterator() {
        return aces.iterator();
    }

    public String toString() {
        return "ACL" + aces;
    }
}
