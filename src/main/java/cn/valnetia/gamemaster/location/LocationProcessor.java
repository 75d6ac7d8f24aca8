/*
 * Queries where the device's IP is located, retries failed queries, keeps the result code, and
 * tells registered listeners on the main thread whether that code is in the allowed list. The
 * allowed codes, the last code, the listener registry and the context are static, so every
 * instance and isIpInfoAllowed share them. The retry count and the query callback belong to each
 * instance. A result flows from IpInfoQuery into IpInfoCallback, then onIpInfoResult, then
 * notifyListeners, and finally each LocationListener.
 */
package cn.valnetia.gamemaster.location;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import cn.valnetia.gamemaster.MainHandler;

import com.dalvolin.common.SynchronizedSet;
import com.dalvolin.common.network2.IpInfoQuery;
import com.dalvolin.common.network2.NetworkInfoProvider;

import java.util.ArrayList;
import java.util.List;

public class LocationProcessor {

    private static final String TAG = "LocationProcessor";

    // 允许加速的IP查询结果
    private static List<Integer> allowedIpTypes = new ArrayList<>(2);

    //IP查询的结果
    private static int ipInfoCode = -2;

    // listener容器
    private static final LocationListenerRegistry listenerRegistry = new LocationListenerRegistry();

    private static boolean queryStarted;

    /**
     * Set by each query and read by retries, which run later from a posted Runnable.
     */
    private static Context context;

    @NonNull
    private IpInfoCallback callback = new IpInfoCallback(this);

    /**
     * Failures retried so far by this instance. Nothing in this class resets it.
     */
    private int retryCount;

    private static class IpInfoCallback implements IpInfoQuery.Listener{

        @NonNull
        LocationProcessor processor;

        IpInfoCallback(@NonNull LocationProcessor processor) {
            this.processor = processor;
        }

        @Override
        public void onQueryResult(Object privateData, IpInfoQuery.Result result) {
            int code;
            if (result == null) {
                // A null result is mapped to -1, so it is handled as a failure and retried.
                code = -1;
            } else {
                code = result.code;
            }
            Log.d(TAG, "LocationProcessor onIPInfoQueryResult " + String.valueOf(code));
            processor.onIpInfoResult(code);
        }
    }

    private void queryIpInfo(Context context){
        Log.d(TAG, "LocationProcessor startIPInfoQuery ");
        LocationProcessor.context = context;
        // The result comes back through this instance's callback, and the current connection kind
        // from NetworkInfoProvider is passed along with the query.
        IpInfoQuery.query(context, null, 2, callback, null, NetworkInfoProvider.getInstance().getConnectionKind());
    }

    private void queryIpInfoDelayed(final Context context){
        Log.d(TAG, "LocationProcessor startIPInfoQueryDelayed ");
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                queryIpInfo(context);
            }
        }, 5000);
    }

    /**
     * Worked example: the first four -1 results each schedule a query 5 s later, and retryCount
     * goes from 0 to 4. A fifth -1 is stored as the final code. Any other code is stored at once,
     * with no retry.
     */
    void onIpInfoResult(int code) {
        // 查询失败（-1）时，5s后再次查询，最多重试4次
        if (code == -1
                && retryCount < 4) {
            queryIpInfoDelayed(context);
            retryCount++;
        } else {
            ipInfoCode = code;
            if (!allowedIpTypes.isEmpty()) {
                notifyListeners(allowedIpTypes.contains(ipInfoCode));
            }
        }

    }

    public static boolean isIpInfoAllowed() {
        return allowedIpTypes.contains(ipInfoCode);
    }

    /**
     * 通知各监听器
     *
     * @param allowed 是否允许加速
     */
    private void notifyListeners(final boolean allowed) {

        queryStarted = true;
        // 在主线程通知
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                listenerRegistry.notifyListeners(allowed);
            }
        });

    }

    /**
     * IP地址监听器
     */
    public interface LocationListener {

        /**
         * IP地址检查的结果
         *
         * @param access 是否允许加速
         */
        void onResult(boolean access);
    }

    /**
     * 监听器容器类
     */
    private static final class LocationListenerRegistry extends SynchronizedSet<LocationListener> {

        void notifyListeners(boolean access) {
            List<LocationListener> snapshot = snapshot();
            // A null snapshot means there is nobody to notify.
            if (snapshot != null) {
                for (LocationListener listener : snapshot) {
                    listener.onResult(access);
                }
            }
        }
    }
}
