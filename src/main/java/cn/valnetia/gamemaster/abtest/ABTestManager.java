/*
 * Decides which A/B scheme this install uses and keeps that choice in static fields shared by all
 * callers. init compares a config downloaded for the given version with the one saved in the app's
 * files directory. A saved config with the same version keeps its earlier choice. When no saved
 * config exists, or a different downloaded config arrives, a fresh weighted pick is made (falling
 * back to a default a/b/c config) and saved. getScheme and isSchemeA read the stored choice, so
 * they reflect a pick only after init has run.
 */
package cn.valnetia.gamemaster.abtest;

import android.content.Context;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dalvolin.common.Logger;
import com.dalvolin.common.Utils;
import com.dalvolin.common.io.StorageEntries;
import com.dalvolin.common.io.StorageEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A/B测试管理器
 */
public class ABTestManager {

    // A/B测试配置
    private static ABTestConfig config;
    // 最终被选中的方案
    private static String scheme;

    /**
     * 主动请求来初始化一遍
     * <p/>
     * 如果测试配置发生改变（新的Config与本地持久化的Config不同），则会重新再选择ABTestScheme
     *
     * @param context 应用上下文
     * @param version 测试配置的版本号
     * @param config  测试配置
     */
    public static void init(
            @NonNull final Context context,
            @NonNull final String version,
            @Nullable final ABTestConfig config) {

        final boolean DEBUG = Logger.isDebugLoggable("DalvolinStat");

        // A downloaded config is used only when its version equals the requested one; otherwise it
        // counts as absent.
        final ABTestConfig newConfig = (config == null) ? null :
                (version.equals(config.getVersion()) ? config : null);
        if (DEBUG) {
            Log.d("DalvolinStat", String.format("ABTest init (%s, %s)", version, newConfig));
        }
        // loadConfig fills the static config and scheme as a side effect; when it succeeds, those
        // saved values are kept unless a different downloaded config arrives.
        if (loadConfig(getStorage(context), version)) {
            if (DEBUG) {
                Log.d("DalvolinStat", String.format("ABTestConfig found in local persistent: %s (selected '%s')", ABTestManager.config, scheme));
            }
            if (newConfig == null) {
                if (DEBUG) {
                    Log.d("DalvolinStat", "ABTestConfig of Portal not exists");
                }
                return;
            }
            // Equality ignores scheme order, so a reordered but otherwise identical server config
            // does not trigger a new pick.
            if (ABTestManager.config.equals(newConfig)) {
                if (DEBUG) {
                    Log.d("DalvolinStat", "ABTestConfig of portal equals to local config");
                }
                return;
            }
            // else new config != old config, go downside to init
        }
        // Reached with no saved config, or with a downloaded config that differs from the saved
        // one; any earlier choice is discarded.
        ABTestManager.config = newConfig;
        if (ABTestManager.config == null) {
            ABTestManager.config = createDefault(version);
            if (DEBUG) {
                Log.d("DalvolinStat", "Create default ABTestConfig: " + ABTestManager.config);
            }
        }
        // With the default config this gives "a" or "b" at equal odds; any config whose scores sum
        // to zero gives an empty string.
        ABTestManager.scheme = ABTestManager.config.pickScheme();
        if (DEBUG) {
            Log.d("DalvolinStat", "Decide scheme: " + ABTestManager.scheme);
        }
        // The chosen scheme is saved with the config, so later init calls with the same version
        // reuse it.
        saveConfig(getStorage(context));
        if (DEBUG) {
            Log.d("DalvolinStat", "ABTestConfig saved");
        }
    }

    @NonNull
    static ABTestConfig createDefault(@NonNull final String version) {
        ABTestConfig result = new ABTestConfig(version);
        // Built through the unvalidated constructor; c has score 0 and is never picked, leaving a
        // and b at 50 percent each.
        result.addScheme(new ABTestConfig.Scheme("a", 50));
        result.addScheme(new ABTestConfig.Scheme("b", 50));
        result.addScheme(new ABTestConfig.Scheme("c", 0));
        return result;
    }

    @NonNull
    private static StorageEntry getStorage(@NonNull final Context context) {
        // One fixed file holds the config of whatever version was saved last; loadConfig ignores
        // it when the version differs.
        return StorageEntries.fromFile(new File(context.getFilesDir(), "ab_test_config"));
    }

    private static void saveConfig(@NonNull final StorageEntry storage) {
        OutputStream os = null;
        Parcel parcel = null;
        try {
            parcel = Parcel.obtain();
            // The layout is the config's parcel data followed by the scheme string, the order
            // loadConfig reads back.
            config.writeToParcel(parcel, 0);
            parcel.writeString(scheme);
            os = storage.openOutput();
            os.write(parcel.marshall());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(os);
            if (parcel != null) {
                parcel.recycle();
            }
        }
    }

    /**
     * 从本地持久化恢复配置和Scheme
     */
    private static boolean loadConfig(@NonNull final StorageEntry storage, @NonNull final String expectedVersion) {
        InputStream input = null;
        Parcel parcel = null;
        try {
            // A missing file surfaces as IOException, which is logged, not thrown.
            input = storage.openInput();
            byte[] buffer = Utils.readStream(input);
            parcel = Parcel.obtain();
            parcel.unmarshall(buffer, 0, buffer.length);
            parcel.setDataPosition(0);
            config = ABTestConfig.CREATOR.createFromParcel(parcel);
            scheme = parcel.readString();
            // A saved config for another version is discarded together with its scheme, so init
            // treats it as absent.
            if (!expectedVersion.equals(config.getVersion())) {
                config = null;
                scheme = null;
            }
        } catch (IOException e) {
            Log.d("DalvolinStat", String.format("%s not exists", storage.getAbsolutePath()));
        } finally {
            Utils.closeQuietly(input);
            if (parcel != null) {
                parcel.recycle();
            }
        }
        return config != null;
    }

    @NonNull
    public static String getScheme() {
        // Null until init or a successful loadConfig has assigned it.
        return ABTestManager.scheme;
    }

    public static void deleteConfig(@NonNull final Context context) {
        // Only the file is removed; the in-memory config and scheme stay until the next init.
        getStorage(context).delete();
    }

    /**
     * 判断当前方案是否为A方案
     */
    public static boolean isSchemeA() {
        // The constant-first comparison returns false before init, while scheme is still null.
        return "a".equals(ABTestManager.scheme);
    }
}
