/*
 * Holds a list that counts as expired once more than expireMillis have passed since it was last
 * replaced or appended to; the default is one minute, measured on the elapsed-since-boot clock.
 * Shared instances for several item types are exposed through static getters. Reads return copies,
 * and a read after expiry also empties the list.
 */
package cn.valnetia.gamemaster.data;

import android.os.SystemClock;

import cn.valnetia.gamemaster.bean.AppCoupon;
import cn.valnetia.gamemaster.bean.ExchangeRecord;
import cn.valnetia.gamemaster.pay.model.OrderDetail;
import cn.valnetia.gamemaster.ui.user.LoginHelper2.TaskCenterEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存历史数据
 *
 */
public final class TimedCache<T> {

    private final List<T> items = new ArrayList<>();

    private final long expireMillis;

    private long lastUpdateTime;

    TimedCache(long expireMillis) {
        this.expireMillis = expireMillis;
    }

    public TimedCache() {
        this(60 * 1000L);
    }

    /**
     * Returns false and appends nothing when the cache holds no items. Null or empty input returns
     * true without touching the items or the timestamp.
     */
    public final boolean appendAll(List<T> items) {
        if (items != null && !items.isEmpty()) {
            if (this.items.isEmpty()) {
                return false;
            }
            this.items.addAll(items);
            this.lastUpdateTime = now();
        }
        return true;
    }

    public final void replaceAll(List<T> items) {
        this.items.clear();
        if (items != null && !items.isEmpty()) {
            this.items.addAll(items);
        }
        // The timestamp is refreshed even when the new list is empty.
        this.lastUpdateTime = now();
    }

    private static long now() {
        // Elapsed realtime keeps counting during sleep and does not follow wall-clock changes.
        return SystemClock.elapsedRealtime();
    }

    public final List<T> getIfFresh() {
        // After clear, lastUpdateTime is 0, so the cache reads as expired once the device has been
        // up longer than expireMillis.
        long duration = now() - this.lastUpdateTime;
        if (duration > this.expireMillis) {
            items.clear();
            return new ArrayList<>();
        }
        // A copy, so callers can change the result without affecting the cache.
        return new ArrayList<>(this.items);
    }

    public final void clear() {
        items.clear();
        lastUpdateTime = 0;
    }

    private final static TimedCache<Object> objectCache = new TimedCache<>();

    private final static TimedCache<ImportedItem> importCache = new TimedCache<>();
    private final static TimedCache<AppCoupon> couponCache = new TimedCache<>();

    private final static TimedCache<ExchangeRecord> exchangeRecordCache = new TimedCache<>();
    private final static TimedCache<TaskCenterEntry> userCache = new TimedCache<>();

    private final static TimedCache<OrderDetail> orderDetailCache = new TimedCache<>();

    public static TimedCache<ImportedItem> getImportCache() {
        return importCache;
    }

    public static TimedCache<AppCoupon> getCouponCache() {
        return couponCache;
    }

    public static TimedCache<ExchangeRecord> getExchangeRecordCache() {
        return exchangeRecordCache;
    }

    public static TimedCache<TaskCenterEntry> getUserCache() {
        return userCache;
    }

    public static TimedCache<OrderDetail> getOrderDetailCache() {
        return orderDetailCache;
    }

}
