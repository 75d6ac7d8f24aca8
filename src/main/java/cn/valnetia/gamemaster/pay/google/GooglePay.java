/*
 * Wraps one shared BillingClient for in-app products. initBilling builds the client once, each
 * operation reconnects through startService before acting, and refreshProducts fills the
 * SkuDetails cache that purchase needs. purchase stores the caller's callback and partner id in
 * fields. onPurchasesUpdated then moves each bought item through createPayment on the server,
 * consumeByApp on the billing client and ServerNotifier, which retries the server notice for up to
 * 30 seconds. checkUnConsumePurchase runs the same chain for owned purchases, first submitting a
 * new server order for each. Results reach GooglePayCallback, while a waiting dialog on the weakly
 * held activity is shown or hidden along the way.
 */
package cn.valnetia.gamemaster.pay.google;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.data.ProductManager;
import cn.valnetia.gamemaster.dialog.PayWaiting;
import cn.valnetia.gamemaster.pay.order.GooglePayHandler;
import cn.valnetia.gamemaster.pay.order.PayOrdersApi;
import cn.valnetia.gamemaster.pay.model.OrdersResp;
import cn.valnetia.gamemaster.pay.model.ProductDetail;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dalvolin.common.network2.HttpResponseHandler;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * 谷歌支付
 */
public class GooglePay implements PurchasesUpdatedListener {

    /**
     * Keyed by each SkuDetails' do__5() value from the last successful query. It is cleared and
     * refilled only when a query returns a non-empty OK list, so a failed refresh keeps the old
     * entries. launchPurchaseFlow reads it, so refreshProducts must succeed before a purchase.
     */
    private Map<String, SkuDetails> productDetailsMap = new HashMap<>();
    private BillingClient billingClient;
    /**
     * Set together with partnerId by launchPurchaseFlow and read by onPurchasesUpdated. A later
     * purchase overwrites both, so update results go only to the latest caller; release sets this
     * to null.
     */
    private GooglePayCallback callback;
    private String partnerId;
    /**
     * Held weakly so the singleton does not keep the activity from being collected.
     * updatePayingState skips the dialog once the activity is gone.
     */
    private WeakReference<Activity> activityRef;

    private GooglePay() {
    }

    /**
     * INSTANCE is created when getInstance first loads Holder, and class initialization guarantees
     * that happens once.
     */
    private static class Holder{
        private static final GooglePay INSTANCE = new GooglePay();
    }

    public static GooglePay getInstance() {
        return Holder.INSTANCE;
    }

    public static boolean isFeatureTwoOn() {
        return UiUtils.isFeatureTwoOn();
    }

    /**
     * Returns false for a null context or when a client already exists, so only the first call
     * builds one; after release a new one can be built. This object is registered as the purchases
     * listener, with pending purchases enabled.
     */
    public boolean initBilling(Context context) {
        Log.d("googlepay", "init");
        if (context == null) {
            return false;
        }
        if (billingClient != null) {
            return false;
        }
        billingClient = BillingClient
                .newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        return true;
    }

    /**
     * Called before every operation. The same callback can also receive onFail later if the
     * service disconnects after a successful setup.
     */
    void startService(@NonNull final GooglePayCallback callback) {
        Log.d("googlepay", "startService");
        if (billingClient == null) {
            postFailResult(callback, -1);
            return;
        }
        Log.d("googlepay", "startService begin");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d("googlepay", "startService onBillingClientSetupFinished code " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    postSuccess(callback);
                } else {
                    postFailResult(callback, -1);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("googlepay", "startService onBillingServiceDisconnected");
                postFailResult(callback, -1);
            }
        });
    }

    /**
     * Fails with -3 for a null or empty id list or a missing client. Otherwise it reconnects and
     * passes any connection error code through unchanged.
     */
    public void refreshProducts(final List<String> productIds, final GooglePayCallback callback) {
        Log.d("googlepay", "refreshGoogleProducts " + (productIds == null ? "productIdList is null"
                : "productIdList size " + productIds.size()));
        if (productIds == null || productIds.isEmpty() || billingClient == null) {
            postFailResult(callback, -3);
            return;
        }
        startService(new GooglePayCallback() {
            @Override
            public void onSuccess() {
                doRefresh(productIds, callback);
            }

            @Override
            public void onFail(int errorCode) {
                Log.d("googlepay", "refreshGoogleProducts onFail errorCode " + errorCode);
                postFailResult(callback, errorCode);
            }
        });
    }

    void doRefresh(@NonNull List<String> productIds, final GooglePayCallback callback) {
        Log.d("googlepay", "doRefresh");
        SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
        paramsBuilder.setSkusList(productIds).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                             @Nullable List<SkuDetails> skuDetailsList) {
                Log.d("googlepay", "doRefresh onSkuDetailsResponse responseCode " +
                        billingResult.getResponseCode() + (skuDetailsList == null ? " skuDetailsList is null"
                        : " skuDetailsList size " + skuDetailsList.size()));
                // An OK reply with an empty list also counts as -3 and leaves the cache untouched.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    productDetailsMap.clear();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Log.d("googlepay", "doRefresh onSkuDetailsResponse skuDetails" + skuDetails);
                        productDetailsMap.put(skuDetails.do__5(), skuDetails);
                    }
                    postSuccess(callback);
                } else {
                    postFailResult(callback, -3);
                }
            }
        });
    }

    /**
     * Fails with -7 when the activity is gone or no client exists. After the connection attempt
     * the waiting dialog is hidden, whether the connection succeeded or failed.
     */
    public void purchase(final Activity activity, @NonNull final String productId, @NonNull final String partnerId,
                         final GooglePayCallback callback) {
        Log.d("googlepay", "purchase productId " + productId);
        if (UiUtils.isActivityGone(activity)) {
            postFailResult(callback, -7);
            return;
        }
        if (billingClient == null) {
            postFailResult(callback, -7);
            return;
        }
        // Stored so that createPayment and ServerNotifier can later show the waiting dialog on
        // this activity.
        activityRef = new WeakReference<>(activity);
        startService(new GooglePayCallback() {
            @Override
            public void onSuccess() {
                updatePayingState(activityRef, false);
                launchPurchaseFlow(activity, productId, partnerId, callback);
            }

            @Override
            public void onFail(int errorCode) {
                updatePayingState(activityRef, false);
                postFailResult(callback, errorCode);
            }
        });
    }

    void launchPurchaseFlow(@NonNull Activity activity, @NonNull String productId,
                            @NonNull String partnerId, GooglePayCallback callback) {
        // Fails with -9 when the product id was not in the last refresh. The early return leaves
        // the previous purchase's callback and partnerId in place.
        SkuDetails details = productDetailsMap.get(productId);
        if (details == null) {
            Log.d("googlepay", "purchase productsMap do not contains " + productId);
            postFailResult(callback, -9);
            return;
        }
        // The return value of launchBillingFlow is ignored; the outcome arrives in
        // onPurchasesUpdated, which reads these two fields.
        GooglePay.this.callback = callback;
        GooglePay.this.partnerId = partnerId;
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(details)
                .build();

        billingClient.launchBillingFlow(activity, purchaseParams);
    }

    /**
     * Fails with -5 without a client. Otherwise requestConsume runs only after a successful
     * reconnect.
     */
    public void checkUnConsumePurchase(final GooglePayCallback callback) {
        Log.d("googlepay", "checkUnConsumePurchase");
        if (billingClient == null) {
            postFailResult(callback, -5);
            return;
        }
        startService(new GooglePayCallback() {
            @Override
            public void onSuccess() {
                requestConsume(callback);
            }

            @Override
            public void onFail(int errorCode) {
                postFailResult(callback, errorCode);
            }
        });
    }

    void requestConsume(GooglePayCallback callback) {
        Log.d("googlepay", "requestConsume");
        // queryPurchases returns its result directly rather than through a listener, so this runs
        // inside the connection callback.
        Purchase.PurchasesResult purchasesResult = queryPurchases();
        List<Purchase> purchasedList = getPurchasedList(purchasesResult);
        // A null list and an empty list both mean nothing to consume, reported as -6.
        if (purchasedList == null || purchasedList.isEmpty()) {
            Log.d("googlepay", "requestConsume purchasedList is empty");
            postFailResult(callback, -6);//没有可消耗的订单
        } else {
            Log.d("googlepay", "requestConsume start consume size " + purchasedList.size());
            consumeAll(purchasedList, callback);
        }
    }

    /**
     * Only purchases whose if__4() value maps to a local ProductDetail through getPartnerProduct
     * are kept; if none match, the result is -6. Each kept purchase starts its own server order
     * and reports to the same callback. With two purchases, for example, the caller may get two
     * results.
     */
    private void consumeAll(@NonNull List<Purchase> purchasedList, final GooglePayCallback callback) {
        Log.d("googlepay", "consumeAll");
        Map<Purchase, ProductDetail> purchaseProductMap = new HashMap<>();
        ProductDetail detail;
        for (Purchase purchase : purchasedList) {
            detail = ProductManager.getInstance().getPartnerProduct(purchase.if__4());
            if (detail != null) {
                purchaseProductMap.put(purchase, detail); //仅处理本地有对应产品的购买
            }
        }
        if (purchaseProductMap.isEmpty()) {
            postFailResult(callback, -6);
            return;
        }
        Set<Map.Entry<Purchase, ProductDetail>> entries = purchaseProductMap.entrySet();
        ProductDetail productDetail;
        for (Map.Entry<Purchase, ProductDetail> entry : entries) {
            final Purchase purchase = entry.getKey();
            productDetail = entry.getValue();
            // Period is fixed at 1. The discount flag is true only for a discounted product when
            // the user cannot accelerate. The purchase's if__4() value serves as the partner id.
            createOrderBackground(purchase, productDetail.getProductId(),
                    productDetail.isDiscount() && !UserIdentifier.canAccelerate(),
                    purchase.if__4(), UserIdentifier.getAccelToken(), new GooglePayCallback() {
                        @Override
                        public void onSuccess() {
                            postSuccess(callback);
                        }

                        @Override
                        public void onFail(int errorCode) {
                            postFailResult(callback, errorCode);
                        }
                    });
        }
    }

    private void createOrderBackground(@NonNull final Purchase purchase, String productId, boolean discount, final String partnerId,
                                       String token, final GooglePayCallback callback) {
        Log.d("googlepay", "createOrderBackground purchase" + purchase +
                " productId " + productId);
        // Any empty argument, such as a missing token, fails with -5 before a request is made.
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(partnerId) || TextUtils.isEmpty(token)) {
            postFailResult(callback, -5);
            return;
        }
        PayOrdersApi.submitOrders(productId, 1, discount, token, new HttpResponseHandler(null, 0, 0) {
            @Override
            protected String getRequestTag() {
                return null;
            }

            @Override
            protected void onSuccess(int i, byte[] bytes) {
                Log.d("googlepay", "createOrderBackground " +
                        "partnerId " + partnerId + " onSuccess code " +
                        i + " responseData " + (bytes == null ? "is null" : new String(bytes)));
                // The server's order id becomes the partner id, and fromUpdate is false, so this
                // background path never shows the waiting dialog.
                OrdersResp response = OrdersResp.deSerialer(new String(bytes));
                if (response != null && !TextUtils.isEmpty(response.getOrderId())) {
                    handlePurchase(purchase, response.getOrderId(), false, callback);
                } else {
                    postFailResult(callback, -5);
                }
            }

            @Override
            protected void onComplete(int i, byte[] bytes) {
                Log.d("googlepay", "createOrderBackground partnerId " + partnerId +
                        " onFail code " + i + " responseData " + (bytes == null ? "is null" : new String(bytes)));
                // The server error number reaches the callback as is, not as a local negative
                // code.
                postFailResult(callback, i);
            }
        });
    }

    /**
     * Returns null without a client, which getPurchasedList treats as no purchases.
     */
    private Purchase.PurchasesResult queryPurchases() {
        if (billingClient == null) {
            return null;
        }
        return billingClient.queryPurchases(BillingClient.SkuType.INAPP);
    }

    /**
     * Returns null, not an empty list, when the result is null, not OK, or has no purchases.
     * Otherwise the returned list may still be empty after filtering: purchases whose new__3() is
     * true are skipped, and only the PURCHASED state is kept.
     */
    private List<Purchase> getPurchasedList(Purchase.PurchasesResult purchasesResult) {
        Log.d("googlepay", "getPurchasedList");
        if (purchasesResult == null) {
            Log.d("googlepay", "getPurchasedList purchasesResult == null");
            return null;
        }
        if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d("googlepay", "getPurchasedList responseCode is " + purchasesResult.getResponseCode() + " not OK");
            return null;
        }
        List<Purchase> purchases = purchasesResult.getPurchasesList();
        if (purchases == null || purchases.isEmpty()) {
            Log.d("googlepay", "getPurchasedList purchases is empty");
            return null;
        }
        Log.d("googlepay", "getPurchasedList check purchases size " + purchases.size());
        List<Purchase> purchasedList = new ArrayList<>(purchases.size());
        for (Purchase purchase : purchases) {
            Log.d("googlepay", "getPurchasedList p " + purchase);
            if (purchase.new__3()) {
                continue;
            }
            if (isPurchased(purchase)) {
                purchasedList.add(purchase);
            }
        }
        return purchasedList;
    }

    private boolean isPurchased(@NonNull Purchase purchase) {
        boolean purchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
        Log.d("googlepay", "isPurchased state " + purchase.getPurchaseState() + " " + purchased);
        return purchased;
    }

    /**
     * Returns null when nothing qualifies. Otherwise the queue holds each purchase's if__4() value
     * in list order.
     */
    public Queue<String> getPurchasedSkus() {
        Purchase.PurchasesResult purchasesResult = queryPurchases();
        List<Purchase> purchasedList = getPurchasedList(purchasesResult);
        if (purchasedList == null || purchasedList.isEmpty()) {
            return null;
        }
        Queue<String> skus = new ArrayDeque<>();
        for (Purchase purchase : purchasedList) {
            skus.add(purchase.if__4());
        }
        return skus;
    }


    /**
     * Returns null when the cache is empty. Order follows HashMap key iteration, not the query
     * order.
     */
    public List<String> getProductIds() {
        if (productDetailsMap.isEmpty()) {
            return null;
        }
        List<String> productIds = new ArrayList<>(productDetailsMap.size());
        for (String key : productDetailsMap.keySet()) {
            Log.d("googlepay", "getProductIds id " + key);
            productIds.add(key);
        }
        Log.d("googlepay", "getProductIds size " + productIds.size());
        return productIds;

    }

    /**
     * An OK code with a non-empty list handles every purchase using the stored callback and
     * partnerId. USER_CANCELED gives -8. Any other code, or OK with a null or empty list, gives
     * -7.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {
        Log.d("googlepay", "onPurchasesUpdated code " + billingResult.getResponseCode() + " purchases " +
                (purchases == null ? "is null" : purchases.size()));
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                purchases != null && !purchases.isEmpty()) {
            handlePurchases(purchases, callback);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            postFailResult(callback, -8);//用户取消
        } else {
            postFailResult(callback, -7);
        }
    }

    /**
     * Each purchase reports on its own, so the callback can fire once per purchase.
     */
    private void handlePurchases(@NonNull List<Purchase> purchases, final GooglePayCallback callback) {
        for (Purchase purchase : purchases) {
            handlePurchase(purchase, partnerId, true, callback);
        }
    }

    /**
     * A purchase not in the PURCHASED state, or an empty partnerId, fails with -5 before any
     * server call. The fixed value 21 is passed to createPayment as the channel id.
     */
    private void handlePurchase(@NonNull Purchase purchase, String partnerId, boolean fromUpdate,
                                final GooglePayCallback callback) {
        Log.i("googlepay", "handlePurchase getPurchaseState " + purchase.getPurchaseState());
        if (!isPurchased(purchase)) {
            postFailResult(callback, -5);
            return;
        }
        if (TextUtils.isEmpty(partnerId)) {
            postFailResult(callback, -5);
            return;
        }
        createPayment(purchase, partnerId, 21,
                UserIdentifier.getAccelToken(), fromUpdate, callback);
    }

    private void createPayment(@NonNull final Purchase purchase, @NonNull final String orderId, int channelId, String accToken, boolean fromUpdate,
                               final GooglePayCallback callback) {
        Log.d("googlepay", "createPayment purchase " + purchase + " orderId " + orderId);
        // The waiting dialog is shown only for a purchase update while
        // GooglePayHandler.googlePayInProgress is set. In every other case this call hides it.
        updatePayingState(activityRef, fromUpdate && GooglePayHandler.googlePayInProgress);
        HttpResponseHandler handler = new HttpResponseHandler(null, 0, 0) {
            @Override
            protected String getRequestTag() {
                return null;
            }

            @Override
            protected void onSuccess(int code, byte[] responseBody) {
                Log.d("googlepay", "createPayment purchase " +
                        purchase.if__4() +
                        " onSuccess code " + code + " responseData " +
                        (responseBody == null ? " is null" : new String(responseBody)));
                // Consumption happens only after the server accepts the payment order, and the
                // server notice only after consumption succeeds.
                consumeByApp(purchase, orderId, callback);
            }

            @Override
            protected void onComplete(int errno, byte[] responseBody) {
                Log.d("googlepay", "createPayment purchase " +
                        purchase.if__4() +
                        " onFail code " + errno + " responseData " +
                        (responseBody == null ? " is null" : new String(responseBody)));
                // Any server failure hides the dialog and is reported as -5; the server's errno
                // appears only in the log.
                updatePayingState(activityRef, false);
                postFailResult(callback, -5);
            }
        };
        PayOrdersApi.createPaymentOrder(orderId, accToken, channelId, purchase.do__5(), handler);
    }

    /**
     * Fails with -5 without a client, and with -6 when new__3() is true, the same flag
     * getPurchasedList filters on. The consume parameters are built from the purchase's for__4()
     * value and orderId.
     */
    private void consumeByApp(@NonNull final Purchase purchase, @NonNull final String orderId, final GooglePayCallback callback) {
        Log.d("googlepay", "consumeByApp");
        if (billingClient == null) {
            postFailResult(callback, -5);
            return;
        }
        if (purchase.new__3()) {
            postFailResult(callback, -6);
            return;
        }
        ConsumeResponseListener listener =
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult,
                                                  @NonNull String purchaseToken) {
                        Log.d("googlepay", "consumeByApp onConsumeResponse code " + billingResult.getResponseCode());
                        // Only an OK consume goes on to the server notice; any other code becomes
                        // -5.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            notifyServer(purchase, callback);
                        } else {
                            postFailResult(callback, -5);
                        }
                    }
                };

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .do__5(purchase.for__4())
                        .if__4(orderId)
                        .build();
        billingClient.consumeAsync(consumeParams, listener);
    }

    private void notifyServer(Purchase purchase, GooglePayCallback callback) {
        new ServerNotifier(activityRef, purchase, callback).send();
    }

    /**
     * A null callback is ignored, so results after release, which clears the stored callback, are
     * dropped.
     */
    private static void postSuccess(GooglePayCallback callback) {
        Log.d("googlepay", "postSuccess resultListener " + (callback == null ? " is null " : "is not null"));
        if (null != callback) {
            callback.onSuccess();
        }
    }

    private static void postFailResult(GooglePayCallback callback, int errorCode) {
        Log.d("googlepay", "postFailResult resultListener " +
                (callback == null ? "is null " : "is not null ") + errorCode);
        if (null != callback) {
            callback.onFail(errorCode);
        }
    }

    /**
     * Passing true shows the paying dialog only while the weakly held activity is still alive.
     * Passing false always hides it, whatever the reference holds.
     */
    private static void updatePayingState(WeakReference<Activity> activityRef, boolean inProgress) {
        if (inProgress) {
            if (activityRef == null) {
                return;
            }
            Activity activity = activityRef.get();
            if (UiUtils.isActivityGone(activity)) {
                return;
            }
            PayWaiting.show(activity, PayWaiting.WaitingMode.ACTION_MODE_PAYING);
        } else {
            PayWaiting.hide();
        }
    }

    /**
     * Tears down only when the client reports ready. Otherwise the client and callback stay, and
     * initBilling keeps returning false.
     */
    public void release() {
        if (billingClient != null && billingClient.isReady()) {
            callback = null;
            billingClient.endConnection();
            billingClient = null;
        }
    }


    /**
     * One instance is created per consumed purchase. It keeps the start time that bounds its retry
     * window and reposts itself through retryTask.
     */
    private static class ServerNotifier {
        private WeakReference<Activity> activityRef;
        @NonNull
        private Purchase purchase;
        private GooglePayCallback callback;
        private long startTime;
        private final Runnable retryTask = new Runnable() {
            @Override
            public void run() {
                send();
            }
        };

        ServerNotifier(WeakReference<Activity> activityRef,
                       @NonNull Purchase purchase,
                       GooglePayCallback callback) {
            this.activityRef = activityRef;
            this.purchase = purchase;
            this.callback = callback;
            // The window starts at construction, so it covers the first send and every retry.
            startTime = System.currentTimeMillis();
        }

        private void send() {
            Log.d("googlepay", "notifyServerPaySuccess");
            HttpResponseHandler responseHandler = new HttpResponseHandler(null, 0, 0) {
                @Override
                protected String getRequestTag() {
                    return null;
                }

                @Override
                protected void onSuccess(int code, byte[] responseBody) {
                    Log.d("googlepay",
                            "notifyServerPaySuccess onSuccess code " + code +
                                    " responseData " + (responseBody == null ? " null " : new String(responseBody)));
                    updatePayingState(activityRef, false);
                    // Only HTTP 201 counts as success. Any other success code retries like a
                    // failure; the dialog is already hidden at that point, while onComplete leaves
                    // it up.
                    if (HttpURLConnection.HTTP_CREATED == code) {
                        postSuccess(callback);
                    } else {
                        retryOrFail();
                    }
                }

                @Override
                protected void onComplete(int errno, byte[] responseBody) {
                    Log.d("googlepay",
                            "notifyServerPaySuccess onFail code " + errno +
                                    " responseData " + (responseBody == null ? " null " : new String(responseBody)));
                    retryOrFail();
                }
            };
            PayOrdersApi.notifyGooglePaySuccess(purchase.if__4(),
                    purchase.for__4(), UserIdentifier.getAccelToken(),
                    responseHandler);
        }

        /**
         * Within 30 seconds of construction, the notice is sent again after 1 second on the main
         * handler. For example, a failure at 29.5 s schedules one more try at about 30.5 s, and if
         * that fails the result is -10.
         */
        private void retryOrFail() {
            if (System.currentTimeMillis() - startTime < 30 * 1000L) {
                MainHandler.getInstance().postDelayed(retryTask, 1000L);
            } else {
                updatePayingState(activityRef, false);
                postFailResult(callback, -10);
            }
        }

    }

    /**
     * onFail receives either a local negative code (-1, -3, -5 to -10) or, from a background
     * order, the server's error number.
     */
    public interface GooglePayCallback {
        void onSuccess();

        void onFail(int errorCode);
    }
}
