/*
 * Singleton cache of store products fetched from the account API. refresh() requests products for
 * the platform from getPlatform(). The response callback decodes the body and passes a non-empty
 * list to setProductDetails. That method rebuilds two maps, one by product id and, when the
 * GooglePay feature check is on, one by partner id, and then asks GooglePay to refresh those
 * partner ids. getPartnerProductDetails returns the partner products in the order of GooglePay's
 * product id list.
 */
package cn.valnetia.gamemaster.data;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.Log;

import cn.valnetia.gamemaster.token.HttpCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.pay.google.GooglePay;
import cn.valnetia.gamemaster.pay.model.ProductDetail;
import cn.valnetia.gamemaster.pay.model.Products;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ProductManager {

    /**
     * Keyed by getProductId; when two details share an id, the later one in the list replaces the
     * earlier.
     */
    private Map<String, ProductDetail> productDetailsById = new HashMap<>(8);
    /**
     * Keyed by partner id and filled only while GooglePay.isFeatureTwoOn() is true, and only for
     * details whose partner id is non-empty.
     */
    private Map<String, ProductDetail> partnerProductDetailsById = new HashMap<>(8);

    private ProductCallback callback = new ProductCallback();

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and class
     * initialization makes that happen once.
     */
    private static class SingletonHolder {
        private static ProductManager INSTANCE = new ProductManager();
    }

    public static ProductManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ProductManager() {
    }

    @UiThread
    public void refresh() {
        AccountApi.fetchProducts(getPlatform(), callback);
    }

    /**
     * Returns "huawei" when the UiUtils feature check is on and null otherwise; refresh passes
     * either value straight to fetchProducts.
     */
    public static String getPlatform() {
        if (UiUtils.isFeatureOneOn()) {
            return "huawei";
        }
        return null;
    }

    public void setProductDetails(List<ProductDetail> productDetails, GooglePay.GooglePayCallback callback) {
        Log.d("googlepay", "ProductManager setProductDetails resultListener " + (null == callback ? " is null" : " is not null"));
        // Both maps are cleared before any check, so a null or empty input leaves the manager
        // empty and getAllProductDetails then returns null.
        productDetailsById.clear();
        partnerProductDetailsById.clear();

        final boolean isSupported = GooglePay.isFeatureTwoOn();
        if (productDetails == null
                || productDetails.isEmpty()) {

            if (callback == null) return;

            // With no products, this fails with code -4 when the GooglePay feature is on and
            // otherwise reports success.
            if (isSupported) {
                callback.onFail(-4);
            } else {
                callback.onSuccess();
            }
            return;
        }
        List<String> partnerIds = new ArrayList<>(8);
        for (ProductDetail productDetail : productDetails) {
            String productId = productDetail.getProductId();
            productDetailsById.put(productId, productDetail);

            if (isSupported) {
                String partnerId = productDetail.getPartnerId();
                if (!TextUtils.isEmpty(partnerId)) {
                    partnerIds.add(partnerId);
                    partnerProductDetailsById.put(partnerId, productDetail);
                }
            }
        }
        if (isSupported) {
            // Here the callback is handed on, and the result is reported by GooglePay after it
            // refreshes the partner ids.
            GooglePay.getInstance().refreshProducts(partnerIds, callback);
        } else {
            if (null != callback) {
                callback.onSuccess();
            }
        }
    }

    /**
     * 获取所有商品数据
     */
    @Nullable
    public List<ProductDetail> getAllProductDetails() {
        // Order follows HashMap iteration, so it is not the order the server sent.
        if (productDetailsById.isEmpty()) return null;
        List<ProductDetail> result = new ArrayList<>(productDetailsById.size());
        result.addAll(productDetailsById.values());
        return result;
    }

    /**
     * 获取google商品信息，并按google商品排序<br/>
     * 注意，这个方法依赖于 {@link #partnerProductDetailsById}，需要先调一次 {@link #setProductDetails(List, GooglePay.GooglePayCallback)} 初始化一下 google 商品数据
     */
    @Nullable
    public List<ProductDetail> getPartnerProductDetails() {
        return filterByOrder(partnerProductDetailsById);
    }

    /**
     * Orders products by GooglePay's product id list: with ids [a, b, c] and a map holding c and
     * a, the result is [a, c], and ids missing from the map are skipped. Returns null when the map
     * or the id list is null or empty.
     */
    public List<ProductDetail> filterByOrder(Map<String, ProductDetail> partnerProducts) {
        if (partnerProducts != null && !partnerProducts.isEmpty()) {
            List<String> partnerIds = GooglePay.getInstance().getProductIds();
            if (partnerIds != null && !partnerIds.isEmpty()) {
                List<ProductDetail> result = new ArrayList<>(partnerIds.size());
                for (String partnerId : partnerIds) {
                    ProductDetail product = partnerProducts.get(partnerId);
                    if (product != null) {
                        result.add(product);
                    }
                }
                return result;
            }
        }
        return null;
    }

    public ProductDetail getPartnerProduct(String productId) {
        // The map is keyed by partner id, so productId must be a partner id to match.
        if (TextUtils.isEmpty(productId) || partnerProductDetailsById == null) {
            return null;
        }
        return partnerProductDetailsById.get(productId);
    }

    private class ProductCallback extends HttpCallback {

        @Override
        protected void onSuccess(HttpResponse response) {
            // Only HTTP 200 responses are parsed; other codes are ignored.
            if (HttpsURLConnection.HTTP_OK == response.statusCode) {
                parseProducts(response.body);
            }
        }

        /**
         * 解析
         */
        private void parseProducts(byte[] body) {
            if (body == null || body.length == 0) {
                // 没有数据，不回调，不做任何事
                return;
            }
            String rsp = new String(body);
            Products products = Products.deSerialer(rsp);
            if (products == null) {
                // 解析失败，不回调，不做任何事
                return;
            }
            List<ProductDetail> productList = products.getProductList();
            if (productList == null || productList.isEmpty()) {
                // 商品列表为空，不回调，不做任何事
                return;
            }
            // With a null callback, setProductDetails reports nothing itself, and with the feature
            // on GooglePay refreshes with a null callback.
            setProductDetails(productList, null);
        }
    }
}
