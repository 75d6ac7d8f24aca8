/*
 * Sends a body-less JSON POST to /api/v1/<app>/counters/<userId> on the counter server from a
 * background executor. It tells the callback, on that background thread, whether the server
 * answered 201.
 */
package com.dalvolin.common.data;

import android.os.AsyncTask;

import com.dalvolin.common.network2.HttpClient;
import com.dalvolin.common.thread.TaskExecutors;

import java.io.IOException;
import java.net.URL;

public class CounterReportTask extends AsyncTask<CounterReportTask.ResultCallback, Object, Boolean> {

    public static void report(String app, ServerUrl serverCounter, String userId, ResultCallback callback) {
        // Builds a new endpoint with a null scheme from the counter server's host and port, and
        // passes the callback as the single AsyncTask argument.
        CounterReportTask task = new CounterReportTask(app, new ServerUrl(null, serverCounter.host, serverCounter.port), userId);
        task.executeOnExecutor(TaskExecutors.getExecutor(), callback);
    }

    private final String app;
    private final ServerUrl endpoint;
    private final String userId;

    private CounterReportTask(String app, ServerUrl endpoint, String userID) {
        this.app = app;
        this.endpoint = endpoint;
        this.userId = userID;
    }

    /**
     * Only callbacks[0] is used, so exactly one callback is expected. It is invoked here on the
     * worker thread, before AsyncTask delivers the result.
     */
    protected Boolean sendCounter(ResultCallback ... callbacks) {
        boolean result;
        HttpClient client = new HttpClient(15000, 15000);
        try {
            HttpClient.HttpResponse response = HttpClient.send(
                    client.openConnection(
                        new URL(endpoint.scheme, endpoint.host, endpoint.port, "/api/v1/" + app + "/counters/" + userId),
                            HttpClient.HttpMethod.POST, HttpClient.ContentType.JSON.str),
                    null);
            // Only 201 counts as success; any other status, including 200, yields false.
            result = response.statusCode == 201;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } catch (RuntimeException e) {
            e.printStackTrace();
            result = false;
        }
        callbacks[0].onResult(result);
        return result;
    }

    @Override
    protected Boolean doInBackground(CounterReportTask.ResultCallback... callbacks) {
        return sendCounter(callbacks);
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }
}
