/*
 * Fetches the remote "h5Game" configuration and exposes it through static getters that all read
 * one shared RemoteConfig. load builds a loader from the platform info for the context and calls
 * execute with the force flag. Each key/value pair that reaches onEntry is applied to sConfig, so
 * every later query reads whatever pairs have arrived so far. Until any entry arrives, sConfig
 * keeps its defaults: both channel lists are empty and the URL is null, so the feature reads as
 * off.
 */
package cn.valnetia.gamemaster.config;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.ad.InviteShareConfig;
import cn.valnetia.gamemaster.data.AppInfoUtil;
import cn.valnetia.gamemaster.network.AndroidPlatformInfo;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.data.AbstractConfigTask;
import com.dalvolin.common.data.ConfigResponse;
import com.dalvolin.common.data.JsonConfigLoader;

public class GameConfigLoader extends JsonConfigLoader {

    /**
     * Static and shared by every loader instance and getter; a later load overwrites values key by
     * key instead of replacing the object, so keys absent from a response keep their earlier
     * values.
     */
    @NonNull
    private static RemoteConfig sConfig = new RemoteConfig();

    GameConfigLoader(AbstractConfigTask.ConfigContext context) {
        super(context);
    }

    public static void load(Context context, boolean force) {
        new GameConfigLoader(AndroidPlatformInfo.create(context)).execute(null, force);
    }

    @Override
    @NonNull
    protected String getUrlPath() {
        return "configs/h5Game";
    }

    @Override
    protected void onEntry(@NonNull String key, @Nullable String value) {
        sConfig.applyConfigItem(key, value);
    }

    @Override
    protected boolean isSupportCache() {
        return true;
    }

    @Override
    protected void onResponse(ConfigResponse response) {
        // A null response is skipped, which leaves the current values in place.
        if (response != null) {
            parseJson(response);
        }
    }

    @Override
    @NonNull
    protected String getConfigName() {
        return "h5Game-config";
    }

    /**
     * 是否打开
     */
    public static boolean isEnabled(Context context) {
        if (context == null) {
            return false;
        }
        return sConfig.isVisibleChannel(AppInfoUtil.getChannelId(context));
    }

    /**
     * 是否在外版生效
     *
     * @return true：在外版生效；false：在内版生效
     */
    public static boolean isEnabledForApp() {
        // True when the current app channel id appears in the "aboard_switch" list; TaskProgress
        // turns its counters off in that case.
        return sConfig.isAboardChannel(AppInfoUtil.getChannelId(AppMain.getContext()));
    }

    public static String getConfigUrl() {
        return sConfig.getUrl();
    }

    /**
     * Returns true only when sharing is not restricted, the context is non-null, the channel id is
     * in the visible list, and the URL is neither null nor empty.
     */
    public static boolean shouldShowEntry(Context context) {
        if (UiUtils.isShareRestricted()) {
            return false;
        }

        if (!isEnabled(context)) {
            return false;
        }
        return !TextUtils.isEmpty(getConfigUrl());
    }

    @NonNull
    public static InviteShareConfig getAdConfig() {
        return sConfig.getAdConfig();
    }

    @NonNull
    public static RemoteConfig.CountConfig getCountConfig() {
        return sConfig.getCountConfig();
    }
}
