/*
 * Turns a service response code into the short message shown to users, with a generic text for any
 * code it does not list.
 */
package com.dorvodor.reactor;

/**
 * The user messages of the service response codes.
 */
public class Responses {

    /**
     * @param code A response code.
     * @return The code's short message.
     */
    public static String getMessage(int code) {
        // Some codes reuse HTTP numbers with other meanings here: 404 means a missing parameter,
        // while 420 means not found.
        switch (code) {
            case 200: return "OK";
            case 400: return "Bad request";
            case 401: return "Authentication failed";
            case 404: return "Missing parameter";
            case 405: return "Unrecognized request type";
            case 410: return "Service denied";
            case 420: return "Not found";
            case 430: return "Licence failure";
            case 440: return "Concurrent modification";
            case 500: return "Internal error";
            case 501: return "Not implemented";
            case 502: return "Service initialization failed";
            case 503: return "Service unavailable";
            case 504: return "Unknown service";
            case 505: return "Request not completed";
            case 507: return "Request completed with warnings";
            // Any unlisted code still gets a message and never null; for example, 418 gives
            // "Response code 418".
            default: return "Response code " + code;
        }
    }
}
