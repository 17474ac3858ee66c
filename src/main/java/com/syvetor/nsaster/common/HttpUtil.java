package com.syvetor.nsaster.common;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpUtil {
	/**
	 * Asynchronous GET; the callback runs on an OkHttp thread.
	 */
	public static void sendOkHttpRequest(String url, Callback callback) {
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(url).build();
		client.newCall(request).enqueue(callback);
	}
}
