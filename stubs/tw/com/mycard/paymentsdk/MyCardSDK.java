/*
 * Stand-in for the MyCard payment SDK and MyCard's authorisation side. The game server stand-in
 * asks authorize(facTradeSeq, amount, currency) for an authcode for its order (as the real
 * server asks MyCard). StartPayActivityForResult opens the pay screen (PayActivity) for request
 * code 9999 with that authcode; the screen ends unpaid (RESULT_CANCELED). A test hands in a paid
 * result instead: RESULT_OK with paidResult(), the result Intent for the last pay screen opened
 * (Config.PaySDK_Result = JSON with returnCode "1", payResult "3", facTradeSeq, authCode, ...).
 */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardSDK {
    public static final int REQUEST_CODE = 9999;
    static final String EXTRA_AUTH_CODE = "mycard.authCode";
    static final String EXTRA_TEST = "mycard.test";

    private static final Map<String, String[]> trades = new HashMap<>();
    private static String lastAuthCode;
    private static int tradeCount;

    private final Activity activity;

    public MyCardSDK(Activity activity) {
        this.activity = activity;
    }

    public void StartPayActivityForResult(boolean isTest, String[] authCodes) {
        String authCode = authCodes == null || authCodes.length == 0 ? null : authCodes[0];
        synchronized (MyCardSDK.class) {
            lastAuthCode = authCode;
        }
        Intent intent = new Intent(activity, PayActivity.class)
                .putExtra(EXTRA_AUTH_CODE, authCode)
                .putExtra(EXTRA_TEST, isTest);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** MyCard's side: a new authcode for the merchant's trade (facTradeSeq, amount, currency). */
    public static synchronized String authorize(String facTradeSeq, String amount, String currency) {
        String authCode = "MC" + UUID.randomUUID().toString().replace("-", "");
        trades.put(authCode, new String[]{facTradeSeq, amount, currency});
        return authCode;
    }

    /** The authcode of the last pay screen opened, or null. */
    public static synchronized String lastAuthCode() {
        return lastAuthCode;
    }

    /** The result Intent of the last pay screen opened when the user paid. */
    public static synchronized Intent paidResult() {
        if (lastAuthCode == null) {
            throw new IllegalStateException("no MyCard pay screen was opened");
        }
        String[] trade = trades.get(lastAuthCode);
        JSONObject result = new JSONObject();
        try {
            result.put("returnCode", "1");
            result.put("returnMsg", "OK");
            result.put("payResult", "3");
            result.put("facTradeSeq", trade == null ? "" : trade[0]);
            result.put("authCode", lastAuthCode);
            result.put("amount", trade == null ? "" : trade[1]);
            result.put("currency", trade == null ? "" : trade[2]);
            result.put("myCardTradeNo", "MCT" + (++tradeCount));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Intent().putExtra(Config.PaySDK_Result, result.toString());
    }
}
