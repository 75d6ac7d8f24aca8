/*
 * Loads SDK settings from a JSON file in the app's files directory and answers address and
 * identity queries from them. init reads the file and hands the text to apply, which resets every
 * value to its default before parsing, so values should be read after init. saveConfig only
 * overwrites the file and leaves the loaded values alone. Public methods share the object lock,
 * and the server getters give HostConfig's system-property override precedence over the file.
 */
package com.dalvolin.common.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.Utils;
import com.dalvolin.common.net.ConfigStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * SDK 配置：一段 JSON 文本，保存在应用目录的 "sdk_config.json"。
 * <p>
 * Keys: "appId", "channel", "server" (Portal, scheme://host[:port]), "api" (account API), "h5"
 * (H5 page URL). A key
 * that is missing or cannot be parsed takes the default (HostConfig addresses, app id
 * "gamemaster", channel "guge").
 */
public class SdkConfig {

    public static final String FILE_NAME = "sdk_config.json";

    private static final String DEFAULT_APP_ID = "gamemaster";
    private static final String DEFAULT_CHANNEL = "guge";

    /**
     * Volatile so that isInitialized, which takes no lock, sees the flag once init has finished.
     */
    private volatile boolean initialized;
    @NonNull
    private String configText = "";
    @NonNull
    private String appId = DEFAULT_APP_ID;
    @NonNull
    private String channel = DEFAULT_CHANNEL;
    @Nullable
    private ServerUrl server;
    @Nullable
    private ServerUrl api;
    @Nullable
    private String h5Url;
    @Nullable
    private LoadMode.Mode mode;

    /**
     * 读取保存的配置
     */
    public synchronized void init(@NonNull Context context, @Nullable LoadMode.Mode mode) {
        this.mode = mode;
        String text = "";
        File file = getFile(context);
        // A missing file gives empty text, so every value keeps its default.
        if (file.exists()) {
            InputStream input = null;
            try {
                input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // read returns -1 at the end of the stream, which ends the loop. The whole file is
                // buffered before decoding, so multi-byte UTF-8 characters are never split.
                while ((n = input.read(buffer)) > 0) {
                    output.write(buffer, 0, n);
                }
                text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // A read failure discards any partial text, so half a file is never parsed.
                text = "";
            } finally {
                Utils.closeQuietly(input);
            }
        }
        apply(text);
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    private void apply(@NonNull String text) {
        // Resetting all values first means a config that lacks a key, or fails to parse, cannot
        // keep a value from an earlier apply.
        configText = text.trim();
        appId = DEFAULT_APP_ID;
        channel = DEFAULT_CHANNEL;
        server = null;
        api = null;
        h5Url = null;
        if (configText.isEmpty()) {
            return;
        }
        try {
            // Only this constructor can throw JSONException here, so when the text is not a JSON
            // object no value is assigned and all defaults stand. Whitespace-only text never gets
            // this far, because it trims to "".
            JSONObject json = new JSONObject(configText);
            appId = json.optString("appId", DEFAULT_APP_ID);
            channel = json.optString("channel", DEFAULT_CHANNEL);
            server = ServerUrl.parse(json.optString("server", null));
            api = ServerUrl.parse(json.optString("api", null));
            h5Url = json.optString("h5", null);
        } catch (JSONException e) {
            // 无法解析时使用默认值
        }
    }

    @NonNull
    private static File getFile(@NonNull Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * 保存新的配置文本（下次启动生效）
     *
     * @return 是否保存成功
     */
    public synchronized boolean saveConfig(@NonNull Context context, @NonNull ConfigStore.Source source, @Nullable String text) {
        FileOutputStream output = null;
        try {
            // Opening the stream truncates the existing file; null text saves an empty file, which
            // the next init reads as all defaults.
            output = new FileOutputStream(getFile(context));
            output.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            Utils.closeQuietly(output);
        }
    }

    /** 当前配置文本 */
    @NonNull
    public synchronized String getConfigText() {
        return configText;
    }

    @NonNull
    public synchronized String getAppId() {
        return appId;
    }

    @NonNull
    public synchronized String getChannel() {
        return channel;
    }

    /** Portal 地址 */
    @NonNull
    public synchronized ServerUrl getServerUrl() {
        ServerUrl override = HostConfig.getOverride();
        if (override != null) {
            return override;
        }
        // Order of precedence: the system-property override, then the "server" value from the
        // file, then the HR default from HostConfig.
        return server != null ? server : HostConfig.getServerUrl(HostConfig.Region.HR);
    }

    /** 账户系统 API 地址；未配置时为 null（使用默认地址） */
    @Nullable
    public synchronized ServerUrl getApiConfig() {
        ServerUrl override = HostConfig.getOverride();
        return override != null ? override : api;
    }

    /** H5 页面的地址；未配置时为 null */
    @Nullable
    public synchronized String getH5Url() {
        return h5Url;
    }

    @Nullable
    public LoadMode.Mode getMode() {
        return mode;
    }
}
