package com.dorvodor.reactor.processMediation;

/**
 * A change that sets the process's state.
 */
public class ProcessStateChange extends ProcessChange {

    private int state;

    /** @param state the new state */
    public ProcessStateChange(int state) {
        this.state = state;
    }

    /** @return the new state */
    public int getState() {
        return state;
    }
}
