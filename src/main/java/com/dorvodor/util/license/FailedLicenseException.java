package com.dorvodor.util.license;

/**
 * Thrown when a licence cannot be decoded.
 */
public class FailedLicenseException extends Exception {

    /**
     * @param msg Why the licence could not be decoded.
     */
    public FailedLicenseException(String msg) {
        super(msg);
    }
}
