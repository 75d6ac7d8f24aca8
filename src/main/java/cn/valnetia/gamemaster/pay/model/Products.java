/*
 * Parses the product list from JSON and filters it: for each product a TYPE_FREE flag copies its
 * accelDays into the static freeAccelDays, then products with an invalid tier or the free flag are
 * removed. An empty or missing list, or a parse failure, gives null. freeAccelDays is shared state
 * that keeps its value, starting at 3, until a later parse meets another free product.
 */
package cn.valnetia.gamemaster.pay.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Iterator;
import java.util.List;

public class Products {

    private static final int DEFAULT_FREE_ACCEL_DAYS = 3;
    public static int freeAccelDays = DEFAULT_FREE_ACCEL_DAYS;

    private final List<ProductDetail> products;

    public Products(List<ProductDetail> products) {
        this.products = products;
    }

    public List<ProductDetail> getProductList() {
        return this.products;
    }

    public static Products deSerialer(String productString) {
        try {
            Products products = new Gson().fromJson(productString, Products.class);
            if (products != null && products.products != null) {
                Iterator<ProductDetail> iterator = products.products.iterator();
                while (iterator.hasNext()) {
                    ProductDetail productDetail = iterator.next();
                    // Runs before the removal below, so a free product's days are recorded even
                    // though it is dropped: [free 5 days, month 30] leaves freeAccelDays 5 and
                    // only the month product.
                    setFreeAccelDays(productDetail);

                    //去掉用户类型无效或不可见的产品
                    if (!productDetail.isValidUserType() || !productDetail.isVisibleProduct()) {
                        iterator.remove();
                    }
                }

                if(products.products.isEmpty()){
                    products = null;
                }
            } else {
                products = null;
            }
            return products;
        } catch (NumberFormatException | JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With several free products in one list the last one wins.
     */
    private static void setFreeAccelDays(ProductDetail productDetail) {
        boolean isFreeProduct = ProductDetail.TYPE_FREE == productDetail.getFlag();
        if (isFreeProduct) {
            freeAccelDays = productDetail.getAccelDays();
        }
    }
}
