/*
 * Keeps one process-wide list of coupons, replaced as a whole by setCoupons and searched linearly
 * by coupon ID. The list is static, so every instance, not just INSTANCE, reads and writes the
 * same data.
 */
package cn.valnetia.gamemaster.ui.exchange;

import cn.valnetia.gamemaster.bean.AppCoupon;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠券的缓存，提供按 ID 查找。
 */
public class CouponCache {
    static private final CouponCache INSTANCE = new CouponCache();
    private static final ArrayList<AppCoupon> coupons = new ArrayList<>(10 * 2);

    public static CouponCache getInstance() {
        return INSTANCE;
    }

    public AppCoupon findCoupon(String couponId) {
        for (AppCoupon coupon : coupons) {
            String id = coupon.getCouponId();

            // Coupons without an ID are skipped. A null couponId never matches, so
            // findCoupon(null) returns null.
            if (id == null) {
                continue;
            }
            if (id.equals(couponId)) {
                return coupon;
            }
        }
        return null;
    }

    public void setCoupons(List<AppCoupon> list) {
        // A null or empty list keeps the previous contents instead of clearing the cache.
        if(list == null || list.isEmpty()){
            return;
        }
        coupons.clear();
        coupons.addAll(list);
    }
}
