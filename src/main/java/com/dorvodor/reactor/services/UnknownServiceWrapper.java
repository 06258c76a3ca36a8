package com.dorvodor.reactor.services;

/**
 * A default wrapper for Services that aren't known.
 */
public class UnknownServiceWrapper extends ServiceWrapper {
    protected String serviceName = null;

    public UnknownServiceWrapper(String serviceName) {
        setServiceName(serviceName);
    }

    /**
     * Retrieve the serviceName.
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Set the serviceName for this wrapper.
     */
    public void setServiceName(String value) {
        serviceName = value;
    }

    public ServiceResponseObj handleRequest(ServiceRequestObj requestObj) {
        return new ServiceResponseObj(504,
               "service '" + getServiceName() + "' does not exist");
    }
}
