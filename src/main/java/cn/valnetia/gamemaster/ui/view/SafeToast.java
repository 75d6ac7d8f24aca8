package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.WindowManager;
import android.widget.Toast;

import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.lang.reflect.Field;

/**
 * Android O 以下的 Toast：Android 7.1 上 Toast 的窗口 token 失效时会抛出 BadTokenException
 * 并使应用崩溃，这里把 Toast 内部的 Handler 包一层，吞掉该异常。
 */
public class SafeToast {

    private SafeToast() {
    }

    public static void showToast(@NonNull Context context, @NonNull CharSequence text, int duration, int gravity) {
        Toast toast = Toast.makeText(context, text, duration);
        // Gravity 0 keeps the system's default position.
        if (gravity != 0) {
            toast.setGravity(gravity, 0, 0);
        }
        show(toast);
    }

    public static void showCustomToast(@NonNull Context context, @NonNull CharSequence text, int duration) {
        show(UiUtils.createCustomToast(context, text, duration));
    }

    private static void show(Toast toast) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            wrapHandler(toast);
        }
        toast.show();
    }

    private static void wrapHandler(Toast toast) {
        try {
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            Handler original = (Handler) handlerField.get(tn);
            handlerField.set(tn, new SafeHandler(original));
        } catch (Exception ignored) {
            // Without the hidden fields the toast is shown unguarded.
        }
    }

    private static class SafeHandler extends Handler {
        private final Handler target;

        SafeHandler(Handler target) {
            super(target.getLooper());
            this.target = target;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                super.dispatchMessage(msg);
            } catch (WindowManager.BadTokenException ignored) {
                // The toast window is gone; nothing to show.
            }
        }

        @Override
        public void handleMessage(Message msg) {
            target.handleMessage(msg);
        }
    }
}
