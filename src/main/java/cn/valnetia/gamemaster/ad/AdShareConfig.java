/*
 * Reads the invite share texts from GameConfigLoader.getAdConfig on every call, so each value
 * follows whatever config that loader holds at the time. init only stores the context and starts
 * no load.
 */
package cn.valnetia.gamemaster.ad;

import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.config.GameConfigLoader;
import com.dalvolin.common.data.AbstractConfigTask;

/**
 * 邀请分享配置: the invite share texts and icon of the H5 game config (GameConfigLoader).
 */
public class AdShareConfig {

    @Nullable
    private static AbstractConfigTask.ConfigContext configContext;

    /**
     * The texts come with the H5 game config that the start-up loads; this only keeps the context.
     */
    public static void init(AbstractConfigTask.ConfigContext context) {
        configContext = context;
    }

    public static String getTitle() {
        return GameConfigLoader.getAdConfig().getTitle();
    }

    public static String getContent() {
        return GameConfigLoader.getAdConfig().getContent();
    }

    /**
     * Both image getters return the same iconUrl of the share config.
     */
    public static String getImageUrl() {
        return GameConfigLoader.getAdConfig().getIconUrl();
    }

    public static String getInviteIconUrl() {
        return GameConfigLoader.getAdConfig().getIconUrl();
    }
}
