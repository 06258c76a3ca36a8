/*
 * For each ReactorEvent in a list, this code looks up its policies through a PolicyExecutionAgent,
 * then either runs each policy at once or defers it into a single CompositePolicyMessage. Whether
 * a policy is deferred depends on its "async" attribute, checked by isAsyncPolicy. A deferred
 * batch goes out in one sendComposite call on a MessageSender, which is then closed. A JMS or
 * naming failure closes the sender, ignoring any error from closing, then is logged with a
 * localized message and rethrown as PolicyInstantiationException.
 */
package com.dorvodor.reactor.services.policyExecution;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.processMediation.Policy;

import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
  * Triggers the execution of all policies associated with a set of ReactorEvents.
  *
  */
public class PolicyTrigger {

  private static final int ALLOWED = 1;
  private static final int ALWAYS = 2;
  private static final int NEVER = 3;
  private static final int policiesInsideTransaction = ALLOWED;

  
  private PolicyExecutionAgent policyExecutionAgent = new PolicyExecutionAgent();
  private Log log = LogFactory.getLog(PolicyTrigger.class);

  /**
    * Executes all policies associated with the each of the ReactorEvents found
    * in <code>eventCache</code>.  Synchronous policies are executed directly;
    * asynchronous ones are collected into one composite message and sent.
    *
    * @param eventCache List of ReactorEvents that require that all identified policies
    *   be executed
    */
  public void triggerPolicies(List eventCache) throws PolicyException {
    // The composite stays null until the first async policy appears, so no sender is obtained when
    // every policy runs synchronously.
    CompositePolicyMessage message = null;
    Iterator i = eventCache.iterator();
    while (i.hasNext()){
      ReactorEvent event = (ReactorEvent)i.next();
      List policies = policyExecutionAgent.getPolicyList(event);
      for (Iterator j = policies.iterator();j.hasNext();){
	Policy policy = (Policy)j.next();
	if (isAsyncPolicy(policy)){
	  if (message == null){
	    message = new CompositePolicyMessage();
	  }
	  message.add(new PolicyExecuteMessage(policy, event));
	} else {
	  // Synchronous policies run inline in event order, so an exception here propagates before any
	  // deferred message is sent.
	  policyExecutionAgent.executePolicy(policy, event);
	}
      }
    }
    if (message != null){
      MessageSender sender = MessageSender.getMessageSender();
      try {
	sender.sendComposite(message);
	sender.close();
      } catch (JMSException e) {
	// Errors from close are swallowed so that the send failure, not the close failure, is the one
	// that gets logged and wrapped.
	try {
	  sender.close();
	} catch (NamingException ignore){

	} catch (JMSException ignore){

	}
	String s =Localizer.localize("LsBpmErrors","error.policyExec.sendEventNotifiction.txt");
	log.error(s, e);
	throw new PolicyInstantiationException(s, e);
      } catch (NamingException e){
	try {
	  sender.close();
	} catch (NamingException ignore){

	} catch (JMSException ignore){

	}
	String s =Localizer.localize("LsBpmErrors","error.policyExec.sendEventNotifiction.txt");
	log.error(s, e);
	throw new PolicyInstantiationException(s, e);
      }
    }
  }

  /**
   * Runs every policy of every event directly and never consults isAsyncPolicy.
   */
  private void triggerPoliciesInsideTx(List eventCache)
      throws PolicyException {
    Iterator i = eventCache.iterator();
    while (i.hasNext()){
      ReactorEvent event = (ReactorEvent)i.next();
      List policies = policyExecutionAgent.getPolicyList(event);
      for (Iterator j = policies.iterator();j.hasNext();){
	  Policy policy = (Policy)j.next();
	  policyExecutionAgent.executePolicy(policy, event);
      }
    }

  }

  /**
   * Sends one PolicyEventMessage per event rather than one message per policy, and an empty list
   * still sends an empty composite.
   */
  private void triggerPoliciesOutsideTx(List eventCache) throws PolicyException {
    MessageSender sender = null;
    try {
      sender = MessageSender.getMessageSender();
      CompositePolicyMessage message = new CompositePolicyMessage();

      for (Iterator i = eventCache.iterator(); i.hasNext(); ){
	message.add(new PolicyEventMessage((ReactorEvent)i.next()));
      }
      sender.sendComposite(message);
      sender.close();
    } catch (JMSException e) {
      // The sender is still null if getMessageSender itself threw.
      if (sender != null) {
	try {
	  sender.close();
	} catch (NamingException ignore){

	} catch (JMSException ignore){

	}
      }
      String s =Localizer.localize("LsBpmErrors","error.policyExec.sendEventNotifiction.txt");
      log.error(s, e);
      throw new PolicyInstantiationException(s, e);
    } catch (NamingException e){
      if (sender != null) {
	try {
	  sender.close();
	} catch (NamingException ignore){

	} catch (JMSException ignore){

	}
      }

      String s =Localizer.localize("LsBpmErrors","error.policyExec.sendEventNotifiction.txt");
      log.error(s, e);
      throw new PolicyInstantiationException(s, e);
    }
  }



  /**
   * A missing attribute, an empty value or exactly "true" means async, so "TRUE" or "false" runs
   * synchronously.
   */
  public static boolean isAsyncPolicy(Policy policy){
    String async = policy.getAttribute("async");
    if (async == null)
      return true;
    if (async.equals("")) 
      return true;
    if (async.equals("true")) 
      return true;
    else 
      return false;
  }

}
