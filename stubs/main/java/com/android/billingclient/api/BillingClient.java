/*
 * Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library 2.x), which
 * is not served here and needs the Play Store app. It answers "unpaid":
 * - setup succeeds;
 * - SKU queries return the products the server's product list gives (GET
 *   {gamemaster.server}/api/v1/android/products, matched by partnerId); nothing is made up;
 * - no purchase exists, and every purchase flow ends as USER_CANCELED;
 * - only a test may create a purchase, through testPurchase(String); consuming it removes it.
 * Callbacks arrive on the main thread, as with the real client. Only the members this app calls.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    /** The system property holding the replacement server's base address (scheme://host[:port]). */
    private static final String SERVER_PROPERTY = "gamemaster.server";

    /** Purchases made by a test through testPurchase and not yet consumed. */
    private static final List<Purchase> testPurchases = new ArrayList<>();
    private static int testOrderCount = 0;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, unlike the library, which uses it to reach the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * FOR TESTS ONLY: records a paid, unacknowledged purchase of the given SKU, as if the user had
     * bought it in Google Play. Nothing in the app calls this.
     */
    public static Purchase testPurchase(String sku) {
        JSONObject json = new JSONObject();
        try {
            synchronized (testPurchases) {
                testOrderCount++;
                json.put("orderId", "GPA.test-" + testOrderCount);
            }
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("acknowledged", false);
            Purchase purchase = new Purchase(json.toString());
            synchronized (testPurchases) {
                testPurchases.add(purchase);
            }
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup never fails here and binds to no service, unlike the library, which can report
     * BILLING_UNAVAILABLE or a disconnect.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    /**
     * Only clears the flag; the library also unbinds its service.
     */
    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        if (!ready) {
            responseListener.onSkuDetailsResponse(
                    new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                List<SkuDetails> details = null;
                try {
                    details = queryServerProducts(params.getSkusList(), params.getSkuType());
                    result = new BillingResult(BillingResponseCode.OK, "");
                } catch (IOException | JSONException e) {
                    result = new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, String.valueOf(e));
                }
                final BillingResult finalResult = result;
                final List<SkuDetails> finalDetails = details;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseListener.onSkuDetailsResponse(finalResult, finalDetails);
                    }
                });
            }
        }, "billing-sku-query").start();
    }

    /** The user never pays here: the flow opens and ends as cancelled. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), null);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * skuType is ignored here, unlike the library: every test purchase is returned for in-app and
     * subscription queries alike.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(
                    new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
        }
        List<Purchase> purchases;
        synchronized (testPurchases) {
            purchases = new ArrayList<>(testPurchases);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }

    /**
     * Only tokens made by testPurchase can be consumed here; any other token gets ITEM_NOT_OWNED,
     * while the library asks Google Play.
     */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            synchronized (testPurchases) {
                Iterator<Purchase> it = testPurchases.iterator();
                while (it.hasNext()) {
                    if (it.next().getPurchaseToken().equals(params.getPurchaseToken())) {
                        it.remove();
                        code = BillingResponseCode.OK;
                        break;
                    }
                }
            }
        }
        final BillingResult result = new BillingResult(code, "");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, params.getPurchaseToken());
            }
        });
    }

    /**
     * Reads the server's product list and returns the products whose partnerId is one of the
     * SKUs asked for.
     */
    private static List<SkuDetails> queryServerProducts(List<String> skus, String skuType)
            throws IOException, JSONException {
        List<SkuDetails> result = new ArrayList<>();
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            throw new IOException("no server set in " + SERVER_PROPERTY);
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(server + "/api/v1/android/products").openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            int status = conn.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("products: HTTP " + status);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            JSONArray products = new JSONObject(out.toString("UTF-8")).optJSONArray("products");
            if (products == null || skus == null) {
                return result;
            }
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                String sku = product.optString("partnerId");
                if (sku.isEmpty() || !skus.contains(sku)) {
                    continue;
                }
                JSONObject json = new JSONObject();
                json.put("productId", sku);
                json.put("type", skuType);
                // The price is the server's text, not a price formatted by Google Play as in the
                // library.
                json.put("price", product.optString("price"));
                json.put("title", product.optString("productName"));
                json.put("description", product.optString("description"));
                result.add(new SkuDetails(json.toString()));
            }
            return result;
        } finally {
            conn.disconnect();
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /**
         * Does nothing here; in the library, build throws unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Checks nothing here; in the library, build throws when no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
