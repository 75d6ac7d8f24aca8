package cn.valnetia.gamemaster.ui.view.detectInternet;

/**
 * 接收各段延迟检测结果（毫秒，负数表示无结果）。
 */
public interface DelayResultListener {

    void setBaseStationDelayResult(int delay);

    void setRouterDelayResult(int delay);

    void setBroadbandExportResult(int delay);

    void setNetworkDelayResult(int delay);
}
