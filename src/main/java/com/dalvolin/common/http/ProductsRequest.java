/*
 * Fetches the product list for an app with a GET to /api/v1/<appId>/products over plain http, and
 * parses a 200 body as JSON into a ProductList. The outcome goes to the callback: the HTTP code
 * with a list on success, -1 when no response came, and the server's code for a non-200 status.
 * Code 500 is reported when the body is missing, too short, fails to parse or parses to null.
 */
package com.dalvolin.common.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.JsonReader;

import com.dalvolin.common.Utils;
import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.intf.ProductList;
import com.dalvolin.common.network2.HttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * 获取商品目录
 */
public class ProductsRequest extends HttpRequest {

	public interface ProductsCallback {

		/**
		 * 处理回调结果
		 *
		 * @param httpResponseCode 获取目录请求的HTTP返回码。-1表示请求失败或超时
		 */
		@WorkerThread
		void onResult(int httpResponseCode, @Nullable ProductList productList);

	}

	@NonNull
	private final ProductsCallback callback;

	public ProductsRequest(
			@NonNull String appId,
			@Nullable ServerUrl billingServer, @NonNull ProductsCallback callback) {
		super(appId, billingServer, null);
		this.callback = callback;
	}

	@NonNull
	@Override
	protected HttpClient.HttpMethod getMethod() {
		return HttpClient.HttpMethod.GET;
	}

	@NonNull
	@Override
	protected String getPath() {
		return "/api/v1/" + getAppId() + "/products";
	}

	@Override
	protected void onResponse(@Nullable HttpClient.HttpResponse response) {
		if (response == null) {
			callback.onResult(-1, null);
			return;
		}
		int statusCode = response.code;
		if (HttpURLConnection.HTTP_OK != statusCode) {
			callback.onResult(statusCode, null);
			return;
		}
		// A body of two bytes or fewer, such as "{}" or "[]", is treated as empty and falls
		// through to the 500 result.
		if (response.data != null && response.data.length > 2) {
			ByteArrayInputStream bais = new ByteArrayInputStream(response.data);
			InputStreamReader isr = new InputStreamReader(bais);
			JsonReader jr = new JsonReader(isr);
			try {
				ProductList productList = ProductList.deserialize(jr);
				if (productList != null) {
					callback.onResult(statusCode, productList);
					return;
				}
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			} finally {
				// Runs on the success return as well as after a parse error, so the reader is
				// closed on every path through the try.
				Utils.closeQuietly(jr);
			}
		}
		callback.onResult(HttpURLConnection.HTTP_INTERNAL_ERROR, null);
	}

	@Override
	protected boolean isHttp() {
		return true;
	}

}
