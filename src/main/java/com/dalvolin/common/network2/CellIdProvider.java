/*
 * Looks up the cell identity of the registered LTE cell and reports it as a decimal string through
 * a callback. Below API 17 the callback runs at once on the caller's thread with null. Otherwise a
 * task is queued on the shared executor; it scans TelephonyManager.getAllCellInfo and calls back
 * from that executor's thread. The result is null whenever no usable cell is found or a runtime
 * error occurs.
 */
package com.dalvolin.common.network2;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import com.dalvolin.common.task.TaskExecutors;

import java.util.List;

/**
 * 获取LTE基站小区ID
 */
public class CellIdProvider {

    /**
     * 异步获取基站小区ID
     *
     * @param context  Context对象
     * @param callback 小区ID的调用者回调
     */
    public static void requestCellId(@NonNull Context context, @NonNull CellIdCallback callback) {
        // getAllCellInfo and CellInfoLte need API 17, so older devices get an immediate null
        // instead of a queued task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            CellIdTask task = new CellIdTask(context, callback);
            TaskExecutors.getExecutor().execute(task);
        } else {
            callback.onResult(null);
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    static class CellIdTask implements Runnable {

        @NonNull
        private final Context context;

        @NonNull
        private final CellIdCallback callback;

        CellIdTask(@NonNull Context context, @NonNull CellIdCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            String result = null;
            // A RuntimeException from the telephony calls, such as a SecurityException when
            // permission is missing, is logged and becomes a null result, so the callback is still
            // reached.
            try {
                result = readLteCellId();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            callback.onResult(result);
        }

        @Nullable
        @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        private String readLteCellId() {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return null;
            }

            List<CellInfo> cellInfoList = tm.getAllCellInfo();
            if (cellInfoList == null || cellInfoList.isEmpty()) {
                return null;
            }

            // Picks the first entry that is non-null, registered to the network and LTE; neighbour
            // cells and other radio types are skipped.
            for (CellInfo cellInfo : cellInfoList) {
                if (cellInfo == null) {
                    continue;
                }
                if (!cellInfo.isRegistered()) {
                    continue;
                }
                if (!(cellInfo instanceof CellInfoLte)) {
                    continue;
                }
                @android.annotation.SuppressLint("NewApi")
                CellIdentityLte ci = ((CellInfoLte) cellInfo).getCellIdentity();
                if (ci == null) {
                    continue;
                }
                // getCi gives Integer.MAX_VALUE when the identity is unknown, which would come out
                // here as "2147483647".
                return Integer.toString(ci.getCi());
            }

            return null;
        }
    }

    /**
     * 用户获取基站ID的接口，由调用者实现
     */
    public interface CellIdCallback {

        /**
         * 获取基站ID的结果
         *
         * @param cellId 获取到的基站ID，可以为null
         */
        void onResult(@Nullable String cellId);
    }

}
