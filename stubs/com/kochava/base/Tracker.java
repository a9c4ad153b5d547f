/*
 * Stand-in for the Kochava tracker: sends nothing, keeps the configured app GUID and each event in
 * SENT ("name {custom fields}" or "name data").
 */
package com.kochava.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    public static final List<String> SENT = new ArrayList<>();
    public static String appGuid;

    public static class Configuration {
        private String guid;

        /**
         * The Context is ignored here, while Kochava's Configuration keeps it so that configure
         * can start the tracker on the device.
         */
        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String guid) {
            this.guid = guid;
            return this;
        }
    }

    public static class Event {
        private final String name;
        private final Map<String, String> custom = new TreeMap<>();

        public Event(String name) {
            this.name = name;
        }

        public Event addCustom(String key, String value) {
            custom.put(key, value);
            return this;
        }
    }

    public static void configure(Configuration configuration) {
        appGuid = configuration.guid;
    }

    public static void sendEvent(Event event) {
        SENT.add(event.name + " " + event.custom);
    }

    public static void sendEvent(String name, String data) {
        SENT.add(name + " " + data);
    }
}
