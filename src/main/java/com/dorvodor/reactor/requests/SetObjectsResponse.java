package com.dorvodor.reactor.requests;

import com.dorvodor.reactor.services.ServiceResponseObj;

import java.util.Set;

/**
 * The response to <code>process_object_set</code>.
 */
public class SetObjectsResponse extends ServiceResponseObj {

    /**
     * Name of the return value holding the modified objects.
     */
    public static final String MODIFIED_OBJECTS = "modifiedObjects";

    public SetObjectsResponse(int code, String debugInfo) {
        super(code, debugInfo);
    }

    /**
     * Set the modified or created objects (a Set of ProcessMediationObject)
     * as the return value {@link #MODIFIED_OBJECTS}.
     */
    public void setModifiedObjects(Set objects) {
        setReturnValue(MODIFIED_OBJECTS, objects);
    }
}
