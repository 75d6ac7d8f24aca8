/*
 * Stand-in for com.android.billingclient.api.BillingResult (Google Play Billing Library 2.x), which
 * is not served here. Only the members this app calls.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;
    /**
     * No getDebugMessage here, unlike the library.
     */
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
