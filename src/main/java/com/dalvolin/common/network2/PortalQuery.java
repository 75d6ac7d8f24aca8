/*
 * Asks a Portal HTTP endpoint for this device's outside IP and region, and blocks the calling
 * thread while it does. query builds the request path from the path and the connection kind, then
 * makes up to retry + 1 GET attempts. The first 200 response that has a body is handed to parse,
 * which reads the JSON object into an Answer. A non-200 code, a missing body or any I/O or runtime
 * failure counts as a failed attempt. When every attempt fails, the caller gets code -1 with a
 * null ip and region.
 */
package com.dalvolin.common.network2;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.JsonReader;

import com.dalvolin.common.Utils;
import com.dalvolin.common.data.HostConfig;
import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.json.JsonHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 向 Portal 查询本机网络信息（IpInfoQuery 与 SmartDnsDetector 共用）。
 * <p>
 * GET /api/v1/android/{path}?net={connection kind} → {"code":int,"ip":"..","region":".."}.
 */
class PortalQuery {

    /** 查询结果：code 为 -1 时表示查询失败 */
    static class Answer {
        final int code;
        @Nullable
        final String ip;
        @Nullable
        final String region;

        Answer(int code, @Nullable String ip, @Nullable String region) {
            this.code = code;
            this.ip = ip;
            this.region = region;
        }
    }

    /**
     * 同步查询，失败时重试 retry 次
     */
    @NonNull
    static Answer query(@Nullable ServerUrl server, @NonNull String path, int retry,
                        @Nullable ConnectionType.ConnectionKind kind) {
        // A null server falls back to the HR region's server from HostConfig.
        ServerUrl target = server == null ? HostConfig.getServerUrl(HostConfig.Region.HR) : server;
        // With path "smart_dns" and a null kind, the query is "/api/v1/android/smart_dns?net="
        // followed by the UNKNOWN kind's value.
        String file = String.format("/api/v1/android/%s?net=%d", path,
                kind == null ? ConnectionType.ConnectionKind.UNKNOWN.value : kind.value);
        // retry 2 gives three attempts, and a negative retry still gives one; there is no pause
        // between attempts.
        for (int attempt = 0; attempt <= Math.max(0, retry); ++attempt) {
            try {
                // A new client is built for each attempt.
                HttpClient.HttpResponse response = new HttpClient(5000, 5000)
                        .request(new URL(target.scheme, target.host, target.port, file), null);
                // A non-200 code or an empty response moves on to the next attempt without an
                // exception.
                if (response.code == 200 && response.body != null) {
                    // A body that fails to parse throws into the catch below and is retried. A
                    // body that parses is returned even when it has no "code" key.
                    return parse(response.body);
                }
            } catch (IOException | RuntimeException e) {
                // retry
            }
        }
        return new Answer(-1, null, null);
    }

    @NonNull
    private static Answer parse(@NonNull byte[] body) throws IOException {
        // Absent keys keep these values, so a body such as {"ip":"x"} yields code -1, the same
        // code as a failed query.
        int code = -1;
        String ip = null;
        String region = null;
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(body), StandardCharsets.UTF_8));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "code":
                        code = JsonHelper.readInt(reader);
                        break;
                    case "ip":
                        ip = JsonHelper.readString(reader);
                        break;
                    case "region":
                        region = JsonHelper.readString(reader);
                        break;
                    default:
                        // Keys other than the three above are skipped, so extra server fields do
                        // not break parsing.
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        } finally {
            // Runs even when parsing throws, so the reader is always closed.
            Utils.closeQuietly(reader);
        }
        return new Answer(code, ip, region);
    }
}
