/*
 * Fetches the portraits config and saves the raw response bytes into a ConfigStore under a fixed
 * key. saveWithOptions runs the fetch synchronously only for a GUID that Utils.isKnownGuid
 * accepts. It saves a valid response, replaces an invalid one with null, then notifies.
 */
package com.dalvolin.common.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.Utils;
import com.dalvolin.common.net.ConfigStore;

/**
 * 获取 portraits 配置数据，并存入 ConfigStore
 */
public class PortraitConfig extends AbstractConfigTask {

    @NonNull
    private final ConfigStore store;

    protected PortraitConfig(
        @NonNull ConfigContext context,
        @NonNull ConfigStore store,
        @Nullable TaskOptions options) {
        super(context, options);
        this.store = store;
    }

    public static boolean save(@NonNull ConfigContext context, @NonNull ConfigStore store) {
        return saveWithOptions(context, store, null);
    }

    public static boolean saveWithOptions(
        @NonNull ConfigContext context,
        @NonNull ConfigStore store,
        @Nullable TaskOptions options) {
        // Returns false without any request when the GUID is not accepted; every other path
        // returns true, even when the fetch fails.
        if (!Utils.isKnownGuid(context.guid)) {
            return false;
        }
        PortraitConfig task = new PortraitConfig(context, store, options);
        ConfigResponse response = task.fetchResponse();
        if (response != null) {
            if (task.isResponseValid(response)) {
                task.saveResponse(response);
            } else {
                response = null;
            }
        }
        task.notifyResponse(response);
        return true;
    }

    @Override
    protected void onResponse(@Nullable ConfigResponse response) {
        super.onResponse(response);
        // Saves only when success is set; the bytes are stored as they arrive, without parsing.
        if (response != null && response.success) {
            saveResponse(response);
        }
    }

    private void saveResponse(@Nullable ConfigResponse response) {
        // Null data is ignored, so a value stored earlier stays in place.
        if (response == null || response.data == null) {
            return;
        }
        this.store.putBytes(0, "key_portal_portraits", response.data);
    }

    @Override @NonNull
    protected String getConfigPath() {
        return "portraits";
    }

    @Override @NonNull
    protected String getKey() {
        return "portraits";
    }
}
