/*
 * Loads message-center notices. fetchNotices parses the locally stored "notices" entry and returns
 * it at once, then starts a NoticeTask whose base AbstractConfigTask performs the request.
 * onResponse parses the new body with the same parse and posts success or failure to the main
 * thread. The parsing methods walk a JsonReader by hand: every field is optional, unknown names
 * are skipped, and any type mismatch fails the whole list.
 */
package cn.valnetia.gamemaster.notice;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.JsonReader;
import android.util.JsonToken;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.bean.Notice;
import cn.valnetia.gamemaster.bean.NoticeContent;
import cn.valnetia.gamemaster.network.AndroidPlatformInfo;

import com.dalvolin.common.Utils;
import com.dalvolin.common.data.AbstractConfigTask;
import com.dalvolin.common.data.ConfigResponse;
import com.dalvolin.common.io.StorageEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 从 Portal 获取消息中心的公告（GET /api/v1/android/notices），并缓存在 "notices"。
 * <p>
 * The body is a JSON array of {mid, title, tag, onlineTime, offlineTime, visibleStatus,
 * content:{contentType, contentTitle, url, text, turnType, targetUrl}}; times are milliseconds
 * or "yyyy-MM-dd HH:mm:ss".
 */
public class NoticeCache {

    public interface NoticeListener {
        /** 在主线程回调 */
        void onSuccess(@Nullable List<Notice> list);

        /** 在主线程回调 */
        void onFailure();
    }

    private static final String CACHE_NAME = "notices";

    private static class NoticeTask extends AbstractConfigTask {
        @Nullable
        private final NoticeListener listener;

        NoticeTask(@NonNull ConfigContext context, @Nullable NoticeListener listener) {
            super(context);
            this.listener = listener;
        }

        @NonNull
        @Override
        protected String getUrlPath() {
            return "notices";
        }

        @Override
        protected String getConfigName() {
            return CACHE_NAME;
        }

        @Override
        protected boolean isSupportCache() {
            return true;
        }

        @Override
        protected void onResponse(@Nullable ConfigResponse response) {
            super.onResponse(response);
            List<Notice> parsed = null;
            if (response != null && response.success && response.data != null) {
                parsed = parse(response.data);
            }
            final List<Notice> list = parsed;
            // Success needs a successful response whose body is either absent or parses. Examples:
            // success with no data calls onSuccess(null), success with a malformed array calls
            // onFailure, and a null response calls onFailure.
            final boolean ok = response != null && response.success && (response.data == null || list != null);
            if (listener == null) {
                return;
            }
            // Posted so that listeners always run on the main thread, whichever thread delivered
            // the response.
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (ok) {
                        listener.onSuccess(list);
                    } else {
                        listener.onFailure();
                    }
                }
            });
        }
    }

    /**
     * 取缓存的公告（可能为 null），并在后台向服务器更新，结果交给 listener
     */
    @Nullable
    public static List<Notice> fetchNotices(@NonNull Context context, @Nullable NoticeListener listener) {
        AbstractConfigTask.ConfigContext configContext = AndroidPlatformInfo.create(context);
        List<Notice> cached = null;
        // Any IOException or runtime error while reading the cache yields null instead of
        // throwing, and the network task still starts.
        try {
            StorageEntry entry = configContext.createStorage(CACHE_NAME);
            if (entry.exists()) {
                byte[] data = entry.readAllBytes();
                if (data != null) {
                    cached = parse(data);
                }
            }
        } catch (IOException | RuntimeException e) {
            cached = null;
        }
        new NoticeTask(configContext, listener).execute(null, true);
        // The returned list is the cached one and the listener later gets the server's version, so
        // a caller may see two results for one call.
        return cached;
    }

    /**
     * 解析公告数组；格式错误时为 null
     */
    @Nullable
    static List<Notice> parse(@NonNull byte[] data) {
        // Bytes are decoded as UTF-8 regardless of the platform's default charset.
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
        try {
            List<Notice> result = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                result.add(readNotice(reader));
            }
            reader.endArray();
            return result;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // Closing the reader also closes the byte stream under it.
            Utils.closeQuietly(reader);
        }
    }

    @NonNull
    private static Notice readNotice(@NonNull JsonReader reader) throws IOException {
        // Fields missing from the object keep these defaults: 0 for numbers, null for strings and
        // content.
        long mid = 0;
        String title = null;
        long tag = 0;
        long onlineTime = 0;
        long offlineTime = 0;
        String visibleStatus = null;
        NoticeContent content = null;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "mid":
                    // nextLong also accepts a numeric string, but a JSON null here throws and
                    // fails the whole parse.
                    mid = reader.nextLong();
                    break;
                case "title":
                    title = nextString(reader);
                    break;
                case "tag":
                    tag = reader.nextLong();
                    break;
                case "onlineTime":
                    onlineTime = readTime(reader);
                    break;
                case "offlineTime":
                    offlineTime = readTime(reader);
                    break;
                case "visibleStatus":
                    visibleStatus = nextString(reader);
                    break;
                case "content":
                    content = readContent(reader);
                    break;
                default:
                    // Unknown names are skipped whole, nested objects included, so extra server
                    // fields do not break parsing.
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return new Notice(mid, title, tag, onlineTime, offlineTime, visibleStatus, content);
    }

    @Nullable
    private static NoticeContent readContent(@NonNull JsonReader reader) throws IOException {
        // An explicit null content is consumed and gives a null NoticeContent, whereas a value of
        // the wrong type fails the parse.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        String contentType = "";
        String contentTitle = null;
        String url = null;
        String text = null;
        String turnType = null;
        String targetUrl = null;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "contentType":
                    String type = nextString(reader);
                    // contentType is never null: an absent or null value becomes an empty string,
                    // while the other content fields stay nullable.
                    contentType = type == null ? "" : type;
                    break;
                case "contentTitle":
                    contentTitle = nextString(reader);
                    break;
                case "url":
                    url = nextString(reader);
                    break;
                case "text":
                    text = nextString(reader);
                    break;
                case "turnType":
                    turnType = nextString(reader);
                    break;
                case "targetUrl":
                    targetUrl = nextString(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return new NoticeContent(contentType, contentTitle, url, text, turnType, targetUrl);
    }

    @Nullable
    private static String nextString(@NonNull JsonReader reader) throws IOException {
        // Consumes a JSON null instead of letting nextString throw on it; numbers come back as
        // their text, and booleans throw.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        return reader.nextString();
    }

    private static long readTime(@NonNull JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        // Numeric times are taken directly as milliseconds.
        if (token == JsonToken.NUMBER) {
            return reader.nextLong();
        }
        String value = nextString(reader);
        // A null or empty string means no time and gives 0, the same result as a string that does
        // not match the pattern.
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            // A new formatter is made per call because SimpleDateFormat keeps parse state and must
            // not be shared between threads. The text is read in the device's default time zone,
            // and Locale.US fixes how digits and the pattern are handled.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
