/*
 * Keeps statistics events in a data file and later sends them through StatReporter.sendUmengEvent.
 * buildEventJson turns an event into a JSON record, saveEvent appends it to the file, and
 * reportCachedEvents reads all records back, sends each one and deletes the file. Save and report
 * work both run as tasks on one static background handler thread created on first use, so they run
 * in post order and never overlap. Records are separated by ';' in the file.
 */
package cn.valnetia.gamemaster.constants;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import cn.valnetia.gamemaster.data.RequestInfo;

import com.dalvolin.common.json.JsonHelper;
import com.dalvolin.file.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将友盟统计事件缓存到文件，之后再读出补报
 */
public class UmengEventReporter {

    public static String TAG = "UmengEventProcessor";

    private static Handler handler;

    @NonNull
    static String buildEventJson(@NonNull String eventId, @Nullable String strParams, @Nullable Map<String, String> mapParams) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("eventId", eventId);

            if (!TextUtils.isEmpty(strParams)) {
                jsonObject.put("strParams", strParams);
            } else if (mapParams != null) {
                jsonObject.put("mapParams", toJsonObject(mapParams));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = jsonObject.toString();
        return TextUtils.isEmpty(json) ? eventId : json;
    }

    @NonNull
    private static JSONObject toJsonObject(@NonNull Map<String, String> map) throws JSONException {
        JSONObject ret = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            ret.put(entry.getKey(), entry.getValue());
        }
        return ret;
    }

    /**
     * Does nothing when the cache file is absent, so in that case no worker thread is created
     * here.
     */
    public static void reportCachedEvents(@NonNull Context context) {

        File file = getCacheFile();
        if (file.exists() && file.isFile()) {
            if (handler == null) {
                handler = new UmengWorkerHandler();
            }
            handler.post(new ReportEventTask(context, file));
        }
    }

    /**
     *
     * @return 获取文件位置
     */
    static File getCacheFile() {
        return FileUtils.getDataFile("umeng_events_waiting_uploading");
    }

    static void saveEvent(@NonNull String data) {
        if (handler == null) {
            handler = new UmengWorkerHandler();
        }
        handler.post(new SaveEventTask(data));
    }

    /**
     *
     * @param file 输出文件
     * @param data 数据格式要求：用";"分割
     */
    static void appendToCache(File file, String data) {
        // A null file or empty data writes nothing. The ';' separator is prefixed only when the
        // file already exists, so the first record has no leading separator and the split in
        // readCachedEvents yields no empty first entry.
        if (file != null && !TextUtils.isEmpty(data)) {
            StringBuilder sb = null;
            if (file.exists()) {
                sb = new StringBuilder();
                sb.append(";");
                sb.append(data);
            }
            String string;
            if (sb != null) {
                string = sb.toString();
            } else {
                string = data;
            }
            FileUtils.writeString(file, string);
        }
    }

    /**
     * Returns null when the file is missing, is not a regular file, or cannot be read. Otherwise
     * it returns the records that parse, which may be an empty list. Splitting on every ';' means
     * a record must not itself contain ';', or it is cut apart.
     */
    static List<RequestInfo> readCachedEvents(File file) {
        List<RequestInfo> list = null;
        if (null != file && file.isFile() && file.exists()) {
            byte[] data = FileUtils.readBytes(file);
            if (data == null) {
                return null;
            }

            String jsonStrings = new String(data);
            String[] strings = jsonStrings.split(";");
            list = new ArrayList<>();
            for (String event : strings) {
                RequestInfo info = parseEvent(event);
                if (info != null) {
                    list.add(info);
                }
            }
        }

        return list;
    }

    private static RequestInfo parseEvent(@NonNull String data) {
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data.getBytes())));
        String eventId = null;
        String strParams = null;
        Map<String, String> mapParams = null;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Unknown keys are skipped, so records with extra fields still parse.
                if ("eventId".equals(name)) {
                    eventId = JsonHelper.readString(reader);
                } else if ("strParams".equals(name)) {
                    strParams = JsonHelper.readString(reader);
                } else if ("mapParams".equals(name)) {
                    mapParams = parseParams(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // A record without an eventId is dropped rather than sent.
        if (TextUtils.isEmpty(eventId)) {
            return null;
        }
        return new RequestInfo(eventId, strParams, mapParams);
    }

    private static Map<String, String> parseParams(@NonNull JsonReader reader) {
        Map<String, String> ret = new HashMap<>();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                String value = JsonHelper.readString(reader);
                // Entries with an empty name are ignored; a map left empty becomes null, as does
                // one that fails to read.
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                ret.put(name, value);
            }
            reader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (ret.isEmpty()) {
            return null;
        }
        return ret;
    }

    private static class UmengWorkerHandler extends Handler {
        UmengWorkerHandler() {
            super(createLooper());
        }
        private static Looper createLooper() {
            HandlerThread thread = new HandlerThread("umeng_s_r", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            return thread.getLooper();
        }
    }

    private static class SaveEventTask implements Runnable {
        private String eventData;

        SaveEventTask(@NonNull String data) {
            eventData = data;
        }

        @Override
        public void run() {
            Log.d(TAG, "SaveWorker run data " + eventData);
            // Runs on the worker thread, so appends from several saveEvent calls do not
            // interleave.
            appendToCache(getCacheFile(), eventData);
        }
    }

    private static class ReportEventTask implements Runnable {
        private Context context;
        private File cacheFile;

        ReportEventTask(@NonNull Context context, @NonNull File file) {
            this.context = context;
            cacheFile = file;
        }

        @Override
        public void run() {
            Log.d(TAG, "ReportWorker run");
            List<RequestInfo> listMessage = readCachedEvents(cacheFile);
            // A null list leaves the file in place for a later call, while an empty list still
            // reaches the delete below.
            if (listMessage == null) {
                Log.d(TAG, "ReportWorker data empty");
                return;
            }
            for (RequestInfo request : listMessage) {
                StatReporter.sendUmengEvent(context, request.getUrl(), request.getBody(), request.getHeaders());
            }
            // The file is deleted once every parsed record has been handed to StatReporter.
            // Records that failed to parse go with it, and later saves start a new file.
            cacheFile.delete();
        }
    }

}
