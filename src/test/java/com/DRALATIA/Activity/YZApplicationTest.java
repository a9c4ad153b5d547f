/*
 * Checks the application listener's start-up and the plugin factory's slot lookup under
 * Robolectric. The results are read from the SDK classes' static state.
 */
package com.DRALATIA.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.appevents.AppEventsLogger;
import com.fenberix.im.sdk.lib.YvLoginInit;
import com.u8.sdk.U8SDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YZApplicationTest {
    @Test
    public void onProxyCreateInitsTheVoiceSdkAndActivatesTheSlotZeroPlugin() {
        Application app = RuntimeEnvironment.getApplication();
        // U8SDK is given the application first, because the activation is expected to carry this
        // same object. ACTIVATED is a static list, so it is cleared to keep earlier tests from
        // counting.
        U8SDK.getInstance().setApplication(app);
        AppEventsLogger.ACTIVATED.clear();

        YZApplication listener = new YZApplication();
        listener.onProxyCreate();
        listener.onProxyTerminate();

        assertEquals("1001234", YvLoginInit.getAppId());
        assertTrue(AppEventsLogger.ACTIVATED.contains(app));
    }

    @Test
    public void aSlotWithNoConfiguredClassGivesNoPlugin() {
        // loadPluginInfo has to run before initPlugin. Slot 1 is configured and slot 7 is not, and
        // the unconfigured slot gives null rather than an error.
        PluginFactory.getInstance().loadPluginInfo(RuntimeEnvironment.getApplication());
        assertTrue(PluginFactory.getInstance().initPlugin(1) instanceof IYZPlugins);
        assertNull(PluginFactory.getInstance().initPlugin(7));
    }
}
