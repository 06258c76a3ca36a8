package com.dorvodor.reactor.processMediation;

/**
 * A condition that is true when another condition is false.
 */
public class ProcessConditionInversion extends ProcessCondition {

    private ProcessCondition processCondition;

    /**
     * @param processCondition the condition inverted
     */
    public ProcessConditionInversion(ProcessCondition processCondition) {
        this.processCondition = processCondition;
    }

    /** @return the condition inverted */
    public ProcessCondition getProcessCondition() {
        return processCondition;
    }
}
