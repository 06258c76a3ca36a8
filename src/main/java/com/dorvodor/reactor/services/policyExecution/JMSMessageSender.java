package com.dorvodor.reactor.services.policyExecution;

import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorObjectId;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Sends policy messages as JMS ObjectMessages on the topic
 * "topic/PolicyExecution", from the "TopicConnectionFactory" of the default
 * naming context.  The PolicyExecutionMessageBean receives them.  The
 * connection is opened by the first send and closed by {@link #close()}.
 */
public class JMSMessageSender extends MessageSender {

    private Context context;
    private TopicConnection connection;
    private TopicSession session;
    private TopicPublisher publisher;

    public JMSMessageSender(){

    }

    /**
     * Sends the event as a PolicyEventMessage.
     *
     * @param event ReactorEvent to wrap
     * @throws JMSException if the message could not be sent.
     * @throws NamingException if the topic could not be looked up.
     */
    @Override
    public void sendEvent(ReactorEvent event) throws JMSException, NamingException{
      publish(new PolicyEventMessage(event));
    }

    /**
     * Sends a PolicyExecuteMessage for the policy.
     *
     * @param policyID ID of policy to execute
     * @param event ReactorEvent associated with the policy
     * @throws JMSException if the message could not be sent.
     * @throws NamingException if the topic could not be looked up.
     */
    @Override
    public void sendExecute(ReactorObjectId policyID, ReactorEvent event) throws JMSException, NamingException{
      PolicyExecuteMessage message = new PolicyExecuteMessage();
      message.setPolicyID(policyID);
      message.setEvent(event);
      publish(message);
    }

    /**
     * Sends the composite message as it is.
     *
     * @param cpm Composite message to send
     * @throws JMSException if the message could not be sent.
     * @throws NamingException if the topic could not be looked up.
     */
    @Override
    public void sendComposite(CompositePolicyMessage cpm) throws JMSException, NamingException{
      publish(cpm);
    }

    /**
     * Closes the connection and the naming context, if they were opened.
     *
     * @throws JMSException if the connection could not be closed.
     * @throws NamingException if the naming context could not be closed.
     */
    @Override
    public void close() throws JMSException, NamingException{
      if (connection != null){
	connection.close();
      }
      if (context != null){
	context.close();
      }
    }

    private void publish(Serializable payload) throws JMSException, NamingException{
      if (publisher == null){
	// a setup that failed before left its context and connection open
	close();
	context = new InitialContext();
	TopicConnectionFactory factory = (TopicConnectionFactory) context.lookup("TopicConnectionFactory");
	Topic topic = (Topic) context.lookup("topic/PolicyExecution");
	connection = factory.createTopicConnection();
	session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
	publisher = session.createPublisher(topic);
      }
      publisher.publish(session.createObjectMessage(payload));
    }
}
