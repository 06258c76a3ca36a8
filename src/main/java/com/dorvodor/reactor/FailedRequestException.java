package com.dorvodor.reactor;

import com.dorvodor.reactor.services.ServiceResponseObj;

/**
 * Thrown when a request cannot be carried out; it holds the response to answer.
 */
public class FailedRequestException extends Exception {

    private int code;

    /**
     * @param code The response code.
     * @param msg The debug information.
     */
    public FailedRequestException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    /**
     * @param code The response code.
     * @param msg The debug information.
     * @param t The cause.
     */
    public FailedRequestException(int code, String msg, Throwable t) {
        super(msg, t);
        this.code = code;
    }

    /**
     * @return The response this failure answers with.
     */
    public ServiceResponseObj getResponseObj() {
        if (getCause() == null) {
            return new ServiceResponseObj(code, getMessage());
        }
        return new ServiceResponseObj(code, getMessage(), getCause());
    }

    /**
     * @return The class, the response code and the message.
     */
    public String toString() {
        return getClass().getName() + " (" + code + "): " + getMessage();
    }
}
