/*
 * Adds splash-only fields to AdItem and makes the whole item Parcelable. writeToParcel writes
 * inherited and own fields in a fixed order, and the Parcel constructor reads them back in that
 * same order. CREATOR lets Android rebuild instances from a parcel. getType reports
 * AD_TYPE_SPLASH, and getFirm exposes extraData, which AdTimeStore fills from the "firm" key.
 */
package cn.valnetia.gamemaster.ad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 开屏广告配置: an ad item with its link, label, open type and title options. Travels to
 * ActivityAd and ActivityMain as a Parcelable extra.
 */
public class PortalSplashAdConfig extends AdItem implements Parcelable {

    private String linkUrl;
    private String label;
    private String openType;
    private String title;
    private boolean showTitle;
    private boolean needLogin;

    public PortalSplashAdConfig() {
    }

    /**
     * Reads must mirror writeToParcel field by field: strings, the two times as longs, then
     * booleans as single bytes. Reordering one side without the other shifts every later value.
     */
    protected PortalSplashAdConfig(Parcel in) {
        adName = in.readString();
        setUrl(in.readString());
        setTimeOnline(in.readLong());
        setTimeOffline(in.readLong());
        setIconUrl(in.readString());
        // A boolean travels as one byte, 1 for true and 0 for false; any non-zero byte reads back
        // as true.
        setShareSwitch(in.readByte() != 0);
        openH5FullScreen = in.readByte() != 0;
        extraData = in.readString();
        linkUrl = in.readString();
        label = in.readString();
        openType = in.readString();
        title = in.readString();
        showTitle = in.readByte() != 0;
        needLogin = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the fields written here travel; any other AdItem state, such as visible statuses or
        // client params, is set by AdItem's own constructor on the receiving side.
        dest.writeString(adName);
        dest.writeString(getUrl());
        dest.writeLong(getTimeOnline());
        dest.writeLong(getTimeOffline());
        dest.writeString(getIconUrl());
        dest.writeByte((byte) (isShareSwitch() ? 1 : 0));
        dest.writeByte((byte) (openH5FullScreen ? 1 : 0));
        dest.writeString(extraData);
        dest.writeString(linkUrl);
        dest.writeString(label);
        dest.writeString(openType);
        dest.writeString(title);
        dest.writeByte((byte) (showTitle ? 1 : 0));
        dest.writeByte((byte) (needLogin ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    public static final Creator<PortalSplashAdConfig> CREATOR = new Creator<PortalSplashAdConfig>() {
        @Override
        public PortalSplashAdConfig createFromParcel(Parcel in) {
            return new PortalSplashAdConfig(in);
        }

        @Override
        public PortalSplashAdConfig[] newArray(int size) {
            return new PortalSplashAdConfig[size];
        }
    };

    /**
     * The ad firm is carried in the extra data.
     */
    public String getFirm() {
        return extraData;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * "outer" opens the link outside the app; anything else in the in-app web page.
     */
    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isNeedLogin() {
        return needLogin;
    }

    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    @Override
    public AdType getType() {
        return AdType.AD_TYPE_SPLASH;
    }
}
