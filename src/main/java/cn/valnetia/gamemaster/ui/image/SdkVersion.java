package cn.valnetia.gamemaster.ui.image;

import android.os.Build;

class SdkVersion {
    /**
     * Android O(8.0) 版本
     * @return true: 8.0以下版本，false:8.0及以上版本
     */
    public static boolean isBelowAndroidO() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /**
     * Android M(6.0) 版本
     * @return true: 6.0及以上版本，false:6.0以下版本
     */
    public static boolean isAtLeastAndroidM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Constant answers: isUnsupported() is always false and isSupported() is always true.
     */
    static boolean isUnsupported() {
        return false;
    }

    static boolean isSupported() {
        return true;
    }
}
