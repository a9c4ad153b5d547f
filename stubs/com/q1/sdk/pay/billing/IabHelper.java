/*
 * Stand-in for the boundary to the store's (Google Play) in-app billing service, which cannot be
 * had here. It keeps the store's side in memory for the process: the purchases the user owns and
 * the purchase flow in progress. Set-up always works; the inventory is what the store holds; a
 * purchase flow starts the store's buy screen (an Intent for the request code) and ends when the
 * host hands its activity result back: unpaid (user cancelled) unless that result is the store's
 * paid answer, which only a test's own call makes (paidResult); consume removes an owned purchase;
 * dispose ends the helper.
 */
package com.q1.sdk.pay.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** The store's buy screen, with the extras EXTRA_SKU and EXTRA_PAYLOAD. */
    public static final String ACTION_BUY = "com.q1.sdk.pay.billing.BUY";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_PAYLOAD = "developerPayload";
    /** The extras of the buy screen's result. */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** The store's side: what the user owns (bought, not consumed). */
    private static final List<Purchase> owned = new ArrayList<>();
    private static final AtomicLong orderSeq = new AtomicLong(1000);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private String debugTag = "IabHelper";
    private boolean setupDone;
    private boolean disposed;

    private PurchaseFinishedListener pendingListener;
    private int pendingRequestCode;
    private String pendingSku;

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabException extends Exception {
        public IabException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
        // the stand-in store neither binds a service nor checks signatures against the key
    }

    public void enableDebugLogging(boolean enable, String tag) {
        this.debug = enable;
        this.debugTag = tag;
    }

    private void log(String msg) {
        if (debug) {
            Log.d(debugTag, msg);
        }
    }

    public void startSetup(SetupFinishedListener listener) {
        if (disposed) {
            listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "IabHelper was disposed of."));
            return;
        }
        setupDone = true;
        log("Billing service connected.");
        // The listener runs synchronously, before startSetup returns, because no billing service
        // connection is awaited here; a helper bound to the store's billing service reports from
        // its service-connection callback instead.
        listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    private void checkReady(String operation) throws IabException {
        if (disposed || !setupDone) {
            throw new IabException("IabHelper is not set up (" + operation + ").");
        }
    }

    public void queryInventoryAsync(final QueryInventoryListener listener) throws IabException {
        checkReady("queryInventory");
        final Inventory inventory;
        synchronized (owned) {
            inventory = new Inventory(owned);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String extraData) throws IabException {
        checkReady("launchPurchaseFlow");
        if (pendingListener != null) {
            throw new IabException("Another async operation in progress (launchPurchaseFlow).");
        }
        synchronized (owned) {
            for (Purchase p : owned) {
                if (sku.equals(p.getSku())) {
                    listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item Already Owned"), null);
                    return;
                }
            }
        }
        pendingListener = listener;
        pendingRequestCode = requestCode;
        pendingSku = sku;
        log("Launching buy intent for " + sku + ". Request code: " + requestCode);
        try {
            activity.startActivityForResult(new Intent(ACTION_BUY)
                    .putExtra(EXTRA_SKU, sku)
                    .putExtra(EXTRA_PAYLOAD, extraData), requestCode);
        } catch (RuntimeException e) {
            pendingListener = null;
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        }
    }

    /**
     * Ends the purchase flow started for requestCode with the buy screen's result. Returns false
     * when the result is not for this helper's flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingListener == null || requestCode != pendingRequestCode) {
            return false;
        }
        PurchaseFinishedListener listener = pendingListener;
        pendingListener = null;
        if (resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR) == BILLING_RESPONSE_RESULT_OK) {
            try {
                Purchase purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
                        data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                if (pendingSku.equals(purchase.getSku())
                        && sign(purchase.getOriginalJson()).equals(purchase.getSignature())) {
                    synchronized (owned) {
                        owned.add(purchase);
                    }
                    listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                    return true;
                }
            } catch (JSONException | NullPointerException e) {
                log("Bad purchase data: " + e);
            }
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Signature verification failed for sku " + pendingSku), null);
            return true;
        }
        listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) throws IabException {
        checkReady("consume");
        boolean removed = false;
        synchronized (owned) {
            Iterator<Purchase> it = owned.iterator();
            while (it.hasNext()) {
                if (it.next().getOrderId().equals(purchase.getOrderId())) {
                    it.remove();
                    removed = true;
                }
            }
        }
        final IabResult result = removed
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void dispose() throws IabException {
        log("Disposing.");
        setupDone = false;
        disposed = true;
        pendingListener = null;
    }

    /**
     * The store's paid answer to a buy screen this helper started (a test's own call: nothing in
     * the SDK pays by itself).
     */
    public static Intent paidResult(Intent buyIntent) {
        try {
            JSONObject data = new JSONObject();
            data.put("orderId", "GPA.0000-" + orderSeq.incrementAndGet());
            data.put("productId", buyIntent.getStringExtra(EXTRA_SKU));
            data.put("purchaseTime", System.currentTimeMillis());
            data.put("purchaseState", 0);
            data.put("developerPayload", buyIntent.getStringExtra(EXTRA_PAYLOAD));
            data.put("purchaseToken", UUID.randomUUID().toString());
            String json = data.toString();
            return new Intent()
                    .putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK)
                    .putExtra(RESPONSE_INAPP_PURCHASE_DATA, json)
                    .putExtra(RESPONSE_INAPP_SIGNATURE, sign(json));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The purchases the store holds now. */
    public static List<Purchase> ownedPurchases() {
        synchronized (owned) {
            return new ArrayList<>(owned);
        }
    }

    /** The stand-in store's signature of the purchase JSON: Base64 of its SHA-256. */
    public static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
