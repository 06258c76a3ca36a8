/*
 * Exercises the scheduling stack at three levels: the web start path through the servlets and
 * TimerService messages, the AlarmClock thread handoff, and the in-memory storage driven by a
 * Scheduler. The first test starts SchedulingServlet and then ServerStartServlet, and uses the
 * ScheduledTimer table as its probe: a stored timer has a row, and a fired one loses it. It then
 * checks that pausing the timer service holds back a due timer until it is resumed. The other two
 * tests build AlarmClock, InMemorySchedulerStorage and Scheduler directly, with no servlets or
 * database.
 */
package com.dorvodor.reactor.services.admin;

import static com.dorvodor.reactor.ReactorTestSupport.send;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorTestSupport;
import com.dorvodor.reactor.processMediation.TimerSpec;
import com.dorvodor.reactor.scheduling.basic.AlarmClock;
import com.dorvodor.reactor.scheduling.basic.InMemorySchedulerStorage;
import com.dorvodor.reactor.scheduling.basic.ScheduledEvent;
import com.dorvodor.reactor.scheduling.basic.Scheduler;
import com.dorvodor.reactor.scheduling.basic.SchedulerException;
import com.dorvodor.reactor.scheduling.basic.ThreadManager;
import com.dorvodor.reactor.scheduling.SchedulingServlet;
import com.dorvodor.reactor.services.ServiceResponseObj;

/** The web application's start: SchedulingServlet, then ServerStartServlet; a timer then fires and leaves its table. */
class ServerStartServletTest {

    @Test
    void startedServerFiresATimerAndDropsItsRow() throws Exception {
        // Called only for its side effect, before either servlet starts; rowExists later takes its
        // connections from the same call.
        ReactorTestSupport.dataSource();
        // Both servlets get a null config, and they start in this order: SchedulingServlet first,
        // then ServerStartServlet.
        new SchedulingServlet().init(null);
        new ServerStartServlet().init(null);
        // A fresh ThreadManager started after the servlets must find the already bound scheduler
        // without failing and without leaving getScheduler() null.
        ThreadManager again = new ThreadManager();
        again.init();
        assertFalse(again.failed(), "a second init of the bound scheduler failed");
        assertNotNull(again.getScheduler());
        // The start servlets must have left the timer service running before any timer is added.
        assertEquals(Boolean.TRUE, send("TimerService", "timer_is_started", "tester").getReturnValue("isStarted", Boolean.class));

        TimerSpec spec = new TimerSpec();
        // The "+1s" expression sets the due time one second after the add.
        spec.setScheduleExpression("+1s");
        spec.setEvent(new ReactorEvent("StartTest", "test", new HashMap(), null));
        ServiceResponseObj added = send("TimerService", "timer_add_timer", "tester", "timerSpec", spec);
        String id = (String) added.getReturnValue("timerId", String.class);
        // The row must exist right after the add, so that its later absence shows the timer fired
        // rather than never being stored.
        assertTrue(rowExists(id));
        // Polls every 100 ms for up to 10 seconds, which is well past the one-second due time.
        long end = System.currentTimeMillis() + 10000;
        while (rowExists(id) && System.currentTimeMillis() < end) Thread.sleep(100);
        assertFalse(rowExists(id), "the fired timer is still in ScheduledTimer");

        assertEquals(200, send("TimerService", "timer_pause", "tester").getCodeNumber());
        // The timer is added while paused, and the 1.5 s sleep passes its one-second due time, so
        // a row still present means nothing fired.
        id = (String) send("TimerService", "timer_add_timer", "tester", "timerSpec", spec).getReturnValue("timerId", String.class);
        Thread.sleep(1500);
        assertTrue(rowExists(id), "a timer fired while the timer service was paused");
        // After resume, the overdue timer has to fire and drop its row within the same 10-second
        // window.
        assertEquals(200, send("TimerService", "timer_resume", "tester").getCodeNumber());
        end = System.currentTimeMillis() + 10000;
        while (rowExists(id) && System.currentTimeMillis() < end) Thread.sleep(100);
        assertFalse(rowExists(id), "the resumed timer service did not fire the due timer");
    }

    /** The alarm thread of a due timer may run and stop before set() or unset() waits for it. */
    @Test
    void alarmClockDoesNotWaitForAThreadThatHasAlreadyRun() {
        // Each due time is one millisecond in the past, so the alarm thread may finish before
        // set() or unset() waits for it. The 20000 rounds give that race many chances, and the
        // preemptive 30-second timeout turns a hang into a test failure.
        AlarmClock clock = new AlarmClock();
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            for (int i = 0; i < 20000; i++) {
                clock.set(System.currentTimeMillis() - 1, () -> { });
                clock.unset();
            }
            // A throwing action gets 100 ms to run, and unset() must still return afterwards.
            clock.set(System.currentTimeMillis() - 1, () -> { throw new IllegalStateException("action failed"); });
            Thread.sleep(100);
            clock.unset();
        });
    }

    /** In memory: a removed event is gone, events due at the same time are both kept, and a failing repeat does not stop the later events. */
    @Test
    void inMemorySchedulerDropsRemovedAndFailedEvents() throws Exception {
        InMemorySchedulerStorage storage = new InMemorySchedulerStorage();
        storage.add(new ScheduledEvent("gone", 1, null));
        storage.remove("gone");
        // Removing an id that is already gone must throw SchedulerException.
        assertThrows(SchedulerException.class, () -> storage.remove("gone"));
        // Both events are due at time 1. Removing "first" must leave "second" as the next event,
        // so equal due times must not overwrite each other.
        storage.add(new ScheduledEvent("first", 1, null));
        storage.add(new ScheduledEvent("second", 1, null));
        storage.remove("first");
        assertEquals("second", storage.next().getId(), "an event due at the same time as another was lost");
        // Empties the storage before it is handed to the Scheduler.
        storage.remove("second");

        Scheduler scheduler = new Scheduler();
        scheduler.setStorage(storage);
        TimerSpec badRepeat = new TimerSpec();
        badRepeat.setRepeatCount(2);
        // The repeat expression "sometimes" cannot be used for the two repeats, and this event is
        // due at once. The plain spec 100 ms later must still fire.
        badRepeat.setRepeatExpression("sometimes");
        scheduler.add(System.currentTimeMillis(), badRepeat);
        scheduler.add(System.currentTimeMillis() + 100, new TimerSpec());
        // Loops until next() gives null, which the test reads as both events having fired. The
        // 10-second timeout fails the test if the failed repeat stalls the queue.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            scheduler.start();
            while (scheduler.next() != null) Thread.sleep(50);
        }, "the events after the one whose repeat failed did not fire");
        scheduler.stop();
    }

    /**
     * Opens a new connection for each call and reports whether any ScheduledTimer row carries that
     * timer id.
     */
    private static boolean rowExists(String id) throws Exception {
        try (Connection c = ReactorTestSupport.dataSource().getConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT timer FROM ScheduledTimer WHERE timer = '" + id + "'")) {
            return rs.next();
        }
    }
}
