package cn.valnetia.gamemaster.ad;

/**
 * 广告状态监听器
 */
public interface AdStateListener {
    void onReady();

    /**
     * 广告数据状态变化.
     *
     * @param adState 广告状态
     */
    void onStateChanged(int adState);

    /**
     * Takes an adState in the same form as onStateChanged.
     */
    void onResult(int adState);
}
