/*
 * Starts the scheduling servlet and the server, then creates a Policy for "QuartzTimer" events
 * whose action, Recorder, adds each event's source to the shared received list. Tests add timers
 * through TimerService requests. They then poll that list or read the Quartz triggers directly by
 * the returned timer id. The list and the scheduler are shared by all tests, so each test uses its
 * own event source string. The tests also undo the scheduler pause they make and remove the timers
 * they add.
 */
package com.dorvodor.reactor.scheduling.quartz;

import static com.dorvodor.reactor.ReactorTestSupport.send;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.Trigger;

import com.dorvodor.reactor.PolicyAction;
import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorTestSupport;
import com.dorvodor.reactor.client.NavigatorProxy;
import com.dorvodor.reactor.processMediation.Policy;
import com.dorvodor.reactor.processMediation.TimerSpec;
import com.dorvodor.reactor.scheduling.SchedulingServlet;
import com.dorvodor.reactor.services.ServiceResponseObj;

/** The Quartz module, chosen by src/test/quartz/TimerService.properties in the pom's "quartz" Surefire execution. */
class QuartzSchedulingTest {
    /**
     * Synchronized because Recorder runs on scheduler threads while the test thread polls the
     * list.
     */
    static final List received = Collections.synchronizedList(new ArrayList());

    /** The root policy's action: records the event that triggered it. */
    public static class Recorder implements PolicyAction {
        ReactorEvent event;
        public void setTriggeringEvent(ReactorEvent event) { this.event = event; }
        public void setPolicy(Policy policy) {}
        public void setNavigator(NavigatorProxy navigator) {}
        /**
         * Records only the event source; arrives() matches on this string.
         */
        public void run() { received.add(event.getEventSource()); }
    }

    @BeforeAll
    static void start() throws Exception {
        // The DataSource has to be bound in JNDI before the servlet initializes the scheduling
        // module.
        ReactorTestSupport.dataSource();
        new SchedulingServlet().init(null);
        assertEquals(200, send("AdminService", "admin_start_server", "tester").getCodeNumber());
        Policy p = new Policy();
        p.setId("test:quartzRecorder");
        p.setLabel("quartzRecorder");
        p.setEventName("QuartzTimer");
        p.setSourceCodeType(1);
        p.setSourceCode(Recorder.class.getName());
        assertEquals(200, send("ProcessCommandService", "process_command_create", "tester",
                "objects", Collections.singleton(p)).getCodeNumber());
    }

    @AfterAll
    static void stop() {
        new SchedulingServlet().destroy();
    }

    static TimerSpec timer(String source, String expr) {
        TimerSpec spec = new TimerSpec();
        spec.setScheduleExpression(expr);
        // The event name matches the policy's event name, so firing the timer runs Recorder. The
        // source string tells the tests apart in received.
        spec.setEvent(new ReactorEvent("QuartzTimer", source, new HashMap(), null));
        return spec;
    }

    static String add(TimerSpec spec) {
        ServiceResponseObj added = send("TimerService", "timer_add_timer", "tester", "timerSpec", spec);
        assertEquals(200, added.getCodeNumber(), added.toString());
        return (String) added.getReturnValue("timerId", String.class);
    }

    /**
     * Checks the list before each 50 ms sleep until the deadline passes. Returns false only if the
     * source never appeared in that time.
     */
    static boolean arrives(String source, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
            if (received.contains(source)) return true;
        return false;
    }

    static Trigger trigger(String id) throws Exception {
        // Reads the trigger straight from the Quartz scheduler under the timer's id. After the
        // timer is removed this returns null.
        return ThreadManager.getScheduler().getTrigger(id, TriggerFactory.TRIGGER_GROUP);
    }

    @Test
    void timerFiresItsEventToThePolicies() throws Exception {
        String id = add(timer("once", "+1s"));
        assertTrue(arrives("once", 5000));
        assertEquals(200, send("TimerService", "timer_remove_timer", "tester", "timerId", id).getCodeNumber());
    }

    @Test
    void cronExpressionFiresUntilRemoved() throws Exception {
        // A six-field cron expression that fires every second, so the trigger must be a
        // CronTrigger.
        String id = add(timer("cron", "* * * * * ?"));
        assertTrue(trigger(id) instanceof CronTrigger);
        assertTrue(arrives("cron", 5000));
        assertEquals(200, send("TimerService", "timer_remove_timer", "tester", "timerId", id).getCodeNumber());
        assertNull(trigger(id));
    }

    @Test
    void weeklyCalendarKeepsTheWeekendOut() throws Exception {
        assertEquals(200, send("TimerService", "timer_add_calendar", "tester", "calendar", new WeeklyCalendar("weekdays")).getCodeNumber());
        // Adding a calendar under a name that already exists answers 500.
        assertEquals(500, send("TimerService", "timer_add_calendar", "tester", "calendar", new WeeklyCalendar("weekdays")).getCodeNumber());
        assertTrue(send("TimerService", "timer_get_calendar", "tester", "calendarName", "weekdays")
                .getReturnValue("calendar", WeeklyCalendar.class) != null);
        // Seven days ahead, then moved to Saturday noon of that week, gives a Saturday that is
        // always in the future.
        Calendar saturday = Calendar.getInstance();
        saturday.add(Calendar.DATE, 7);
        saturday.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        saturday.set(Calendar.HOUR_OF_DAY, 12);
        TimerSpec spec = timer("weekly", null);
        spec.setScheduleDate(saturday.getTime());
        // With the weekdays calendar, a daily repeat starting on a Saturday fires first on Monday
        // at noon. That is 48 hours after the start, so under the 3-day bound checked below.
        spec.setRepeatExpression("+1d");
        spec.setRepeatCount(5);
        spec.setCalendar("weekdays");
        String id = add(spec);
        Calendar first = Calendar.getInstance();
        first.setTime(trigger(id).getNextFireTime());
        assertEquals(Calendar.MONDAY, first.get(Calendar.DAY_OF_WEEK));
        assertTrue(first.getTimeInMillis() - saturday.getTimeInMillis() < 3 * 86400000L);
        // A calendar that a timer still uses cannot be removed (500). Once the timer is gone the
        // removal succeeds, and a lookup of the name then answers 420.
        assertEquals(500, send("TimerService", "timer_remove_calendar", "tester", "calendarName", "weekdays").getCodeNumber());
        assertEquals(200, send("TimerService", "timer_remove_timer", "tester", "timerId", id).getCodeNumber());
        assertEquals(200, send("TimerService", "timer_remove_calendar", "tester", "calendarName", "weekdays").getCodeNumber());
        assertEquals(420, send("TimerService", "timer_get_calendar", "tester", "calendarName", "weekdays").getCodeNumber());
    }

    @Test
    void pausedTimerWaitsForItsResume() throws Exception {
        // The timer is paused before it is due in 1 s. Nothing may arrive within 2 s, and after
        // the resume the event must arrive.
        String id = add(timer("paused", "+1s"));
        assertEquals(200, send("TimerService", "timer_pause_timer", "tester", "timerId", id).getCodeNumber());
        assertFalse(arrives("paused", 2000));
        assertEquals(200, send("TimerService", "timer_resume_timer", "tester", "timerId", id).getCodeNumber());
        assertTrue(arrives("paused", 5000));
    }

    @Test
    void schedulerPausesResumesAndDropsAllTimers() throws Exception {
        assertEquals(200, send("TimerService", "timer_pause", "tester").getCodeNumber());
        assertEquals(Boolean.FALSE, send("TimerService", "timer_is_started", "tester").getReturnValue("isStarted", Boolean.class));
        assertEquals(200, send("TimerService", "timer_resume", "tester").getCodeNumber());
        assertEquals(Boolean.TRUE, send("TimerService", "timer_is_started", "tester").getReturnValue("isStarted", Boolean.class));
        // Both timers fall an hour or more ahead, so they cannot fire during the test. remove_all
        // must leave the trigger group empty.
        add(timer("later", "+1h"));
        add(timer("later", "+2h"));
        assertEquals(200, send("TimerService", "timer_remove_all_timers", "tester").getCodeNumber());
        assertEquals(0, ThreadManager.getScheduler().getTriggerNames(TriggerFactory.TRIGGER_GROUP).length);
    }

    @Test
    void malformedRequestsAnswer404() {
        // A missing timerSpec, the unknown unit in "+1x", an empty timer id and a missing calendar
        // each answer 404.
        assertEquals(404, send("TimerService", "timer_add_timer", "tester").getCodeNumber());
        assertEquals(404, send("TimerService", "timer_add_timer", "tester", "timerSpec", timer("bad", "+1x")).getCodeNumber());
        assertEquals(404, send("TimerService", "timer_pause_timer", "tester", "timerId", "").getCodeNumber());
        assertEquals(404, send("TimerService", "timer_add_calendar", "tester").getCodeNumber());
    }
}
