package com.dorvodor.reactor.requests;

import com.dorvodor.reactor.services.ServiceResponseObj;

import java.util.Set;

/**
 * The response to <code>process_object_create</code>.
 */
public class CreateResponse extends ServiceResponseObj {

    /**
     * Name of the return value holding the created objects.
     */
    public static final String CREATED_OBJECTS = "createdObjects";

    public CreateResponse(int code, String debugInfo) {
        super(code, debugInfo);
    }

    /**
     * Set the created objects (a Set of ProcessMediationObject) as the
     * return value {@link #CREATED_OBJECTS}.
     */
    public void setCreatedObjects(Set objects) {
        setReturnValue(CREATED_OBJECTS, objects);
    }
}
