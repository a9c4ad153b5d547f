/*
 * Builds a name from the hex hash of the package name, the current millisecond and a process-wide
 * counter. Two names made in the same millisecond end hash_millis_1 and hash_millis_2.
 */
package com.fenberix.extension.utils;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names for uploaded files: the app's package hash, the time and a counter, so no two clash.
 */
public class FileNameUtils {

    /**
     * Starts at 0, so the first name ends in _1; it wraps to negative after Integer.MAX_VALUE
     * calls.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    public static String newFileName(Context context) {
        return Integer.toHexString(context.getPackageName().hashCode()) + "_" + System.currentTimeMillis()
                + "_" + counter.incrementAndGet();
    }
}
