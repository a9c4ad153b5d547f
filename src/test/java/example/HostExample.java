package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.CalneZo.cm.CalneZo;
import com.DRALATIA.Activity.ClipboardTools;
import com.DRALATIA.Activity.IYZPlugins;
import com.DRALATIA.Activity.PluginFactory;
import com.DRALATIA.Activity.YZApplication;
import com.facebook.appevents.AppEventsLogger;
import com.fenberix.im.sdk.lib.YvLoginInit;
import com.gamehost.GameActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kochava.base.Tracker;
import com.q1.YZSY.yxapi.YXEntryActivity;
import com.u8.sdk.U8SDK;

import cn.sharesdk.yixin.utils.YXMessage;
import cn.sharesdk.yixin.utils.YixinHandlerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays the hosts' part (Android, the channel SDK, the game engine) and prints what
 * comes back. Run with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        // Android: the game engine's activity hosts everything.
        Activity host = Robolectric.buildActivity(GameActivity.class).setup().get();
        Application app = host.getApplication();

        // The channel SDK hands its Application to the listener.
        U8SDK.getInstance().setApplication(app);
        YZApplication yzApplication = new YZApplication();
        yzApplication.onProxyCreate();
        System.out.println("voice SDK init with app id " + YvLoginInit.getAppId()
                + ", Facebook app events activated: " + AppEventsLogger.ACTIVATED.contains(app));
        yzApplication.onProxyTerminate();

        // The game engine: its analytics plug-in slot (1), then the clipboard.
        IYZPlugins plugins = (IYZPlugins) PluginFactory.getInstance().initPlugin(1);
        plugins.Init(host);
        plugins.AppendEvent((byte) 0, "purchase", new String[]{"ValueToSum", "4.99", "item", "gems"}, "");
        plugins.AppendEvent((byte) 2, "level_up", new String[]{"level", "5"}, "");
        plugins.AppendEvent((byte) 3, "register", new String[]{"METHOD", "-"}, "google");
        plugins.AppendEvent((byte) 10, "FirstOpen", null, "");
        System.out.println("plug-in " + plugins.getClass().getSimpleName() + " sent: Facebook " + AppEventsLogger.SENT
                + ", Firebase " + FirebaseAnalytics.SENT + ", Kochava " + Tracker.SENT);
        ClipboardTools clipboard = new ClipboardTools();
        System.out.println("clipboard before copy: " + clipboard.getTextFromClipboard());
        clipboard.copyTextToClipboard(host, "referral=1234");
        System.out.println("clipboard after copy: " + clipboard.getTextFromClipboard());

        // Android: a share callback from Yixin arrives at the entry activity.
        Intent share = new Intent(host, YXEntryActivity.class)
                .putExtra(YixinHandlerActivity.EXTRA_MESSAGE, new YXMessage("invite", "join my guild"));
        YXEntryActivity entry = Robolectric.buildActivity(YXEntryActivity.class, share).setup().get();
        System.out.println("Yixin message received: " + entry.getReceivedMessage().description);

        // Android: the activity binds the restart service and asks it to relaunch the game.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((CalneZo.MyBinder) service).startRestart(host, this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        CalneZo service = Robolectric.buildService(CalneZo.class).create().get();
        connection.onServiceConnected(new ComponentName(host, CalneZo.class), service.onBind(new Intent(host, CalneZo.class)));
        Intent relaunch = shadowOf(service).getNextStartedActivity();
        System.out.println("restart started " + relaunch.getComponent().getClassName() + " (CLEAR_TOP: "
                + ((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) + "), caller unbound: "
                + shadowOf(app).getUnboundServiceConnections().contains(connection));
    }
}
