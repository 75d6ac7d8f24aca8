/*
 * Runs GET and POST requests off the main thread and reports each outcome to a handler. get and
 * post pass their arguments to HttpTask, which runs on the executor from TaskExecutors, sends the
 * request in the background and then delivers the result back through the handler. Any
 * RuntimeException or IOException while sending becomes a null result, which is reported as
 * onIoError instead of handleResponse.
 */
package com.dalvolin.common.network2;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.Utils;
import com.dalvolin.common.task.TaskExecutors;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

public class HttpRequests {
    public static void get(List<RequestProperty> reqPropList, HttpResponseHandler callback, String url) {
        HttpTask.startRequest(reqPropList, callback, url, HttpClient.HttpMethod.GET, null);
    }

    /**
     * url_post is sent as the request body only when it is non-null and non-empty; otherwise the
     * POST goes out with no body.
     */
    public static void post(List<RequestProperty> reqPropList, HttpResponseHandler callback, String url, byte[] url_post) {
        HttpTask.startRequest(reqPropList, callback, url, HttpClient.HttpMethod.POST, url_post);
    }

    static final class HttpTask extends AsyncTask<Void, Void, HttpClient.HttpResponse> {

        private HttpResponseHandler callback;

        private final HttpClient.HttpMethod method;
        private final String url;
        private final byte[] body;
        private final List<RequestProperty> reqPropList;


        private HttpTask(@NonNull HttpResponseHandler callback, @NonNull String url, @NonNull HttpClient.HttpMethod method, @Nullable byte[] body, @Nullable List<RequestProperty> reqPropList) {
            this.callback = callback;
            this.url = url;
            this.method = method;
            this.body = body;
            this.reqPropList = reqPropList;
        }

        public static void startRequest(List<RequestProperty> reqPropList, HttpResponseHandler callback, String url, HttpClient.HttpMethod method, byte[] body) {
            // A new task is built for every call because an AsyncTask instance can be executed
            // only once.
            new HttpTask(callback, url, method, body, reqPropList).executeOnExecutor(TaskExecutors.getExecutor());
        }

        @Override
        protected HttpClient.HttpResponse doInBackground(Void... voids) {
            try {
                return sendRequest();
            } catch (RuntimeException | IOException err) {
                err.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(HttpClient.HttpResponse result) {
            deliverResult(result);
        }

        /**
         * A null result comes only from doInBackground catching a failure, so null means the
         * request failed.
         */
        protected void deliverResult(HttpClient.HttpResponse result) {
            if (result != null) {
                callback.handleResponse(result);
            } else {
                callback.onIoError();
            }
        }


        private HttpClient.HttpResponse sendRequest() throws IOException {
            OutputStream os = null;
            HttpURLConnection conn = null;
            try {
                conn = new HttpClient(15000, 15000).openConnection(HttpClient.resolveUrl(url), method, HttpClient.ContentType.JSON.value);
                if (reqPropList != null) {
                    for (RequestProperty rp : reqPropList) {
                        // addRequestProperty appends rather than replaces, so a field listed twice
                        // is sent with both values.
                        conn.addRequestProperty(rp.field, rp.value);
                    }
                }
                if (body != null && body.length > 0) {
                    conn.setDoOutput(true);
                    // This must be set before getOutputStream; it streams the body with a known
                    // Content-Length instead of buffering it all first.
                    conn.setFixedLengthStreamingMode(body.length);
                    try {
                        os = conn.getOutputStream();
                        os.write(body);
                        os.flush();
                    } finally {
                        Utils.closeQuietly(os);
                    }
                }
                // The response is read here, before the finally block disconnects, so readResponse
                // must consume everything it needs from the connection.
                return HttpClient.readResponse(conn);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

    }

}
