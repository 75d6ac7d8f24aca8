/*
 * Sends each EventRecord as a JSON POST to the report endpoint of a configured or default server,
 * retrying on failure. submitEvent wraps the record in a ReportTask and posts it to the sender's
 * own background handler thread, so network work stays off the caller's thread. ReportTask builds
 * the body once through ReportBodyBuilder and posts it. On any status other than 201, or on any
 * exception, it reposts itself with a growing delay. The handler, server and builder are shared by
 * all tasks of one sender.
 */
package cn.valnetia.gamemaster.constants;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.JsonWriter;

import com.dalvolin.common.Scheduler;
import com.dalvolin.common.Utils;
import com.dalvolin.common.data.ClientType;
import com.dalvolin.common.data.HostConfig;
import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.msg.DeviceInfo;
import com.dalvolin.common.msg.MessageEvents;
import com.dalvolin.common.msg.MessageUserId;
import com.dalvolin.common.network2.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 通过 HTTP 接口上报事件，失败时延迟重试
 */
public class HttpEventSender implements EventSender {

    private final ReportWorkerHandler handler;
    private final @NonNull ServerUrl productInfo;
    private final @NonNull ReportBodyBuilder bodyBuilder;

    /**
     * 构造函数
     * @param productInfo     服务器信息，为 null 时使用默认服务器
     * @param deviceInfo      设备信息
     */
    public HttpEventSender(@Nullable ServerUrl productInfo, @NonNull DeviceInfo deviceInfo) {
        // A null server falls back to the DRONE region URL from HostConfig.
        this.productInfo = productInfo == null ? HostConfig.getServerUrl(HostConfig.Region.DRONE) : productInfo;
        this.bodyBuilder = new ReportBodyBuilder(deviceInfo);
        // Each sender starts its own HandlerThread here, and tasks of one sender run one at a time
        // on it.
        this.handler = new ReportWorkerHandler();
    }

    @Override
    public void submitEvent(@NonNull EventRecord data) {
        ReportTask task = new ReportTask(this.handler, data, this.productInfo, this.bodyBuilder);
        this.handler.post(task);
    }

    private static class ReportWorkerHandler extends Handler implements Scheduler.Dispatcher {

        ReportWorkerHandler() {
            super(createLooper());
        }

        private static Looper createLooper() {
            HandlerThread thread = new HandlerThread("stat_s_r", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            return thread.getLooper();
        }
    }

    /**
     * 上报任务
     */
    static class ReportTask implements Runnable {

        private final @NonNull Scheduler.Dispatcher handler;
        private final @NonNull EventRecord eventData;
        private final @NonNull ServerUrl appInfo;
        private final @NonNull ReportBodyBuilder bodyBuilder;
        /**
         * Number of failed attempts so far; it lives in the task because the same instance is
         * reposted for each retry.
         */
        private int retryCount;
        /**
         * Built on the first run and reused by retries, so the record is serialized only once.
         */
        private byte[] requestBody;

        ReportTask(@NonNull Scheduler.Dispatcher handler, @NonNull EventRecord data, @NonNull ServerUrl productInfo,
                   @NonNull ReportBodyBuilder bodyBuilder) {
            this.handler = handler;
            this.eventData = data;
            this.appInfo = productInfo;
            this.bodyBuilder = bodyBuilder;
        }

        private void ensureBody() throws IOException {
            if (requestBody == null) {
                requestBody = bodyBuilder.buildBody(eventData);
            }
        }

        @NonNull
        private HttpClient.HttpResponse postEvent() throws IOException {
            URL url = new URL(appInfo.scheme, appInfo.host, appInfo.port, "/v3/report/client/event");
            HttpClient httpClient = new HttpClient(15 * 1000, 15 * 1000);
            return HttpClient.send(httpClient.openConnection(url, HttpClient.HttpMethod.POST,
                    HttpClient.ContentType.JSON.value), requestBody);
        }

        @Override
        public void run() {
            try {
                ensureBody();
                HttpClient.HttpResponse response = postEvent();
                // Only 201 counts as success; any other status, other 2xx codes included, falls
                // through to the retry logic.
                if (response.statusCode == 201) {
                    return;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            // Exceptions are caught, RuntimeException included, so a failing task cannot end the
            // worker thread, and they take the same retry path. Retries stop after five, with
            // delays of 3, 6, 9, 12 and 15 seconds, so a task makes at most six attempts before
            // the event is dropped.
            retryCount += 1;
            if (retryCount <= 5) {
                handler.postDelayed(this, retryCount * 3000L);
            }
        }
    }

    /**
     * 对象转为 Json 格式
     */
    static class ReportBodyBuilder {

        private final @NonNull DeviceInfo sdkInfo;

        /**
         * 构造函数
         *
         * @param sdk           设备信息
         */
        ReportBodyBuilder(@NonNull DeviceInfo sdk) {
            this.sdkInfo = sdk;
        }

        byte[] buildBody(@NonNull EventRecord data) throws IOException {
            MessageUserId userId = new MessageUserId(data.getDeviceId(), data.getUserToken(), data.getGameId(), null,
                    data.getCredit());
            List<MessageEvents.MessageEvent> events = buildEventList(data.getTimestamp(), data.getEventId(), data.getParams());
            MessageEvents events1 = new MessageEvents(userId, ClientType.ANDROID_APP, sdkInfo, events);
            // The body is UTF-8 JSON; the 2 KB size only sets the buffer's starting capacity.
            ByteArrayOutputStream os = new ByteArrayOutputStream(2 * 1024);
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            try {
                events1.writeJson(writer);
            } finally {
                Utils.closeQuietly(writer);
            }
            return os.toByteArray();
        }

        @NonNull
        private static List<MessageEvents.MessageEvent> buildEventList(long timestamp, @NonNull String eventId,
                                                                       @Nullable Map<String, String> params) {
            List<MessageEvents.MessageEvent> ret = new ArrayList<>(1);
            // Each body holds exactly one event. The timestamp is divided by 1000 with truncation;
            // for example, 1700 becomes 1.
            ret.add(new MessageEvents.MessageEvent(eventId, timestamp / 1000L, params));
            return ret;
        }
    }
}
