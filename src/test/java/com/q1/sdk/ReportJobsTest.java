/*
 * Checks that role, level, event and payment reports sent through Q1PlatformSDK reach the
 * GameServer's logs with the right fields, signatures and formats. sendAll() fires one of each and
 * waits for the three payment reports. fields() joins a log's values with spaces so several fields
 * compare as one string. The same string with underscores builds the expected MD5 signatures.
 * Other tests send events from two threads at once and check that location formatting does not
 * depend on the locale.
 */
package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ReportJobsTest extends SdkTestBase {

    /**
     * The final part of every signed string, added after an underscore or, for payments, straight
     * after the order id.
     */
    private static final String KEY = "sample-app-key";

    /**
     * A missing field comes out as "null", e.g. fields(log, "A", "B") gives "1 null" when only A=1
     * is present.
     */
    private String fields(Map<String, String> log, String... names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            sb.append(sb.length() == 0 ? "" : " ").append(log.get(name));
        }
        return sb.toString();
    }

    private void sendAll() {
        Q1PlatformSDK.roleLogin(7, 42, "Hero", 3, "1000001");
        Q1PlatformSDK.roleCreate(7, 42, "Hero", 1, "1000001");
        Q1PlatformSDK.loginInfo(7, 42, "Hero", 3, "1000001", "enter");
        Q1PlatformSDK.userEvent(7, 42, "Hero", 3, "1000001", "quest", "id=5;bad;a=1=2");
        Q1PlatformSDK.levelUp(7, 42, "Hero", 4, "1000001");
        Q1PlatformSDK.startEvent("tutorial", "step=2");
        Q1PlatformSDK.reportPayment(7, "1000001", 30, "gem", "P-1", "sig");
        Q1PlatformSDK.reportPayment(7, "1000001", 30, "gem", "P-2", "sig", "TWD");
        Q1PlatformSDK.reportPayment(7, "1000001", "19.99", "gem", "P-3", "sig", "USD");
        // Waits on the payment count alone: three reportPayment calls.
        await(() -> server.payLogs().size() == 3);
    }

    @Test
    public void roleAndPayReportsReachTheServerLogs() throws Exception {
        sendAll();
        // Login logs keep call order: roleLogin, roleCreate, loginInfo and userEvent log as login,
        // create, enter and quest.
        assertEquals("login create enter quest", fields(server.loginLogs().get(0), "Action") + " "
                + fields(server.loginLogs().get(1), "Action") + " " + fields(server.loginLogs().get(2), "Action")
                + " " + fields(server.loginLogs().get(3), "Action"));
        assertEquals("7 42 Hero 3 1000001 1", fields(server.loginLogs().get(0),
                "ServerID", "ActorID", "ActorName", "ActorLevel", "User", "PID"));
        JSONObject ext = new JSONObject(server.loginLogs().get(3).get("ExtInfo"));
        // The pairs are split on ';' and '=': id=5 is kept, while bad (no '=') and a=1=2 (two '=')
        // are dropped.
        assertEquals("5 false false", ext.getString("id") + " " + ext.has("bad") + " " + ext.has("a"));
        assertEquals("7 1000001 Hero 4 42", fields(server.levelLogs().get(0),
                "ServerID", "User", "ActorName", "ActorLevel", "ActorID"));
        // Index 2 because the fixture's init already left two start logs.
        assertEquals("tutorial", server.startLogs().get(2).get("action"));
        assertEquals("2", new JSONObject(server.startLogs().get(2).get("ExtInfo")).getString("step"));

        // the role kept by roleLogin/userEvent goes with the payments; amounts in hundredths
        assertEquals("P-1 CNY 3000 Hero 42 3", fields(server.payLogs().get(0),
                "OrderID", "CurrencyType", "Amount", "ActorName", "ActorID", "ActorLevel"));
        assertEquals("P-2 TWD 3000", fields(server.payLogs().get(1), "OrderID", "CurrencyType", "Amount"));
        // A decimal string amount converts exactly: "19.99" gives 1999.
        assertEquals("P-3 USD 1999", fields(server.payLogs().get(2), "OrderID", "CurrencyType", "Amount"));

        // an amount that is no number is sent as 0
        Q1PlatformSDK.reportPayment(7, "1000001", "free", "gem", "P-4", "sig", "USD");
        await(() -> server.payLogs().size() == 4);
        assertEquals("P-4 USD 0", fields(server.payLogs().get(3), "OrderID", "CurrencyType", "Amount"));
    }

    /** The start logs whose action starts with the prefix. */
    private List<Map<String, String>> startLogs(String prefix) {
        List<Map<String, String>> logs = new ArrayList<>();
        for (Map<String, String> log : server.startLogs()) {
            // Prefix "t" picks out the thread events t0-… and t1-….
            if (log.get("action").startsWith(prefix)) {
                logs.add(log);
            }
        }
        return logs;
    }

    @Test
    public void eventsFromTwoThreadsAtOnceEachKeepTheirOwnFields() throws Exception {
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            final String name = "t" + t + "-";
            // Each thread sends 50 events whose action and ExtInfo n are the same text, e.g. t1-7,
            // so any mixing between threads shows up as a mismatch.
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 50; i++) {
                    Q1PlatformSDK.startEvent(name + i, "n=" + name + i);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        await(() -> startLogs("t").size() == 100);
        Set<String> actions = new HashSet<>();
        for (Map<String, String> log : startLogs("t")) {
            assertEquals(log.get("action"), new JSONObject(log.get("ExtInfo")).getString("n"));
            actions.add(log.get("action"));
        }
        // 100 distinct actions means no event was lost or sent twice across the two threads.
        assertEquals(100, actions.size());
    }

    @Test
    public void locationIsSentWithDecimalPointsWhateverTheLocale() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Every provider gets the same fix, so the result is the same whichever provider the SDK
        // reads.
        for (String provider : lm.getAllProviders()) {
            Location fix = new Location(provider);
            fix.setLatitude(31.23041);
            fix.setLongitude(121.47);
            shadowOf(lm).setLastKnownLocation(provider, fix);
        }
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, but the report must still use points;
        // finally restores the default even if the call throws.
        Locale.setDefault(Locale.GERMANY);
        try {
            Q1PlatformSDK.startEvent("where", "a=1");
        } finally {
            Locale.setDefault(locale);
        }
        await(() -> startLogs("where").size() == 1);
        // Four decimals each with a comma between: 31.23041 rounds to 31.2304, and 121.47 is
        // padded to 121.4700.
        assertEquals("31.2304,121.4700", startLogs("where").get(0).get("Location"));
    }

    @Test
    public void reportsAreSignedOverTheirFields() {
        sendAll();
        Map<String, String> role = server.loginLogs().get(0);
        Map<String, String> info = server.loginLogs().get(2);
        for (Map<String, String> log : new Map[]{role, info}) {
            // Role and info signatures join seven fields with '_', then '_' and the key, and hash
            // the result; a space inside a value also becomes '_' through replace.
            assertEquals(md5(fields(log, "APPID", "MAC", "UUID", "RADID", "RSID", "LoginTime", "ServerID")
                    .replace(' ', '_') + "_" + KEY), log.get("Sign"));
        }
        Map<String, String> level = server.levelLogs().get(0);
        // The level signature uses a fixed order with the literal 1001 first, then the values from
        // levelUp(7, …, "Hero", 4, "1000001").
        assertEquals(md5("1001_7_1000001_Hero_4_" + KEY), level.get("Sign"));
        Map<String, String> pay = server.payLogs().get(1);
        // The payment signature joins 1001, the order id and the key with no separators.
        assertEquals(md5("1001P-2" + KEY), pay.get("Sign"));
        Map<String, String> start = server.startLogs().get(2);
        // The start signature joins ten fields in this order, with the same underscores and key.
        assertEquals(md5(fields(start, "PID", "APPID", "OS", "MOD", "VER", "MAC", "UUID", "RADID", "RSID", "StartTime")
                .replace(' ', '_') + "_" + KEY), start.get("Sign"));
    }
}
