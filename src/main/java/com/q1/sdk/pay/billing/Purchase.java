/*
 * Parses one store purchase from its JSON and signature, keeping the raw JSON so it can be stored
 * by toJson and rebuilt by fromJson. Order id and sku are always taken from the raw JSON, never
 * stored on their own.
 */
package com.q1.sdk.pay.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the store's purchase JSON (orderId, productId,
 * purchaseTime, purchaseState, developerPayload, purchaseToken) and the store's signature of it.
 */
public class Purchase {
    private String originalJson;
    private String signature;
    private String orderId;
    private String sku;

    /**
     * Leaves every field null until fromJson fills it.
     */
    public Purchase() {
    }

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        setData(jsonPurchaseInfo, signature);
    }

    private void setData(String jsonPurchaseInfo, String signature) throws JSONException {
        // Parsing happens before any field is set, so malformed JSON throws JSONException and
        // leaves the object unchanged.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // optString gives an empty string when orderId or productId is missing, so neither getter
        // returns null after a parse.
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /** The form PurchaseStorage keeps: the purchase JSON and its signature. */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // Only the raw JSON and signature are written; orderId and sku are derived again when
        // fromJson calls setData.
        o.put("originalJson", originalJson);
        o.put("signature", signature);
        return o;
    }

    /** Fills this purchase from what toJson wrote, and returns it. */
    public Purchase fromJson(JSONObject json) throws JSONException {
        // originalJson is required, and getString throws if it is absent; a missing signature
        // becomes an empty string. The instance itself is changed, so call this on a new
        // Purchase().
        setData(json.getString("originalJson"), json.optString("signature"));
        return this;
    }

    @Override
    public String toString() {
        return "Purchase:" + originalJson;
    }
}
