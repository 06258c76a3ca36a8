package com.dorvodor.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of one class, read from the resource bundle named after the
 * class's full name (for example
 * <code>com/dorvodor/reactor/config/Configurator.properties</code>).
 */
public class MessageBundle {

    private ResourceBundle bundle;

    private MessageBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Create the message bundle of a class.
     * @param c The class whose full name is the bundle's base name.
     * @return The class's message bundle.
     */
    public static MessageBundle create(Class c) {
        return new MessageBundle(ResourceBundle.getBundle(c.getName()));
    }

    /**
     * Get a message as it is written in the bundle.
     * @param key The message key.
     * @return The message, or null if the bundle has no such key.
     */
    public String get(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * Get a message with one parameter filled in by MessageFormat.
     * @param key The message key.
     * @param arg The value for {0}.
     * @return The formatted message, or null if the bundle has no such key.
     */
    public String get(String key, String arg) {
        return get(key, new String[] {arg});
    }

    /**
     * Get a message with its parameters filled in by MessageFormat.
     * @param key The message key.
     * @param args The values for {0}, {1}...
     * @return The formatted message, or null if the bundle has no such key.
     */
    public String get(String key, String[] args) {
        String pattern = get(key);
        if (pattern == null) {
            return null;
        }
        return MessageFormat.format(pattern, args);
    }
}
