/*
 * Runs in-app purchases through IabHelper and keeps each bought item stored locally until the SDK
 * server confirms it. setup must run first: it creates the helper and, on success, sets setupDone
 * and queries inventory, which saves, consumes and resubmits leftover purchases. startPurchase
 * submits an order to the server, then launches the billing flow with a payload of order, user and
 * actor ids. purchaseListener stores, consumes and reports the result, then submits it for
 * confirmation. A stored purchase is removed only after a successful server response, and the host
 * activity must pass its results to handleActivityResult.
 */
package com.q1.sdk.pay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.q1.sdk.internal.CallbackDispatcher;
import com.q1.sdk.internal.RecordStore;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.task.ApiErrorHandler;
import com.q1.sdk.internal.report.OrderCallback;
import com.q1.sdk.internal.report.UserApi;
import com.q1.sdk.pay.billing.IabHelper;
import com.q1.sdk.pay.billing.IabResult;
import com.q1.sdk.pay.billing.Inventory;
import com.q1.sdk.pay.billing.Purchase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayHelper {
    private static GooglePayHelper instance = null;

    private IabHelper billingHelper;
    /**
     * Set only by a successful setup callback and never cleared, not even by dispose;
     * startPurchase refuses to buy while it is false.
     */
    private boolean setupDone;

    /**
     * One ApiErrorHandler instance is passed to every order and confirmation request this class
     * makes.
     */
    private ApiErrorHandler requestHelper = new ApiErrorHandler();

    private GooglePayHelper() {
    }

    public static GooglePayHelper getInstance() {
        if (instance == null) {
            instance = new GooglePayHelper();
        }
        return instance;
    }

    /**
     * Replaces any earlier helper with a new one bound to this activity, with debug logging
     * following the SDK's log flag. Setup completes asynchronously, so setupDone may still be
     * false right after this returns.
     */
    public void setup(Activity activity) {
        billingHelper = new IabHelper(activity, "");
        billingHelper.enableDebugLogging(SdkInternal.getInstance().isLogEnabled(), "TobinIabHelper");


        Log.d("Q1SDK", "Starting setup.");
        billingHelper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                Log.d("Q1SDK", "Setup finished.");
                if (!result.isSuccess()) {
                    Log.d("Q1SDK", "Setup fail.");
                    return;
                }

                // dispose may have nulled the helper before the asynchronous setup finished; in
                // that case setup counts as failed and no inventory query runs.
                if (billingHelper == null) {
                    Log.d("Q1SDK", "Setup fail.");
                    return;
                }

                setupDone = true;
                Log.d("Q1SDK", "Setup success.");
                // Querying right after setup picks up purchases that were paid for but not yet
                // consumed or confirmed in an earlier session.
                queryInventory();//query local.
            }
        });
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * An IabException, which the log attributes to another running operation, skips this query
     * with no retry.
     */
    private void queryInventory() {
        Log.i("Q1SDK", "Query inventory start");
        try {
            billingHelper.queryInventoryAsync(queryInventoryListener);
        } catch (IabHelper.IabException e) {
            Log.i("Q1SDK", "Error queryInventoryAsync. Another async operation in progress.");
            e.printStackTrace();
        }
    }

    public void startPurchase(final Activity activity, String serverId, final String userId, String price, String productNo, String orderNo, String orderSign, final String currency) {
        // productNo may hold several ids joined by '*', and the last one is the product id passed
        // to the flow; "a*b*gem100" gives sku "gem100", and a value without '*' is used whole.
        final String[] productIds = productNo.split("\\*");
        final String sku = productIds[productIds.length - 1];
        Log.e("Q1SDK", "googlePay sku: " + sku);

        // Without a finished setup, no purchase is attempted. Setup restarts in the background,
        // without the inventory query, and this call reports failure code 1002 at once, so the
        // caller has to try again after setup succeeds.
        if (!setupDone) {
            billingHelper.startSetup(new IabHelper.SetupFinishedListener() {
                @Override
                public void onSetupFinished(IabResult result) {
                    Log.d("Q1SDK", "Setup finished.");
                    if (!result.isSuccess()) {
                        Log.d("Q1SDK", "Setup fail.");
                        Toast.makeText(activity, "google play billing init fail.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (billingHelper == null) {
                        Log.d("Q1SDK", "Setup fail.");
                        return;
                    }

                    setupDone = true;
                    Log.d("Q1SDK", "Setup success.");
                }
            });
            CallbackDispatcher.getInstance().notifyGooglePayFailure(1002, "google play billing init fail.");
            CallbackDispatcher.getInstance().notifyPayError(1002, "google play billing init fail");

            Activity sdkActivity = SdkInternal.getInstance().getActivity();
            if (sdkActivity != null) {
                Toast.makeText(sdkActivity, "google play billing init fail.", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // 请求渠道下单
        UserApi.submitOrder(1, currency, serverId, userId, price, productNo, orderNo, orderSign, new OrderCallback() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("Tobin", "MOrderAdd: " + jsonObject.toString());
                final String orderId = jsonObject.optString("orderid", "");

                try {

                    //设置订单参数
                    JSONObject payload = new JSONObject();
                    payload.put("orderid", orderId);
                    payload.put("userid", userId);

                    // A record id of 0 is sent as the string "10000" ("1000" plus "0"), and a
                    // toast asks the game to report the role first; any other id is sent as its
                    // decimal text.
                    if (RecordStore.getRecordId() == 0) {
                        payload.put("actorid", "1000" + RecordStore.getRecordId());
                        Toast.makeText(SdkInternal.getInstance().getActivity(), "RoleID is null,Please called Q1PlatformSDK.userEvent()", Toast.LENGTH_LONG).show();
                    } else {
                        payload.put("actorid", RecordStore.getRecordId() + "");
                    }
                    Log.i("Q1SDK", "MOrderAdd extra json" + payload.toString());

                    if (activity != null) {
                        // Request code 10001 must match the one handleActivityResult checks, or
                        // the result never reaches purchaseListener. The payload JSON is passed as
                        // the flow's extra data string.
                        billingHelper.launchPurchaseFlow(activity, sku, 10001, purchaseListener, payload.toString());
                    } else {
                        Log.e("Q1SDK", "Activity NullPointerException: Please reinitialize SDK!");
                    }
                } catch (IabHelper.IabException e) {
                    // These failures surface only as toasts; no CallbackDispatcher notification is
                    // sent for them.
                    Log.i("Q1SDK", "Error launching purchase flow. Another async operation in progress.");
                    Toast.makeText(SdkInternal.getInstance().getActivity(), "Another async operation in progress.Please restart the game.", Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    Toast.makeText(SdkInternal.getInstance().getActivity(), "Use of numeric types not available to JSON.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, int msgId) {
                // Server codes 2 and 1 get specific toasts and every other code gets a generic
                // retry message; msgId is ignored here, and no pay callback fires.
                if (code == 2) {
                    Toast.makeText(SdkInternal.getInstance().getActivity(), "User account incorrect!", Toast.LENGTH_LONG).show();
                } else if (code == 1) {
                    Toast.makeText(SdkInternal.getInstance().getActivity(), "Order signature error", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SdkInternal.getInstance().getActivity(), "The order number failed. Please try again later.", Toast.LENGTH_LONG).show();
                }
            }
        }, requestHelper);
    }

    /**
     * 本都查询所有商品
     */
    private IabHelper.QueryInventoryListener queryInventoryListener = new IabHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d("Q1SDK", "Query inventory finished.");

            // A null or failed result stops here before inv is touched, so nothing is saved,
            // consumed or resubmitted until the next query.
            if (result == null || result.isFailure()) {
                Log.e("Q1SDK", "Failed to query inventory: " + result);
                return;
            }

            List<Purchase> list = inv.getAllPurchases();
            Log.i("Q1SDK", " List<Purchase>:" + list.toString() + " list:" + list.size());

            if (list.size() > 0) {
                for (Purchase purchase : list) {
                    Log.i("Q1SDK", purchase.getOriginalJson());
                    // Each purchase is saved before it is consumed. savePurchase returns false for
                    // an order id that is already stored, so such a purchase is not consumed again
                    // here.
                    boolean isSaveSucceed = PurchaseStorage.savePurchase(SdkInternal.getInstance().getActivity(), purchase);
                    if (isSaveSucceed) {
                        consumePurchase(purchase);
                    }
                }
            }

            // Reads every stored purchase, including those just saved, and submits each for server
            // confirmation; each is removed only when its own confirmation succeeds, so failures
            // stay for the next query.
            List<Purchase> purchases = PurchaseStorage.loadPurchases(SdkInternal.getInstance().getActivity());
            if (purchases.size() > 0) {
                Log.i("Q1SDK", "SharedPreferences Local Purchase: " + purchases.toString());
                // confirm purchases still stored locally with the server
                for (final Purchase purchase : purchases) {
                    Log.i("Q1SDK", purchase.getOriginalJson());
                    UserApi.submitPurchase(purchase.getOriginalJson(), purchase.getSignature(), "", new OrderCallback() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            Log.d("Q1SDK", "mGotInventoryListener PayOrderConfirm onResponse.");
                            PurchaseStorage.removePurchase(SdkInternal.getInstance().getActivity(), purchase);
                        }

                        @Override
                        public void onError(int code, int msgId) {
                            Log.d("Q1SDK", "PayOrderConfirm onError. code: " + code + " msgId: " + msgId);
                        }
                    }, requestHelper);
                }
            }
        }
    };

    private IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult result, final Purchase purchase) {
            Log.d("Q1SDK", "Purchase finished: " + result + ", purchase: " + purchase);

            // ITEM_ALREADY_OWNED triggers an inventory query so the owned item gets saved,
            // consumed and resubmitted. Every failure, that one included, is still reported to the
            // game with the response code and with code 1002.
            if (result.isFailure()) {//error
                Log.d("Q1SDK", "Error purchasing: " + result);
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                    queryInventory();
                }

                CallbackDispatcher.getInstance().notifyGooglePayFailure(result.getResponse(), result.getMessage());
                CallbackDispatcher.getInstance().notifyPayError(1002, result.getMessage());
                return;
            }

            Log.d("Q1SDK", "Purchase successful.");
            Log.i("Q1SDK", "getSignature: " + purchase.getSignature());
            Log.i("Q1SDK", "getOriginalJson: " + purchase.getOriginalJson());


            // Saving comes before consumption so the purchase stays in storage after the billing
            // side stops listing it. If saving fails, for example because the order id is already
            // stored, it is not consumed here.
            boolean isSaveSucceed = PurchaseStorage.savePurchase(SdkInternal.getInstance().getActivity(), purchase);
            if (isSaveSucceed) {
                consumePurchase(purchase);
            }

            //callback developer
            CallbackDispatcher.getInstance().notifyGooglePaySuccess(purchase.getOriginalJson(), purchase.getSignature());
            // The game hears of success before the server confirms the purchase; confirmation runs
            // afterwards and its outcome is never passed to the game.
            CallbackDispatcher.getInstance().notifyPayResponse(1001, "Q1_PAY_SUCCESS");

            UserApi.submitPurchase(purchase.getOriginalJson(), purchase.getSignature(), "", new OrderCallback() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Log.d("Q1SDK", "PayOrderConfirm onResponse.");
                    // Removing only on server success keeps the purchase for resubmission by the
                    // next inventory query.
                    PurchaseStorage.removePurchase(SdkInternal.getInstance().getActivity(), purchase);
                }

                @Override
                public void onError(int code, int msgId) {
                    Log.d("Q1SDK", "PayOrderConfirm onError. code: " + code + " msgId: " + msgId);

                    try {
                        // msgId goes to the int overload of Toast.makeText, so it is treated as a
                        // string resource id; any exception, such as an unknown id or a missing
                        // activity, is caught and logged.
                        Toast.makeText(SdkInternal.getInstance().getActivity(), msgId, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, requestHelper);
        }
    };

    /**
     * Only logs the outcome; the stored copy of the purchase is left as it is whether consumption
     * succeeds or fails.
     */
    private IabHelper.ConsumeFinishedListener consumeListener = new IabHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("Q1SDK", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d("Q1SDK", "Consumption successful. Provisioning.");
            } else {
                Log.d("Q1SDK", "Error while consuming: " + result);
            }
        }
    };

    /**
     * An IabException, logged as another operation in progress, leaves the purchase unconsumed but
     * still stored.
     */
    private void consumePurchase(Purchase purchase) {
        try {
            billingHelper.consumeAsync(purchase, consumeListener);
        } catch (IabHelper.IabException e) {
            Log.d("Q1SDK", "Error consuming gas. Another async operation in progress.");
            e.printStackTrace();
        }
    }


    /**
     * Returns true only for request code 10001 when a helper exists and accepts the result; on
     * false the host has to handle the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == 10001 && billingHelper != null && billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * After a successful dispose the helper is null, so setup must run again before the next
     * purchase; if dispose throws, the old helper is kept.
     */
    public void dispose() {
        Log.i("Q1SDK", "GooglePayHelper onDestroy mHelper dispose");
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
                billingHelper = null;
            } catch (IabHelper.IabException e) {
                e.printStackTrace();
            }
        }
    }
}
