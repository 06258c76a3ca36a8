package com.dorvodor.util;

import java.util.UUID;

/**
 * Makes identifiers that are unique across JVMs and restarts.
 */
public class UniqueId {

    /**
     * @return A new identifier: 32 hexadecimal digits.
     */
    public static String getId() {
        String s = UUID.randomUUID().toString();
        return s.replaceAll("-", "");
    }
}
