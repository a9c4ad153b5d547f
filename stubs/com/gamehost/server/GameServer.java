/*
 * Stand-in for the game's servers (passport, login, app-log, pay and pay-check hosts that
 * com.q1.sdk.internal.report.ApiUrlBuilder names): one small HTTP server on 127.0.0.1 that answers
 * every ApiUrlBuilder path from the state it keeps - accounts (name/password, the guest account
 * tied to a device UUID, phone, email, third-party ids by UserType+OpenID, real-name record),
 * verify codes it "sent", config values, orders - and keeps the start, login, level and pay logs.
 * Requests are form-encoded POSTs (query strings are read too); answers are plain JSON objects.
 *
 * Use: GameServer server = GameServer.start();  // port 0, sets System property q1.server to url()
 *      ... run the SDK ...; server.loginLogs(), server.order(id), ...; server.stop();
 */
package com.gamehost.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.q1.sdk.pay.billing.IabHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tw.com.mycard.paymentsdk.MyCardSDK;

public class GameServer {
    /** The system property RequestFactory reads: scheme, host and port to send to instead. */
    public static final String PROPERTY = "q1.server";

    /** Third-party account types (UserType) the SDK sends. */
    public static final String FACEBOOK = "1";
    public static final String GOOGLE = "2";

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Integer> deviceAccounts = new LinkedHashMap<>();
    private final Map<String, String> codesSent = new LinkedHashMap<>();
    private final Map<String, String> config = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<String[]> requestPaths = new ArrayList<>();
    private final List<Map<String, String>> requestParams = new ArrayList<>();
    private final List<Map<String, String>> startLogs = new ArrayList<>();
    private final List<Map<String, String>> loginLogs = new ArrayList<>();
    private final List<Map<String, String>> levelLogs = new ArrayList<>();
    private final List<Map<String, String>> payLogs = new ArrayList<>();
    private int nextUserId = 1000001;
    private int nextOrderNumber = 100001;

    private GameServer() throws IOException {
        config.put("TryUserEnable", "1");
        config.put("GJ_TryUserBindTip", "0");
        config.put("GJ_TryUserBindBeforePay", "0");
        config.put("RealNameAuthentAfterLogin1", "0");
        config.put("RealNameAuthentAfterRegister1", "0");
        config.put("ShowUserProtocolURL", "0");
        config.put("ServiceURL", "http://support.example");
        config.put("UserProtocolURL", "");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 (a free port) and points the SDK at it (System property q1.server). */
    public static GameServer start() throws IOException {
        GameServer server = new GameServer();
        server.http.start();
        System.setProperty(PROPERTY, server.url());
        return server;
    }

    /** Stops the server; clears q1.server when it still points here. */
    public void stop() {
        http.stop(0);
        if (url().equals(System.getProperty(PROPERTY))) {
            System.clearProperty(PROPERTY);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", the value for q1.server. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    // ---------------------------------------------------------------- state a run reads or seeds

    /** Adds a name/password account (password as the SDK sends it, EncodingUtil-encoded); returns its user id. */
    public synchronized int addAccount(String userName, String encodedPassword) {
        Account account = newAccount();
        account.userName = userName;
        account.password = encodedPassword;
        return account.userId;
    }

    /** Binds a phone to an account (where reset-password codes go). */
    public synchronized void setPhone(int userId, String phone) {
        accounts.get(userId).phone = phone;
    }

    public synchronized Account account(int userId) {
        return accounts.get(userId);
    }

    /** The account with this user name or bound phone, or null. */
    public synchronized Account accountByName(String nameOrPhone) {
        return findByLogin(nameOrPhone);
    }

    /** The account tied to this device UUID by a guest login, or null. */
    public synchronized Account deviceAccount(String uuid) {
        Integer id = deviceAccounts.get(uuid);
        return id == null ? null : accounts.get(id);
    }

    /** The account a third-party id (UserType + OpenID) is bound to, or null. */
    public synchronized Account accountByOpenId(String userType, String openId) {
        return findByOpenId(userType, openId);
    }

    public synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    /** The last verify code sent to a phone number or e-mail address, or null. */
    public synchronized String lastCodeSentTo(String phoneOrEmail) {
        return codesSent.get(phoneOrEmail);
    }

    /** Sets a config value MGetConfigData answers (ServerConfig keys). */
    public synchronized void setConfig(String key, String value) {
        config.put(key, value);
    }

    public synchronized Map<String, String> config() {
        return new LinkedHashMap<>(config);
    }

    public synchronized Order order(String orderId) {
        return orders.get(orderId);
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    /** Logs sent to AppLog/AddAppStartLog, oldest first (each the params as sent). */
    public synchronized List<Map<String, String>> startLogs() {
        return copy(startLogs);
    }

    /** Logs sent to AppLog/AddAppLoginLog (role create, login and actions). */
    public synchronized List<Map<String, String>> loginLogs() {
        return copy(loginLogs);
    }

    /** Logs sent to AppLog/AddAppUserLevelLog. */
    public synchronized List<Map<String, String>> levelLogs() {
        return copy(levelLogs);
    }

    /** Logs sent to AddAppPayLog. */
    public synchronized List<Map<String, String>> payLogs() {
        return copy(payLogs);
    }

    /** Params of every request whose path ends with "/" + name (an ApiUrlBuilder path), oldest first. */
    public synchronized List<Map<String, String>> requestsTo(String name) {
        List<Map<String, String>> found = new ArrayList<>();
        for (int i = 0; i < requestPaths.size(); i++) {
            if (requestPaths.get(i)[0].endsWith("/" + name)) {
                found.add(new TreeMap<>(requestParams.get(i)));
            }
        }
        return found;
    }

    /** Waits until at least count requests to that path have been answered; false on timeout. */
    public synchronized boolean awaitRequests(String name, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (requestsTo(name).size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            answer = answer(path, params);
            if (answer == null) {
                status = 404;
                answer = result(-9, "unknown command");
            }
        } catch (Exception e) {
            status = 500;
            answer = result(-9, "server error: " + e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> params) throws JSONException {
        JSONObject answer = dispatch(path, params);
        if (answer != null) {
            requestPaths.add(new String[]{path});
            requestParams.add(params);
            notifyAll();
        }
        return answer;
    }

    private JSONObject dispatch(String path, Map<String, String> p) throws JSONException {
        if (path.endsWith("/AppLog/AddAppStartLog")) return log(startLogs, p);
        if (path.endsWith("/AppLog/AddAppLoginLog")) return log(loginLogs, p);
        if (path.endsWith("/AppLog/AddAppUserLevelLog")) return log(levelLogs, p);
        if (path.endsWith("/AddAppPayLog")) return log(payLogs, p);
        if (path.endsWith("/MUserLogOnV2")) return login(p);
        if (path.endsWith("/MUserRegisterV2")) return register(p);
        if (path.endsWith("/MCheckUserNameExists")) return checkName(p);
        if (path.endsWith("/MCheckUserV2")) return checkDevice(p);
        if (path.endsWith("/MRegisterVerifyCodeV2")) return registerCode(p);
        if (path.endsWith("/MRegisterByPWDCheck")) return registerCheck(p);
        if (path.endsWith("/MRegisterByPWD")) return registerByPhone(p);
        if (path.endsWith("/MSetPasswordAIVerifyCode")) return resetCode(p);
        if (path.endsWith("/MSetPasswordAICheck")) return resetCheck(p);
        if (path.endsWith("/MSetPasswordAI")) return resetPassword(p);
        if (path.endsWith("/MForgotPasswordV2")) return resetCode(p);
        if (path.endsWith("/MSetPassword")) return changePassword(p);
        if (path.endsWith("/MRealNameAuthent")) return realName(p);
        if (path.endsWith("/MBindPhoneVerifyCode")) return contactCode(p, "phoneNumber");
        if (path.endsWith("/MBindPhone")) return bindContact(p, "phoneNumber");
        if (path.endsWith("/MBindEmailVerifyCode")) return contactCode(p, "email");
        if (path.endsWith("/MBindEmail")) return bindContact(p, "email");
        if (path.endsWith("/MGJUserLogOn")) return thirdPartyLogin(p);
        if (path.endsWith("/MGJUserBind")) return thirdPartyBind(p);
        if (path.endsWith("/MGetConfigData")) return configData();
        if (path.endsWith("/payment/MOrderAdd")) return orderAdd(p);
        if (path.endsWith("/PayOrderConfirm")) return payOrderConfirm(p);
        if (path.endsWith("/CallBack/MyCardOrderResult")) return myCardResult(p);
        return null;
    }

    // ---------------------------------------------------------------- commands

    private JSONObject log(List<Map<String, String>> logs, Map<String, String> p) throws JSONException {
        logs.add(new TreeMap<>(p));
        return result(1, "ok");
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        String name = p.get("username");
        if (isEmpty(name)) {
            String uuid = p.get("UUID");
            if (isEmpty(uuid)) {
                return result(0, "UUID missing");
            }
            Integer id = deviceAccounts.get(uuid);
            boolean first = id == null;
            Account account = first ? newDeviceGuest(uuid) : accounts.get(id);
            return loginAnswer(account, p, first);
        }
        Account account = findByLogin(name);
        if (account == null) {
            return result(-2, "no such account");
        }
        if (account.password == null || !account.password.equals(p.get("Password"))) {
            return result(-4, "wrong password");
        }
        return loginAnswer(account, p, false);
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String name = p.get("username");
        String password = p.get("Password");
        if (isEmpty(name) || isEmpty(password)) {
            return result(0, "username or Password missing");
        }
        if (findByLogin(name) != null) {
            return result(10, "name taken");
        }
        Account guest = "1".equals(p.get("Userbind")) ? deviceGuest(p.get("UUID")) : null;
        Account account = guest != null ? guest : newAccount();
        account.userName = name;
        account.password = password;
        return loginAnswer(account, p, guest == null);
    }

    private JSONObject checkName(Map<String, String> p) throws JSONException {
        String name = p.get("username");
        if (isEmpty(name)) {
            return result(0, "username missing");
        }
        return result(1, "ok").put("canreg", findByLogin(name) == null ? "1" : "0");
    }

    private JSONObject checkDevice(Map<String, String> p) throws JSONException {
        return result(1, "ok").put("status", deviceGuest(p.get("UUID")) != null ? 1 : 0);
    }

    private JSONObject registerCode(Map<String, String> p) throws JSONException {
        String phone = p.get("phoneNumber");
        if (isEmpty(phone)) {
            return result(0, "phoneNumber missing");
        }
        if (findByLogin(phone) != null) {
            return result(10, "phone already registered");
        }
        sendCode(phone);
        return result(1, "ok");
    }

    private JSONObject registerCheck(Map<String, String> p) throws JSONException {
        String phone = p.get("phoneNumber");
        if (isEmpty(phone)) {
            return result(0, "phoneNumber missing");
        }
        if (!codeMatches(phone, p.get("verifyCode"))) {
            return result(-3, "wrong verify code");
        }
        if (findByLogin(phone) != null) {
            return result(10, "phone already registered");
        }
        Account guest = "1".equals(p.get("Userbind")) ? deviceGuest(p.get("UUID")) : null;
        if (guest == null) {
            return result(1, "ok");
        }
        guest.phone = phone;
        codesSent.remove(phone);
        return loginAnswer(guest, p, false);
    }

    private JSONObject registerByPhone(Map<String, String> p) throws JSONException {
        String phone = p.get("PhoneNumber");
        String password = p.get("password");
        if (isEmpty(phone) || isEmpty(password)) {
            return result(0, "PhoneNumber or password missing");
        }
        if (!codeMatches(phone, p.get("VerifyCode"))) {
            return result(-3, "wrong verify code");
        }
        if (findByLogin(phone) != null) {
            return result(10, "phone already registered");
        }
        Account guest = "1".equals(p.get("UserBind")) ? deviceGuest(p.get("UUID")) : null;
        Account account = guest != null ? guest : newAccount();
        account.phone = phone;
        account.password = password;
        codesSent.remove(phone);
        return loginAnswer(account, p, guest == null);
    }

    private JSONObject resetCode(Map<String, String> p) throws JSONException {
        Account account = findByLogin(p.get("username"));
        if (account == null) {
            return result(-2, "no such account");
        }
        if (isEmpty(account.phone)) {
            return result(9, "no phone bound to the account");
        }
        sendCode(account.phone);
        return result(1, "ok").put("binddata", mask(account.phone));
    }

    private JSONObject resetCheck(Map<String, String> p) throws JSONException {
        Account account = findByLogin(p.get("username"));
        if (account == null) {
            return result(-2, "no such account");
        }
        boolean right = !isEmpty(account.phone) && codeMatches(account.phone, p.get("verifyCode"));
        return result(1, right ? "ok" : "wrong verify code").put("check", right ? "1" : "0");
    }

    private JSONObject resetPassword(Map<String, String> p) throws JSONException {
        Account account = findByLogin(p.get("username"));
        if (account == null) {
            return result(-2, "no such account");
        }
        if (isEmpty(p.get("newpassword"))) {
            return result(0, "newpassword missing");
        }
        if (isEmpty(account.phone) || !codeMatches(account.phone, p.get("verifyCode"))) {
            return result(-3, "wrong verify code");
        }
        account.password = p.get("newpassword");
        codesSent.remove(account.phone);
        return result(1, "ok");
    }

    private JSONObject changePassword(Map<String, String> p) throws JSONException {
        Account account = findByLogin(p.get("username"));
        if (account == null) {
            return result(-2, "no such account");
        }
        if (isEmpty(p.get("newpassword"))) {
            return result(0, "newpassword missing");
        }
        if (account.password == null || !account.password.equals(p.get("oldpassword"))) {
            return result(-4, "wrong password");
        }
        account.password = p.get("newpassword");
        return result(1, "ok");
    }

    private JSONObject realName(Map<String, String> p) throws JSONException {
        Account account = accountById(p.get("UserID"));
        if (account == null) {
            return result(-2, "no such user");
        }
        if (isEmpty(p.get("trueName")) || isEmpty(p.get("IDCardNo"))) {
            return result(0, "trueName or IDCardNo missing");
        }
        account.realName = decode(p.get("trueName"));
        account.idCardNo = p.get("IDCardNo");
        return result(1, "ok");
    }

    private JSONObject contactCode(Map<String, String> p, String field) throws JSONException {
        Account account = accountById(p.get("UserID"));
        if (account == null) {
            return result(-2, "no such user");
        }
        String target = p.get(field);
        if (isEmpty(target)) {
            return result(0, field + " missing");
        }
        if (boundElsewhere(account, target)) {
            return result(10, field + " bound to another account");
        }
        sendCode(target);
        return result(1, "ok");
    }

    private JSONObject bindContact(Map<String, String> p, String field) throws JSONException {
        Account account = accountById(p.get("UserID"));
        if (account == null) {
            return result(-2, "no such user");
        }
        String target = p.get(field);
        if (isEmpty(target)) {
            return result(0, field + " missing");
        }
        if (!codeMatches(target, p.get("verifyCode"))) {
            return result(-3, "wrong verify code");
        }
        if (boundElsewhere(account, target)) {
            return result(10, field + " bound to another account");
        }
        if ("email".equals(field)) {
            account.email = target;
        } else {
            account.phone = target;
        }
        if (!isEmpty(p.get("IDCardNO"))) {
            account.idCardNo = p.get("IDCardNO");
        }
        codesSent.remove(target);
        return result(1, "ok");
    }

    private JSONObject thirdPartyLogin(Map<String, String> p) throws JSONException {
        String userType = p.get("UserType");
        String openId = p.get("OpenID");
        if (isEmpty(userType) || isEmpty(openId) || isEmpty(p.get("Token"))) {
            return result(4, "third-party token or id missing");
        }
        Account account = findByOpenId(userType, openId);
        boolean first = account == null;
        if (first) {
            account = newAccount();
            account.openIds.put(userType, openId);
        }
        return loginAnswer(account, p, first);
    }

    private JSONObject thirdPartyBind(Map<String, String> p) throws JSONException {
        String userType = p.get("UserType");
        String openId = p.get("OpenID");
        if (isEmpty(userType) || isEmpty(openId) || isEmpty(p.get("Token"))) {
            return result(4, "third-party token or id missing");
        }
        Account device = deviceAccount(p.get("UUID"));
        if (device == null) {
            return result(5, "no guest account on this device");
        }
        Account holder = findByOpenId(userType, openId);
        if (holder != null && holder != device) {
            if (!"1".equals(p.get("IsReplace"))) {
                return result(6, "this id is bound to another account");
            }
            holder.openIds.remove(userType);
        }
        device.openIds.put(userType, openId);
        return loginAnswer(device, p, false);
    }

    private JSONObject configData() throws JSONException {
        JSONArray data = new JSONArray();
        for (Map.Entry<String, String> entry : config.entrySet()) {
            data.put(new JSONObject().put("Key", entry.getKey()).put("Value", entry.getValue()));
        }
        return result(1, "ok").put("data", data);
    }

    private JSONObject orderAdd(Map<String, String> p) throws JSONException {
        Account account = accountById(p.get("UserID"));
        if (account == null) {
            return result(2, "user account incorrect");
        }
        String gameOrderNo = p.get("OrderNO");
        if (!isEmpty(gameOrderNo)) {
            for (Order order : orders.values()) {
                if (gameOrderNo.equals(order.gameOrderNo)) {
                    return result(7, "OrderNO already used");
                }
            }
        }
        Order order = new Order();
        order.orderId = "Q1O" + (nextOrderNumber++);
        order.userId = account.userId;
        order.payNum = p.get("PayNum");
        order.bankCode = p.get("bankcode");
        order.item = p.get("OrderItem");
        order.gameOrderNo = gameOrderNo;
        order.orderSign = p.get("OrderSign");
        order.serverId = p.get("serverid");
        order.currency = p.get("CurrencyType");
        JSONObject answer = result(1, "ok").put("orderid", order.orderId);
        if ("mycard".equalsIgnoreCase(order.bankCode)) {
            order.authCode = MyCardSDK.authorize(order.orderId, order.payNum, order.currency);
            answer.put("authcode", order.authCode);
        }
        orders.put(order.orderId, order);
        return answer;
    }

    private JSONObject payOrderConfirm(Map<String, String> p) throws JSONException {
        if (isEmpty(p.get("purchasedata")) || isEmpty(p.get("datasign"))) {
            return result(0, "purchasedata or datasign missing");
        }
        if (!IabHelper.sign(p.get("purchasedata")).equals(p.get("datasign"))) {
            return result(-3, "the store did not sign this purchase");
        }
        JSONObject purchase;
        try {
            purchase = new JSONObject(p.get("purchasedata"));
        } catch (JSONException e) {
            return result(0, "purchasedata is not JSON");
        }
        String orderId = purchase.optString("orderid", "");
        Object payload = purchase.opt("developerPayload");
        if (payload instanceof JSONObject) {
            orderId = ((JSONObject) payload).optString("orderid", orderId);
        } else if (payload instanceof String && !isEmpty((String) payload)) {
            try {
                orderId = new JSONObject((String) payload).optString("orderid", orderId);
            } catch (JSONException ignored) {
            }
        }
        return settle(orderId, "googleplay", p.get("purchasedata"));
    }

    private JSONObject myCardResult(Map<String, String> p) throws JSONException {
        JSONObject payResult;
        try {
            payResult = new JSONObject(p.get("payResult") == null ? "" : p.get("payResult"));
        } catch (JSONException e) {
            return result(0, "payResult is not JSON");
        }
        Order order = orders.get(payResult.optString("facTradeSeq"));
        if (order == null) {
            return result(-2, "no such order");
        }
        String authCode = payResult.optString("authCode", "");
        if (!"1".equals(payResult.optString("returnCode")) || !"3".equals(payResult.optString("payResult"))
                || !authCode.equals(order.authCode)) {
            return result(-3, "not a paid MyCard result for this order");
        }
        return settle(order.orderId, "mycard", payResult.toString());
    }

    private JSONObject settle(String orderId, String by, String proof) throws JSONException {
        Order order = orders.get(orderId);
        if (order == null) {
            return result(-2, "no such order");
        }
        if (order.bankCode != null && !order.bankCode.equalsIgnoreCase(by)) {
            return result(-3, "the order is for another pay channel");
        }
        if (order.settled) {
            return result(4, "order already settled");
        }
        order.settled = true;
        order.settledBy = by;
        order.settledWith = proof;
        return result(1, "ok").put("orderid", order.orderId);
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject loginAnswer(Account account, Map<String, String> p, boolean first) throws JSONException {
        account.session = "s-" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        JSONObject openInfo = new JSONObject();
        for (Map.Entry<String, String> entry : account.openIds.entrySet()) {
            openInfo.put(entry.getKey(), entry.getValue());
        }
        int pid = 0;
        try {
            pid = Integer.parseInt(p.get("PID") == null ? "0" : p.get("PID").trim());
        } catch (NumberFormatException ignored) {
        }
        return result(1, "ok")
                .put("userid", account.userId)
                .put("pid", pid)
                .put("session", account.session)
                .put("username", account.userName == null ? "" : account.userName)
                .put("isfirstlogin", first ? 1 : 0)
                .put("loginmode", account.realName != null ? 1 : 0)
                .put("autologin", 1)
                .put("isguest", account.isGuest() ? 1 : 0)
                .put("openinfo", account.openIds.isEmpty() ? "" : openInfo.toString());
    }

    private static JSONObject result(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Account newAccount() {
        Account account = new Account(nextUserId++);
        accounts.put(account.userId, account);
        return account;
    }

    private Account newDeviceGuest(String uuid) {
        Account account = newAccount();
        account.deviceUuid = uuid;
        deviceAccounts.put(uuid, account.userId);
        return account;
    }

    /** The device's account while it is still a guest, else null. */
    private Account deviceGuest(String uuid) {
        Account account = uuid == null ? null : deviceAccount(uuid);
        return account != null && account.isGuest() ? account : null;
    }

    private Account findByLogin(String nameOrPhone) {
        if (isEmpty(nameOrPhone)) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (nameOrPhone.equals(account.userName) || nameOrPhone.equals(account.phone)) {
                return account;
            }
        }
        return null;
    }

    private Account findByOpenId(String userType, String openId) {
        for (Account account : accounts.values()) {
            if (openId.equals(account.openIds.get(userType))) {
                return account;
            }
        }
        return null;
    }

    private Account accountById(String userId) {
        try {
            return userId == null ? null : accounts.get(Integer.parseInt(userId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean boundElsewhere(Account account, String phoneOrEmail) {
        for (Account other : accounts.values()) {
            if (other != account && (phoneOrEmail.equals(other.phone) || phoneOrEmail.equals(other.email)
                    || phoneOrEmail.equals(other.userName))) {
                return true;
            }
        }
        return false;
    }

    private void sendCode(String target) {
        codesSent.put(target, String.format("%06d", random.nextInt(1000000)));
    }

    private boolean codeMatches(String target, String code) {
        String sent = codesSent.get(target);
        return sent != null && sent.equals(code);
    }

    private static String mask(String phone) {
        if (phone.length() < 7) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.put(key, value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> logs) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> log : logs) {
            copy.add(new TreeMap<>(log));
        }
        return copy;
    }

    // ---------------------------------------------------------------- records a run reads

    /** An account the server keeps. Read-only for runs. */
    public static final class Account {
        private final int userId;
        private String userName;
        private String password;
        private String deviceUuid;
        private String phone;
        private String email;
        private String realName;
        private String idCardNo;
        private String session;
        private final Map<String, String> openIds = new TreeMap<>();

        private Account(int userId) {
            this.userId = userId;
        }

        public int getUserId() { return userId; }
        public String getUserName() { return userName; }
        /** The password as the SDK sent it (EncodingUtil-encoded). */
        public String getEncodedPassword() { return password; }
        /** The device UUID of the guest login that created it, or null. */
        public String getDeviceUuid() { return deviceUuid; }
        public String getPhone() { return phone; }
        public String getEmail() { return email; }
        public String getRealName() { return realName; }
        public String getIdCardNo() { return idCardNo; }
        /** The session of its last login. */
        public String getSession() { return session; }
        /** Bound third-party ids: UserType ("1" Facebook, "2" Google) to OpenID. */
        public Map<String, String> getOpenIds() { return Collections.unmodifiableMap(openIds); }

        /** A guest: no name, no phone, no third-party id. */
        public boolean isGuest() {
            return userName == null && phone == null && openIds.isEmpty();
        }

        @Override
        public String toString() {
            return "{Account " + userId + " name:" + userName + " phone:" + phone + " openIds:" + openIds
                    + (isGuest() ? " guest" : "") + "}";
        }
    }

    /** An order from payment/MOrderAdd. Read-only for runs. */
    public static final class Order {
        private String orderId;
        private int userId;
        private String payNum;
        private String bankCode;
        private String item;
        private String gameOrderNo;
        private String orderSign;
        private String serverId;
        private String currency;
        private String authCode;
        private boolean settled;
        private String settledBy;
        private String settledWith;

        private Order() {
        }

        public String getOrderId() { return orderId; }
        public int getUserId() { return userId; }
        public String getPayNum() { return payNum; }
        /** "googleplay" or "mycard". */
        public String getBankCode() { return bankCode; }
        public String getItem() { return item; }
        /** The game's OrderNO. */
        public String getGameOrderNo() { return gameOrderNo; }
        public String getOrderSign() { return orderSign; }
        public String getServerId() { return serverId; }
        public String getCurrency() { return currency; }
        /** MyCard authcode, or null for Google orders. */
        public String getAuthCode() { return authCode; }
        public boolean isSettled() { return settled; }
        /** "googleplay" (PayOrderConfirm) or "mycard" (MyCardOrderResult), null while open. */
        public String getSettledBy() { return settledBy; }
        /** The purchase data or MyCard result that settled it. */
        public String getSettledWith() { return settledWith; }

        @Override
        public String toString() {
            return "{Order " + orderId + " user:" + userId + " " + payNum + " " + bankCode
                    + (settled ? " settled by " + settledBy : " open") + "}";
        }
    }
}
