package com.dorvodor.reactor.processMediation;

/**
 * A status a process can have.
 */
public class Status extends ProcessAssociatedObject {

    private String scope;

    /** @return the scope */
    public String getScope() {
        return scope;
    }

    /** @param scope the scope */
    public void setScope(String scope) {
        this.scope = scope;
    }
}
