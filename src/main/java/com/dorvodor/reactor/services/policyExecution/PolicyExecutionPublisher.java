/*
 * Publishes one fixed text message to a JMS topic found through JNDI. sendMessage looks up the
 * connection factory, opens a non-transacted auto-acknowledge session, and publishes. main calls
 * it with fixed factory and topic names.
 */
package com.dorvodor.reactor.services.policyExecution;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class PolicyExecutionPublisher
{
	/**
	 *  Sends the JMS message.
	 */
	public static void sendMessage(
			String	factoryJNDIName,
			String	topicJNDIName )
		throws
			JMSException,
			NamingException
	{			
		// Both JNDI lookups below use this default InitialContext.
		Context context = new InitialContext();

        TopicConnectionFactory topicFactory
			= (TopicConnectionFactory) context.lookup(factoryJNDIName);

        TopicConnection topicConnection
			= topicFactory.createTopicConnection();

		// The try starts after the connection exists, so the finally block can always close it
		// even if a lookup or publish fails.
		try
		{
			TopicSession topicSession
				= topicConnection.createTopicSession(
						false, Session.AUTO_ACKNOWLEDGE);

			Topic topic
				= (Topic) context.lookup(topicJNDIName);

			TopicPublisher topicPublisher
				= topicSession.createPublisher(topic);

			TextMessage message = topicSession.createTextMessage();

			message.setText("Hello, Message-Driven Bean!");

			// The message text is fixed, so only the two JNDI names can be chosen by the caller.
			topicPublisher.publish(topic, message);

			topicSession.close();
		}
		finally
		{
			// closing the connection also closes its session
			topicConnection.close();
		}
	}

	
	public static void main(String[] args)
	{
		try
		{
			sendMessage(
					"TopicConnectionFactory",
					"topic/PolicyExecution");
		}
		catch(Exception e)
		{
			// Any JMS or naming failure is printed and then main returns normally.
			e.printStackTrace();
		}
	}
}
