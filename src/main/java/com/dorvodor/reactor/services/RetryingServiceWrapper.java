/*
 * Wraps another service and resends a request while that service answers with code 440, up to a
 * retry limit. The limit is static, so every instance shares it, and initializePerRequestRetries
 * can load it from the reactor services property. Serialization questions go straight to the
 * wrapped service.
 */
package com.dorvodor.reactor.services;

import com.dorvodor.reactor.event.distribution.DistributionException;

public class RetryingServiceWrapper extends ServiceWrapper {

    public static final int DEFAULT_RETRIES = 3;

    /**
     * Shared by all instances, so changing it affects requests already being handled elsewhere.
     */
    protected static int perRequestRetries = DEFAULT_RETRIES;

    protected ServiceWrapper serviceWrapper = null;

    /**
     * @return Returns the perRequestRetries.
     */
    public static int getPerRequestRetries() {
        return perRequestRetries;
    }

    /**
     * @param perRequestRetries The perRequestRetries to set.
     */
    public static void setPerRequestRetries(int perRequestRetries) {
        RetryingServiceWrapper.perRequestRetries = perRequestRetries;
    }

    /**
     * If the property is missing or not an integer, an error is logged and the current value is
     * left as it was.
     */
    public static void initializePerRequestRetries() {
        try {
            String retriesProp =
                    getReactorServicesProperty("retries.for.concurrent.modification");
            // Integer.parseInt also throws NumberFormatException for a null string, so that case
            // falls into the second catch.
            setPerRequestRetries(Integer.parseInt(retriesProp));
            getLog().info("Set per request retries value to: "+ getPerRequestRetries());
        } catch (ServiceLookupException e) {
            getLog().error("Cannot find retries.for.concurrent.modification property...using default", e);
        } catch (NumberFormatException e) {
            getLog().error("Cannot convert retries.for.concurrent.modification value...using default", e);
        }
    }

    public RetryingServiceWrapper(ServiceWrapper wrapper) {
        this.setServiceWrapper(wrapper);
    }

    public ServiceWrapper getServiceWrapper() {
        return serviceWrapper;
    }

    public void setServiceWrapper(ServiceWrapper wrapper) {
        serviceWrapper = wrapper;
    }

    /* (non-Javadoc)
     * @see com.dorvodor.reactor.services.ServiceWrapper#handleRequest(com.dorvodor.reactor.services.ServiceRequestObj)
     */
    public ServiceResponseObj handleRequest(ServiceRequestObj request) {
        // The loop makes at most retries + 1 calls: with the default 3, the count runs 3, 2, 1, 0,
        // giving four attempts. A negative limit skips the loop, so null is returned.
        int retries = getPerRequestRetries();
        ServiceResponseObj response = null;

        // retry while the wrapped service answers with code 440
        while (retries > -1) {
            retries--;
            response = getServiceWrapper().handleRequest(request);
            if (response.getCodeNumber() == 440) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("received back 440; retries = " + retries);
                }
            } else {
                // Any code other than 440 ends the loop at once, and that response is returned.
                retries = -1;
            }
        }

        // If every attempt answered 440, the last 440 response is returned to the caller.
        return response;
    }

    /** Asks the wrapped service whether the request is serialized. */
    public boolean shouldSerializeRequest(ServiceRequestObj request) {
        return getServiceWrapper().shouldSerializeRequest(request);
    }

    /** Asks the wrapped service for the value whose requests run one at a time. */
    public String getSerializationValue(ServiceRequestObj request) throws DistributionException {
        return getServiceWrapper().getSerializationValue(request);
    }

}
