/*
 * Serves node, game and script data from an AccelDataLoader through one of two DataProvider
 * strategies. The default strategy passes each call straight to the loader. The sync strategy
 * creates three loader tasks in its constructor and sends a download-start broadcast. Each of its
 * getters then blocks, polling a volatile flag, until that flag's task finishes or a 1.5 s
 * background timer forces all three flags ready. After its wait, each getter sends a
 * download-finish broadcast if all three flags are set.
 */
package com.dalvolin.common.data;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dalvolin.common.msg.MessageListener;
import com.dalvolin.common.thread.TaskExecutors;

import java.util.List;

public class AccelDataStrategyFactory {

    /**
     * Returns the sync strategy when isSync is true and the default strategy otherwise. Only the
     * sync one creates tasks, broadcasts and starts its timer, and it does all of this during
     * construction.
     */
    @NonNull
    public static DataProvider create(Context context, MessageListener listener, boolean isSync, @NonNull AccelDataLoader loader){
        if (isSync) {
            return new SyncAccelDataStrategy(context, listener, loader);
        } else {
            return new DefaultAccelDataStrategy(loader);
        }
    }

    //默认策略直接请求数据，无需等请求结束
    public static class DefaultAccelDataStrategy extends DataProvider {
        DefaultAccelDataStrategy(@NonNull AccelDataLoader loader) {
            super(loader);
            Log.d("AccelDownloadManager", "create : DefaultAccelDataProvideStrategy");
        }

        @Override
        public NodeTask.NodeInfo getChannel() {
            return loader.getNodeInfo();
        }

        @Override
        public AccelGameData openStore(Context context) {
            return loader.loadGameData(context);
        }

        @Override
        public byte[] getPayload() {
            return loader.getScript();
        }

        @Override
        public List<AccelGame> getGames() {
            return null;
        }
    }

    //同步策略等待数据请求结束后立即返回Loader已有的缓存
    public static class SyncAccelDataStrategy extends DataProvider {

        //同步数据超时时间
        private final int timeoutMillis = 1500;
        /**
         * Each signal only ever goes from false to true, set either by its task's finish callback
         * or by the timer below; nothing sets it back.
         */
        private final SyncSignal nodeSignal = new SyncSignal();
        private final SyncSignal gameSignal = new SyncSignal();
        private final SyncSignal scriptSignal= new SyncSignal();

        private final NodeTask nodeTask;
        private final GameTask gameTask;
        private final ScriptTask scriptTask;
        private final AbstractConfigTask.ListenerConfig request;

        private final Context context;

        SyncAccelDataStrategy(@NonNull Context context, @NonNull MessageListener listener, @NonNull AccelDataLoader loader) {
            super(loader);
            Log.d("AccelDownloadManager", "create : SyncAccelDataProvideStrategy");
            this.context =context;
            // A single listener config is shared by all three tasks.
            request = new AbstractConfigTask.ListenerConfig(listener);

            //广播通知数据下载开始
            sendDownloadStartBroadcast();

            scriptTask = loader.createScriptTask(new AbstractConfigTask.TaskOptions() {
                @Override
                public void onFinished() {
                    scriptSignal.markReady();
                    Log.d("AccelDownloadManager", "Sync data strategy, script info downloading completed, set data ready");
                }
            });
            scriptTask.setConfig(request);
            Log.d("AccelDownloadManager", "Sync data strategy, start script info download");
            nodeTask = loader.createNodeTask(new AbstractConfigTask.TaskOptions() {
                @Override
                public void onFinished() {
                    nodeSignal.markReady();
                    Log.d("AccelDownloadManager", "Sync data strategy, node info downloading completed, set data ready");
                }
            });
            nodeTask.setConfig(request);
            Log.d("AccelDownloadManager", "Sync data strategy, start node info download");
            gameTask = loader.createGameTask(new GameLoader.GameListener() {
                @Override
                public void onGamesLoaded(@Nullable List<AccelGame> gameList, boolean firstTime) {
                    // The flag is set before refreshGames runs, so a thread polling in openStore
                    // may resume while the loader is still refreshing its games.
                    gameSignal.markReady();
                    loader.refreshGames(context);
                    Log.d("AccelDownloadManager", "Sync data strategy, game info downloading completed, set data ready");
                }
            });
            gameTask.setConfig(request);
            Log.d("AccelDownloadManager", "Sync data strategy, start game info download");

            //通过定时器来实现等待超时，避免阻塞调用线程，开启一个新线程最多延时1.5s
            TaskExecutors.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(timeoutMillis);
                    } catch (InterruptedException e) {
                        Log.d("AccelDownloadManager", "Sync data strategy, wait for timeout, sleep interrupted");
                    }

                    //超时仍未拿到数据，标记数据就绪
                    if (!nodeSignal.ready || !gameSignal.ready || !scriptSignal.ready) {
                        nodeSignal.markReady();
                        gameSignal.markReady();
                        scriptSignal.markReady();
                        Log.d("AccelDownloadManager", "Sync data strategy, wait for accel data download, timeout, set data ready");
                    }

                    // Every task is marked ready once the timer ends, whether or not it finished
                    // on its own.
                    scriptTask.setReady(true);
                    nodeTask.setReady(true);
                    gameTask.setReady(true);
                }
            });
            Log.d("AccelDownloadManager", "Sync data strategy, start timer");
        }

        private void sendDownloadStartBroadcast(){
            if(context==null)return;
            Intent intent = new Intent("com.dalvolin.local_broadcast.accel_data_download_start");
            context.sendBroadcast(intent);
        }

        /**
         * Each getter calls this after its wait. Once all three flags are true, every later getter
         * call sends the finish broadcast again.
         */
        private void sendDownloadFinishBroadcast(){
            if(context==null)return;
            if(nodeSignal.ready && gameSignal.ready && scriptSignal.ready) {
                Intent intent = new Intent("com.dalvolin.local_broadcast.accel_data_download_finish");
                context.sendBroadcast(intent);
            }
        }

        @Override
        public NodeTask.NodeInfo getChannel() {
            Log.d("AccelDownloadManager", "Sync data strategy, get node info, wait for data");
            waitForSignal(nodeSignal);
            sendDownloadFinishBroadcast();
            Log.d("AccelDownloadManager", "Sync data strategy, node info waiting finished, return data");
            return loader.toNodeInfo(NodeTask.fetchNodes(nodeTask));
        }

        @Override
        public AccelGameData openStore(Context context) {
            Log.d("AccelDownloadManager", "Sync data strategy, get game info, wait for data");
            waitForSignal(gameSignal);
            sendDownloadFinishBroadcast();
            Log.d("AccelDownloadManager", "Sync data strategy, game info waiting finished, return data");
            return loader.fetchGameData(context, gameTask);
        }

        @Override
        public List<AccelGame> getGames() {
            // Unlike the other getters, this one does not wait on gameSignal. It returns the
            // loader's cached list when there is one and falls back to GameTask.awaitGames(32,
            // gameTask) only when the cache is null.
            List<AccelGame> gameList =loader.getCachedGames();
            return (gameList == null ? GameTask.awaitGames(32, gameTask) : gameList);
        }

        @Override
        public byte[] getPayload() {
            Log.d("AccelDownloadManager", "Sync data strategy, get script info, wait for data");
            waitForSignal(scriptSignal);
            sendDownloadFinishBroadcast();
            Log.d("AccelDownloadManager", "Sync data strategy, script info waiting finished, return data");
            return loader.getScriptData(scriptTask);
        }

        /**
         * Polls every 100 ms. An interrupt is only logged and the loop continues, so the wait ends
         * only when the flag is set.
         */
        private static void waitForSignal(@NonNull SyncSignal signal) {
            while (!signal.ready) {
                try {
                    Log.d("AccelDownloadManager", "Sync data strategy, wait for data, sleep for 100 ms");
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.d("AccelDownloadManager", "Sync data strategy, SyncPortalInfoSignal, sleep interrupted");
                }
            }
        }

        private static class SyncSignal {
            /**
             * Volatile so that a write by the timer or callback thread is seen by threads polling
             * in waitForSignal.
             */
            private volatile boolean ready = false;
            private void markReady() { ready = true; }
        }
    }
}
