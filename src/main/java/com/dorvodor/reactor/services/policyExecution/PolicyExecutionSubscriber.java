package com.dorvodor.reactor.services.policyExecution;

import com.dorvodor.i18n.Localizer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class subscribes to a JMS queue and logs each message it receives.
 *
 */
public class PolicyExecutionSubscriber
    implements MessageListener {
    /** The Log object for this class. */
    private static Log log = LogFactory.getLog(PolicyExecutionSubscriber.class);

    /**
     * Creates a new PolicyExecutionSubscriber object.
     *
     * @param factoryJNDI the connection factory to the queue.
     * @param queueJNDI the Queue to get messages from.
     * @throws JMSException for a JMS problem
     * @throws NamingException for a JNDI problem
     */
    public PolicyExecutionSubscriber(String factoryJNDI, String queueJNDI)
        throws JMSException, NamingException { // Obtain a JNDI connection
        Context context = new InitialContext();

        // Look up a JMS connection factory
        Object obj = context.lookup(factoryJNDI);

        QueueConnectionFactory topicFactory = (QueueConnectionFactory) obj;

        // Create a JMS connection
        QueueConnection queueConnection = topicFactory.createQueueConnection();

        // Create a JMS session
        QueueSession queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

        // Look up a JMS destination
        Queue queue = (Queue) context.lookup(queueJNDI);

        // Create a JMS receiver
        QueueReceiver queueReceiver = queueSession.createReceiver(queue);
        queueReceiver.setMessageListener(this);

        log.info("Subscribed to queue: " + queueJNDI);

        // Start the JMS connection; allows messages to be delivered
        queueConnection.start();
    }

    /** {@inheritDoc} */
    public void onMessage(Message m) {
        try {
            TextMessage mes = (TextMessage) m;
            String msg = mes.getText();

            if (log.isDebugEnabled()) {
                log.debug("Got message: " + msg);
            }
        } catch (Throwable error) {
            log.error(Localizer.localize("LsBpmErrors", "error.policyExec.getJMSMessage.txt"), error);
            error.printStackTrace();
        }
    }

    /**
     * Main method.
     *
     * @param args The command-line arguments.
     */
    public static void main(String[] args) {
        try {
            String factoryJNDI = "TopicConnectionFactory";
            String queueJNDI = "topic/PolicyExecution";

            new PolicyExecutionSubscriber(factoryJNDI, queueJNDI);
        } catch (Exception e) {
            System.err.println("An exception occurred while testing subscriber: " + e);
            e.printStackTrace();
        }
    }
}
