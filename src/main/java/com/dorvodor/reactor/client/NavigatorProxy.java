package com.dorvodor.reactor.client;

import com.dorvodor.reactor.processMediation.Policy;
import com.dorvodor.reactor.processMediation.ProcessMediationObject;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;
import com.dorvodor.util.ObjectDereferencingException;

import java.util.HashSet;
import java.util.Set;

/**
 * Gives a Policy access to process objects through the ProcessObjectService,
 * calling it with the token of the executing Policy.  It is given to
 * {@link com.dorvodor.reactor.PolicyAction} actions and registered as
 * "proxy" in script Policies.
 */
public class NavigatorProxy {

    private String authToken;

    /**
     * Creates a navigator for the specified Policy.
     *
     * @param policy The Policy being executed.
     * @param authToken The token the services are called with.
     * @throws ObjectDereferencingException if the Policy or the token is null.
     */
    public NavigatorProxy(Policy policy, String authToken) throws ObjectDereferencingException {
        if ((policy == null) || (authToken == null)) {
            throw new ObjectDereferencingException("A navigator needs a Policy and an authentication token");
        }

        this.authToken = authToken;
    }

    /**
     * Gets a process object, such as an Operand.
     *
     * @param type The class of the object: Process, Status, Operand or Policy.
     * @param id The id of the object.
     * @return The object.
     * @throws ObjectDereferencingException if the object could not be got.
     */
    public ProcessMediationObject get(Class type, String id) throws ObjectDereferencingException {
        ServiceRequestObj request = new ServiceRequestObj("process_object_get", authToken);
        request.setParameter("type", type);
        request.setParameter("id", id);

        ServiceResponseObj response = send(request);

        return (ProcessMediationObject) response.getReturnValue("object", ProcessMediationObject.class);
    }

    /**
     * Stores a changed process object, such as an Operand with a new value.
     *
     * @param object The object to store.
     * @throws ObjectDereferencingException if the object could not be stored.
     */
    public void set(ProcessMediationObject object) throws ObjectDereferencingException {
        Set objects = new HashSet();
        objects.add(object);

        ServiceRequestObj request = new ServiceRequestObj("process_object_set", authToken);
        request.setParameter("objects", objects);
        send(request);
    }

    /**
     * Sends a request to the ProcessObjectService.
     *
     * @param request The request.
     * @return The successful response.
     * @throws ObjectDereferencingException if the request failed.
     */
    private ServiceResponseObj send(ServiceRequestObj request) throws ObjectDereferencingException {
        ServiceResponseObj response = request.send("ProcessObjectService");

        if (response.failed()) {
            throw new ObjectDereferencingException(request.getType() + " failed: " + response);
        }

        return response;
    }
}
