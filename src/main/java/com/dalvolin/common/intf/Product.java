/*
 * Immutable product record holding an id, a numeric type, a name and a price; ProductList reads
 * each one with deserialize.
 */
package com.dalvolin.common.intf;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.JsonReader;

import com.dalvolin.common.json.JsonHelper;

import java.io.IOException;

/**
 * 商品
 */
public class Product {

    @Nullable
    private final String productId;
    private final int productType;
    @Nullable
    private final String name;
    @Nullable
    private final String price;

    public Product(@Nullable String productId, int productType, @Nullable String name, @Nullable String price) {
        this.productId = productId;
        this.productType = productType;
        this.name = name;
        this.price = price;
    }

    @Nullable
    public String getProductId() {
        return productId;
    }

    public int getProductType() {
        return productType;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getPrice() {
        return price;
    }

    /**
     * Package-private, so it is reached through ProductList.deserialize, which calls it once per
     * array element.
     */
    @NonNull
    static Product deserialize(@NonNull JsonReader reader) throws IOException {
        String productId = null;
        int productType = 0;
        String name = null;
        String price = null;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "productId":
                    productId = JsonHelper.readString(reader);
                    break;
                case "productType":
                // "flag" is read into the same field as "productType". When both appear the later
                // one in the stream wins, so {"flag":1,"productType":2} gives type 2.
                case "flag":
                    productType = JsonHelper.readInt(reader);
                    break;
                case "name":
                    name = JsonHelper.readString(reader);
                    break;
                case "price":
                    price = JsonHelper.readString(reader);
                    break;
                // Unknown keys are skipped; missing keys leave the strings null and the type 0.
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return new Product(productId, productType, name, price);
    }
}
