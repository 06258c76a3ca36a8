package com.dorvodor.reactor.processMediation;

import com.dorvodor.reactor.ReactorObjectId;

/**
 * A condition that is true when a process is in a given state.
 */
public class ProcessStateEqualsCondition extends ProcessCondition {

    private ReactorObjectId processId;
    private int state;

    /**
     * @param processId the id string of the process tested
     * @param state the state it must be in
     */
    public ProcessStateEqualsCondition(String processId, int state) {
        this.processId = (processId == null) ? null : new ReactorObjectId(processId);
        this.state = state;
    }

    /** @return the process tested */
    public ReactorObjectId getProcessId() {
        return processId;
    }

    /** @param processId the process tested */
    public void setProcessId(ReactorObjectId processId) {
        this.processId = processId;
    }

    /** @return the state the process must be in */
    public int getState() {
        return state;
    }
}
