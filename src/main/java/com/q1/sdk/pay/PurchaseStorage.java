/*
 * Keeps unconfirmed purchases in the private preferences file "q1SdkData" as one JSON object
 * string under "q1google_orders_purchase", keyed by order id, with each purchase's toJson form as
 * the value. Each method reads the whole string, changes the object and writes it back with a
 * synchronous commit, so every save or removal rewrites the full set.
 */
package com.q1.sdk.pay;

import android.content.Context;
import android.content.SharedPreferences;

import com.q1.sdk.pay.billing.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseStorage {

    /**
     * Returns true only when a new order id was added and the commit succeeded; a duplicate order
     * id, a JSON error or a failed write all return false and leave storage unchanged.
     */
    public static boolean savePurchase(Context context, Purchase purchase) {
        boolean isSaveSucceed = false;
        //save purchase
        SharedPreferences preferences = context.getSharedPreferences("q1SdkData", context.MODE_PRIVATE);
        // A missing key starts an empty object, while stored text that is not valid JSON makes the
        // save fail instead of replacing that text.
        String purchaseString = preferences.getString("q1google_orders_purchase", null);
        try {
            JSONObject jsonObject;
            if (purchaseString == null) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(purchaseString);
            }

            if (!jsonObject.has(purchase.getOrderId())) {
                jsonObject.put(purchase.getOrderId(), purchase.toJson());
                String finalJsonString = jsonObject.toString();
                isSaveSucceed = preferences.edit().putString("q1google_orders_purchase", finalJsonString).commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isSaveSucceed;
    }


    /**
     * Does nothing when nothing is stored, when the order id is absent or when the stored text
     * cannot be parsed.
     */
    public static void removePurchase(Context context, Purchase purchase) {
        SharedPreferences preferences = context.getSharedPreferences("q1SdkData", context.MODE_PRIVATE);
        String purchaseString = preferences.getString("q1google_orders_purchase", null);
        if (purchaseString != null) {
            try {
                JSONObject mPurchase = new JSONObject(purchaseString);
                if (mPurchase.has(purchase.getOrderId())) {
                    mPurchase.remove(purchase.getOrderId());
                    preferences.edit().putString("q1google_orders_purchase", mPurchase.toString()).commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Never returns null: with no stored data it returns an empty list, and any exception or error
     * while parsing stops reading but keeps the purchases already added, in the JSON object's key
     * order.
     */
    public static List<Purchase> loadPurchases(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("q1SdkData", context.MODE_PRIVATE);
        String purchaseString = preferences.getString("q1google_orders_purchase", null);
        List<Purchase> purchases = new ArrayList<>();
        if (purchaseString != null) {
            try {
                JSONObject mPurchase = new JSONObject(purchaseString);
                Iterator<String> iterator = mPurchase.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each value is rebuilt by Purchase.fromJson from the object that savePurchase
                    // stored.
                    Purchase purchase = new Purchase().fromJson(mPurchase.getJSONObject(key.toString()));
                    purchases.add(purchase);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
        return purchases;
    }
}
