/*
 * Looks up a game in a held list, first by package and then by the app's label. findGame asks the
 * optional AccelGameSource for the installed app's label and passes it with the package to find.
 * find walks the list under the object lock, and setGames replaces the list under the same lock.
 */
package com.dalvolin.common.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 按包名或应用名查找加速游戏
 */
public class AccelGameStore {

    /**
     * 已安装应用的信息来源
     */
    public interface AccelGameSource {
        /** 已安装应用的名称；未安装时为 null */
        @Nullable
        String getAppLabel(@NonNull String packageName);
    }

    @Nullable
    private final AccelGameSource source;

    @NonNull
    private List<AccelGame> games = new ArrayList<>();

    public AccelGameStore(@Nullable List<AccelGame> games) {
        this(null, games);
    }

    public AccelGameStore(@Nullable AccelGameSource source, @Nullable List<AccelGame> games) {
        this.source = source;
        setGames(games);
    }

    public synchronized void setGames(@Nullable List<AccelGame> games) {
        // Copies the given list, so changes the caller makes to it afterwards never reach lookups;
        // null gives an empty list.
        this.games = games == null ? new ArrayList<AccelGame>() : new ArrayList<>(games);
    }

    /**
     * 包名相同的游戏优先；否则取应用名相同的
     */
    @Nullable
    public synchronized AccelGame find(@Nullable String packageName, @Nullable String appLabel) {
        AccelGame byLabel = null;
        for (AccelGame game : games) {
            // A package match anywhere in the list wins over an earlier label match: for [A
            // labelled "X", B with package p], find(p, "X") returns B.
            if (game.hasPackage(packageName)) {
                return game;
            }
            // Only the first label match is kept, and an empty or null label never matches.
            if (byLabel == null && !TextUtils.isEmpty(appLabel) && appLabel.equals(game.appLabel)) {
                byLabel = game;
            }
        }
        return byLabel;
    }

    /**
     * 查找游戏；应用名取自已安装应用
     *
     * @param companyId 厂商标识，不参与匹配
     */
    @Nullable
    public AccelGame findGame(@Nullable String companyId, @Nullable String packageName) {
        // The source is queried outside the lock; without a source or a package the lookup uses
        // only the package.
        String label = (source == null || packageName == null) ? null : source.getAppLabel(packageName);
        return find(packageName, label);
    }
}
