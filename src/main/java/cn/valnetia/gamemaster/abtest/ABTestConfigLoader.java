/*
 * Fetches the A/B test configuration as JSON through the JsonConfigLoader base, which is given the
 * configs/ab_test path and the ab_test config name, and keeps the result in the loader's config
 * field. The static load builds a PortalRequest context from the guid, server URL and connection
 * type, runs the inherited load on a fresh loader and then returns that loader's config. Only the
 * "configs" entry is used: its value is a JSON object keyed by version, and the key equal to the
 * context's guid selects an object that maps scheme names to integer scores.
 */
package cn.valnetia.gamemaster.abtest;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.JsonReader;

import com.dalvolin.common.Utils;
import com.dalvolin.common.data.AbstractConfigTask;
import com.dalvolin.common.data.JsonConfigLoader;
import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.io.StorageDirs;
import com.dalvolin.common.io.StorageEntries;
import com.dalvolin.common.io.StorageEntry;
import com.dalvolin.common.network2.ConnectionType;

import java.io.IOException;
import java.io.StringReader;

/**
 * 从Portal下载A/B测试配置的工具类
 */
public class ABTestConfigLoader extends JsonConfigLoader {

    /**
     * Set only by onEntry; stays null when no usable "configs" entry is seen.
     */
    private ABTestConfig config;

    /**
     * 用于访问Portal
     */
    private static class PortalRequest extends AbstractConfigTask.ConfigContext {

        PortalRequest(String guid, ServerUrl serverUrl, ConnectionType connectionType) {
            super("android", guid, serverUrl, connectionType);
        }

        @NonNull
        @Override
        public StorageEntry createStorage(String cacheName) {
            // Cache storage is a file that StorageDirs resolves from the cache name.
            return StorageEntries.fromFile(StorageDirs.getFile(cacheName));
        }
    }

    ABTestConfigLoader(AbstractConfigTask.ConfigContext context) {
        super(context);
    }

    @Override
    protected void onEntry(@NonNull String name, @Nullable String value) {
        // Empty names or values are ignored, and a later "configs" entry replaces any earlier
        // result, even with null when it holds no matching version.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            if ("configs".equals(name)) {
                // The context's guid serves as the expected version key.
                config = parseConfigs(value, getConfigContext().guid);
            }
        }
    }

    @Nullable
    private static ABTestConfig parseConfigs(
            @NonNull String json, @NonNull String expectedVersion) {
        // Given {"v1":{"a":50,"b":50},"v2":{...}} and expected version v1, this yields a config
        // with schemes a and b, and the v2 value is skipped unread.
        JsonReader reader = new JsonReader(new StringReader(json));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String version = reader.nextName();
                if (expectedVersion.equals(version)) {
                    ABTestConfig result = readConfig(reader, version);
                    // An empty or all-invalid object gives null, so scanning goes on to any later
                    // key with the same name.
                    if (result != null) {
                        return result;
                    }
                } else {
                    reader.skipValue();
                }
            }
        } catch (IOException | RuntimeException e) {
            // Malformed JSON raises IOException, and wrong value types such as a non-integer score
            // raise runtime exceptions from JsonReader; both end in a null result.
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(reader);
        }
        return null;
    }

    @Nullable
    private static ABTestConfig readConfig(
            @NonNull JsonReader reader, @NonNull String version) throws IOException {
        ABTestConfig result = new ABTestConfig(version);
        reader.beginObject();
        while (reader.hasNext()) {
            // Java evaluates arguments left to right, so the name is read before its value;
            // entries with an empty name or a negative score are consumed but dropped, and a
            // repeated name keeps its first score.
            ABTestConfig.Scheme scheme = ABTestConfig.Scheme.create(reader.nextName(), reader.nextInt());
            if (scheme != null) {
                result.addScheme(scheme);
            }
        }
        // endObject leaves the reader positioned at the next version key for parseConfigs.
        reader.endObject();
        return result.isEmpty() ? null : result;
    }

    /**
     * 从服务器加载配置
     */
    @Nullable
    public static ABTestConfig load(
            @NonNull final String guid,
            @Nullable final ServerUrl serverUrl,
            @NonNull final ConnectionType connectionType) {
        PortalRequest request = new PortalRequest(guid, serverUrl, connectionType);
        ABTestConfigLoader loader = new ABTestConfigLoader(request);
        load(loader);
        // Null unless onEntry stored a parsed config during the load call.
        return loader.config;
    }

    @NonNull
    @Override
    protected String getUrlPath() {
        return "configs/ab_test";
    }

    @NonNull
    @Override
    protected String getConfigName() {
        return "ab_test";
    }

}
