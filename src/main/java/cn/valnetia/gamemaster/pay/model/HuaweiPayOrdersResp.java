/*
 * Huawei payment details that the server returns for an order, normally built by deSerialer from
 * JSON whose keys match the field names, including the inherited orderId. All fields are read-only
 * after construction and exposed through plain getters. HuaweiPayState.bind keeps one instance as
 * the current payment.
 */
package cn.valnetia.gamemaster.pay.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * 后台提供给APP的远程支付信息
 */

public class HuaweiPayOrdersResp extends PayOrdersResp {
    private final String productId;
    private final int priceType;
    private final String productName;
    /**
     * Kept as the string the server sent, so no number parsing or formatting happens here.
     */
    private final String amount;
    private final String country;
    private final String currency;
    private final String sdkChannel;
    private final String serviceCatalog;
    private final String developerPayload;

    /**
     * Does not pass an order id, so the base no-argument constructor runs and orderId stays null
     * until assigned.
     */
    public HuaweiPayOrdersResp(String productId,
                               int priceType,
                               String productName,
                               String amount,
                               String country,
                               String currency,
                               String sdkChannel,
                               String serviceCatalog,
                               String developerPayload) {
        this.productId = productId;
        this.priceType = priceType;
        this.productName = productName;
        this.amount = amount;
        this.country = country;
        this.currency = currency;
        this.sdkChannel = sdkChannel;
        this.serviceCatalog = serviceCatalog;
        this.developerPayload = developerPayload;
    }

    public String getProductId() {
        return productId;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getProductName() {
        return productName;
    }

    public String getAmount() {
        return amount;
    }

    public String getCountry() {
        return country;
    }

    public String getCurrency() {
        return currency;
    }

    public String getSdkChannel() {
        return sdkChannel;
    }

    public String getServiceCatalog() {
        return serviceCatalog;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * Malformed JSON prints a stack trace and yields null.
     */
    public static HuaweiPayOrdersResp deSerialer(String resp) {
        try {
            return new Gson().fromJson(resp, HuaweiPayOrdersResp.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }
}
