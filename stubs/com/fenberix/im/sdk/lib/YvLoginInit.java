/*
 * Stand-in for the voice SDK's application init: keeps the Application and app id it was given.
 */
package com.fenberix.im.sdk.lib;

import android.app.Application;

public class YvLoginInit {
    private static Application application;
    private static String appId;

    public static void initApplicationOnCreate(Application app, String id) {
        application = app;
        appId = id;
    }

    public static Application getApplication() {
        return application;
    }

    public static String getAppId() {
        return appId;
    }
}
