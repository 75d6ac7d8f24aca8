package cn.valnetia.gamemaster.event2;

import com.dalvolin.common.data.AppScanner.AppInfo;
import com.dalvolin.common.network2.ConnectionType.ConnectionKind;

/**
 * 处理各种事件的可重写的接口
 */
public abstract class EventObserver {

    /**
     * 网络状态更改
     *
     * @param networkType 新的网络类型
     */
    public void onNetworkChanged(ConnectionKind networkType) {
    }

    /**
     * 有新的应用安装的时候会回调这个接口
     *
     * @param app 新安装的应用对象
     */
    public void onGameInstalled(AppInfo app) {
    }

    /**
     * 包被删除的时候会回调这个接口
     *
     * @param pkg 被删除的包名
     */
    public void onPackageRemoved(String pkg) {
    }
}
