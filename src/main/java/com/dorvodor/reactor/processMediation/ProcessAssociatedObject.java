package com.dorvodor.reactor.processMediation;

import com.dorvodor.reactor.ReactorObjectId;

/**
 * Base of the objects that belong to a process: statuses, operands and
 * policies.
 */
public abstract class ProcessAssociatedObject extends ProcessMediationObject {

    private ReactorObjectId process;

    /** @return the owning process, or null (e.g. a root-level policy) */
    public ReactorObjectId getProcess() {
        return process;
    }

    /** @param process the owning process, or null */
    public void setProcess(ReactorObjectId process) {
        this.process = process;
    }
}
