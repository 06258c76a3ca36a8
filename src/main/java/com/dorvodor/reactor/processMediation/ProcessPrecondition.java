package com.dorvodor.reactor.processMediation;

import java.io.Serializable;

/**
 * A condition that must hold for the owning process to start.  The
 * condition is set with {@link #setPrecondition} and read with
 * {@link #getCondition}, the names its callers use.
 */
public class ProcessPrecondition implements Serializable {

    private ProcessCondition condition;

    /** @return the condition */
    public ProcessCondition getCondition() {
        return condition;
    }

    /** @param condition the condition */
    public void setPrecondition(ProcessCondition condition) {
        this.condition = condition;
    }
}
