package com.dorvodor.i18n;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks texts up in the resource bundles on the classpath
 * (for example <code>LsBpmErrors.properties</code>).
 */
public class Localizer {

    /**
     * Get a text from a bundle.
     * @param bundle The bundle's base name, e.g. "LsBpmErrors".
     * @param key The text's key.
     * @return The text; the key itself when the bundle or the key is missing.
     */
    public static String localize(String bundle, String key) {
        String text = lookup(bundle, key);
        return text == null ? key : text;
    }

    /**
     * Get a text from a bundle with its parameters filled in by MessageFormat.
     * @param bundle The bundle's base name, e.g. "LsBpmErrors".
     * @param key The text's key.
     * @param params The values for {0}, {1}...
     * @return The formatted text; the key followed by the parameters when
     *         the bundle or the key is missing.
     */
    public static String localizeWithParams(String bundle, String key, Object... params) {
        String pattern = lookup(bundle, key);
        if (pattern == null) {
            return key + " " + Arrays.asList(params);
        }
        return MessageFormat.format(pattern, params);
    }

    private static String lookup(String bundle, String key) {
        try {
            return ResourceBundle.getBundle(bundle).getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
