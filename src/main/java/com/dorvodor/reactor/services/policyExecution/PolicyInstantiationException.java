package com.dorvodor.reactor.services.policyExecution;

/**
 * Thrown when a Policy cannot be prepared for execution.
 *
 */
public class PolicyInstantiationException extends PolicyException {
    /**
     * Creates a new PolicyInstantiationException object.
     */
    public PolicyInstantiationException() {
        super();
    }

    /**
     * Creates a new PolicyInstantiationException object.
     *
     * @param m The exception message.
     */
    public PolicyInstantiationException(String m) {
        super(m);
    }

    /**
     * Creates a new PolicyInstantiationException object.
     *
     * @param c The exception cause.
     */
    public PolicyInstantiationException(Throwable c) {
        super(c);
    }

    /**
     * Creates a new PolicyInstantiationException object.
     *
     * @param m The exception message.
     * @param c The exception cause.
     */
    public PolicyInstantiationException(String m, Throwable c) {
        super(m, c);
    }
}
