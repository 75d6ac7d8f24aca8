package cn.valnetia.gamemaster.security;

import android.app.Activity;
import android.content.Context;

/**
 * Hooks called at activity and context lifecycle points; every hook here is a no-op.
 */
public class ActivityHooks {

    private static String cachedValue;

    /**
     * 获取缓存值
     *
     * @return 缓存值
     */
    public static String getCachedValue() {
        return cachedValue;
    }

    /**
     * 空实现
     *
     * @param o Activity 实例
     */
    public static void prepareActivity(Activity o) {
    }

    /**
     * 空实现
     *
     * @param o Activity 实例
     */
    public static void finishActivity(Activity o) {
    }

    /**
     * 空实现
     *
     * @param o Context 实例
     */
    public static void prepareContext(Context o) {}
}
