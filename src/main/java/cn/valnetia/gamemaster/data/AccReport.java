/*
 * Holds one acceleration result for a game, identified by a key built from the package name and an
 * optional server name, and formats it as a single text line. The key alone drives equals and
 * hashCode, so reports for the same package and server collide in hash-based collections whatever
 * their metrics. describe emits name=value pairs and skips optional fields when they are empty.
 */
package cn.valnetia.gamemaster.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dalvolin.common.Utils;

public class AccReport {

    private final int returnCode;
    @NonNull
    private final String appLabel;
    @Nullable
    private final String serverName;
    @NonNull
    private final String packageName;
    /**
     * Derived once in the constructor and never reassigned, so equality stays stable while an
     * instance sits in a set or map.
     */
    @NonNull
    private final String key;
    private int pctOfAcc;
    private int avgTimeDelay;
    private int packetLossRate;
    private int accMode;
    private int lagCount;
    private String iconUrl;// 游戏图标地址
    private String afterDelayArray;// 加速后延迟
    private String beforeDelayArray;// 加速前延迟
    private String avgDelayInterval;// 网络加速期间的平均延迟间隔
    private long accTime;// 加速时长

    public AccReport(int returnCode, @NonNull String appLabel, @Nullable String serverName, @NonNull String packageName,
                     int pctOfAcc, int avgTimeDelay, int packetLossRate, int accMode, int lagCount,
                     String iconUrl, @Nullable String afterDelayArray, @Nullable String beforeDelayArray,
                     @Nullable String avgDelayInterval, long accTime) {
        this.returnCode = returnCode;
        this.appLabel = appLabel;
        this.serverName = serverName;
        this.packageName = packageName;
        // An empty or null server name yields the bare package name; otherwise the two are joined,
        // e.g. package com.example.game with server HK gives com.example.game_HK, so the same game
        // on two servers gets two distinct keys.
        if (!TextUtils.isEmpty(serverName)) {
            this.key = packageName + "_" + serverName;
        } else {
            this.key = packageName;
        }
        this.pctOfAcc = pctOfAcc;
        this.avgTimeDelay = avgTimeDelay;
        this.packetLossRate = packetLossRate;
        this.accMode = accMode;
        this.lagCount = lagCount;
        this.iconUrl = iconUrl;
        this.afterDelayArray = afterDelayArray;
        this.beforeDelayArray = beforeDelayArray;
        this.avgDelayInterval = avgDelayInterval;
        this.accTime = accTime;
    }

    /**
     * Two reports are equal when their keys match, compared through Utils.safeEquals; return code,
     * delays, loss rate and the other metrics play no part.
     */
    @Override
    public boolean equals(Object another) {
        if (another == this) {
            return true;
        }
        if (another == null) {
            return false;
        }
        if (!(another instanceof AccReport)) {
            return false;
        }
        AccReport other = (AccReport) another;
        return Utils.safeEquals(this.key, other.key);
    }

    /**
     * Hashes the same key that equals compares, keeping the two consistent; a null key hashes to
     * 0.
     */
    @Override
    public int hashCode() {
        return this.key != null ? this.key.hashCode() : 0;
    }

    public int getReturnCode() {
        return this.returnCode;
    }

    @NonNull
    public String getKey() {
        return this.key;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    @NonNull
    public String getAppLabel() {
        return this.appLabel;
    }


    public int getPctOfAcc() {
        return this.pctOfAcc;
    }

    public int getAvgTimeDelay() {
        return this.avgTimeDelay;
    }

    public int getAccMode() {
        return this.accMode;
    }

    public int getPacketLossRate() {
        return this.packetLossRate;
    }


    public int getLagCount() {
        return this.lagCount;
    }


    public String getIconUrl() {
        return iconUrl;
    }

    public String getAfterDelayArray() {
        return afterDelayArray;
    }

    /**
     * Only the three delay strings have setters, and changing them affects neither the key nor
     * equals or hashCode.
     */
    public void setAfterDelayArray(String afterDelayArray) {
        this.afterDelayArray = afterDelayArray;
    }

    public String getBeforeDelayArray() {
        return beforeDelayArray;
    }

    public void setBeforeDelayArray(String beforeDelayArray) {
        this.beforeDelayArray = beforeDelayArray;
    }

    public String getAvgDelayInterval() {
        return avgDelayInterval;
    }

    public void setAvgDelayInterval(String avgDelayInterval) {
        this.avgDelayInterval = avgDelayInterval;
    }

    public long getAccTime() {
        return accTime;
    }

    /**
     * Builds a comma-separated line of name=value pairs ending in two semicolons, for example
     * ReturnCode=0,appLabel=Game,Packagename=pkg,...,accTime=120;;, with the field names written
     * exactly as the literals spell them.
     */
    public String describe() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
                .append("ReturnCode")
                .append("=")
                .append(returnCode)
                .append(",")
                .append("appLabel").append("=").append(appLabel);

        // The server name pair is written only when it is non-empty, so its absence leaves no
        // placeholder in the line.
        if (!TextUtils.isEmpty(serverName)) {
            stringBuilder
                    .append(",")
                    .append("serverName").append("=").append(serverName);
        }
        stringBuilder
                .append(",")
                .append("Packagename").append("=").append(packageName)
                .append(",")
                .append("PCTOfAcce").append("=").append(pctOfAcc)
                .append(",")
                .append("LagCount").append("=").append(lagCount)
                .append(",")
                .append("PacketLossRate").append("=").append(packetLossRate)
                .append(",")
                .append("AvgTimeDelay").append("=").append(avgTimeDelay)
                .append(",")
                .append("AccMode").append("=").append(accMode);
        if (!TextUtils.isEmpty(iconUrl)) {
            stringBuilder
                    .append(",")
                    .append("IconUrl").append("=").append(iconUrl);
        }
        // All three delay values are emitted only when avgDelayInterval is non-empty; otherwise
        // the before and after arrays are left out even if they hold data.
        if (!TextUtils.isEmpty(avgDelayInterval)) {
            stringBuilder
                    .append(",")
                    .append("afterDelayArray").append("=").append(afterDelayArray)
                    .append(",")
                    .append("beforDelayArray").append("=").append(beforeDelayArray)
                    .append(",")
                    .append("avgDelayInterval").append("=").append(avgDelayInterval);
        }
        // accTime is always appended last, followed by the ;; terminator.
        stringBuilder
                .append(",")
                .append("accTime").append("=").append(accTime)
                .append(";;");
        return stringBuilder.toString();
    }
}
