/*
 * Holds one process-wide game list in a static field that callers fill with setGames and read with
 * getGames, both synchronized on the class. The nested supplier hands back whatever was last
 * stored and ignores its Context.
 */
package com.dalvolin.common.games;

import android.content.Context;
import android.support.annotation.Nullable;

import com.dalvolin.common.data.AccelGame;

import java.util.List;

public class GameListCache {

    /**
     * Null until setGames is first called, and null again after setGames(null), so readers must
     * handle null.
     */
    @Nullable
    private static List<AccelGame> cachedGames;

    @Nullable
    public static synchronized List<AccelGame> getGames() {
        return cachedGames;
    }

    public static synchronized void setGames(@Nullable List<AccelGame> games) {
        cachedGames = games;
    }

    public static class CachedGameListSupplier implements GameListSupplier {

        @Override
        public List<AccelGame> loadGames(Context context) {
            return getGames();
        }
    }

    public interface GameListSupplier {

        List<AccelGame> loadGames(Context context);
    }
}
