package com.dorvodor.reactor.processMediation;

import com.dorvodor.reactor.ReactorObjectId;

/**
 * A change that adds a status to the process's current statuses.
 */
public class ProcessStatusAddition extends ProcessChange {

    private ReactorObjectId newStatusId;

    /** @param newStatusId the status added */
    public ProcessStatusAddition(ReactorObjectId newStatusId) {
        this.newStatusId = newStatusId;
    }

    /** @return the status added */
    public ReactorObjectId getNewStatusId() {
        return newStatusId;
    }
}
