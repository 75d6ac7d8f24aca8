/*
 * Reports when the app as a whole moves between foreground and background by counting started
 * activities through an ActivityLifecycleCallbacks registered on the Application. register has to
 * run before any activity starts, otherwise the count misses activities that were already started.
 * The Listener gets onForeground when the count goes from 0 to 1 and onBackground when it drops
 * back to 0; the other lifecycle callbacks do nothing.
 */
package cn.valnetia.gamemaster.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * App 进入前台/后台的监测器
 * <p>
 * 用法：
 * <pre>
 * ForegroundMonitor.getInstance().register(<parameters>);
 * </pre>
 */
public class ForegroundMonitor {

    private ActivityCallbacks callbacks;

    private static ForegroundMonitor instance;

    private ForegroundMonitor() {}

    public static ForegroundMonitor getInstance() {
        // The outer test skips locking once the instance exists; the inner test stops two threads
        // that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (ForegroundMonitor.class) {
                if (instance == null) {
                    instance = new ForegroundMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * 注册前后台监测器
     *
     * @param application 当前的 Application
     * @param callback    实现了前后台事件的回调
     */
    public void register(@NonNull Application application, Listener callback) {
        // Each call builds a new callback object whose count starts at 0 and registers it with the
        // application.
        callbacks = new ActivityCallbacks(callback);
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    private static class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {

        /**
         * 被启动的 Activity 的数目
         * <p>
         * 由 onActivityStarted() / onActivityStopped() 来管理计数。
         */
        private int startedCount = 0;

        @Nullable
        private final Listener listener;

        private ActivityCallbacks(@Nullable Listener listener) {
            this.listener = listener;
        }

        @Override
        public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        }

        /**
         * 计数从 0 变为 1 时，App 进入了前台
         */
        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            startedCount += 1;
            if (startedCount == 1 && listener != null) {
                listener.onForeground();
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        /**
         * 计数变为 0 时，App 进入了后台
         */
        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            // Switching between activities never reports background, because the next activity's
            // onStart runs before the previous one's onStop. For example: A starts (1,
            // onForeground), B starts (2), A stops (1, no event), B stops (0, onBackground).
            startedCount -= 1;
            if (startedCount == 0 && listener != null) {
                listener.onBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle savedState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }

    public interface Listener {

        /**
         * 该 App 进入了前台
         */
        void onForeground();

        /**
         * 该 App 进入了后台
         */
        void onBackground();
    }
}
