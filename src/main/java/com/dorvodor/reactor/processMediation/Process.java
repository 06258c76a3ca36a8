package com.dorvodor.reactor.processMediation;

import com.dorvodor.reactor.ReactorObjectId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A process definition or instance.  Its statuses, operands, policies,
 * current statuses and sub-processes are live sets of ReactorObjectIds;
 * its timers and the ids of their started timers are index-parallel live
 * lists.
 */
public class Process extends ProcessMediationObject {

    private ReactorObjectId parent;
    private ReactorObjectId rootProcess;
    private ReactorObjectId processDefinition;
    private boolean isDefinition;
    private Date startDate;
    private Date endDate;
    private int state = 1;
    private Set statuses = new HashSet();
    private Set operands = new HashSet();
    private Set policies = new HashSet();
    private Set currentStatuses = new HashSet();
    private Set subprocesses = new HashSet();
    private Collection preconditions = new ArrayList();
    private Collection changeConditions = new ArrayList();
    private List timers = new ArrayList();
    private List timerIds = new ArrayList();

    /** @return the parent process, or null for a root */
    public ReactorObjectId getParent() {
        return parent;
    }

    /** @param parent the parent process, or null for a root */
    public void setParent(ReactorObjectId parent) {
        this.parent = parent;
    }

    /** @return the root of this process's tree (itself for a root) */
    public ReactorObjectId getRootProcess() {
        return rootProcess;
    }

    /** @param rootProcess the root of this process's tree */
    public void setRootProcess(ReactorObjectId rootProcess) {
        this.rootProcess = rootProcess;
    }

    /** @return the definition this instance was built from, or null */
    public ReactorObjectId getProcessDefinition() {
        return processDefinition;
    }

    /** @param processDefinition the definition this instance was built from, or null */
    public void setProcessDefinition(ReactorObjectId processDefinition) {
        this.processDefinition = processDefinition;
    }

    /** @return true for a definition, false for an instance */
    public boolean isDefinition() {
        return isDefinition;
    }

    /** @param isDefinition true for a definition, false for an instance */
    public void setIsDefinition(boolean isDefinition) {
        this.isDefinition = isDefinition;
    }

    /** @return the start date */
    public Date getStartDate() {
        return startDate;
    }

    /** @param startDate the start date */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /** @return the end date */
    public Date getEndDate() {
        return endDate;
    }

    /** @param endDate the end date */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** @return the state: 1 = unstarted (the initial value), 2 = running */
    public int getState() {
        return state;
    }

    /** @param state the state: 1 = unstarted, 2 = running */
    public void setState(int state) {
        this.state = state;
    }

    /** @return the live set of status ids */
    public Set getStatuses() {
        return statuses;
    }

    /** @param statuses a set of status ids */
    public void setStatuses(Set statuses) {
        this.statuses = statuses;
    }

    /** Adds a status id. */
    public void addStatus(ReactorObjectId id) {
        statuses.add(id);
    }

    /** @return the live set of operand ids */
    public Set getOperands() {
        return operands;
    }

    /** @param operands a set of operand ids */
    public void setOperands(Set operands) {
        this.operands = operands;
    }

    /** Adds an operand id. */
    public void addOperand(ReactorObjectId id) {
        operands.add(id);
    }

    /** @return the live set of policy ids */
    public Set getPolicies() {
        return policies;
    }

    /** @param policies a set of policy ids */
    public void setPolicies(Set policies) {
        this.policies = policies;
    }

    /** Adds a policy id. */
    public void addPolicy(ReactorObjectId id) {
        policies.add(id);
    }

    /** @return the live set of current status ids */
    public Set getCurrentStatuses() {
        return currentStatuses;
    }

    /** @param currentStatuses a set of current status ids */
    public void setCurrentStatuses(Set currentStatuses) {
        this.currentStatuses = currentStatuses;
    }

    /** Adds a current status id. */
    public void addCurrentStatus(ReactorObjectId id) {
        currentStatuses.add(id);
    }

    /** @return the live set of sub-process ids */
    public Set getSubprocesses() {
        return subprocesses;
    }

    /** @param subprocesses a set of sub-process ids */
    public void setSubprocesses(Set subprocesses) {
        this.subprocesses = subprocesses;
    }

    /** Adds a sub-process id. */
    public void addSubprocess(ReactorObjectId id) {
        subprocesses.add(id);
    }

    /** @return a new set of the ids of this process's operands, statuses and policies */
    public Set getAssociatedObjects() {
        Set all = new HashSet(operands);
        all.addAll(statuses);
        all.addAll(policies);
        return all;
    }

    /** @return the live collection of ProcessPreconditions */
    public Collection getPreconditions() {
        return preconditions;
    }

    /** Adds a precondition. */
    public void addPrecondition(ProcessPrecondition precondition) {
        preconditions.add(precondition);
    }

    /** @return the live collection of ProcessChangeConditions */
    public Collection getChangeConditions() {
        return changeConditions;
    }

    /** Adds a change condition. */
    public void addChangeCondition(ProcessChangeCondition changeCondition) {
        changeConditions.add(changeCondition);
    }

    /** @return the live list of TimerSpecs */
    public List getTimers() {
        return timers;
    }

    /** @return the live list of started timer ids (Strings), index-parallel to getTimers() */
    public List getTimerIds() {
        return timerIds;
    }
}
