package com.dorvodor.reactor.processMediation;

import java.util.Set;

/**
 * A condition that is true when any of its conditions is true.
 */
public class ProcessConditionDisjunction extends ProcessCondition {

    private Set conditions;

    /**
     * @param conditions the ProcessConditions combined
     */
    public ProcessConditionDisjunction(Set conditions) {
        this.conditions = conditions;
    }

    /** @return the ProcessConditions combined */
    public Set getConditions() {
        return conditions;
    }
}
