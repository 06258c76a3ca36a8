package com.dorvodor.reactor.services.directory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user of the directory, with the titles and groups he holds.
 */
public class User implements Serializable {

    private String username;
    private String password;
    private String firstName;
    private String lastName;
    private String email;
    private List titles = new ArrayList();
    private List groups = new ArrayList();

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return The names of the user's titles (never null).
     */
    public List getTitles() {
        return titles;
    }

    /**
     * @param title The name of a title the user holds.
     */
    public void addTitle(String title) {
        titles.add(title);
    }

    /**
     * @return The names of the user's groups (never null).
     */
    public List getGroups() {
        return groups;
    }

    /**
     * @param group The name of a group the user belongs to.
     */
    public void addGroup(String group) {
        groups.add(group);
    }
}
