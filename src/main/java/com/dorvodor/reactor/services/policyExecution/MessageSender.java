package com.dorvodor.reactor.services.policyExecution;

import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.services.ServiceLookupException;
import com.dorvodor.reactor.services.ServiceWrapper;

import javax.jms.JMSException;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends policy messages (events and execute requests) to the policy
 * execution service.  Get an instance with {@link #getMessageSender()},
 * send, then {@link #close()} it.
 */
public abstract class MessageSender {

    private static Log log = LogFactory.getLog(MessageSender.class);

    /**
     * Returns the sender for this deployment: a session bean sender in
     * deploy type 2 (no container), a JMS sender otherwise.
     *
     * @return A new MessageSender.
     */
    public static MessageSender getMessageSender() {
        try {
            if (ServiceWrapper.getDeployType() == 2) {
                return new SSBMessageSender();
            }
        } catch (ServiceLookupException e) {
            log.error("Unable to get deployment type for the policy message sender.", e);
        }

        return new JMSMessageSender();
    }

    /**
     * Sends an event notification; the policies it triggers are executed.
     *
     * @param event The ReactorEvent to send.
     * @throws JMSException if the message could not be sent.
     * @throws NamingException if the destination could not be looked up.
     */
    public abstract void sendEvent(ReactorEvent event) throws JMSException, NamingException;

    /**
     * Sends a request to execute one Policy.
     *
     * @param policyID The id of the Policy to execute.
     * @param event The triggering ReactorEvent.  Can be null.
     * @throws JMSException if the message could not be sent.
     * @throws NamingException if the destination could not be looked up.
     */
    public abstract void sendExecute(ReactorObjectId policyID, ReactorEvent event)
        throws JMSException, NamingException;

    /**
     * Sends several event and execute messages at once.
     *
     * @param cpm The composite message to send.
     * @throws JMSException if the message could not be sent.
     * @throws NamingException if the destination could not be looked up.
     */
    public abstract void sendComposite(CompositePolicyMessage cpm) throws JMSException, NamingException;

    /**
     * Releases the resources of this sender.
     *
     * @throws JMSException if the connection could not be closed.
     * @throws NamingException if the naming context could not be closed.
     */
    public abstract void close() throws JMSException, NamingException;
}
