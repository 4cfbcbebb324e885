/*
 * Makes the app's HTTP calls through one shared OkHttp client. A GET returns the body as bytes, as
 * a stream or as UTF-8 text, and a POST sends statistics JSON and returns the status. Every
 * request carries the same headers: the app id, the device language and locale, and the UUID read
 * from preferences when the singleton was built. Failures never reach the caller as exceptions: a
 * GET gives null and a POST gives -1.
 */
package com.fenbevio.manager;

import android.content.Context;

import com.fenbevio.dashoechste.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/*Classe con i metodi per scaricare i contenuti e inviare le statistiche*/

public class HttpManager {

	private static HttpManager instance = null;
	private OkHttpClient okHttpClient = new OkHttpClient();
	private String appId;
	private String uuid;

	public HttpManager(Context context) {
		appId = context.getResources().getString(R.string.app_id);
		// The tracker's HttpManager creates and stores the UUID that both send
		com.branofen.manager.HttpManager.getInstance(context);
		// Read after that call; in the reverse order, the first run would find no UUID stored yet.
		uuid = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("UUID", null);
	}

	public static HttpManager getInstance(Context context) {

		// Built from the application context, so no activity is held by the singleton.
		if (instance == null)
			instance = new HttpManager(context.getApplicationContext());

		return instance;
	}

	/**
	 * Returns null when the request fails or the status is not 2xx.
	 */
	public byte[] httpGetByteArray(String httpUrl) {

		byte[] result = null;
		try {
			Request.Builder request = new Request.Builder();
			request.url(httpUrl);
			setHeaders(request);

			// execute blocks until the response arrives, so the caller must be off the main
			// thread, as CoverPicture is in its background task.
			Response httpResponse = okHttpClient.newCall(request.build()).execute();
			try {
				// A status outside 2xx leaves result null, so for example the body of a 404 page
				// is never returned as data.
				if (httpResponse.isSuccessful())
					result = httpResponse.body().bytes();
			} finally {
				// Closing in finally releases the connection even when reading the body throws.
				httpResponse.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public InputStream httpGetInputStream(String httpUrl) {

		byte[] data = httpGetByteArray(httpUrl);
		if (data == null)
			return null;

		return new ByteArrayInputStream(data);
	}

	public String httpGet(String httpUrl) {

		byte[] data = httpGetByteArray(httpUrl);
		if (data == null)
			return null;

		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the HTTP status code, or -1 when the request fails.
	 */
	public int httpPostStatistics(String httpUrl, String json) {

		int statusCode = -1;
		try {
			Request.Builder request = new Request.Builder();
			request.url(httpUrl);
			setHeaders(request);
			request.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json));

			Response httpResponse = okHttpClient.newCall(request.build()).execute();
			// Any status counts here, so a 500 returns 500; only an exception before a response
			// arrives leaves -1.
			statusCode = httpResponse.code();
			httpResponse.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return statusCode;
	}

	private void setHeaders(Request.Builder request) {

		request.header("BF-appid", appId);
		request.header("BF-language", Locale.getDefault().getLanguage());
		// German in Austria, for example, gives de and de_AT; an empty country leaves a trailing
		// underscore.
		request.header("BF-locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
		request.header("BF-uuid", uuid);
	}

}
