package com.dorvodor.reactor.services;

/**
 * This wrapper is used if the Service wrapper was unable to be instantiated.
 */
public class UnavailableServiceWrapper extends ServiceWrapper {
    
    protected String serviceName = null;

    protected Exception availabilityException = null;
    
    public UnavailableServiceWrapper( String serviceName,
                                      Exception availabilityException )
    {
        setServiceName( serviceName );
        setAvailabilityException( availabilityException );
    }

    /**
     * Retrieve the availabilityException.
     */
    public Exception getAvailabilityException() {
        return availabilityException;
    }

    /**
     * Retrieve the serviceName.
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Set the availabilityException for this wrapper.
     */
    public void setAvailabilityException(Exception value) {
        availabilityException = value;
    }

    /**
     * Set the serviceName for this wrapper.
     */
    public void setServiceName(String value) {
        serviceName = value;
    }

    public ServiceResponseObj handleRequest( ServiceRequestObj requestObj ) {
       return new ServiceResponseObj( 503,
                                      "error looking up service '" + getServiceName() + "':",
                                      getAvailabilityException() );
    }
    
}
