/*
 * Stands in for the scheduling request handler without scheduling anything. Every operation
 * ignores its request and returns a fresh response with code 200, so callers see success whether
 * or not a timer, calendar or scheduler exists. init and dispose do nothing, so no call order is
 * required and no state is kept between requests.
 */
package com.dorvodor.reactor.scheduling.stub;

import com.dorvodor.reactor.scheduling.SchedulingRequestException;
import com.dorvodor.reactor.scheduling.SchedulingRequestHandler;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

public class RequestHandler implements SchedulingRequestHandler {

    /**
     * The configuration string is ignored, and the declared exception is never thrown.
     */
    public void init(String config) throws SchedulingRequestException {
    }

    public void dispose() {
    }

    /**
     * Each call builds its own response object, so responses are never shared between callers.
     */
    public ServiceResponseObj start(ServiceRequestObj request){
        return new ServiceResponseObj(200);
    }

    public ServiceResponseObj pause(ServiceRequestObj request){
        return new ServiceResponseObj(200);
    }

    public ServiceResponseObj resume(ServiceRequestObj request){
        return new ServiceResponseObj(200);
    }

    /**
     * Reports code 200 for isStarted even though start was never needed.
     */
    public ServiceResponseObj isStarted(ServiceRequestObj request){
        return new ServiceResponseObj(200);
    }

    public ServiceResponseObj addTimer(ServiceRequestObj request){
        return new ServiceResponseObj(200);
    }

    public ServiceResponseObj removeTimer(ServiceRequestObj request){
        return new ServiceResponseObj(200);
    }

    public ServiceResponseObj removeAllTimers(ServiceRequestObj request){
        return new ServiceResponseObj(200);
    }

    public ServiceResponseObj pauseTimer(ServiceRequestObj request){
        return new ServiceResponseObj(200);
    }

    public ServiceResponseObj resumeTimer(ServiceRequestObj request){
        return new ServiceResponseObj(200);
    }

    public ServiceResponseObj ping(ServiceRequestObj request){
        return new ServiceResponseObj(200);
    }

    /**
     * Calendar requests succeed without storing anything, so getCalendar afterwards still returns
     * only code 200.
     */
    public ServiceResponseObj addCalendar(ServiceRequestObj request){
        return new ServiceResponseObj(200);
    }

    public ServiceResponseObj getCalendar(ServiceRequestObj request){
        return new ServiceResponseObj(200);
    }

    public ServiceResponseObj removeCalendar(ServiceRequestObj request){
        return new ServiceResponseObj(200);
    }

}
