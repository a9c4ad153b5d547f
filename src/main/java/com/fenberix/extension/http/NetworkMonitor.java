/*
 * Registers one broadcast receiver for connectivity changes on the application context and maps
 * the active network to a small state number for the listener. Calling start again first
 * unregisters the earlier registration, so only one stays active.
 */
package com.fenberix.extension.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the listener each connectivity change: 1 wifi, 2 mobile, 0 anything else (or none).
 */
public class NetworkMonitor {

    public interface Listener {
        void onNetworkChanged(int netState);
    }

    private final Listener listener;
    private Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager and having no active network both report 0.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            int state = 0;
            if (info != null && info.isConnected()) {
                // For example, a connected wifi network gives 1, while a connected ethernet or VPN
                // network falls through to 0.
                state = info.getType() == ConnectivityManager.TYPE_WIFI ? 1
                        : info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 0;
            }
            // Runs on the main thread, where broadcasts registered without a handler are
            // delivered.
            listener.onNetworkChanged(state);
        }
    };

    public NetworkMonitor(Listener listener) {
        this.listener = listener;
    }

    public void start(Context ctx) {
        if (context != null) {
            try {
                // An IllegalArgumentException, which is thrown when the receiver is not
                // registered, is ignored so that start still proceeds.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The application context is kept rather than the caller's, so an Activity passed in is
        // not held.
        context = ctx.getApplicationContext();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
