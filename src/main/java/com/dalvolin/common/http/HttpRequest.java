/*
 * Base for one-shot HTTP tasks. A subclass supplies the method and path, and may supply a body,
 * extra headers and a content type. run() builds the URL, opens a connection through a new
 * HttpClient, applies headers, then sends or reads and passes the result to onResponse on the
 * calling thread. Any IOException or RuntimeException on that path is printed and reported as
 * onResponse(null), so subclasses see failure as a null response rather than as an exception.
 */
package com.dalvolin.common.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.dalvolin.common.data.HostConfig;
import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.network2.HttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

// 使用HTTP的各种请求对应的任务的基类
// 这些请求都可以通过AppID/Token获得授权
public abstract class HttpRequest implements Runnable {

	/**
	 * When null, buildUrl takes the host from HostConfig, the scheme from isHttp() and the default
	 * port.
	 */
	@Nullable
	private final ServerUrl endpoint;

	@NonNull
	private final String appId;

	/**
	 * Sent as a Bearer Authorization header only when non-empty; null or "" sends no such header.
	 */
	@Nullable
	private final String accessToken;

	/**
	 *
	 * @param endpoint 请求发送的目的地。可为 null ，那就通过配置服务取目的地的Host
	 */
	public HttpRequest(@NonNull String appId, @Nullable ServerUrl endpoint, @Nullable String accessToken) {
		this.appId = appId;
		this.endpoint = endpoint;
		this.accessToken = accessToken;
	}

	@Override
	@WorkerThread
	public void run() {
		try {
			HttpClient.HttpMethod method = getMethod();
			HttpClient httpClient = new HttpClient(15000, 15000);
			HttpURLConnection connection = httpClient.openConnection(this.buildUrl(), method, getContentType());
			this.applyHeaders(connection);
			HttpClient.HttpResponse response;
			// Only POST and PUT carry a body from getRequestBody(); every other method just reads
			// the response.
			switch (method) {
				case POST:
				case PUT:
					response = HttpClient.send(connection, getRequestBody());
					break;
				default:
					response = HttpClient.readResponse(connection);
					break;
			}
			this.onResponse(response);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			this.onResponse(null);
		}
	}

	private void applyHeaders(HttpURLConnection connection) {
		Iterable<Map.Entry<String, String>> extraHeaders = this.getExtraHeaders();
		if (extraHeaders != null) {
			for (Map.Entry<String, String> entry : extraHeaders) {
				connection.addRequestProperty(entry.getKey(), entry.getValue());
			}
		}
		// Applied after the extra headers with setRequestProperty, so it replaces any
		// Authorization entry a subclass added.
		if (!TextUtils.isEmpty(this.accessToken)) {
			connection.setRequestProperty("Authorization", "Bearer " + this.accessToken);
		}
	}

	@NonNull
	protected String getAppId() {
		return appId;
	}

	@Nullable
	protected String getContentType() {
		return HttpClient.ContentType.JSON.value;
	}

	@NonNull
	protected final URL buildUrl() throws MalformedURLException {
		if (endpoint == null) {
			String scheme = isHttp() ? "http" : "https";
			// Port -1 makes URL use the scheme's default port, for example 80 for http.
			return new URL(scheme, HostConfig.getServerUrl(HostConfig.Region.HR).host, -1, this.getPath());
		} else {
			return new URL(endpoint.scheme, endpoint.host, endpoint.port, this.getPath());
		}
	}

	@NonNull
	protected abstract HttpClient.HttpMethod getMethod();

	@NonNull
	protected abstract String getPath();

	/** Host和Path，是否使用 http scheme? */
	protected boolean isHttp() {
		return false;
	}

	@Nullable
	protected Iterable<Map.Entry<String, String>> getExtraHeaders() {
		return null;
	}

	@Nullable
	protected byte[] getRequestBody() throws IOException {
		return null;
	}

	@WorkerThread
	protected abstract void onResponse(@Nullable HttpClient.HttpResponse response);

}
