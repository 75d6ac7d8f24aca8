/*
 * Process-wide holder for the current Huawei payment: getInstance returns one shared object, and
 * bind stores the order response and callback on it, replacing whatever the previous bind stored.
 */
package cn.valnetia.gamemaster.pay.huawei;

import android.app.Activity;
import android.support.v4.app.Fragment;

import cn.valnetia.gamemaster.pay.PayTag;
import cn.valnetia.gamemaster.pay.model.HuaweiPayOrdersResp;

import java.lang.ref.WeakReference;

public class HuaweiPayState {
    private HuaweiPayOrdersResp ordersResp;
    private PayTag callback;

    protected HuaweiPayState(){

    }

    public static HuaweiPayState getInstance(){
        return SingletonHolder.instance;
    }

    public void bind(HuaweiPayOrdersResp respInfo, PayTag callback, Activity activity) {
        this.ordersResp = respInfo;
        this.callback = callback;
    }

    public void checkFragment(WeakReference<Fragment> refs) {
        Fragment fragment = refs.get();
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialisation keeps it single.
     */
    private static class SingletonHolder {
         private static HuaweiPayState instance = new HuaweiPayState();
    }
}
