/*
 * Contract for an entry icon with a red-dot badge: attach to an activity, update the icon as state
 * changes, then detach.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.widget.ImageView;

/**
 * 控制带角标（红点）的入口图标。attach 与 detach 成对调用。
 */
public interface BadgeIconController {

    void attach(Activity activity);

    void detach();

    /**
     * 按当前状态更新图标
     */
    void updateIcon(ImageView icon);
}
