/*
 * Keeps a message-center icon showing whether unread notices exist: updateIcon draws it and
 * remembers it weakly, and while attached an observer on NoticeManager redraws that last icon on
 * each change, posted to the icon's thread.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.notice.NoticeManager;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * 消息中心入口图标：有未读消息时显示带红点的图标；消息列表变化时自动更新最近一次更新过的图标。
 */
public class MessageBadgeController implements BadgeIconController {

    @Nullable
    private WeakReference<ImageView> iconRef;
    private boolean attached;

    private final Observer noticeObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            ImageView icon = iconRef == null ? null : iconRef.get();
            if (icon != null) {
                final ImageView target = icon;
                // Observable calls update on the notifying thread, so the redraw is posted to the
                // icon's view.
                target.post(new Runnable() {
                    @Override
                    public void run() {
                        updateIcon(target);
                    }
                });
            }
        }
    };

    /**
     * 是否有未读消息
     */
    public static boolean hasUnreadMessage() {
        return NoticeManager.getInstance().getItems().hasPending();
    }

    @Override
    public void attach(Activity activity) {
        // Guards against registering the observer twice.
        if (attached || activity == null) {
            return;
        }
        attached = true;
        NoticeManager.getInstance().addObserver(noticeObserver);
    }

    @Override
    public void detach() {
        attached = false;
        NoticeManager.getInstance().deleteObserver(noticeObserver);
        // Dropped so that no later change touches an icon from before detach.
        iconRef = null;
    }

    @Override
    public void updateIcon(ImageView icon) {
        if (icon == null) {
            return;
        }
        iconRef = new WeakReference<>(icon);
        icon.setImageResource(hasUnreadMessage() ? R.drawable.new_message_icon : R.drawable.old_message_icon);
    }
}
