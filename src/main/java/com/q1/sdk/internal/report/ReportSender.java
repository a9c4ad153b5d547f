/*
 * Public entry points that collect report data and send it off the calling thread. Each method
 * builds a parameter map where it is called, then submit hands the map and a command number to
 * RequestFactory.send on a single-thread executor, so reports go out one at a time in submission
 * order. Lifecycle and custom events use command 9, login and role reports 10, level-ups 11 and
 * payments 14, the same numbers ApiUrlBuilder maps to its log paths.
 */
package com.q1.sdk.internal.report;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.RecordStore;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.internal.SdkUtils;
import com.q1.sdk.internal.task.RequestTask;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportSender {
    /**
     * One worker thread: a slow request delays every later report, and reports are never sent in
     * parallel.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Lifecycle reports differ only in the action name written into the shared parameter map.
     */
    public static void reportOnCreate() {
        HashMap<String, Object> params = ReportParams.buildOnCreateParams();
        sendStartLog(params);
    }

    public static void reportOnStart() {
        HashMap<String, Object> params = ReportParams.buildOnStartParams();
        sendStartLog(params);
    }

    public static void reportOnResume() {
        HashMap<String, Object> params = ReportParams.buildOnResumeParams();
        sendStartLog(params);
    }

    public static void reportEvent(String eventName, String extInfo) {
        // extInfo is a key=value;key=value string, parsed into the ExtInfo JSON field.
        HashMap<String, Object> params = ReportParams.buildEventParams(eventName, extInfo);
        sendStartLog(params);
    }

    public static void reportOnPause() {
        // onPause and onDestroy also carry online times, plus the actor id once the login timer
        // has started.
        HashMap<String, Object> params = ReportParams.buildOnPauseParams();
        sendStartLog(params);
    }

    public static void reportOnDestroy() {
        HashMap<String, Object> params = ReportParams.buildOnDestroyParams();
        sendStartLog(params);
    }


    public static void reportLoginInfo(int serverId, String user, int roleId, String roleName, int roleLevel, String action) {
        String appId = AppConfig.getAppId();
        String pid = String.valueOf(AppConfig.getPid());
        String mac = ReportParams.getMacAddress();
        String ip = ReportParams.getLocalIp(true);
        String uuid = SdkUtils.getDeviceInfo();
        String radId = AppConfig.getRadid();
        String rsId = AppConfig.getRsid();
        String loginTime = SdkUtils.getTimestamp();
        String appKey = SdkUtils.getAppKey();
        // Joins the same fields in the same order as the role-report sign in ReportParams, using
        // underscores, before MD5; unlike that path, no ExtInfo is sent and PID goes as a string.
        String sign = SdkUtils.md5(appId + "_" + mac + "_" + uuid + "_" + radId + "_" + rsId + "_" + loginTime + "_" + serverId + "_" + appKey);

        HashMap<String, Object> params = new HashMap<>();
        params.put("APPID", appId);
        params.put("ServerID", serverId);
        params.put("User", user);
        params.put("Action", action);
        params.put("ActorName", roleName);
        params.put("MAC", mac);
        params.put("UUID", uuid);
        params.put("RADID", radId);
        params.put("RSID", rsId);
        params.put("LoginTime", loginTime);
        params.put("ActorLevel", roleLevel);
        params.put("ActorID", roleId);
        params.put("PID", pid);
        params.put("Sign", sign);
        params.put("IP", ip);
        sendLoginLog(params);
    }

    public static void reportLevelUp(int serverId, int roleId, String roleName, int roleLevel, String user) {
        String appId = AppConfig.getAppId();
        String pid = String.valueOf(AppConfig.getPid());
        String appKey = SdkUtils.getAppKey();
        // Level-up reports sign a different field set: APPID, ServerID, User, ActorName,
        // ActorLevel and the app key, and send no device fields.
        String sign = SdkUtils.md5(appId + "_" + serverId + "_" + user + "_" + roleName + "_" + roleLevel + "_" + appKey);

        HashMap<String, Object> params = new HashMap<>();
        params.put("APPID", appId);
        params.put("ServerID", serverId);
        params.put("User", user);
        params.put("ActorName", roleName);
        params.put("ActorLevel", roleLevel);
        params.put("ActorID", roleId);
        params.put("PID", pid);
        params.put("Sign", sign);
        sendLevelLog(params);
    }



    private static void sendLevelLog(HashMap<String, Object> params) {
        submit(11, params);
    }

    private static void sendLoginLog(HashMap<String, Object> params) {
        submit(10, params);
    }

    private static void sendStartLog(HashMap<String, Object> params) {
        submit(9, params);
    }

    /**
     * The map is captured as it is; each caller here passes a freshly built map, so nothing
     * changes it while the task waits.
     */
    private static void submit(final int code, final HashMap<String, Object> params) {
        RequestTask.call(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // send runs inside the task on the executor thread.
                RequestFactory.send(code, params);
                return null;
            }
        }, executor);
    }

    /**
     * 角色的數據同步接口
     * @param serverId      服务器id
     * @param user          用户id
     * @param roleId        角色id
     * @param roleName      角色名称
     * @param roleLevel     角色等级
     * @param action        行为描述
     * @param ext           扩展字段
     */
    public static void reportAction(int serverId, int roleId, String roleName, int roleLevel, String user, String action, String ext) {
        // ext follows the key=value;key=value form; any sdkver or _androidid in it is overwritten.
        HashMap<String, Object> params = ReportParams.buildRoleParams(action, serverId, roleId, roleName, roleLevel, user, ext);
        sendLoginLog(params);
    }

    /**
     * 角色创建的数据同步接口
     * @param serverId      服务器id
     * @param user          用户id
     * @param roleId        角色id
     * @param roleName      角色名称
     * @param roleLevel     角色等级
     */
    public static void reportCreate(int serverId, int roleId, String roleName, int roleLevel, String user) {
        // Create and login differ only in the action string; both go out as login-log command 10.
        HashMap<String, Object> params = ReportParams.buildRoleParams("create", serverId, roleId, roleName, roleLevel, user, null);
        sendLoginLog(params);
    }

    /**
     * 角色登入的数据同步接口
     * @param serverId      服务器id
     * @param user          用户id
     * @param roleId        角色id
     * @param roleName      角色名称
     * @param roleLevel     角色等级
     */
    public static void reportLogin(int serverId, int roleId, String roleName, int roleLevel, String user) {
        HashMap<String, Object> params = ReportParams.buildRoleParams("login", serverId, roleId, roleName, roleLevel, user, null);
        sendLoginLog(params);
    }

    public static void reportPayment(int serverId, String user, String amount, String itemId, String orderId, String orderSign) {
        // Without a given currency, the amount is reported as CNY.
        reportPaymentWithCurrency(serverId, user, amount, itemId, orderId, orderSign, "CNY");
    }

    public static void reportPaymentWithCurrency(int serverId, String user, String amount, String itemId, String orderId, String orderSign, String currencyType) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("APPID", AppConfig.getAppId());
        // OS is lower-case here, while lifecycle reports send Android capitalized.
        params.put("OS", "android");
        params.put("PID", AppConfig.getPid());
        params.put("OrderID", orderId);
        params.put("UUID", SdkUtils.getDeviceInfo());
        params.put("ServerID", serverId);
        params.put("User", user);
        // Actor fields come from whatever role RecordStore currently holds, not from the
        // arguments.
        params.put("ActorName", RecordStore.getRecordName());
        params.put("ActorID", RecordStore.getRecordId());
        params.put("ActorLevel", RecordStore.getRecordLevel());
        params.put("IP", ReportParams.getLocalIp(true));
        params.put("CurrencyType", currencyType);
        int payNum = 0;
        try {
            // Amount is sent in hundredths, rounded to the nearest, e.g. "19.99" becomes 1999.
            payNum = (int) Math.round(Double.valueOf(amount) * 100.0);
            SdkLog.logDebug("PayReport", "payNum: " + payNum);
        } catch (Exception e) {
            // An amount that is no number is sent as 0.
            payNum = 0;
        }
        params.put("Amount", payNum);
        // ExtInfo here carries device identifiers and the time zone, with the simulator flag only
        // on an emulator.
        JSONObject extInfo = new JSONObject();
        try {
            extInfo.put("_imei", SdkUtils.getImei1());
            extInfo.put("_androidid", SdkUtils.getAndroidId());
            extInfo.put("_deviceid", SdkUtils.getImei());
            extInfo.put("_tz", SdkUtils.getTimeZone());
            if (SdkInternal.getInstance().isEmulator()) {
                extInfo.put("simulator", 1);
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        params.put("ExtInfo", extInfo.toString());
        // The order sign is MD5 of APPID, OrderID and the app key concatenated with no separator.
        String signText = AppConfig.getAppId() + orderId + SdkUtils.getAppKey();
        params.put("Sign", SdkUtils.md5(signText));
        submit(14, params);
    }

}
