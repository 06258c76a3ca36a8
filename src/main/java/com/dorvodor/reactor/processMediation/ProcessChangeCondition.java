package com.dorvodor.reactor.processMediation;

import java.io.Serializable;

/**
 * A change made to the owning process when a condition becomes true.
 */
public class ProcessChangeCondition implements Serializable {

    private ProcessCondition condition;
    private ProcessChange resultingChange;

    /** @return the condition */
    public ProcessCondition getCondition() {
        return condition;
    }

    /** @param condition the condition */
    public void setCondition(ProcessCondition condition) {
        this.condition = condition;
    }

    /** @return the change made when the condition is true */
    public ProcessChange getResultingChange() {
        return resultingChange;
    }

    /** @param resultingChange the change made when the condition is true */
    public void setResultingChange(ProcessChange resultingChange) {
        this.resultingChange = resultingChange;
    }
}
