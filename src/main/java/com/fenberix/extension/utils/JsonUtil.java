/*
 * Wraps one shared Gson instance and turns any parse failure into a null result instead of an
 * exception.
 */
package com.fenberix.extension.utils;

import com.google.gson.Gson;

/**
 * JSON to beans through Gson.
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    /** null when the text is empty or does not parse into the type. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
