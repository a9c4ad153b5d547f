/*
 * Stand-in for Firebase Analytics: sends nothing, keeps each event in SENT ("name params").
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    public static final List<String> SENT = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        // Records the event instead of sending it to Firebase.
        SENT.add(name + " " + params);
    }
}
