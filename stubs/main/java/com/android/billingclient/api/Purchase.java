/*
 * Stand-in for com.android.billingclient.api.Purchase (Google Play Billing Library 2.x), which is
 * not served here. The app calls the getters through their shrunk names: if__4 = getSku,
 * for__4 = getPurchaseToken, new__3 = isAcknowledged, do__5 = getOrderId; both spellings are here.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String originalJson;
    private final JSONObject parsedJson;

    /**
     * Only the JSON is taken: the library's constructor also takes the signature, which this stub
     * neither keeps nor returns through getSignature.
     */
    public Purchase(String jsonPurchaseInfo) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getOrderId() {
        return parsedJson.optString("orderId");
    }

    /** Shrunk name of {@link #getOrderId()}. */
    public String do__5() {
        return getOrderId();
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    /** Shrunk name of {@link #getSku()}. */
    public String if__4() {
        return getSku();
    }

    public String getPurchaseToken() {
        return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
    }

    /** Shrunk name of {@link #getPurchaseToken()}. */
    public String for__4() {
        return getPurchaseToken();
    }

    public boolean isAcknowledged() {
        return parsedJson.optBoolean("acknowledged", false);
    }

    /** Shrunk name of {@link #isAcknowledged()}. */
    public boolean new__3() {
        return isAcknowledged();
    }

    /** The JSON's purchaseState is 0 purchased, 4 pending (as Play sends it). */
    public int getPurchaseState() {
        switch (parsedJson.optInt("purchaseState", 1)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchaseList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchaseList) {
            this.billingResult = billingResult;
            this.purchaseList = purchaseList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchaseList;
        }
    }
}
