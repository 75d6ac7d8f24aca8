/*
 * Queries the server for the newest version and compares it with the running one. The base task
 * sends the request to the path getUrlPath builds from the ConfigContext guid and then calls
 * onResponse. onResponse lets the base class handle the response first and then passes it to the
 * onResult hook that subclasses override. Separately, Response.parse turns a JSON body into a
 * Response. toResult then compares that Response with the running version and a VersionStore,
 * records an installable newer version in VersionConfig.current, and returns an immutable Result.
 */
package com.dalvolin.versions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.JsonReader;

import com.dalvolin.common.Utils;
import com.dalvolin.common.data.AbstractConfigTask;
import com.dalvolin.common.data.ConfigResponse;
import com.dalvolin.common.json.JsonHelper;
import com.dalvolin.versions.upgrade.UpgradeInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * 查询最新版本：GET /api/v1/{platform}/versions/{guid}（guid 为渠道名）
 */
public class VersionTask extends AbstractConfigTask {

    /**
     * 查询结果
     */
    public static class Result {
        /** 服务器上的最新版本名 */
        @Nullable
        public final String latestVersion;
        /** 服务器上的最新版本号 */
        public final int latestVersionCode;
        /** 新版本下载地址 */
        @Nullable
        public final String downloadUrl;
        /** 新版本说明 */
        @Nullable
        public final String description;
        /** 是否必须升级 */
        public final boolean forceUpdate;
        /**
         * A newer version than the running one exists and is not yet recorded in the store.
         */
        public final boolean hasUpdate;

        public Result(@Nullable String latestVersion, int latestVersionCode, @Nullable String downloadUrl,
                      @Nullable String description, boolean forceUpdate, boolean hasUpdate) {
            this.latestVersion = latestVersion;
            this.latestVersionCode = latestVersionCode;
            this.downloadUrl = downloadUrl;
            this.description = description;
            this.forceUpdate = forceUpdate;
            this.hasUpdate = hasUpdate;
        }
    }

    /**
     * 服务器应答：{"status":0,"version":"..","vercode":N,"url":"..","md5":"..","size":N,"desc":"..",
     * "force":false}
     */
    public static class Response {
        /**
         * Each field keeps its Java default (0, null or false) when the body lacks its key, so a
         * missing "vercode" reads as version code 0.
         */
        private int status;
        private String version;
        private int versionCode;
        private String url;
        private String desc;
        private boolean force;
        private String md5;
        private int size;

        /**
         * @throws IOException when the body is not a JSON object
         */
        @NonNull
        public static Response parse(@Nullable byte[] body) throws IOException {
            // A missing body is reported the same way as an unreadable one, as an IOException.
            if (body == null) {
                throw new IOException("no body");
            }
            Response resp = new Response();
            JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(body), StandardCharsets.UTF_8));
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // Keys are matched exactly. Unknown keys are skipped, and a key that appears
                    // twice keeps its last value.
                    switch (name) {
                        case "status":
                            resp.status = JsonHelper.readInt(reader);
                            break;
                        case "version":
                            resp.version = JsonHelper.readString(reader);
                            break;
                        case "vercode":
                            resp.versionCode = JsonHelper.readInt(reader);
                            break;
                        case "url":
                            resp.url = JsonHelper.readString(reader);
                            break;
                        case "desc":
                            resp.desc = JsonHelper.readString(reader);
                            break;
                        case "md5":
                            resp.md5 = JsonHelper.readString(reader);
                            break;
                        case "size":
                            resp.size = JsonHelper.readInt(reader);
                            break;
                        case "force":
                            resp.force = JsonHelper.readBoolean(reader);
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
            } finally {
                // Runs even when parsing throws, so the reader is always closed.
                Utils.closeQuietly(reader);
            }
            return resp;
        }

        /**
         * A newer version is also recorded as {@link VersionConfig#current}.
         *
         * @param currentVersion     运行中的版本名
         * @param currentVersionCode 运行中的版本号
         * @param store              已记录的版本；可为 null
         */
        @NonNull
        public Result toResult(@Nullable String currentVersion, int currentVersionCode, @Nullable VersionStore store) {
            // A version code above the running one counts as newer: 120 against 110 is newer. When
            // the code is 0, the names decide and any different name counts, so "2.0" against a
            // running "1.9" is newer, and so is "1.8".
            boolean newer = versionCode > currentVersionCode
                    || (versionCode == 0 && version != null && !version.equals(currentVersion));
            // When the store already holds this version code, hasUpdate is false even though newer
            // is true. A null store never suppresses an update.
            boolean hasUpdate = newer && (store == null || !store.containsVersionCode(versionCode));
            // The record needs a download URL; without one, VersionConfig.current keeps its
            // earlier value. It is set even when the store already holds the code, and this method
            // never clears it.
            if (newer && url != null) {
                // A missing version name is recorded as "", because UpgradeInfo requires a name.
                VersionConfig.current = new UpgradeInfo(version == null ? "" : version, versionCode, url, md5, size);
            }
            // desc and force are passed through whether or not the version is newer.
            return new Result(version, versionCode, url, desc, force, hasUpdate);
        }

        /**
         * Returns 0 when the body had no "status" key.
         */
        public int getStatusCode() {
            return status;
        }
    }

    public VersionTask(@NonNull ConfigContext context) {
        super(context);
    }

    @NonNull
    @Override
    protected String getUrlPath() {
        // A guid of "abc" gives "versions/abc"; the base class builds the rest of the request.
        return "versions/" + getConfigContext().guid;
    }

    @Override
    protected final void onResponse(@Nullable ConfigResponse response) {
        super.onResponse(response);
        onResult(response);
    }

    /**
     * 结果（null 表示失败）
     */
    protected void onResult(@Nullable ConfigResponse response) {
    }
}
