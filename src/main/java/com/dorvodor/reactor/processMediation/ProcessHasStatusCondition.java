package com.dorvodor.reactor.processMediation;

import com.dorvodor.reactor.ReactorObjectId;

/**
 * A condition that is true when a process has a status among its current
 * statuses.
 */
public class ProcessHasStatusCondition extends ProcessCondition {

    private ReactorObjectId processId;
    private ReactorObjectId statusId;

    /**
     * @param processId the id string of the process tested
     * @param statusId the id string of the status it must have
     */
    public ProcessHasStatusCondition(String processId, String statusId) {
        this.processId = (processId == null) ? null : new ReactorObjectId(processId);
        this.statusId = (statusId == null) ? null : new ReactorObjectId(statusId);
    }

    /** @return the process tested */
    public ReactorObjectId getProcessId() {
        return processId;
    }

    /** @param processId the process tested */
    public void setProcessId(ReactorObjectId processId) {
        this.processId = processId;
    }

    /** @return the status the process must have */
    public ReactorObjectId getStatusId() {
        return statusId;
    }

    /** @param statusId the status the process must have */
    public void setStatusId(ReactorObjectId statusId) {
        this.statusId = statusId;
    }
}
