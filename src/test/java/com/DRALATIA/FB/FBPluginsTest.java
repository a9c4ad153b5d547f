/*
 * Checks how FBPlugins routes events by their type byte: 0 goes to Facebook, 2 to Firebase and 3
 * to Kochava, while 10 sends Facebook's app-install event. Each backend class keeps what it sent,
 * as text, in a static SENT list.
 */
package com.DRALATIA.FB;

import static org.junit.Assert.assertEquals;

import com.facebook.appevents.AppEventsLogger;
import com.gamehost.GameActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kochava.base.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FBPluginsTest {
    private final FBPlugins plugins = new FBPlugins();

    @Before
    public void init() {
        // The SENT lists are static, so they are cleared before each test. Init is given a live
        // activity before any AppendEvent call.
        AppEventsLogger.SENT.clear();
        FirebaseAnalytics.SENT.clear();
        Tracker.SENT.clear();
        plugins.Init(Robolectric.buildActivity(GameActivity.class).setup().get());
    }

    @Test
    public void facebookEventsTakeValueAndParametersWhenGiven() {
        // Parameters come as key/value pairs: ValueToSum becomes the event's value and the rest go
        // into a Bundle. A non-empty last argument replaces the METHOD value, so "ignored" is sent
        // as "google". Null parameters send the name alone.
        plugins.AppendEvent((byte) 0, "buy", new String[]{"ValueToSum", "4.99", "level", "3"}, "");
        plugins.AppendEvent((byte) 0, "buy", new String[]{"ValueToSum", "4.99"}, "");
        plugins.AppendEvent((byte) 0, "login", new String[]{"METHOD", "ignored"}, "google");
        plugins.AppendEvent((byte) 0, "open", null, "");
        plugins.AppendEvent((byte) 10, "FirstOpen", null, "");
        assertEquals(Arrays.asList("buy 4.99 Bundle[{level=3}]", "buy 4.99",
                "login Bundle[{METHOD=google}]", "open", "App Install"), AppEventsLogger.SENT);
    }

    @Test
    public void firebaseAndKochavaGetTheirEvents() {
        plugins.AppendEvent((byte) 2, "level_up", new String[]{"level", "5"}, "");
        // For Kochava the last argument likewise replaces RegistrationMethod, so x becomes fb. An
        // event without parameters is sent with an empty second part after the space.
        plugins.AppendEvent((byte) 3, "register", new String[]{"RegistrationMethod", "x", "server", "9"}, "fb");
        plugins.AppendEvent((byte) 3, "open", null, "");
        assertEquals(Arrays.asList("level_up Bundle[{level=5}]"), FirebaseAnalytics.SENT);
        assertEquals(Arrays.asList("register {RegistrationMethod=fb, server=9}", "open "), Tracker.SENT);
        assertEquals("YOUR_KOCHAVA_APP_GUID", Tracker.appGuid);
    }
}
