/*
 * Runs a config request and reads the body as a flat JSON object of name/value pairs, handing each
 * pair to a subclass through onEntry. loadInternal fetches the response, checks it, optionally
 * parses it, then calls handleResponse. onResponse parses only responses marked successful.
 * parseJson calls onFinished exactly once on every path, passing the response's success flag.
 */
package com.dalvolin.common.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dalvolin.common.json.JsonHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 获取 JSON 格式数据。处理后将数据中每个 Entry 都交给子类自行处理。
 */
abstract public class JsonConfigLoader extends AbstractConfigTask {

    protected JsonConfigLoader(ConfigContext context) {
        super(context);
    }

    /**
     * Fetches once. An invalid response is passed to handleResponse as null. With doOnResponse
     * false, a valid response is only notified and not parsed here.
     */
    public static void loadInternal(JsonConfigLoader loader, boolean doOnResponse) {
        ConfigResponse response = loader.getResponse();
        if (response != null) {
            if (loader.checkResponse(response)) {
                if (doOnResponse) {
                    loader.parseJson(response);
                }
            } else {
                response = null;
            }
        }
        // handleResponse runs whether the response was missing, rejected or accepted, so it is the
        // single place every load ends.
        loader.handleResponse(response);
    }

    /**
     * 获取 JSON 格式数据，并处理。同步模式。
     */
    public static void load(JsonConfigLoader loader) {
        loadInternal(loader, true);
    }

    @Override
    protected void onResponse(ConfigResponse response) {
        if (response != null && response.success) {
            this.parseJson(response);
        }
    }

    protected void onFinished(boolean success) {
        // 子类如果要捕捉 成功/失败，那么重写本方法。
    }

    protected void parseJson(ConfigResponse response) {
        try {
            boolean logEnabled = this.isDebugEnabled();
            // A null response or a status code of 2 or below counts as no data and nothing is
            // parsed; the finally block still runs onFinished.
            if (response == null || response.getStatusCode() <= 2) {
                if (logEnabled) {
                    this.logDebug("config is null");
                }
                return;
            }

            byte[] data = response.data;
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);

            // InputStreamReader is built without a charset, so the bytes are decoded with the
            // default charset.
            android.util.JsonReader reader = new android.util.JsonReader(new InputStreamReader(inputStream));
            try {
                // The body must be a top-level object; any other shape throws and is caught below.
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // Each value is read through JsonHelper.readString even when its name is
                    // empty, so the reader stays in step with the next name.
                    String value = JsonHelper.readString(reader);
                    if (!TextUtils.isEmpty(name)) {
                        if (logEnabled) {
                            this.logDebug(String.format("process \"%s\":\"%s\"", name, value));
                        }
                        this.onEntry(name, value);
                    }
                }
                reader.endObject();
            } catch (IOException | RuntimeException | AssertionError e) {
                e.printStackTrace();
            }
        } finally {
            // 结果只取决于响应是否成功，与解析结果无关
            onFinished(response != null && response.success);
        }
    }

    /**
     * JSON 里的每一组 Entry 调用一次本函数。
     *
     * @param name  Entry 的 name
     * @param value Entry 的 value
     */
    abstract protected void onEntry(@NonNull String name, @Nullable String value);
}
