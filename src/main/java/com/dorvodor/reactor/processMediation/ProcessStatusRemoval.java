package com.dorvodor.reactor.processMediation;

import com.dorvodor.reactor.ReactorObjectId;

/**
 * A change that removes a status from the process's current statuses.
 */
public class ProcessStatusRemoval extends ProcessChange {

    private ReactorObjectId oldStatusId;

    /** @param oldStatusId the status removed */
    public ProcessStatusRemoval(ReactorObjectId oldStatusId) {
        this.oldStatusId = oldStatusId;
    }

    /** @return the status removed */
    public ReactorObjectId getOldStatusId() {
        return oldStatusId;
    }
}
