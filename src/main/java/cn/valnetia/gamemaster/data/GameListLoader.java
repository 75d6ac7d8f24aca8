/*
 * Fetches the game list configuration from the server through AbstractConfigTask, with caching
 * enabled and no retries, and reports the outcome to a listener. loadGames builds the task from
 * the platform info and executes it; onResponse wraps the result in a ResultDispatcher that picks
 * onSuccess, onError or onFailure. The static parse methods turn a response's bytes into
 * DisplayGame objects with Gson.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.network.AndroidPlatformInfo;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dalvolin.common.data.AbstractConfigTask;
import com.dalvolin.common.data.ConfigResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GameListLoader extends AbstractConfigTask {

    public interface GameListListener {
        void onSuccess(@NonNull ConfigResponse response);
        void onError(int errorCode);
        void onFailure();
    }

    /**
     * Bundles the listener, the response and a status code so that the choice of callback is made
     * when it runs.
     */
    private static class ResultDispatcher implements Runnable {

        @NonNull
        private final GameListListener callback;
        @Nullable
        private final ConfigResponse result;
        private final int errorCode;

        private ResultDispatcher(@NonNull GameListListener callback, @Nullable ConfigResponse result, int errorCode) {
            this.callback = callback;
            this.result = result;
            this.errorCode = errorCode;
        }

        @Override
        public void run() {
            // A response that arrives while NetworkInfoProvider reports no connection is treated
            // as a failure; a missing response goes to onError only for codes of 500 or above, so
            // the -1 that onResponse passes for a null result ends in onFailure.
            if (result != null) {
                if (!com.dalvolin.common.network2.NetworkInfoProvider.getInstance().isConnected()) {
                    this.callback.onFailure();
                } else {
                    this.callback.onSuccess(result);
                }
            } else {
                if (errorCode >= 500) {
                    this.callback.onError(errorCode);
                } else {
                    this.callback.onFailure();
                }
            }
        }
    }

    @Nullable
    private final GameListListener callback;

    protected GameListLoader(ConfigContext ctx, @Nullable GameListListener callback) {
        super(ctx);
        this.callback = callback;
    }

    public static void loadGames(Context context, boolean forceReload, @Nullable GameListListener callback) {
        ConfigContext ctx = AndroidPlatformInfo.create(context);
        GameListLoader loader = new GameListLoader(ctx, callback);
        // With forceReload false, execute receives null instead of the parameters from
        // createParams.
        loader.execute(forceReload ? loader.createParams() : null);
    }

    /**
     * 将配置请求的回调结果解析为游戏列表
     * @param response 回调结果
     * @param defaultCapacity 列表的初始容量
     * @return 返回解析后的列表，解析失败或回调结果为null时返回 null 值
     */
    public static List<DisplayGame> parseGames(ConfigResponse response, final int defaultCapacity) {
        if (response == null || response.getData() == null) {
            return null;
        }
        // The raw bytes are decoded with the platform default charset before being handed to Gson.
        String json = new String(response.getData());
        return parseGamesJson(json, defaultCapacity);
    }

    /**
     * 解析JSON为游戏列表
     * @param json JSON字符串
     * @param defaultCapacity 列表的初始容量
     * @return 返回解析后的列表，解析失败时返回 null 值，JSON为null时返回空列表
     */
    public static List<DisplayGame> parseGamesJson(String json, final int defaultCapacity) {
        // A null json returns this preallocated empty list; any other input replaces it with the
        // Gson result, or with null when the text is malformed or has the wrong shape.
        List<DisplayGame> result = new ArrayList<DisplayGame>(defaultCapacity);
        if (json != null) {
            try {
                Gson gson = new Gson();
                result = gson.fromJson(json, new TypeToken<List<DisplayGame>>(){}.getType());
            } catch (JsonSyntaxException | IllegalStateException e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    @Override
    protected void onResponse(@Nullable ConfigResponse result) {
        if (this.callback == null) {
            return;
        }
        // A non-null result is tagged 200 and a null one -1; the dispatcher runs at once on the
        // main thread and is posted through MainHandler otherwise.
        ResultDispatcher dispatcher = new ResultDispatcher(this.callback, result, result == null ? -1 : 200);
        if (com.dalvolin.common.thread.ThreadUtils.isMainThread()) {
            dispatcher.run();
        } else {
            MainHandler.getInstance().post(dispatcher);
        }
    }

    @Override
    @NonNull
    protected URL createUrl() throws MalformedURLException {
        ConfigContext ctx = getConfigContext();
        // Yields the path /api/v1/_all/games/updateLists on the configured server's scheme, host
        // and port.
        String path = String.format("/api/v1/%s/%s", "_all", getUrlPath());
        return new URL(ctx.server.scheme, ctx.server.host, ctx.server.port, path);
    }

    @Override
    protected int getMaxRetryCount() {
        return 0;
    }

    @NonNull
    @Override
    protected String getUrlPath() {
        return "games/updateLists";
    }

    @Override
    protected boolean isSupportCache() {
        return true;
    }

    @NonNull
    @Override
    protected String getConfigName() {
        return "DisplayGames";
    }
}
