/*
 * Static facade that the game calls. Nearly every method forwards its arguments to the SdkInternal
 * singleton, which is fetched again on each call, so this class keeps no state of its own. A few
 * methods read values straight from AppConfig or SdkUtils instead. init is the only method here
 * that hands an Activity to SdkInternal. Login, payment and share calls report their results
 * through the callback objects passed in. Several overloads only change the type or order of their
 * arguments before making the same internal call.
 */
package com.q1.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.callback.IQ1SdkShareCallback;
import com.q1.sdk.callback.Q1SDKListener;
import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkUtils;

public class Q1PlatformSDK {

    // 初始化
    public static boolean init(Activity activity) {
        return SdkInternal.getInstance().init(activity);
    }

    // 权限请求
    public static void requestPermission(String type, IQ1PermissionCallback iq1PermissionCallback) {
        SdkInternal.getInstance().requestPermission(type, iq1PermissionCallback);
    }
    
    /**
     * Unlike requestPermission, this takes no callback, so the caller only learns the outcome by
     * checking hasPermission later.
     */
    public static void requestPermissionForce(String type) {
        SdkInternal.getInstance().requestPermissionUntilGranted(type);
    }    
    
    public static boolean hasPermission(String type){
        return SdkInternal.getInstance().hasPermission(type);
    }
    
    // 统一权限设置
    public static void setPermission(){
        SdkInternal.getInstance().initPermissions();
    }
        
    // 登录接口
    public static void login(IQ1SdkLoginCallback callback) {
        SdkInternal.getInstance().login(callback);
    }
    
    //用户绑定
    public static void userBind(int platform) {
        SdkInternal.getInstance().bindTouristAccount(platform);
    }
    

    // 游客登录
    public static void guestLogin(IQ1SdkLoginCallback callback) {
        SdkInternal.getInstance().loginGuest(callback);        
    }

    // google登录
    public static void googleLogin(IQ1SdkLoginCallback callback) {
        SdkInternal.getInstance().loginWithGoogle(callback);
    }

    // facebook登录
    public static void facebookLogin(IQ1SdkLoginCallback callback) {
        SdkInternal.getInstance().loginWithFacebook(callback);
    }


    // 展示用户中心
    public static void showUserCenter() {
        SdkInternal.getInstance().showUserCenter();
    }
    
    // 支付接口
    public static void pay(int serverId, String user, int money, String item,
            String orderNo, String orderSign, String CurrencyType, IQ1SdkPayCallback callback) {
        // The int amount is turned into text by string concatenation, so 600 becomes "600", and it
        // then takes the same path as the String overload below.
        SdkInternal.getInstance().pay(serverId, user, "" + money, item,
                orderNo, orderSign, CurrencyType,callback);
    }
    
    /**
     * Takes the amount already as text, so a value an int cannot hold, such as a decimal string,
     * reaches SdkInternal.pay unchanged.
     */
    public static void pay(int serverId, String user, String money,
			String item, String orderNo, String orderSign, String CurrencyType,IQ1SdkPayCallback callback) {
		SdkInternal.getInstance().pay(serverId, user, money, item,
				orderNo, orderSign, CurrencyType,callback);
	}
    
    //MyCardPay支付接口
    public static void MyCardPay(int serverId, String user,int money,String item,
    		String CurrencyType, String orderNo, String orderSign,IQ1SdkPayCallback callback) {
        // The signature lists CurrencyType before orderNo, but the call passes them in pay's
        // order, so this differs from pay only in parameter order.
        SdkInternal.getInstance().pay(serverId, user, "" + money, item,
        		orderNo, orderSign, CurrencyType,callback);
    }
    

    // google 支付
    public static void googlePay(int serverId, String user, int money, String item,
            String orderNo, String orderSign, IQ1GooglePayCallback callback) {
        // The amount stays an int here, unlike in pay, and results go to an IQ1GooglePayCallback
        // rather than an IQ1SdkPayCallback.
        SdkInternal.getInstance().payGoogle(serverId, user, money, item, orderNo,
                orderSign, callback);
    }

    // google 支付, 带货币类型
    public static void googlePayV2(int serverId, String user, int money, String item, String orderNo,
                                String orderSign, String CurrencyType, IQ1GooglePayCallback callback) {

        // Same as googlePay plus a currency code, routed to payGoogleWithExtra.
        SdkInternal.getInstance().payGoogleWithExtra(serverId, user, money, item, orderNo, orderSign, CurrencyType, callback);
    }
    

    // 登录信息
    public static void loginInfo(int serverId, int roleId, String roleName, int roleLevel,
            String user, String action) {
        // The arguments are reordered to match recordLoginInfo: user moves ahead of roleId, and
        // action stays last.
        SdkInternal.getInstance().recordLoginInfo(serverId, user, roleId, roleName, roleLevel, action);
    }

    // 角色升级
    public static void levelUp(int serverId, int roleId, String roleName, int roleLevel,
            String user) {
        SdkInternal.getInstance().recordLevelUp(serverId, roleId, roleName, roleLevel, user);
    }

    // 注销
    public static void logout() {
        SdkInternal.getInstance().logout();
    }

    // 调试开关
    public static void setDebug(boolean b) {
        SdkInternal.getInstance().setDebugMode(b);
    }

    // 日志开关
    public static void setLogcat(boolean b) {
        SdkInternal.getInstance().setLogEnabled(b);
    }

    public static void openUrl(String url) {
        // A null or empty URL is dropped without notice; nothing reaches SdkInternal and no error
        // is reported.
        if (!TextUtils.isEmpty(url)) {
            SdkInternal.getInstance().openUrl(url);
        }
    }

    public static void shareUrl2FB(String linkUrl, IQ1SdkShareCallback iq1SdkShareCallback) {
        // The three shareImage2FB overloads below differ only in how the image is given (file
        // path, Bitmap or raw bytes). Each goes to its own SdkInternal method, and all report
        // through the share callback.
        SdkInternal.getInstance().shareUrl(linkUrl, iq1SdkShareCallback);
    }

    public static void shareImage2FB(String imagePath, IQ1SdkShareCallback iq1SdkShareCallback) {
        SdkInternal.getInstance().sharePhotoPath(imagePath, iq1SdkShareCallback);
    }

    public static void shareImage2FB(Bitmap bitmap, IQ1SdkShareCallback iq1SdkShareCallback) {
        SdkInternal.getInstance().shareBitmap(bitmap, iq1SdkShareCallback);
    }

    public static void shareImage2FB(byte[] bytes, IQ1SdkShareCallback iq1SdkShareCallback) {
        SdkInternal.getInstance().shareBytes(bytes, iq1SdkShareCallback);
    }

    public static void inviteFbFriends(String message) {
        SdkInternal.getInstance().inviteFriends(message);
    }

    // data analysis
    public static void startEvent(String action, String msg) {
        SdkInternal.getInstance().recordStartEvent(action, msg);
    }

    public static void userEvent(int serverId, int roleId, String roleName, int roleLevel,
            String user,String action, String msg) {
        SdkInternal.getInstance().recordUserEvent(serverId, roleId, roleName, roleLevel, user,action, msg);
    }

    public static void roleCreate(int serverId, int roleId, String roleName, int roleLevel,
            String user) {
        SdkInternal.getInstance().recordRoleCreate(serverId, roleId, roleName, roleLevel, user);
    }

    public static void roleLogin(int serverId, int roleId, String roleName, int roleLevel,
            String user) {
        SdkInternal.getInstance().recordRoleLogin(serverId, roleId, roleName, roleLevel, user);   
    }
    
    public static void idAuth(boolean closable) {
        SdkInternal.getInstance().showIdAuth(closable);
    }

    public static boolean isIdAuth() {
        return SdkInternal.getInstance().isIdAuthDone();
    }

    public static void reportPayment(int serverId, String user, int money, String orderItem,
                                     String orderNo, String orderSign) {
        // The three reportPayment overloads call different internal methods. This one has no
        // currency, the next adds a currency type, and the last also takes the amount as text.
        SdkInternal.getInstance().recordPay(serverId,user, money, orderItem, orderNo, orderSign);
    }

    public static void reportPayment(int serverId, String user, int money, String orderItem,
                                     String orderNo, String orderSign, String currencyType) {
        SdkInternal.getInstance().recordPayExtra(serverId, user, money, orderItem, orderNo, orderSign, currencyType);
    }

    public static void reportPayment(int serverId, String user, String money, String orderItem,
                                     String orderNo, String orderSign, String currencyType) {
        SdkInternal.getInstance().recordPayFull(serverId,user, money, orderItem, orderNo, orderSign, currencyType);
    }

    public static boolean isEmulator() {
        return SdkInternal.getInstance().isEmulator();
    }

    //get uuid
    public static String uuid() {
        return SdkInternal.getInstance().getDeviceUuid();
    }

    // get app appid
    public static String appId() {
        // From here on, the account getters read AppConfig directly rather than going through
        // SdkInternal.
        return AppConfig.getAppId();
    }

    // get app appKey
    public static String appKey() {
        return AppConfig.getAppKey();
    }

    // get recommender
    public static int recommender() {
        return AppConfig.getRecommendUserId();
    }

    //get pid
    public static int pid() {
        return AppConfig.getPid();
    }

    //get puid
    public static int puid() {
        return AppConfig.getPuid();
    }

    //get radid
    public static String radid() {
        return AppConfig.getRadid();
    }

    //get rsid
    public static String rsid() {
        return AppConfig.getRsid();
    }

    //is via visitor
    public static boolean visitor() {
        // Guest status comes from SdkUtils, not from SdkInternal.
        return SdkUtils.isGuestLogin();
    }

    //set radid and rsid
    public static void setRadidAndRsid(String radid, String rsid) {
        AppConfig.saveRadIdRsId(radid, rsid);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the host Activity's result values to SdkInternal unchanged; this class offers no
        // other path for those results to reach it.
        SdkInternal.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void setQ1SDKListener(Q1SDKListener q1SDKListener) {
        // SdkInternal stores the listener. Q1SDKListener's default onBindSuccess only logs, so a
        // subclass must override it to react to a bind.
        SdkInternal.getInstance().setSdkListener(q1SDKListener);
    }

}
