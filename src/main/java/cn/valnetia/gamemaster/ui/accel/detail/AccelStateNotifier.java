/*
 * Broadcasts acceleration-detail events to registered listeners through one shared instance. The
 * listeners are held by the SynchronizedSet base, and each notify method walks a snapshot of them,
 * calling the matching callback on every listener in it.
 */
package cn.valnetia.gamemaster.ui.accel.detail;

import cn.valnetia.gamemaster.data.GameServerItem;

import com.dalvolin.common.SynchronizedSet;

import java.util.List;

/**
 * 加速状态分发
 */
public class AccelStateNotifier extends SynchronizedSet<AccelStateNotifier.AccelStateListener> {

    public interface AccelStateListener {
        void onSelected();

        /**
         * 游戏变化通知
         *
         * @param gameInfo 游戏详情
         */
        void onGameChanged(GameServerItem gameInfo);
    }

    private final static AccelStateNotifier instance = new AccelStateNotifier();

    public static AccelStateNotifier getInstance() {
        return instance;
    }

    /**
     * 通知：游戏信息被修改了
     *
     * @param game 游戏信息
     */
    public void notifyGameChanged(GameServerItem game) {
        // Iterates the list returned by snapshot(); a null result means no listener is called and
        // nothing is thrown.
        final List<AccelStateListener> snapshot = this.snapshot();
        if (snapshot != null) {
            for (AccelStateListener listener : snapshot) {
                listener.onGameChanged(game);
            }
        }
    }

    public void notifySelected() {
        final List<AccelStateListener> snapshot = this.snapshot();
        if (snapshot != null) {
            for (AccelStateListener listener : snapshot) {
                listener.onSelected();
            }
        }
    }

}
