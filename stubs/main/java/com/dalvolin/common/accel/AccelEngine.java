/*
 * Stand-in for AccelEngine, the maker's native accelerator engine (a JNI library that relays the VPN
 * tunnel to its accel nodes). It is not rebuilt: this plain Java class has only the members
 * GameVpnService calls, and computes what it reports from what it is given: init checks its arguments and
 * loads the game list it is handed, startVpn takes the tunnel descriptor, the app lists come from the
 * AppListSource, the delay probe and node detection time a connection to the server, and the user's accel
 * status (JWT) is asked of the server at the base address setting (HostConfig). While a tunnel runs it reports a
 * delay sample every two seconds, as the engine does; PC pairing is available while it runs, and addGame opens a
 * PC path (getMode) until sync closes it.
 */
package com.dalvolin.common.accel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dalvolin.common.data.AccelGame;
import com.dalvolin.common.data.AppEntry;
import com.dalvolin.common.data.AppEntryList;
import com.dalvolin.common.data.BaseHttpRequest;
import com.dalvolin.common.data.HostConfig;
import com.dalvolin.common.data.ProcessType;
import com.dalvolin.common.data.SdkState;
import com.dalvolin.common.data.SdkConfig;
import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.games.GameListCache;
import com.dalvolin.common.intf.AppListSource;
import com.dalvolin.common.intf.InstalledApplication;
import com.dalvolin.common.intf.StringCallback;
import com.dalvolin.common.msg.MessageListener;
import com.dalvolin.common.net.ConfigStore;
import com.dalvolin.common.net.Protocol;
import com.dalvolin.common.network.StateRegistry;
import com.dalvolin.common.network2.ConnectionType;
import com.dalvolin.common.network2.NetStatusNotifier;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.util.ClientInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AccelEngine implements AccelHost {

    private static final String TAG = "DalvolinEngine";

    /** Path of the user's accel status on the server; {uid} is the user id, URL-encoded. */
    private static final String ACCEL_STATUS_PATH = "/v1/users/%s/accel_status";

    /** StateRegistry event: the mobile-network descriptor for dual path could not be had. */
    private static final int EVENT_MOBILE_FD_ERROR = 2002;

    /** Network errors handed on as the JWT result status, as UserIdentifier reads them. */
    private static final int STATUS_IO_ERROR = -2;
    private static final int STATUS_TIMEOUT = -4;

    private static final int TIMEOUT_MS = 8000;

    /** Interval of the delay samples reported while a tunnel runs. */
    private static final long SAMPLE_INTERVAL_MS = 2000;

    private final Context context;
    private final ProcessType.Kind processKind;
    private final String platform;
    private final ClientInfo clientInfo;
    private final NetworkInfoProvider netInfo;
    private final ConfigStore configStore;
    private final SdkConfig sdkConfig;
    private final boolean debug;
    private final AppListSource appListSource;
    private final Map<String, String> deviceExtras;

    private final ServerUrl reporter;
    private final BaseHttpRequest.DefaultedHttpRequest dispatcher;
    private final ExecutorService worker = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "accel-engine");
            t.setDaemon(true);
            return t;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Monitor monitor = new Monitor();

    private AccelListener callback;
    private DalvolinVpnService.VpnListener vpnListener;

    private boolean initialized;
    private Protocol protocol;
    private byte[] gamesJson;
    private List<AccelGame> games = Collections.emptyList();
    /** The PC paired through addGame, whose path runs until sync; null when none. */
    private String pairedPc;

    private int tunFd = -1;
    /** Counts the tunnels started and stopped; a delay sampler runs while it holds its tunnel's count. */
    private int tunnelSession;
    private volatile boolean autoMode;
    private boolean dualPathOpen;

    /** Delay probes: the last delay measured without a tunnel is the baseline for the gain. */
    private int baselineDelay;
    private int probeCount;
    private int probeFailures;
    private long probeDelaySum;
    private int lagCount;

    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectionType.ConnectionKind lastKind;

    private final List<String> events = new ArrayList<String>();
    private final MessageListener messageListener = new MessageListener() {
        @Override
        public void onMessage(String message) {
            onMessageWithParam(message, null);
        }

        @Override
        public void onMessageWithParam(String message, String paramName) {
            synchronized (events) {
                if (events.size() >= 100) {
                    events.remove(0);
                }
                events.add(paramName == null ? message : message + "=" + paramName);
            }
            if (debug || autoMode) {
                Log.d(TAG, "event " + message + " " + paramName);
            }
        }
    };

    public AccelEngine(Context context, ProcessType.Kind processKind, String platform, ClientInfo clientInfo,
                       NetworkInfoProvider netInfo, ConfigStore configStore, SdkConfig sdkConfig, boolean debug,
                       AppListSource appListSource, Map<String, String> deviceExtras) {
        this.context = context;
        this.processKind = processKind;
        this.platform = platform;
        this.clientInfo = clientInfo;
        this.netInfo = netInfo;
        this.configStore = configStore;
        this.sdkConfig = sdkConfig;
        this.debug = debug;
        this.appListSource = appListSource;
        this.deviceExtras = deviceExtras;
        this.reporter = HostConfig.getServerUrl(HostConfig.Region.HR);
        this.dispatcher = new BaseHttpRequest.DefaultedHttpRequest(platform == null ? "" : platform,
                versionName(context), reporter, netInfo);
    }

    private static String versionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return "";
        }
    }

    /**
     * @return 0 on success; 1 no context, 2 no protocol, 3 no app type, 4 no config store, 5 already
     * initialised, 6 a games list that does not parse
     */
    public synchronized int init(Protocol protocol, String appType, String channel, int flags, byte[] gamesJson, boolean sync) {
        if (context == null) {
            return 1;
        }
        if (protocol == null) {
            return 2;
        }
        if (TextUtils.isEmpty(appType)) {
            return 3;
        }
        if (configStore == null) {
            return 4;
        }
        if (initialized) {
            return 5;
        }
        List<AccelGame> loaded;
        try {
            loaded = parseGames(gamesJson);
        } catch (IOException e) {
            Log.e(TAG, "games list does not parse: " + e);
            return 6;
        }
        this.protocol = protocol;
        this.gamesJson = gamesJson;
        setGames(loaded);
        startNetworkWatch();
        initialized = true;
        // The device can pair with a PC while the engine runs in the tunnel service.
        SdkState.setPaused(true);
        return 0;
    }

    public synchronized void destroy() {
        stopVpn();
        stopNetworkWatch();
        monitor.stop();
        initialized = false;
        SdkState.setPaused(false);
    }

    public void setCallback(AccelListener callback) {
        this.callback = callback;
    }

    public void setVpnListener(DalvolinVpnService.VpnListener listener) {
        this.vpnListener = listener;
    }

    public ServerUrl getReporter() {
        return reporter;
    }

    public BaseHttpRequest.DefaultedHttpRequest getDispatcher() {
        return dispatcher;
    }

    /**
     * Takes the tunnel descriptor. With dual path switched on (key_switch_triple_path) it also needs a
     * mobile network; without one the tunnel still runs alone and event 2002 is dispatched.
     *
     * @return 0 on success; 1 not initialised, 2 an invalid descriptor
     */
    public synchronized int startVpn(int fd) {
        if (!initialized) {
            return 1;
        }
        if (fd <= 0) {
            return 2;
        }
        this.tunFd = fd;
        this.dualPathOpen = false;
        probeCount = probeFailures = lagCount = 0;
        probeDelaySum = 0;
        startSampling(++tunnelSession);
        if (configStore.getInt("key_switch_triple_path", 0) == 1) {
            if (hasCellularNetwork()) {
                dualPathOpen = true;
            } else {
                StateRegistry.getInstance().dispatch(EVENT_MOBILE_FD_ERROR);
            }
        }
        return 0;
    }

    public synchronized void stopVpn() {
        tunnelSession++;
        this.tunFd = -1;
        this.dualPathOpen = false;
    }

    private boolean hasCellularNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Effect of acceleration for a game, as "key=value" pairs: ReturnCode 0 with a tunnel up (1 without),
     * then the gain of the probes' average delay over the baseline (percent), their average delay, loss
     * rate and lag count. The caller adds the game's own fields (label, package, server).
     */
    public synchronized String getInfo(String key) {
        int avg = (probeCount - probeFailures) > 0 ? (int) (probeDelaySum / (probeCount - probeFailures)) : 0;
        int loss = probeCount > 0 ? probeFailures * 100 / probeCount : 0;
        int gain = (baselineDelay > 0 && avg > 0 && avg < baselineDelay) ? (baselineDelay - avg) * 100 / baselineDelay : 0;
        return String.format("ReturnCode=%d,PCTOfAcce=%d,AvgTimeDelay=%d,PacketLossRate=%d,LagCount=%d",
                tunFd > 0 ? 0 : 1, gain, avg, loss, lagCount);
    }

    /**
     * @return 1 while the dual path or a paired PC's path runs, else 0
     */
    public synchronized int getMode() {
        return (dualPathOpen || pairedPc != null) ? 1 : 0;
    }

    /** Closes the dual path and the PC path; the tunnel keeps running. */
    public synchronized void sync() {
        dualPathOpen = false;
        pairedPc = null;
    }

    /**
     * Bytes carried over the PC path, which the app shows as the dual path's flow. The stand-in relays no
     * traffic for a PC, so it has carried none.
     */
    public synchronized long getStartTime() {
        return 0;
    }

    /**
     * Times a connection to the server and reports "Delay=ms,Accel=percent" (percent: gain over the
     * last delay measured without a tunnel), or Delay=0 when it cannot connect.
     */
    public void requestDelay(final StringCallback cb) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String sample = measureDelay();
                if (cb != null) {
                    cb.onResult(sample);
                }
            }
        });
    }

    private String measureDelay() {
        int delay = probeDelay();
        int percent;
        synchronized (this) {
            probeCount++;
            if (delay <= 0) {
                probeFailures++;
            } else {
                probeDelaySum += delay;
                if (delay >= 150) {
                    lagCount++;
                }
            }
            if (tunFd <= 0 && delay > 0) {
                baselineDelay = delay;
            }
            percent = (baselineDelay > 0 && delay > 0 && delay < baselineDelay)
                    ? (baselineDelay - delay) * 100 / baselineDelay : 0;
        }
        return String.format("Delay=%d,Accel=%d", Math.max(delay, 0), percent);
    }

    /**
     * While the tunnel of this session runs, times the path as the probe does every SAMPLE_INTERVAL_MS and
     * hands each sample to the listener (sendDelayTime). The first connection, made as the tunnel comes up,
     * times the direct path: the baseline the gain is measured against.
     */
    private void startSampling(final int session) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                int direct = probeDelay();
                synchronized (AccelEngine.this) {
                    if (direct > 0) {
                        baselineDelay = direct;
                    }
                }
                while (true) {
                    try {
                        Thread.sleep(SAMPLE_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    String sample = measureDelay();
                    AccelListener listener = callback;
                    synchronized (AccelEngine.this) {
                        if (session != tunnelSession) {
                            return;
                        }
                    }
                    if (listener != null) {
                        listener.sendDelayTime(sample);
                    }
                }
            }
        });
    }

    private int probeDelay() {
        int port = reporter.port > 0 ? reporter.port : ("https".equalsIgnoreCase(reporter.scheme) ? 443 : 80);
        Socket socket = new Socket();
        long begin = System.nanoTime();
        try {
            socket.connect(new InetSocketAddress(reporter.host, port), TIMEOUT_MS);
            return (int) Math.max(1, (System.nanoTime() - begin) / 1000000L);
        } catch (IOException e) {
            return 0;
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
                // nothing to do
            }
        }
    }

    /**
     * Node detection for an app set to accelerate: the server stands as its accel node; when a connection to it
     * succeeds, the game is recorded as running in the config store (what GameVpnService.isGameRunning reads).
     */
    public void detectNode(final int uid) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (probeDelay() <= 0) {
                    return;
                }
                AppEntry entry = getAppEntry(uid);
                configStore.addEntry(uid, entry == null ? "" : entry.appLabel, entry == null ? "" : entry.packageName,
                        (int) (System.currentTimeMillis() / 1000L));
            }
        });
    }

    /**
     * Pairs the PC of a scanned code ("PCNAME;CODE" split in two) and opens its path.
     */
    public synchronized void addGame(String pcName, String code) {
        if (!TextUtils.isEmpty(pcName) && !TextUtils.isEmpty(code)) {
            pairedPc = pcName;
        }
    }

    /**
     * Reloads the game list it was initialised with (into GameListCache), without telling the listener.
     */
    public void reload() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                loadGames(null);
            }
        });
    }

    /**
     * Turns the engine's own logging on or off.
     */
    public synchronized void setAutoMode(boolean autoMode) {
        this.autoMode = autoMode;
    }

    /**
     * Parses the game list handed to init again and keeps it; returns false when not initialised, the
     * list does not parse, or the monitor was stopped meanwhile.
     */
    private boolean loadGames(Monitor by) {
        byte[] json;
        synchronized (this) {
            if (!initialized) {
                return false;
            }
            json = gamesJson;
        }
        List<AccelGame> loaded;
        try {
            loaded = parseGames(json);
        } catch (IOException e) {
            Log.e(TAG, "games list does not parse: " + e);
            return false;
        }
        if (by != null && by.cancelled) {
            return false;
        }
        setGames(loaded);
        return true;
    }

    public Monitor getMonitor() {
        return monitor;
    }

    public MessageListener getMessageListener() {
        return messageListener;
    }

    /**
     * The app with this uid among the installed apps, or null.
     */
    public AppEntry getAppEntry(int uid) {
        Iterable<InstalledApplication> apps = appListSource == null ? null : appListSource.getInstalledApplications(context, true);
        if (apps != null) {
            for (InstalledApplication app : apps) {
                if (app.uid == uid) {
                    return new AppEntry(app.uid, app.packageName, app.label);
                }
            }
        }
        return null;
    }

    /**
     * The apps that can be accelerated: the installed apps (from the cache when useCache), each once.
     * The caller matches them against the supplier's game list.
     */
    public AppEntryList getAccelApps(boolean useCache, GameListCache.GameListSupplier supplier) {
        Map<String, AppEntry> apps = new LinkedHashMap<String, AppEntry>();
        Iterable<InstalledApplication> installed = appListSource == null ? null : appListSource.getInstalledApplications(context, useCache);
        if (installed != null) {
            for (InstalledApplication app : installed) {
                apps.put(app.packageName, new AppEntry(app.uid, app.packageName, app.label));
            }
        }
        return new AppEntryList(new ArrayList<AppEntry>(apps.values()));
    }

    public synchronized List<AccelGame> getAccelGames() {
        return initialized ? new ArrayList<AccelGame>(games) : null;
    }

    /**
     * Asks the server for the user's accel status with the user id and token given, and hands the
     * answer to the listener: the HTTP status (201 with the JWT JSON when granted) and body, or -2/-4
     * when the server cannot be reached.
     */
    public void connectGame(final int requestKey, final String userId, final String token) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                int status;
                String body = null;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(reporter.toString()
                            + String.format(ACCEL_STATUS_PATH, URLEncoder.encode(userId == null ? "" : userId, "UTF-8")));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Authorization", "Bearer " + (token == null ? "" : token));
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(new byte[0]);
                    out.close();
                    status = conn.getResponseCode();
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    body = in == null ? null : readAll(in);
                } catch (SocketTimeoutException e) {
                    status = STATUS_TIMEOUT;
                } catch (IOException e) {
                    status = STATUS_IO_ERROR;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                if (debug || autoMode) {
                    Log.d(TAG, "accel status of " + userId + ": " + status);
                }
                AccelListener listener = callback;
                if (listener != null) {
                    listener.onGetJwtTokenResult(requestKey, status, body);
                }
            }
        });
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            return buf.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private synchronized void setGames(List<AccelGame> loaded) {
        this.games = loaded;
        GameListCache.setGames(new ArrayList<AccelGame>(loaded));
    }

    /**
     * A JSON array of games (AccelGame's fields, as Gson reads them), or an object holding one under
     * "games"; null or empty gives no games.
     */
    private static List<AccelGame> parseGames(byte[] json) throws IOException {
        List<AccelGame> result = new ArrayList<AccelGame>();
        if (json == null || json.length == 0) {
            return result;
        }
        try {
            JsonElement root = new JsonParser().parse(new String(json, "UTF-8"));
            if (root.isJsonObject()) {
                root = root.getAsJsonObject().get("games");
            }
            if (root == null || root.isJsonNull()) {
                return result;
            }
            List<AccelGame> games = new Gson().fromJson(root, new TypeToken<List<AccelGame>>() {
            }.getType());
            if (games != null) {
                for (AccelGame game : games) {
                    if (game != null) {
                        result.add(game);
                    }
                }
            }
            return result;
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException(e);
        }
    }

    private void startNetworkWatch() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || networkCallback != null) {
            return;
        }
        // Only changes from the kind at start are told.
        lastKind = netInfo == null ? null : netInfo.getState();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                onNetworkChanged();
            }

            @Override
            public void onLost(Network network) {
                onNetworkChanged();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                onNetworkChanged();
            }
        };
        try {
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException e) {
            Log.w(TAG, "network watch unavailable: " + e);
            networkCallback = null;
        }
    }

    private void stopNetworkWatch() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && networkCallback != null) {
            try {
                cm.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignore) {
                // nothing to do
            }
        }
        networkCallback = null;
    }

    /**
     * Reads the connection kind from the network provider and, when it differs from the last one
     * told, tells NetStatusNotifier's listeners on the main thread.
     */
    private void onNetworkChanged() {
        final ConnectionType.ConnectionKind kind = netInfo == null ? null : netInfo.getState();
        if (kind == null) {
            return;
        }
        synchronized (this) {
            if (kind == lastKind) {
                return;
            }
            lastKind = kind;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                NetStatusNotifier.getInstance().dispatchNetStatus(kind);
            }
        });
    }

    /**
     * Loads the accel game list again (the one handed to init) and, once loaded, tells the listener.
     */
    public class Monitor {

        private volatile boolean cancelled;

        public void start(Context context) {
            cancelled = false;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    if (!loadGames(Monitor.this)) {
                        return;
                    }
                    AccelListener listener = callback;
                    if (listener != null) {
                        listener.onAccGames();
                    }
                }
            });
        }

        public void stop() {
            cancelled = true;
        }
    }
}
