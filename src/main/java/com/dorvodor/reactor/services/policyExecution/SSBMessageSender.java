package com.dorvodor.reactor.services.policyExecution;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

import java.util.Iterator;

import javax.jms.JMSException;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSBMessageSender extends MessageSender {

    private static Log log = LogFactory.getLog(SSBMessageSender.class);

    public SSBMessageSender(){

    }

    /**
     * Creates and sends an event notification message - sending the message
     * as a "policy_execution_event" to the PolicyExecutionService SSB.
     *
     * @param event ReactorEvent to wrap
     * @throws JMSException
     */
    @Override
    public void sendEvent(ReactorEvent event) throws JMSException, NamingException{
      ServiceRequestObj request = new ServiceRequestObj("policy_execution_event", null);
      request.setParameter("event", event);

      ServiceResponseObj response = request.send("PolicyExecutionService");
      if (response.failed()){
	log.error(Localizer.localizeWithParams("LsBpmErrors", "error.eventNotificationFail.fmt", event, response));
      }
    }

    /**
     * Creates and sends an execute policy message - sending the message
     * as a "policy_execution_execute" to the PolicyExecutionService SSB.
     *
     * @param policyID ID of policy to execute
     * @param event ReactorEvent associated with the policy
     * @throws JMSException
     */ 
    @Override
    public void sendExecute(ReactorObjectId policyID, ReactorEvent event) throws JMSException, NamingException{
      ServiceRequestObj request = new ServiceRequestObj("policy_execution_execute", null);
      request.setParameter("policy", policyID);
      request.setParameter("event", event);

      ServiceResponseObj response = request.send("PolicyExecutionService");
      if (response.failed()){
	log.error(Localizer.localizeWithParams("LsBpmErrors", "error.executePolicyFail.fmt", policyID, response));
      }

    }

    /**
     * Send a message that wraps several messages.
     *
     * @param cpm Composite message to send
     * @throws JMSException
     */
    @Override
    public void sendComposite(CompositePolicyMessage cpm) throws JMSException, NamingException{
      for (Iterator i = cpm.messages(); i.hasNext(); ){
	Object obj = i.next();
	if (obj instanceof PolicyEventMessage){
	  PolicyEventMessage m = (PolicyEventMessage)obj;
	  sendEvent(m.getEvent());
	} else if (obj instanceof PolicyExecuteMessage){
	  PolicyExecuteMessage m = (PolicyExecuteMessage)obj;
	  sendExecute(m.getPolicyID(), m.getEvent());
	} else {
	  log.error(Localizer.localizeWithParams("LsBpmErrors", "error.policyMessageFormat.fmt", obj.getClass().getName()));
	}
      }
    }

    @Override
    public void close(){
      //no-op
    }

}
