/*
 * Checks, under Robolectric, that the CalneZo service's binder restarts the game. A GameActivity
 * is set up as the caller, the service is created and bound, and startRestart is called with a
 * connection that does nothing. The test then reads the activity the service started and the
 * application's list of unbound connections.
 */
package com.CalneZo.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gamehost.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalneZoTest {
    @Test
    public void startRestartLaunchesTheLaunchActivityWithClearTopAndUnbindsTheCaller() {
        Activity caller = Robolectric.buildActivity(GameActivity.class).setup().get();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        CalneZo service = Robolectric.buildService(CalneZo.class).create().get();
        CalneZo.MyBinder binder = (CalneZo.MyBinder) service.onBind(new Intent(caller, CalneZo.class));

        // This connection was never bound through bindService. The last check therefore holds only
        // if startRestart itself unbinds it from the caller's application.
        binder.startRestart(caller, connection);

        // The activity is started from the service's context, so it is read from the service's
        // shadow rather than the caller's.
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(shadowOf(caller.getApplication()).getUnboundServiceConnections().contains(connection));
    }
}
