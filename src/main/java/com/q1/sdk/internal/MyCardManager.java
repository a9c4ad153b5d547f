/*
 * Runs a MyCard payment from start to finish. An order is submitted to the server, and the
 * returned authcode is used to start the MyCard SDK payment screen. The activity result from that
 * screen is then checked for success. A successful payment is reported with UserApi.checkPurchase.
 * If that report fails, the payment JSON is saved in SharedPreferences under its facTradeSeq.
 * resendPendingPayments later reloads every saved payment and reports it again, deleting an entry
 * once the server responds.
 */
package com.q1.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.q1.sdk.internal.task.ApiErrorHandler;
import com.q1.sdk.internal.report.OrderCallback;
import com.q1.sdk.internal.report.UserApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardManager {
    /**
     * The holder idiom creates the instance when SingletonHolder is first loaded, which is the
     * first getInstance call, and JVM class initialisation makes that creation thread-safe.
     */
    public static MyCardManager getInstance() {
        return SingletonHolder.instance;
    }

    static class SingletonHolder {
        private static final MyCardManager instance = new MyCardManager();
    }


    /**
     * This shared handler is used only for order submission, while result checks and resends each
     * create their own ApiErrorHandler.
     */
    private ApiErrorHandler errorHandler = new ApiErrorHandler();

    /**
     * 生成MyCard订单
     */
    public void requestMyCardOrder(String serverId, String userId, String price,
                                   String productNo, String orderNo, String orderSign, String currency) {
        // The payment screen starts only when the response has a non-empty authcode; an empty or
        // missing authcode ends the flow silently.
        UserApi.submitOrder(2, currency, serverId, userId, price, productNo, orderNo, orderSign,
                new OrderCallback() {
                    @Override
                    public void onResponse(final JSONObject json) {
                        SdkLog.logInfo("Devon MOrderAdd json: " + json.toString());
                        String authCode = json.optString("authcode", "");
                        Log.e("AuthCode", authCode);
                        if (!TextUtils.isEmpty(authCode)) {
                            try {
                                // Loading the SDK class first means a build without the MyCard SDK
                                // logs and returns here instead of failing on the constructor
                                // below.
                                Class.forName("tw.com.mycard.paymentsdk.MyCardSDK");
                            } catch (ClassNotFoundException e) {
                                SdkLog.logInfo("tw.com.mycard.paymentsdk.MyCardSDK is null");
                                return;
                            }
                            MyCardSDK mycardSDK = new MyCardSDK(SdkInternal.getInstance().getActivity());
                            // The SDK receives the debug flag and a one-element array holding the
                            // authcode.
                            mycardSDK.StartPayActivityForResult(SdkInternal.getInstance().isDebugMode(), new String[]{
                                    authCode
                            });
                        }
                    }

                    @Override
                    public void onError(int reason, int stringRes) {
                        SdkLog.logInfo("Devon MOrderAdd code: " + reason + " //msgId:" + stringRes);
                        // Reason 2 shows the account message and reason 1 the signature message;
                        // every other reason gets the generic try-again message.
                        if (reason == 2) {
                            Toast.makeText(SdkInternal.getInstance().getActivity(), "User account incorrect!", Toast.LENGTH_LONG).show();
                        } else if (reason == 1) {
                            Toast.makeText(SdkInternal.getInstance().getActivity(), "Order signature error", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(SdkInternal.getInstance().getActivity(), "The order number failed. Please try again later.", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                errorHandler);

    }

    public void onMyCardActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored, and any result code other than
        // RESULT_OK, including a cancel, shows the cancellation toast.
        if (requestCode == 9999) {
            if (Activity.RESULT_OK == resultCode) {
                Log.e("Q1SDK", "mycardsdk onActivityResult Activity.RESULT_OK");
                try {
                    // This expects data to carry a PaySDK_Result JSON string; malformed JSON is
                    // caught below and only printed, so the user sees no toast.
                    final JSONObject result = new JSONObject(data.getStringExtra(Config.PaySDK_Result));
                    Log.e("Q1SDK", "mycardsdk PaySDK_Result:" + result.toString());
                    /**
                     * (returnCode=1 & payResult=3)  //表交易成功
                     */
                    if ("1".equals(result.optString("returnCode")) && "3".equals(result.optString("payResult"))) {
                        // The full SDK result is sent to the server; nothing is stored on success,
                        // but on error it is saved for resendPendingPayments to retry.
                        UserApi.checkPurchase(result.toString(), new OrderCallback() {
                            @Override
                            public void onResponse(JSONObject result) {
                                SdkLog.logInfo("MyCardNotify onActivityResult onResponse json：" + result);
                            }

                            @Override
                            public void onError(int reason, int stringRes) {
                                // SDK 交易补单记录
                                savePurchase(SdkInternal.getInstance().getActivity(), result);
                                SdkLog.logInfo("MyCardNotify onActivityResult onError code：" + reason);
                            }
                        },new ApiErrorHandler());
                    } else {
                        // A non-success result shows the SDK's returnMsg and is not stored.
                        Toast.makeText(SdkInternal.getInstance().getActivity(), "SDK交易失敗，returnMsg：" + result.optString("returnMsg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(SdkInternal.getInstance().getActivity(), "取消交易!", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * All pending payments live in one JSON object under a single preferences key, mapped by
     * facTradeSeq. If "A" is stored and data has facTradeSeq "B", the stored object becomes
     * {"A":…,"B":…} and the method returns true. A duplicate facTradeSeq leaves storage unchanged
     * and returns false. A missing facTradeSeq throws a JSONException, which is caught, so false
     * is returned.
     */
    private boolean savePurchase(Context context, JSONObject data) {
        boolean result = false;
        SharedPreferences SP = context.getSharedPreferences("q1MyCardData", Context.MODE_PRIVATE);
        String oldString = SP.getString("q1MyCardData_purchase", null);
        JSONObject oldJo;
        try {
            if (oldString == null) {
                oldJo = new JSONObject();
            } else {
                oldJo = new JSONObject(oldString);
            }
            if (!oldJo.has(data.getString("facTradeSeq"))) {
                oldJo.put(data.getString("facTradeSeq"), data);
                SharedPreferences.Editor editor = SP.edit().putString("q1MyCardData_purchase", oldJo.toString());
                // commit writes synchronously, so result reflects whether the write succeeded.
                result = editor.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Being static, this is called through the class from the resend callback. It deletes the
     * facTradeSeq entry and rewrites the object; nothing changes if nothing is stored or the key
     * is absent.
     */
    private static void removePurchase(Context context, JSONObject data) {
        SharedPreferences SP = context.getSharedPreferences("q1MyCardData", Context.MODE_PRIVATE);
        String oldString = SP.getString("q1MyCardData_purchase", null);
        if (oldString != null) {
            JSONObject oldJo;
            try {
                oldJo = new JSONObject(oldString);

                if (oldJo.has(data.getString("facTradeSeq"))) {
                    oldJo.remove(data.getString("facTradeSeq"));
                    SharedPreferences.Editor editor = SP.edit().putString("q1MyCardData_purchase", oldJo.toString());
                    editor.commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns every stored payment object, or an empty list when nothing is stored. Any Exception
     * or Error is caught and printed, and whatever was added before the failure is still returned.
     */
    private List<JSONObject> loadPendingPurchases(Context context) {
        SharedPreferences SP = context.getSharedPreferences("q1MyCardData", Context.MODE_PRIVATE);
        String oldString = SP.getString("q1MyCardData_purchase", null);
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONObject oldJo;
        if (oldString != null) {
            try {
                oldJo = new JSONObject(oldString);
                Iterator<?> keys = oldJo.keys();
                while (keys.hasNext()) {
                    list.add(oldJo.getJSONObject(keys.next().toString()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Each pending payment is reported on its own, and an entry is removed only in onResponse. An
     * error keeps it stored for the next call.
     */
    public void resendPendingPayments(Context context) {
        final List<JSONObject> list = loadPendingPurchases(context);
        if (list.size() > 0) {

            Log.i("Q1SDK", "SharedPreferences MyCard Local payResult: " + list.toString());
            for (final JSONObject purchase : list) {
                Log.i("Q1SDK", purchase.toString());
                UserApi.checkPurchase(purchase.toString()
                        , new OrderCallback() {
                    @Override
                    public void onResponse(JSONObject json) {
                        SdkLog.logInfo("MyCardOrderResult onResponse json：" + json);
                        // The entry is removed by the facTradeSeq of this purchase, so other
                        // pending entries stay untouched.
                        MyCardManager.removePurchase(context, purchase);
                    }

                    @Override
                    public void onError(int reason, int stringRes) {
                        SdkLog.logInfo("MyCardOrderResult onError code：" + reason);
                    }
                }, new ApiErrorHandler());
            }
        }
    }
}
