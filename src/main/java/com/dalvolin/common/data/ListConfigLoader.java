/*
 * Fetches a config whose JSON object holds a string under "list" and returns or stores that string
 * with a trailing comma ensured. fetchList builds a loader through a Factory, fetches, notifies
 * and extracts the list only if the response is valid. onResponse writes the extracted list into
 * the store under the subclass's key.
 */
package com.dalvolin.common.data;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dalvolin.common.Utils;
import com.dalvolin.common.net.ConfigStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 获取配置中的 list 数据。
 */
public abstract class ListConfigLoader extends AbstractConfigTask {

    private final ConfigStore store;

    public interface Factory {
        ListConfigLoader create(ConfigContext context, ConfigStore store);
    }

    protected ListConfigLoader(ConfigContext context, ConfigStore store) {
        super(context);
        this.store = store;
    }

    /**
     * 请求并解析 list 数据
     *
     * @param context 参见 {@link ConfigContext}
     * @param store   参见 {@link ConfigStore}
     * @param factory 用于创建 {@link ListConfigLoader}
     * @return list 数据；无有效数据时返回 null。
     */
    @Nullable
    public static String fetchList(ConfigContext context, ConfigStore store, Factory factory) {
        ListConfigLoader loader = factory.create(context, store);
        ConfigResponse response = loader.fetchResponse();
        // notifyResponse receives the raw response whether or not it is valid, before fetchList
        // decides to return null.
        loader.notifyResponse(response);
        if (loader.isResponseValid(response)) {
            return extractList(response);
        }
        return null;
    }

    static String extractList(ConfigResponse response) {
        if (response == null) {
            return null;
        }
        byte[] data = response.getData();
        if (data == null || data.length == 0) {
            return null;
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        android.util.JsonReader reader = new android.util.JsonReader(new InputStreamReader(inputStream));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Only the first "list" key is used and its value must be a JSON string; other
                // keys are skipped whatever their type.
                if ("list".equals(name)) {
                    String value = reader.nextString();
                    // A comma is appended when missing: "a,b" becomes "a,b," while "a,b," is kept,
                    // and an empty string is returned unchanged.
                    if (!TextUtils.isEmpty(value) && value.charAt(value.length() - 1) != ',') {
                        value += ",";
                    }
                    return value;
                }
                reader.skipValue();
            }
        } catch (IOException | RuntimeException | AssertionError e) {
            e.printStackTrace();
        } finally {
            // The reader is closed on every path, including the early return from inside the loop.
            Utils.closeQuietly(reader);
        }
        return null;
    }

    @Override
    protected void onResponse(@Nullable ConfigResponse response) {
        super.onResponse(response);
        if (response != null && response.success) {
            // The extracted value is null when the body has no usable list, and that null is still
            // written to the store.
            store.putString(0, getConfigKey(), extractList(response));
        }
    }

    protected abstract String getConfigKey();

}
