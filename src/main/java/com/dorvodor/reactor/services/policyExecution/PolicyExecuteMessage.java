package com.dorvodor.reactor.services.policyExecution;

import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.processMediation.Policy;

import java.io.Serializable;

/**
 * A JMS message that requests execution of a specific Policy, given a specific
 * triggering event.
 */
public class PolicyExecuteMessage implements Serializable
{
	protected ReactorObjectId policyID;
	protected ReactorEvent event;
	
	/**
	 * Simple constructor for serialization.
	 */
	public PolicyExecuteMessage() { }

	/**
	 * Convenience constructor for build-your-own collections.
	 */
	public PolicyExecuteMessage(Policy policy)
	{
		this(policy, null);
	}
	
	/**
	 * Constructor for build-your-own collections.
	 */
	public PolicyExecuteMessage(Policy policy, ReactorEvent event)
	{
		policyID = new ReactorObjectId(policy.getId());
		this.event = event;
	}

	public void setPolicyID(ReactorObjectId aVal) { policyID = aVal; }
	public ReactorObjectId getPolicyID() { return policyID; }
	
	public ReactorEvent getEvent() { return event; }
	public void setEvent(ReactorEvent ev) { event = ev; }
}
