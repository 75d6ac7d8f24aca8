/*
 * Game home-page ad filled by GameIndexAdLoader. It adds an id, a target url, a jump type, an
 * alert flag, client params and an ad version to AdItem, and reports AD_TYPE_GAME.
 */
package cn.valnetia.gamemaster.ad;

/**
 * 游戏模块首页加载的广告类
 */
public class GameAd extends AdItem {

    private String adId;

    private String targetUrl;

    private int turnType;

    private boolean alertSwitch;

    /**
     * Holds only the first entry of the comma list the loader receives, or an empty string when
     * that list is empty.
     */
    private String clientParams;

    /**
     * Set to -1 by the loader when the value is not an integer.
     */
    private int adVersion;

    public boolean isAlertSwitch() {
        return alertSwitch;
    }

    public void setAlertSwitch(boolean alertSwitch) {
        this.alertSwitch = alertSwitch;
    }

    public int getAdVersion() {
        return adVersion;
    }

    public void setAdVersion(int adVersion) {
        this.adVersion = adVersion;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public int getTurnType() {
        return turnType;
    }

    public void setTurnType(int turnType) {
        this.turnType = turnType;
    }

    public void setClientParams(String clientParams) {
        this.clientParams = clientParams;
    }

    public String getClientParams() {
        return clientParams;
    }

    @Override
    public AdType getType() {
        return AdType.AD_TYPE_GAME;
    }
}
