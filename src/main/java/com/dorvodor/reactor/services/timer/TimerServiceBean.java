package com.dorvodor.reactor.services.timer;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.scheduling.SchedulingFactory;
import com.dorvodor.reactor.scheduling.SchedulingRequestHandler;
import com.dorvodor.reactor.services.OgsServiceBean;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Timer Service.  It hands each request to the SchedulingRequestHandler
 * of the scheduling module named in TimerService.properties.
 */
public class TimerServiceBean extends OgsServiceBean {
    private static Log log = LogFactory.getLog(TimerServiceBean.class);

    /**
     * The handler of the configured scheduling module.
     */
    protected SchedulingRequestHandler handler;

    /**
     * Why the start failed, or null.  Every request then answers 502.
     */
    protected String initFailed;

    public String getName() {
        return "TimerService";
    }

    /**
     * Creates the request handler of the configured scheduling module and
     * initializes it with TimerService.properties.
     */
    public void ejbCreate() {
        try {
            handler = new SchedulingFactory().createRequestHandler();
            handler.init("TimerService.properties");
        } catch (Exception e) {
            initFailed = Localizer.localizeWithParams("LsBpmErrors", "error.timerServiceInit.fmt", e);
            log.error(initFailed, e);
        }
    }

    /**
     * Disposes of the request handler.
     */
    public void ejbRemove() {
        if (handler != null) {
            handler.dispose();
        }
    }

    /**
     * Handles a request for the Timer Service: 502 if the service did not
     * start, 405 for an unknown type, 500 for an exception, else the
     * handler's response.
     */
    public ServiceResponseObj handleRequest(ServiceRequestObj requestObj) {
        ServiceResponseObj result;
        String type = requestObj.getType();

        try {
            if (initFailed != null) {
                result = new ServiceResponseObj(502, initFailed);
            } else if ("timer_ping".equals(type)) {
                result = handler.ping(requestObj);
            } else if ("timer_start".equals(type)) {
                result = handler.start(requestObj);
            } else if ("timer_pause".equals(type)) {
                result = handler.pause(requestObj);
            } else if ("timer_resume".equals(type)) {
                result = handler.resume(requestObj);
            } else if ("timer_is_started".equals(type)) {
                result = handler.isStarted(requestObj);
            } else if ("timer_add_timer".equals(type)) {
                result = handler.addTimer(requestObj);
            } else if ("timer_remove_timer".equals(type)) {
                result = handler.removeTimer(requestObj);
            } else if ("timer_remove_all_timers".equals(type)) {
                result = handler.removeAllTimers(requestObj);
            } else if ("timer_pause_timer".equals(type)) {
                result = handler.pauseTimer(requestObj);
            } else if ("timer_resume_timer".equals(type)) {
                result = handler.resumeTimer(requestObj);
            } else if ("timer_add_calendar".equals(type)) {
                result = handler.addCalendar(requestObj);
            } else if ("timer_remove_calendar".equals(type)) {
                result = handler.removeCalendar(requestObj);
            } else if ("timer_get_calendar".equals(type)) {
                result = handler.getCalendar(requestObj);
            } else {
                result = new ServiceResponseObj(405,
                       "Unrecognized request type '" + type + "'");
            }
        } catch (Exception e) {
            result = new ServiceResponseObj(500, e);
        }
        setEJBRollback(result);
        return result;
    }
}
