/*
 * Stand-in for the U8 channel SDK's singleton: the host hands it the Application, its listeners read it back.
 */
package com.u8.sdk;

import android.app.Application;

public class U8SDK {
    private static final U8SDK INSTANCE = new U8SDK();
    private Application application;

    public static U8SDK getInstance() {
        return INSTANCE;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }
}
