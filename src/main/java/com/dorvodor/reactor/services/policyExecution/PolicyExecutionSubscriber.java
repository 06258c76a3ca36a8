package com.dorvodor.reactor.services.policyExecution;

import com.dorvodor.i18n.Localizer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class subscribes to a JMS topic and logs each message it receives.
 *
 */
public class PolicyExecutionSubscriber
    implements MessageListener {
    /** The Log object for this class. */
    private static Log log = LogFactory.getLog(PolicyExecutionSubscriber.class);

    /**
     * Creates a new PolicyExecutionSubscriber object.
     *
     * @param factoryJNDI the connection factory to the topic.
     * @param topicJNDI the Topic to get messages from.
     * @throws JMSException for a JMS problem
     * @throws NamingException for a JNDI problem
     */
    public PolicyExecutionSubscriber(String factoryJNDI, String topicJNDI)
        throws JMSException, NamingException { // Obtain a JNDI connection
        // A lookup failure here throws before any connection exists, so there is nothing to close.
        Context context = new InitialContext();

        // Look up a JMS connection factory
        TopicConnectionFactory topicFactory = (TopicConnectionFactory) context.lookup(factoryJNDI);

        // Create a JMS connection
        TopicConnection topicConnection = topicFactory.createTopicConnection();
        // Tracks whether start() was reached, so the finally block knows whether to close the
        // connection.
        boolean started = false;

        try {
            // Create a JMS session
            TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

            // Look up a JMS destination
            Topic topic = (Topic) context.lookup(topicJNDI);

            // Create a JMS receiver
            TopicSubscriber topicSubscriber = topicSession.createSubscriber(topic);
            // The listener is set before start(), so no message can arrive before it is in place.
            topicSubscriber.setMessageListener(this);

            log.info("Subscribed to queue: " + topicJNDI);

            // Start the JMS connection; allows messages to be delivered
            topicConnection.start();
            started = true;
        } finally {
            // the connection stays open only for a started subscriber
            if (!started) {
                // Closes the connection if the session, topic lookup, subscriber or start failed.
                // After a successful start nothing here keeps a reference or closes it.
                topicConnection.close();
            }
        }
    }

    /** {@inheritDoc} */
    public void onMessage(Message m) {
        // Catching Throwable means onMessage always returns normally, so with AUTO_ACKNOWLEDGE
        // every message is acknowledged, even one that could not be read.
        try {
            // A message that is not a TextMessage fails this cast and is logged below.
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
        // The constructor returns once the connection is started, and messages are then delivered
        // on the provider's threads.
        try {
            String factoryJNDI = "TopicConnectionFactory";
            String topicJNDI = "topic/PolicyExecution";

            new PolicyExecutionSubscriber(factoryJNDI, topicJNDI);
        } catch (Exception e) {
            System.err.println("An exception occurred while testing subscriber: " + e);
            e.printStackTrace();
        }
    }
}
