package com.dorvodor.util;

/**
 * Checks of conditions that must hold.
 */
public class Assert {

    /**
     * Report a broken condition.
     * @param msg What went wrong.
     * @throws AssertionException always.
     */
    public static void fail(String msg) {
        throw new AssertionException(msg);
    }
}
