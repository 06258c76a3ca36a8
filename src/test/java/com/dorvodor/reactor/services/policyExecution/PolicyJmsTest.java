/*
 * Runs policy messaging over an embedded, non-persistent ActiveMQ broker that is reached in the
 * same VM. The first test does what the container would do: it binds the connection factory and
 * topic in JNDI, creates the message bean and subscribes it to the topic. It then stores a policy
 * and sends it through JMSMessageSender, and the bean runs it, which sets a system property. The
 * second test points JNDI at ActiveMQ's own initial context factory and follows the subscriber's
 * log output after the publisher runs.
 */
package com.dorvodor.reactor.services.policyExecution;

import static com.dorvodor.reactor.ReactorTestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dorvodor.reactor.ReactorTestSupport;
import com.dorvodor.reactor.processMediation.Policy;

/** Policy messages over JMS on an embedded ActiveMQ broker: the JMS sender to the message bean, the publisher to the subscriber. */
class PolicyJmsTest {
    /**
     * create=false makes the VM transport join the broker started in start() instead of creating
     * one of its own.
     */
    private static final String URL = "vm://policyJms?create=false";
    private static BrokerService broker;

    @BeforeAll
    static void start() throws Exception {
        ReactorTestSupport.dataSource();
        broker = new BrokerService();
        broker.setBrokerName("policyJms");
        broker.setPersistent(false);
        // No persistence and no JMX, so the broker leaves no files or management beans behind.
        broker.setUseJmx(false);
        broker.start();
    }

    @AfterAll
    static void stop() throws Exception {
        broker.stop();
    }

    @Test
    void aCompositeFromTheJmsSenderRunsItsPolicyInTheMessageBean() throws Exception {
        // the container's part: the names in its JNDI, the bean's lifecycle, the bean as the topic's listener
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(URL);
        // Lets object messages whose classes come from any package be read back from the broker.
        factory.setTrustAllPackages(true);
        Context ctx = new InitialContext();
        // Creates the topic subcontext only if it is missing. The rebinds then overwrite any
        // earlier bindings in the same JNDI.
        try {
            ctx.lookup("topic");
        } catch (NameNotFoundException e) {
            ctx.createSubcontext("topic");
        }
        ctx.rebind("TopicConnectionFactory", factory);
        ctx.rebind("topic/PolicyExecution", new ActiveMQTopic("PolicyExecution"));
        PolicyExecutionMessageBean bean = new PolicyExecutionMessageBean();
        // Follows the bean lifecycle: the context is set first, then ejbCreate(), before any
        // message arrives.
        bean.setMessageDrivenContext(null);
        bean.ejbCreate();
        TopicConnection connection = factory.createTopicConnection();
        connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE)
                .createSubscriber(new ActiveMQTopic("PolicyExecution")).setMessageListener(bean);
        // Delivery to the bean starts only once the connection is started.
        connection.start();

        Policy policy = new Policy();
        policy.setId("jms:1");
        policy.setLabel("jmsPolicy" + System.nanoTime());
        policy.setSourceCodeType(3);
        policy.setLanguage("javascript");
        policy.setSourceCode("java.lang.System.setProperty('jmsPolicy.ran', bsf.lookupBean('thisPolicy').getLabel())");
        Set created = (Set) send("ProcessCommandService", "process_command_create", "tester",
                "objects", Collections.singleton(policy)).getReturnValue("createdObjects", Set.class);
        // The stored copy from createdObjects carries the server's id and goes into the message in
        // place of the local object.
        Policy stored = (Policy) created.iterator().next();

        CompositePolicyMessage cpm = new CompositePolicyMessage();
        cpm.add(new PolicyExecuteMessage(stored, null));
        MessageSender sender = new JMSMessageSender();
        sender.sendComposite(cpm);
        sender.close();
        // Waits up to 100 × 100 ms for the bean to run the policy.
        for (int i = 0; i < 100 && System.getProperty("jmsPolicy.ran") == null; i++) {
            Thread.sleep(100);
        }
        connection.close();
        // clearProperty returns the value and also removes it, so a later run starts with no
        // property set.
        assertEquals(policy.getLabel(), System.clearProperty("jmsPolicy.ran"));
    }

    @Test
    void thePublishersTextReachesTheSubscriber() throws Exception {
        // A copy of the system properties is taken here and restored in the finally block, which
        // undoes the JNDI settings below.
        Properties saved = (Properties) System.getProperties().clone();
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        System.setProperty(Context.PROVIDER_URL, URL);
        // Collects each log message, and poll waits up to 10 seconds for the next one.
        final BlockingQueue logged = new LinkedBlockingQueue();
        Handler handler = new Handler() {
            public void publish(LogRecord r) { logged.add(r.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        Logger log = Logger.getLogger(PolicyExecutionSubscriber.class.getName());
        // Lowered to FINE so records at that level reach the added handler.
        log.setLevel(Level.FINE);
        log.addHandler(handler);
        try {
            // The subscriber starts before the publisher because a non-durable topic subscriber
            // misses anything published before it subscribes.
            PolicyExecutionSubscriber.main(new String[0]);
            PolicyExecutionPublisher.main(new String[0]);
            // The subscription line must come first, then the received text.
            assertEquals("Subscribed to queue: topic/PolicyExecution", logged.poll(10, TimeUnit.SECONDS));
            assertEquals("Got message: Hello, Message-Driven Bean!", logged.poll(10, TimeUnit.SECONDS));
        } finally {
            log.removeHandler(handler);
            // A null level makes the logger follow its parent again.
            log.setLevel(null);
            System.setProperties(saved);
        }
    }
}
