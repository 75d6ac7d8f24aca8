/*
 * Stand-in for com.android.billingclient.api.ConsumeParams (Google Play Billing Library 2.x),
 * which is not served here. The app calls the builder through its shrunk names: do__5 is
 * setPurchaseToken and if__4 is setDeveloperPayload; both spellings are here.
 */
package com.android.billingclient.api;

public class ConsumeParams {
    private final String purchaseToken;
    private final String developerPayload;

    private ConsumeParams(String purchaseToken, String developerPayload) {
        this.purchaseToken = purchaseToken;
        this.developerPayload = developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;
        private String developerPayload;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** Shrunk name of {@link #setPurchaseToken(String)}. */
        public Builder do__5(String purchaseToken) {
            return setPurchaseToken(purchaseToken);
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        /** Shrunk name of {@link #setDeveloperPayload(String)}. */
        public Builder if__4(String developerPayload) {
            return setDeveloperPayload(developerPayload);
        }

        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken, developerPayload);
        }
    }
}
