/*
 * Sends requests to each service through ServiceRequestObj and checks the codes they answer: 200
 * for success, 405 for an unknown type, 504 for an unknown service, and 420, 404 and 400 for an
 * unknown user, a missing parameter and a missing user. It also checks that ProcessCommandService
 * requests are serialized on their root process id. In one test a request on the same root is held
 * back while a command on it is still running.
 */
package com.dorvodor.reactor.services;

import static com.dorvodor.reactor.ReactorTestSupport.send;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorTestSupport;
import com.dorvodor.reactor.processMediation.TimerSpec;
import com.dorvodor.reactor.scheduling.SchedulingServlet;
import com.dorvodor.reactor.services.directory.User;

/** Every service answers in deploy type 2, reached through ServiceRequestObj.send. */
class ServicesTest {

    @BeforeAll
    static void start() throws Exception {
        // The DataSource is bound before the scheduling servlet starts, as the services look it up
        // in JNDI.
        ReactorTestSupport.dataSource();
        new SchedulingServlet().init(null);
    }

    @Test
    void adminPingsAllAndStartsTheServer() {
        assertEquals(200, send("AdminService", "admin_ping_all", "tester").getCodeNumber());
        assertEquals(200, send("AdminService", "admin_start_server", "tester").getCodeNumber());
        ServiceResponseObj started = send("TimerService", "timer_is_started", "tester");
        assertEquals(Boolean.TRUE, started.getReturnValue("isStarted", Boolean.class));
        // An admin request type that the service does not know answers 405.
        assertEquals(405, send("AdminService", "admin_reboot", "tester").getCodeNumber());
    }

    @Test
    void everyServiceAnswersItsPing() {
        assertEquals(200, send("PolicyExecutionService", "policy_execution_ping", "tester").getCodeNumber());
        assertEquals(200, send("DirectoryService", "directory_ping", "tester").getCodeNumber());
        assertEquals(200, send("AuthenticationService", "authentication_ping", "tester").getCodeNumber());
        // A service name that does not exist answers 504.
        assertEquals(504, send("NoSuchService", "x_ping", "tester").getCodeNumber());
    }

    @Test
    void processCommandRequestsAreSerializedPerRootProcess() throws Exception {
        // The id "R1:child" must serialize on "R1", the part before the colon.
        ServiceRequestObj req = new ServiceRequestObj("process_command_instantiate", "tester");
        req.setParameter("id", "R1:child");
        ServiceWrapper w = req.getServiceWrapper("ProcessCommandService");
        assertTrue(w.shouldSerializeRequest(req));
        assertEquals("R1", w.getSerializationValue(req));
    }

    @Test
    @Timeout(60)
    void aCommandKeepsItsRootLockedAfterForwardingOnIt() throws Exception {
        // forwarded signals that the command has been handled, release lets it return, and got
        // signals that the get finished.
        CountDownLatch forwarded = new CountDownLatch(1), release = new CountDownLatch(1), got = new CountDownLatch(1);
        ServiceRequestObj delete = new ServiceRequestObj("process_command_delete", "tester") {
            protected ServiceWrapper getServiceWrapper(String name) {
                // Wraps the real wrapper so that the command, once handled, waits for release
                // before it returns. Its root stays locked for that time.
                return new RetryingServiceWrapper(super.getServiceWrapper(name)) {
                    public ServiceResponseObj handleRequest(ServiceRequestObj r) {
                        ServiceResponseObj resp = super.handleRequest(r);
                        forwarded.countDown();
                        try { release.await(); } catch (InterruptedException e) { }
                        return resp;
                    }
                };
            }
        };
        delete.setParameter("id", "R9");
        Thread command = new Thread(() -> delete.send("ProcessCommandService"));
        Thread get = new Thread(() -> { send("ProcessObjectService", "process_object_get", "tester", "id", "R9"); got.countDown(); });
        try {
            command.start();
            assertTrue(forwarded.await(30, TimeUnit.SECONDS));
            get.start();
            // While the command on R9 is held, the get on R9 must still be waiting one second
            // later.
            assertFalse(got.await(1, TimeUnit.SECONDS), "a request on R9 ran while a command on R9 was running");
        } finally {
            // Released in finally, so the command thread is not left waiting if an assertion above
            // fails.
            release.countDown();
        }
        assertTrue(got.await(30, TimeUnit.SECONDS));
        command.join();
    }

    @Test
    void directoryLooksUpTheEvalUsers() {
        // admin and its email, group and title come from the evaluation users.
        User admin = (User) send("DirectoryService", "directory_get_user", "tester", "userid", "admin")
                .getReturnValue("user", User.class);
        assertEquals("admin@localhost", admin.getEmail());
        List users = (List) send("DirectoryService", "directory_users_in_group", "tester", "group", "admins")
                .getReturnValue("users", List.class);
        assertEquals("admin", ((User) users.get(0)).getUsername());
        assertEquals(java.util.Collections.singletonList("administrator"), send("DirectoryService", "directory_lookup_titles", "tester", "user", "admin")
                .getReturnValue("titles", List.class));
        assertEquals(420, send("DirectoryService", "directory_lookup_email", "tester", "username", "nobody").getCodeNumber());
        assertEquals(404, send("DirectoryService", "directory_lookup_groups", "tester").getCodeNumber());
        // A request with a null user answers 400, even a ping.
        assertEquals(400, send("DirectoryService", "directory_ping", null).getCodeNumber());
    }

    @Test
    void authenticationLogsInAndHandsOutTheSystemToken() {
        // Login is sent with a null user and answers 200. A wrong password answers 401.
        ServiceResponseObj ok = send("AuthenticationService", "authentication_login", null, "username", "admin", "password", "admin");
        assertEquals(200, ok.getCodeNumber());
        assertNotNull(ok.getReturnValue("authentication_token", String.class));
        assertEquals(401, send("AuthenticationService", "authentication_login", null,
                "username", "admin", "password", "wrong").getCodeNumber());
        assertNotNull(send("AuthenticationService", "authentication_get_system_token", null)
                .getReturnValue("authentication_token", String.class));
    }

    @Test
    void timersAreAddedAndRemovedOnTheBasicModule() {
        // In this test TimerService runs the module configured for this test run, not the Quartz
        // one.
        assertEquals(200, send("TimerService", "timer_start", "tester").getCodeNumber());
        TimerSpec spec = new TimerSpec();
        spec.setScheduleExpression("+1h");
        spec.setEvent(new ReactorEvent("Reminder", "test", new java.util.HashMap(), null));
        ServiceResponseObj added = send("TimerService", "timer_add_timer", "tester", "timerSpec", spec);
        assertEquals(200, added.getCodeNumber(), added.toString());
        String id = (String) added.getReturnValue("timerId", String.class);
        assertEquals(Boolean.TRUE, send("TimerService", "timer_is_started", "tester").getReturnValue("isStarted", Boolean.class));
        assertEquals(200, send("TimerService", "timer_remove_timer", "tester", "timerId", id).getCodeNumber());
        spec.setScheduleExpression("+1x");
        assertEquals(404, send("TimerService", "timer_add_timer", "tester", "timerSpec", spec).getCodeNumber());
        // On this module, removing all timers answers 501.
        assertEquals(501, send("TimerService", "timer_remove_all_timers", "tester").getCodeNumber());
    }
}
