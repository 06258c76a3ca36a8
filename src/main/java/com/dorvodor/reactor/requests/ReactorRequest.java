package com.dorvodor.reactor.requests;

import java.io.Serializable;
import java.util.Map;

/**
 * A service request in the form sent to a remote front desk: its type,
 * the user it is made for and its parameters.
 */
public class ReactorRequest implements Serializable {

    private String type;

    private String userID;

    private Map parameters;

    /**
     * Create a new request.
     * @param type The type of request.
     * @param userID The current application user.
     * @param parameters The parameters by name.
     */
    public ReactorRequest(String type, String userID, Map parameters) {
        this.type = type;
        this.userID = userID;
        this.parameters = parameters;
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
     * Retrieve the parameters by name.
     */
    public Map getParameters() {
        return parameters;
    }
}
