/*
 * Process-wide singleton that the public SDK calls delegate to. init must run first. It stores the
 * activity and application context that the permission, login, pay and share methods use, resets
 * and restarts the online-time ticker, and starts the config, Facebook, billing and MyCardManager
 * setup. Flows that answer later store the game's callback in CallbackDispatcher before they
 * start, so the answer goes to the most recently supplied callback. Report methods forward to
 * ReportSender, some saving the role in RecordStore first. onActivityResult routes each result
 * back to the helper that started the activity.
 */
package com.q1.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.callback.IQ1SdkShareCallback;
import com.q1.sdk.callback.Q1SDKListener;
import com.q1.sdk.internal.permissions.PermissionHelper;
import com.q1.sdk.internal.permissions.PermissionRationale;
import com.q1.sdk.internal.report.DefaultCallback;
import com.q1.sdk.internal.report.OrderCallback;
import com.q1.sdk.internal.report.ReportSender;
import com.q1.sdk.internal.report.UserApi;
import com.q1.sdk.internal.task.ApiErrorHandler;
import com.q1.sdk.internal.task.RequestTask;
import com.q1.sdk.pay.GooglePayHelper;
import com.q1.sdk.permission.PermissionRequester;
import com.q1.sdk.ui.DialogManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The SDK's hub: holds the game's activity, the switches and listener the game sets, and hands
 * each Q1PlatformSDK call to the class that does its work.
 */
public class SdkInternal {

    /** Seconds the app and (after a role login) the game have been online since the last report. */
    public static long appOnlineTime;
    /**
     * Reset to 0 by init and logout; only the ticker increases it, and only while
     * loginTimerStarted is true.
     */
    public static long gameOnlineTime;
    /**
     * Public and static; no method in this class assigns it.
     */
    public static String advertisingId;

    /** Set once a role has logged in: online-time reports then carry the role. */
    public boolean loginTimerStarted;

    /**
     * Package-private, so other classes in the package can use it as a request code;
     * onActivityResult routes this code to GoogleLoginHelper before anything else.
     */
    static final int REQUEST_GOOGLE_SIGN_IN = 8736;
    /**
     * Checked only after GooglePayHelper declines a result, so billing sees this code first.
     */
    private static final int REQUEST_MYCARD = 9999;

    /**
     * Both stay null until init succeeds; methods that use them before that pass null on.
     */
    private Activity activity;
    private Context context;
    private ScheduledExecutorService scheduler;
    /**
     * The Application that already has an ActivityLifecycleHandler, so a repeated init with the
     * same application does not register a second one.
     */
    private Application registeredApplication;
    /**
     * Volatile, so a switch set on the game thread is seen by SDK threads without locking.
     */
    private volatile boolean debugMode;
    private volatile boolean logEnabled;
    /**
     * Only stored and returned here.
     */
    private Q1SDKListener sdkListener;

    /**
     * Holder idiom: the instance is built the first time getInstance touches this class, and class
     * initialization makes that happen once across threads.
     */
    private static class InstanceHolder {
        private static final SdkInternal instance = new SdkInternal();
    }

    public static SdkInternal getInstance() {
        return InstanceHolder.instance;
    }

    private SdkInternal() {
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return context;
    }

    /** The online-time ticker: counts app time each second, and game time once a role logged in. */
    public synchronized ScheduledExecutorService getScheduler() {
        // Checked under the instance lock, so only one ticker runs at a time. A ticker that was
        // shut down is replaced, and calling this again while one runs adds nothing.
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // The first tick comes after one second, then one every second. If a role logs in
            // between the first and second ticks, three ticks leave appOnlineTime at 3 and
            // gameOnlineTime at 2.
            scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    appOnlineTime++;
                    if (loginTimerStarted) {
                        gameOnlineTime++;
                    }
                }
            }, 1, 1, TimeUnit.SECONDS);
        }
        return scheduler;
    }

    /** Debug mode: the debug app and pay keys, and the test hosts. */
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Only stored; other code reads it later through isDebugMode.
     */
    public void setDebugMode(boolean flag) {
        debugMode = flag;
    }

    /** Whether the SDK writes its log lines. */
    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /** Whether the game runs on an emulator (reports send it as "simulator"). */
    public boolean isEmulator() {
        // True if any single marker matches. The checks are case-sensitive, so a HARDWARE value of
        // ranchu counts but RANCHU does not.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || "sdk".equals(Build.PRODUCT);
    }

    public Q1SDKListener getSdkListener() {
        return sdkListener;
    }

    public void setSdkListener(Q1SDKListener listener) {
        sdkListener = listener;
    }

    /**
     * Keeps the activity, counts the start, sends the start reports, follows the activity's
     * lifecycle, loads the server config, sets up Facebook and billing and resends MyCard results
     * that could not be checked before.
     */
    public boolean init(Activity act) {
        // A null activity leaves all state unchanged and returns false.
        if (act == null) {
            return false;
        }
        activity = act;
        context = act.getApplicationContext();
        // Installed before the first requests below, so their errors are logged.
        RequestTask.setErrorListener(new RequestErrorLogger());

        AppConfig.onAppStart();
        ReportSender.reportOnCreate();
        ReportSender.reportOnStart();

        Application application = act.getApplication();
        // Registered once per Application; a null application skips registration.
        if (application != null && application != registeredApplication) {
            application.registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());
            registeredApplication = application;
        }
        // Uses the same lock as getScheduler. The old ticker is stopped and cleared, the counters
        // are zeroed, and then a fresh ticker starts, so each init counts from 0.
        // loginTimerStarted is left as it is, so game time keeps counting if a role had logged in.
        synchronized (this) {
            if (scheduler != null) {
                scheduler.shutdownNow();
            }
            scheduler = null;
        }
        appOnlineTime = 0;
        gameOnlineTime = 0;
        getScheduler();

        // Asynchronous: ServerConfig is filled only when this answers. On error the failure is
        // only logged and ServerConfig keeps whatever it held.
        UserApi.getGameConfig(new OrderCallback() {
            @Override
            public void onResponse(JSONObject response) {
                ServerConfig.saveConfig(response);
            }

            @Override
            public void onError(int code, int msgResId) {
                SdkLog.logError("MGetConfigData failed: " + code);
            }
        }, new ApiErrorHandler());

        // These need the activity and context set above.
        FacebookLoginHelper.getInstance().init(act);
        GooglePayHelper.getInstance().setup(act);
        MyCardManager.getInstance().resendPendingPayments(context);
        return true;
    }

    // ---- permissions ----

    public void requestPermission(String permission, IQ1PermissionCallback callback) {
        // Uses the activity from init, as the other permission methods do.
        PermissionHelper.getInstance().requestPermission(activity, permission, callback);
    }

    /** Asks again until granted; once always denied, offers the app settings. */
    public void requestPermissionUntilGranted(String permission) {
        PermissionHelper.getInstance().requestPermissionUntilGranted(activity, permission);
    }

    public boolean hasPermission(String permission) {
        return PermissionHelper.getInstance().hasPermission(activity, permission);
    }

    /** Asks at once for the permissions the SDK uses (phone state, storage, location) that are not granted yet. */
    public void initPermissions() {
        PermissionRequester.RuntimeRequest request = PermissionRequester.with(activity).runtime();
        for (String permission : new String[]{SdkUtils.Permission.READ_PHONE_STATE,
                SdkUtils.Permission.WRITE_EXTERNAL_STORAGE, SdkUtils.Permission.ACCESS_COARSE_LOCATION}) {
            // Only permissions not yet granted are added, so granted ones are not asked for again.
            if (!hasPermission(permission)) {
                request.permission(permission);
            }
        }
        request.rationale(new PermissionRationale()).start();
    }

    // ---- login ----

    /** Shows the entry page: the quick-start one when Q1_LOGIN_TYPE is 1, else the agreement one. */
    public void login(IQ1SdkLoginCallback callback) {
        // Stored before the page opens, so whatever the page produces reaches this callback; any
        // login type other than 1 gets the agreement page.
        CallbackDispatcher.getInstance().setLoginCallback(callback);
        if (AppConfig.getLoginType() == 1) {
            DialogManager.showEntryPage();
        } else {
            DialogManager.showEntryAgreementPage();
        }
    }

    /** Binds the guest account to Facebook (1) or Google (2). */
    public void bindTouristAccount(int platform) {
        // Platforms other than 1 and 2 do nothing. Facebook is started with true here, and with
        // false in loginWithFacebook.
        if (platform == 1) {
            FacebookLoginHelper.getInstance().login(activity, true);
        } else if (platform == 2) {
            GoogleLoginHelper.getInstance().signIn(activity, new GoogleLoginHelper.SignInListener() {
                @Override
                public void onSuccess(final String idToken, String email, final String id) {
                    // The Google token and id are sent with platform code 2, the same as in
                    // loginWithGoogle.
                    UserApi.bindAccount(true, false, AppConfig.getGoogleClientId(), idToken, "2", id, new DefaultCallback() {
                        @Override
                        public void onResponse(JSONObject response) {
                            super.onResponse(response);
                            Toast.makeText(activity, ResourceIds.stringOf("q1_tourist_binded_success"), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(int code, int msgResId) {
                            // Code 6 is handled here instead of in DefaultCallback. With
                            // isForceGpfb, the hint dialog receives the token and id; otherwise a
                            // toast names Google. Both branches dismiss the loading dialog
                            // themselves, and every other code goes to DefaultCallback.
                            if (code == 6 && AppConfig.isForceGpfb()) {
                                DialogManager.dismissLoading();
                                DialogManager.showBindedHint(true, AppConfig.getGoogleClientId(), idToken, "2", id);
                            } else if (code == 6) {
                                DialogManager.dismissLoading();
                                Toast.makeText(activity, context.getString(ResourceIds.stringOf("q1_tourist_binded_toast"), "Google"), Toast.LENGTH_LONG).show();
                            } else {
                                super.onError(code, msgResId);
                            }
                        }
                    }, new ApiErrorHandler());
                }

                @Override
                public void onNoAccount() {
                    // Sign-in failures go to the login callback, which is the one most recently
                    // set by a login method.
                    CallbackDispatcher.getInstance().notifyLoginErrorRes(1, ResourceIds.stringOf("Q1_Resp_Login_N1"));
                }

                @Override
                public void onError(int code) {
                    CallbackDispatcher.getInstance().notifyLoginErrorRes(code, ResourceIds.stringOf("Q1_Resp_Login_N1"));
                }
            });
        }
    }

    /** Quick start: logs in to the device's guest account. */
    public void loginGuest(IQ1SdkLoginCallback callback) {
        CallbackDispatcher.getInstance().setLoginCallback(callback);
        // An empty account and password select the guest login.
        UserApi.login("", "", new PayDismissListener(), new ApiErrorHandler(), false);
    }

    public void loginWithGoogle(IQ1SdkLoginCallback callback) {
        CallbackDispatcher.getInstance().setLoginCallback(callback);
        GoogleLoginHelper.getInstance().signIn(activity, new GoogleLoginHelper.SignInListener() {
            @Override
            public void onSuccess(String idToken, String email, String id) {
                // Success and failure are handled by DefaultCallback and ApiErrorHandler, not
                // here.
                UserApi.loginThirdParty(false, AppConfig.getGoogleClientId(), idToken, "2", id, new DefaultCallback(), new ApiErrorHandler());
            }

            @Override
            public void onNoAccount() {
                CallbackDispatcher.getInstance().notifyLoginErrorRes(1, ResourceIds.stringOf("Q1_Resp_Login_N1"));
            }

            @Override
            public void onError(int code) {
                CallbackDispatcher.getInstance().notifyLoginErrorRes(code, ResourceIds.stringOf("Q1_Resp_Login_N1"));
            }
        });
    }

    public void loginWithFacebook(IQ1SdkLoginCallback callback) {
        CallbackDispatcher.getInstance().setLoginCallback(callback);
        // Unlike bindTouristAccount, this passes false.
        FacebookLoginHelper.getInstance().login(activity, false);
    }

    public void showUserCenter() {
        DialogManager.showAccountPage();
    }

    /** Logs out on the device: the session, the role and the third-party sign-ins are dropped. */
    public void logout() {
        // The session is blanked to empty and 0, and the login, guest and open info are cleared.
        // The stored role is dropped, and game time is stopped and zeroed, while appOnlineTime
        // keeps counting.
        LoginPrefs prefs = LoginPrefs.getInstance();
        prefs.saveSessionInfo("", 0);
        prefs.setLoggedIn(false);
        prefs.setGuest(false);
        prefs.saveOpenInfo("");
        RecordStore.clear();
        loginTimerStarted = false;
        gameOnlineTime = 0;
        FacebookLoginHelper.getInstance().logout();
        GoogleLoginHelper.getInstance().signOut();
        DialogManager.dismissAllPages();
    }

    // ---- pay ----

    /** Pays through MyCard when Q1_PAY_TYPE is 2, else through Google Play. */
    public void pay(int serverId, String user, String money, String item, String orderNo,
                    String orderSign, String currency, IQ1SdkPayCallback callback) {
        // The callback is stored before either route starts; any pay type other than 2 uses Google
        // Play.
        CallbackDispatcher.getInstance().setPayCallback(callback);
        if (AppConfig.getPayType() == 2) {
            // The server id is sent as text; for example, 12 becomes "12".
            MyCardManager.getInstance().requestMyCardOrder("" + serverId, user, money, item, orderNo, orderSign, currency);
        } else {
            startGooglePurchase(serverId, user, money, item, orderNo, orderSign, currency);
        }
    }

    public void payGoogle(int serverId, String user, int money, String item, String orderNo,
                          String orderSign, IQ1GooglePayCallback callback) {
        // Same as payGoogleWithExtra with an empty currency.
        payGoogleWithExtra(serverId, user, money, item, orderNo, orderSign, "", callback);
    }

    public void payGoogleWithExtra(int serverId, String user, int money, String item, String orderNo,
                                   String orderSign, String currency, IQ1GooglePayCallback callback) {
        // Stored apart from the pay callback, so the two pay entry points keep separate callbacks;
        // money is sent as text, so 600 becomes "600".
        CallbackDispatcher.getInstance().setGooglePayCallback(callback);
        startGooglePurchase(serverId, user, "" + money, item, orderNo, orderSign, currency);
    }

    /** A guest must bind an account first when the server asks for it (GJ_TryUserBindBeforePay). */
    private void startGooglePurchase(int serverId, String user, String money, String item,
                                     String orderNo, String orderSign, String currency) {
        // Both conditions are needed: a guest with the server flag at 1 gets the hint dialog,
        // which receives the whole order. Everyone else goes straight to the purchase.
        if (LoginPrefs.getInstance().isGuest() && ServerConfig.getBindBeforePay() == 1) {
            DialogManager.showVisitorPayHint("" + serverId, user, money, item, orderNo, orderSign, currency);
        } else {
            GooglePayHelper.getInstance().startPurchase(activity, "" + serverId, user, money, item, orderNo, orderSign, currency);
        }
    }

    // ---- reports ----

    public void recordLoginInfo(int serverId, String user, int roleId, String roleName, int roleLevel, String action) {
        // Starts game time like recordRoleLogin, but saves no role to RecordStore.
        loginTimerStarted = true;
        ReportSender.reportLoginInfo(serverId, user, roleId, roleName, roleLevel, action);
    }

    public void recordLevelUp(int serverId, int roleId, String roleName, int roleLevel, String user) {
        ReportSender.reportLevelUp(serverId, roleId, roleName, roleLevel, user);
    }

    public void recordRoleCreate(int serverId, int roleId, String roleName, int roleLevel, String user) {
        ReportSender.reportCreate(serverId, roleId, roleName, roleLevel, user);
    }

    /** The role is kept for the pay reports and orders, and game time starts. */
    public void recordRoleLogin(int serverId, int roleId, String roleName, int roleLevel, String user) {
        RecordStore.saveRecord(roleId, roleName, roleLevel);
        loginTimerStarted = true;
        ReportSender.reportLogin(serverId, roleId, roleName, roleLevel, user);
    }

    /** The role is kept for the pay reports and orders. */
    public void recordUserEvent(int serverId, int roleId, String roleName, int roleLevel, String user, String action, String msg) {
        RecordStore.saveRecord(roleId, roleName, roleLevel);
        ReportSender.reportAction(serverId, roleId, roleName, roleLevel, user, action, msg);
    }

    public void recordStartEvent(String action, String msg) {
        ReportSender.reportEvent(action, msg);
    }

    public void recordPay(int serverId, String user, int money, String orderItem, String orderNo, String orderSign) {
        // money is sent as text, so 600 becomes "600"; recordPayFull passes a string amount
        // through unchanged.
        ReportSender.reportPayment(serverId, user, "" + money, orderItem, orderNo, orderSign);
    }

    public void recordPayExtra(int serverId, String user, int money, String orderItem, String orderNo,
                               String orderSign, String currencyType) {
        ReportSender.reportPaymentWithCurrency(serverId, user, "" + money, orderItem, orderNo, orderSign, currencyType);
    }

    public void recordPayFull(int serverId, String user, String money, String orderItem, String orderNo,
                              String orderSign, String currencyType) {
        ReportSender.reportPaymentWithCurrency(serverId, user, money, orderItem, orderNo, orderSign, currencyType);
    }

    // ---- pages ----

    /** Opens the page in the web dialog. */
    public void openUrl(String url) {
        DialogManager.showWebUrl(url);
    }

    /** Shows the real-name page; closable lets the player close it. */
    public void showIdAuth(boolean closable) {
        DialogManager.showIdAuth(closable);
    }

    /** Whether the real-name record is done (login mode 1). */
    public boolean isIdAuthDone() {
        // Any login mode other than 1 counts as not done.
        return LoginPrefs.getInstance().getLoginMode() == 1;
    }

    /** Closes the SDK's windows when the game's activity goes. */
    public void dismissWindows() {
        DialogManager.dismissAllPages();
        DialogManager.dismissLoading();
    }

    // ---- Facebook share and invite ----

    public void shareUrl(String url, IQ1SdkShareCallback callback) {
        // Set before the share starts, so its outcome finds this callback.
        CallbackDispatcher.getInstance().setShareCallback(callback);
        FacebookLoginHelper.getInstance().shareUrl(url);
    }

    public void sharePhotoPath(String imagePath, IQ1SdkShareCallback callback) {
        CallbackDispatcher.getInstance().setShareCallback(callback);
        FacebookLoginHelper.getInstance().sharePhotoPath(imagePath);
    }

    public void shareBitmap(Bitmap bitmap, IQ1SdkShareCallback callback) {
        CallbackDispatcher.getInstance().setShareCallback(callback);
        FacebookLoginHelper.getInstance().shareBitmap(bitmap);
    }

    /** Shares the encoded image (PNG, JPEG...). */
    public void shareBytes(byte[] bytes, IQ1SdkShareCallback callback) {
        // Decoded on the caller's thread. Null bytes, or data BitmapFactory cannot decode, fail
        // with 3003 not an image. The failure is sent after the callback is set, so it reaches
        // that callback.
        Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            CallbackDispatcher.getInstance().setShareCallback(callback);
            CallbackDispatcher.getInstance().notifyShareFailure(3003, "not an image");
            return;
        }
        shareBitmap(bitmap, callback);
    }

    public void inviteFriends(String message) {
        FacebookLoginHelper.getInstance().inviteFriends(message);
    }

    public String getDeviceUuid() {
        return SdkUtils.getDeviceInfo();
    }

    /** Hands an activity result to Google sign-in, billing, MyCard or Facebook. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Order matters: the sign-in code is routed first, and then billing may claim any other
        // code. MyCardManager and Facebook see only results that billing declined, and Facebook is
        // skipped when it has no CallbackManager.
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            GoogleLoginHelper.getInstance().onSignInActivityResult(resultCode, data);
        } else if (GooglePayHelper.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            SdkLog.logInfo("onActivityResult handled by billing");
        } else if (requestCode == REQUEST_MYCARD) {
            MyCardManager.getInstance().onMyCardActivityResult(requestCode, resultCode, data);
        } else {
            CallbackManager callbackManager = FacebookLoginHelper.getInstance().getCallbackManager();
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
