/*
 * Runs network diagnosis off the main thread and posts the results back to it. checkNetwork does
 * one check, while startCheck loops every 3 s until stopCheck or another startCheck. Loops are
 * told apart by the static generation counter, which every start and stop increments under the
 * class monitor. A loop checks, posts and delivers only while its captured number is still
 * current.
 */
package cn.valnetia.gamemaster.network2;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.MainHandler;

import com.dalvolin.common.task.TaskExecutors;

/**
 * 网络检测：在后台线程用 {@link NetworkStatusProvider} 诊断当前连接，结果回到主线程。
 * <p>
 * A provider result of null means no problem was found and is reported as
 * {@link NetworkCheckResult.NetworkStatus#OK}.
 */
public final class NetCheckHelper {

    /** Interval between two checks of a running {@link #startCheck} loop. */
    private static final long CHECK_INTERVAL_MS = 3000L;

    /** Bumped by every start/stop, so a loop of an older generation ends itself. */
    private static int generation;

    private NetCheckHelper() {
    }

    public interface NetworkCheckResult {

        enum NetworkStatus {
            OK,
            AIRPLANE_MODE,
            WAP_POINT,
            WIFI_MOBILE_CLOSED,
            WIFI_FAIL_RETRIEVE_ADDRESS,
            NETWORK_AUTHORIZATION_FORBIDDED,
            WIFI_SHOULD_AUTHORIZE,
            WIFI_UNAVAILABLE,
            MOBILE_UNAVAILABLE,
            NETWORK_DISCONNECT,
            IP_ADDR_ASSIGN_PENDING
        }

        NetworkStatus getNetworkStatus();
    }

    /**
     * 检测结果回调（主线程）。Callers implement it under one of three names; the result is passed
     * down the chain onResult → onCheckResult → onStatus until the overridden one takes it.
     */
    public interface NetworkCheckCallback {

        /**
         * Example: a caller that overrides only onStatus gets the value through onResult and
         * onCheckResult. Overriding onResult ends the chain there, and overriding none drops the
         * result.
         */
        default void onResult(NetworkCheckResult.NetworkStatus status) {
            onCheckResult(status);
        }

        default void onCheckResult(NetworkCheckResult.NetworkStatus status) {
            onStatus(status);
        }

        default void onStatus(NetworkCheckResult.NetworkStatus status) {
        }
    }

    /**
     * 检测一次网络状态。
     */
    public static void checkNetwork(@NonNull Context context, @NonNull final NetworkCheckCallback callback) {
        // The provider is built on the calling thread; only getNetworkStatus runs on the
        // TaskExecutors pool.
        final NetworkStatusProvider provider = new NetworkStatusProvider(context);
        TaskExecutors.execute(new Runnable() {
            @Override
            public void run() {
                final NetworkCheckResult.NetworkStatus status = check(provider);
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(status);
                    }
                });
            }
        });
    }

    /**
     * 开始持续检测，每次结果都回调，直到 {@link #stopCheck()}。
     */
    public static void startCheck(@NonNull Context context, @NonNull final NetworkCheckCallback callback) {
        final int myGeneration;
        synchronized (NetCheckHelper.class) {
            // Say a running loop holds 1: this call makes 2, and loop 1 exits at its next
            // isCurrent test.
            myGeneration = ++generation;
        }
        final NetworkStatusProvider provider = new NetworkStatusProvider(context);
        TaskExecutors.execute(new Runnable() {
            @Override
            public void run() {
                while (isCurrent(myGeneration)) {
                    final NetworkCheckResult.NetworkStatus status = check(provider);
                    // A stop or restart during the check drops its result before it is posted.
                    if (!isCurrent(myGeneration)) {
                        break;
                    }
                    MainHandler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            // Tested again on the main thread, since stopCheck may run between
                            // posting and delivery.
                            if (isCurrent(myGeneration)) {
                                callback.onResult(status);
                            }
                        }
                    });
                    try {
                        // Callbacks stop as soon as stopCheck runs, but the thread may sleep up to
                        // 3000 ms before it notices and ends.
                        Thread.sleep(CHECK_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        });
    }

    /**
     * 停止 {@link #startCheck} 开始的检测。
     */
    public static void stopCheck() {
        synchronized (NetCheckHelper.class) {
            generation++;
        }
    }

    /**
     * static synchronized locks the same class monitor as the blocks in startCheck and stopCheck.
     */
    private static synchronized boolean isCurrent(int myGeneration) {
        return generation == myGeneration;
    }

    private static NetworkCheckResult.NetworkStatus check(NetworkStatusProvider provider) {
        NetworkCheckResult.NetworkStatus status = provider.getNetworkStatus();
        return status == null ? NetworkCheckResult.NetworkStatus.OK : status;
    }
}
