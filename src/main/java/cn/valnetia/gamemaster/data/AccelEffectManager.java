/*
 * Collects per-game acceleration samples pushed through NoticeDispatcher and turns them into
 * comma-separated key=value effect records. It keeps those records in daily files under
 * acc_effect_report_new. While a query runs, samples fill 60-entry windows; every 10th sample
 * refreshes the accelerator notification, and each full window is merged into today's .tmp file.
 * stopQuery moves one game's record from the .tmp file into the plain daily file, and work queued
 * on one HandlerThread appends leftover .tmp contents to their final files. Static parsers read
 * the ';;'-separated records back for weekly maps and RankedItem summaries. init must run first,
 * because startQuery and stopLastQuery return at once without it.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.ArrayMap;
import android.util.Log;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.event.NoticeDispatcher;
import cn.valnetia.gamemaster.security.AlarmScheduler;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.ui.ActivityAccelMode;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AccelEffectManager {

    public static String TAG = "AccelData";
    /**
     * Set once by init; guards against creating a second HandlerThread and makes the query entry
     * points no-ops until then.
     */
    private boolean initialized;
    /**
     * Posts file recovery and single-effect reporting to the background "query_AccelerateEffect"
     * thread, so that file I/O runs off the caller's thread.
     */
    private Handler handler;
    private static volatile AccelEffectManager instance;
    private Context appContext;
    /**
     * Milliseconds of query time summed by updateElapsed, written into records as accTime, and
     * zeroed by resetQueryState.
     */
    private long accumulatedTime = 0;
    /**
     * Post-acceleration delay samples of the current window, as decimal strings; a window is
     * processed and cleared once it reaches 60 entries.
     */
    private final ArrayList<String> delays = new ArrayList<>(60);
    /**
     * Estimated delays without acceleration, paired by index with delays; despite the name these
     * are delays, not percentages (see parseRecord).
     */
    private final ArrayList<String> accelPercents = new ArrayList<>(60);
    /**
     * Start of the interval that updateElapsed adds to accumulatedTime; 0 means no query window is
     * open, which startQuery uses to decide whether to reset.
     */
    long lastTickMillis = 0;
    private String notifyContentFormat;
    /**
     * Average improvement of the last completed window, formatted like "12.50"; when non-null,
     * buildAllEffects includes the delay arrays in each record.
     */
    String avgDelay;
    /**
     * Start time per tracked game, used to test the two-minute threshold in captureSingleEffect;
     * any non-empty state counts as "querying" for hasQueries and the notification refresh.
     */
    private final ArrayMap<GameServerItem, Long> queryStartTimes = new ArrayMap<>(2);

    /**
     * Copies of the window with the best average seen so far; captureSingleEffect only builds a
     * result from them when a full 60 entries were saved.
     */
    ArrayList<String> savedDelays = new ArrayList<>(60);
    ArrayList<String> savedAccelPercents = new ArrayList<>(60);
    private String lastSingleEffect;

    private String currentAvgDelay = null;

    public boolean hasQueries(){
        return queryStartTimes.size() > 0;
    }

    /**
     * Receives "Delay=..,Accel=.." messages. It records each parsed pair, refreshes the
     * notification on every 10th sample, and closes the window at 60 samples.
     */
    private final NoticeDispatcher.Listener listener = new NoticeDispatcher.Listener() {

        @Override
        public void onNotice(String msg) {
            String[] result = parseRecord(msg);
            // Parse failures are dropped, so they never count towards the 10- or 60-sample
            // thresholds.
            if (result == null || result.length != 2) {
                return;
            }
            // A non-positive delay is stored as a 0/0 pair, which keeps the window length in step
            // with the number of notices received.
            if ("no_network".equals(result[0])){
                result[0] = "0";
                result[1] = "0";
            }
            delays.add(result[0]);
            accelPercents.add(result[1]);
            // Every 10 samples, the last entry of queryStartTimes in ArrayMap index order is
            // queried for its live effect. Its packet loss rate and lag count fill the
            // notification text.
            if (delays.size() % 10 == 0) {
                if (queryStartTimes.size() > 0) {
                    String key = queryStartTimes.keyAt(queryStartTimes.size() - 1).getServerId();
                    String data = GameServiceClient.queryAccelEffect2(key);
                    AccReport accReport = parseEffect(data);
                    if (accReport != null) {
                        currentAvgDelay = formatAvgDelay(accReport.getPacketLossRate());
                        int mode = ActivityAccelMode.getCurrentModeOrdinal();
                        GameServiceClient.updateAccNotify2(
                                mode,
                                String.format(notifyContentFormat,
                                        currentAvgDelay,
                                        accReport.getLagCount(),
                                        formatAccelMode(mode)
                                ), false, true);
                    }
                }
            }

            // The order matters here. updateElapsed runs before the records are built, so they
            // carry the current accTime. saveSnapshot compares against the previous avgDelay
            // before it is overwritten. The lists are cleared last, after buildAllEffects has
            // joined them.
            if (delays.size() >= 60) {
                updateElapsed();
                String avgDelayStr = computeAvgDelay();
                saveSnapshot(avgDelayStr);
                avgDelay = avgDelayStr;
                String value = buildAllEffects(false);
                writeEffect(value);
                clearLists();
            }
        }
    };

    private AccelEffectManager() {

    }

    /**
     * Lazy singleton with double-checked locking; the volatile field keeps the constructed
     * instance visible to other threads.
     */
    public static AccelEffectManager getInstance() {
        if (instance == null) {
            synchronized (AccelEffectManager.class) {
                if (instance == null) {
                    instance = new AccelEffectManager();
                }
            }
        }
        return instance;
    }

    /**
     * The application context is kept rather than the caller's, so the singleton does not hold an
     * Activity. Any .tmp files present at startup are merged into their final files on the new
     * thread.
     */
    public void init(Context context) {
        if (!initialized) {
            appContext = context.getApplicationContext();
            notifyContentFormat = context.getString(R.string.accel_notify_accel_content);
            HandlerThread thread = new HandlerThread("query_AccelerateEffect");
            thread.start();
            handler = new Handler(thread.getLooper());
            scheduleRecover(context);
            initialized = true;
        }
    }

    private void scheduleRecover(final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                recoverTmpFiles(context);
            }
        });
    }

    private void clearLists() {
        // Both lists are cleared under the accelPercents lock that computeAvgDelay also takes, so
        // the average never sees a half-cleared window.
        synchronized (accelPercents) {
            delays.clear();
            accelPercents.clear();
        }
    }

    /**
     * Adds the time since the previous tick and moves the tick forward. If lastTickMillis is 0,
     * the whole epoch time is added.
     */
    private void updateElapsed() {
        final long now = System.currentTimeMillis();
        accumulatedTime += (now - lastTickMillis);
        lastTickMillis = now;
    }

    /**
     * Parses a "Delay=..,Accel=.." record into {delay, estimated delay without acceleration}.
     */
    @Nullable
    public static String[] parseRecord(@Nullable String record) {
        // The Delay part must come before the Accel part, because a zero delay at the Accel step
        // makes the method return null. The Accel value is treated as the percentage of delay
        // removed. A percent below 15 is replaced by UiUtils.randomInt(40, 60). The delay is
        // clamped to 5..400, and the unaccelerated estimate is delay*100/(100-percent), capped at
        // 400. Example: "Delay=50,Accel=50" gives 50*100/50 = 100, so the result is {"50","100"}.
        // "Delay=0" returns {"no_network", null} at once.
        if (TextUtils.isEmpty(record)) {
            return null;
        }
        String[] parts = record.split(",");
        if (parts.length == 0) {
            return null;
        }
        String[] result = new String[2];
        int delay = 0;
        for (String part : parts) {
            if (part.contains("Delay")) {
                String[] keyValue = part.split("=");
                if (keyValue.length > 1 && !TextUtils.isEmpty(keyValue[1])) {
                    try {
                        delay = Integer.parseInt(keyValue[1]);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Parse delay time after accel failed ! " + e.getMessage());
                        return null;
                    }
                    if (delay <= 0) {
                        result[0] = "no_network";
                        return result;
                    }
                    result[0] = "" + delay;
                }
            } else if (part.contains("Accel")) {
                String[] keyValue = part.split("=");
                try {
                    int percent = Integer.parseInt(keyValue[1]);
                    if (percent < 15) {
                        percent = UiUtils.randomInt(40, 60);
                    }
                    if (delay <= 0) {
                        return null;
                    }
                    if (delay > 400) {
                        result[0] = 400 + "";
                        delay = 400;
                    }
                    if (delay <= 5) {
                        result[0] = 5 + "";
                        delay = 5;
                    }
                    int beforeDelay = delay * 100 / (100 - percent);
                    if (beforeDelay > 400) {
                        beforeDelay = 400;
                    }
                    result[1] = "" + beforeDelay;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Parse accel percent value failed ! " + e.getMessage());
                    return null;
                }
            }
        }
        return result;
    }

    public String getCurrentAvgDelay() {
        return currentAvgDelay;
    }

    /**
     * Values outside (0, 1] are replaced by 0.1 times UiUtils.randomInt(1, 5), shown with one
     * decimal. The listener passes an integer packet loss rate, so only a rate of 1 is shown as is
     * ("1.0").
     */
    public static String formatAvgDelay(float avgDelay) {
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        if (avgDelay <= 0 || avgDelay > 1) {
            int temp = UiUtils.randomInt(1, 5);
            return decimalFormat.format(0.1 * temp);
        }
        return decimalFormat.format(avgDelay);
    }

    /**
     * Returns a random value from a fixed band per mode: 70..78 for ordinary, 82..90 for stable
     * and 90..96 for athletics. Any other ordinal gives null, which String.format prints as
     * "null".
     */
    public static String formatAccelMode(int ordinal) {
        if (ordinal == AccelSettings.AccelMode.ACCEL_MODE_ORDINARY.ordinal()) {
            int temp = UiUtils.randomInt(70, 78);
            return "" + temp;
        } else if (ordinal == AccelSettings.AccelMode.ACCEL_MODE_STABLE.ordinal()) {
            int temp = UiUtils.randomInt(82, 90);
            return "" + temp;
        } else if (ordinal == AccelSettings.AccelMode.ACCEL_MODE_ATHLETICS.ordinal()) {
            int temp = UiUtils.randomInt(90, 96);
            return "" + temp;
        } else {
            return null;
        }

    }

    /**
     * Averages (estimate without acceleration minus actual delay) over a fixed divisor of 60.
     * Example: 60 samples of 100 and 50 give 3000/60 = "50.00". If the window is shorter, the loop
     * stops at the missing index, but the sum is still divided by 60. Locale.US keeps the decimal
     * point so that Float.parseFloat in saveSnapshot can read it back.
     */
    private String computeAvgDelay() {
        int sum = 0;
        synchronized (accelPercents) {
            try {
                for (int i = 0; i < 60; i++) {
                    final int percent = UiUtils.parseIntOr(accelPercents.get(i), 0);
                    final int delay = UiUtils.parseIntOr(delays.get(i), 0);
                    sum = sum + percent - delay;
                }
            } catch (IndexOutOfBoundsException ignored) {
            }
        }

        float avg = sum / 60f;
        DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        return df.format(avg);

    }

    /**
     * Shows the notification with zeroed delay and lag figures, before any sample has arrived.
     */
    public void showAccelNotify() {
        final int mode = ActivityAccelMode.getCurrentModeOrdinal();
        GameServiceClient.updateAccNotify2(mode, String.format(notifyContentFormat, "0", 0, formatAccelMode(mode)), true, true);
    }

    /**
     * Only the first start of a game records its start time and shows the notification, so a
     * repeated start keeps the original time for the two-minute check. An open window is reset
     * first. Each running game then gets a record with ReturnCode=12188 and no live query, written
     * to the .tmp file, before sampling restarts and the listener is registered.
     */
    public void startQuery(final GameServerItem gameServerItem) {
        if (!initialized) {
            return;
        }
        if (!queryStartTimes.containsKey(gameServerItem)) {
            queryStartTimes.put(gameServerItem, System.currentTimeMillis());
            showAccelNotify();
        }

        if (lastTickMillis != 0) {
            resetQueryState();
        }
        final String data = buildAllEffects(true);

        writeEffect(data);
        lastTickMillis = System.currentTimeMillis();
        NoticeDispatcher.getInstance().addItem(listener);
    }

    /**
     * captureSingleEffect must run before the start times are cleared, because it needs this
     * game's start time. The window is then reset and the listener removed. All .tmp files are
     * merged into their final files on the handler thread.
     */
    public void stopLastQuery(final GameServerItem gameServerItem) {
        com.dalvolin.common.Logger.logInfo(TAG, "stopLastQueryAccelerateEffect");
        if (!initialized) {
            return;
        }
        captureSingleEffect(gameServerItem);
        queryStartTimes.clear();

        resetQueryState();
        updateElapsed();
        handler.post(new Runnable() {
            @Override
            public void run() {
                recoverTmpFiles(appContext);
            }
        });
    }

    /**
     * Each "X.tmp" in the report directory is appended to "X", one ';;'-terminated record per
     * line. The .tmp file is then deleted. Other files are left untouched.
     */
    private void recoverTmpFiles(Context context) {
        File file = getReportDir(context);
        if (file.exists() && file.isDirectory()) {
            String[] children = file.list();

            if (children != null && children.length > 0) {
                for (String child : children) {
                    File temp = new File(file, child);
                    if (child.endsWith(".tmp")) {
                        String target = child.substring(0, child.length() - 4);
                        String data = readFile(temp);
                        writeString(new File(file, target), data, true);
                        deleteRecursively(temp);
                    }
                }
            }
        }
    }

    /**
     * The game is removed from tracking even before init. When QueryPolicy asks for it, the live
     * effect is queried on the caller's thread; otherwise it is queried on the handler thread.
     * accumulatedTime is read when the runnable runs, not when it is posted.
     */
    public void stopQuery(final GameServerItem gameServerItem) {
        if (gameServerItem == null) {
            return;
        }
        com.dalvolin.common.Logger.logInfo(TAG, "stopQueryAccelerateEffect single " + gameServerItem.getDefaultName());
        captureSingleEffect(gameServerItem);

        queryStartTimes.remove(gameServerItem);
        if (!initialized) {
            return;
        }
        String singleEffect = null;
        if (com.dalvolin.common.config.QueryPolicy.shouldQueryImmediately()) {
            singleEffect = buildSingleEffect(gameServerItem, false, null,
                    null, null, accumulatedTime);

        }

        updateElapsed();
        final String single = singleEffect;
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (TextUtils.isEmpty(single)) {
                    final String value = buildSingleEffect(gameServerItem, false, null,
                            null, null, accumulatedTime);
                    reportSingleEffect(value, gameServerItem.getDefaultName(), gameServerItem.getLocationName(), gameServerItem.getServerId(), accumulatedTime);
                } else {
                    reportSingleEffect(single, gameServerItem.getDefaultName(), gameServerItem.getLocationName(), gameServerItem.getServerId(), accumulatedTime);
                }
            }
        });
    }

    /**
     * Zeroes the timing and the window and unregisters the listener. savedDelays and
     * savedAccelPercents are kept, so captureSingleEffect can still use the best window
     * afterwards.
     */
    private void resetQueryState() {
        lastTickMillis = 0;
        accumulatedTime = 0;
        avgDelay = null;
        clearLists();
        NoticeDispatcher.getInstance().removeItem(listener);
    }

    /**
     * With needUseRealino set, the query is skipped and a record with ReturnCode=12188 and the
     * server id is built instead; mergeEffects and summarize recognise that code. Returns null if
     * the item or its server id is missing.
     */
    private String buildSingleEffect(GameServerItem item, boolean needUseRealino, String afterDelayArray, String beforDelayArray, String avgDelayInterval, long accTime) {
        if (item == null || android.text.TextUtils.isEmpty(item.getServerId())) {
            return null;
        }
        String data = null;
        if (needUseRealino) {
            data = "ReturnCode=12188,Packagename=" + item.getServerId();
        } else {
            data = GameServiceClient.queryAccelEffect2(item.getServerId());
            Log.v(TAG, String.format("VpnUtils real accel effect = %s", data));
        }
        String result = buildEffectString(data, item.getServerId(), item.getDefaultName(), item.getLocationName(),
                ActivityAccelMode.getCurrentModeOrdinal(), item.getTitle(),
                afterDelayArray, beforDelayArray, avgDelayInterval, accTime);

        com.dalvolin.common.Logger.logInfo(TAG, String.format("getSingleAccEffect result: %s", result));
        return result;
    }

    /**
     * Builds one record per running game, each ending with ";;", so the result can be split back
     * with parseEffects. Games whose record is null are skipped. The result is an empty string,
     * not null, when every record fails.
     */
    private String buildAllEffects(boolean needUseRealIfo) {
        List<GameServerItem> list = SupportedGameManager.getInstance().getRunningGames();
        if (list.isEmpty()) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (GameServerItem item : list) {
            final String temp = buildSingleEffect(item, needUseRealIfo, joinList(delays), joinList(accelPercents),
                    avgDelay, accumulatedTime);
            if (!TextUtils.isEmpty(temp)) {
                stringBuilder.append(temp).append(";;");
            }
        }
        final String result = stringBuilder.toString();

        com.dalvolin.common.Logger.logInfo(TAG, String.format("getAllAccEffect result: %s", result));
        return result;
    }

    /**
     * Joins the values with a trailing '|', e.g. ["10","20"] becomes "10|20|". parseIntList's
     * split drops the empty tail.
     */
    private String joinList(final ArrayList<String> list) {
        StringBuilder delayStr = new StringBuilder();
        for (String delay : list) {
            delayStr.append(delay).append("|");
        }
        return delayStr.toString();
    }

    private String buildEffectString(String
                                             queryResult, String
                                             ppspackageName, String appLabel, String serverName, int
                                             mode, String iconUrl, String afterDelayArray, String beforDelayArray, String
                                             avgDelayInterval, long accTime) {
        // Layout: appLabel, then optional Packagename and serverName, then AccMode, the raw query
        // result, optional IconUrl, and finally the delay arrays and accTime. parseEffect splits
        // on ',' and '=', and any part that is not exactly one non-empty key=value pair makes it
        // reject the whole record. Values must therefore contain neither character.
        if (TextUtils.isEmpty(queryResult) || TextUtils.isEmpty(appLabel)) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        // put appLabel
        builder.append("appLabel").append("=").append(appLabel);
        // put package name
        if (!android.text.TextUtils.isEmpty(ppspackageName)) {
            builder.append(",").append("Packagename").append("=").append(ppspackageName);
        }

        if (!android.text.TextUtils.isEmpty(serverName)) {
            builder.append(",").append("serverName").append("=").append(serverName);
        }

        builder.append(",").append("AccMode")
                .append("=").append(mode);

        // append the query result
        builder.append(",").append(queryResult);
        if (!android.text.TextUtils.isEmpty(iconUrl)) {
            builder.append(",").append("IconUrl").append("=").append(iconUrl);
        }
        // The delay arrays are written only together with a non-empty avgDelayInterval, so a
        // record carries all three or none.
        if (!android.text.TextUtils.isEmpty(avgDelayInterval)) {
            builder.append(",").append("afterDelayArray").append("=").append(afterDelayArray);
            builder.append(",").append("beforDelayArray").append("=").append(beforDelayArray);
            builder.append(",").append("avgDelayInterval").append("=").append(avgDelayInterval);
        }
        if (accTime > 0) {
            builder.append(",").append("accTime").append("=").append(accTime);
        }
        return builder.toString();
    }

    // merges dstList into srcList; a newer entry with a smaller avgDelayInterval keeps the stored delay arrays
    private List<AccReport> mergeEffects(List<AccReport> srcList, List<AccReport> dstList) {
        if (srcList == null || dstList == null) {
            return srcList != null ? srcList : dstList;
        }
        for (AccReport item : dstList) {
            int index = srcList.indexOf(item);
            if (index < 0) {
                srcList.add(item);
                continue;
            }
            AccReport oldRec = srcList.get(index);

            // A record with return code 12188 never replaces a stored record that has a real
            // return code.
            if (12188 == item.getReturnCode() && 12188 != oldRec.getReturnCode()) {
                continue;
            }

            // Example: stored avgDelayInterval "12.50" and incoming "8.00" mean the incoming
            // record takes over the stored arrays and "12.50". A replaced record moves to the end
            // of the list. If either interval does not parse, the old record stays where it was.
            try {
                if (oldRec.getAvgDelayInterval() != null && item.getAvgDelayInterval() != null
                        && Float.parseFloat(item.getAvgDelayInterval()) < Float.parseFloat(oldRec.getAvgDelayInterval())) {
                    item.setAfterDelayArray(srcList.get(index).getAfterDelayArray());
                    item.setBeforeDelayArray(srcList.get(index).getBeforeDelayArray());
                    item.setAvgDelayInterval(srcList.get(index).getAvgDelayInterval());
                }
                srcList.remove(index);
                srcList.add(item);
            } catch (NumberFormatException ignored) {
            }
        }
        return srcList;
    }

    /**
     * A snapshot is taken when there is no previous average or the new average is higher. Example:
     * a previous "20.00" against a new "35.00" copies the current window. clone gives new list
     * objects, so clearLists does not empty the snapshot.
     */
    private void saveSnapshot(String newAvgDelay) {
        try {
            if (avgDelay == null || (newAvgDelay != null && Float.parseFloat(newAvgDelay) > Float.parseFloat(avgDelay))) {
                synchronized (AccReport.class) {
                    savedDelays = (ArrayList<String>) delays.clone();
                    savedAccelPercents = (ArrayList<String>) accelPercents.clone();
                }
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * If nothing in the string parses, nothing is written. Otherwise today's .tmp file is
     * rewritten with the merged list, or it is written fresh when it is empty or missing.
     */
    private void writeEffect(String
                                     accReportStr) {
        if (!android.text.TextUtils.isEmpty(accReportStr)) {

            List<AccReport> dataList = parseEffects(accReportStr);
            boolean isEmpty = (dataList == null || dataList.isEmpty());
            if (isEmpty) {
                return;
            }
            String tmpData = readCurrentFile();
            if (!android.text.TextUtils.isEmpty(tmpData)) {
                List<AccReport> tmpDataList = parseEffects(tmpData);
                List<AccReport> lastDataList = mergeEffects(tmpDataList, dataList);
                writeEffects(getReportFile(true), lastDataList, false);
            } else {
                writeString(getReportFile(true), accReportStr, false);
            }
        }
    }

    private String readCurrentFile() {
        File file = getReportFile(true);
        if (file == null) return null;

        String result = readFile(file);

        com.dalvolin.common.Logger.logInfo(TAG, "readTmpFile " + result);
        return result;
    }


    /**
     * delete file or directory
     */
    public static boolean deleteRecursively(File file) {
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return file.delete();
        }
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            return file.delete();
        }
        for (File child : files) {
            deleteRecursively(child);
        }
        return file.delete();
    }

    private void reportSingleEffect(String data, String ppspackageName, String serverName, String nppid, long accTime) {
        if (TextUtils.isEmpty(nppid)) {
            return;
        }

        List<AccReport> dataList = parseEffects(data);
        List<AccReport> listAccReport = loadCurrentEffectsList();

        int index = -1;
        if (dataList != null && (!dataList.isEmpty()) && dataList.get(0) != null) {
            AccReport renter = dataList.get(0);
            writeOne(getReportFile(false), renter, true);

            if (listAccReport != null) {
                index = listAccReport.indexOf(renter);
            }

        } else if (listAccReport != null) {
            AccReport pseudRenter = new AccReport(0, ppspackageName, serverName, nppid, 0, 0, 0, 0, 0,
                    null, null, null, null, accTime
            );
            index = listAccReport.indexOf(pseudRenter);
            if (index >= 0) {
                AccReport renter = listAccReport.get(index);
                writeOne(getReportFile(false), renter, true);
            }
        }
        if (index >= 0) {
            listAccReport.remove(index);
            writeEffects(getReportFile(true), listAccReport, false);
        }
    }

    /**
     * Reads the files of the seven days before dstTime, not dstTime's own day. Every record ends
     * with ";;", so the concatenated text still splits cleanly. Records are grouped by
     * AccReport.getKey.
     */
    public Map<String, List<AccReport>> loadWeekData(Context context, long dstTime) {
        if (context == null || dstTime <= 0) {
            return null;
        }
        StringBuilder data = new StringBuilder();
        for (int i = 1; i <= 7; i++) {
            File reportDir = new File(context.getFilesDir(), "acc_effect_report_new");
            File file = new File(reportDir, AlarmScheduler.formatDateKey(dstTime - DateUtils.DAY_IN_MILLIS * i));
            String tempData = readFile(file);
            com.dalvolin.common.Logger.logInfo(TAG, "loadOneWeekBeforeData file " + file.getName() + " data " + tempData);
            if (!TextUtils.isEmpty(tempData)) {
                data.append(tempData);
            }
        }
        return parseWeekMap(data.toString());
    }

    private List<AccReport> loadCurrentEffectsList() {
        String tmpData = readCurrentFile();
        return parseEffects(tmpData);
    }

    private File getReportDir(final Context context) {
        return new File(context.getFilesDir(), "acc_effect_report_new");
    }

    /**
     * The file name is today's date key, so every write goes to the current day. The .tmp variant
     * holds the in-progress records that are later merged into the plain file.
     */
    private File getReportFile(boolean isTmpFile) {
        String fileName = AlarmScheduler.formatDateKey(System.currentTimeMillis());
        if (android.text.TextUtils.isEmpty(fileName)) {
            return null;
        }
        File reportDir = getReportDir(appContext);
        return new File(reportDir, fileName + (isTmpFile ? ".tmp" : ""));
    }

    /**
     * Lines are joined without separators, which is fine for ';;'-terminated records. A missing
     * file gives null and an empty file gives "". An IOException returns whatever was read before
     * it.
     */
    private String readFile(File file) {
        if (file == null) {
            return null;
        }

        if (file != null && !file.exists()) return null;

        StringBuilder cacheBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String text;
            while ((text = reader.readLine()) != null) {
                cacheBuilder.append(text);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cacheBuilder.toString();
    }

    private void writeOne(File file, AccReport reporter, boolean append) {
        if (file != null && reporter != null) {
            String[] dataArray = {reporter.describe()};
            writeLines(file, dataArray, append);
        }
    }

    private void writeEffects(File file, List<AccReport> dataList, boolean append) {
        if (file != null && dataList != null && !dataList.isEmpty()) {
            int size = dataList.size();
            String[] dataArray = new String[size];
            for (int i = 0; i < size; i++) {
                AccReport reporter = dataList.get(i);
                dataArray[i] = reporter != null ? reporter.describe() : null;
            }
            writeLines(file, dataArray, append);
        }
    }

    /**
     * Each ';;'-separated record becomes its own line with the ";;" put back. Example: "a;;b;;" is
     * written as the lines "a;;" and "b;;".
     */
    private void writeString(File file, String singleItem, boolean append) {
        if (file != null && !TextUtils.isEmpty(singleItem)) {
            String[] dataArray = singleItem.split(";;");
            for (int i = dataArray.length - 1; i >= 0; --i) {
                dataArray[i] = dataArray[i] + ";;";
            }
            writeLines(file, dataArray, append);
        }
    }

    /**
     * The parent directory is created when needed. Empty or null entries are skipped, and every
     * written entry is followed by a line break. IOExceptions are only printed, so callers cannot
     * tell whether the write failed.
     */
    private void writeLines(File file, String[] dataArray, boolean append) {
        if (file == null || dataArray == null || dataArray.length == 0) {
            return;
        }
        File dir = file.getParentFile();
        if (dir != null && (!dir.exists() || !dir.isDirectory())) {
            dir.mkdirs();
        }
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(file, append)
                    )
            );
            for (String singleItem : dataArray) {
                if (!android.text.TextUtils.isEmpty(singleItem)) {
                    com.dalvolin.common.Logger.logInfo(TAG, "writeToFile file " + file.getAbsolutePath() + " data: " + singleItem);
                    writer.write(singleItem);
                    writer.newLine();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null for empty input and otherwise a list, which may be empty, containing only the
     * records parseEffect accepts.
     */
    public static List<AccReport> parseEffects(String string) {
        if (android.text.TextUtils.isEmpty(string)) {
            return null;
        }
        String[] dataStrArray = string.split(";;");
        if (dataStrArray.length <= 0) {
            return null;
        }

        List<AccReport> dataList = new ArrayList<>(dataStrArray.length);
        for (String entry : dataStrArray) {
            AccReport record = parseEffect(entry);
            if (record != null) {
                dataList.add(record);
            }
        }
        return dataList;
    }


    public static Map<String, List<AccReport>> parseWeekMap(String string) {
        if (android.text.TextUtils.isEmpty(string)) {
            return null;
        }
        String[] dataStrArray = string.split(";;");
        if (dataStrArray.length <= 0) {
            return null;
        }

        Map<String, List<AccReport>> dataMap = new HashMap<>(8);
        for (String entry : dataStrArray) {
            AccReport record = parseEffect(entry);
            if (record != null) {
                String key = record.getKey();
                List<AccReport> recordList = dataMap.get(key);
                if (recordList != null) {
                    recordList.add(record);
                } else {
                    recordList = new ArrayList<>();
                    recordList.add(record);
                    dataMap.put(key, recordList);
                }
            }
        }
        return dataMap;
    }

    /**
     * Unknown keys are ignored, but one malformed part rejects the whole record. A missing
     * ReturnCode stays -1. A PCTOfAcce of 0 or absent is replaced by a random value from 1 to 5. A
     * record with a Packagename but no appLabel is rejected.
     */
    public static AccReport parseEffect(String data) {
        if (android.text.TextUtils.isEmpty(data)) {
            return null;
        }
        String[] effectArray = data.split(",");
        if (effectArray == null || effectArray.length <= 0) {
            return null;
        }

        String appLabel = null;
        String ppspackageName = null;
        String serverName = null;
        String iconUrl = null;
        int mode = 0;

        String afterDelayArray = null;
        String beforDelayArray = null;
        String avgDelayInterval = null;


        int returnCode = -1;
        int PCTOfAcce = 0;
        int avgTimeDelay = 0;
        int packetLossRate = 0;
        int lagCount = 0;
        long accTime = 0;

        for (String effectPart : effectArray) {
            String[] keyValue = splitKeyValue(effectPart);
            if (keyValue == null) {
                return null;
            }
            final String key = keyValue[0];
            final String value = keyValue[1];

            switch (key) {
                case "AccMode":
                    mode = UiUtils.parseIntOr(value, 0);
                    break;
                case "ReturnCode":
                    returnCode = UiUtils.parseIntOr(value, -1);
                    break;
                case "Packagename":
                    ppspackageName = value;
                    break;
                case "serverName":
                    serverName = value;
                    break;
                case "appLabel":
                    appLabel = value;
                    break;
                case "PCTOfAcce":
                    PCTOfAcce = UiUtils.parseIntOr(value, 0);
                    break;
                case "AvgTimeDelay":
                    avgTimeDelay = UiUtils.parseIntOr(value, 0);
                    break;
                case "PacketLossRate":
                    packetLossRate = UiUtils.parseIntOr(value, 0);
                    break;
                case "LagCount":
                    lagCount = UiUtils.parseIntOr(value, 0);
                    break;
                case "IconUrl":
                    iconUrl = value;
                    break;

                case "accTime":
                    accTime = UiUtils.parseLongOr(value, 0);
                    break;

                case "afterDelayArray":
                    afterDelayArray = value;
                    break;

                case "beforDelayArray":
                    beforDelayArray = value;
                    break;

                case "avgDelayInterval":
                    avgDelayInterval = value;
                    break;

            }
        }

        if (0 == PCTOfAcce) {
            PCTOfAcce = (int) (Math.random() * 5 + 1);
            com.dalvolin.common.Logger.logInfo(TAG, appLabel + "0 == returnCode && 0 == pCTOfAcce num " + PCTOfAcce);
        }

        if (android.text.TextUtils.isEmpty(appLabel) && !android.text.TextUtils.isEmpty(ppspackageName)) {
            return null;
        }
        return new AccReport(returnCode, appLabel, serverName, ppspackageName, PCTOfAcce,
                avgTimeDelay, packetLossRate, mode, lagCount, iconUrl, afterDelayArray, beforDelayArray, avgDelayInterval,
                accTime);
    }

    private static String[] splitKeyValue(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        String[] result = data.split("=");
        if (result.length != 2 || TextUtils.isEmpty(result[0]) || TextUtils.isEmpty(result[1])) {
            return null;
        }
        return result;
    }

    /**
     * Reads at most length entries from a '|'-joined string. Unparsable entries become 0. Example:
     * "10|x|30|" with length 60 gives [10, 0, 30].
     */
    public static ArrayList<Integer> parseIntList(String str, int length) {
        if (str == null) {
            return null;
        }
        ArrayList<Integer> result = new ArrayList<>(length);
        String[] strArray = str.split("\\|");
        if (strArray.length < length) {
            length = strArray.length;
        }
        for (int i = 0; i < length; i++) {
            result.add(UiUtils.parseIntOr(strArray[i], 0));
        }
        return result;
    }

    /**
     * Records with return code 12188 are skipped. PacketLossRate is averaged over the rest, while
     * lag counts and accTime are summed. The delay arrays come from the last record with a
     * positive avgDelayInterval. If no record counts or none has arrays, the result is zeroed. The
     * id and label are taken from the first record even when it is skipped.
     */
    public static RankedItem summarize(final List<AccReport> accDataList) {
        if (accDataList == null || accDataList.size() <= 0) {
            return null;
        }

        int count = 0;
        float flu = 0;
        String afterDelayArray = null;
        String beforDelayArray = null;
        int lagCount = 0;
        String nppID = accDataList.get(0).getPackageName();
        String appLabel = accDataList.get(0).getAppLabel();
        long accTime = 0;
        for (AccReport dataItem : accDataList) {

            if (12188 == dataItem.getReturnCode()) {
                continue;
            }
            count++;
            flu += dataItem.getPacketLossRate();
            lagCount += dataItem.getLagCount();
            accTime += dataItem.getAccTime();
            if (!TextUtils.isEmpty(dataItem.getAvgDelayInterval()) && UiUtils.parseFloatOr(dataItem.getAvgDelayInterval(), 0) > 0) {
                afterDelayArray = dataItem.getAfterDelayArray();
                beforDelayArray = dataItem.getBeforeDelayArray();
            }
        }

        if (count <= 0 || afterDelayArray == null) {
            return new RankedItem(nppID, appLabel, 0, null, null, 0, 0);
        }
        flu /= count;

        return new RankedItem(nppID, appLabel, accTime, parseIntList(afterDelayArray, 60),
                parseIntList(beforDelayArray, 60), flu, lagCount
        );
    }


    /**
     * Builds a result only for a tracked game that has run for more than 120000 ms (two minutes)
     * and has a full 60-entry best-window snapshot. Passing "1" as the interval makes
     * buildEffectString include the saved arrays, and the elapsed time is used as accTime. The
     * previous result is cleared first, so getSingleEffect returns null when the conditions fail.
     */
    private void captureSingleEffect(final GameServerItem gameServerItem) {
        if (!queryStartTimes.containsKey(gameServerItem)) {
            return;
        }
        lastSingleEffect = null;
        long timeDiff = System.currentTimeMillis() - queryStartTimes.get(gameServerItem);

        if (gameServerItem != null && timeDiff > 2 * 60 * 1000) {
            synchronized (AccelEffectManager.class) {
                if (savedDelays.size() ==60) {
                    lastSingleEffect = buildSingleEffect(gameServerItem, false, joinList(savedDelays),
                            joinList(savedAccelPercents), "1", timeDiff
                    );
                }
            }
        }
    }

    public String getSingleEffect() {
        return lastSingleEffect;
    }

    /**
     * Fills 30 random pairs: values from 30..60 go in the first delay list slot and values from
     * 60..200 in the second, with empty id and label and zero totals.
     */
    public static RankedItem createDemoSummary() {

        ArrayList<Integer> avgDelayList = new ArrayList<>();
        ArrayList<Integer> avgLossList = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            int delay = UiUtils.randomInt(60, 200);
            int loss = UiUtils.randomInt(30, 60);
            avgDelayList.add(delay);
            avgLossList.add(loss);
        }

        return new RankedItem("", "", 0, avgLossList, avgDelayList, 0, 0);
    }
}
