/*
 * Supplies the list of installed applications, either from the JSON file "apps.cache" or from a
 * live PackageManager query, and refreshes that file from a new query 30 seconds after
 * construction. getInstalledApplications can read the file first. It falls back to a live query
 * when the cached list is missing or has 20 or fewer entries, and writes the live result only when
 * no cache was read. The static methods that read and write the file both synchronize on one
 * static lock, so the delayed refresh cannot interleave with a read.
 */
package com.dalvolin.common.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import com.dalvolin.common.Logger;
import com.dalvolin.common.Utils;
import com.dalvolin.common.intf.AppListSource;
import com.dalvolin.common.intf.InstalledApplication;
import com.dalvolin.common.io.StorageDirs;
import cn.valnetia.gamemaster.MainHandler;
import com.dalvolin.common.json.JsonHelper;
import com.dalvolin.common.util.PackageFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 包含的已安装App缓存数据
 */
public class InstalledAppCache implements AppListSource, Serializable {

    /**
     * When true, every app other than this one is kept. When false, loadInstalledApps applies the
     * uid, system-flag and package filters.
     */
    private final boolean includeSysApp;

    /**
     * Static so that all instances share it, since they all read and write the same cache file.
     */
    @NonNull
    private static final Object lock = new Object();

    public InstalledAppCache(final Context context, final boolean includeSysApp) {
        this.includeSysApp = includeSysApp;
        // 在30s后, 重新读取一遍系统安装App信息, 并写入缓存文件
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                List<InstalledApplication> apps = loadInstalledApps(context);
                // A null or empty query result is not written, so a failed query leaves the
                // previous file in place.
                writeInstalledAppToFile(apps);
            }
        }, 30 * 1000L);
    }

    @Nullable
    public Iterable<InstalledApplication> getInstalledApplications(@NonNull Context context) {
        return getInstalledApplications(context, true);
    }

    @Nullable
    @Override
    public Iterable<InstalledApplication> getInstalledApplications(@NonNull Context context, boolean useCache) {
        List<InstalledApplication> cachedInstalledApp = null;
        if (useCache) {
            cachedInstalledApp = getAppListFromFile();
            Logger.logInfo("DalvolinData", "Read installed app from file, size=" + (cachedInstalledApp == null ? 0 : cachedInstalledApp.size()));
        }
        List<InstalledApplication> apps;
        // A cached list of 20 or fewer entries is not trusted. For example, 15 cached apps trigger
        // a live query, and that live result is returned instead.
        if (cachedInstalledApp == null || cachedInstalledApp.size() <= 20) {
            apps = loadInstalledApps(context);
            // If a small cache was read, the live list is returned but not written. The file then
            // stays as it is until the delayed refresh.
            if (!useCache || cachedInstalledApp == null) {
                writeInstalledAppToFile(apps);
            }
        } else {
            apps = cachedInstalledApp;
        }
        Log.d("DalvolinData", String.format(Defines.LOCALE,
                "There are %d installed application(s) found (sys=%b) loadCache=%b",
                (null == apps) ? 0 : apps.size(), includeSysApp, useCache));
        return apps;
    }

    public static List<InstalledApplication> getAppListFromFile() {
        synchronized (lock) {
            FileInputStream is = null;
            try {
                // Returns null when the file is absent or an IOException occurs. parse itself may
                // also return null.
                File f = StorageDirs.getFile("apps.cache");
                if (!f.exists()) {
                    return null;
                }
                is = new FileInputStream(f);

                return parse(is);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                Utils.closeQuietly(is);
            }
        }
    }

    /**
     * 从Json中读取已安装App列表
     */
    public static List<InstalledApplication> parse(InputStream is) throws IOException {
        // Reads the top-level object until it reaches "appList" and returns at once, so keys after
        // it are left unread. Closing the reader in finally also closes the stream.
        JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if ("appList".equals(key)) {
                    return parseAppList(reader);
                } else {
                    reader.skipValue();
                }
            }
            // No "appList" key gives null, the same as a missing file, so the caller falls back to
            // a live query.
            return null;
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            Utils.closeQuietly(reader);
        }
    }

    private static List<InstalledApplication> parseAppList(JsonReader reader) throws IOException {

        List<InstalledApplication> result = new ArrayList<InstalledApplication>();
        reader.beginArray();
        while (reader.hasNext()) {
            InstalledApplication app = InstalledApplication.readFromJson(reader);
            result.add(app);
        }
        reader.endArray();
        return result;
    }

    public static void writeInstalledAppToFile(List<InstalledApplication> apps) {
        Logger.logInfo("DalvolinData", "Write installed app to file");
        // Skipping empty lists keeps a failed query from overwriting a good cache with nothing.
        if (apps == null || apps.isEmpty()) {
            return;
        }
        synchronized (lock) {
            JsonWriter writer = null;
            try {
                File f = StorageDirs.getFile("apps.cache");
                // Opened with append false, so each write replaces the whole file. The "timestamp"
                // key it adds is skipped by parse.
                writer = new JsonWriter(new FileWriter(f, false));
                writer.beginObject();
                writer.name("timestamp").value(System.currentTimeMillis());
                JsonHelper.writeListField(writer, "appList", apps);
                writer.endObject();
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Utils.closeQuietly(writer);
            }
        }
    }

    @Nullable
    private List<InstalledApplication> loadInstalledApps(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();
        if (null == pm) {
            return null;
        }
        List<ApplicationInfo> installedApplications;
        try {
            installedApplications = pm.getInstalledApplications(0);
        } catch (RuntimeException e) {
            return null;
        }
        if (installedApplications.isEmpty()) {
            return null;
        }
        // The app's own uid is excluded from every result, whatever includeSysApp says.
        final int THIS_UID = context.getApplicationInfo().uid;
        List<InstalledApplication> result = new ArrayList<InstalledApplication>(installedApplications.size());
        for (ApplicationInfo appInfo : installedApplications) {
            if (appInfo.uid == THIS_UID) {
                continue;
            }
            // The label is loaded before filtering, so it is loaded even for apps that are then
            // dropped.
            String label = appInfo.loadLabel(pm).toString();
            // Without includeSysApp, an app is kept only if its uid passes Utils.isInRange and it
            // lacks FLAG_SYSTEM, or if PackageFilter.isIncluded accepts its package name.
            if (includeSysApp || (Utils.isInRange(appInfo.uid) && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) || PackageFilter.isIncluded(appInfo.packageName)) {
                InstalledApplication app = new InstalledApplication(appInfo.uid, appInfo.packageName, label);
                result.add(app);
            }
        }
        // An empty result becomes null, which makes callers skip writing the cache.
        return result.isEmpty() ? null : result;
    }
}
