/*
 * Stand-in for the Facebook app-event logger: sends nothing, keeps each event it was given in SENT
 * ("name", "name value", "name {params}", "name value {params}") and the activated applications.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    public static final List<String> SENT = new ArrayList<>();
    public static final List<Application> ACTIVATED = new ArrayList<>();

    /**
     * Only records the application, whereas the Facebook SDK starts logging app launches and
     * sessions for it.
     */
    public static void activateApp(Application application) {
        ACTIVATED.add(application);
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        SENT.add(eventName);
    }

    public void logEvent(String eventName, double valueToSum) {
        SENT.add(eventName + " " + valueToSum);
    }

    public void logEvent(String eventName, Bundle parameters) {
        SENT.add(eventName + " " + parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        SENT.add(eventName + " " + valueToSum + " " + parameters);
    }
}
