/*
 * Stand-in for Play billing's purchase (Play billing is not reachable here): read from the purchase
 * JSON and its signature.
 */
package com.android.trivialdrive.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String orderId;
    private final String developerPayload;

    /**
     * itemType is ignored in this stub, whereas the sample's Purchase keeps it and returns it from
     * getItemType.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.sku = json.getString("productId");
        this.orderId = json.optString("orderId");
        this.developerPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
