/*
 * Static HTTP helpers over HttpURLConnection that the request manager inherits: post sends fields
 * as a form body, get appends them as a query string, and download streams a reply into a file.
 * Each uses 10-second connect and read timeouts and reads a body only for HTTP 200; any other
 * status or an I/O error gives a null string or false. Static fields hold the host, paths and the
 * key pair that get and download send as the Access-Key header. Cookies are kept across requests
 * only after init has installed the process-wide cookie store.
 */
package com.dorlebex.sdk.api.network;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import com.dorlebex.sdk.api.general.util.Logger;

@SuppressLint("NewApi")
public class HttpHelper {

    protected enum HttpMethod {
        POST, GET
    }

	protected static final String TAG = "c";
	/**
	 * Joined with appSecret as key::secret into the Access-Key header by get and download.
	 */
	protected static String appKey;
	protected static String appSecret;
	/**
	 * Default host; setHost and setBasePath ignore null or empty input, so the previous value
	 * stays in that case.
	 */
	protected static String host = "sdk.adnetwork.example";
	protected static String waterfallPath = "/api/waterfall";
	protected static String basePath = null;

	/**
	 * Keys and values are URI-encoded, as the form body needs; a null value becomes the text "null".
	 */
	private static String buildQueryString(ContentValues prams) {
		boolean first = true;
		StringBuilder builder = new StringBuilder();
		// Pairs are joined with & in the map's own iteration order, e.g. {a: "x y", b: "1"}
		// becomes a=x%20y&b=1.
		for (String key : prams.keySet()) {
			if (first) {
				first = false;
			} else {
				builder.append("&");
			}
			builder.append(Uri.encode(key));
			builder.append("=");
			builder.append(Uri.encode(prams.getAsString(key)));
		}
		return builder.toString();
	}

	/**
	 * Sends the fields as a UTF-8 form body and returns the reply text for HTTP 200, or null for
	 * any other status or an IOException.
	 */
	public static String post(String url, ContentValues prams) {

		String responeString = null;
		HttpURLConnection urlConnection = null;

		try {

			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setRequestMethod("POST");
			// A chunk length of 0 lets the connection pick its default chunk size, so the body is
			// streamed without a Content-Length header.
			urlConnection.setChunkedStreamingMode(0);
			urlConnection.setUseCaches(false);
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			// The body is written and closed before getResponseCode, which waits for the server's
			// reply to it.
			BufferedOutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(buildQueryString(prams));
			writer.flush();
			writer.close();
			os.close();


			urlConnection.connect();

			int statusCode = urlConnection.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
				responeString = StreamUtils.readString(bis, null, false);
			}
			urlConnection.disconnect();

		} catch (IOException e) {
			Logger.printDebugLog(" \n IO Exception POST request! \n" + e.getMessage());
		} finally {
			if (urlConnection != null) urlConnection.disconnect();
		}

		return responeString;
	}

	/**
	 * Installs a CookieManager that accepts every cookie as the JVM-wide default, so all
	 * HttpURLConnection requests in the process then store and resend cookies.
	 */
	private static void enableCookies() {
		CookieManager manager = new CookieManager();
		manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(manager);
	}

	protected static void init(Context context) {
		enableCookies();
	}

	public static void setHost(String hostServer) {
		if (hostServer != null && !hostServer.equals("")) {
			host = hostServer;
		}
	}

	/**
	 * Saves a GET reply to the file and returns true only when the status is 200 and the whole
	 * body was copied; any exception, including a failed write, returns false.
	 */
	public static boolean download(String url, File file) {
		boolean success = false;
		try {

			Logger.printInfoLog(TAG, "Downloading file url: " + url);
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Content-length", "0");
			urlConnection.setChunkedStreamingMode(0);
			urlConnection.setUseCaches(false);
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Access-Key", appKey + "::" + appSecret);
			urlConnection.setReadTimeout(10000);
			urlConnection.connect();

			int statusCode = urlConnection.getResponseCode();

			if (statusCode == HttpURLConnection.HTTP_OK) {
				try (BufferedInputStream bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
					 FileOutputStream fileOutputStream = new FileOutputStream(file)) {

					int bytesRead = -1;
					byte[] buffer = new byte[1024];
					// read returns -1 at the end of the stream and, with a non-empty buffer, never
					// 0, so the loop copies the whole body in chunks of up to 1 KB.
					while ((bytesRead = bufferedInputStream.read(buffer)) > 0) {
						fileOutputStream.write(buffer, 0, bytesRead);
					}
				}
				success = true;

			}
			urlConnection.disconnect();
		} catch (Exception e) {
			Logger.printInfoLog(TAG, "Error when trying download file: " + e.getMessage());
		}
		return success;
	}

	public static void setBasePath(String path) {
		if (path != null && !path.equals("")) {
			basePath = path;
		}
	}

	/**
	 * Builds url?k1=v1&k2=v2 from the fields, encoding values but not keys, e.g. {q: "a b"} gives
	 * url?q=a%20b; a null or empty map leaves the URL unchanged. Returns the body for HTTP 200,
	 * else null.
	 */
	public static String get(String url, ContentValues prams) {
		StringBuilder builder = new StringBuilder(url);

		if (prams != null && prams.size() > 0) {

			builder.append("?");
			Iterator<String> iterator = prams.keySet().iterator();
			// The first pair is written without a leading &, every later one with it.
			if (iterator.hasNext()) {
				String key = iterator.next();
				builder.append(key);
				builder.append("=");
				builder.append(Uri.encode(prams.getAsString(key)));
			}

			while (iterator.hasNext()) {
				String key = iterator.next();
				builder.append("&");
				builder.append(key);
				builder.append("=");
				builder.append(Uri.encode(prams.getAsString(key)));
			}
		}

		String responeString = null;
		HttpURLConnection urlConnection = null;

		try {
			urlConnection = (HttpURLConnection) new URL(builder.toString()).openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Content-length", "0");
			urlConnection.setChunkedStreamingMode(0);
			urlConnection.setUseCaches(false);
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Access-Key", appKey + "::" + appSecret);
			urlConnection.connect();

			int statusCode = urlConnection.getResponseCode();

			if (statusCode == HttpURLConnection.HTTP_OK) {
				BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
				responeString = StreamUtils.readString(bis, null, false);
			}
			urlConnection.disconnect();

		} catch (IOException e) {
			Logger.printDebugLog(" \n IO Exception GET request! \n" + e.getMessage());
		} finally {
			if (urlConnection != null) urlConnection.disconnect();
		}

		return responeString;
	}

	/**
	 * Fire-and-forget GET on a new thread; the response and any failure are discarded.
	 */
	public static void getAsync(final String url, final ContentValues prams) {
		Thread execution = new Thread(new Runnable() {
			@Override
			public void run() {
				get(url, prams);
			}
		});
		execution.start();
	}
}
