/*
 * Process-wide map from row tag to row callback, with every method synchronized on the class so
 * rows and download tasks can use it from different threads. Tasks find their rows by package
 * prefix in getTags and look up each callback again when notifying, so a row removed here stops
 * hearing updates at once.
 */
package cn.valnetia.gamemaster.addgame;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 列表行的下载回调登记表。
 * <p>
 * The key is a row tag "package|position|list", as built by GameViewHolder.bindTag, so the
 * callbacks of one package are the keys starting with "package|".
 */
public class DownloadTagRegistry {

    /**
     * LinkedHashMap keeps insertion order, so getTags returns tags in the order the rows
     * registered.
     */
    private static final Map<String, ApkNameConfig.Callback> callbacks = new LinkedHashMap<>();

    private DownloadTagRegistry() {
    }

    /**
     * A tag added again replaces its earlier callback.
     */
    public static synchronized void addTag(@NonNull String tag, @NonNull ApkNameConfig.Callback callback) {
        callbacks.put(tag, callback);
    }

    public static synchronized void removeTag(@Nullable String tag) {
        callbacks.remove(tag);
    }

    @Nullable
    static synchronized ApkNameConfig.Callback getCallback(@NonNull String tag) {
        return callbacks.get(tag);
    }

    /**
     * @return 包名对应的所有行标签
     */
    @NonNull
    static synchronized List<String> getTags(@NonNull String packageName) {
        List<String> result = new ArrayList<>();
        // The "|" in the prefix keeps com.a from matching the tags of com.ab.
        String prefix = packageName + "|";
        for (String tag : callbacks.keySet()) {
            if (tag.startsWith(prefix)) {
                result.add(tag);
            }
        }
        return result;
    }

    /**
     * 移除某个列表（标签的最后一段）的所有行标签
     */
    static synchronized void removeListTags(@NonNull String listTag) {
        String suffix = "|" + listTag;
        Iterator<String> it = callbacks.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().endsWith(suffix)) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping over keySet.
                it.remove();
            }
        }
    }
}
