package com.dorvodor.reactor.requests;

import com.dorvodor.reactor.services.ServiceRequestObj;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns service requests into the requests sent to a remote front desk.
 */
public class ServiceRequestTransformer {

    /**
     * Copies the type, the user and the parameters of a service request.
     */
    public static ReactorRequest transform(ServiceRequestObj request) {
        Map parameters = new HashMap();
        Iterator names = request.getParameterNames().iterator();
        while (names.hasNext()) {
            String name = (String) names.next();
            parameters.put(name, request.getParameter(name));
        }
        return new ReactorRequest(request.getType(), request.getUserID(), parameters);
    }
}
