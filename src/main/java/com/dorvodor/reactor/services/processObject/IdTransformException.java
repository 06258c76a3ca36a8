/*
 * Checked exception whose constructors hand an optional message and underlying cause unchanged to
 * Exception's matching constructors.
 */
package com.dorvodor.reactor.services.processObject;

public class IdTransformException extends Exception {

    public IdTransformException() {
        super();
    }

    public IdTransformException(String e) {
        super(e);
    }

    public IdTransformException(String e, Throwable t) {
        super(e, t);
    }

}
