/*
 * Immutable record of one app's display title, package name, version name, version code and icon;
 * every field is public final and is set only by the constructor.
 */
package cn.valnetia.gamemaster.data;

import android.graphics.drawable.Drawable;

public class AppItem {

    public final String title;

    /**
     * App 包名
     */
    public final String packageName;

    /**
     * App 版本名
     */
    public final String versionName;

    /**
     * App 版本号
     */
    public final int versionCode;

    public final Drawable icon;

    public AppItem(String title, String packageName, String versionName, int versionCode, Drawable icon) {
        this.title = title;
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.icon = icon;
    }
}
