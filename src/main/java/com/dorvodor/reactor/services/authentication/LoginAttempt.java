package com.dorvodor.reactor.services.authentication;

import java.io.Serializable;

/**
 * The credentials of one login.
 */
public class LoginAttempt implements Serializable {

    private String username;
    private String password;

    /**
     * @param username The user's name.
     * @param password The user's password.
     */
    public LoginAttempt(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * @return The user's name.
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return The user's password.
     */
    public String getPassword() {
        return password;
    }
}
