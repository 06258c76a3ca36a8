package com.dorvodor.reactor.processMediation;

import java.util.Set;

/**
 * A condition that is true when all of its conditions are true.
 */
public class ProcessConditionConjunction extends ProcessCondition {

    private Set conditions;

    /**
     * @param conditions the ProcessConditions combined
     */
    public ProcessConditionConjunction(Set conditions) {
        this.conditions = conditions;
    }

    /** @return the ProcessConditions combined */
    public Set getConditions() {
        return conditions;
    }
}
