/*
 * Sends the SDK's account, identity and payment requests and routes their replies to callbacks.
 * Each public method shows a toast and stops when the network is down. Otherwise it chains
 * RequestTask steps: a signed parameter map is built on the background executor and passed to
 * RequestFactory, and the returned JSONObject is handled on the main executor. Most methods hand
 * that reply to CallbackTasks.runParsedCallback with the same type number they gave
 * RequestFactory. Password login, third-party login and account binding parse the reply here
 * instead, store the session through LoginPrefs and notify CallbackDispatcher. Signatures are MD5
 * over fixed-order concatenations that end with the app key or pay key.
 */
package com.q1.sdk.internal.report;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.q1.sdk.callback.Q1SDKListener;
import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.CallbackDispatcher;
import com.q1.sdk.internal.EncodingUtil;
import com.q1.sdk.internal.FacebookLoginHelper;
import com.q1.sdk.internal.GoogleLoginHelper;
import com.q1.sdk.internal.LoginPrefs;
import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.ServerConfig;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.internal.SdkUtils;
import com.q1.sdk.internal.task.ApiErrorHandler;
import com.q1.sdk.internal.task.RequestTask;
import com.q1.sdk.internal.task.TaskContinuation;
import com.q1.sdk.ui.DialogManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class UserApi {
    /**
     * Shared by every response handler in this class. It decides which codes count as success, and
     * it maps a (type, code) pair to the message id that callbacks receive as the second argument
     * of onError.
     */
    private static ResponseMessageResolver helper = ResponseMessageResolver.getInstance();

    /**
     * Unlike the other entry points, the reply is handled by handleLoginResponse directly on the
     * main executor rather than through CallbackTasks. rememberPassword is used only on success,
     * where it goes to LoginPrefs.saveLogin. When offline the method returns before any task is
     * created, so neither callback is invoked.
     */
    public static void login(final String account, final String password, final OrderCallback callback, ApiErrorHandler errorCallback, boolean rememberPassword) {
        // Logged before the connectivity check, so a start time in epoch milliseconds is recorded
        // even when the request is dropped for lack of network.
        SdkLog.logFlow("loginRequestTime", String.valueOf(System.currentTimeMillis()));
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
            return;
        }

        // Build the request in the background, then handle the response on the main thread.
        CallbackTasks.showLoading(errorCallback)
                .then(new TaskContinuation<Void, JSONObject>() {
                    @Override
                    public JSONObject compute(RequestTask<Void> task) {
                        // Runs on the background executor. The JSONObject returned through
                        // buildLoginJson is what the next step reads as the server reply.
                        return buildLoginJson(account, password);
                    }
                }, RequestTask.backgroundExecutor)
                .then(new TaskContinuation<JSONObject, Void>() {
                    @Override
                    public Void compute(RequestTask<JSONObject> task) {
                        // The reply is handled before the loading dialog is dismissed. The chain
                        // is given the main executor and, when errorCallback is non-null, its
                        // token; without an errorCallback a null token is passed.
                        handleLoginResponse(task.getResult(), account, password, callback, rememberPassword);
                        DialogManager.dismissLoading();
                        return null;
                    }
                }, RequestTask.mainExecutor, errorCallback == null ? null : errorCallback.getToken());
    }

    /**
     * The signature has two shapes. With a non-empty account it is md5(gameId + deviceInfo +
     * account + encodedPassword + timestamp + appKey), so parts "G", "D", "a", "p", "t", "k" hash
     * the string "GDaptk". With an empty or null account, username and Password are sent as empty
     * strings and the hashed string shrinks to "GDtk".
     */
    private static JSONObject buildLoginJson(String account, String password) {
        HashMap<String, Object> params = new HashMap();
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        // PID is converted to a string here, while the other builders put the raw getPid() value
        // into the map.
        String pid = String.valueOf(AppConfig.getPid());
        String radId = AppConfig.getRadid();
        String rsId = AppConfig.getRsid();
        String deviceInfo = SdkUtils.getDeviceInfo();
        // Read once, so the "time" field and the signature use the same string. A second read
        // could give a different value than the one that was signed.
        String timestamp = SdkUtils.getTimestamp();

        params.put("GameID", gameId);
        params.put("PID", pid);
        params.put("Radid", radId);
        params.put("Rsid", rsId);
        params.put("UUID", deviceInfo);
        params.put("time", timestamp);

        String sign;
        // TextUtils.isEmpty treats null and "" alike, so both take the branch that sends blank
        // credentials.
        if (!TextUtils.isEmpty(account)) {
            params.put("username", account);
            // This uses the String overload of EncodingUtil.encode, while register and the
            // password-change builders encode password.getBytes(). The encoded form, not the raw
            // password, goes into both the map and the hash.
            String encodedPassword = EncodingUtil.encode(password);
            params.put("Password", encodedPassword);
            sign = SdkUtils.md5(gameId + deviceInfo + account + encodedPassword + timestamp + appKey);
        } else {
            params.put("username", "");
            params.put("Password", "");
            sign = SdkUtils.md5(gameId + deviceInfo + timestamp + appKey);
        }
        // Password login always sends "0" here, whatever the caller wants. Register and bindPhone
        // send the caller's bindFlag under the same key instead.
        params.put("Userbind", "0");
        params.put("sign", sign);
        // The same type 2 is used by handleLoginResponse for message lookup, so the two numbers
        // have to change together.
        return RequestFactory.create(2, params);
    }

    /**
     * Nothing happens when callback is null: no state is saved and CallbackDispatcher is not told.
     * A failure code goes to both the callback and the dispatcher. On a success code, login state
     * is stored before the session is checked, so a reply with an empty session still overwrites
     * the stored account and login mode before it is reported as error -1.
     */
    private static void handleLoginResponse(JSONObject json, String account, String password, OrderCallback callback, boolean rememberPassword) {
        if (callback != null) {
            int code = ResponseParser.getCode(json);
            // The message id is looked up up front for the failure branch. It is looked up again
            // with code -1 if the session turns out empty.
            int msgId = helper.getResponseMessage(2, code);
            if (!helper.isSuccessCode(code)) {
                callback.onError(code, msgId);
                CallbackDispatcher.getInstance().notifyLoginErrorRes(code, msgId);
            } else {
                int pid = ResponseParser.getPid(json);
                int userId = ResponseParser.getUserId(json);
                String session = ResponseParser.getSession(json);
                boolean isFirstLogin = ResponseParser.isFirstLogin(json);
                int loginMode = ResponseParser.getLoginMode(json);
                boolean isAutoLogin = ResponseParser.isAutoLogin(json);
                boolean isGuest = ResponseParser.isGuest(json);
                // Account and password are stored exactly as the caller passed them, not in their
                // encoded form.
                saveLoginState(account, password, session, userId, rememberPassword, loginMode, isAutoLogin, isGuest);
                // Clears any open info left by an earlier third-party login, since a password
                // login has none to store.
                LoginPrefs.getInstance().saveOpenInfo("");
                // A success code with an empty or null session becomes error -1, with the message
                // for (2, -1). The method then returns, so onResponse and the visitor hint are
                // skipped.
                if (TextUtils.isEmpty(session)) {
                    msgId = helper.getResponseMessage(2, -1);
                    callback.onError(-1, msgId);
                    CallbackDispatcher.getInstance().notifyLoginErrorRes(-1, msgId);
                    return;
                } else {
                    // The user info carries only session, userId and pid. Third-party login also
                    // sets open info and a login type on it.
                    CallbackDispatcher.getInstance().notifyLoginSuccess(Q1UserInfo.create(session, userId, pid));
                }

                // Reached only with a non-empty session, after the dispatcher has already been
                // told of success.
                callback.onResponse(json);
                // On a first login, show the visitor hint when the server enables it.
                if (isFirstLogin && ServerConfig.getBindTip() != 0) {
                    // The hint is posted to the main executor as its own task. A login type of 1
                    // picks showVisitorLoginHint, and any other value picks showVisitorLoginHint2.
                    RequestTask.execute(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            if (AppConfig.getLoginType() == 1) {
                                DialogManager.showVisitorLoginHint();
                            } else {
                                DialogManager.showVisitorLoginHint2();
                            }

                            return true;
                        }
                    }, RequestTask.mainExecutor);
                }

            }
        }

    }

    /**
     * Account and password are always saved, and the login-mode flags are always saved last. The
     * session and user id are saved only when the session is non-empty, so an empty one leaves any
     * previously stored session in place.
     */
    private static void saveLoginState(String account, String password, String sessionId, int userId, boolean rememberPassword, int loginMode, boolean isAutoLogin, boolean isGuest) {
        LoginPrefs.getInstance().saveLogin(account, password, rememberPassword);
        if (!TextUtils.isEmpty(sessionId)) {
            LoginPrefs.getInstance().saveSessionInfo(sessionId, userId);
        }

        LoginPrefs.getInstance().saveLoginState(loginMode, isAutoLogin, isGuest);
    }

    /**
     * The session string is sent under the "username" key. The reply goes to runParsedCallback
     * with type 16 together with the errorCallback. No dismissLoading call appears in this chain.
     */
    public static void getUserInfo(final String session, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) {
                            return buildUserInfoJson(session);
                        }
                    }, RequestTask.backgroundExecutor)
                    .continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                        @Override
                        public RequestTask<Void> compute(RequestTask<JSONObject> task) {
                            return CallbackTasks.runParsedCallback(task.getResult(), 16, callback, errorCallback);
                        }
                    });
        }
    }

    private static JSONObject buildUserInfoJson(String session) {
        HashMap<String, Object> params = new HashMap();
        String deviceInfo = SdkUtils.getDeviceInfo();
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String timestamp = SdkUtils.getTimestamp();
        // The session fills the account slot of the usual layout. For example, "G" + "D" + "s" +
        // "t" + "k" hashes "GDsts"-style concatenations in that fixed order: gameId, device,
        // session, time, key.
        String sign = SdkUtils.md5(gameId + deviceInfo + session + timestamp + appKey);
        params.put("GameID", gameId);
        params.put("UUID", deviceInfo);
        params.put("time", timestamp);
        params.put("username", session);
        params.put("sign", sign);
        return RequestFactory.create(16, params);
    }

    /**
     * bindFlag is forwarded as the "Userbind" value. The reply is parsed with type 7, the same
     * number buildRegisterJson gives RequestFactory.
     */
    public static void register(String account, String password, int bindFlag, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) throws Exception {
                            return buildRegisterJson(account, password, bindFlag);
                        }
                    }, RequestTask.backgroundExecutor)
                    .continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                        @Override
                        public RequestTask<Void> compute(RequestTask<JSONObject> task) throws Exception {
                            return CallbackTasks.runParsedCallback(task.getResult(), 7, callback, errorCallback);
                        }
                    });
        }
    }

    /**
     * Every argument is used directly. A null password throws NullPointerException at getBytes on
     * the background executor, before any request is built.
     */
    private static JSONObject buildRegisterJson(String account, String password, int bindFlag) {
        HashMap<String, Object> params = new HashMap();
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String deviceInfo = SdkUtils.getDeviceInfo();
        String timestamp = SdkUtils.getTimestamp();
        // The password is encoded from its bytes in the platform default charset, and that encoded
        // string is both sent and signed.
        String encodedPassword = EncodingUtil.encode(password.getBytes());
        params.put("GameID", gameId);
        params.put("UUID", deviceInfo);
        params.put("time", timestamp);
        params.put("username", account);
        params.put("Password", encodedPassword);
        // Concatenating with "" turns bindFlag into its decimal text, so 1 becomes "1".
        params.put("Userbind", "" + bindFlag);
        // The referral, Puid, Radid, Rsid and PID fields are sent but not signed. Only gameId,
        // deviceInfo, account, the encoded password, timestamp and appKey enter the hash below.
        params.put("recommendUserId", AppConfig.getRecommendUserId());
        params.put("Puid", AppConfig.getPuid());
        params.put("Radid", AppConfig.getRadid());
        params.put("Rsid", AppConfig.getRsid());
        params.put("PID", AppConfig.getPid());
        String sign = SdkUtils.md5(gameId + deviceInfo + account + encodedPassword + timestamp + appKey);
        params.put("sign", sign);
        return RequestFactory.create(7, params);
    }

    /**
     * Sends only the phone number and identity fields. The reply is parsed as type 3.
     */
    public static void requestSmsCode(String phoneNumber, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) throws Exception {
                            return buildSmsJson(phoneNumber);
                        }
                    }, RequestTask.backgroundExecutor)
                    .continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                        @Override
                        public RequestTask<Void> compute(RequestTask<JSONObject> task) throws Exception {
                            return CallbackTasks.runParsedCallback(task.getResult(), 3, callback, errorCallback);
                        }
                    });
        }
    }

    private static JSONObject buildSmsJson(String phoneNumber) {
        HashMap<String, Object> params = new HashMap();
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String deviceInfo = SdkUtils.getDeviceInfo();
        String timestamp = SdkUtils.getTimestamp();
        params.put("GameID", gameId);
        params.put("UUID", deviceInfo);
        params.put("time", timestamp);
        params.put("phoneNumber", phoneNumber);
        // The phone number sits where other requests put the account, for example "G" + "D" +
        // "138" + "t" + "k".
        String sign = SdkUtils.md5(gameId + deviceInfo + phoneNumber + timestamp + appKey);
        params.put("sign", sign);
        return RequestFactory.create(3, params);
    }

    /**
     * Combines the phone number, the SMS code and the caller's bindFlag. The reply is handled by
     * runParsedCallback as type 4.
     */
    public static void bindPhone(String phoneNumber, String smsCode, int bindFlag, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) {
                            return buildBindPhoneJson(phoneNumber, smsCode, bindFlag);
                        }
                    }, RequestTask.backgroundExecutor)
                    .continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                        @Override
                        public RequestTask<Void> compute(RequestTask<JSONObject> task) throws Exception {
                            return CallbackTasks.runParsedCallback(task.getResult(), 4, callback, errorCallback);
                        }
                    });
        }
    }

    private static JSONObject buildBindPhoneJson(String phoneNumber, String smsCode, int bindFlag) {
        HashMap<String, Object> params = new HashMap();
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String deviceInfo = SdkUtils.getDeviceInfo();
        String timestamp = SdkUtils.getTimestamp();
        params.put("GameID", gameId);
        params.put("UUID", deviceInfo);
        params.put("time", timestamp);
        params.put("phoneNumber", phoneNumber);
        params.put("verifyCode", smsCode);
        // bindFlag is stored as an Integer here, while register and registerByPhone send their
        // bind flag as a string.
        params.put("Userbind", bindFlag);
        params.put("PID", AppConfig.getPid());
        params.put("recommendUserId", AppConfig.getRecommendUserId());
        params.put("Puid", AppConfig.getPuid());
        params.put("Radid", AppConfig.getRadid());
        params.put("Rsid", AppConfig.getRsid());
        // Only the phone number and code are signed. bindFlag, PID and the referral fields travel
        // unsigned.
        String sign = SdkUtils.md5(gameId + deviceInfo + phoneNumber + smsCode + timestamp + appKey);
        params.put("sign", sign);
        return RequestFactory.create(4, params);
    }

    /**
     * Only the account is variable. The request always asks for SetType "0" and is parsed as type
     * 5.
     */
    public static void setSecurityType(String account, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) throws Exception {
                            return UserApi.buildSecurityTypeJson(account);
                        }
                    }, RequestTask.backgroundExecutor)
                    .continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                        @Override
                        public RequestTask<Void> compute(RequestTask<JSONObject> task) throws Exception {
                            return CallbackTasks.runParsedCallback(task.getResult(), 5, callback, errorCallback);
                        }
                    });
        }
    }

    private static JSONObject buildSecurityTypeJson(String account) {
        HashMap<String, Object> params = new HashMap();
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String deviceInfo = SdkUtils.getDeviceInfo();
        String timestamp = SdkUtils.getTimestamp();
        params.put("GameID", gameId);
        params.put("UUID", deviceInfo);
        params.put("time", timestamp);
        params.put("username", account);
        params.put("SetType", "0");
        // The literal "0" in the hash mirrors the SetType value. If one changes without the other,
        // the request is signed over a different value than it sends. Example: "G" + "D" + "a" +
        // "0" + "t" + "k".
        String sign = SdkUtils.md5(gameId + deviceInfo + account + "0" + timestamp + appKey);
        params.put("sign", sign);
        return RequestFactory.create(5, params);
    }

    /**
     * Checks an account against an SMS code. The reply is parsed as type 17.
     */
    public static void verifyAccount(String account, String smsCode, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) {
                            return buildVerifyAccountJson(account, smsCode);
                        }
                    }, RequestTask.backgroundExecutor)
                    .continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                        @Override
                        public RequestTask<Void> compute(RequestTask<JSONObject> task) {
                            return CallbackTasks.runParsedCallback(task.getResult(), 17, callback, errorCallback);
                        }
                    });
        }
    }

    private static JSONObject buildVerifyAccountJson(String account, String smsCode) {
        HashMap<String, Object> params = new HashMap();
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String deviceInfo = SdkUtils.getDeviceInfo();
        String timestamp = SdkUtils.getTimestamp();
        params.put("GameID", gameId);
        params.put("UUID", deviceInfo);
        params.put("username", account);
        params.put("time", timestamp);
        params.put("verifyCode", smsCode);
        // The order is gameId, device, account, code, time, key. The server-side check depends on
        // this exact sequence.
        String sign = SdkUtils.md5(gameId + deviceInfo + account + smsCode + timestamp + appKey);
        params.put("sign", sign);
        return RequestFactory.create(17, params);
    }

    /**
     * The new password is encoded from its bytes and sent as "newpassword". The signature covers
     * the account and SMS code but not the new password.
     */
    public static void resetPassword(String account, String smsCode, String newPassword, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) throws Exception {
                            return buildResetPasswordJson(account, smsCode, newPassword);
                        }
                    }, RequestTask.backgroundExecutor)
                    .continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                        @Override
                        public RequestTask<Void> compute(RequestTask<JSONObject> task) throws Exception {
                            return CallbackTasks.runParsedCallback(task.getResult(), 18, callback, errorCallback);
                        }
                    });
        }
    }

    private static JSONObject buildResetPasswordJson(String account, String smsCode, String newPassword) {
        HashMap<String, Object> params = new HashMap();
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String deviceInfo = SdkUtils.getDeviceInfo();
        String timestamp = SdkUtils.getTimestamp();
        String encodedNewPassword = EncodingUtil.encode(newPassword.getBytes());
        params.put("GameID", gameId);
        params.put("UUID", deviceInfo);
        params.put("username", account);
        params.put("time", timestamp);
        params.put("verifyCode", smsCode);
        params.put("newpassword", encodedNewPassword);
        // The same layout as buildVerifyAccountJson. Only the request type 18 and the extra
        // newpassword field distinguish the two.
        String sign = SdkUtils.md5(gameId + deviceInfo + account + smsCode + timestamp + appKey);
        params.put("sign", sign);
        return RequestFactory.create(18, params);
    }

    /**
     * Sends only device and game identity. No LoginPrefs state is cleared in this method.
     */
    public static void logout(final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) {
                            return buildLogoutJson();
                        }
                    }, RequestTask.backgroundExecutor)
                    .continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                        @Override
                        public RequestTask<Void> compute(RequestTask<JSONObject> task) {
                            return CallbackTasks.runParsedCallback(task.getResult(), 8, callback, errorCallback);
                        }
                    });
        }
    }

    private static JSONObject buildLogoutJson() {
        HashMap<String, Object> params = new HashMap();
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String deviceInfo = SdkUtils.getDeviceInfo();
        String timestamp = SdkUtils.getTimestamp();
        params.put("GameID", gameId);
        params.put("UUID", deviceInfo);
        params.put("time", timestamp);
        // The shortest signature layout: gameId, deviceInfo, timestamp, appKey. For example "G" +
        // "D" + "t" + "k".
        String sign = SdkUtils.md5(gameId + deviceInfo + timestamp + appKey);
        params.put("sign", sign);
        return RequestFactory.create(8, params);
    }

    /**
     * Registers by phone with an SMS code and a password. The reply is parsed as type 12.
     */
    public static void registerByPhone(String account, String smsCode, String password, int bindFlag, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) {
                            return buildPhoneRegisterJson(account, smsCode, password, bindFlag);
                        }
                    }, RequestTask.backgroundExecutor)
                    .continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                        @Override
                        public RequestTask<Void> compute(RequestTask<JSONObject> task) {
                            return CallbackTasks.runParsedCallback(task.getResult(), 12, callback, errorCallback);
                        }
                    });
        }
    }

    /**
     * Suppresses the lint warning for the toLowerCase() call without a Locale, which is applied to
     * the signature below.
     */
    @SuppressLint({"DefaultLocale"})
    private static JSONObject buildPhoneRegisterJson(String account, String smsCode, String password, int bindFlag) {
        HashMap<String, Object> params = new HashMap();
        String encodedPassword = EncodingUtil.encode(password.getBytes());
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String deviceInfo = SdkUtils.getDeviceInfo();
        String timestamp = SdkUtils.getTimestamp();
        params.put("GameID", gameId);
        params.put("UUID", deviceInfo);
        // These keys are capitalised differently from the other builders ("PhoneNumber",
        // "VerifyCode", "password", "UserBind"). They are sent exactly as written.
        params.put("PhoneNumber", account);
        params.put("VerifyCode", smsCode);
        params.put("password", encodedPassword);
        params.put("UserBind", String.valueOf(bindFlag));
        params.put("PID", AppConfig.getPid());
        params.put("recommendUserId", AppConfig.getRecommendUserId());
        params.put("Puid", AppConfig.getPuid());
        params.put("Radid", AppConfig.getRadid());
        params.put("Rsid", AppConfig.getRsid());
        params.put("time", timestamp);
        // The MD5 result is lowercased before sending, and the hash covers phone, code and encoded
        // password in that order.
        String sign = SdkUtils.md5(gameId + deviceInfo + account + smsCode + encodedPassword + timestamp + appKey).toLowerCase();
        params.put("sign", sign);
        return RequestFactory.create(12, params);
    }

    /**
     * Submits a real name and an ID card number for the stored user. The reply is parsed as type
     * 13.
     */
    public static void verifyRealName(String realName, String idCardInput, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) throws Exception {
                            return buildRealNameJson(realName, idCardInput);
                        }
                    }, RequestTask.backgroundExecutor)
                    .continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                        @Override
                        public RequestTask<Void> compute(RequestTask<JSONObject> task) throws Exception {
                            return CallbackTasks.runParsedCallback(task.getResult(), 13, callback, errorCallback);
                        }
                    });
        }
    }

    @SuppressLint({"DefaultLocale"})
    private static JSONObject buildRealNameJson(String realName, String idCardInput) {
        HashMap<String, Object> params = new HashMap();
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String deviceInfo = SdkUtils.getDeviceInfo();
        String timestamp = SdkUtils.getTimestamp();
        // The user id is read from LoginPrefs rather than passed in, so it reflects whatever login
        // state was last saved.
        String userId = LoginPrefs.getInstance().getUserId();
        params.put("GameID", gameId);
        params.put("UUID", deviceInfo);
        params.put("UserID", userId);

        try {
            // The name is URL-encoded as UTF-8 before it goes into the map. If encoding throws,
            // trueName is left out and the request is still built.
            String encodedName = URLEncoder.encode(realName, "UTF-8");
            params.put("trueName", encodedName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        params.put("IDCardNo", idCardInput);
        params.put("time", timestamp);
        // The name is not part of the signature. Only the user id and ID card number are signed,
        // and the hash is lowercased like the phone-register one.
        String sign = SdkUtils.md5(gameId + deviceInfo + userId + idCardInput + timestamp + appKey).toLowerCase();
        params.put("sign", sign);
        return RequestFactory.create(13, params);
    }

    /**
     * No loading dialog is shown, and RequestTask.execute is called without naming an executor.
     * errorCallback reaches only runParsedCallback, which parses the reply as type 15.
     */
    public static void getGameConfig(final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            RequestTask.execute(new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws Exception {
                    return UserApi.buildGameConfigJson();
                }
            }).continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                @Override
                public RequestTask<Void> compute(RequestTask<JSONObject> task) throws Exception {
                    return CallbackTasks.runParsedCallback(task.getResult(), 15, callback, errorCallback);
                }
            });
        }

    }

    private static JSONObject buildGameConfigJson() {
        HashMap<String, Object> params = new HashMap();
        String timestamp = SdkUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("PID", AppConfig.getPid());
        // Sends the device locale so the reply can be chosen per language.
        params.put("Language", SdkUtils.getLocale());
        params.put("UUID", SdkUtils.getDeviceInfo());
        params.put("time", timestamp);
        // Sends 1 when a Radid is configured and 0 when it is null or empty.
        params.put("IsAD", TextUtils.isEmpty(AppConfig.getRadid()) ? 0 : 1);
        // getDeviceInfo and getAppId are read again here rather than reusing the values already
        // placed in the map. Both reads must return the same strings for the signature to match
        // what is sent.
        String sign = SdkUtils.md5(AppConfig.getAppId() + SdkUtils.getDeviceInfo() + timestamp + AppConfig.getAppKey());
        params.put("sign", sign);
        return RequestFactory.create(15, params);
    }

    /**
     * Sends a code to a phone number for the stored user. The reply is parsed as type 19.
     */
    public static void sendVerifyCode(String account, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) throws Exception {
                            return buildVerifyCodeJson(account);
                        }
                    }, RequestTask.backgroundExecutor)
                    .continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                        @Override
                        public RequestTask<Void> compute(RequestTask<JSONObject> task) throws Exception {
                            return CallbackTasks.runParsedCallback(task.getResult(), 19, callback, errorCallback);
                        }
                    });
        }
    }

    private static JSONObject buildVerifyCodeJson(String account) {
        HashMap<String, Object> params = new HashMap();
        String timestamp = SdkUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("UUID", SdkUtils.getDeviceInfo());
        // The user id comes from LoginPrefs and is both sent and signed, between the device id and
        // the phone number.
        String userId = LoginPrefs.getInstance().getUserId();
        params.put("UserID", userId);
        params.put("phoneNumber", account);
        params.put("time", timestamp);
        // Example layout: "G" + "D" + "42" + "138" + "t" + "k", with the user id before the phone
        // number.
        String sign = SdkUtils.md5(AppConfig.getAppId() + SdkUtils.getDeviceInfo() + userId + account + timestamp + AppConfig.getAppKey());
        params.put("sign", sign);
        return RequestFactory.create(19, params);
    }

    /**
     * Checks the phone code together with an ID card number. The reply is parsed as type 20.
     */
    public static void verifyIdentity(String account, String verifyCode, String idCardInput, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) throws Exception {
                            return buildIdentityJson(account, verifyCode, idCardInput);
                        }
                    }, RequestTask.backgroundExecutor)
                    .continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                        @Override
                        public RequestTask<Void> compute(RequestTask<JSONObject> task) throws Exception {
                            return CallbackTasks.runParsedCallback(task.getResult(), 20, callback, errorCallback);
                        }
                    });
        }
    }

    private static JSONObject buildIdentityJson(String account, String verifyCode, String idCardInput) {
        HashMap<String, Object> params = new HashMap();
        String timestamp = SdkUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("UUID", SdkUtils.getDeviceInfo());
        String userId = LoginPrefs.getInstance().getUserId();
        params.put("UserID", userId);
        params.put("phoneNumber", account);
        params.put("verifyCode", verifyCode);
        // The key is spelled "IDCardNO" here and in buildVerifyEmailJson, but "IDCardNo" in
        // buildRealNameJson.
        params.put("IDCardNO", idCardInput);
        params.put("time", timestamp);
        // The ID card number is sent but not signed. The hash covers user id, phone and code.
        String sign = SdkUtils.md5(AppConfig.getAppId() + SdkUtils.getDeviceInfo() + userId + account + verifyCode + timestamp + AppConfig.getAppKey());
        params.put("sign", sign);
        return RequestFactory.create(20, params);
    }

    /**
     * The title and body are always sent as empty strings. The reply is parsed as type 21.
     */
    public static void sendEmail(String account, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) throws Exception {
                            return buildEmailJson(account, "", "");
                        }
                    }, RequestTask.backgroundExecutor)
                    .continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                        @Override
                        public RequestTask<Void> compute(RequestTask<JSONObject> task) throws Exception {
                            return CallbackTasks.runParsedCallback(task.getResult(), 21, callback, errorCallback);
                        }
                    });
        }
    }

    private static JSONObject buildEmailJson(String account, String mailTitle, String mailContent) {
        HashMap<String, Object> params = new HashMap();
        String timestamp = SdkUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("UUID", SdkUtils.getDeviceInfo());
        String userId = LoginPrefs.getInstance().getUserId();
        params.put("UserID", userId);
        params.put("email", account);
        params.put("emailtitle", mailTitle);
        params.put("emailbody", mailContent);
        params.put("time", timestamp);
        // Title and body are not in the hash, so changing them does not affect the signature.
        String sign = SdkUtils.md5(AppConfig.getAppId() + SdkUtils.getDeviceInfo() + userId + account + timestamp + AppConfig.getAppKey());
        params.put("sign", sign);
        return RequestFactory.create(21, params);
    }

    /**
     * The same shape as verifyIdentity, but it uses an email address and parses the reply as type
     * 22.
     */
    public static void verifyEmail(String account, String verifyCode, String idCardInput, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) throws Exception {
                            return buildVerifyEmailJson(account, verifyCode, idCardInput);
                        }
                    }, RequestTask.backgroundExecutor)
                    .continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                        @Override
                        public RequestTask<Void> compute(RequestTask<JSONObject> task) throws Exception {
                            return CallbackTasks.runParsedCallback(task.getResult(), 22, callback, errorCallback);
                        }
                    });
        }
    }

    private static JSONObject buildVerifyEmailJson(String account, String verifyCode, String idCardInput) {
        HashMap<String, Object> params = new HashMap();
        String timestamp = SdkUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("UUID", SdkUtils.getDeviceInfo());
        String userId = LoginPrefs.getInstance().getUserId();
        params.put("UserID", userId);
        params.put("email", account);
        // The ID card number is sent but excluded from the signature below.
        params.put("IDCardNO", idCardInput);
        params.put("verifyCode", verifyCode);
        params.put("time", timestamp);
        String sign = SdkUtils.md5(AppConfig.getAppId() + SdkUtils.getDeviceInfo() + userId + account + verifyCode + timestamp + AppConfig.getAppKey());
        params.put("sign", sign);
        return RequestFactory.create(22, params);
    }

    /**
     * Both passwords are encoded before sending. The reply is parsed as type 23.
     */
    public static void changePassword(String account, String oldPassword, String newPassword, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) {
                            return buildChangePasswordJson(account, oldPassword, newPassword);
                        }
                    }, RequestTask.backgroundExecutor)
                    .continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                        @Override
                        public RequestTask<Void> compute(RequestTask<JSONObject> task) {
                            return CallbackTasks.runParsedCallback(task.getResult(), 23, callback, errorCallback);
                        }
                    });
        }

    }

    private static JSONObject buildChangePasswordJson(String account, String oldPassword, String newPassword) {
        HashMap<String, Object> params = new HashMap();
        String timestamp = SdkUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("UUID", SdkUtils.getDeviceInfo());
        params.put("username", account);
        // A null old or new password throws NullPointerException at getBytes on the background
        // executor.
        String encodedOldPassword = EncodingUtil.encode(oldPassword.getBytes());
        params.put("oldpassword", encodedOldPassword);
        String encodedNewPassword = EncodingUtil.encode(newPassword.getBytes());
        params.put("newpassword", encodedNewPassword);
        params.put("time", timestamp);
        // Both encoded passwords are signed, old before new. For example "G" + "D" + "a" + "o" +
        // "n" + "t" + "k".
        String sign = SdkUtils.md5(AppConfig.getAppId() + SdkUtils.getDeviceInfo() + account + encodedOldPassword + encodedNewPassword + timestamp + AppConfig.getAppKey());
        params.put("sign", sign);
        return RequestFactory.create(23, params);
    }

    /**
     * Like login, this parses the reply itself on the main executor. cancel only decides whether a
     * failure is also reported to CallbackDispatcher. isTourist adds IsReplace to the request.
     */
    public static void bindAccount(final boolean cancel, final boolean isTourist, final String appId, final String token, final String userType, final String openId, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) {
                            return buildBindAccountJson(appId, token, userType, openId, cancel, isTourist);
                        }
                    }, RequestTask.backgroundExecutor)
                    .then(new TaskContinuation<JSONObject, Void>() {
                        @Override
                        public Void compute(RequestTask<JSONObject> task) {
                            // The reply is handled before the loading dialog is dismissed, the
                            // same order as in login.
                            UserApi.handleBindResponse(task.getResult(), callback, cancel);
                            DialogManager.dismissLoading();
                            return null;
                        }
                    }, RequestTask.mainExecutor, errorCallback == null ? null : errorCallback.getToken());
        }
    }

    /**
     * Builds a request with the same fields and signature as buildThirdPartyJson. It differs only
     * in request type 28 and the optional IsReplace flag.
     */
    private static JSONObject buildBindAccountJson(String appId, String token, String userType, String openId, boolean cancel, boolean isTourist) {
        HashMap<String, Object> params = new HashMap();
        String timestamp = SdkUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("UUID", SdkUtils.getDeviceInfo());
        params.put("UserType", userType);
        // When isTourist is false the IsReplace key is absent, rather than present with the value
        // 0.
        if (isTourist) {
            params.put("IsReplace", 1);
        }

        params.put("APPID", appId);
        params.put("Token", token);
        params.put("OpenID", openId);
        params.put("Ext", "");
        params.put("Radid", AppConfig.getRadid());
        params.put("Rsid", AppConfig.getRsid());
        params.put("PID", AppConfig.getPid());
        params.put("time", timestamp);
        // The order is gameId, device, userType, appId, token, openId, time, appKey. Ext, Radid,
        // Rsid and PID are not signed.
        String sign = SdkUtils.md5(AppConfig.getAppId() + SdkUtils.getDeviceInfo() + userType + appId + token + openId + timestamp + AppConfig.getAppKey());
        params.put("sign", sign);
        return RequestFactory.create(28, params);
    }

    /**
     * Message ids are looked up with type 24, the same table third-party login uses, not with the
     * request type 28. Nothing is done when callback is null.
     */
    private static void handleBindResponse(JSONObject json, OrderCallback callback, boolean cancel) {
        if (callback != null) {
            int code = ResponseParser.getCode(json);
            int msgId = helper.getResponseMessage(24, code);
            if (!helper.isSuccessCode(code)) {
                callback.onError(code, msgId);
                // When cancel is true, a failure goes only to the callback and the global
                // login-error notification is skipped.
                if (!cancel) {
                    CallbackDispatcher.getInstance().notifyLoginErrorRes(code, msgId);
                }
            } else {
                callback.onResponse(json);
                // onBindSuccess fires only when an SDK listener is registered. It is called after
                // onResponse, with the open info parsed from the reply.
                Q1SDKListener listener = SdkInternal.getInstance().getSdkListener();
                if (listener != null) {
                    String openInfo = ResponseParser.getOpenInfo(json);
                    listener.onBindSuccess(openInfo);
                }
            }
        }

    }

    /**
     * Signs in with a token from an external provider. The reply is handled on the main executor
     * by handleThirdPartyResponse, which persists the session.
     */
    public static void loginThirdParty(final boolean isFacebook, final String appId, final String token, final String userType, final String openId, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) {
                            return buildThirdPartyJson(appId, token, userType, openId, isFacebook);
                        }
                    }, RequestTask.backgroundExecutor)
                    .then(new TaskContinuation<JSONObject, Void>() {
                        @Override
                        public Void compute(RequestTask<JSONObject> task) {
                            UserApi.handleThirdPartyResponse(task.getResult(), callback, isFacebook);
                            DialogManager.dismissLoading();
                            return null;
                        }
                    }, RequestTask.mainExecutor, errorCallback == null ? null : errorCallback.getToken());
        }
    }

    private static JSONObject buildThirdPartyJson(String appId, String token, String userType, String openId, boolean isFacebook) {
        HashMap<String, Object> params = new HashMap();
        String timestamp = SdkUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("UUID", SdkUtils.getDeviceInfo());
        params.put("UserType", userType);
        params.put("APPID", appId);
        params.put("Token", token);
        params.put("OpenID", openId);
        params.put("Ext", "");
        params.put("Radid", AppConfig.getRadid());
        params.put("Rsid", AppConfig.getRsid());
        params.put("PID", AppConfig.getPid());
        params.put("time", timestamp);
        String sign = SdkUtils.md5(AppConfig.getAppId() + SdkUtils.getDeviceInfo() + userType + appId + token + openId + timestamp + AppConfig.getAppKey());
        params.put("sign", sign);
        return RequestFactory.create(24, params);
    }

    /**
     * Failures are reported to both the callback and the dispatcher. On success, state is stored
     * before the session check, as in handleLoginResponse, and open info is kept as well.
     */
    private static void handleThirdPartyResponse(JSONObject json, OrderCallback callback, boolean isFacebook) {
        if (callback != null) {
            int code = ResponseParser.getCode(json);
            int msgId = helper.getResponseMessage(24, code);
            if (!helper.isSuccessCode(code)) {
                callback.onError(code, msgId);
                CallbackDispatcher.getInstance().notifyLoginErrorRes(code, msgId);
                // Sign out of both third-party providers on these error codes.
                if (code == 4 || code == 5) {
                    // Both providers are signed out regardless of which one isFacebook names.
                    FacebookLoginHelper.getInstance().logout();
                    GoogleLoginHelper.getInstance().signOut();
                }
            } else {
                int pid = ResponseParser.getPid(json);
                int userId = ResponseParser.getUserId(json);
                String session = ResponseParser.getSession(json);
                boolean isFirstLogin = ResponseParser.isFirstLogin(json);
                int loginMode = ResponseParser.getLoginMode(json);
                boolean isAutoLogin = ResponseParser.isAutoLogin(json);
                boolean isGuest = ResponseParser.isGuest(json);
                String openInfo = ResponseParser.getOpenInfo(json);
                // Account and password are stored as empty strings. isFirstLogin is passed in the
                // position saveLoginState forwards as rememberPassword.
                saveLoginState("", "", session, userId, isFirstLogin, loginMode, isAutoLogin, isGuest);
                // Unlike password login, the parsed open info is stored rather than cleared.
                LoginPrefs.getInstance().saveOpenInfo(openInfo);
                // A success code with an empty session becomes error -1, with the message for (24,
                // -1). The method returns without calling onResponse, after login state has
                // already been saved.
                if (TextUtils.isEmpty(session)) {
                    msgId = helper.getResponseMessage(24, -1);
                    callback.onError(-1, msgId);
                    CallbackDispatcher.getInstance().notifyLoginErrorRes(-1, msgId);
                    return;
                } else {
                    Q1UserInfo userInfo = Q1UserInfo.create(session, userId, pid);
                    userInfo.setOpenInfo(openInfo);
                    // Login type 1 is set on the user info passed to the dispatcher. Password
                    // login does not set a type.
                    userInfo.setLoginType(1);
                    SdkLog.logError("openinfo: " + json.optString("openinfo", ""));
                    CallbackDispatcher.getInstance().notifyLoginSuccess(userInfo);
                    // All SDK pages are dismissed after the dispatcher is notified and before
                    // callback.onResponse runs.
                    DialogManager.dismissAllPages();
                }

                SdkLog.logError("callback.onResponse(json): ");
                callback.onResponse(json);
            }
        }

    }

    /**
     * The reply goes through wrapResponseWithCode with payType 1 and type 7. Failures therefore
     * get messages from getResponseMessage(7, code), not from the request type 25.
     */
    public static void submitOrder(int payType, String currency, String serverId, String userId, String amount, String productName, String orderId, String orderSign, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            CallbackTasks.showLoading(errorCallback)
                    .then(new TaskContinuation<Void, JSONObject>() {
                        @Override
                        public JSONObject compute(RequestTask<Void> task) {
                            return buildOrderJson(payType, currency, serverId, userId, amount, productName, orderId, orderSign);
                        }
                    }, RequestTask.backgroundExecutor)
                    .continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                        @Override
                        public RequestTask<Void> compute(RequestTask<JSONObject> task) {
                            // errorCallback is passed on and its token is read without a null
                            // check, so callers of submitOrder must supply one.
                            return wrapResponseWithCode(1, task.getResult(), 7, callback, errorCallback);
                        }
                    });
        }
    }

    /**
     * The signature here covers only the user id and app key. Device, amount, order fields and
     * time are sent unsigned.
     */
    private static JSONObject buildOrderJson(int payType, String currency, String serverId, String userId, String amount, String productName, String orderId, String orderSign) {
        HashMap<String, Object> params = new HashMap();
        params.put("GameID", AppConfig.getAppId());
        params.put("PID", AppConfig.getPid());
        params.put("UserID", userId);
        params.put("PayNum", amount);
        // payType 2 selects "mycard", and every other value selects "googleplay".
        if (payType == 2) {
            params.put("bankcode", "mycard");
        } else {
            params.put("bankcode", "googleplay");
        }

        // CurrencyType is omitted entirely when currency is null or empty.
        if (!TextUtils.isEmpty(currency)) {
            params.put("CurrencyType", currency);
        }

        params.put("jsoncallback", "json");
        params.put("OrderItem", productName);
        params.put("OrderNO", orderId);
        params.put("OrderSign", orderSign);
        params.put("serverid", serverId);
        params.put("time", SdkUtils.getTimestamp());
        // For example, user id "42" with key "k" hashes "42k".
        String sign = SdkUtils.md5(userId + AppConfig.getAppKey());
        params.put("sign", sign);
        // Logs the whole parameter map, including OrderSign, at info level.
        SdkLog.logInfo("Marlow", "MOrderAdd params: " + params.toString());
        return RequestFactory.create(25, params);
    }

    /**
     * Posts reply handling to the main executor with errorCallback's token, so errorCallback must
     * be non-null. payType chooses the message source for failures: 1 uses getResponseMessage and
     * any other value uses getErrorMessage. type is the message table number, not necessarily the
     * request type.
     */
    private static RequestTask<Void> wrapResponseWithCode(final int payType, final JSONObject json, final int type, final OrderCallback callback, final ApiErrorHandler errorCallback) {
        return RequestTask.executeOn(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Dismisses the loading dialog first, whether or not the calling chain showed one.
                // submitPurchase never calls showLoading.
                DialogManager.dismissLoading();
                int code = ResponseParser.getCode(json);

                // A failing message read only prints a stack trace, so the callback below still
                // runs.
                try {
                    String message = ResponseParser.getMessage(json);
                    SdkLog.logInfo("InnerCallbackParser code:" + code + " message:" + message);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (callback != null) {
                    // Success is decided by the shared resolver. On success the raw JSON goes to
                    // onResponse whatever payType is.
                    if (helper.isSuccessCode(code)) {
                        callback.onResponse(json);
                    } else if (payType == 1) {
                        callback.onError(code, helper.getResponseMessage(type, code));
                    } else {
                        callback.onError(code, helper.getErrorMessage(type, code));
                    }
                }

                return null;
            }
        }, RequestTask.mainExecutor, errorCallback.getToken());
    }

    /**
     * No loading dialog is shown. The reply goes through wrapResponseWithCode with payType 2, so
     * failures use getErrorMessage(26, code).
     */
    public static void submitPurchase(final String purchaseData, final String signature, final String extData, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            RequestTask.execute(new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws Exception {
                    return buildPurchaseJson(purchaseData, signature, extData);
                }
            }, RequestTask.backgroundExecutor).continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                @Override
                public RequestTask<Void> compute(RequestTask<JSONObject> task) throws Exception {
                    return UserApi.wrapResponseWithCode(2, task.getResult(), 26, callback, errorCallback);
                }
            });
        }
    }

    private static JSONObject buildPurchaseJson(String purchaseData, String signature, String extData) {
        HashMap<String, Object> params = new HashMap();
        String timestamp = SdkUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("PID", AppConfig.getPid());
        params.put("purchasedata", purchaseData);
        params.put("datasign", signature);
        params.put("ext", extData);
        params.put("time", timestamp);
        // The signed string is query-style with keys in alphabetical order, and the pay key, not
        // the app key, is appended after a final '&'. For example, datasign "s", ext "e", game
        // "G", data "p", time "t" and pay key "K" give
        // "datasign=s&ext=e&gameid=G&purchasedata=p&time=t&K".
        String sign = SdkUtils.md5(String.format("datasign=%s&ext=%s&gameid=%s&purchasedata=%s&time=%s&%s", signature, extData, AppConfig.getAppId(), purchaseData, timestamp, AppConfig.getPayKey()));
        params.put("sign", sign);
        // Built with createRaw rather than create, like buildPayResultJson.
        return RequestFactory.createRaw(26, params);
    }

    /**
     * Sends the pay result as request type 32, but wrapResponse looks up failure messages with
     * type 26.
     */
    public static void checkPurchase(final String payResult, final OrderCallback callback, ApiErrorHandler errorCallback) {
        if (!SdkUtils.isNetworkConnected()) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_network"));
        } else {
            RequestTask.execute(new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws Exception {
                    return buildPayResultJson(payResult);
                }
            }, RequestTask.backgroundExecutor).continueWith(new TaskContinuation<JSONObject, RequestTask<Void>>() {
                @Override
                public RequestTask<Void> compute(RequestTask<JSONObject> task) throws Exception {
                    return UserApi.wrapResponse(task.getResult(), 26, callback, errorCallback);
                }
            });
        }
    }

    /**
     * Carries only the pay result: no game id, timestamp or signature is added.
     */
    private static JSONObject buildPayResultJson(String payResult) {
        HashMap<String, Object> params = new HashMap();
        params.put("payResult", payResult);
        return RequestFactory.createRaw(32, params);
    }

    /**
     * Posts to the main executor with errorCallback's token, so errorCallback must be non-null. It
     * always uses getResponseMessage for failures and logs the whole reply JSON before
     * dispatching.
     */
    private static RequestTask<Void> wrapResponse(final JSONObject json, final int type, final OrderCallback callback, final ApiErrorHandler errorCallback) {
        return RequestTask.executeOn(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Dismisses the loading dialog even though checkPurchase never shows one.
                DialogManager.dismissLoading();
                int code = ResponseParser.getCode(json);
                SdkLog.logInfo("InnerCallbackParser json:" + json.toString());
                if (callback != null) {
                    if (!helper.isSuccessCode(code)) {
                        // The message table is the passed type, 26 for checkPurchase, not the
                        // request type 32.
                        callback.onError(code, helper.getResponseMessage(type, code));
                    } else {
                        callback.onResponse(json);
                    }
                }

                return null;
            }
        }, RequestTask.mainExecutor, errorCallback.getToken());
    }
}
