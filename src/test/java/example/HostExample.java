/*
 * Three JUnit tests play the host side of the game under Robolectric and print what each component
 * reports. None of them asserts anything, so a failure shows only as a thrown exception. run()
 * hands one Application to U8SDK, YZApplication, the plug-in from PluginFactory, ClipboardTools,
 * YXEntryActivity and the CalneZo service, and reads the results from static recorders such as
 * AppEventsLogger.SENT. voice() points YayaLiteIM at a local VoiceCloudServer through the
 * yaya.server property, records a synthetic tone, plays it back and sends it through the
 * messaging, recognition and translation calls. sdk() starts a GameServer and takes Q1PlatformSDK
 * through init, account and guest login, reports, two unpaid purchases, a share and logout,
 * pumping the main looper for a fixed time between calls.
 */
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

import android.os.Looper;
import com.fenberix.extension.LiteIm;
import com.fenberix.extension.YayaLiteIM;
import com.fenberix.extension.audio.play.PlayListener;
import com.fenberix.extension.audio.record.RecordListener;
import com.fenberix.extension.bean.RichMessage;
import com.fenberix.extension.bean.TextMessage;
import com.fenberix.extension.bean.VoiceMessage;
import com.fenberix.extension.model.SpeechDiscernResp;
import com.fenberix.extension.translate.ResultCallback;
import com.fenberix.extension.translate.model.VoiceTranslateRes;
import com.yaya.cloud.VoiceCloudServer;
import com.yaya.sdk.RTV;
import com.yaya.sdk.YayaRTV;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import android.app.Dialog;
import android.widget.TextView;
import com.gamehost.server.GameServer;
import com.facebook.FacebookSdk;
import com.q1.sdk.Q1PlatformSDK;
import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkShareCallback;
import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.EncodingUtil;
import com.q1.sdk.ui.FragmentPagerDialog;
import com.q1.sdk.ui.Q1PasswordInput;
import org.robolectric.shadows.ShadowDialog;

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
        // This one Application object goes to every component below, so ACTIVATED.contains(app)
        // checks for that exact instance.
        Application app = host.getApplication();

        // The channel SDK hands its Application to the listener.
        U8SDK.getInstance().setApplication(app);
        // YZApplication is built here instead of by Android, so its proxy lifecycle is driven by
        // hand. The print runs between onProxyCreate and onProxyTerminate, so it shows the state
        // while the proxy is live.
        YZApplication yzApplication = new YZApplication();
        yzApplication.onProxyCreate();
        System.out.println("voice SDK init with app id " + YvLoginInit.getAppId()
                + ", Facebook app events activated: " + AppEventsLogger.ACTIVATED.contains(app));
        yzApplication.onProxyTerminate();

        // The game engine: its analytics plug-in slot (1), then the clipboard.
        IYZPlugins plugins = (IYZPlugins) PluginFactory.getInstance().initPlugin(1);
        plugins.Init(host);
        // Event parameters go as one flat array of alternating keys and values. The four calls
        // differ in the leading byte and the trailing string, and FirstOpen passes null for no
        // parameters.
        plugins.AppendEvent((byte) 0, "purchase", new String[]{"ValueToSum", "4.99", "item", "gems"}, "");
        plugins.AppendEvent((byte) 2, "level_up", new String[]{"level", "5"}, "");
        plugins.AppendEvent((byte) 3, "register", new String[]{"METHOD", "-"}, "google");
        plugins.AppendEvent((byte) 10, "FirstOpen", null, "");
        // AppEventsLogger.SENT is static and nothing here clears it, so it holds every event
        // logged in this JVM, not only this test's.
        System.out.println("plug-in " + plugins.getClass().getSimpleName() + " sent: Facebook " + AppEventsLogger.SENT
                + ", Firebase " + FirebaseAnalytics.SENT + ", Kochava " + Tracker.SENT);
        ClipboardTools clipboard = new ClipboardTools();
        // The clipboard is read before and after the copy, so the output shows that the text came
        // from copyTextToClipboard and was not already there.
        System.out.println("clipboard before copy: " + clipboard.getTextFromClipboard());
        clipboard.copyTextToClipboard(host, "referral=1234");
        System.out.println("clipboard after copy: " + clipboard.getTextFromClipboard());

        // Android: a share callback from Yixin arrives at the entry activity.
        Intent share = new Intent(host, YXEntryActivity.class)
                .putExtra(YixinHandlerActivity.EXTRA_MESSAGE, new YXMessage("invite", "join my guild"));
        // The YXMessage travels as a Serializable extra under EXTRA_MESSAGE, and setup() runs the
        // onCreate that reads it back. getReceivedMessage is null if no message arrived, and the
        // description access would then throw.
        YXEntryActivity entry = Robolectric.buildActivity(YXEntryActivity.class, share).setup().get();
        System.out.println("Yixin message received: " + entry.getReceivedMessage().description);

        // Android: the activity binds the restart service and asks it to relaunch the game.
        ServiceConnection connection = new ServiceConnection() {
            // startRestart receives this same connection object, which the last print looks for
            // among the application's unbound connections.
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((CalneZo.MyBinder) service).startRestart(host, this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // bindService is never called. The binder from onBind goes to onServiceConnected directly,
        // the way Android would pass it after a bind.
        CalneZo service = Robolectric.buildService(CalneZo.class).create().get();
        connection.onServiceConnected(new ComponentName(host, CalneZo.class), service.onBind(new Intent(host, CalneZo.class)));
        // getNextStartedActivity returns null if startRestart started nothing, and the print below
        // would then throw NullPointerException.
        Intent relaunch = shadowOf(service).getNextStartedActivity();
        // Masking the flags with FLAG_ACTIVITY_CLEAR_TOP prints true only when that bit is set on
        // the relaunch intent.
        System.out.println("restart started " + relaunch.getComponent().getClassName() + " (CLEAR_TOP: "
                + ((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) + "), caller unbound: "
                + shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    /** The game's voice calls through YayaLiteIM, against the voice SDK and voice cloud stand-ins. */
    @Test
    public void voice() throws Exception {
        VoiceCloudServer voiceCloud = new VoiceCloudServer();
        // The property is set before YayaLiteIM is initialised and cleared at the end, so later
        // code in this JVM does not see the stopped server's URL.
        System.setProperty("yaya.server", voiceCloud.baseUrl());
        // Each AudioRecord reads a 440 Hz sine of amplitude 8000, sampled as at 16 kHz; t carries
        // on across reads, so the wave stays continuous. Sleeping n / 16 ms paces reads at about
        // real time: 1600 samples sleep 100 ms, which is 1600 / 16000 s.
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            int t;
            @Override public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++, t++) b[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 16000.0));
                try { Thread.sleep(n / 16); } catch (InterruptedException e) { }
                return n;
            }
        });
        // Every data source reports a 200 ms duration with no preparation delay, so the 300 ms
        // idleFor after startPlayVoice spans the whole playback.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Each run idles the main looper 60 times with 25 ms sleeps, about 1.5 s, giving
        // background work time to post its callbacks.
        Runnable pump = () -> { for (int i = 0; i < 60; i++) { shadowOf(Looper.getMainLooper()).idle(); try { Thread.sleep(25); } catch (InterruptedException e) { } } };
        Activity voiceHost = Robolectric.buildActivity(Activity.class).setup().get();
        LiteIm voice = YayaLiteIM.getInstance();
        // The same id string is passed again as translateVoice's fourth argument below.
        voice.init(voiceHost, RTV.Env.Test, "1001234");
        System.out.println("voice login: account " + YayaRTV.getInstance().login("player", 77));
        // Registered once for the whole test; TextSendind below passes a listener of its own
        // instead.
        voice.setOnMessageNotifyListener(new LiteIm.OnMessageNotifyListener() {
            @Override public void onTextVoiceMeassage(String code, String msg, String url) { System.out.println("text to audio: " + code + " " + url); }
            @Override public void onRichMessage(RichMessage m) { System.out.println("room rich: " + m.getText() + " " + m.getFileUrl() + " " + m.getDuration() + "s"); }
            @Override public void onVoiceMessage(VoiceMessage m) { System.out.println("room voice: " + m.getFileUrl() + " md5 " + m.getExpand()); }
            @Override public void onTextMessage(TextMessage m) { System.out.println("room text: " + m.getText() + " from " + m.getFenberixId()); }
        });
        // The recorded path leaves the callback through this reference. If onRecordFinish never
        // ran, take.get() is null and every later call gets a null path.
        AtomicReference<String> take = new AtomicReference<>();
        // The file sits under the activity's files directory; the File.length() printed in the
        // callback shows how much was written.
        voice.startVoiceRecord(new File(voiceHost.getFilesDir(), "take.amr").getPath(), 3, 60, new RecordListener() {
            @Override public void onRecordStart() { System.out.println("recording"); }
            @Override public void onRecordFinish(String path, long ms, String url, String text, String expand) {
                take.set(path);
                System.out.println("recorded " + path + " (" + ms + " ms, " + new File(path).length() + " bytes) -> " + url + " heard \"" + text + "\"");
            }
            @Override public void onRecordException(int code, String msg) { System.out.println("record error " + code + " " + msg); }
        }, "take-1");
        // The first pump lets about 1.5 s of tone be recorded before stopVoiceRecord. The second
        // gives the finish callback time to arrive with its url and text.
        pump.run();
        voice.stopVoiceRecord();
        pump.run();
        PlayListener printPlay = new PlayListener() {
            @Override public void onPlayStart() { System.out.println("playing"); }
            @Override public void onPlayComplete() { System.out.println("played"); }
            @Override public void onPlayException(int code, String msg) { System.out.println("play error " + code + " " + msg); }
        };
        // Playback of the 200 ms clip ends inside the 300 ms of looper time that follows.
        voice.startPlayVoice(take.get(), printPlay);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        voice.sendTextMessage("hello room", "", r -> System.out.println("sendText: " + r.getResult() + " " + r.getMsg()));
        // Both uploads start before the next pump, which then delivers whichever of their
        // callbacks have been posted by then.
        voice.uploadAndSendVoiceMessage(take.get(), 1, new LiteIm.UploadAndSendVoiceMessageCallBack() {
            @Override public void onSendSuccess(VoiceMessage m) { System.out.println("uploaded+sent voice " + m.getFileUrl() + " from " + m.getFenberixId()); }
            @Override public void onSendFail(String msg) { System.out.println("voice send failed " + msg); }
        });
        voice.uploadAndSendRichMessage(take.get(), 1, new LiteIm.UploadAndSendRichMessageCallBack() {
            @Override public void onSendSuccess(RichMessage m) { System.out.println("uploaded+sent rich \"" + m.getText() + "\" from " + m.getFenberixId()); }
            @Override public void onSendFail(String msg) { System.out.println("rich send failed " + msg); }
        });
        pump.run();
        voice.speechDiscern(LiteIm.LANGUAGE.English, LiteIm.TYPE.SimplifiedChinese, take.get(), LiteIm.DURATION.OneDay, new LiteIm.SpeechDiscernCallback() {
            @Override public void onSpeechDiscernSuccess(SpeechDiscernResp r, String id) { System.out.println("speechDiscern " + id + ": " + r.getContent()); }
            @Override public void onSpeechDiscernFail(int code, String msg) { System.out.println("speechDiscern failed " + code + " " + msg); }
        }, "req-1");
        voice.TextSendind("你好", "1", new LiteIm.OnMessageNotifyListener() {
            @Override public void onTextVoiceMeassage(String code, String msg, String url) { System.out.println("TextSendind: " + code + " " + url); }
            @Override public void onRichMessage(RichMessage m) { }
            @Override public void onVoiceMessage(VoiceMessage m) { }
            @Override public void onTextMessage(TextMessage m) { }
        });
        voice.translateVoice(take.get(), "zh", "en", "1001234", null, new ResultCallback<VoiceTranslateRes>() {
            @Override public void onResult(VoiceTranslateRes r) { System.out.println("translated " + r.getTranslateId() + ": " + r.getSrcText() + " -> " + r.getDestText()); }
            @Override public void onError(Exception e) { System.out.println("translate error " + e.getMessage()); }
        });
        pump.run();
        // 77 is the user id passed to login above. The text that follows gives a null callback, so
        // only the room listener could print anything for it.
        voice.sendShutupReq(77, 0, 60, 1);
        voice.sendTextMessage("not delivered while muted", "", null);
        // 1024 * 1024 = 1048576.
        voice.setMaxVoiceCacheSize(1024 * 1024);
        pump.run();
        // The voice client is destroyed before its server is stopped, and the property is cleared
        // last.
        voice.destroy();
        voiceCloud.stop();
        System.clearProperty("yaya.server");
    }

    /** The game's calls into Q1PlatformSDK, its login page included, against the game-server stand-in. */
    @Test
    public void sdk() throws Exception {
        GameServer q1Server = GameServer.start(); // 127.0.0.1:port, sets -Dq1.server
        // A fixed wait of about 60 × 25 ms = 1.5 s. Unlike UiTestBase.settle it never checks
        // whether background requests are done, so a slower request may still be pending
        // afterwards.
        Runnable settle = () -> {
            for (int i = 0; i < 60; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
        };
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        System.out.println("init -> " + Q1PlatformSDK.init(game));
        settle.run();
        // Read after the settle, so values that init's background work fills in are included.
        System.out.println("appId=" + Q1PlatformSDK.appId() + " appKey=" + Q1PlatformSDK.appKey()
                + " pid=" + Q1PlatformSDK.pid() + " puid=" + Q1PlatformSDK.puid()
                + " recommender=" + Q1PlatformSDK.recommender() + " radid=" + Q1PlatformSDK.radid()
                + " rsid=" + Q1PlatformSDK.rsid() + " uuid=" + Q1PlatformSDK.uuid()
                + " emulator=" + Q1PlatformSDK.isEmulator());

        // the login page (Q1_LOGIN_TYPE 1: the entry page), then one account login through it
        IQ1SdkLoginCallback printLogin = new IQ1SdkLoginCallback() {
            public void onLogin(Q1UserInfo u) { System.out.println("login page: onLogin userId=" + u.getUserId() + " session=" + u.getSession()); }
            public void onError(int code, String message) { System.out.println("login page: onError " + code + " " + message); }
        };
        // The server keeps the password as EncodingUtil.encode produces it, while the page below
        // receives the plain "secret1".
        q1Server.addAccount("player1", EncodingUtil.encode("secret1"));
        Q1PlatformSDK.login(printLogin);
        settle.run();
        // Cast to FragmentPagerDialog on the assumption that, after the settle, the newest dialog
        // is the page login() opened; any other dialog class throws here.
        Dialog entry = ShadowDialog.getLatestDialog();
        System.out.println("login page shows " + ((FragmentPagerDialog) entry).getPage().getClass().getSimpleName());
        // Unlike UiTestBase.click, the result of performClick is ignored here, so a button with no
        // listener goes unnoticed.
        entry.findViewById(id(game, "q1entry_login")).performClick();
        settle.run();
        // Looked up again after the click, so the account fields are sought in whatever dialog is
        // now the newest.
        Dialog loginPage = ShadowDialog.getLatestDialog();
        ((TextView) loginPage.findViewById(id(game, "q1login_account"))).setText("player1");
        ((Q1PasswordInput) loginPage.findViewById(id(game, "q1login_pwd"))).setText("secret1");
        loginPage.findViewById(id(game, "q1login_login")).performClick();
        settle.run();
        // Ends the account session before the guest login below.
        Q1PlatformSDK.logout();

        // quick-start (guest) login
        final Q1UserInfo[] player = new Q1UserInfo[1];
        Q1PlatformSDK.guestLogin(new IQ1SdkLoginCallback() {
            public void onLogin(Q1UserInfo u) {
                player[0] = u;
                System.out.println("onLogin userId=" + u.getUserId() + " pid=" + u.getPid() + " session=" + u.getSession());
            }
            public void onError(int code, String message) { System.out.println("login onError " + code + " " + message); }
        });
        settle.run();
        String uid = "" + player[0].getUserId();
        System.out.println("visitor -> " + Q1PlatformSDK.visitor());

        // role and pay reports: they reach the server's logs
        Q1PlatformSDK.roleLogin(7, 42, "Hero", 3, uid);
        Q1PlatformSDK.levelUp(7, 42, "Hero", 4, uid);
        Q1PlatformSDK.userEvent(7, 42, "Hero", 4, uid, "quest", "id=5");
        Q1PlatformSDK.reportPayment(7, uid, 30, "gem_30", "GAME-1", "sig", "TWD");
        settle.run();
        System.out.println("server login logs: " + q1Server.loginLogs().size() + ", level logs: " + q1Server.levelLogs().size()
                + ", pay logs: " + q1Server.payLogs());

        // Google Play purchase: the store's buy screen ends unpaid (onFailure, the order stays open at the server)
        IQ1GooglePayCallback gp = new IQ1GooglePayCallback() {
            public void onSuccess(String data, String signature) { System.out.println("googlePay onSuccess " + data); }
            public void onFailure(int code, String message) { System.out.println("googlePay onFailure " + code + " " + message); }
        };
        // Each purchase has its own game order id, GAME-2 here and GAME-3 below, so the orders
        // printed afterwards can be told apart.
        Q1PlatformSDK.googlePayV2(7, uid, 30, "pack*gem_30", "GAME-2", "sig-2", "TWD", gp);
        settle.run();
        // The result is handed to onActivityResult directly, since nothing else delivers it under
        // Robolectric. The settle lets the failure reach the server before orders() is read.
        Q1PlatformSDK.onActivityResult(10001, Activity.RESULT_CANCELED, null); // user backs out
        settle.run();
        System.out.println("orders: " + q1Server.orders());

        // MyCard payment (Q1_PAY_TYPE 2): order with authcode, then the pay screen, which ends unpaid
        Q1PlatformSDK.MyCardPay(7, uid, 150, "card_150", "TWD", "GAME-3", "sig-3", null);
        settle.run();
        Q1PlatformSDK.onActivityResult(9999, Activity.RESULT_CANCELED, null); // the pay screen's cancel
        settle.run();
        System.out.println("orders: " + q1Server.orders());

        // Facebook share with an account signed in to the Facebook stand-in
        FacebookSdk.signInAccount("fb-100", "fb-token", "fb-friend");
        Q1PlatformSDK.shareUrl2FB("http://game.example/event", new IQ1SdkShareCallback() {
            public void onShareSuccess() { System.out.println("share onShareSuccess"); }
            public void onShareFailure(int code, String message) { System.out.println("share onShareFailure " + code); }
        });
        settle.run();
        Q1PlatformSDK.openUrl("http://game.example/notice");
        settle.run();
        // A null latest dialog would throw here; otherwise only the newest dialog's class name is
        // printed.
        System.out.println("openUrl -> " + ShadowDialog.getLatestDialog().getClass().getSimpleName());
        System.out.println("isIdAuth -> " + Q1PlatformSDK.isIdAuth());
        Q1PlatformSDK.logout();
        System.out.println("after logout visitor -> " + Q1PlatformSDK.visitor());
        q1Server.stop();
    }

    /**
     * Resolves a view id by name in the host's package; an unknown name gives 0.
     */
    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
