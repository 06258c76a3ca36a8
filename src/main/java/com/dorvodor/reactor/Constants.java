package com.dorvodor.reactor;

/**
 * Values shared across the server.
 */
public class Constants {

    /**
     * The platform's line separator.
     */
    public static final String LINESEP = System.getProperty("line.separator");
}
