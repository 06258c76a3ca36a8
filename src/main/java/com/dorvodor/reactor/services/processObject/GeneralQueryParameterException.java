/*
 * Checked exception, so callers must catch or declare it; its constructors only forward a message
 * and cause to Exception.
 */
package com.dorvodor.reactor.services.processObject;

public class GeneralQueryParameterException extends Exception {

    public GeneralQueryParameterException() {
        super();
    }

    public GeneralQueryParameterException(String e) {
        super(e);
    }

    public GeneralQueryParameterException(String e, Throwable t) {
        super(e, t);
    }

}
