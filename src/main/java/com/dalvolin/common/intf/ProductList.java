/*
 * Holds products read from JSON and finds the first one of a given type. deserialize accepts
 * either a bare array or an object with a "products" array, and uses readArray for both.
 */
package com.dalvolin.common.intf;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品列表
 */
public class ProductList {

    @NonNull
    private final List<Product> products;

    public ProductList(@NonNull List<Product> products) {
        // Keeps the given list itself rather than a copy.
        this.products = products;
    }

    /**
     * 第一个类型为 productType 的商品；没有时为 null
     */
    @Nullable
    public Product getProduct(int productType) {
        // Scans in list order, so when two products share a type the earlier one is returned.
        for (Product product : products) {
            if (product.getProductType() == productType) {
                return product;
            }
        }
        return null;
    }

    /**
     * 读取商品数组，或含 "products" 数组的对象；没有商品数组时为 null
     */
    @Nullable
    public static ProductList deserialize(@NonNull JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            return new ProductList(readArray(reader));
        }
        ProductList result = null;
        reader.beginObject();
        while (reader.hasNext()) {
            // A "products" key whose value is not an array is skipped like any other key. If the
            // key appears more than once, the last array wins.
            if ("products".equals(reader.nextName()) && reader.peek() == JsonToken.BEGIN_ARRAY) {
                result = new ProductList(readArray(reader));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    @NonNull
    private static List<Product> readArray(@NonNull JsonReader reader) throws IOException {
        List<Product> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            // Each element must be an object, since Product.deserialize starts with beginObject.
            list.add(Product.deserialize(reader));
        }
        reader.endArray();
        return list;
    }
}
