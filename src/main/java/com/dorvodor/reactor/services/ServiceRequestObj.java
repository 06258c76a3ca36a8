package com.dorvodor.reactor.services;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.Constants;
import com.dorvodor.reactor.services.admin.AdminServiceWrapper;
import com.dorvodor.reactor.services.authentication.AuthenticationServiceWrapper;
import com.dorvodor.reactor.services.directory.DirectoryServiceWrapper;
import com.dorvodor.reactor.services.policyExecution.PolicyExecutionServiceWrapper;
import com.dorvodor.reactor.services.processCommand.ProcessCommandServiceWrapper;
import com.dorvodor.reactor.services.processObject.ProcessObjectServiceWrapper;
import com.dorvodor.reactor.services.timer.TimerServiceWrapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for making a request to the appropriate wrapper
 * and returning the response.
 */
public class ServiceRequestObj implements Serializable {
    protected static Log log = LogFactory.getLog(ServiceRequestObj.class);

    /**
     * The type of request.
     */
    protected String type;

    /**
     * The current application user.
     */
    protected String userID;

    /**
     * A map of service-specific parameters.
     */
    protected HashMap parameters = new HashMap();

    public ServiceRequestObj() {}

    /**
     * Create a new request
     * @param type The type of request.
     * @param userID The current application user.
     */
    public ServiceRequestObj(String type, String userID) {
        this.type = type;
        this.userID = userID;
    }

    /**
     * Retrieve the type of this request.
     */
    public String getType() {
        return type;
    }

    /**
     * Retrieve the current application user.
     */
    public String getUserID() {
        return userID;
    }

    /**
     * Retrieve a Parameter by name.
     */
    public Object getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * Retrieve a Parameter by name of the specified class
     * <P>
     * If the parameter is not found, null is returned.  If the
     * parameter is found but it doesn't match the argument class,
     * then an error message will be logged and null is returned.
     * @param name the name of the parameter whose value is to be
     *  returned.
     * @param cls the class to make sure the object is an instance of.
     */
    public Object getParameter(String name, Class cls) {
        Object result = parameters.get(name);
        if (result == null) return null;
        if (!cls.isInstance(result)) {
            log.error(Localizer.localizeWithParams("LsBpmErrors", 
                "error.reactorRequestParameterMismatch.fmt", name, 
                cls.getName(), result.getClass().getName()));            
            return null; 
        }
        return result;
    }

    /**
     * Retrieve the names of the Parameters which have been set.
     * @return A java.util.Set of String objects.
     */
    public Set getParameterNames() {
        return parameters.keySet();
    }

    /**
     * Set a Parameter value.
     */
    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public String toString() {
        String result = "ServiceRequest:[type='" + type + "' userID='" + userID + "'";
        if (parameters.size() > 0) {
            result += " parameters:";
            Iterator i = parameters.keySet().iterator();
            while (i.hasNext()) {
                String key = (String)i.next();
                result += " " + key + "='" + parameters.get(key) + "'";
            }
        }
        result += "]";
        return result;
    }

    /**
     * Send this request to the specified service.
     */
    public ServiceResponseObj send(String serviceName) {
        if (log.isDebugEnabled()) {
            log.debug("Sending request to " + serviceName + ":" + Constants.LINESEP + this);
        }

        ServiceWrapper w = getServiceWrapper(serviceName);
        ServiceResponseObj result = null;
        if (w.shouldSerializeRequest(this)) {
            result = w.serializeRequest(this);
        } else {
            result = w.handleRequest(this);
        }

        if (log.isDebugEnabled()) {
            log.debug("Response from " + serviceName + ":" + Constants.LINESEP + result);
        }
        return result;
    }

    /**
     * Create and return the wrapper for the specified service.
     */
    protected ServiceWrapper getServiceWrapper(String serviceName) {
        try {
            if (serviceName.equalsIgnoreCase("AdminService")) {
                return new AdminServiceWrapper();
            } else if (serviceName.equalsIgnoreCase("AuthenticationService")) {
                return new AuthenticationServiceWrapper();
            } else if (serviceName.equalsIgnoreCase("DirectoryService")) {
                return new DirectoryServiceWrapper();
            } else if (serviceName.equalsIgnoreCase("PolicyExecutionService")) {
                return new PolicyExecutionServiceWrapper();
            } else if (serviceName.equalsIgnoreCase("ProcessCommandService")) {
                return new RetryingServiceWrapper(new ProcessCommandServiceWrapper());
            } else if (serviceName.equalsIgnoreCase("ProcessObjectService")) {
                return new ProcessObjectServiceWrapper();
            } else if (serviceName.equalsIgnoreCase("TimerService")) {
                return new TimerServiceWrapper();
            } else {
                return new UnknownServiceWrapper(serviceName);
            }
        } catch (ServiceLookupException e) {
            return new UnavailableServiceWrapper(serviceName, e);
        }
    }
}
