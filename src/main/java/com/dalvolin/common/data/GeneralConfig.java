/*
 * Loads the general config as a flat JSON object and writes each named entry into a ConfigStore;
 * load builds a loader and runs JsonConfigLoader.load synchronously, which calls onEntry once per
 * pair.
 */
package com.dalvolin.common.data;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dalvolin.common.net.ConfigStore;

/**
 * 获取通用配置数据
 */
public class GeneralConfig extends JsonConfigLoader {

    private final ConfigStore store;

    protected GeneralConfig(ConfigContext context, ConfigStore store) {
        super(context);
        this.store = store;
    }

    public static void load(ConfigContext context, ConfigStore store) {
        JsonConfigLoader loader = new GeneralConfig(context, store);
        JsonConfigLoader.load(loader);
    }

    @Override
    protected void onEntry(@NonNull String name, String value) {
        // Entries with an empty name are dropped, while a null value is still passed on to the
        // store.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        this.store.put(name, value);
    }

    @Override @NonNull
    protected String getConfigPath() {
        return "configs/general";
    }

    @Override @NonNull
    protected String getKey() {
        return "general";
    }
}
