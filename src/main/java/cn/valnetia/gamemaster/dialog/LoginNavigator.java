/*
 * Finishes the current activity if it is not already finishing, then posts the callback to the
 * main looper. The callback is always posted, even when activity is null, so it never runs inside
 * this call.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * 关闭当前页面后再继续登录后的流程：回调在页面关闭之后、由此时位于顶部的页面执行
 */
public class LoginNavigator {

    public interface Callback {
        void onNavigate();
    }

    public static void runAfterLogin(@Nullable Activity activity, @NonNull final Callback callback) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onNavigate();
            }
        });
    }
}
